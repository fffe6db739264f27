/*
 * Drains two in-memory priority queues. App pushes go to a remote PushService and SMS go to
 * per-type senders, each send on a new thread, and each stream is limited to MAX_QPS sends
 * starting in any one second. run polls both MsgBuffer queues every millisecond and hands
 * non-empty ones to doPush or doPushMessage. Those two are synchronized on this instance, so only
 * one drain runs at a time. The text SMS senders try up to three channels in turn and stop at the
 * first success, then store the outcome as a PhoneMessage row through saveMsg.
 */
package com.bradadex.service.impl;

import com.alibaba.dubbo.config.annotation.Reference;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bradadex.buffer.MsgBuffer;
import com.bradadex.cache.CacheKey;
import com.bradadex.cache.CacheNameSpace;
import com.bradadex.cache.CacheUtil;
import com.bradadex.send.dao.PhoneMessageRepository;
import com.bradadex.send.model.Message;
import com.bradadex.send.model.MessageModel;
import com.bradadex.send.model.vo.PhoneMessage;
import com.bradadex.service.ProducerService;
import com.bradadex.service.SendMessageService;
import com.bradadex.util.SendUtil;
import com.bradadex.util.SmsUtil;
import com.hxcore.config.SystemConfig;
import com.hxcore.rpcservice.PushService;
import com.hxcore.utils.DateUtil;
import com.hxcore.utils.StringUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ApplicationArguments;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class SendMessageServiceImpl implements SendMessageService {

    private static final Logger log = LoggerFactory.getLogger(SendMessageServiceImpl.class);

    /**
     * This Dubbo remote reference handles both the asynchronous push sends and the token request.
     */
    @Reference
    private PushService pushService;

    @Resource
    private PhoneMessageRepository phoneMessageRepository;

    @Resource
    private ProducerService producerService;

    /**
     * MAX_QPS sets the permit count of both semaphores and the number of throttle slots each
     * stream cycles through.
     */
    private static int MAX_QPS = 40;

    /**
     * Each semaphore here works as a counter, not a lock. Its available permits run from MAX_QPS
     * down to 1, and each value names a throttle slot. The count is refilled as soon as it reaches
     * zero, so acquire in the drains below finds a permit.
     */
    private final static Semaphore semaphore = new Semaphore(MAX_QPS, true);

    private final static Semaphore smsSemaphore = new Semaphore(MAX_QPS, true);

    /**
     * These maps record, for each slot number, the millisecond time when that slot was last used.
     * They are plain HashMaps, read and written only inside the synchronized drain methods.
     */
    private final static Map<Integer, Long> messageMap = new HashMap<>();

    private final static Map<Integer, Long> pushMap = new HashMap<>();


    /**
     * Loops forever. An exception escaping a drain is printed and polling resumes, so any messages
     * still queued after the failing one are drained on a later pass.
     */
    public void run(ApplicationArguments args) throws Exception {

        while (true) {
            try {
                TimeUnit.MILLISECONDS.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                if (MsgBuffer.priorityBlockingQueue.size() > 0) {
                    doPush(MsgBuffer.priorityBlockingQueue);
                }

                if (MsgBuffer.priorityBlockingQueueMessage.size() > 0) {
                    doPushMessage(MsgBuffer.priorityBlockingQueueMessage);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public synchronized void doPush(PriorityBlockingQueue<Message> queue) {
        Message message = null;
        // poll takes messages in the queue's priority order and keeps going until the queue is
        // empty, including messages added during the drain.
        while ((message = queue.poll()) != null) {
            if (!StringUtil.isEmpty(message.getParam())) {

                // A message whose rewritten parameter comes back empty is dropped.
                String msg = SendUtil.updateHxId(message.getParam());
                if (StringUtil.isEmpty(msg)) {
                    continue;
                }

                // 消息推送限流
                long beforTime = pushMap.get(semaphore.availablePermits()) == null ? 0 : pushMap.get(semaphore.availablePermits());
                long timeDifference = System.currentTimeMillis() - beforTime;
                if (timeDifference < 1000) {
                    try {
                        TimeUnit.MILLISECONDS.sleep(1000 - timeDifference);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                pushMap.put(semaphore.availablePermits(), System.currentTimeMillis());


                log.error("将要推送的消息是：{}", msg);
                try {
                    semaphore.acquire(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The send is fire-and-forget on its own thread, so a failure inside
                // pushAsyncString is not seen by this loop.
                new Thread(() -> pushService.pushAsyncString(msg)).start();
                //每秒只可推送40条数据
                if (semaphore.availablePermits() == 0) {
                    semaphore.release(MAX_QPS);
                }
            }
        }
    }


    @Override
    public synchronized void doPushMessage(PriorityBlockingQueue<Message> queue) {
        Message message = null;
        while ((message = queue.poll()) != null) {
            if (!StringUtil.isEmpty(message.getParam())) {
                // An SMS goes out only if its parameter parses and carries both content and a
                // mobile number; other messages are skipped.
                MessageModel messageModel = SendUtil.checkParams(message.getParam());
                if (messageModel != null
                        && !StringUtil.isEmpty(messageModel.getMsgContent())
                        && !StringUtil.isEmpty(messageModel.getMobile())
                ) {
                    // The priority is copied into a local for the thread. A priority of 2 sends a
                    // notification and 3 sends a marketing text. Any other value still uses up a
                    // throttle slot but sends nothing.
                    int priority = message.getPriority();

                    // 对短信发送限流，先判断上一次发送是否已经超过1秒
                    long beforTime = messageMap.get(smsSemaphore.availablePermits()) == null ? 0 : messageMap.get(smsSemaphore.availablePermits());
                    long timeDifference = System.currentTimeMillis() - beforTime;
                    if (timeDifference < 1000) {
                        try {
                            TimeUnit.MILLISECONDS.sleep(1000 - timeDifference);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    messageMap.put(smsSemaphore.availablePermits(), System.currentTimeMillis());

                    try {
                        smsSemaphore.acquire(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    new Thread(() -> {
                        //通知消息
                        if (priority == 2) {
                            sendTz(messageModel);
                        }
                        //营销消息
                        if (priority == 3) {
                            sendYx(messageModel);
                        }
                    }).start();
                    //每秒只可推送40条数据
                    if (smsSemaphore.availablePermits() == 0) {
                        smsSemaphore.release(MAX_QPS);
                    }
                }
            }
        }
    }


    @Override
    public String getHuanxinToken() {
        // The token is cached per app id. On a miss it is requested from the push service with the
        // app id and secret, and cached for the number of seconds DateUtil.getTodayRemainSeconds
        // returns. An empty reply is not cached, so the next call asks again.
        String hxAppId = SystemConfig.getString("huanxin.appid");

        String hxToken = (String) CacheUtil.get(CacheNameSpace.Msg, CacheKey.HXTOKEN_PREFIX + hxAppId);
        if (StringUtils.isEmpty(hxToken)) {
            Map<String, Object> map = new HashMap<>();
            map.put("option", "huanxin");
            map.put("type", "getHuanxinToken");
            map.put("appid", hxAppId);
            map.put("secret", SystemConfig.getString("huanxin.secret"));

            hxToken = pushService.pushString(JSONObject.toJSON(map).toString());
            if (!StringUtils.isEmpty(hxToken)) {
                CacheUtil.put(CacheNameSpace.Msg, CacheKey.HXTOKEN_PREFIX + hxAppId, hxToken, DateUtil.getTodayRemainSeconds().intValue());
            }
        }
        return hxToken;
    }


    /**
     * ext must hold a "type" that Integer.parseInt accepts, otherwise an exception is thrown
     * before anything is saved. A missing fromUserLoginName is stored as "". saveAndFlush writes
     * the row immediately and returns the saved entity.
     */
    private PhoneMessage saveMsg(PhoneMessage message, MessageModel model) {
        JSONObject ext = JSON.parseObject(model.getExt());
        String fromUserLoginName = ext.getString("fromUserLoginName");
        String creator = ext.getString("creator");
        String type = ext.getString("type");
        if (StringUtil.isEmpty(fromUserLoginName)) {
            fromUserLoginName = "";
        }
        message.setFromUserLoginName(fromUserLoginName);
        message.setMessage(model.getMsgContent());
        message.setType(Integer.parseInt(type));
        message.setCreator(creator);
        message.setCreateTime(new Date());
        return phoneMessageRepository.saveAndFlush(message);
    }

    @Override
    public void sendYx(MessageModel messageModel) {

        // flag records whether some channel has accepted the message so far. sendFlg starts at -1
        // and ends at 1 for success or 0 when every channel tried has failed.
        boolean flag = true;

        String content = messageModel.getMsgContent();
        String mobile = messageModel.getMobile();

        PhoneMessage message = new PhoneMessage();
        message.setPhoneNo(mobile);
        message.setSourceFrom("梦网通道");
        message.setSendFlg(-1);
        message.setUseType(0);
        message.setModifier("0");
        message.setModifyTime(new Date());
        // The first channel counts as successful only when it returns exactly "0".
        String result = SmsUtil.sendSmsMengYX(mobile, content);
        if ("0".equals(result)) {
            message.setSendFlg(1);
        } else {
            message.setSendFlg(0);
            flag = false;
        }
        if (!flag) {
            // 发送飞鸽通道
            result = SmsUtil.sendSmsFeiGeYX(mobile, content);
            JSONObject jsonObject = JSON.parseObject(result);
            String resmsg = jsonObject.getString("Message");
            if ("OK".equals(resmsg)) {
                message.setSourceFrom("飞鸽通道");
                message.setSendFlg(1);
                message.setOrderId(jsonObject.getString("SendId"));
                flag = true;
            } else {
                message.setSendFlg(0);
                flag = false;
            }
        }

        if (!flag) {
            // 发送奇点云
            result = SmsUtil.getQdyYX(mobile, content);
            JSONObject object = JSON.parseObject(result);
            String resCode = object.getString("code");
            if ("0".equals(resCode)) {
                message.setSendFlg(1);
                message.setSourceFrom("奇点云通道");
            } else {
                message.setSendFlg(0);
            }
        }
        // The row is saved whatever the outcome, so every marketing send attempt leaves a record.
        saveMsg(message, messageModel);
    }

    @Override
    public void sendTz(MessageModel messageModel) {

        boolean flag = true;

        String content = messageModel.getMsgContent();
        String mobile = messageModel.getMobile();

        PhoneMessage message = new PhoneMessage();
        message.setPhoneNo(mobile);
        message.setSourceFrom("梦网通道");
        message.setSendFlg(-1);
        message.setUseType(0);
        message.setModifier("0");
        message.setModifyTime(new Date());
        String result = SmsUtil.sendSmsMengTZ(mobile, content);
        if ("0".equals(result)) {
            message.setSendFlg(1);
        } else {
            message.setSendFlg(0);
            flag = false;
        }
        if (!flag) {
            // 发送飞鸽通道
            result = SmsUtil.sendSmsFeiGeTZ(mobile, content);
            JSONObject jsonObject = JSON.parseObject(result);
            String resmsg = jsonObject.getString("Message");
            if ("OK".equals(resmsg)) {
                message.setSourceFrom("飞鸽通道");
                message.setSendFlg(1);
                message.setOrderId(jsonObject.getString("SendId"));
                flag = true;
            } else {
                message.setSendFlg(0);
                flag = false;
            }
        }

        if (!flag) {
            // 发送奇点云
            result = SmsUtil.getQdyTZ(mobile, content);
            JSONObject object = JSON.parseObject(result);
            String resCode = object.getString("code");
            if ("0".equals(resCode)) {
                message.setSendFlg(1);
                message.setSourceFrom("奇点云通道");
            } else {
                message.setSendFlg(0);
            }
        }


        saveMsg(message, messageModel);
    }

    @Override
    public void sendYzm(MessageModel messageModel) {

        boolean flag = true;

        String content = messageModel.getMsgContent();
        String mobile = messageModel.getMobile();

        PhoneMessage message = new PhoneMessage();
        message.setPhoneNo(mobile);
        message.setSourceFrom("梦网通道");
        message.setSendFlg(-1);
        message.setUseType(0);
        message.setModifier("0");
        message.setModifyTime(new Date());
        String result = SmsUtil.sendSmsMengYZM(mobile, content);
        if ("0".equals(result)) {
            message.setSendFlg(1);
        } else {
            message.setSendFlg(0);
            flag = false;
        }
        if (!flag) {
            // 发送飞鸽通道
            result = SmsUtil.sendSmsFeiGeYZM(mobile, content);
            JSONObject jsonObject = JSON.parseObject(result);
            String resmsg = jsonObject.getString("Message");
            if ("OK".equals(resmsg)) {
                message.setSourceFrom("飞鸽通道");
                message.setSendFlg(1);
                message.setOrderId(jsonObject.getString("SendId"));
                flag = true;
            } else {
                message.setSendFlg(0);
                flag = false;
            }
        }

        if (!flag) {
            // 发送奇点云
            result = SmsUtil.getQdyYZM(mobile, content);
            JSONObject object = JSON.parseObject(result);
            String resCode = object.getString("code");
            if ("0".equals(resCode)) {
                message.setSendFlg(1);
                message.setSourceFrom("奇点云通道");
            } else {
                message.setSendFlg(0);
            }
        }


        saveMsg(message, messageModel);

    }


    @Override
    public void sendVoiceYZM(MessageModel messageModel) {
        String content = messageModel.getMsgContent();
        String mobile = messageModel.getMobile();

        PhoneMessage message = new PhoneMessage();
        message.setPhoneNo(mobile);
        message.setSourceFrom("飞鸽语音通道");
        message.setSendFlg(-1);
        message.setUseType(0);
        message.setModifier("0");
        message.setModifyTime(new Date());
        String result = SmsUtil.sendSmsFeiGeVoiceYZM(mobile, content);
        if (!StringUtil.isEmpty(result)) {
            JSONObject jsonObject = JSON.parseObject(result);
            String resmsg = jsonObject.getString("Message");
            if ("OK".equals(resmsg)) {
                message.setSendFlg(1);
                message.setOrderId(jsonObject.getString("SendId"));
            } else {
                message.setSendFlg(0);
            }
        }

        saveMsg(message, messageModel);

    }
}
