/*
 * JPA entity recording one SMS send. It holds the number and text, the source, a send flag, type
 * codes, a related order id, the sending user, and creator and modifier audit columns; the
 * database identity column generates its id.
 */
package com.bradadex.send.model.vo;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import lombok.Data;

/**
 * 短信发送记录
 */
@Data
@Entity
public class PhoneMessage {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String phoneNo;

	private String message;

	private String sourceFrom;

	private Integer sendFlg;

	private Integer useType;

	private Integer type;

	private String orderId;

	private String fromUserLoginName;

	private String creator;

	private Date createTime;

	private String modifier;

	private Date modifyTime;

}
