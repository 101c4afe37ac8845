/*
 * Wraps a single immutable name; getAssembleName returns it unchanged, so the topic equals the
 * name the caller passed in.
 */
package com.calvatro.mq.common.message;

/**
 * Where messages are sent to and received from.
 */
public class Destination {
    private final String name;

    public Destination(String name) {
        this.name = name;
    }

    /**
     * The name that the clients use as the Kafka topic.
     */
    public String getAssembleName() {
        return name;
    }
}
