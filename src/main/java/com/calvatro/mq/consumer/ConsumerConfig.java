/*
 * Pairs the acknowledgement mode with the type filter for one consumer. Both references are final
 * and kept exactly as given, including a null set under AllMatch.
 */
package com.calvatro.mq.consumer;

import com.calvatro.mq.common.consumer.ConsumerType;
import com.calvatro.mq.common.consumer.MessageFilter;

public class ConsumerConfig {
    private final ConsumerType consumerType;
    private final MessageFilter messageFilter;

    public ConsumerConfig(ConsumerType consumerType, MessageFilter messageFilter) {
        this.consumerType = consumerType;
        this.messageFilter = messageFilter;
    }

    public ConsumerType getConsumerType() {
        return consumerType;
    }

    public MessageFilter getMessageFilter() {
        return messageFilter;
    }
}
