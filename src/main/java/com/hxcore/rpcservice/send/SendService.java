/*
 * Remote operations to push a JSON request, write and read Kafka topics, and check an SMS count.
 */
package com.hxcore.rpcservice.send;

/**
 * 发送服务，由SendServiceImpl通过Dubbo暴露
 */
public interface SendService {

	void push(String param);

	void sendKafKa(String topic, String param);

	String getKafKa(String topic);

	boolean getSmsCount(String mobile);
}
