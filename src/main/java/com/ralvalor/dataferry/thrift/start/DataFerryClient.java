/*
 * Wraps the remote sync-object, sync-strategy, task-manager and task-monitor Thrift services
 * behind plain methods, each backed by a pool of client stubs. The constructor fixes the server
 * address and the pool settings. init then builds one stub factory and one pool per stub type, and
 * it must return true before any API method is used, because the pool fields stay null until then.
 * Each API method borrows a stub, makes one remote call, and then either hands the stub back on
 * success or marks it broken on a TException; in most methods that failure becomes a null result.
 * The async notify methods issue their call on an async stub and block, polling the callback,
 * until the reply arrives; shutDown destroys the five pools, and every instance shares the static
 * logIndex counter.
 */
package com.ralvalor.dataferry.thrift.start;

import com.ralvalor.dataferry.thrift.common.DefaultValues;
import com.ralvalor.dataferry.thrift.datatype.ResStr;
import com.ralvalor.dataferry.thrift.rpcstubpool.RpcClientInfo;
import com.ralvalor.dataferry.thrift.rpcstubpool.RpcStubPool;
import com.ralvalor.dataferry.thrift.rpcstubpool.RpcStubPoolConfig;
import com.ralvalor.dataferry.thrift.rpcstubpool.RpcStubSyncObjectFactory;
import com.ralvalor.dataferry.thrift.rpcstubpool.RpcStubSyncStrategyFactory;
import com.ralvalor.dataferry.thrift.rpcstubpool.RpcStubTaskManagerAsyncFactory;
import com.ralvalor.dataferry.thrift.rpcstubpool.RpcStubTaskManagerFactory;
import com.ralvalor.dataferry.thrift.rpcstubpool.RpcStubTaskMonitorFactory;
import com.ralvalor.dataferry.thrift.stub.SyncObjectStub;
import com.ralvalor.dataferry.thrift.stub.SyncStrategyStub;
import com.ralvalor.dataferry.thrift.stub.TaskManagerStub;
import com.ralvalor.dataferry.thrift.stub.TaskMonitorStub;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * INFO:分布式同步系统的Thrift客户端API，项目通过创建本类对象，即可直接像调用本地类一样调用
 * 远程接口
 */
public class DataFerryClient {
	/**
	 * One logger serves all instances. Every line logged by this class starts with a
	 * [lid:...][DataFerryClient.method] prefix, built from a log id and getClassName.
	 */
	private static Logger logger = LoggerFactory.getLogger(DataFerryClient.class);
	
	// RpcStub sync object factory
	private RpcStubSyncObjectFactory rpcSyncObjectFactory = null;
	// RpcStub sync strategy factory
	private RpcStubSyncStrategyFactory rpcSyncStrategyFactory = null;
	// RpcStub task manager factory
	private RpcStubTaskManagerFactory rpcTaskManagerFactory = null;
	// RpcStub task manager async factory
	private RpcStubTaskManagerAsyncFactory rpcTaskManagerAsyncFactory = null;
    // RpcStub task monitor factory
    private RpcStubTaskMonitorFactory rpcTaskMonitorFactory = null;

	// Object type rpcclient pool
	private RpcStubPool<RpcClientInfo<SyncObjectStub.Client>> rpcSyncObjectStubPool = null;
	// Strategy type rpcclient pool
	private RpcStubPool<RpcClientInfo<SyncStrategyStub.Client>> rpcSyncStrategyStubPool = null;
	// Task Manager type rpcclient pool
	private RpcStubPool<RpcClientInfo<TaskManagerStub.Client>> rpcTaskManagerStubPool = null;
    // Task Manager async type rpcclient pool
    private RpcStubPool<RpcClientInfo<TaskManagerStub.AsyncClient>> rpcTaskManagerStubAsyncPool = null;
    // Task Monitor type rpcclient pool
    private RpcStubPool<RpcClientInfo<TaskMonitorStub.Client>> rpcTaskMonitorStubPool = null;	
    // RpcStub Pool config
	private RpcStubPoolConfig config = new RpcStubPoolConfig();
	// default connect time out : 30seconds
	private int timeout = 30000;
	/**
	 * Fixed at threaded-selector mode (3). No constructor or setter changes it, and it reaches
	 * every factory unchanged.
	 */
	private int serverMode = DefaultValues.SERVER_MODE_THREADEDSELECTOR;
	/**
	 * Both constructors overwrite these defaults. Host and port are not checked here; init hands
	 * them unchanged to all five stub factories.
	 */
	private String sHost = "";
	private int sPort = -1;
	/**
	 * Shared by all instances of the class. init and shutDown draw their own log ids with
	 * getAndDecrement, so those ids count down from 0. The first init in a process logs lid 0 and
	 * leaves the counter at -1, which the five pool inits then read through get(). API methods
	 * take their logIndex from the caller and never move this counter.
	 */
	public static AtomicLong logIndex = new AtomicLong(0);

	/**
	 * Leaves timeout at its 30000 ms default and fills the shared pool config. Nothing connects to
	 * the server yet; that work starts only when init builds the factories and pools.
	 */
	public DataFerryClient(String serverHost, int serverPort) {
		this.sHost = serverHost;
		this.sPort = serverPort;
		
		// Pool limits are 500 stubs in total and 500 idle, a 3000 ms borrow wait, and an idle
		// eviction age of 60 * 60000 = 3,600,000 ms, which is one hour. Stubs are tested when
		// borrowed, but not while idle or when returned. init passes this one config object to
		// every pool.
		this.config.setMaxTotal(500);
    	this.config.setMaxIdle(500);
    	this.config.setMaxWaitMillis(3000);
    	this.config.setTestWhileIdle(false);
    	this.config.setMinEvictableIdleTimeMillis(60 *60000);
    	this.config.setTestOnBorrow(true);
    	this.config.setTestOnReturn(false);    	
	}
	/**
	 * Same as the two-argument constructor, except that timeout replaces the 30000 ms default.
	 * init passes this value to the four blocking-stub factories but not to the async task-manager
	 * factory.
	 */
	public DataFerryClient(String serverHost, int serverPort, int timeout) {
		this.sHost = serverHost;
		this.sPort = serverPort;
		
		this.timeout = timeout;
		
		// Same settings as the two-argument constructor. Keep the two blocks alike, since nothing
		// else in the class writes this config.
		this.config.setMaxTotal(500);
    	this.config.setMaxIdle(500);
    	this.config.setMaxWaitMillis(3000);
    	this.config.setTestWhileIdle(false);
    	this.config.setMinEvictableIdleTimeMillis(60 *60000);
    	this.config.setTestOnBorrow(true);
    	this.config.setTestOnReturn(false);
	}
	
	/**
	 * Returns a fixed literal rather than the runtime class name, so every log prefix built from
	 * it reads DataFerryClient, even when the object is a subclass.
	 */
	private String getClassName() {
		return "DataFerryClient";
	}
	
	/**
	 * Builds the factories and pools from the constructor's settings. It returns false at the
	 * first pool whose init fails, and the pools after that one are left uninitialised. All five
	 * pool fields are already set by then, so shutDown will still try to destroy every one of
	 * them.
	 */
	public boolean init() {		
		String logFlag = getClassName() + ".init";
		// getAndDecrement returns the value from before the step. On a fresh counter this line
		// logs lid 0 and leaves -1, and the pool inits below read that -1 with get().
		logger.info("[lid:{}][{}] serverHost:{} serverPort:{} serverMode:{}", DataFerryClient.logIndex.getAndDecrement(), logFlag, this.sHost, this.sPort, this.serverMode);			
		this.rpcSyncObjectFactory = new RpcStubSyncObjectFactory(this.sHost, this.sPort, this.serverMode, this.timeout);
		this.rpcSyncStrategyFactory = new RpcStubSyncStrategyFactory(this.sHost, this.sPort, this.serverMode, this.timeout);
		this.rpcTaskManagerFactory = new RpcStubTaskManagerFactory(this.sHost, this.sPort, this.serverMode, this.timeout);
		// The async factory is built without the timeout argument, so the constructor's timeout is
		// not passed on to the TaskManagerStub.AsyncClient stubs.
		this.rpcTaskManagerAsyncFactory = new RpcStubTaskManagerAsyncFactory(this.sHost, this.sPort, this.serverMode);
        this.rpcTaskMonitorFactory = new RpcStubTaskMonitorFactory(this.sHost, this.sPort, this.serverMode, this.timeout);		
		// All five pools are created before any is initialised. This is what lets shutDown pass
		// its null checks even after init has returned false partway through.
		this.rpcSyncObjectStubPool = new RpcStubPool<RpcClientInfo<SyncObjectStub.Client>>();
		this.rpcSyncStrategyStubPool = new RpcStubPool<RpcClientInfo<SyncStrategyStub.Client>>();
		this.rpcTaskManagerStubPool = new RpcStubPool<RpcClientInfo<TaskManagerStub.Client>>();
        this.rpcTaskManagerStubAsyncPool = new RpcStubPool<RpcClientInfo<TaskManagerStub.AsyncClient>>();
		this.rpcTaskMonitorStubPool = new RpcStubPool<RpcClientInfo<TaskMonitorStub.Client>>();	
		// Pools are initialised in a fixed order: sync object, sync strategy, task manager, async
		// task manager, then task monitor. All of them get the same config object and the
		// counter's current value as their log id.
		if (false == this.rpcSyncObjectStubPool.init(DataFerryClient.logIndex.get(), this.config, this.rpcSyncObjectFactory)) {
			// The AtomicLong itself is the log argument here, so the printed lid is its toString,
			// meaning the value the counter holds when the message is formatted.
			logger.warn("[lid:{}][{}] sync object rpcpool init failed!", DataFerryClient.logIndex, logFlag);
			return false;
		}
		if (false == this.rpcSyncStrategyStubPool.init(DataFerryClient.logIndex.get(), this.config, this.rpcSyncStrategyFactory)) {
			logger.warn("[lid:{}][{}] sync strategy rpcpool init failed!", DataFerryClient.logIndex, logFlag);
			return false;
		}
		if (false == this.rpcTaskManagerStubPool.init(DataFerryClient.logIndex.get(), this.config, this.rpcTaskManagerFactory)) {
			logger.warn("[lid:{}][{}] task manager rpcpool init failed!", DataFerryClient.logIndex, logFlag);
			return false;
		}		
        if (false == this.rpcTaskManagerStubAsyncPool.init(DataFerryClient.logIndex.get(), this.config, this.rpcTaskManagerAsyncFactory)) {
            logger.warn("[lid:{}][{}] task manager async rpc pool init failed!", DataFerryClient.logIndex, logFlag);
            return false;
        }        
        if (false == this.rpcTaskMonitorStubPool.init(DataFerryClient.logIndex.get(), this.config, this.rpcTaskMonitorFactory)) {
            logger.warn("[lid:{}][{}] task monitor async rpc pool init failed!", DataFerryClient.logIndex, logFlag);
            return false;
        }		

		return true;
	}
	
