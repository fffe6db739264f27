/*
 * Carries the fields of one email request, from login name, title and content to recipient address
 * and attachment details; Lombok generates accessors, equals, hashCode and toString.
 */
package com.bradadex.send.model;

import lombok.Data;
import lombok.ToString;

@Data
@ToString
public class EmailWrapper {

	private String loginName;

	private String title;

	private String content;

	private Integer emailType;

	private String receiveEmailAddress;

	private String attachmentList;

	private String attachmentType;

	private String excelModel;

	private String picFilePath;

	private String attachmentFilePath;

}
