/*
 * Exposes GET endpoints that build sample message payloads from fixed values and hand them to
 * injected services, each returning "success" whatever the outcome. test1 to test4 go through the
 * private push helper, which assembles a JSON string with recipient ids, a title and an ext object
 * whose messageType comes from MSGTYPEMAP, then pass it to SendService.push. test5 and sendMsg
 * build JSON with msgType, mobile and msgContent directly. testdoris and getkafka reach Kafka
 * through the producer and consumer services.
 */
package com.bradadex.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.bradadex.base.KafkaTopics;
import com.bradadex.service.ConsumerService;
import com.bradadex.service.EmailService;
import com.bradadex.service.ProducerService;
import com.hxcore.rpcservice.send.SendService;
import com.hxcore.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class testController {

    private static final Logger log = LoggerFactory.getLogger(testController.class);
    @Resource
    private ProducerService producerService;

    @Resource
    private SendService sendService;

    @Resource
    private ConsumerService consumerService;

    @Resource
    private EmailService emailService;

    /**
     * Type "1" makes push use the content as msgTitle, so the pushed title is the car description
     * rather than the location line.
     */
    @RequestMapping(value = "/test1", method = RequestMethod.GET )
    public String test1(){
        Map<String, Object> para = new HashMap<String, Object>();
        para.put("noticeid", "");
        para.put("pic", "");
        para.put("money", "");
        para.put("template", "1");
        para.put("carid", "1409529566");
        para.put("messageid", "");
        String param = this.push("1", "杭州 / 5万公里", "2007年2月 雷克萨斯 LS 2006款 460L 手自一体", "hx1000000000000000000",para);
        sendService.push(param);
        return "success";
    }


    /**
     * Same shape as test1 but type "2", which maps to "guessyoulike", and with non-empty noticeid
     * and messageid.
     */
    @RequestMapping(value = "/test2", method = RequestMethod.GET )
    public String test2(){
        Map<String, Object> para = new HashMap<String, Object>();
        para.put("noticeid", "123");
        para.put("pic", "");
        para.put("money", "");
        para.put("template", "1");
        para.put("carid", "1409529566");
        para.put("messageid", "321");
        String param = this.push("2", "杭州 / 5万公里", "2007年2月 雷克萨斯 LS 2006款 460L 手自一体", "hx1000000000000000000",para);
        sendService.push(param);
        return "success";
    }

    /**
     * Type "3" maps to "collectcar" in MSGTYPEMAP.
     */
    @RequestMapping(value = "/test3", method = RequestMethod.GET )
    public String test3(){
        Map<String, Object> para = new HashMap<String, Object>();
        para.put("noticeid", "111");
        para.put("pic", "");
        para.put("money", "");
        para.put("template", "1");
        para.put("carid", "1409529566");
        para.put("messageid", "12");
        String param = this.push("3", "杭州 / 5万公里", "2007年2月 雷克萨斯 LS 2006款 460L 手自一体", "hx1000000000000000000",para);
        sendService.push(param);
        return "success";
    }

    /**
     * For type "4" push stores title and content under gonggaotitle and gonggaoneirong and does
     * not read pic, money or carid from para, so the carid set here is not sent.
     */
    @RequestMapping(value = "/test4", method = RequestMethod.GET )
    public String test4(){
        Map<String, Object> para = new HashMap<String, Object>();
        para.put("noticeid", "26");
        para.put("pic", "");
        para.put("money", "");
        para.put("template", "1");
        para.put("carid", "1409529566");
        para.put("messageid", "");
        String param = this.push("4", "您的2元4S查询券已经到账啦", "恭喜您获得2元4S查询券(有效期30天，仅限普通品牌)，查4S、查车险可以帮您省下费用啦，赶紧戳我查询叭>>", "hx1000000000000000000",para);
        sendService.push(param);
        return "success";
    }

    /**
     * Bypasses push, so MSGTYPEMAP and the hxIds list are not involved; msgType "14" goes out as
     * given.
     */
    @RequestMapping(value = "/test5", method = RequestMethod.GET )
    public String test5(){

        JSONObject canshu = new JSONObject();
        JSONObject ext = new JSONObject();
        ext.put("fromUserLoginName", "");
        ext.put("creator", "");
        ext.put("type", "1");

        canshu.put("msgType", "14");
        canshu.put("mobile", "13800000001");
        canshu.put("msgContent", "aaaa");
        canshu.put("ext", ext);
        sendService.push(canshu.toString());
        return "success";
    }

    @RequestMapping(value = "/test6", method = RequestMethod.GET )
    public String test6() {
        emailService.pushEmail("aaaa");
        return "success";
    }

    /**
     * The first message goes to a literal topic name and the second to KafkaTopics.SEND_TO_DORIS
     * as a JSON string built by concatenation; the timestamp makes each call's payload differ.
     */
    @RequestMapping(value = "/testdoris", method = RequestMethod.GET )
    public String testdoris() {
        producerService.sendChannelMessage("send_to_doris_test", "aaaaaa"+System.currentTimeMillis());
        producerService.sendChannelMessage(KafkaTopics.SEND_TO_DORIS, "{\"table\":\"doris\",\"message\":\""+System.currentTimeMillis()+"\"}");
        return "success";
    }

    /**
     * Whatever getMessageByTopic returns is discarded; the response is "success" in every case.
     */
    @RequestMapping(value = "/getkafka", method = RequestMethod.GET )
    public String getkafka() {
        consumerService.getMessageByTopic("send_to_doris_test");
        return "success";
    }

    /**
     * Sends 150 payloads in a loop; canshu is reused and every pass overwrites the same keys
     * before serializing, so each pushed string carries that pass's values.
     */
    @RequestMapping(value = "/sendMsg", method = RequestMethod.GET )
    public String sendMsg() {

        JSONObject canshu = new JSONObject();
        JSONObject ext = new JSONObject();

        for (int i=0;i<150;i++){
            canshu.put("msgType", "13");
            canshu.put("mobile", "13800000002");
            // Content differs by the current millisecond, so two passes within the same
            // millisecond produce identical text.
            canshu.put("msgContent", "low"+System.currentTimeMillis());

            ext = new JSONObject();
            ext.put("fromUserLoginName", "admin");
            ext.put("creator", "admin");
            ext.put("type", "1");
            canshu.put("ext", ext);
            sendService.push(canshu.toString());
        }
        return "success";
    }




    /**
     * Returns an empty string when msgType is empty; huanxinid must be non-null and is split on
     * commas without trimming, e.g. "a,b" gives recipients ["a","b"].
     */
    private String push(String msgType, String title, String content, String huanxinid, Map<String, Object> para){
        if(StringUtil.isEmpty(msgType)){
            return "";
        }
        ArrayList<String> users = new ArrayList<String>();
        if(huanxinid.contains(",")) {
            String[] huanxinids = huanxinid.split(",");
            for(String id:huanxinids) {
                users.add(id);
            }
        } else {
            users.add(huanxinid);
        }

        //推送车辆信息消息
        JSONObject canshu = new JSONObject();
        JSONArray userArray =  new JSONArray();
        userArray.addAll(users);
        try {
            String msgTitle = title;
            // Types 1 to 3 show the content as the title; other types keep the given title.
            if("1".equals(msgType) || "2".equals(msgType) || "3".equals(msgType)){
                msgTitle = content;
            }
            canshu.put("msgType", msgType);
            canshu.put("msgTitle", msgTitle);

            JSONObject ext = new JSONObject();
            // A msgType with no entry in MSGTYPEMAP puts null here.
            ext.put("messageType", MSGTYPEMAP.get(msgType));
            ext.put("noticeid", para.get("noticeid"));
            ext.put("messageid", para.get("messageid"));
            if("4".equals(msgType)) {
                ext.put("gonggaotitle", title);
                ext.put("gonggaoneirong", content);
            } else {
                ext.put("title", title);
                ext.put("content", content);
                ext.put("pic", para.get("pic"));
                ext.put("money", para.get("money"));
                ext.put("carid", para.get("carid"));
                // Always "1"; the "template" entry in para is not read.
                ext.put("template", "1");
            }
            canshu.put("ext", ext);
            canshu.put("hxIds", userArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return canshu.toString();
    }

    /**
     * Maps the numeric msgType strings used by push to the messageType names placed in ext; filled
     * once when the class loads.
     */
    private static final Map<String,String> MSGTYPEMAP = new HashMap<String, String>();
    static{
        MSGTYPEMAP.put("1", "dingyue");//订阅消息
        MSGTYPEMAP.put("2", "guessyoulike");//猜你喜欢
        MSGTYPEMAP.put("3", "collectcar");//收藏车辆消息
        MSGTYPEMAP.put("4", "gonggao");//后台公告
    }
}
