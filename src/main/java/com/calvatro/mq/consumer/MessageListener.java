/*
 * Callback that the consumer invokes once for each delivered message that passes its filter.
 */
package com.calvatro.mq.consumer;

import com.calvatro.mq.common.inner.message.MqMessage;

public interface MessageListener {

    /**
     * May throw BackoutMessageException or NeedResendException to have the message delivered
     * again.
     */
    void onMessage(MqMessage mqMessage);
}
