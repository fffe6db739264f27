/*
 * Contract for pulling the pending messages of a Kafka topic as strings.
 */
package com.bradadex.service;

import java.util.List;

public interface ConsumerService {

    List<String> getMessageByTopic(String topic);
}
