/*
 * Loads every MsgManage record into a map keyed by message type when the class first loads, and
 * holds two shared priority queues of Message.
 */
package com.bradadex.buffer;

import com.bradadex.send.dao.MsgManageRepository;
import com.bradadex.send.model.Message;
import com.bradadex.send.model.vo.MsgManage;
import com.bradadex.util.SpringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;

public class MsgBuffer {
	/**
	 * Fetched during static initialization, so the bean must already be obtainable the first time
	 * MsgBuffer is touched.
	 */
	private static MsgManageRepository msgManageRepository = (MsgManageRepository) SpringUtil.getBean("msgManageRepository");
	public static Map<Integer,MsgManage> msgManageBuffer = null;
	/**
	 * Orders by Message's natural ordering, so Message must be Comparable.
	 */
	public static  PriorityBlockingQueue<Message> priorityBlockingQueue = new PriorityBlockingQueue<>();
	
	public static  PriorityBlockingQueue<Message> priorityBlockingQueueMessage = new PriorityBlockingQueue<>();
	static{
		msgManageBuffer = new HashMap<>();
		List<MsgManage> all = msgManageRepository.findAll();
		for(MsgManage msgManage:all){
			// If two records share a type, the one read later wins.
			msgManageBuffer.put(msgManage.getMsgType(),msgManage);
		}
	}
}
