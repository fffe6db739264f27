/*
 * Helpers around the push request JSON. checkParams parses a raw string into MessageModel.
 * getHuanxinParams combines the model, the msgType's MsgManage settings and a token into a
 * send-message parameter JSON. updateHxId cleans the target list of such a JSON. Parse problems
 * are logged and returned as null or an empty string rather than thrown.
 */
package com.bradadex.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bradadex.send.model.MessageModel;
import com.bradadex.send.model.vo.MsgManage;
import com.hxcore.config.SystemConfig;
import com.hxcore.utils.StringUtil;

import java.util.LinkedHashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 发送参数工具
 */
public class SendUtil {

	private static final Logger log = LoggerFactory.getLogger(SendUtil.class);

	public static MessageModel checkParams(String param) {
		try {
			// Both a parse error and empty input end as null, so callers must null-check the
			// result.
			return JSON.parseObject(param, MessageModel.class);
		} catch (Exception e) {
			log.error("参数格式错误：" + param, e);
			return null;
		}
	}

	/**
	 * 环信推送参数
	 */
	public static String getHuanxinParams(MsgManage msgManage, MessageModel messageModel, String token) {
		JSONObject msg = new JSONObject();
		msg.put("type", "txt");
		// The text body is the title; msgContent is not used in these parameters.
		msg.put("msg", messageModel.getMsgTitle());

		JSONObject params = new JSONObject();
		params.put("option", "huanxin");
		params.put("type", "sendMessage");
		params.put("appid", SystemConfig.getString("huanxin.appid"));
		params.put("token", token);
		params.put("msgType", msgManage.getMsgType());
		params.put("target_type", "users");
		// The id list goes in as given, blanks and repeats included; updateHxId can clean it.
		params.put("target", messageModel.getHxIds());
		params.put("msg", msg);
		// A null or empty ext becomes null. Malformed ext JSON throws out of this method, because
		// nothing here catches it.
		params.put("ext", JSON.parseObject(messageModel.getExt()));
		return params.toJSONString();
	}

	/**
	 * 去掉空的和重复的环信id，没有可推送的id时返回空串
	 */
	public static String updateHxId(String param) {
		try {
			JSONObject params = JSON.parseObject(param);
			// LinkedHashSet drops repeats but keeps first-seen order. For example, target ["a", "
			// ", null, "a", "b"] becomes ["a","b"], because isEmpty trims whitespace.
			Set<String> target = new LinkedHashSet<>();
			// A missing target makes getJSONArray return null, so the loop throws. The catch turns
			// that into the same empty string as a list with no usable ids.
			for (Object hxId : params.getJSONArray("target")) {
				if (hxId != null && !StringUtil.isEmpty(hxId.toString())) {
					target.add(hxId.toString());
				}
			}
			if (target.isEmpty()) {
				return "";
			}
			params.put("target", target);
			return params.toJSONString();
		} catch (Exception e) {
			log.error("推送参数错误：" + param, e);
			return "";
		}
	}
}
