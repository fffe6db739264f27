/*
 * Contract of the sending service. It runs as a Spring Boot ApplicationRunner, so run executes
 * once at startup. It takes queues of prioritised Message items, fetches a Huanxin token, and
 * offers the sendYx, sendTz, sendYzm and sendVoiceYZM sends.
 */
package com.bradadex.service;

import com.bradadex.send.model.Message;
import com.bradadex.send.model.MessageModel;

import java.util.concurrent.PriorityBlockingQueue;

import org.springframework.boot.ApplicationRunner;

/**
 * 发送消息服务，启动后run方法循环处理推送队列和短信队列
 */
public interface SendMessageService extends ApplicationRunner {

    void doPush(PriorityBlockingQueue<Message> queue);

    void doPushMessage(PriorityBlockingQueue<Message> queue);

    String getHuanxinToken();

    void sendYx(MessageModel messageModel);

    void sendTz(MessageModel messageModel);

    void sendYzm(MessageModel messageModel);

    void sendVoiceYZM(MessageModel messageModel);
}
