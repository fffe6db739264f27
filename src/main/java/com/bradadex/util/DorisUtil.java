/*
 * Loads rows into a Doris table with one HTTP stream-load PUT. The URL and Basic credentials come
 * from SystemConfig's doris.url, doris.db, doris.user and doris.password properties. The outcome
 * is only logged, never returned or thrown, so callers cannot tell success from failure.
 */
package com.bradadex.util;

import com.alibaba.fastjson.JSON;
import com.hxcore.config.SystemConfig;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Doris stream load
 */
public class DorisUtil {

	private static final Logger log = LoggerFactory.getLogger(DorisUtil.class);

	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	public static void batchTOdoris(String table, String message) {
		String auth = SystemConfig.getString("doris.user") + ":" + SystemConfig.getString("doris.password");
		// The URL takes the form {doris.url}/api/{doris.db}/{table}/_stream_load. The table name
		// is inserted without escaping.
		String url = SystemConfig.getString("doris.url") + "/api/" + SystemConfig.getString("doris.db") + "/" + table + "/_stream_load";
		try {
			// Doris splits each body line into columns on "|". Each call sends a fresh random
			// label, so resending the same rows creates a new load instead of being deduplicated
			// by label.
			HttpRequest request = HttpRequest.newBuilder(URI.create(url))
					.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)))
					.header("column_separator", "|")
					.header("label", table + "_" + UUID.randomUUID())
					.PUT(HttpRequest.BodyPublishers.ofString(message)).build();
			String body = CLIENT.send(request, HttpResponse.BodyHandlers.ofString()).body();
			// A reply that is not JSON makes parseObject throw, and the catch then logs it as a
			// failed load. A reply without a Status field logs null.
			log.info("doris导入{}：{}", JSON.parseObject(body).getString("Status"), body);
		} catch (Exception e) {
			log.error("doris导入失败：" + table, e);
		}
	}
}
