package com.ralvalor.dataferry.thrift.example;

import com.ralvalor.dataferry.thrift.datatype.ResStr;
import com.ralvalor.dataferry.thrift.rpcstubpool.RpcStubTaskManagerAsyncFactory;
import com.ralvalor.dataferry.thrift.start.DataFerryClient;

/**
 * Connects to a DataFerry server at host and port, checks it with echo, stores a DB sync object
 * and reads it back, sends one async job notification, and shuts down.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        DataFerryClient client = new DataFerryClient(args[0], Integer.parseInt(args[1]));
        client.init();
        System.out.println("echo: " + client.echo(1, "example", "OK"));

        ResStr added = client.addDbSyncObj(2, "example", "{\"name\":\"orders\",\"dbType\":1}");
        System.out.println("addDbSyncObj: " + added);
        long id = added == null ? -1 : Long.parseLong(added.value);
        System.out.println("getDbSyncObj: " + client.getDbSyncObj(3, "example", id));

        final ResStr[] result = new ResStr[1];
        client.asyncNotifyStartFilexJob(4, "example", 7, id, null,
                new RpcStubTaskManagerAsyncFactory.AbstractAsyncCallback<ResStr>() {
                    @Override
                    public void onCompleted(ResStr response) {
                        result[0] = response;
                    }
                });
        System.out.println("asyncNotifyStartFilexJob: " + result[0]);
        client.shutDown();
    }
}
