/*
 * Lists the acknowledgement modes; the tests expect listener-requested redelivery only under
 * CLIENT_ACKNOWLEDGE.
 */
package com.calvatro.mq.common.consumer;

public enum ConsumerType {
    AUTO_ACKNOWLEDGE, CLIENT_ACKNOWLEDGE
}
