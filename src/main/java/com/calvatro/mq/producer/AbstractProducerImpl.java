/*
 * Base for producers: it stores the destination and configuration given at construction in final
 * fields that subclasses read directly.
 */
package com.calvatro.mq.producer;

import com.calvatro.mq.common.message.Destination;

public abstract class AbstractProducerImpl implements Producer {
    protected final Destination destination;
    protected final ProducerConfig producerConfig;

    public AbstractProducerImpl(Destination destination, ProducerConfig producerConfig) {
        this.destination = destination;
        this.producerConfig = producerConfig;
    }
}
