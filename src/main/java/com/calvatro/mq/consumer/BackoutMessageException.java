package com.calvatro.mq.consumer;

/**
 * Thrown by a listener to have the message delivered again.
 */
public class BackoutMessageException extends RuntimeException {
}
