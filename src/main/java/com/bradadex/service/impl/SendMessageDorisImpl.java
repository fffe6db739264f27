/*
 * Turns messages into rows for a Doris table. One path writes a table and message pair directly
 * through DorisUtil. Another path first parses a JSON envelope with "table" and "message" fields
 * and then writes the same way. A third path builds pipe-delimited rows from a push request and
 * publishes them to Kafka instead of writing them directly. The Kafka envelope has the same
 * table/message shape that the JSON-parsing path reads.
 */
package com.bradadex.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bradadex.base.KafkaTopics;
import com.bradadex.send.model.DorisMessageModel;
import com.bradadex.send.model.MessageModel;
import com.bradadex.service.ProducerService;
import com.bradadex.service.SendMessageDoris;
import com.bradadex.util.DorisUtil;
import com.hxcore.utils.DateUtil;
import com.hxcore.utils.StringUtil;

import java.util.Date;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class SendMessageDorisImpl implements SendMessageDoris {

    private static final Logger log = LoggerFactory.getLogger(SendMessageDorisImpl.class);


    @Resource
    private ProducerService producerService;


    /**
     * 直接发送给doris
     *
     * @param table
     * @param message
     */
    @Override
    public void sendCommonMessageDorisByTable(String table, String message) {
        DorisUtil.batchTOdoris(table, message);
    }


    /**
     * 通用发送doris
     *
     * @param message
     */
    @Override
    public void sendCommonMessageDoris(String message) {
        DorisMessageModel dorisMessageModel = null;
        try {
            // Any exception from here to the emptiness check, whether from malformed JSON or from
            // a parse result whose getters cannot be called, goes to the catch below. The method
            // then logs and returns without writing anything.
            dorisMessageModel = JSON.parseObject(message, DorisMessageModel.class);
            // Both the table name and the payload must be non-empty, or nothing is written.
            if (StringUtil.isEmpty(dorisMessageModel.getMessage()) || StringUtil.isEmpty(dorisMessageModel.getTable())) {
                log.info("数据为空");
                return;
            }
        } catch (Exception e) {
            log.error("DorisMessageModel checkParams exc:", e);
            return;
        }
        sendCommonMessageDorisByTable(dorisMessageModel.getTable(), dorisMessageModel.getMessage());
    }


    /**
     * 发送环信数据到doris
     *
     * @param messageModel
     */
    @Override
    public void sendHuanXinMessageToDoris(MessageModel messageModel) {

        // Each recipient id yields one row and one Kafka message. The ext JSON is parsed again on
        // every pass, so every row from one request carries the same extracted values.
        for (String huanxinId : messageModel.getHxIds()) {
            // These defaults stay in the row when ext lacks the matching key: ids become "0", the
            // title comes from msgTitle and the content is "".
            String carId = "0";
            String noticeId = "0";
            String messageId = "0";
            String title = messageModel.getMsgTitle();
            String content = "";
            JSONObject ext = JSON.parseObject(messageModel.getExt());
            if (ext.containsKey("carid")) {
                carId = ext.getString("carid");
            }
            if (ext.containsKey("noticeid")) {
                noticeId = ext.getString("noticeid");
            }
            if (ext.containsKey("messageid")) {
                messageId = ext.getString("messageid");
            }
            if (ext.containsKey("title")) {
                title = ext.getString("title");
            }
            // Later checks overwrite earlier ones, so when ext holds both keys, gonggaotitle beats
            // title and gonggaoneirong beats content.
            if (ext.containsKey("gonggaotitle")) {
                title = ext.getString("gonggaotitle");
            }
            if (ext.containsKey("content")) {
                content = ext.getString("content");
            }
            if (ext.containsKey("gonggaoneirong")) {
                content = ext.getString("gonggaoneirong");
            }
            String date = DateUtil.date2Str(new Date(), "yyyy-MM-dd HH:mm:ss");
            // The row has nine fields: time|recipient|0|title|content|messageId|0|carId|noticeId.
            // For example, if ext holds only carid 7, the row ends "|0|0|7|0".
            String desc = date + "|" + huanxinId;// 以|分隔
            desc += "|0|" + title;
            desc += "|" + content;
            desc += "|" + messageId + "|0|" + carId + "|" + noticeId;

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("table", "bigdata_tuisongmessage");
                jsonObject.put("message", desc);
            } catch (Exception e) {
                log.error("json错误：" + e.getMessage());
            }
            // The row goes to the SEND_TO_DORIS topic wrapped in the table/message envelope that
            // sendCommonMessageDoris parses.
            producerService.sendChannelMessage(KafkaTopics.SEND_TO_DORIS, jsonObject.toString());
        }
    }
}