	/**
	 * Borrows one blocking sync-object stub. The caller owns it until it goes back to this same
	 * pool through returnResource or returnBrokenResource. The method has no throws clause, so
	 * anything it rethrows is unchecked. The API methods catch only TException, so such a pool
	 * failure passes straight through them to their callers.
	 */
	public RpcClientInfo<SyncObjectStub.Client> getSyncObjectServiceClient(long logIndex) {
		String logFlag = getClassName() + ".getSyncObjectServiceClient";
		RpcClientInfo<SyncObjectStub.Client> rpcconnect = null;		
		try {
			// If the pool yields null instead of throwing, that null is returned as is. Every API
			// method checks for it and then returns null, or returns early in the void async
			// methods.
			rpcconnect = rpcSyncObjectStubPool.getResource(logIndex);			
			return rpcconnect;
		} catch (Exception e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			rpcSyncObjectStubPool.returnBrokenResource(logIndex, rpcconnect);
			// The borrow failure is logged and rethrown rather than converted into null, which
			// keeps a pool failure distinct from a failed remote call at the API level.
			throw e;
		}
	}
	/**
	 * Same borrow contract as getSyncObjectServiceClient, on the sync-strategy pool. That pool
	 * serves the policy, tree, dictionary, transform, temp-database and table-construction calls.
	 */
	public RpcClientInfo<SyncStrategyStub.Client> getSyncStrategyServiceClient(long logIndex) {
		String logFlag = getClassName() + ".getSyncStrategyServiceClient";
		RpcClientInfo<SyncStrategyStub.Client> rpcconnect = null;
		try {			
			rpcconnect = rpcSyncStrategyStubPool.getResource(logIndex);
			return rpcconnect;
		} catch (Exception e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			rpcSyncStrategyStubPool.returnBrokenResource(logIndex, rpcconnect);
			throw e;
		}
	}
	
	/**
	 * Same borrow contract on the blocking task-manager pool. It serves echo, the task,
	 * job-notify, audit, space, config-push and the db, client and file task calls.
	 */
	public RpcClientInfo<TaskManagerStub.Client> getTaskManagerServiceClient(long logIndex) {
		String logFlag = getClassName() + ".getTaskManagerServiceClient";
		RpcClientInfo<TaskManagerStub.Client> rpcconnect = null;
		try {			
			rpcconnect = rpcTaskManagerStubPool.getResource(logIndex);
			return rpcconnect;
		} catch (Exception e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			rpcTaskManagerStubPool.returnBrokenResource(logIndex, rpcconnect);
			throw e;
		}
	}

    /**
     * Borrows an async task-manager stub for the asyncNotify methods. Those stubs do not go back
     * directly: returnAsyncResource decides between returning and discarding them from the
     * callback and client state.
     */
    public RpcClientInfo<TaskManagerStub.AsyncClient> getTaskManagerServiceAsyncClient(long logIndex) {
        String logFlag = getClassName() + ".getTaskManagerServiceAsyncClient";
        RpcClientInfo<TaskManagerStub.AsyncClient> rpcconnect = null;
        try {          
            rpcconnect = rpcTaskManagerStubAsyncPool.getResource(logIndex);
            return rpcconnect;
        } catch (Exception e) {
            logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
            rpcTaskManagerStubAsyncPool.returnBrokenResource(logIndex, rpcconnect);
            throw e;
        }
    }
	
    /**
     * Same borrow contract on the task-monitor pool, which only updateTaskMonitor and
     * getTaskMonitor use.
     */
    public RpcClientInfo<TaskMonitorStub.Client> getTaskMonitorServiceClient(long logIndex) {
        String logFlag = getClassName() + ".getTaskMonitorServiceClient";
        RpcClientInfo<TaskMonitorStub.Client> rpcconnect = null;
        try {          
            rpcconnect = rpcTaskMonitorStubPool.getResource(logIndex);
            return rpcconnect;
        } catch (Exception e) {
            logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
            rpcTaskMonitorStubPool.returnBrokenResource(logIndex, rpcconnect);
            throw e;
        }
    }
    
	/**
	 * Does nothing unless all five pools exist. A call before init, or a second call after a
	 * complete shutdown, therefore returns at the first check. The factories are kept, and only
	 * the pool fields are cleared.
	 */
	public void shutDown() {
		String logFlag = getClassName() + ".shutDown";
		if (this.rpcSyncObjectStubPool == null) {
			return;
		}
		if (this.rpcSyncStrategyStubPool == null) {
			return;
		}
		if (this.rpcTaskManagerStubPool == null) {
			return;
		}
		if (this.rpcTaskManagerStubAsyncPool == null) {
            return;
		}
	    if (this.rpcTaskMonitorStubPool == null) {
	        return;
	    }
		
		try {
			// Pools are destroyed in the order init created them, and each field is cleared right
			// after its own destroy. Each destroy takes a fresh id from the shared counter: after
			// a single init, the five destroys use -1 through -5 if nothing else moved it.
			this.rpcSyncObjectStubPool.destroy(DataFerryClient.logIndex.getAndDecrement());
			this.rpcSyncObjectStubPool = null;
			this.rpcSyncStrategyStubPool.destroy(DataFerryClient.logIndex.getAndDecrement());
			this.rpcSyncStrategyStubPool = null;
			this.rpcTaskManagerStubPool.destroy(DataFerryClient.logIndex.getAndDecrement());
			this.rpcTaskManagerStubPool = null;
			this.rpcTaskManagerStubAsyncPool.destroy(DataFerryClient.logIndex.getAndDecrement());
			this.rpcTaskManagerStubAsyncPool = null;
            this.rpcTaskMonitorStubPool.destroy(DataFerryClient.logIndex.getAndDecrement());
            this.rpcTaskMonitorStubPool = null;			
		} catch (Exception ex) {
			logger.error("[lid:{}][{}] exception happened while shutting down rpcstubpool...", DataFerryClient.logIndex.get(), logFlag);
		}
	}
	
