package com.bradadex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AppPushTest {

    @BeforeAll
    static void start() throws Exception {
        Harness.start();
    }

    /**
     * hxIds go in as given, with any duplicates and blanks, so the test can see how the service
     * treats them.
     */
    private static String notice(String msgType, String title, String... hxIds) {
        JSONObject ext = new JSONObject();
        ext.put("messageType", "gonggao");
        ext.put("gonggaotitle", title);
        ext.put("gonggaoneirong", "content");
        JSONObject param = new JSONObject();
        param.put("msgType", msgType);
        param.put("msgTitle", title);
        param.put("ext", ext);
        param.put("hxIds", new JSONArray(Arrays.asList(hxIds)));
        return param.toJSONString();
    }

    private static long pushesTo(String hxId) {
        return Harness.push.pushes.stream().filter(p -> p.getJSONArray("target").contains(hxId)).count();
    }

    @Test
    void noticePushReachesThePushServerWithBothIdsAndAnIssuedToken() throws Exception {
        // An unknown msgType is sent first, and the check below that it never produced a push
        // confirms that it is dropped.
        Harness.sendService.push(notice("99", "unknown type", "hx-unknown"));
        Harness.sendService.push(notice("4", "notice title", "hx-a", "hx-b", "hx-a", ""));

        Harness.await(() -> pushesTo("hx-a") > 0);
        JSONObject push = Harness.push.pushes.stream().filter(p -> p.getJSONArray("target").contains("hx-a")).findFirst().get();
        // Of hx-a, hx-b, hx-a and "", only hx-a and hx-b remain, in their first-seen order.
        assertEquals(Arrays.asList("hx-a", "hx-b"), push.getJSONArray("target"));
        assertEquals("notice title", push.getJSONObject("msg").getString("msg"));
        assertTrue(Harness.push.tokens.contains(push.getString("token")));
        // A single push is made for the whole request, not one per id.
        assertEquals(1, pushesTo("hx-a"));
        assertEquals(0, pushesTo("hx-unknown"));

        // one Doris row per hx id, its fields split by |
        Harness.await(() -> Harness.gateway.dorisRows.getOrDefault("bigdata_tuisongmessage", Collections.emptyList()).stream()
                .filter(row -> row.contains("|notice title|")).count() == 4);
        List<String[]> rows = Harness.gateway.dorisRows.get("bigdata_tuisongmessage").stream()
                .filter(row -> row.contains("|notice title|")).map(row -> row.split("\\|")).collect(Collectors.toList());
        // Rows, unlike the push target, keep the duplicate and the blank: the four ids sort to "",
        // hx-a, hx-a, hx-b in field 1. Field 4 holds the notice content.
        assertEquals(Arrays.asList("", "hx-a", "hx-a", "hx-b"), rows.stream().map(row -> row[1]).sorted().collect(Collectors.toList()));
        assertEquals("content", rows.get(0)[4]);
    }

    @Test
    void theHuanxinTokenIsAskedOnceAndThenTakenFromTheCache() throws Exception {
        Harness.sendService.push(notice("4", "first", "hx-token-1"));
        Harness.sendService.push(notice("1", "second", "hx-token-2"));

        Harness.await(() -> pushesTo("hx-token-1") + pushesTo("hx-token-2") == 2);
        // The token set spans the whole JVM, so pushes from the other test also count. One token
        // means every push so far reused the first one.
        assertEquals(1, Harness.push.tokens.size());
    }
}
