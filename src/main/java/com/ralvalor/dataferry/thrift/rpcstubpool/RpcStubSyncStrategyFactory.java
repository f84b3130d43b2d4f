/*
 * Builds, health-checks and tears down blocking Thrift clients for the "syncStrategyOperate"
 * multiplexed service as the object factory of a commons-pool2 pool. The server mode decides
 * whether the TSocket is used raw or inside TFramedTransport. makeObject opens the result and
 * stores client, transport and socket together in RpcClientInfo, which validateObject and
 * destroyObject read back. Validation runs a socket state check followed by an echoTest call, and
 * logId numbers log lines and that call.
 */
package com.ralvalor.dataferry.thrift.rpcstubpool;

import com.ralvalor.dataferry.thrift.common.DefaultValues;
import com.ralvalor.dataferry.thrift.common.ReturnValues;
import com.ralvalor.dataferry.thrift.datatype.ResStr;
import com.ralvalor.dataferry.thrift.stub.SyncStrategyStub;

import java.net.Socket;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.thrift.TConfiguration;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TMultiplexedProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.apache.thrift.transport.layered.TFramedTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RpcStubSyncStrategyFactory implements PooledObjectFactory<RpcClientInfo<SyncStrategyStub.Client>> {

    private final String host;
    private final int port;
    private final int serverMode;
    private final int timeout;
    /**
     * Counts down from -1, one step per makeObject or validateObject, giving each of those calls
     * its own negative log id across threads.
     */
    public AtomicLong logId = new AtomicLong(-1);
    private String getClassName()
    {
        return "RpcStubSyncStrategyFactory";
    }

    /**
     * timeout, in milliseconds, is used by TSocket for both connecting and reading; mode selects
     * framed or unframed transport below.
     */
    public RpcStubSyncStrategyFactory(String host, int port, int mode, int timeout) {
        this.host = host;
        this.port = port;
        this.serverMode = mode;
        this.timeout = timeout;
    }

    private static Logger logger = LoggerFactory.getLogger(RpcStubSyncStrategyFactory.class);

    /**
     * 创建连接
     * 当资源池需要新对象时调用
     */
    @Override
    public PooledObject<RpcClientInfo<SyncStrategyStub.Client>> makeObject() throws Exception {
        final String logFlag = getClassName()+".makeObject";
        logId.getAndDecrement();

        TTransport transport=null;
        TProtocol protocol=null;
        TSocket tsocket=null;

        // Thread-pool mode talks plain unframed binary, so the TSocket doubles as the transport.
        if(serverMode==DefaultValues.SERVER_MODE_THREAD_POOL)
        {
            tsocket = new TSocket(TConfiguration.DEFAULT, host, port, timeout, timeout);
            transport=tsocket;
            protocol=new TMultiplexedProtocol(new TBinaryProtocol(transport), "syncStrategyOperate");
        }else if((serverMode==DefaultValues.SERVER_MODE_NONBLOCK)||(serverMode==DefaultValues.SERVER_MODE_THREADEDSELECTOR))
        {
            tsocket = new TSocket(TConfiguration.DEFAULT, host, port, timeout, timeout);
            // Framed transport is what non-blocking and threaded-selector Thrift servers expect;
            // tsocket keeps the inner socket reachable for validation.
            transport = new TFramedTransport(tsocket);
            // Every call is tagged with "syncStrategyOperate" so the server's multiplexed
            // processor dispatches it to that service.
            protocol=new TMultiplexedProtocol(new TBinaryProtocol(transport), "syncStrategyOperate");
        }
        RpcClientInfo<SyncStrategyStub.Client> rpctype = new RpcClientInfo<SyncStrategyStub.Client>
                (new SyncStrategyStub.Client(protocol), transport, tsocket);
        try {
            // Connecting here means a pooled object always starts connected, and a connect failure
            // surfaces from makeObject.
            rpctype.getTTransport().open();

            return new DefaultPooledObject<>(rpctype);
        } catch (TTransportException e) {
            logger.warn("[lid:{}][{}]getTTransport failed! TTransportException detail:{}", logId.get(), logFlag, e);
            // The exception propagates so the pool never stores this client.
            throw e;
        }
    }

    /**
     * 销毁连接
     * 会在资源池中对连接自检，如果连接不可用，则销毁
     */
    @Override
    public void destroyObject(PooledObject<RpcClientInfo<SyncStrategyStub.Client>> pooledObject) throws Exception {
        final String logFlag = getClassName()+".destroyObject";
        if (null == pooledObject)
        {
            logger.warn("[lid:{}][{}]Object is empty!",  logId.getAndDecrement(),logFlag);
            return;
        }
        RpcClientInfo<SyncStrategyStub.Client> rpctype = pooledObject.getObject();
        // Closing the top transport also closes the socket under a TFramedTransport.
        rpctype.getTTransport().close();
    }


    /*
    验证工厂创建的对象是否有效
     */
    @Override
    public boolean validateObject(PooledObject<RpcClientInfo<SyncStrategyStub.Client>> pooledObject) {
        final String logFlag = getClassName()+".validateObject";
        logId.getAndDecrement();
        if (null == pooledObject)
        {
            logger.warn("[lid:{}][{}]Object is empty!", logId.get(), logFlag);
            return false;
        }
        try{
            RpcClientInfo<SyncStrategyStub.Client> rpctype = pooledObject.getObject();

            // Checked before any RPC, so a locally closed or half-shut socket is rejected at once.
            if (!checkSocket(rpctype.getTSocket().getSocket()))
            {
                logger.warn("[lid:{}][{}] checkSocket fail!", logId.get(), logFlag);
                return false;
            }

            // The probe is echoTest with "OK"; the server must reply with code 200 and the value
            // "OK" for the client to stay pooled.
            ResStr resStr = rpctype.getClient().echoTest(logId.get(), logFlag,"OK", null);
            if (resStr.res != ReturnValues.ECHO_SUCCESS)
            {
                logger.warn("[lid:{}][{}] err result!", logId.get(), logFlag);
                return false;
            }

            // A reply with the right code but another value still fails; a null value raises an
            // exception that the catch turns into false.
            return resStr.value.equals(DefaultValues.resOk);
        } catch (Exception e) {
            // Timeouts and transport errors during the probe land here and mark the client
            // invalid, so the pool destroys it.
            logger.warn("[lid:{}][{}]validateObject fail! Exception detail:{}", logId.get(), logFlag, e);
            return false;
        }
    }

    @Override
    public void activateObject(PooledObject<RpcClientInfo<SyncStrategyStub.Client>> pooledObject) throws Exception {
    }

    /**
     * 钝化 PooledObject 对象
     * 归还对象时调用，此处无需处理
     */
    @Override
    public void passivateObject(PooledObject<RpcClientInfo<SyncStrategyStub.Client>> pooledObject) throws Exception {
    }

    /**
     * Checks only the socket's local state flags; a connection the peer closed may still pass,
     * which is why the echo call follows.
     */
    public boolean checkSocket(Socket socket)
    {
        if( socket == null || !socket.isBound() || socket.isClosed() || !socket.isConnected() ||
                socket.isInputShutdown() || socket.isOutputShutdown())
            return false;
        else
            return true;
    }
}
