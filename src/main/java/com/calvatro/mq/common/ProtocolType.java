/*
 * Lists the wire formats a message can declare; JSON is the only one.
 */
package com.calvatro.mq.common;

public enum ProtocolType {
    JSON
}
