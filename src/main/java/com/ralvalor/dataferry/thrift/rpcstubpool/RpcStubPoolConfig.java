/*
 * Pool settings for the RPC stub pools: every 30 seconds the evictor drops clients idle over 5
 * seconds and validates all remaining idle ones.
 */
package com.ralvalor.dataferry.thrift.rpcstubpool;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

public class RpcStubPoolConfig extends GenericObjectPoolConfig {
    public RpcStubPoolConfig() {
        //空闲时检测对象是否有效
        setTestWhileIdle(true);
        // 设置驱逐该对象时间
        setMinEvictableIdleTimeMillis(5000);
        //每次剔除的时间设置为30秒，时间周期性设置，规定的时间一到，连接池开始强制回收
        setTimeBetweenEvictionRunsMillis(30000);
        //每次检测全部空闲对象
        setNumTestsPerEvictionRun(-1);
    }
}
