package com.bradadex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.bradadex.cache.CacheNameSpace;
import com.bradadex.cache.CacheUtil;
import com.bradadex.send.dao.PhoneMessageRepository;
import com.bradadex.send.model.vo.PhoneMessage;
import com.bradadex.util.SpringUtil;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.GatewayServer.Sms;

class SmsTest {

    @BeforeAll
    static void start() throws Exception {
        Harness.start();
    }

    /**
     * The ext fields type, creator and fromUserLoginName are the ones later read back from the
     * stored row.
     */
    private static void push(int msgType, String mobile, String content) {
        JSONObject ext = new JSONObject();
        ext.put("type", "1");
        ext.put("creator", "admin");
        ext.put("fromUserLoginName", "user1");
        JSONObject param = new JSONObject();
        param.put("msgType", String.valueOf(msgType));
        param.put("mobile", mobile);
        param.put("msgContent", content);
        param.put("ext", ext);
        Harness.sendService.push(param.toJSONString());
    }

    private static List<Sms> sentTo(String mobile) {
        // The gateway list is shared by all tests, so each test uses its own mobile numbers to
        // tell its sends apart.
        return Harness.gateway.sent.stream().filter(sms -> sms.mobile().equals(mobile)).collect(Collectors.toList());
    }

    private static PhoneMessage rowOf(String mobile) throws InterruptedException {
        // The repository is taken from the running app's Spring context. This works only because
        // the app runs in this JVM. The method waits up to a minute for a row with the mobile and
        // then returns the first such row.
        PhoneMessageRepository repository = (PhoneMessageRepository) SpringUtil.getBean("phoneMessageRepository");
        Harness.await(() -> repository.findAll().stream().anyMatch(row -> row.getPhoneNo().equals(mobile)));
        return repository.findAll().stream().filter(row -> row.getPhoneNo().equals(mobile)).findFirst().get();
    }

    @Test
    void verificationSmsGoesThroughMontnetsAndIsRecordedAndCounted() throws Exception {
        push(14, "13900000001", "your code is 1234");

        PhoneMessage row = rowOf("13900000001");
        Sms sms = sentTo("13900000001").get(0);
        assertEquals(new Sms("meng", "meng_yzm", "13900000001", "your code is 1234", sms.id()), sms);
        assertEquals(1, row.getSendFlg());
        assertEquals("梦网通道", row.getSourceFrom());
        assertEquals(1, row.getType());
        assertEquals("admin", row.getCreator());
        assertEquals("user1", row.getFromUserLoginName());
        // After the first send of the day the count for the number is 1.
        assertEquals(1, CacheUtil.get(CacheNameSpace.Msg, "MESSAGE_SMS_ALERADY_SEND_13900000001"));
    }

    @Test
    void withMontnetsDownFeigeSendsTheVerificationSms() throws Exception {
        // down and blank are shared with every other test, so the finally block resets them even
        // when an assertion fails.
        Harness.gateway.down = "meng";
        try {
            push(14, "13900000002", "your code is 5678");
            PhoneMessage row = rowOf("13900000002");
            Sms sms = sentTo("13900000002").get(0);
            assertEquals("feige_yzm", sms.account());
            assertEquals("飞鸽通道", row.getSourceFrom());
            // The row's orderId holds the id that the gateway gave back.
            assertEquals(sms.id(), row.getOrderId());
            assertEquals(1, row.getSendFlg());
        } finally {
            Harness.gateway.down = null;
        }
    }

    @Test
    void emptyGatewayAnswersFallBackToQiDianYunAndAreStillRecorded() throws Exception {
        Harness.gateway.blank = "meng,feige";
        try {
            push(14, "13900000008", "your code is 4321");
            PhoneMessage row = rowOf("13900000008");
            assertEquals("qdy_yzm", sentTo("13900000008").get(0).account());
            assertEquals("奇点云通道", row.getSourceFrom());
            assertEquals(1, row.getSendFlg());

            Harness.gateway.blank = "meng,feige,qdy";
            push(14, "13900000009", "your code is 4321");
            // All three gateways answer blank, and a row is still written, with sendFlg 0.
            assertEquals(0, rowOf("13900000009").getSendFlg());
        } finally {
            Harness.gateway.blank = null;
        }
    }

    @Test
    void theEleventhVerificationSmsOfTheDaySendsNothing() throws Exception {
        // The count is preset to 10, so this push is the eleventh.
        CacheUtil.put(CacheNameSpace.Msg, "MESSAGE_SMS_ALERADY_SEND_13900000003", 10, 60);
        push(14, "13900000003", "one too many");
        push(14, "13900000004", "sent after it");

        // The test waits for the second number's row, then checks that nothing was sent to the
        // first.
        rowOf("13900000004");
        assertTrue(sentTo("13900000003").isEmpty());
    }

    @Test
    void voiceCodeGoesThroughFeigeVoice() throws Exception {
        push(11, "13900000005", "5678");

        PhoneMessage row = rowOf("13900000005");
        Sms sms = sentTo("13900000005").get(0);
        assertEquals("feige-voice", sms.gateway());
        assertEquals("feige_voice", sms.account());
        assertEquals("飞鸽语音通道", row.getSourceFrom());
        assertEquals(sms.id(), row.getOrderId());
    }

    @Test
    void notificationAndMarketingSmsPassThroughTheirTopicsWithTheirAccounts() throws Exception {
        push(12, "13900000006", "your order has shipped");
        push(13, "13900000007", "new cars this week");

        // Notices and marketing are checked only at the gateway, so the test waits for the two
        // sends rather than for rows.
        Harness.await(() -> sentTo("13900000006").size() + sentTo("13900000007").size() == 2);
        assertEquals("meng_tz", sentTo("13900000006").get(0).account());
        assertEquals("meng_yx", sentTo("13900000007").get(0).account());
    }
}
