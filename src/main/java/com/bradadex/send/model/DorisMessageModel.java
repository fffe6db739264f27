/*
 * Lombok data holder that pairs a Doris table name with the message body loaded into it.
 */
package com.bradadex.send.model;

import lombok.Data;

@Data
public class DorisMessageModel {

	private String table;

	private String message;

}
