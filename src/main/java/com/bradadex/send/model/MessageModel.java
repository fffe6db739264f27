/*
 * Lombok data holder for one send request, filled from JSON by SendUtil.checkParams and read when
 * the push parameters are built.
 */
package com.bradadex.send.model;

import java.util.List;

import lombok.Data;

@Data
public class MessageModel {

	private Integer msgType;

	private String msgTitle;

	private String msgContent;

	private String mobile;

	/** 扩展参数，JSON文本 */
	private String ext;

	private List<String> hxIds;

}
