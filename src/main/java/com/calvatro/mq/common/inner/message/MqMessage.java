/*
 * Carries a message type, content, string properties and protocol type between producers and
 * consumers. getByString parses JSON into one through the shared non-empty JsonBinder, so any
 * parse failure reaches the caller as IllegalArgumentException.
 */
package com.calvatro.mq.common.inner.message;

import com.calvatro.mq.common.ProtocolType;
import com.calvatro.mq.common.protocol.json.JsonBinder;

import java.util.Map;

/**
 * The message on the wire, written as JSON by the producers and read back by the consumers.
 */
public class MqMessage {
    private String type;
    /**
     * Typed Object, so when read back Jackson gives a String, number, Map or List rather than the
     * sender's own class.
     */
    private Object content;
    /**
     * If this is written with the non-empty binder, an empty map is left out and reads back as
     * null.
     */
    private Map<String, String> properties;
    private ProtocolType protocolType;

    /**
     * Throws when the string is not the JSON of an MqMessage.
     */
    public static MqMessage getByString(String str) {
        // Malformed JSON, or a field MqMessage lacks, already throws IllegalArgumentException
        // inside fromJson.
        MqMessage mqMessage = JsonBinder.getNonEmptyBinder().fromJson(str, MqMessage.class);
        // Jackson returns null when the input is the JSON literal null, so that case is turned
        // into the same exception.
        if (mqMessage == null) {
            throw new IllegalArgumentException("not a message: " + str);
        }
        return mqMessage;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getContent() {
        return content;
    }

    public void setContent(Object content) {
        this.content = content;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public ProtocolType getProtocolType() {
        return protocolType;
    }

    public void setProtocolType(ProtocolType protocolType) {
        this.protocolType = protocolType;
    }
}
