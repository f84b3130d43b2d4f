package com.ralvalor.dataferry.thrift.rpcstubpool;

import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A commons-pool2 pool of Thrift stubs, built by init from a config and one of the factories in
 * this package.
 */
public class RpcStubPool<T> {

    private GenericObjectPool<T> pool = null;

    private static Logger logger = LoggerFactory.getLogger(RpcStubPool.class);

    private String getClassName()
    {
        return "RpcStubPool";
    }

    public boolean init(long logIndex, GenericObjectPoolConfig config, PooledObjectFactory<T> factory) {
        final String logFlag = getClassName()+".init";
        try {
            pool = new GenericObjectPool<T>(factory, config);
            return true;
        } catch (Exception e) {
            logger.warn("[lid:{}][{}]pool init failed! Exception detail:{}", logIndex, logFlag, e);
            return false;
        }
    }

    /**
     * Borrows a stub; null when none can be had, for example when no server listens.
     */
    public T getResource(long logIndex) {
        final String logFlag = getClassName()+".getResource";
        try {
            return pool.borrowObject();
        } catch (Exception e) {
            logger.warn("[lid:{}][{}]borrowObject failed! Exception detail:{}", logIndex, logFlag, e);
            return null;
        }
    }

    public void returnResource(long logIndex, T resource) {
        pool.returnObject(resource);
    }

    /**
     * Invalidates a stub whose call failed; a null stub is ignored.
     */
    public void returnBrokenResource(long logIndex, T resource) {
        final String logFlag = getClassName()+".returnBrokenResource";
        if (null == resource)
        {
            return;
        }
        try {
            pool.invalidateObject(resource);
        } catch (Exception e) {
            logger.warn("[lid:{}][{}]invalidateObject failed! Exception detail:{}", logIndex, logFlag, e);
        }
    }

    public void destroy(long logIndex) {
        pool.close();
    }
}
