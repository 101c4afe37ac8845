/*
 * Checked exception that wraps the cause of a failed send; Producer.sendMessage declares it.
 */
package com.calvatro.mq.common.inner.exceptions;

public class SendFailedException extends Exception {
    public SendFailedException(Throwable cause) {
        super(cause);
    }
}
