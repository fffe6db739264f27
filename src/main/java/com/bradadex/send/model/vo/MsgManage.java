/*
 * JPA entity holding the sending settings of one message type. getInstance resolves a request to
 * its settings through the in-memory MsgBuffer.msgManageBuffer, keyed by msgType, rather than by
 * querying the database.
 */
package com.bradadex.send.model.vo;

import com.bradadex.buffer.MsgBuffer;
import com.bradadex.send.model.MessageModel;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import lombok.Data;

/**
 * 消息类型管理：发送方式(0 app推送, 1 短信)、推送优先级、短信类型
 */
@Data
@Entity
public class MsgManage {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private Integer msgType;

	private Integer sendType;

	private Integer level;

	private Integer smType;

	private String code;

	public static MsgManage getInstance(MessageModel messageModel) {
		// A null model gives null without touching the buffer.
		if (messageModel == null) {
			return null;
		}
		return MsgBuffer.msgManageBuffer.get(messageModel.getMsgType());
	}
}
