/*
 * Kafka topic names shared as constants: priority queues for app pushes and messages, plus topics
 * for email, Doris and car backup.
 */
package com.bradadex.base;

public interface KafkaTopics {
	String HIGH_APPPUSH_PRIORITY_QUEUE = "high_apppush_priority_queue"; // 高优先级
	String MEDIUM_APPPUSH_PRIORITY_QUEUE = "medium_apppush_priority_queue"; // 中优先级
	String MEDIUM_MESSAGE_PRIORITY_QUEUE = "medium_message_priority_queue"; // 中优先级
	String LOW_APPPUSH_PRIORITY_QUEUE = "low_apppush_priority_queue"; // 低优先级
	String SEND_EMAIL = "send_email";  //发送邮件
	String LOW_MESSAGE_PRIORITY_QUEUE = "low_message_priority_queue"; // 低优先级
	
	String SEND_TO_DORIS = "send_to_doris";
	
	//车源备份
	String ACQUISITION_CAR_SAVE="acquisition_car_save";
	
	
}