	/**
	 * name:echo
	 * INFO: all RPC must obey this echo format...
	 */
	public ResStr echo(long logIndex, String caller, String srcStr) {
		// Template for the blocking calls that follow: borrow from the task-manager pool, make one
		// call, and hand the stub back. A null result covers both the no-stub case and a
		// TException, so the return value alone cannot tell a caller which one happened.
		String logFlag = getClassName() + ".echo";
		logger.debug("[lid:{}][{}] srcStr:{}", logIndex, logFlag, srcStr);
				
		ResStr res = null;
		RpcClientInfo<TaskManagerStub.Client> ci = null;
		try {			
			ci = this.getTaskManagerServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);	
				return null;
			}			
			// The null fills the remote call's trailing argument. The stub is handed back only
			// after the reply has been read, so no other borrower receives it while this call is
			// open.
			res = ci.getClient().echo(logIndex, caller, srcStr, null);
			this.rpcTaskManagerStubPool.returnResource(logIndex, ci);	
			return res;
		} catch (TException e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcTaskManagerStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}		
	}
	
	/**
	 * Uses the sync-object pool. strJson is forwarded unchanged, with null as the trailing
	 * argument, and is also written in full to the debug log first.
	 */
	public ResStr addDbSyncObj(long logIndex, String caller, String strJson) {
		String logFlag = getClassName() + ".addDbSyncObj";
		logger.debug("[lid:{}][{}] strJson:{}", logIndex, logFlag, strJson);
		
		ResStr res = null;
		RpcClientInfo<SyncObjectStub.Client> ci = null;
		try {
			ci = this.getSyncObjectServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);	
				return null;
			}			
			res = ci.getClient().addDbSyncObj(logIndex, caller, strJson, null);
			this.rpcSyncObjectStubPool.returnResource(logIndex, ci);			
			return res;
		} catch (TException e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcSyncObjectStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}		
	}
	
	/**
	 * Same shape as addDbSyncObj, but the forwarded value is a code string rather than JSON.
	 * Nothing here checks it for null or empty before the remote call.
	 */
	public ResStr getDictData(long logIndex, String caller, String code) {
		String logFlag = getClassName() + ".getDictData";
		logger.debug("[lid:{}][{}] code:{}", logIndex, logFlag, code);
		
		ResStr res = null;
		RpcClientInfo<SyncObjectStub.Client> ci = null;
		try {
			ci = getSyncObjectServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);	
				return null;
			}
			res = ci.getClient().getDictData(logIndex, caller, code, null);
			this.rpcSyncObjectStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcSyncObjectStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}		
	}
	
	/**
	 * Sync-object pool again. Whatever strJson carries is written in full to the debug log before
	 * the remote check runs, so debug logging exposes every field it contains.
	 */
	public ResStr checkDbConn(long logIndex, String caller, String strJson) {
		String logFlag = getClassName() + ".checkDbConn";
		logger.debug("[lid:{}][{}] strJson:{}", logIndex, logFlag, strJson);
		
		ResStr res = null;
		RpcClientInfo<SyncObjectStub.Client> ci = null;
		try {
			ci = this.getSyncObjectServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);	
				return null;
			}			
			res = ci.getClient().checkDbConn(logIndex, caller, strJson, null);
			this.rpcSyncObjectStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcSyncObjectStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}		
	}
	
	/**
	 * Forwards strJson on a sync-object stub. A TException marks that stub broken and yields null,
	 * so a null does not show whether the update reached the server before the failure.
	 */
	public ResStr updateDbSyncObj(long logIndex, String caller, String strJson) {
		String logFlag = getClassName() + ".updateDbSyncObj";
		logger.debug("[lid:{}][{}] strJson:{}", logIndex, logFlag, strJson);
		
		ResStr res = null;
		RpcClientInfo<SyncObjectStub.Client> ci = null;
		try {
			ci = this.getSyncObjectServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);	
				return null;
			}			
			res = ci.getClient().updateDbSyncObj(logIndex, caller, strJson, null);
			this.rpcSyncObjectStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcSyncObjectStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}		
	}
	
	/**
	 * strJson is passed through as the whole query; this method neither parses nor checks it, and
	 * an empty or null string goes to the server as is.
	 */
	public ResStr getSyncObjList(long logIndex, String caller, String strJson) {
		String logFlag = getClassName() + ".getSyncObjList";
		logger.debug("[lid:{}][{}] strJson:{}", logIndex, logFlag, strJson);
		
		ResStr res = null;
		RpcClientInfo<SyncObjectStub.Client> ci = null;
		try {
			ci = this.getSyncObjectServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);	
				return null;
			}			
			res = ci.getClient().getSyncObjList(logIndex, caller, strJson, null);
			this.rpcSyncObjectStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcSyncObjectStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}		
	}
	
	/**
	 * Takes a numeric id instead of JSON. The id goes to the remote call unchanged, including zero
	 * or negative values, because nothing here validates it.
	 */
	public ResStr getDbSyncObj(long logIndex, String caller, long id) {
		String logFlag = getClassName() + ".getDbSyncObj";
		logger.debug("[lid:{}][{}] id:{}", logIndex, logFlag, id);
		
		ResStr res = null;
		RpcClientInfo<SyncObjectStub.Client> ci = null;
		try {
			ci = this.getSyncObjectServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);	
				return null;
			}			
			res = ci.getClient().getDbSyncObj(logIndex, caller, id, null);
			this.rpcSyncObjectStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcSyncObjectStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}		
	}
	
	/**
	 * Like getDbSyncObj, but it makes the delete call. A null result after a TException does not
	 * show whether the delete took effect on the server.
	 */
	public ResStr delDbSyncObj(long logIndex, String caller, long id) {
		String logFlag = getClassName() + ".delDbSyncObj";
		logger.debug("[lid:{}][{}] id:{}", logIndex, logFlag, id);
		
		ResStr res = null;
		RpcClientInfo<SyncObjectStub.Client> ci = null;
		try {
			ci = this.getSyncObjectServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);	
				return null;
			}			
			res = ci.getClient().delDbSyncObj(logIndex, caller, id, null);
			this.rpcSyncObjectStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcSyncObjectStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}		
	}
	
	/**
	 * File-side counterpart to checkDbConn on the same sync-object pool. strJson is logged in full
	 * and forwarded unchanged.
	 */
	public ResStr checkFileConn(long logIndex, String caller, String strJson) {
		String logFlag = getClassName() + ".checkFileConn";
		logger.debug("[lid:{}][{}] strJson:{}", logIndex, logFlag, strJson);
		
		ResStr res = null;
		RpcClientInfo<SyncObjectStub.Client> ci = null;
		try {
			ci = this.getSyncObjectServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);	
				return null;
			}
			res = ci.getClient().checkFileConn(logIndex, caller, strJson, null);	
			this.rpcSyncObjectStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcSyncObjectStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}		
	}
	/**
	 * api: addFileSyncObj
	 */
	public ResStr addFileSyncObj(long logIndex, String caller, String strJson) {
		// Sync-object pool. strJson is forwarded unchanged, and null is sent as the trailing
		// argument, as in the other add methods.
		String logFlag = getClassName() + ".addFileSyncObj";
		logger.debug("[lid:{}][{}] strJson:{}", logIndex, logFlag, strJson);
		
		ResStr res = null;
		RpcClientInfo<SyncObjectStub.Client> ci = null;
		try {
			ci = this.getSyncObjectServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);	
				return null;
			}
			res = ci.getClient().addFileSyncObj(logIndex, caller, strJson, null);
			this.rpcSyncObjectStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcSyncObjectStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}		
	}
	
	/**
	 * The whole batch travels in one strJson and one remote call. A single TException therefore
	 * leaves the outcome of every entry unknown to the caller, who sees only null.
	 */
	public ResStr batchDelSyncObj(long logIndex, String caller, String strJson) {
		String logFlag = getClassName() + ".batchDelSyncObj";
		logger.debug("[lid:{}][{}] id:{}", logIndex, logFlag, strJson);
		
		ResStr res = null;
		RpcClientInfo<SyncObjectStub.Client> ci = null;
		try {
			ci = this.getSyncObjectServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);	
				return null;
			}			
			res = ci.getClient().batchDelSyncObj(logIndex, caller, strJson, null);
			this.rpcSyncObjectStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcSyncObjectStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}		
	}	
	
	/**
	 * Deletes by numeric id through a sync-object stub. It has the same null-on-failure shape as
	 * delDbSyncObj, and the id is not range-checked.
	 */
	public ResStr delFileSyncObj(long logIndex, String caller, long id) {
		String logFlag = getClassName() + ".delFileSyncObj";
		logger.debug("[lid:{}][{}] id:{}", logIndex, logFlag, id);
		
		ResStr res = null;
		RpcClientInfo<SyncObjectStub.Client> ci = null;
		try {
			ci = this.getSyncObjectServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);	
				return null;
			}			
			res = ci.getClient().delFileSyncObj(logIndex, caller, id, null);
			this.rpcSyncObjectStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcSyncObjectStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}		
	}	
	
	/**
	 * File counterpart of updateDbSyncObj. strJson goes unchanged to a sync-object stub, and a
	 * TException returns null after that stub is marked broken.
	 */
	public ResStr updateFileSyncObj(long logIndex, String caller, String strJson) {
		String logFlag = getClassName() + ".updateFileSyncObj";
		logger.debug("[lid:{}][{}] strJson:{}", logIndex, logFlag, strJson);
		
		ResStr res = null;
		RpcClientInfo<SyncObjectStub.Client> ci = null;
		try {
			ci = this.getSyncObjectServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);	
				return null;
			}			
			res = ci.getClient().updateFileSyncObj(logIndex, caller, strJson, null);
			this.rpcSyncObjectStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcSyncObjectStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}		
	}		
	
	/**
	 * Reads by numeric id on the sync-object pool. A null return means either no stub or a failed
	 * call, never an empty record built here.
	 */
	public ResStr getFileSyncObj(long logIndex, String caller, long id) {
		String logFlag = getClassName() + ".getFileSyncObj";
		logger.debug("[lid:{}][{}] id:{}", logIndex, logFlag, id);
		
		ResStr res = null;
		RpcClientInfo<SyncObjectStub.Client> ci = null;
		try {
			ci = this.getSyncObjectServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);	
				return null;
			}			
			res = ci.getClient().getFileSyncObj(logIndex, caller, id, null);
			this.rpcSyncObjectStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcSyncObjectStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}		
	}	
	
	/**
	 * The only argument besides the caller is an int type, forwarded unchanged. Nothing in this
	 * method restricts its range.
	 */
	public ResStr getSyncObjName(long logIndex, String caller, int type) {
		String logFlag = getClassName() + ".getSyncObjName";
		logger.debug("[lid:{}][{}] type:{}", logIndex, logFlag, type);
		
		ResStr res = null;
		RpcClientInfo<SyncObjectStub.Client> ci = null;
		try {
			ci = this.getSyncObjectServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);	
				return null;
			}			
			res = ci.getClient().getSyncObjName(logIndex, caller, type, null);
			this.rpcSyncObjectStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcSyncObjectStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}		
	}
	
	/**
	 * Status lookup by numeric id on a sync-object stub. The id is logged and then forwarded
	 * without checks.
	 */
	public ResStr getSyncObjStatus(long logIndex, String caller, long id) {
		String logFlag = getClassName() + ".getSyncObjStatus";
		logger.debug("[lid:{}][{}] id:{}", logIndex, logFlag, id);
		
		ResStr res = null;
		RpcClientInfo<SyncObjectStub.Client> ci = null;
		try {
			ci = this.getSyncObjectServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);	
				return null;
			}			
			res = ci.getClient().getSyncObjStatus(logIndex, caller, id, null);
			this.rpcSyncObjectStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcSyncObjectStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}		
	}
	
	/**
	 * type arrives as a boxed Long and is forwarded without a null check. id and name are logged,
	 * but type is not.
	 */
	public ResStr checkSyncObjName(long logIndex, String caller, long id, String name, Long type) {
		String logFlag = getClassName() + ".checkSyncObjName";
		logger.debug("[lid:{}][{}] id:{}, name:{}", logIndex, logFlag, id, name);
		
		ResStr res = null;
		RpcClientInfo<SyncObjectStub.Client> ci = null;
		try {
			ci = this.getSyncObjectServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);	
				return null;
			}
			res = ci.getClient().checkSyncObjName(logIndex, caller, id, name, type, null);
			this.rpcSyncObjectStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcSyncObjectStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}		
	}	
	
	/**
	 * UBRANCH:SYNCSTRATEGY
	 */
	public ResStr echoTest(long logIndex, String caller, String srcStr) {
		// Same template as echo, but it borrows from the sync-strategy pool, so a result here
		// involves a sync-strategy stub rather than a task-manager one.
		String logFlag = getClassName() + ".echoTest";
		logger.debug("[lid:{}][{}] srcStr:{}", logIndex, logFlag, srcStr);
				
		ResStr res = null;
		RpcClientInfo<SyncStrategyStub.Client> ci = null;
		try {
			ci = this.getSyncStrategyServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
				return null;
			}
			res = ci.getClient().echoTest(logIndex, caller, srcStr, null);
			this.rpcSyncStrategyStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcSyncStrategyStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}		
	}
	
	/**
	 * First of the sync-strategy pool calls that take JSON. strJson is forwarded untouched, and a
	 * TException yields null after the stub is marked broken.
	 */
	public ResStr getSyncPolicyList(long logIndex, String caller, String strJson) {
		String logFlag = getClassName() + ".getSyncPolicyList";
		logger.debug("[lid:{}][{}] strJson:{}", logIndex, logFlag, strJson);
		
		ResStr res = null;
		RpcClientInfo<SyncStrategyStub.Client> ci = null;
		try {
			ci = this.getSyncStrategyServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);	
				return null;
			}			
			res = ci.getClient().getSyncPolicyList(logIndex, caller, strJson, null);
			this.rpcSyncStrategyStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcSyncStrategyStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}		
	}
	
	/**
	 * Reads by numeric id through a sync-strategy stub. The id is logged and forwarded unchanged.
	 */
	public ResStr getDbSyncPolicy(long logIndex, String caller, long id) {
		String logFlag = getClassName() + ".getDbSyncPolicy";
		logger.debug("[lid:{}][{}] id:{}", logIndex, logFlag, id);
		
		ResStr res = null;
		RpcClientInfo<SyncStrategyStub.Client> ci = null;
		try {
			ci = this.getSyncStrategyServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);	
				return null;
			}			
			res = ci.getClient().getDbSyncPolicy(logIndex, caller, id, null);
			this.rpcSyncStrategyStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcSyncStrategyStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}		
	}
	
	/**
	 * strJson goes unchanged to the sync-strategy stub, with null as the trailing argument. A
	 * failed call leaves the caller unable to tell whether the add was applied.
	 */
	public ResStr addDbSyncPolicy(long logIndex, String caller, String strJson) {
		String logFlag = getClassName() + ".addDbSyncPolicy";
		logger.debug("[lid:{}][{}] strJson:{}", logIndex, logFlag, strJson);
		
		ResStr res = null;
		RpcClientInfo<SyncStrategyStub.Client> ci = null;
		try {
			ci = this.getSyncStrategyServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);	
				return null;
			}
			res = ci.getClient().addDbSyncPolicy(logIndex, caller, strJson, null);
			this.rpcSyncStrategyStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcSyncStrategyStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}		
	}	
	
	/**
	 * Deletes by numeric id on the sync-strategy pool. Zero or negative ids are not rejected here.
	 */
	public ResStr delDbSyncPolicy(long logIndex, String caller, long id) {
		String logFlag = getClassName() + ".delDbSyncPolicy";
		logger.debug("[lid:{}][{}] id:{}", logIndex, logFlag, id);
		
		ResStr res = null;
		RpcClientInfo<SyncStrategyStub.Client> ci = null;
		try {
			ci = this.getSyncStrategyServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
				return null;
			}			
			res = ci.getClient().delDbSyncPolicy(logIndex, caller, id, null);
			this.rpcSyncStrategyStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcSyncStrategyStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}		
	}
	
	/**
	 * Same flow as addDbSyncPolicy, with the update call. strJson is logged in full at debug
	 * level.
	 */
	public ResStr updateDbSyncPolicy(long logIndex, String caller, String strJson) {
		String logFlag = getClassName() + ".updateDbSyncPolicy";
		logger.debug("[lid:{}][{}] strJson:{}", logIndex, logFlag, strJson);
		
		ResStr res = null;
		RpcClientInfo<SyncStrategyStub.Client> ci = null;
		try {
			ci = this.getSyncStrategyServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
				return null;
			}
			res = ci.getClient().updateDbSyncPolicy(logIndex, caller, strJson, null);
			this.rpcSyncStrategyStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcSyncStrategyStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}		
	}	
	
	/**
	 * Whatever strJson holds is passed straight to the remote ddlAction call and is not inspected
	 * here. It is written to the debug log in full first.
	 */
	public ResStr ddlAction(long logIndex, String caller, String strJson) {
		String logFlag = getClassName() + ".ddlAction";
		logger.debug("[lid:{}][{}] strJson:{}", logIndex, logFlag, strJson);
		
		ResStr res = null;
		RpcClientInfo<SyncStrategyStub.Client> ci = null;
		try {
			ci = this.getSyncStrategyServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
				return null;
			}
			res = ci.getClient().ddlAction(logIndex, caller, strJson, null);
			this.rpcSyncStrategyStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcSyncStrategyStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}		
	}	
	
	/**
	 * File-side policy add on the sync-strategy pool. strJson is forwarded unchanged, with null as
	 * the trailing argument.
	 */
	public ResStr addFileSyncPolicy(long logIndex, String caller, String strJson) {
		String logFlag = getClassName() + ".addFileSyncPolicy";
		logger.debug("[lid:{}][{}] strJson:{}", logIndex, logFlag, strJson);
		
		ResStr res = null;
		RpcClientInfo<SyncStrategyStub.Client> ci = null;
		try {
			ci = this.getSyncStrategyServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
				return null;
			}
			res = ci.getClient().addFileSyncPolicy(logIndex, caller, strJson, null);
			this.rpcSyncStrategyStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcSyncStrategyStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}		
	}
	
	/**
	 * Like batchDelSyncObj, the whole batch is one call, so one TException leaves every entry's
	 * outcome unknown to the caller.
	 */
	public ResStr batchDelPolicy(long logIndex, String caller, String strJson) {
		String logFlag = getClassName() + ".batchDelPolicy";
		logger.debug("[lid:{}][{}] id:{}", logIndex, logFlag, strJson);
		
		ResStr res = null;
		RpcClientInfo<SyncStrategyStub.Client> ci = null;
		try {
			ci = this.getSyncStrategyServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
				return null;
			}
			res = ci.getClient().batchDelPolicy(logIndex, caller, strJson, null);
			this.rpcSyncStrategyStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcSyncStrategyStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}		
	}	
	
	/**
	 * Deletes a file policy by numeric id through a sync-strategy stub, using the same
	 * null-on-failure shape as the other deletes.
	 */
	public ResStr delFileSyncPolicy(long logIndex, String caller, long id) {
		String logFlag = getClassName() + ".delFileSyncPolicy";
		logger.debug("[lid:{}][{}] id:{}", logIndex, logFlag, id);
		
		ResStr res = null;
		RpcClientInfo<SyncStrategyStub.Client> ci = null;
		try {
			ci = this.getSyncStrategyServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
				return null;
			}			
			res = ci.getClient().delFileSyncPolicy(logIndex, caller, id, null);
			this.rpcSyncStrategyStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcSyncStrategyStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}		
	}	
	
	/**
	 * File-side counterpart of updateDbSyncPolicy on the same pool. strJson is logged and then
	 * forwarded.
	 */
	public ResStr updateFileSyncPolicy(long logIndex, String caller, String strJson) {
		String logFlag = getClassName() + ".updateFileSyncPolicy";
		logger.debug("[lid:{}][{}] strJson:{}", logIndex, logFlag, strJson);
		
		ResStr res = null;
		RpcClientInfo<SyncStrategyStub.Client> ci = null;
		try {
			ci = this.getSyncStrategyServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
				return null;
			}			
			res = ci.getClient().updateFileSyncPolicy(logIndex, caller, strJson, null);
			this.rpcSyncStrategyStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcSyncStrategyStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}		
	}		
	
	/**
	 * Reads a file policy by numeric id. A null result means either no stub or a TException.
	 */
	public ResStr getFileSyncPolicy(long logIndex, String caller, long id) {
		String logFlag = getClassName() + ".getFileSyncPolicy";
		logger.debug("[lid:{}][{}] id:{}", logIndex, logFlag, id);
		
		ResStr res = null;
		RpcClientInfo<SyncStrategyStub.Client> ci = null;
		try {
			ci = this.getSyncStrategyServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
				return null;
			}			
			res = ci.getClient().getFileSyncPolicy(logIndex, caller, id, null);
			this.rpcSyncStrategyStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcSyncStrategyStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}		
	}	
	
	/**
	 * Takes both an id and an ext string, but only the id is logged.
	 */
	public ResStr getDbTree(long logIndex, String caller, long id, String ext) {
		String logFlag = getClassName() + ".getDbTree";
		logger.debug("[lid:{}][{}] id:{}", logIndex, logFlag, id);
		
		ResStr res = null;
		RpcClientInfo<SyncStrategyStub.Client> ci = null;
		try {
			ci = this.getSyncStrategyServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
				return null;
			}
			// Unlike most calls here, ext itself is forwarded as the last argument instead of
			// null, and no extra null follows it.
			res = ci.getClient().getDbTree(logIndex, caller, id, ext);
			this.rpcSyncStrategyStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcSyncStrategyStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}		
	}
	
	/**
	 * strJson is forwarded as is to the sync-strategy stub. Nothing here checks the path it may
	 * carry.
	 */
	public ResStr getContentByPath(long logIndex, String caller, String strJson) {
		String logFlag = getClassName() + ".getContentByPath";
		logger.debug("[lid:{}][{}] strJson:{}", logIndex, logFlag, strJson);
		
		ResStr res = null;
		RpcClientInfo<SyncStrategyStub.Client> ci = null;
		try {
			ci = this.getSyncStrategyServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
				return null;
			}			
			res = ci.getClient().getContentByPath(logIndex, caller, strJson, null);
			this.rpcSyncStrategyStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcSyncStrategyStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}		
	}	
	
	public ResStr checkRepeatPolicyName(long logIndex, String caller, String name, String ext) {
		String logFlag = getClassName() + ".checkRepeatPolicyName";
		logger.debug("[lid:{}][{}] name:{}", logIndex, logFlag, name);
		
		ResStr res = null;
		RpcClientInfo<SyncStrategyStub.Client> ci = null;
		try {
			ci = this.getSyncStrategyServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
				return null;
			}			
			// ext is accepted but not forwarded: null goes in its place, so a value passed by the
			// caller has no effect on the call.
			res = ci.getClient().checkRepeatPolicyName(logIndex, caller, name, null);
			this.rpcSyncStrategyStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcSyncStrategyStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}		
	}	
	
	public ResStr checkDbPolicyStatus(long logIndex, String caller, long id, String ext) {
		String logFlag = getClassName() + ".checkDbPolicyStatus";
		logger.debug("[lid:{}][{}] id:{}", logIndex, logFlag, id);
		
		ResStr res = null;
		RpcClientInfo<SyncStrategyStub.Client> ci = null;
		try {
			ci = this.getSyncStrategyServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
				return null;
			}			
			// As in checkRepeatPolicyName, the caller's ext is dropped and null is sent; only the
			// id reaches the server.
			res = ci.getClient().checkDbPolicyStatus(logIndex, caller, id, null);
			this.rpcSyncStrategyStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcSyncStrategyStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}		
	}	
	
	public ResStr queryUnusedPolicyList(long logIndex, String caller, String strJson, String ext) {
		String logFlag = getClassName() + ".queryUnusedPolicyList";
		logger.debug("[lid:{}][{}] strJson:{}", logIndex, logFlag, strJson);
		
		ResStr res = null;
		RpcClientInfo<SyncStrategyStub.Client> ci = null;
		try {
			ci = this.getSyncStrategyServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
				return null;
			}			
			// ext is again dropped in favour of null. strJson is the only filter input that
			// reaches the remote call.
			res = ci.getClient().queryUnusedPolicyList(logIndex, caller, strJson, null);
			this.rpcSyncStrategyStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcSyncStrategyStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}		
	}		
	
	/**
	 * UBRANCH:TASKMANAGER
	 */
	public ResStr getTransfersq(long logIndex, String caller, String strJson, String ext) {
		// First of the task-manager calls that take an ext. Among the task-manager methods with an
		// ext parameter, only getDbTask, getClientTask and getSyncFileTask forward it; all the
		// others, including this one, send null in its place.
		String logFlag = getClassName() + ".getTransfersq";
		logger.debug("[lid:{}][{}] strJson:{}", logIndex, logFlag, strJson);
		
		ResStr res = null;
		RpcClientInfo<TaskManagerStub.Client> ci = null;
		try {
			ci = this.getTaskManagerServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
				return null;
			}			
			res = ci.getClient().getTransfersq(logIndex, caller, strJson, null);
			this.rpcTaskManagerStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcTaskManagerStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}		
	}
	
	/**
	 * Task-manager pool. strJson is forwarded unchanged, and a TException turns into null after
	 * the stub is marked broken.
	 */
	public ResStr addTask(long logIndex, String caller, String strJson, String ext) {
		String logFlag = getClassName() + ".addTask";
		logger.debug("[lid:{}][{}] strJson:{}", logIndex, logFlag, strJson);
		
		ResStr res = null;
		RpcClientInfo<TaskManagerStub.Client> ci = null;
		try {
			ci = this.getTaskManagerServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
				return null;
			}
			res = ci.getClient().addTask(logIndex, caller, strJson, null);
			this.rpcTaskManagerStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcTaskManagerStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}		
	}
	
	/**
	 * Same flow as addTask, with the delete call. A null return does not show whether the server
	 * removed anything.
	 */
	public ResStr delTask(long logIndex, String caller, String strJson, String ext) {
		String logFlag = getClassName() + ".delTask";
		logger.debug("[lid:{}][{}] strJson:{}", logIndex, logFlag, strJson);
		
		ResStr res = null;
		RpcClientInfo<TaskManagerStub.Client> ci = null;
		try {
			ci = this.getTaskManagerServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
				return null;
			}			
			res = ci.getClient().delTask(logIndex, caller, strJson, null);
			this.rpcTaskManagerStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcTaskManagerStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}		
	}
	
	/**
	 * Same flow as addTask, with the update call. strJson is logged in full at debug level.
	 */
	public ResStr updateTask(long logIndex, String caller, String strJson, String ext) {
		String logFlag = getClassName() + ".updateTask";
		logger.debug("[lid:{}][{}] strJson:{}", logIndex, logFlag, strJson);
		ResStr res = null;
		RpcClientInfo<TaskManagerStub.Client> ci = null;
		try {
			ci = this.getTaskManagerServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
				return null;
			}			
			res = ci.getClient().updateTask(logIndex, caller, strJson, null);
			this.rpcTaskManagerStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcTaskManagerStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}		
	}
	
	/**
	 * Reads by numeric id; ext is dropped and null is sent.
	 */
	public ResStr getTask(long logIndex, String caller, long id, String ext) {
		String logFlag = getClassName() + ".getTask";
		logger.debug("[lid:{}][{}] id:{}", logIndex, logFlag, id);
		
		ResStr res = null;
		RpcClientInfo<TaskManagerStub.Client> ci = null;
		try {
			ci = this.getTaskManagerServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
				return null;
			}			
			res = ci.getClient().getTask(logIndex, caller, id, null);
			this.rpcTaskManagerStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcTaskManagerStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}		
	}
	
	/**
	 * List query whose whole filter is strJson, forwarded untouched on a task-manager stub.
	 */
	public ResStr getTaskList(long logIndex, String caller, String strJson, String ext) {
		String logFlag = getClassName() + ".getTaskList";
		logger.debug("[lid:{}][{}] strJson:{}", logIndex, logFlag, strJson);
		
		ResStr res = null;
		RpcClientInfo<TaskManagerStub.Client> ci = null;
		try {
			ci = this.getTaskManagerServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
				return null;
			}			
			res = ci.getClient().getTaskList(logIndex, caller, strJson, null);
			this.rpcTaskManagerStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcTaskManagerStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}		
	}	
	
	/**
	 * Takes a numeric id and sends it with a null trailing argument. Failures return null, like
	 * the other lookups.
	 */
	public ResStr checkTaskLog(long logIndex, String caller, long id, String ext) {
		String logFlag = getClassName() + ".checkTaskLog";
		logger.debug("[lid:{}][{}] id:{}", logIndex, logFlag, id);
		
		ResStr res = null;
		RpcClientInfo<TaskManagerStub.Client> ci = null;
		try {
			ci = this.getTaskManagerServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
				return null;
			}			
			res = ci.getClient().checkTaskLog(logIndex, caller, id, null);
			this.rpcTaskManagerStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcTaskManagerStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}		
	}		
	
	/**
	 * strJson is forwarded unchanged. Whatever selects the log entries lives in that string and is
	 * not checked here.
	 */
	public ResStr getTaskLog(long logIndex, String caller, String strJson, String ext) {
		String logFlag = getClassName() + ".getTaskLog";
		logger.debug("[lid:{}][{}] strJson:{}", logIndex, logFlag, strJson);
		
		ResStr res = null;
		RpcClientInfo<TaskManagerStub.Client> ci = null;
		try {
			ci = this.getTaskManagerServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
				return null;
			}			
			res = ci.getClient().getTaskLog(logIndex, caller, strJson, null);
			this.rpcTaskManagerStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcTaskManagerStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}		
	}	
	
	/**
	 * Status changes travel inside strJson. A TException yields null, so the caller cannot tell
	 * from the return value whether the status changed.
	 */
	public ResStr updateTaskStatus(long logIndex, String caller, String strJson, String ext) {
		String logFlag = getClassName() + ".updateTaskStatus";
		logger.debug("[lid:{}][{}] strJson:{}", logIndex, logFlag, strJson);
		
		ResStr res = null;
		RpcClientInfo<TaskManagerStub.Client> ci = null;
		try {
			ci = this.getTaskManagerServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
				return null;
			}			
			res = ci.getClient().updateTaskStatus(logIndex, caller, strJson, null);
			this.rpcTaskManagerStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcTaskManagerStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}		
	}
	
	/**
	 * Status read by numeric id on the task-manager pool; ext is dropped.
	 */
	public ResStr getTaskStatus(long logIndex, String caller, long id, String ext) {
		String logFlag = getClassName() + ".getTaskStatus";
		logger.debug("[lid:{}][{}] id:{}", logIndex, logFlag, id);
		
		ResStr res = null;
		RpcClientInfo<TaskManagerStub.Client> ci = null;
		try {
			ci = this.getTaskManagerServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
				return null;
			}			
			res = ci.getClient().getTaskStatus(logIndex, caller, id, null);
			this.rpcTaskManagerStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcTaskManagerStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}		
	}
	
	/**
	 * type here is a primitive int, unlike the boxed Long in checkSyncObjName, so no null can
	 * reach the remote call through it. Both id and name are logged.
	 */
	public ResStr checkTaskName(long logIndex, String caller, long id, String name, int type, String ext) {
		String logFlag = getClassName() + ".checkTaskName";
		logger.debug("[lid:{}][{}] id:{} name:{}", logIndex, logFlag, id, name);
		
		ResStr res = null;
		RpcClientInfo<TaskManagerStub.Client> ci = null;
		try {
			ci = this.getTaskManagerServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
				return null;
			}			
			res = ci.getClient().checkTaskName(logIndex, caller, id, name, type, null);
			this.rpcTaskManagerStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcTaskManagerStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}		
	}
	
	/**
	 * Unlike most methods, a TException from the call invalidates the stub and then reaches the
	 * caller through the throws clause, and a null return means only that no stub was available.
	 */
	public ResStr notifyStartFilexJob(long logIndex,
			                          String caller, 
			                          long taskId, 			                          
			                          long policyId, 
			                          String ext) throws Exception {		
		String logFlag = getClassName() + ".notifyStartFilexJob";
		logger.debug("[lid:{}][{}] taskId:{} policyId:{}", logIndex, logFlag, taskId, policyId);
		
		ResStr res = null;
		RpcClientInfo<TaskManagerStub.Client> ci = null;

		// The borrow is outside any try block, so an exception from the pool propagates directly
		// and there is no stub to release.
		ci = this.getTaskManagerServiceClient(logIndex);
		if (ci == null) {
			logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
			return null;
		}
		try {
			res = ci.getClient().notifyStartFilexJob(logIndex, caller, taskId, policyId, null);
		} catch (TException e) {
			this.rpcTaskManagerStubPool.returnBrokenResource(logIndex, ci);
			throw e;
		}
		// Reached only when the call returned without a TException, so the stub goes back to the
		// pool only after a completed exchange.
		this.rpcTaskManagerStubPool.returnResource(logIndex, ci);
		return res;
	}
	
	/**
	 * Mirrors notifyStartFilexJob, but makes the remote retry call. ext is accepted but null is
	 * sent, a missing stub gives null, and a TException marks the stub broken before it is
	 * rethrown.
	 */
	public ResStr notifyRetryFilexJob(long logIndex,
			                          String caller, 
			                          long taskId, 			                          
			                          long policyId, 
			                          String ext) throws Exception {		
		String logFlag = getClassName() + ".notifyRetryFilexJob";
		logger.debug("[lid:{}][{}] taskId:{} policyId:{}", logIndex, logFlag, taskId, policyId);
		
		ResStr res = null;
		RpcClientInfo<TaskManagerStub.Client> ci = null;

		ci = this.getTaskManagerServiceClient(logIndex);
		if (ci == null) {
			logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
			return null;
		}
		try {
			res = ci.getClient().notifyRetryFilexJob(logIndex, caller, taskId, policyId, null);
		} catch (TException e) {
			this.rpcTaskManagerStubPool.returnBrokenResource(logIndex, ci);
			throw e;
		}
		this.rpcTaskManagerStubPool.returnResource(logIndex, ci);
		return res;
	}	
	
	/**
	 * Hands an async stub back after its call: to the pool when the call completed without error.
	 * A call that failed, could not be issued or did not finish leaves the stub unusable, so it
	 * leaves the pool.
	 */
	private void returnAsyncResource(long logIndex,
	                                 RpcClientInfo<TaskManagerStub.AsyncClient> ci,
	                                 RpcStubTaskManagerAsyncFactory.AbstractAsyncCallback callback) {
		// Both conditions are read at hand-back time. A stub whose async client recorded an error
		// is discarded even if the callback reports completion.
		if (callback.isCompleted() && !ci.getClient().hasError()) {
			this.rpcTaskManagerStubAsyncPool.returnResource(logIndex, ci);
		} else {
			this.rpcTaskManagerStubAsyncPool.returnBrokenResource(logIndex, ci);
		}
	}
	
	/**
	 * Blocks the calling thread until the callback completes, so the call is asynchronous only on
	 * the wire. The result reaches the caller through the callback object, not through a return
	 * value.
	 */
	public void asyncNotifyStartFilexJob(long logIndex,
                                         String caller, 
                                         long taskId,                                          
                                         long policyId, 
                                         String ext,
                                         RpcStubTaskManagerAsyncFactory.AbstractAsyncCallback callback) throws Exception {        
        String logFlag = getClassName() + ".asyncNotifyStartFilexJob";
        logger.debug("[lid:{}][{}] taskId:{} policyId:{}", logIndex, logFlag, taskId, policyId);
        
        RpcClientInfo<TaskManagerStub.AsyncClient> ci = null;

        // A null stub ends the method without calling the callback, so a caller that waits on the
        // callback cannot learn of this case from it.
        ci = this.getTaskManagerServiceAsyncClient(logIndex);
        if (ci == null) {
            logger.warn("[lid:{}][{}] cannot get dataferry AsyncClient", logIndex, logFlag);
            return;
        }

        // The request is issued before the wait starts. The callback's isCompleted must turn true
        // from the Thrift callback thread, or the loop below never ends.
        // The stub is kept until the callback completes, because a Thrift async client runs only
        // one call at a time. The wait has no limit of its own. A reply after 1 s costs about 34
        // polls at 30 ms each.
        try { 
            ci.getClient().notifyStartFilexJob(logIndex, caller, taskId, policyId, null, callback);
            // wait result is set
            while(!callback.isCompleted()) {
                Thread.sleep(30);                
            }
        } catch (InterruptedException e) {
            // An interrupt ends the wait early. The interrupt is kept, the stub leaves the pool and
            // the method returns normally, with the callback possibly still incomplete.
            logger.warn("[lid:{}][{}] thread interrupted exception", logIndex, logFlag);
            Thread.currentThread().interrupt();
        } finally {
            // Runs on every path out of the try block. A TException from issuing the call
            // therefore propagates only after returnAsyncResource has run.
            this.returnAsyncResource(logIndex, ci, callback);
        }
        return;
    }
	
	/**
	 * Same contract as notifyStartFilexJob: TException propagates to the caller.
	 */
	public ResStr notifyStopFilexJob(long logIndex,
			                         String caller, 
			                         long taskId,
			                         long policyId, 
			                         String ext) throws Exception {		
		String logFlag = getClassName() + ".notifyStopFilexJob";
		logger.debug("[lid:{}][{}] taskId:{} policyId:{}", logIndex, logFlag, taskId, policyId);
		
		ResStr res = null;
		RpcClientInfo<TaskManagerStub.Client> ci = null;

        // As in notifyStartFilexJob, the borrow sits outside the try, so only a TException from
        // the call itself causes a broken-stub return. ext is dropped and null is sent.
        ci = this.getTaskManagerServiceClient(logIndex);
        if (ci == null) {
            logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
            return null;
        }
        try {
            res = ci.getClient().notifyStopFilexJob(logIndex, caller, taskId, policyId, null);
        } catch (TException e) {
            this.rpcTaskManagerStubPool.returnBrokenResource(logIndex, ci);
            throw e;
        }
        // Only a call that returned normally puts the stub back in the pool.
        this.rpcTaskManagerStubPool.returnResource(logIndex, ci);
        return res;
	}
	
	/**
	 * Same blocking wait and hand-back as asyncNotifyStartFilexJob, but for the stop call. A reply
	 * after 3 s costs about 100 polls at 30 ms each.
	 */
	public void asyncNotifyStopFilexJob(long logIndex,
                                        String caller, 
                                        long taskId, 
                                        long policyId, 
                                        String ext,
                                        RpcStubTaskManagerAsyncFactory.AbstractAsyncCallback callback) throws Exception {
        String logFlag = getClassName() + ".asyncNotifyStopFilexJob";
        logger.debug("[lid:{}][{}] taskId:{}, policyId:{}", logIndex, logFlag, taskId, policyId);
        
        RpcClientInfo<TaskManagerStub.AsyncClient> ci = null;

        ci = this.getTaskManagerServiceAsyncClient(logIndex);
        if (ci == null) {
            logger.warn("[lid:{}][{}] cannot get dataferry AsyncClient", logIndex, logFlag);
            return;
        } 
        // If issuing the call throws a TException, the wait loop is skipped. The finally block
        // still hands the stub to returnAsyncResource, and the exception then reaches the caller
        // through the throws clause.
        try { 
            ci.getClient().notifyStopFilexJob(logIndex, caller, taskId, policyId, null, callback);
            // wait result is set
            while(!callback.isCompleted()) {
                Thread.sleep(30);  
            }
        } catch (InterruptedException e) {
            logger.warn("[lid:{}][{}] thread interrupted exception", logIndex, logFlag);
            // As in the start variant, the interrupt flag is restored and the method returns
            // normally, so the caller must check the callback to know whether a result arrived.
            Thread.currentThread().interrupt();
        } finally {
            this.returnAsyncResource(logIndex, ci, callback);
        }
        return;	    
	}
	/**
	 * Swallows a TException into null, like the lookup calls, whereas notifyStartFilexJob
	 * rethrows. The trace also goes to standard error, so each failure appears both there and in
	 * the log.
	 */
	public ResStr startTask(long logIndex, String caller, long taskId, long policyId) {
		String logFlag = getClassName() + ".startTask";
		logger.debug("[lid:{}][{}] taskId:{} policyId:{}", logIndex, logFlag, taskId, policyId);
		
		ResStr res = null;
		RpcClientInfo<TaskManagerStub.Client> ci = null;
		try {			
			ci = this.getTaskManagerServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
				return null;
			}			
			res = ci.getClient().startTask(logIndex, caller, taskId, policyId, null);
			this.rpcTaskManagerStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			// printStackTrace writes to standard error independently of the logger configuration,
			// in addition to the warn line below.
			e.printStackTrace();
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcTaskManagerStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}		
	}
	
	/**
	 * Same shape as startTask, with the retry call. Both ids are logged and forwarded, with null
	 * as the trailing argument.
	 */
	public ResStr retryTask(long logIndex, String caller, long taskId, long policyId) {
		String logFlag = getClassName() + ".retryTask";
		logger.debug("[lid:{}][{}] taskId:{} policyId:{}", logIndex, logFlag, taskId, policyId);
		
		ResStr res = null;
		RpcClientInfo<TaskManagerStub.Client> ci = null;
		try {			
			ci = this.getTaskManagerServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
				return null;
			}			
			res = ci.getClient().retryTask(logIndex, caller, taskId, policyId, null);
			this.rpcTaskManagerStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			e.printStackTrace();
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcTaskManagerStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}		
	}	
	
	/**
	 * Both ids are forwarded, but only policyId is written to the debug log.
	 */
	public ResStr stopTask(long logIndex, String caller, long taskId, long policyId) {
		String logFlag = getClassName() + ".stopTask";
		logger.debug("[lid:{}][{}] policyId:{}", logIndex, logFlag, policyId);
		
		ResStr res = null;
		RpcClientInfo<TaskManagerStub.Client> ci = null;
		try {
			ci = this.getTaskManagerServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
				return null;
			}			
			res = ci.getClient().stopTask(logIndex, caller, taskId, policyId, null);
			this.rpcTaskManagerStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			e.printStackTrace();
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcTaskManagerStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}		
	}	
	
	/**
	 * Same shape as startTask, with the restart call. A TException is printed, logged, and turned
	 * into null.
	 */
	public ResStr reStartTask(long logIndex, String caller, long taskId, long policyId) {
		String logFlag = getClassName() + ".reStartTask";
		logger.debug("[lid:{}][{}] taskId:{} policyId:{}", logIndex, logFlag, taskId, policyId);
		
		ResStr res = null;
		RpcClientInfo<TaskManagerStub.Client> ci = null;
		try {			
			ci = this.getTaskManagerServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
				return null;
			}
			res = ci.getClient().reStartTask(logIndex, caller, taskId, policyId, null);
			this.rpcTaskManagerStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			e.printStackTrace();
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcTaskManagerStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}		
	}
	
	/**
	 * Passes the database driver, URL, user, password and table set to the remote call. The debug
	 * line logs none of them, so the credentials stay out of the log. dstTableSet is forwarded
	 * without a null or empty check.
	 */
	public ResStr cleanDstTables(long logIndex,
			                    String caller,
			                    String driver,
			                    String url,
			                    String user,
			                    String pwd,
			                    Set<String> dstTableSet){
		
		String logFlag = getClassName() + ".cleanDstTables";
		logger.debug("[lid:{}][{}]", logIndex, logFlag);
		
		ResStr res = null;
		RpcClientInfo<TaskManagerStub.Client> ci = null;
		try {				
			ci = this.getTaskManagerServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
				return null;
			}			
			res = ci.getClient().cleanDstTables(logIndex, caller, driver, url, user, pwd, dstTableSet, null);
			this.rpcTaskManagerStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			e.printStackTrace();
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcTaskManagerStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}		
		
	}
	
	/**
	 * Forwards policyId and the int type unchanged on a task-manager stub. Only policyId is
	 * logged.
	 */
	public ResStr cleanRemoteOldcfg(long logIndex,
                               String caller,
                               long policyId,
                               int type){
	
	    String logFlag = getClassName() + ".cleanRemoteOldcfg";
	    logger.debug("[lid:{}][{}] policyId:{}", logIndex, logFlag, policyId);
	
	    ResStr res = null;
	    RpcClientInfo<TaskManagerStub.Client> ci = null;
	    try {           
	        ci = this.getTaskManagerServiceClient(logIndex);
	        if (ci == null) {
	            logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
	            return null;
	        }
	        res = ci.getClient().cleanRemoteOldcfg(logIndex, caller, policyId, type, null);
	        this.rpcTaskManagerStubPool.returnResource(logIndex, ci);
	        return res;
	    } catch (TException e) {
	        e.printStackTrace();
	        logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
	        this.rpcTaskManagerStubPool.returnBrokenResource(logIndex, ci);
	        return null;
	    }       
	    
	}
	
	/**
	 * strJson is logged in full at debug level and forwarded. A null result after a TException
	 * does not show whether the remote restart had begun.
	 */
	public ResStr restartService(long logIndex, String caller, String strJson) {
		String logFlag = getClassName() + ".restartService";
		logger.debug("[lid:{}][{}] safeFlag:{}", logIndex, logFlag, strJson);
		
		ResStr res = null;
		RpcClientInfo<TaskManagerStub.Client> ci = null;
		try {
			ci = this.getTaskManagerServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
				return null;
			}
			res = ci.getClient().restartService(logIndex, caller, strJson, null);
			this.rpcTaskManagerStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcTaskManagerStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}		
	}
	
	//data trans version start
	public ResStr notifyStartDataxJob(long logIndex,
                                             String caller, 
                                             long taskId,                                              
                                             long policyId) throws Exception{
	
	         // Same contract as notifyStartFilexJob: TException propagates to the caller.
	         String logFlag = getClassName() + ".notifyStartDataxJob";
	         logger.debug("[lid:{}][{}] taskId:{} policyId:{}", logIndex, logFlag, taskId, policyId);
	         
	         ResStr res = null;
	         RpcClientInfo<TaskManagerStub.Client> ci = null;
	
	         // This variant has no ext parameter; null is sent for the trailing argument. The
	         // borrow is outside the try, as in notifyStartFilexJob.
	         ci = this.getTaskManagerServiceClient(logIndex);
	         if (ci == null) {
	                logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
	                return null;
	         }
	         try {
	             res = ci.getClient().notifyStartDataxJob(logIndex, caller, taskId, policyId, null);
	         } catch (TException e) {
	             this.rpcTaskManagerStubPool.returnBrokenResource(logIndex, ci);
	             throw e;
	         }
	         // Reached only after a normal return, so a failed call never puts its stub back into
	         // rotation.
	         this.rpcTaskManagerStubPool.returnResource(logIndex, ci);
	         return res;
	}
	
	public ResStr notifyRetryDataxJob(long logIndex,
                                             String caller, 
                                             long taskId,                                             
                                             long policyId) throws Exception{
                                                
         // Same contract as notifyStartFilexJob: TException propagates to the caller.
         String logFlag = getClassName() + ".notifyRetryDataxJob";
         logger.debug("[lid:{}][{}] taskId:{} policyId:{}", logIndex, logFlag, taskId, policyId);
         
         ResStr res = null;
         RpcClientInfo<TaskManagerStub.Client> ci = null;

         // Same layout as notifyStartDataxJob, with the retry call. A missing stub yields null
         // rather than an exception.
         ci = this.getTaskManagerServiceClient(logIndex);
         if (ci == null) {
                logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
                return null;
         }
         try {
             res = ci.getClient().notifyRetryDataxJob(logIndex, caller, taskId, policyId, null);
         } catch (TException e) {
             this.rpcTaskManagerStubPool.returnBrokenResource(logIndex, ci);
             throw e;
         }
         this.rpcTaskManagerStubPool.returnResource(logIndex, ci);
         return res;
    }	

    /**
     * Same blocking wait as asyncNotifyStartFilexJob, but without ext. The 30 ms sleep bounds how
     * late a completion is noticed: a reply landing 5 ms after a check is seen about 25 ms later.
     */
    public void asyncNotifyStartDataxJob(long logIndex,
                                         String caller, 
                                         long taskId,                                          
                                         long policyId,
                                         RpcStubTaskManagerAsyncFactory.AbstractAsyncCallback callback) throws Exception {        
        String logFlag = getClassName() + ".asyncNotifyStartDataxJob";
        logger.debug("[lid:{}][{}] taskId:{} policyId:{}", logIndex, logFlag, taskId, policyId);
        
        RpcClientInfo<TaskManagerStub.AsyncClient> ci = null;

        ci = this.getTaskManagerServiceAsyncClient(logIndex);
        if (ci == null) {
            logger.warn("[lid:{}][{}] cannot get dataferry AsyncClient", logIndex, logFlag);
            return;
        }

        try { 
            ci.getClient().notifyStartDataxJob(logIndex, caller, taskId, policyId, null, callback);
            // wait result is set
            while(!callback.isCompleted()) {
                Thread.sleep(30);                
            }
        } catch (InterruptedException e) {
            logger.warn("[lid:{}][{}] thread interrupted exception", logIndex, logFlag);
            // Restoring the interrupt flag means the caller's thread still sees the interrupt
            // after this method returns normally.
            Thread.currentThread().interrupt();
        } finally {
            this.returnAsyncResource(logIndex, ci, callback);
        }
        return;
    }
    
    /**
     * Uses the sync-strategy pool even though it sits among the task calls. fontDbName, dbip and
     * tableList are forwarded unchanged, and only policyId is logged.
     */
    public ResStr createDbAndTable(long logIndex, 
			                       String caller, 
			                       long policyId,
			                       String fontDbName,
			                       String dbip,
			                       List<String> tableList){
		
		String logFlag = getClassName() + ".createDbAndTable";
		logger.debug("[lid:{}][{}] policyId:{}", logIndex, logFlag, policyId);
		
		ResStr res = null;
		RpcClientInfo<SyncStrategyStub.Client> ci = null;
		try {
			ci = this.getSyncStrategyServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
				return null;
			}
			res = ci.getClient().createDbAndTable(logIndex, caller, policyId, fontDbName, dbip, tableList, null);
			this.rpcSyncStrategyStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			e.printStackTrace();
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcSyncStrategyStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}		
	}
    
    /**
     * Strategy pool. id and the int type are forwarded as is, and a TException is printed, logged,
     * and turned into null.
     */
    public ResStr dropTempDbOrDir(long logIndex, 
		                          String caller, 
		                          long id,
		                          int type){
		
		String logFlag = getClassName() + ".dropTempDbOrDir";
		logger.debug("[lid:{}][{}] policyId:{} type:{}", logIndex, logFlag, id, type);
		
		ResStr res = null;
		RpcClientInfo<SyncStrategyStub.Client> ci = null;
		try {
			ci = this.getSyncStrategyServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
				return null;
			}
			res = ci.getClient().dropTempDbOrDir(logIndex, caller, id, type, null);
			this.rpcSyncStrategyStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			e.printStackTrace();
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcSyncStrategyStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}		
	}  
    
    /**
     * Forwards the source connection details, password included, on a strategy stub. The debug
     * line prints only srcDbType and srcDriver, so the password stays out of the log.
     */
    public ResStr getSrcTableConstructSql(long logIndex, 
	                                      String caller, 
	                                      int srcDbType,
	                                      String srcDriver,
			                              String srcUrl,
			                              String srcUser,
			                              String srcPwd,
			                              String tableName){
		
		String logFlag = getClassName() + ".getSrcTableConstructSql";
		logger.debug("[lid:{}][{}] srcDbType:{} type:{}", logIndex, logFlag, srcDbType, srcDriver);
		
		ResStr res = null;
		RpcClientInfo<SyncStrategyStub.Client> ci = null;
		try {
			ci = this.getSyncStrategyServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
				return null;
			}
			res = ci.getClient().getSrcTableConstructSql(logIndex, caller, srcDbType, srcDriver, srcUrl, srcUser, srcPwd, tableName, null);
			this.rpcSyncStrategyStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			e.printStackTrace();
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcSyncStrategyStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}		
	}       
	
    /**
     * Takes only a task id. Its borrow and rethrow contract matches notifyStopFilexJob, and its
     * debug line prints no arguments.
     */
    public ResStr notifyStopDataxJob(long logIndex,
			                         String caller, 
			                         long taskId) throws Exception{		
				  
		  String logFlag = getClassName() + ".notifyStopDataxJob";
		  logger.debug("[lid:{}][{}]", logIndex, logFlag);
		  
		  ResStr res = null;
		  RpcClientInfo<TaskManagerStub.Client> ci = null;
		  
		  ci = this.getTaskManagerServiceClient(logIndex);
		  if (ci == null) {
		         logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
		         return null;
		  }
		  try {
		      res = ci.getClient().notifyStopDataxJob(logIndex, caller, taskId, null);
		  } catch (TException e) {
		      this.rpcTaskManagerStubPool.returnBrokenResource(logIndex, ci);
		      throw e;
		  }
		  this.rpcTaskManagerStubPool.returnResource(logIndex, ci);
		  return res;
	}
    
    /**
     * Same blocking wait and hand-back as the other async notify methods, with taskId as the only
     * job argument.
     */
    public void asyncNotifyStopDataxJob(long logIndex,
                                        String caller, 
                                        long taskId,                                         
                                        RpcStubTaskManagerAsyncFactory.AbstractAsyncCallback callback) throws Exception {
        String logFlag = getClassName() + ".asyncNotifyStopDataxJob";
        logger.debug("[lid:{}][{}] taskId:{}", logIndex, logFlag, taskId);
        
        RpcClientInfo<TaskManagerStub.AsyncClient> ci = null;

        ci = this.getTaskManagerServiceAsyncClient(logIndex);
        if (ci == null) {
            logger.warn("[lid:{}][{}] cannot get dataferry AsyncClient", logIndex, logFlag);
            return;
        } 
        try { 
            // A TException from issuing the call skips the wait; the finally block then hands the
            // stub back before the exception leaves the method.
            ci.getClient().notifyStopDataxJob(logIndex, caller, taskId, null, callback);
            // wait result is set
            while(!callback.isCompleted()) {
                Thread.sleep(30);  
            }
        } catch (InterruptedException e) {
            logger.warn("[lid:{}][{}] thread interrupted exception", logIndex, logFlag);
            Thread.currentThread().interrupt();
        } finally {
            this.returnAsyncResource(logIndex, ci, callback);
        }
        return;        
    }   
    /**
     * result is written to the debug log together with taskId and taskType before being forwarded.
     * taskType is a plain int passed unchanged, and ext is dropped.
     */
    public ResStr logAudit(long logIndex,
                                  String caller,
                                  long taskId,
                                  int taskType,
                                  String result,
                                  String ext){
                
         String logFlag = getClassName() + ".logAudit";
         logger.debug("[lid:{}][{}] taskId:{} taskType:{} result:{}", logIndex, logFlag, taskId, taskType, result);
         
         ResStr res = null;
         RpcClientInfo<TaskManagerStub.Client> ci = null;
         try {           
                 ci = this.getTaskManagerServiceClient(logIndex);
                 if (ci == null) {
                         logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
                         return null;
                 }
                 res = ci.getClient().logAudit(logIndex, caller, taskId, taskType, result, null);
                 this.rpcTaskManagerStubPool.returnResource(logIndex, ci);
                 return res;
         } catch (TException e) {
                 logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
                 this.rpcTaskManagerStubPool.returnBrokenResource(logIndex, ci);
                 return null;
         }               
	}  
    /**
     * Task-manager pool. strJson is forwarded unchanged, and a failure returns null after the stub
     * is marked broken.
     */
    public ResStr getTaskProcess(long logIndex, String caller, String strJson, String ext) {
        String logFlag = getClassName() + ".getTaskProcess";
        logger.debug("[lid:{}][{}] strJson:{}", logIndex, logFlag, strJson);
        
        ResStr res = null;
        RpcClientInfo<TaskManagerStub.Client> ci = null;
        try {
            ci = this.getTaskManagerServiceClient(logIndex);
            if (ci == null) {
                logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
                return null;
            }           
            res = ci.getClient().getTaskProcess(logIndex, caller, strJson, null);
            this.rpcTaskManagerStubPool.returnResource(logIndex, ci);
            return res;
        } catch (TException e) {
            logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
            this.rpcTaskManagerStubPool.returnBrokenResource(logIndex, ci);
            return null;
        }       
    }
    
	///////////////////////////////////////////////////////////
    public ResStr updateTaskMonitor(long logIndex, String caller, String strJson, String ext) {
        // First of the two methods on the task-monitor pool. A failure here marks a monitor stub
        // broken, never a task-manager one.
        String logFlag = getClassName() + ".updateTaskMonitor";
        logger.debug("[lid:{}][{}] strJson:{}", logIndex, logFlag, strJson);
        
        ResStr res = null;
        RpcClientInfo<TaskMonitorStub.Client> ci = null;
        try {
            ci = this.getTaskMonitorServiceClient(logIndex);
            if (ci == null) {
                logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
                return null;
            }           
            res = ci.getClient().updateTaskMonitor(logIndex, caller, strJson, null);
            this.rpcTaskMonitorStubPool.returnResource(logIndex, ci);
            return res;
        } catch (TException e) {
            logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
            this.rpcTaskMonitorStubPool.returnBrokenResource(logIndex, ci);
            return null;
        }       
    }
    
    /**
     * Second task-monitor call. It has the same flow as updateTaskMonitor and also drops ext in
     * favour of null.
     */
    public ResStr getTaskMonitor(long logIndex, String caller, String strJson, String ext) {
        String logFlag = getClassName() + ".getTaskMonitor";
        logger.debug("[lid:{}][{}] strJson:{}", logIndex, logFlag, strJson);
        
        ResStr res = null;
        RpcClientInfo<TaskMonitorStub.Client> ci = null;
        try {
            ci = this.getTaskMonitorServiceClient(logIndex);
            if (ci == null) {
                logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
                return null;
            }           
            res = ci.getClient().getTaskMonitor(logIndex, caller, strJson, null);
            this.rpcTaskMonitorStubPool.returnResource(logIndex, ci);
            return res;
        } catch (TException e) {
            logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
            this.rpcTaskMonitorStubPool.returnBrokenResource(logIndex, ci);
            return null;
        }       
    }    

	///////////////////////////////////////////////////////////
    public ResStr getFileExtDict(long logIndex, String caller, String condition, String ext) {
        // Strategy pool. Unlike most calls, it forwards ext itself as the final argument, with no
        // extra null.
        String logFlag = getClassName() + ".getFileExtDict";
        logger.debug("[lid:{}][{}] condition:{}", logIndex, logFlag, condition);
        
        ResStr res = null;
        RpcClientInfo<SyncStrategyStub.Client> ci = null;
        try {
            ci = this.getSyncStrategyServiceClient(logIndex);
            if (ci == null) {
                logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
                return null;
            }           
            res = ci.getClient().getFileExtDict(logIndex, caller, condition, ext);
            this.rpcSyncStrategyStubPool.returnResource(logIndex, ci);
            return res;
        } catch (TException e) {
            logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
            this.rpcSyncStrategyStubPool.returnBrokenResource(logIndex, ci);
            return null;
        }       
    }

    /**
     * Sends only caller and ext. With no payload to log, the debug line records the caller name
     * instead.
     */
    public ResStr getTransformFunction(long logIndex,String caller,String ext){
        String logFlag = getClassName() + ".getTransformFunction";
        logger.debug("[lid:{}][{}] caller:{}", logIndex, logFlag, caller);

        ResStr res = null;
        RpcClientInfo<SyncStrategyStub.Client> ci = null;
        try {
            ci = this.getSyncStrategyServiceClient(logIndex);
            if (ci == null) {
                logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
                return null;
            }
            res = ci.getClient().getTransformFunction(logIndex, caller, ext);
            this.rpcSyncStrategyStubPool.returnResource(logIndex, ci);
            return res;
        } catch (TException e) {
            logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
            this.rpcSyncStrategyStubPool.returnBrokenResource(logIndex, ci);
            return null;
        }

    }

    /**
     * The remote call here takes three arguments, with no trailing ext or null. strJson is not
     * logged, only the caller.
     */
    public ResStr getDictionaryListByRemote(long logIndex,String caller,String strJson){
		String logFlag = getClassName() + ".getDictionaryListByRemote";
		logger.debug("[lid:{}][{}] caller:{}", logIndex, logFlag, caller);
		ResStr res = null;
		RpcClientInfo<SyncStrategyStub.Client> ci = null;
		try {
			ci = this.getSyncStrategyServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
				return null;
			}
			res = ci.getClient().getDictionaryListByRemote(logIndex, caller, strJson);
			this.rpcSyncStrategyStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcSyncStrategyStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}
	}
    
    //获取空间信息
    public ResStr getSpace(long logIndex, String caller, String strJson, String ext) {
        // Task-manager pool. strJson is logged and forwarded, and ext is dropped in favour of
        // null.
        String logFlag = getClassName() + ".getSpace";
        logger.debug("[lid:{}][{}] strJson:{}", logIndex, logFlag, strJson);
        
        ResStr res = null;
        RpcClientInfo<TaskManagerStub.Client> ci = null;
        try {
            ci = this.getTaskManagerServiceClient(logIndex);
            if (ci == null) {
                logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
                return null;
            }           
            res = ci.getClient().getSpace(logIndex, caller, strJson, null);
            this.rpcTaskManagerStubPool.returnResource(logIndex, ci);
            return res;
        } catch (TException e) {
            logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
            this.rpcTaskManagerStubPool.returnBrokenResource(logIndex, ci);
            return null;
        }       
    }
    
    //推送配置信息到远程端
    public ResStr pushConfInfo(long logIndex, String caller, String strJson, String ext) {
        // strJson is forwarded unchanged to the remote call. A null result after a TException
        // leaves it unknown whether the configuration arrived.
        String logFlag = getClassName() + ".pushConfInfo";
        logger.debug("[lid:{}][{}] strJson:{}", logIndex, logFlag, strJson);
        
        ResStr res = null;
        RpcClientInfo<TaskManagerStub.Client> ci = null;
        try {
            ci = this.getTaskManagerServiceClient(logIndex);
            if (ci == null) {
                logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
                return null;
            }           
            res = ci.getClient().pushConfInfo(logIndex, caller, strJson, null);
            this.rpcTaskManagerStubPool.returnResource(logIndex, ci);
            return res;
        } catch (TException e) {
            logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
            this.rpcTaskManagerStubPool.returnBrokenResource(logIndex, ci);
            return null;
        }       
    }
    
	//针对dbTask 的api接口
	/**
	 * api:delDbTask
	 */
	public ResStr delDbTask(long logIndex, String caller, String strJson, String ext) {

		// Db-task delete on the task-manager pool. strJson is forwarded unchanged, and ext is
		// dropped.
		String logFlag = getClassName() + ".delDbTask";
		logger.debug("[lid:{}][{}] strJson:{}", logIndex, logFlag, strJson);

		ResStr res = null;
		RpcClientInfo<TaskManagerStub.Client> ci = null;
		try {
			ci = this.getTaskManagerServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
				return null;
			}
			res = ci.getClient().delDbTask(logIndex, caller, strJson, null);
			this.rpcTaskManagerStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcTaskManagerStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}
	}

	/**
	 * api:addDbTask
	 */
	public ResStr addDbTask(long logIndex, String caller, String strJson, String ext) {

		// Same flow as delDbTask, with the add call, and with null on failure.
		String logFlag = getClassName() + ".addDbTask";
		logger.debug("[lid:{}][{}] strJson:{}", logIndex, logFlag, strJson);

		ResStr res = null;
		RpcClientInfo<TaskManagerStub.Client> ci = null;
		try {
			ci = this.getTaskManagerServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
				return null;
			}
			res = ci.getClient().addDbTask(logIndex, caller, strJson, null);
			this.rpcTaskManagerStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcTaskManagerStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}
	}

	/**
	 * api:updateDbTask
	 */
	public ResStr updateDbTask(long logIndex, String caller, String strJson, String ext) {

		// Same flow as addDbTask, with the update call. strJson is logged in full at debug level.
		String logFlag = getClassName() + ".updateDbTask";
		logger.debug("[lid:{}][{}] strJson:{}", logIndex, logFlag, strJson);

		ResStr res = null;
		RpcClientInfo<TaskManagerStub.Client> ci = null;
		try {
			ci = this.getTaskManagerServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
				return null;
			}
			res = ci.getClient().updateDbTask(logIndex, caller, strJson, null);
			this.rpcTaskManagerStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcTaskManagerStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}
	}

	/**
	 * api:getDbTask
	 */
	public ResStr getDbTask(long logIndex, String caller, long id, String ext) {

		// Forwards ext itself, unlike its db-task neighbours, which send null. The id is logged
		// and is not range-checked.
		String logFlag = getClassName() + ".getDbTask";
		logger.debug("[lid:{}][{}] strJson:{}", logIndex, logFlag, id);

		ResStr res = null;
		RpcClientInfo<TaskManagerStub.Client> ci = null;
		try {
			ci = this.getTaskManagerServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
				return null;
			}
			res = ci.getClient().getDbTask(logIndex, caller, id, ext);
			this.rpcTaskManagerStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcTaskManagerStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}
	}

	/**
	 * api:getDbTaskList
	 */
	public ResStr getDbTaskList(long logIndex, String caller, String strJson, String ext) {

		// strJson carries the whole query and is forwarded untouched; ext is dropped.
		String logFlag = getClassName() + ".getDbTaskList";
		logger.debug("[lid:{}][{}] strJson:{}", logIndex, logFlag, strJson);

		ResStr res = null;
		RpcClientInfo<TaskManagerStub.Client> ci = null;
		try {
			ci = this.getTaskManagerServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
				return null;
			}
			res = ci.getClient().getDbTaskList(logIndex, caller, strJson, null);
			this.rpcTaskManagerStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcTaskManagerStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}
	}
	
	
	
	// taskClient相关接口
	public ResStr delClientTask(long logIndex, String caller, String strJson, String ext) {

		// Client-task delete on the task-manager pool, with the same null-on-failure contract as
		// the other deletes.
		String logFlag = getClassName() + ".delClientTask";
		logger.debug("[lid:{}][{}] strJson:{}", logIndex, logFlag, strJson);

		ResStr res = null;
		RpcClientInfo<TaskManagerStub.Client> ci = null;
		try {
			ci = this.getTaskManagerServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
				return null;
			}
			res = ci.getClient().delClientTask(logIndex, caller, strJson, null);
			this.rpcTaskManagerStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcTaskManagerStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}
	}

	/**
	 * api:addClientTask
	 */
	public ResStr addClientTask(long logIndex, String caller, String strJson, String ext) {

		// strJson is forwarded unchanged on a task-manager stub, with null in place of ext.
		String logFlag = getClassName() + ".addClientTask";
		logger.debug("[lid:{}][{}] strJson:{}", logIndex, logFlag, strJson);

		ResStr res = null;
		RpcClientInfo<TaskManagerStub.Client> ci = null;
		try {
			ci = this.getTaskManagerServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
				return null;
			}
			res = ci.getClient().addClientTask(logIndex, caller, strJson, null);
			this.rpcTaskManagerStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcTaskManagerStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}
	}

	/**
	 * api:updateClientTask
	 */
	public ResStr updateClientTask(long logIndex, String caller, String strJson, String ext) {

		// Same flow as addClientTask, with the update call.
		String logFlag = getClassName() + ".updateClientTask";
		logger.debug("[lid:{}][{}] strJson:{}", logIndex, logFlag, strJson);

		ResStr res = null;
		RpcClientInfo<TaskManagerStub.Client> ci = null;
		try {
			ci = this.getTaskManagerServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
				return null;
			}
			res = ci.getClient().updateClientTask(logIndex, caller, strJson, null);
			this.rpcTaskManagerStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcTaskManagerStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}
	}

	/**
	 * api:getClientTask
	 */
	public ResStr getClientTask(long logIndex, String caller, long id, String taskName, String ext) {

		// Forwards id, taskName and ext. taskName is not logged, and nothing here requires either
		// id or taskName to be set.
		String logFlag = getClassName() + ".getClientTask";
		logger.debug("[lid:{}][{}] strJson:{}", logIndex, logFlag, id);

		ResStr res = null;
		RpcClientInfo<TaskManagerStub.Client> ci = null;
		try {
			ci = this.getTaskManagerServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
				return null;
			}
			res = ci.getClient().getClientTask(logIndex, caller, id, taskName, ext);
			this.rpcTaskManagerStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcTaskManagerStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}
	}

	/**
	 * 
	 * api:getClientTaskBySn 根据sn查询任务
	 */
	public ResStr getClientTaskBySn(long logIndex, String caller, String sn, String ext) {

		// Looks up by the sn string, which is logged before being forwarded. ext is dropped and
		// null is sent.
		String logFlag = getClassName() + ".getClientTask";
		logger.debug("[lid:{}][{}] strJson:{}", logIndex, logFlag, sn);

		ResStr res = null;
		RpcClientInfo<TaskManagerStub.Client> ci = null;
		try {
			ci = this.getTaskManagerServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
				return null;
			}
			res = ci.getClient().getClientTaskBySn(logIndex, caller, sn, null);
			this.rpcTaskManagerStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcTaskManagerStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}
	}

	/**
	 * api:getClientTaskList
	 */
	public ResStr getClientTaskList(long logIndex, String caller, String strJson, String ext) {

		// List query on the task-manager pool. strJson is forwarded untouched, and a failure
		// yields null.
		String logFlag = getClassName() + ".getClientTaskList";
		logger.debug("[lid:{}][{}] strJson:{}", logIndex, logFlag, strJson);

		ResStr res = null;
		RpcClientInfo<TaskManagerStub.Client> ci = null;
		try {
			ci = this.getTaskManagerServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
				return null;
			}
			res = ci.getClient().getClientTaskList(logIndex, caller, strJson, null);
			this.rpcTaskManagerStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcTaskManagerStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}
	}

	// 删除文件同步任务
	public ResStr delSyncFileTask(long logIndex, String caller, String strJson, String ext) {

		// File-task delete. strJson is forwarded unchanged, and a null return does not show
		// whether the delete happened.
		String logFlag = getClassName() + ".delSyncFileTask";
		logger.debug("[lid:{}][{}] strJson:{}", logIndex, logFlag, strJson);

		ResStr res = null;
		RpcClientInfo<TaskManagerStub.Client> ci = null;
		try {
			ci = this.getTaskManagerServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
				return null;
			}
			res = ci.getClient().delSyncFileTask(logIndex, caller, strJson, null);
			this.rpcTaskManagerStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcTaskManagerStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}
	}

	/**
	 * File-task add on the task-manager pool, with the same flow as addClientTask.
	 */
	public ResStr addSyncFileTask(long logIndex, String caller, String strJson, String ext) {

		String logFlag = getClassName() + ".addSyncFileTask";
		logger.debug("[lid:{}][{}] strJson:{}", logIndex, logFlag, strJson);

		ResStr res = null;
		RpcClientInfo<TaskManagerStub.Client> ci = null;
		try {
			ci = this.getTaskManagerServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
				return null;
			}
			res = ci.getClient().addSyncFileTask(logIndex, caller, strJson, null);
			this.rpcTaskManagerStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcTaskManagerStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}
	}

	//修改文件同步任务
	public ResStr updateSyncFileTask(long logIndex, String caller, String strJson, String ext) {

		// Same flow as addSyncFileTask, with the update call. strJson is logged in full at debug
		// level.
		String logFlag = getClassName() + ".updateSyncFileTask";
		logger.debug("[lid:{}][{}] strJson:{}", logIndex, logFlag, strJson);

		ResStr res = null;
		RpcClientInfo<TaskManagerStub.Client> ci = null;
		try {
			ci = this.getTaskManagerServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
				return null;
			}
			res = ci.getClient().updateSyncFileTask(logIndex, caller, strJson, null);
			this.rpcTaskManagerStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcTaskManagerStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}
	}

	//根据id获取文件同步任务 
	public ResStr getSyncFileTask(long logIndex, String caller, long id, String ext) {

		// One of the three task-manager methods that forward ext itself instead of null. The id is
		// logged and passed unchanged.
		String logFlag = getClassName() + ".getSyncFileTask";
		logger.debug("[lid:{}][{}] strJson:{}", logIndex, logFlag, id);

		ResStr res = null;
		RpcClientInfo<TaskManagerStub.Client> ci = null;
		try {
			ci = this.getTaskManagerServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
				return null;
			}
			res = ci.getClient().getSyncFileTask(logIndex, caller, id, ext);
			this.rpcTaskManagerStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcTaskManagerStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}
	}
	
	//获取文件同步任务列表
	public ResStr getFileTaskList(long logIndex, String caller, String strJson, String ext) {

		// Last list query. strJson is forwarded untouched, ext is dropped, and a TException
		// returns null after the stub is marked broken.
		String logFlag = getClassName() + ".getFileTaskList";
		logger.debug("[lid:{}][{}] strJson:{}", logIndex, logFlag, strJson);

		ResStr res = null;
		RpcClientInfo<TaskManagerStub.Client> ci = null;
		try {
			ci = this.getTaskManagerServiceClient(logIndex);
			if (ci == null) {
				logger.warn("[lid:{}][{}] cannot get dataferry Client", logIndex, logFlag);
				return null;
			}
			res = ci.getClient().getFileTaskList(logIndex, caller, strJson, null);
			this.rpcTaskManagerStubPool.returnResource(logIndex, ci);
			return res;
		} catch (TException e) {
			logger.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
			this.rpcTaskManagerStubPool.returnBrokenResource(logIndex, ci);
			return null;
		}
	}
	
}
