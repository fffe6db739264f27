/*
 * Contract of a push call that takes a parameter string, in a waiting and a fire-and-forget form.
 */
package com.hxcore.rpcservice;

/**
 * 推送服务(环信)，远程Dubbo服务
 */
public interface PushService {

	String pushString(String param);

	void pushAsyncString(String param);
}
