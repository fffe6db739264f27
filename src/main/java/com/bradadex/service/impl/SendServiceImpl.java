/*
 * Serves as the remote entry point for send requests. push parses a request and uses MsgManage to
 * classify it as an app push (send type 0) or an SMS (send type 1). App pushes are built into a
 * request carrying a token, routed to one of three Kafka topics by level, and recorded for Doris.
 * Level-one SMS are sent at once on new threads under a counter of 10 per mobile number, while
 * level-two and level-three SMS go to Kafka topics. Helpers also publish to any topic, read a
 * topic, and check that counter.
 */
package com.bradadex.service.impl;

import com.alibaba.dubbo.config.annotation.Service;
import com.alibaba.fastjson.JSON;
import com.bradadex.base.KafkaTopics;
import com.bradadex.cache.CacheKey;
import com.bradadex.cache.CacheNameSpace;
import com.bradadex.cache.CacheUtil;
import com.bradadex.send.enums.PushLevelEnum;
import com.bradadex.send.model.MessageModel;
import com.bradadex.send.model.vo.MsgManage;
import com.bradadex.service.ConsumerService;
import com.bradadex.service.ProducerService;
import com.bradadex.service.SendMessageDoris;
import com.bradadex.service.SendMessageService;
import com.bradadex.util.SendUtil;
import com.hxcore.rpcservice.send.SendService;
import com.hxcore.utils.DateUtil;
import com.hxcore.utils.StringUtil;

import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The imported Service annotation is Dubbo's, which exports this class as a remote service, while
 * Component registers it as a Spring bean.
 */
@Service
@Component
public class SendServiceImpl implements SendService {

    private static final Logger log = LoggerFactory.getLogger(SendServiceImpl.class);

    @Resource
    private ProducerService producerService;

    @Resource
    private SendMessageService sendMessageService;

    @Resource
    private ConsumerService consumerService;

    @Resource
    private SendMessageDoris sendMessageDoris;


    @Override
    public void push(String param) {

        MessageModel messageModel = SendUtil.checkParams(param);

        MsgManage msgManage = MsgManage.getInstance(messageModel);

        // A request is dropped silently when MsgManage.getInstance returns null or when its send
        // type is neither 0 nor 1.
        if (msgManage != null && msgManage.getSendType() == 0) {
            queue(msgManage, messageModel);
        } else if (msgManage != null && msgManage.getSendType() == 1) {
            messageQueue(msgManage, param);
        }
    }


    public void sendKafKa(String topic, String param) {
        // An empty topic or payload is ignored rather than sent.
        if (StringUtil.isEmpty(topic) || StringUtil.isEmpty(param)) {
            return;
        }
        producerService.sendChannelMessage(topic, param);
    }

    public String getKafKa(String topic) {
        // Returns "" when the topic yields nothing or reading fails; otherwise it returns the
        // messages as a JSON array string.
        String ret = "";
        try {
            List<String> list = consumerService.getMessageByTopic(topic);
            if (list != null && list.size() > 0) {
                ret = JSON.toJSON(list).toString();
            }
        } catch (Exception e) {
            log.error("获取数据失败", e);
        }
        return ret;
    }

    public boolean getSmsCount(String mobile) {
        if (StringUtil.isEmpty(mobile)) {
            return false;
        }
        // Reads the same per-mobile counter that messageQueue increments. A count of 9 or less
        // returns true, for example 9 gives true and 10 gives false.
        Integer send_count = (Integer) CacheUtil.get(CacheNameSpace.Msg, CacheKey.MESSAGE_SMS_ALERADY_SEND + mobile);
        if (send_count == null) {
            send_count = 0;
        }
        if (send_count > 9) {
            return false;
        }
        return true;
    }


    private void queue(MsgManage msgManage, MessageModel messageModel) {

        // 优先级
        Integer level = msgManage.getLevel();
        // The token is fetched before routing. A level matching none of the three publishes no
        // push but still reaches the Doris record below.
        String sendParams = SendUtil.getHuanxinParams(msgManage, messageModel, sendMessageService.getHuanxinToken());

        if (level.equals(PushLevelEnum.FIRST_LEVEL.getLevel())) {
            producerService.sendChannelMessage(KafkaTopics.HIGH_APPPUSH_PRIORITY_QUEUE, sendParams);
        } else if (level.equals(PushLevelEnum.SECOND_LEVEL.getLevel())) {
            producerService.sendChannelMessage(KafkaTopics.MEDIUM_APPPUSH_PRIORITY_QUEUE, sendParams);
        } else if (level.equals(PushLevelEnum.THIRD_LEVEL.getLevel())) {
            producerService.sendChannelMessage(KafkaTopics.LOW_APPPUSH_PRIORITY_QUEUE, sendParams);
        }

        // 发给doris
        sendMessageDoris.sendHuanXinMessageToDoris(messageModel);
    }


    private void messageQueue(MsgManage msgManage, String param) {

        MessageModel messageModel = SendUtil.checkParams(param);

        // 优先级
        Integer smType = msgManage.getSmType();
        String code = msgManage.getCode();

        // 验证手机号是否为空
        if (StringUtil.isEmpty(messageModel.getMobile())) {
            return;
        }

        // A level-one request with code "VOICE" goes to the voice sender; any other level-one
        // request goes to the text code sender. Both paths share one counter per mobile number.
        if (smType.equals(PushLevelEnum.FIRST_LEVEL.getLevel()) && "VOICE".equals(code)) {
            // 通过短信验证码语音发送验证码
            Integer send_count = (Integer) CacheUtil.get(CacheNameSpace.Msg, CacheKey.MESSAGE_SMS_ALERADY_SEND + messageModel.getMobile());
            // For example, a stored count of 9 still sends and then stores 10. The next request
            // sees 10, fails the test and is dropped without notice. The counter is written right
            // after the thread starts, whatever the send's result.
            if (send_count == null || send_count < 10) {
                if (send_count == null) {
                    send_count = 0;
                }
                new Thread(() -> sendMessageService.sendVoiceYZM(messageModel)).start();
                CacheUtil.put(CacheNameSpace.Msg, CacheKey.MESSAGE_SMS_ALERADY_SEND + messageModel.getMobile(), ++send_count, DateUtil.getTodayRemainSeconds().intValue());
            }
        } else if (smType.equals(PushLevelEnum.FIRST_LEVEL.getLevel())) {
            Integer send_count = (Integer) CacheUtil.get(CacheNameSpace.Msg, CacheKey.MESSAGE_SMS_ALERADY_SEND + messageModel.getMobile());
            if (send_count == null || send_count < 10) {
                if (send_count == null) {
                    send_count = 0;
                }
                new Thread(() -> sendMessageService.sendYzm(messageModel)).start();
                CacheUtil.put(CacheNameSpace.Msg, CacheKey.MESSAGE_SMS_ALERADY_SEND + messageModel.getMobile(), ++send_count, DateUtil.getTodayRemainSeconds().intValue());
            }

        } else if (smType.equals(PushLevelEnum.SECOND_LEVEL.getLevel())) {
            // Level-two and level-three requests forward the original parameter to the SMS topics
            // and are not counted against the cap.
            producerService.sendChannelMessage(KafkaTopics.MEDIUM_MESSAGE_PRIORITY_QUEUE, param);
        } else if (smType.equals(PushLevelEnum.THIRD_LEVEL.getLevel())) {
            producerService.sendChannelMessage(KafkaTopics.LOW_MESSAGE_PRIORITY_QUEUE, param);
        }
    }


}
