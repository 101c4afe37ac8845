package com.calvatro.mq.common.inner.exceptions;

public class SendFailedException extends Exception {
}
