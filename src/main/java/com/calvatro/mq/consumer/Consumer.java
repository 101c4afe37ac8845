/*
 * Controls the lifecycle of one subscription to a Destination: set a listener, start, close, and
 * restart, which the tests expect to resume from the committed offsets.
 */
package com.calvatro.mq.consumer;

import com.calvatro.mq.common.message.Destination;

import java.net.InetSocketAddress;

public interface Consumer {

    void start();

    void setListener(MessageListener messageListener);

    void close();

    String getRemoteAddress();

    InetSocketAddress getConsumerAddress();

    void restart();

    Destination getDest();
}
