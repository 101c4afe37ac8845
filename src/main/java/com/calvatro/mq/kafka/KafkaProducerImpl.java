/*
 * Publishes messages to the Kafka topic named by the destination's assembled name, serializing
 * each message to a JSON string through KafkaUtils. One KafkaProducer is built in the constructor,
 * shared by all sendMessage calls, and released by close().
 */
package com.calvatro.mq.kafka;

import com.calvatro.mq.common.ProtocolType;
import com.calvatro.mq.common.inner.exceptions.SendFailedException;
import com.calvatro.mq.common.message.Destination;
import com.calvatro.mq.producer.AbstractProducerImpl;
import com.calvatro.mq.producer.ProducerConfig;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;

public class KafkaProducerImpl extends AbstractProducerImpl {
    /**
     * Created once per instance with string serializers for key and value; KafkaUtils.getAddress
     * throws if no broker address is configured.
     */
    private KafkaProducer<String, String> producer;

    public KafkaProducerImpl(Destination destination, ProducerConfig producerConfig) {
        super(destination, producerConfig);
        Properties props = new Properties();
        props.put("bootstrap.servers", KafkaUtils.getAddress());
        props.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        props.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        producer = new KafkaProducer<String, String>(props);
    }


    @Override
    public String sendMessage(Object content, Map<String, String> properties, String messageType, ProtocolType protocolType, Boolean isProducerAck) throws SendFailedException {
        try {
            String messageBody = KafkaUtils.getMessageBody(content, properties, messageType, protocolType, producerConfig);
            // The record has no key, so the producer chooses the partition.
            ProducerRecord record = new ProducerRecord<String, String>(destination.getAssembleName(), messageBody);
            // Without producer acknowledgement send only queues the record; with it this waits
            // for the broker and reports a failure. Returns null instead of a message id.
            Future sent = producer.send(record);
            // A null isProducerAck behaves like false.
            if (Boolean.TRUE.equals(isProducerAck)) {
                sent.get();
            }
            return null;
        } catch (InterruptedException | ExecutionException e) {
            // A failed or interrupted wait surfaces as SendFailedException, while an encoding
            // failure in building the body is rethrown unchecked.
            throw new SendFailedException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void close() {
        // Closing the Kafka producer waits for records that are already queued to be sent.
        producer.close();
    }


}
