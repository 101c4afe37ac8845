/*
 * Holds the Kafka helpers shared by the producer and consumer: the broker address lookup and the
 * JSON message body format.
 */
package com.calvatro.mq.kafka;

import com.calvatro.mq.common.MqUtils;
import com.calvatro.mq.common.ProtocolType;
import com.calvatro.mq.common.inner.message.MqMessage;
import com.calvatro.mq.common.properties.OmqConfigUtil;
import com.calvatro.mq.common.protocol.json.JsonBinder;
import com.calvatro.mq.producer.ProducerConfig;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class KafkaUtils {
    private final static String KAFKA_ADDRESS = "omq.kafka.address";

    /**
     * Read from configuration on every call, so each new producer, consumer or consumer reopen
     * sees the current value; a missing or blank value throws IllegalArgumentException.
     */
    public static String getAddress() {
        String result = OmqConfigUtil.getProperty(KAFKA_ADDRESS, null);
        if (StringUtils.isBlank(result)) {
            throw new IllegalArgumentException(KAFKA_ADDRESS + "不能为空");
        } else {
            return result;
        }
    }


    public static String getMessageBody(Object content, Map<String, String> properties, String messageType, ProtocolType protocolType, ProducerConfig producerConfig) throws UnsupportedEncodingException {
        // MqUtils assembles the message and the non-empty binder writes it as JSON; the consumer
        // parses record values back with MqMessage.getByString.
        MqMessage mqMessage = MqUtils.generateMqMessage(content, properties, messageType, protocolType, producerConfig);
        JsonBinder jsonBinder = JsonBinder.getNonEmptyBinder();
        return jsonBinder.toJson(mqMessage);
    }

}
