package com.calvatro.mq.consumer;

/**
 * Thrown by a listener to have the message delivered again.
 */
public class NeedResendException extends RuntimeException {
}
