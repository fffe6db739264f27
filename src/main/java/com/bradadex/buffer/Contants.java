/*
 * Gathers topic names into one set, filled once when the class loads.
 */
package com.bradadex.buffer;

import com.bradadex.base.KafkaTopics;

import java.util.HashSet;
import java.util.Set;

public class Contants {
	/**
	 * Public and modifiable, with no defined iteration order; each name appears at most once.
	 */
	public static final Set<String> KAFKATOPIC = new HashSet<>();
	static{
		KAFKATOPIC.add(KafkaTopics.LOW_APPPUSH_PRIORITY_QUEUE);
		KAFKATOPIC.add(KafkaTopics.HIGH_APPPUSH_PRIORITY_QUEUE);
		KAFKATOPIC.add(KafkaTopics.MEDIUM_APPPUSH_PRIORITY_QUEUE);
		KAFKATOPIC.add(KafkaTopics.SEND_TO_DORIS);        
		
		// This name has no KafkaTopics constant, so it must be changed here directly.
		KAFKATOPIC.add("Web_SendThirdPartyCarImgInfo");
		KAFKATOPIC.add(KafkaTopics.MEDIUM_MESSAGE_PRIORITY_QUEUE);
		KAFKATOPIC.add(KafkaTopics.LOW_MESSAGE_PRIORITY_QUEUE);
		KAFKATOPIC.add(KafkaTopics.SEND_EMAIL);
		KAFKATOPIC.add(KafkaTopics.ACQUISITION_CAR_SAVE);
		
	}
}
