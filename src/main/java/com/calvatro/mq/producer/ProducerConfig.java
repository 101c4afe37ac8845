/*
 * Carries no settings; producers and the message builders take it as it is.
 */
package com.calvatro.mq.producer;

public class ProducerConfig {
}
