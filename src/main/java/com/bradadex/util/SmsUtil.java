/*
 * Sends text and voice messages by posting HTML forms to the Meng, FeiGe and Qdy gateways, each of
 * which has a marketing (yx), notice (tz) and code (yzm) account. Each public method only picks
 * config keys: the private sender for its gateway reads the gateway URL and then the account's
 * ".account" and ".password" values from SystemConfig. It passes them with the mobile and content
 * to post and checks the reply with fastjson. post returns null on any failure, which the Meng
 * sender passes on as null and the other two turn into "{}".
 */
package com.bradadex.util;

import com.alibaba.fastjson.JSON;
import com.hxcore.config.SystemConfig;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 短信网关：梦网、飞鸽(短信和语音)、奇点云；yx营销，tz通知，yzm验证码
 */
public class SmsUtil {

	private static final Logger log = LoggerFactory.getLogger(SmsUtil.class);

	/**
	 * One client serves every call. java.net.http.HttpClient is immutable and can be shared across
	 * threads, so the methods need no locking.
	 */
	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	public static String sendSmsMengYX(String mobile, String content) {
		return sendMeng("sms.meng.yx", mobile, content);
	}

	public static String sendSmsMengTZ(String mobile, String content) {
		return sendMeng("sms.meng.tz", mobile, content);
	}

	public static String sendSmsMengYZM(String mobile, String content) {
		return sendMeng("sms.meng.yzm", mobile, content);
	}

	public static String sendSmsFeiGeYX(String mobile, String content) {
		return sendFeiGe("sms.feige.url", "sms.feige.yx", mobile, content);
	}

	public static String sendSmsFeiGeTZ(String mobile, String content) {
		return sendFeiGe("sms.feige.url", "sms.feige.tz", mobile, content);
	}

	public static String sendSmsFeiGeYZM(String mobile, String content) {
		return sendFeiGe("sms.feige.url", "sms.feige.yzm", mobile, content);
	}

	public static String sendSmsFeiGeVoiceYZM(String mobile, String content) {
		// The voice code is the only case with its own URL key as well as its own account prefix,
		// so voice and text can go to different endpoints.
		return sendFeiGe("sms.feige.voice.url", "sms.feige.voice", mobile, content);
	}

	public static String getQdyYX(String mobile, String content) {
		return sendQdy("sms.qdy.yx", mobile, content);
	}

	public static String getQdyTZ(String mobile, String content) {
		return sendQdy("sms.qdy.tz", mobile, content);
	}

	public static String getQdyYZM(String mobile, String content) {
		return sendQdy("sms.qdy.yzm", mobile, content);
	}

	/** 梦网：返回result，网关不可达或应答不是JSON时返回null */
	private static String sendMeng(String account, String mobile, String content) {
		String body = post(SystemConfig.getString("sms.meng.url"), "userid", SystemConfig.getString(account + ".account"),
				"pwd", SystemConfig.getString(account + ".password"), "mobile", mobile, "content", content);
		// Only the result field is kept. A reply of {"result":"0"} gives "0", and a JSON reply
		// without that field also gives null.
		return JSON.isValidObject(body) ? JSON.parseObject(body).getString("result") : null;
	}

	/** 飞鸽：返回应答，网关不可达或应答不是JSON时返回{} */
	private static String sendFeiGe(String url, String account, String mobile, String content) {
		String body = post(SystemConfig.getString(url), "Account", SystemConfig.getString(account + ".account"),
				"Pwd", SystemConfig.getString(account + ".password"), "Mobile", mobile, "Content", content);
		// A valid JSON reply is passed back unchanged, so the caller parses it again for whatever
		// fields it needs.
		return JSON.isValidObject(body) ? body : "{}";
	}

	/** 奇点云：返回应答，网关不可达或应答不是JSON时返回{} */
	private static String sendQdy(String account, String mobile, String content) {
		String body = post(SystemConfig.getString("sms.qdy.url"), "account", SystemConfig.getString(account + ".account"),
				"password", SystemConfig.getString(account + ".password"), "mobile", mobile, "content", content);
		return JSON.isValidObject(body) ? body : "{}";
	}

	/**
	 * The form must hold name and value in turns, so its length must be even; an odd length fails
	 * on form[i + 1]. A null value is sent as empty. Only values are encoded, so ("mobile", "138",
	 * "content", "a b") gives "mobile=138&content=a+b".
	 */
	private static String post(String url, String... form) {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < form.length; i += 2) {
			String value = form[i + 1] == null ? "" : form[i + 1];
			body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
		}
		try {
			HttpRequest request = HttpRequest.newBuilder(URI.create(url))
					.header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
			// The body is returned whatever the HTTP status, so an error page that happens to be
			// valid JSON still reaches the senders as an answer.
			return CLIENT.send(request, HttpResponse.BodyHandlers.ofString()).body();
		} catch (Exception e) {
			// Any failure, such as a bad URL, a refused connection or an interrupt, is logged with
			// the URL and turned into null, so no caller ever sees an exception from here.
			log.error("短信网关请求失败：" + url, e);
			return null;
		}
	}
}
