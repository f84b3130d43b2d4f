/*
 * Supplies an Apache Commons Pool2 factory that creates, checks and closes Thrift clients for the
 * multiplexed service "taskMonitorOperate". makeObject builds a socket and protocol stack chosen
 * by the server mode and opens the transport before handing it to the pool. validateObject first
 * checks the raw socket state and then makes a remote echo call. destroyObject closes the
 * transport, and the activate and passivate hooks do nothing. The shared logId counter is
 * decremented on most calls, and its value tags log lines and is passed to the echo call.
 */
package com.ralvalor.dataferry.thrift.rpcstubpool;

import com.ralvalor.dataferry.thrift.common.DefaultValues;
import com.ralvalor.dataferry.thrift.common.ReturnValues;
import com.ralvalor.dataferry.thrift.datatype.ResStr;
import com.ralvalor.dataferry.thrift.stub.TaskMonitorStub;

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

/*
 * @desccription: 任务监控管理thrift客户端连接池基础类
 */
public class RpcStubTaskMonitorFactory implements PooledObjectFactory<RpcClientInfo<TaskMonitorStub.Client>> {
	private final String host;
    private final int port;
    private final int serverMode;
    private final int timeout;
    /**
     * Starts at -1 and is only decremented, so the ids are negative: the first makeObject logs -2.
     * AtomicLong keeps the count consistent when pool threads call the factory at once.
     */
    public AtomicLong logId = new AtomicLong(-1);
    private static Logger logger = LoggerFactory.getLogger(RpcStubTaskMonitorFactory.class);
  
    private String getClassName() {
    	return "RpcStubTaskMonitorFactory";
    }
    
    /**
     * The single timeout is passed to TSocket as both the socket read timeout and the connect
     * timeout.
     */
    public RpcStubTaskMonitorFactory(String host, int port,int mode,int timeout) {
        this.host = host;
        this.port = port;
        this.serverMode = mode;
        this.timeout = timeout;
    }

	@Override
	public PooledObject<RpcClientInfo<TaskMonitorStub.Client>> makeObject() throws Exception { 
		final String logFlag = getClassName() + ".makeObject";
		logId.getAndDecrement();
		TTransport transport = null;
	    TProtocol protocol = null;
	    TSocket tsocket = null;
		// A thread-pool server reads unframed bytes, so the socket is used directly; the service
		// name must match the name registered on the server's multiplexed processor.
		if(serverMode == DefaultValues.SERVER_MODE_THREAD_POOL) {
			tsocket = new TSocket(TConfiguration.DEFAULT, host, port,timeout,timeout); 
			transport = tsocket;
			protocol = new TMultiplexedProtocol(new TBinaryProtocol(transport), "taskMonitorOperate" );
		} else if(serverMode == DefaultValues.SERVER_MODE_NONBLOCK || serverMode == DefaultValues.SERVER_MODE_THREADEDSELECTOR) {
			// Nonblocking and threaded-selector servers read length-prefixed frames, so the socket
			// is wrapped in TFramedTransport.
			tsocket =new TSocket(TConfiguration.DEFAULT, host, port,timeout,timeout); 
			transport = new TFramedTransport(tsocket);
			protocol = new TMultiplexedProtocol(new TBinaryProtocol(transport), "taskMonitorOperate" );
		}

		// The raw TSocket is stored next to the transport, because in framed mode validateObject
		// needs to reach the underlying Socket.
		RpcClientInfo<TaskMonitorStub.Client> rpctype = new RpcClientInfo<TaskMonitorStub.Client>(new TaskMonitorStub.Client(protocol),transport,tsocket);
		try {
			// The connection is opened here so the pool only receives open connections; on failure
			// the exception is logged and rethrown, so the pool gets no object.
			rpctype.getTTransport().open();
		} catch (TTransportException e) {
			logger.warn("[lid:{}][{}]getTTransport failed! TTransportException detail:{}",logId.get(),logFlag,e);
			 throw e;
		}
		return new DefaultPooledObject<>(rpctype);
	}

	@Override
	public void destroyObject(PooledObject<RpcClientInfo<TaskMonitorStub.Client>> pooledObject) throws Exception { 
		final String logFlag = getClassName() + ".destroyObject";
		if (pooledObject == null) {
			logger.warn("[lid:{}][{}]Object is empty!",logId.getAndDecrement(),logFlag);
            return;
        }
		RpcClientInfo<TaskMonitorStub.Client> rpctype = pooledObject.getObject();
		// Closing the outer transport also closes the wrapped socket when the transport is framed.
		rpctype.getTTransport().close();
		return;
	}

	@Override
	public boolean validateObject(PooledObject<RpcClientInfo<TaskMonitorStub.Client>> pooledObject) { 
		final String logFlag = getClassName() + ".validateObject";
		logId.getAndDecrement();
		if (pooledObject == null) {
			logger.warn("[lid:{}][{}]Object is empty!",logId.get(),logFlag);
            return false;
        }
		
		try {
			RpcClientInfo<TaskMonitorStub.Client> rpctype = pooledObject.getObject();
			Socket socket = rpctype.getTSocket().getSocket();
			// The local socket check comes first so that a dead socket is rejected without a
			// network round trip.
			if(!checkSocket(socket)) {
				logger.warn("[lid:{}][{}] checkSocket fail!",logId.get(),logFlag);
				return false;
			}
			
			// 直接调用远程echo接口进行连接测试，验证池子连接是否通畅
			ResStr resStr = rpctype.getClient().echo(logId.get(),logFlag,"OK",null);
			if(resStr.res != ReturnValues.ECHO_SUCCESS) {
				logger.warn("[lid:{}][{}] err result!",logId.get(),logFlag);
				return false;
			}
			
			// A connection is valid only when both the echo result code and the returned value
			// match the expected constants.
			return resStr.value.equals(DefaultValues.resOk);
		} catch(Exception e) {
			logger.warn("[lid:{}][{}]validateObject fail! Exception detail:{}",logId.get(),logFlag,e);
			return false;
		}
	}

	/**
	 * No work is done per borrow or return; connection health is judged only in validateObject.
	 */
	@Override
	public void activateObject(PooledObject<RpcClientInfo<TaskMonitorStub.Client>> pooledObject) throws Exception { 
	}

	@Override
	public void passivateObject(PooledObject<RpcClientInfo<TaskMonitorStub.Client>> pooledObject) throws Exception { 
    }

	/**
	 * Returns true only when all five socket flags show a live, fully open connection; null gives
	 * false.
	 */
	public boolean checkSocket(Socket socket){ 
        if (socket != null){
            return (socket.isBound() 
                    && !socket.isClosed()
                    && socket.isConnected()
                    && !socket.isInputShutdown()
                    && !socket.isOutputShutdown());
        }
       return false;
    }
}
