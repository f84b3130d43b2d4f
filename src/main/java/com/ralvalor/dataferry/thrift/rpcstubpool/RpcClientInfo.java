package com.ralvalor.dataferry.thrift.rpcstubpool;

import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;

/**
 * One pooled Thrift stub with the transport it talks through. The raw TSocket is kept beside the
 * transport because the framed modes wrap it; the async factory keeps none.
 */
public class RpcClientInfo<T> {

    private final T client;
    private final TTransport transport;
    private final TSocket tsocket;

    public RpcClientInfo(T client, TTransport transport, TSocket tsocket) {
        this.client = client;
        this.transport = transport;
        this.tsocket = tsocket;
    }

    public T getClient() {
        return client;
    }

    public TTransport getTTransport() {
        return transport;
    }

    public TSocket getTSocket() {
        return tsocket;
    }
}
