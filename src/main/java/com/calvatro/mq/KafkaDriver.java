/*
 * Creates the Kafka-backed consumer and producer for a destination, handing each factory call
 * straight to the matching Kafka implementation constructor.
 */
package com.calvatro.mq;

import com.calvatro.mq.common.message.Destination;
import com.calvatro.mq.consumer.Consumer;
import com.calvatro.mq.consumer.ConsumerConfig;
import com.calvatro.mq.kafka.KafkaConsumerImpl;
import com.calvatro.mq.kafka.KafkaProducerImpl;
import com.calvatro.mq.producer.Producer;
import com.calvatro.mq.producer.ProducerConfig;

public class KafkaDriver implements Driver {


    @Override
    public Consumer createConsumer(Destination dest, String consumerId, ConsumerConfig config) {
        // The constructor takes config before consumerId, the reverse of this method's parameter
        // order.
        return new KafkaConsumerImpl(dest,config,consumerId);
    }

    @Override
    public Producer createProducer(Destination destination, ProducerConfig config) {
        return new KafkaProducerImpl(destination,config);
    }
}
