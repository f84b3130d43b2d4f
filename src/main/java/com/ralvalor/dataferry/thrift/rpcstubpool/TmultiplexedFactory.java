/*
 * Builds a Thrift binary protocol for each transport and tags every call with one fixed service
 * name, so a server or client built from protocol factories can talk to a multiplexed processor.
 */
package com.ralvalor.dataferry.thrift.rpcstubpool;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TMultiplexedProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolFactory;
import org.apache.thrift.transport.TTransport;

/*
 * @desccription: 为支持TMultiplexedProcessor打造的专门工厂类
 */

//实现org.apache.thrift.protocol.TProtocolFactory
//getProtocol()：获取处理器协议；
public class TmultiplexedFactory implements TProtocolFactory {
	/**
	 * Set once in the constructor and shared by every protocol this factory creates.
	 */
	private String serviceName;
    //TProtocolFactory要求的接口：用二进制协议包装传输层，并按serviceName复用
	@Override
	public TProtocol getProtocol(TTransport trans) {
		return new TMultiplexedProtocol(new TBinaryProtocol(trans), serviceName);
	}

	//通过构造方法传入serviceName
	public TmultiplexedFactory(String serviceName) {
		this.serviceName = serviceName;
	}
}
