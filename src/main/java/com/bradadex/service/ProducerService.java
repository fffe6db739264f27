/*
 * Contract for publishing a string payload to a named topic.
 */
package com.bradadex.service;

public interface ProducerService {

    void sendChannelMessage(String topic, String param);
}
