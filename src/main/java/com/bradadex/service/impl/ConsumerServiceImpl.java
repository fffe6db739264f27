/*
 * Bridges Kafka to the sender. One listener receives every record from the configured topics and
 * routes it by topic name. A record is either wrapped in a Message with priority 1 to 3 and added
 * to one of the two shared PriorityBlockingQueues in MsgBuffer, or handed straight to the Doris
 * writer or the email sender. This class only adds to those queues. getMessageByTopic is a
 * separate pull path that opens a short-lived consumer, polls once and commits.
 */
package com.bradadex.service.impl;

import com.bradadex.base.KafkaTopics;
import com.bradadex.buffer.MsgBuffer;
import com.bradadex.send.model.Message;
import com.bradadex.service.ConsumerService;
import com.bradadex.service.EmailService;
import com.bradadex.service.SendMessageDoris;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;

import javax.annotation.Resource;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.kafka.core.ConsumerFactory;
import org.springframework.stereotype.Service;

@Service
public class ConsumerServiceImpl implements ConsumerService {

    private static final Logger log = LoggerFactory.getLogger(ConsumerServiceImpl.class);

    @Resource
    private ConsumerFactory<String, String> consumerFactory;

    @Resource
    private SendMessageDoris sendMessageDoris;

    @Resource
    private EmailService emailService;

    /**
     * The topic list comes from a SpEL expression that reads the static KAFKATOPIC of Contants. A
     * subscribed topic with no case below is only logged, and its record is dropped.
     */
    @KafkaListener(topics = "#{T(com.bradadex.buffer.Contants).KAFKATOPIC}")
    public void listen(ConsumerRecord<String, String> record) {
        String param = record.value();
        switch (record.topic()) {
            // App-push topics all feed priorityBlockingQueue with priorities high 1, medium 2 and
            // low 3. The SMS topics feed priorityBlockingQueueMessage.
            case KafkaTopics.HIGH_APPPUSH_PRIORITY_QUEUE:
                offer(MsgBuffer.priorityBlockingQueue, param, 1);
                break;
            case KafkaTopics.MEDIUM_APPPUSH_PRIORITY_QUEUE:
                offer(MsgBuffer.priorityBlockingQueue, param, 2);
                break;
            case KafkaTopics.LOW_APPPUSH_PRIORITY_QUEUE:
                offer(MsgBuffer.priorityBlockingQueue, param, 3);
                break;
            // There is no high SMS topic, so only priorities 2 and 3 ever reach the SMS queue.
            case KafkaTopics.MEDIUM_MESSAGE_PRIORITY_QUEUE:
                offer(MsgBuffer.priorityBlockingQueueMessage, param, 2);
                break;
            case KafkaTopics.LOW_MESSAGE_PRIORITY_QUEUE:
                offer(MsgBuffer.priorityBlockingQueueMessage, param, 3);
                break;
            case KafkaTopics.SEND_TO_DORIS:
                sendMessageDoris.sendCommonMessageDoris(param);
                break;
            case KafkaTopics.SEND_EMAIL:
                emailService.pushEmail(param);
                break;
            default:
                log.info("未处理的topic：{}", record.topic());
        }
    }

    /**
     * PriorityBlockingQueue is unbounded, so offer never blocks or fails for lack of space; a
     * burst of records only grows memory.
     */
    private void offer(PriorityBlockingQueue<Message> queue, String param, int priority) {
        Message message = new Message();
        message.setParam(param);
        message.setPriority(priority);
        queue.offer(message);
    }

    @Override
    public List<String> getMessageByTopic(String topic) {
        List<String> list = new ArrayList<>();
        // The group id is built from the topic, for example "send-service-orders" for topic
        // orders, so repeat calls for one topic continue from that group's committed offsets. The
        // null suffix leaves the client id unchanged, and try-with-resources closes the consumer.
        try (Consumer<String, String> consumer = consumerFactory.createConsumer("send-service-" + topic, null)) {
            consumer.subscribe(Collections.singletonList(topic));
            // There is a single poll of at most five seconds, so a group whose partitions are
            // still being assigned can return an empty list even though the topic holds records.
            for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofSeconds(5))) {
                list.add(record.value());
            }
            // Committing the offsets of this poll means the same group will not receive these
            // records again.
            consumer.commitSync();
        }
        return list;
    }
}
