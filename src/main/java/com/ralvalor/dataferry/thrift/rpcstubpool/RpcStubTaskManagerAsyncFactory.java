/*
 * Supplies pooled asynchronous Thrift clients for the multiplexed "syncTaskOperate" service. In
 * threaded-selector mode makeObject creates a TAsyncClientManager, which runs its own selector
 * thread, plus a non-blocking socket and the client, and records the manager in the managers map
 * under that socket. destroyObject closes the socket and uses it as the key to remove and stop the
 * manager. makeObject does not open the socket, and validateObject accepts every object.
 * AbstractAsyncCallback gives callers a completion flag to poll.
 */
package com.ralvalor.dataferry.thrift.rpcstubpool;

import com.ralvalor.dataferry.thrift.common.DefaultValues;
import com.ralvalor.dataferry.thrift.stub.TaskManagerStub;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.thrift.async.AsyncMethodCallback;
import org.apache.thrift.async.TAsyncClientManager;
import org.apache.thrift.protocol.TProtocolFactory;
import org.apache.thrift.transport.TNonblockingSocket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RpcStubTaskManagerAsyncFactory implements PooledObjectFactory<RpcClientInfo<TaskManagerStub.AsyncClient>> {

    private final String host;
    private final int port;
    private final int serverMode;
    /**
     * Counts down from -1, one step per makeObject call, to tag its log lines.
     */
    public AtomicLong logId = new AtomicLong(-1);
    // The manager each client's socket runs on, so destroyObject can stop its selector thread.
    private final Map<TNonblockingSocket, TAsyncClientManager> managers = new ConcurrentHashMap<>();
    private String getClassName()
    {
        return "RpcStubTaskManagerAsyncFactory";
    }

    /**
     * Unlike the blocking factories, no timeout is taken; TNonblockingSocket keeps its own
     * default.
     */
    public RpcStubTaskManagerAsyncFactory(String host, int port, int mode) {
        this.host = host;
        this.port = port;
        this.serverMode = mode;
    }

    private static Logger logger = LoggerFactory.getLogger(RpcStubTaskManagerAsyncFactory.class);

    /**
     * 创建连接
     * 当资源池需要新对象时调用
     */
    @Override
    public PooledObject<RpcClientInfo<TaskManagerStub.AsyncClient>> makeObject() throws Exception {
        final String logFlag = getClassName()+".makeObject";
        logId.getAndDecrement();

        TProtocolFactory protocol=null;
        TAsyncClientManager clientManager=null;
        TNonblockingSocket socket = null;

        if (serverMode == DefaultValues.SERVER_MODE_THREADEDSELECTOR)
        {
            // One manager per pooled client means one selector thread per client, which has to be
            // stopped when the client is destroyed.
            clientManager = new TAsyncClientManager();
            socket = new TNonblockingSocket(host, port);
            protocol=new TmultiplexedFactory("syncTaskOperate");
            // Keyed by the socket because that same object is the transport RpcClientInfo returns,
            // the only handle destroyObject has.
            managers.put(socket, clientManager);
        }

        RpcClientInfo<TaskManagerStub.AsyncClient> rpctype = new RpcClientInfo<TaskManagerStub.AsyncClient>
                ( new TaskManagerStub.AsyncClient(protocol, clientManager, socket),socket,null);
        try {
            return new DefaultPooledObject<>(rpctype);
        } catch (Exception e) {
            logger.warn("[lid:{}][{}]getTTransport failed! TTransportException detail:{}", logId.get(), logFlag, e);
            throw e;
        }
    }

    /**
     * 销毁连接
     * 会在资源池中对连接自检，如果连接不可用，则销毁
     */
    @Override
    public void destroyObject(PooledObject<RpcClientInfo<TaskManagerStub.AsyncClient>> pooledObject) throws Exception {
        final String logFlag = getClassName()+".destroyObject";
        if (null == pooledObject)
        {
            logger.warn("[lid:{}][{}]Object is empty!",  logId.getAndDecrement(),logFlag);
            return;
        }
        RpcClientInfo<TaskManagerStub.AsyncClient> rpctype = pooledObject.getObject();
        rpctype.getTTransport().close();
        // The socket is closed first; removing the entry then yields the manager to stop and keeps
        // the map from holding managers of destroyed clients.
        managers.remove(rpctype.getTTransport()).stop();
    }

    /*
    验证工厂创建的对象是否有效
     */
    @Override
    public boolean validateObject(PooledObject<RpcClientInfo<TaskManagerStub.AsyncClient>> pooledObject) {
        return true;   // 异步客户端不做验证
    }

    @Override
    public void activateObject(PooledObject<RpcClientInfo<TaskManagerStub.AsyncClient>> pooledObject) throws Exception {
    }

    /**
     * 钝化 PooledObject 对象
     * 归还对象时调用，此处无需处理
     */
    @Override
    public void passivateObject(PooledObject<RpcClientInfo<TaskManagerStub.AsyncClient>> pooledObject) throws Exception {
    }

    /**
     * Base callback that records completion. onError logs and also marks the call completed, so
     * the asyncNotify* waits end after a failure too.
     */
    public static abstract class AbstractAsyncCallback<T>  implements AsyncMethodCallback<T> {

        /**
         * volatile so a polling thread sees the write made on the manager's selector thread, where
         * Thrift runs callbacks.
         */
        private volatile boolean isComplete =false;

        /**
         * True after onComplete or onError alike, so it signals that the call finished, not that
         * it succeeded.
         */
        public boolean isCompleted(){
            return this.isComplete;
        }

        /**
         * Runs on the client manager's selector thread; slow work here holds up any other call on
         * that manager.
         */
        public abstract void onCompleted(T response);

        @Override
        public void onComplete(T response) {
            this.onCompleted(response);
            // The flag is set after the subclass handler returns; if onCompleted throws, Thrift
            // reports it through onError, which sets it.
            this.isComplete=true;

        }

        @Override
        public void onError(Exception exception) {
            logger.warn("async callback happened exception, detail:{}" , exception);
            this.isComplete=true;
        }

    }

}
