/*
 * Calls the service over Dubbo to check two things. getKafKa must return, as a JSON array, the
 * messages that sendKafKa wrote to a topic, and only once. getSmsCount must turn false for a
 * number whose count in the Msg cache has reached 10.
 */
package com.bradadex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.bradadex.cache.CacheNameSpace;
import com.bradadex.cache.CacheUtil;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KafkaThroughDubboTest {

    @BeforeAll
    static void start() throws Exception {
        Harness.start();
    }

    @Test
    void getKafKaReturnsWhatSendKafKaWroteOnce() {
        Harness.sendService.sendKafKa("kafka-test", "first");
        Harness.sendService.sendKafKa("kafka-test", "second");
        // An empty topic and an empty message are sent too, and neither shows up in what is read
        // back.
        Harness.sendService.sendKafKa("", "nowhere");
        Harness.sendService.sendKafKa("kafka-test", "");

        String written = Harness.sendService.getKafKa("kafka-test");
        // The messages are compared as sets, so their order is not checked.
        assertEquals(new HashSet<>(Arrays.asList("first", "second")), new HashSet<>(JSON.parseArray(written, String.class)));
        // A second read gives "", so messages already returned are not returned again.
        assertEquals("", Harness.sendService.getKafKa("kafka-test"));
    }

    @Test
    void getSmsCountIsFalseAtTenSendsOfTheDay() {
        // The count lives under MESSAGE_SMS_ALERADY_SEND_ plus the mobile, here set to 10 for 60
        // s. A number with no count gives true.
        CacheUtil.put(CacheNameSpace.Msg, "MESSAGE_SMS_ALERADY_SEND_13800000010", 10, 60);
        assertFalse(Harness.sendService.getSmsCount("13800000010"));
        assertTrue(Harness.sendService.getSmsCount("13800000019"));
    }
}
