/*
 * Publishes a string to a Kafka topic through Spring's KafkaTemplate without a record key. The
 * send result is not awaited, so delivery failures never reach the caller.
 */
package com.bradadex.service.impl;

import com.bradadex.service.ProducerService;

import javax.annotation.Resource;

import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Service;

@Service
public class ProducerServiceImpl implements ProducerService {

    @Resource
    private KafkaTemplate<String, String> kafkaTemplate;

    @Override
    public void sendChannelMessage(String topic, String param) {
        kafkaTemplate.send(topic, param);
    }
}
