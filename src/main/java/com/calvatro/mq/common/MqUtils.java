/*
 * Builds an MqMessage from a type, content, string properties and protocol type. The producer
 * configuration passed in does not change the result.
 */
package com.calvatro.mq.common;

import com.calvatro.mq.common.inner.message.MqMessage;
import com.calvatro.mq.producer.ProducerConfig;

import java.util.Map;

public class MqUtils {

    public static MqMessage generateMqMessage(Object content, Map<String, String> properties, String messageType, ProtocolType protocolType, ProducerConfig producerConfig) {
        MqMessage mqMessage = new MqMessage();
        mqMessage.setType(messageType);
        mqMessage.setContent(content);
        mqMessage.setProperties(properties);
        mqMessage.setProtocolType(protocolType);
        return mqMessage;
    }
}
