/*
 * Consumes a Kafka topic on its own background thread, parsing each record into an MqMessage,
 * passing it through the configured type filter and handing it to the listener. start() spawns a
 * thread that opens a consumer subscribed to the destination's assembled name and polls it in a
 * loop. close() sets the shared closed flag and wakes the consumer, so the loop ends and the
 * consumer is closed. In client-acknowledge mode offsets are committed per record, a failed record
 * pauses its partition, and the consumer is reopened about every 9 seconds; otherwise each
 * non-empty batch is committed asynchronously. Fields are volatile because the caller's thread and
 * the polling thread both read them.
 */
package com.calvatro.mq.kafka;

import com.calvatro.mq.common.consumer.ConsumerType;
import com.calvatro.mq.common.consumer.MessageFilter;
import com.calvatro.mq.common.inner.message.MqMessage;
import com.calvatro.mq.common.message.Destination;
import com.calvatro.mq.consumer.BackoutMessageException;
import com.calvatro.mq.consumer.Consumer;
import com.calvatro.mq.consumer.ConsumerConfig;
import com.calvatro.mq.consumer.MessageListener;
import com.calvatro.mq.consumer.NeedResendException;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.WakeupException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaConsumerImpl implements Consumer {
    /**
     * Poll timeout in milliseconds, so when idle the loop rechecks the closed flag and the reopen
     * deadline roughly every 300 ms.
     */
    public static final int POOL_TIMEOUT = 300;
    /**
     * Age in milliseconds after which a client-acknowledge consumer is closed and reopened; it is
     * checked only after a poll has been handled.
     */
    public static final int REOPEN_CONSUMER_INTERVAL = 9000;
    private Logger logger = LoggerFactory.getLogger(this.getClass());
    private volatile Destination dest;
    private volatile ConsumerConfig config;
    private volatile String consumerId;
    private volatile MessageListener messageListener;
    private final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * Replaced on each reopen; volatile so that close() on another thread wakes the instance that
     * is currently polling.
     */
    private volatile KafkaConsumer<String, String> kafkaConsumer;

    public KafkaConsumerImpl(Destination dest, ConsumerConfig config, String consumerId) {
        this.dest = dest;
        this.config = config;
        this.consumerId = consumerId;
    }

    /**
     * Reads the broker address again on each call; consumerId becomes the group id, so instances
     * sharing an id split the partitions, and auto commit is off because handleRecords commits
     * offsets itself.
     */
    private KafkaConsumer getKafkaConsumer() {
        Properties props = new Properties();
        props.put("bootstrap.servers", KafkaUtils.getAddress());
        props.put("group.id", consumerId);
        props.put("enable.auto.commit", "false");
        props.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        props.put("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        return new KafkaConsumer<String, String>(props);
    }


    /**
     * 判断消息是否满足过滤条件
     */
    private boolean matchMessageType(MqMessage mqMessage) {
        // An unsupported filter type throws outside the listener's try, so run() logs it and the
        // rest of that batch, with its commit, is skipped.
        MessageFilter messageFilter = config.getMessageFilter();
        MessageFilter.FilterType filterType = messageFilter.getType();
        switch (filterType) {
            case AllMatch:
                return true;
            case InSet:
                Set params = messageFilter.getParam();
                // A null or empty set matches every message; with {A, B}, type A passes and type C
                // is dropped.
                return CollectionUtils.isEmpty(params) || params.contains(mqMessage.getType());
            default:
                throw new RuntimeException("不支持的消息过滤类型:" + filterType);

        }
    }

    Thread thread;

    @Override
    public void start() {
        // Cleared so that a closed consumer can be started again, as restart() does.
        closed.set(false);
        thread = new Thread() {
            private KafkaConsumer<String, String> openConsumer() {
                KafkaConsumer<String, String> kafkaConsumer = getKafkaConsumer();
                kafkaConsumer.subscribe(Arrays.asList(dest.getAssembleName()));
                return kafkaConsumer;
            }

            private void closeConsumer(KafkaConsumer<String, String> kafkaConsumer) {
                try {
                    if (kafkaConsumer != null) {
                        kafkaConsumer.close(Duration.ofSeconds(5));
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void run() {
                boolean isClientAck = ObjectUtils.equals(config.getConsumerType(), ConsumerType.CLIENT_ACKNOWLEDGE);
                try {
                    while (!closed.get()) {
                        // Each pass opens a fresh consumer, which resumes from the last committed
                        // offset with no partitions paused.
                        kafkaConsumer = openConsumer();
                        long openTime = System.currentTimeMillis();
                        while (!closed.get()) {
                            try {
                                // If close() calls wakeup while this blocks, poll throws a
                                // WakeupException that is swallowed below, and the closed check
                                // then ends both loops.
                                ConsumerRecords<String, String> records = kafkaConsumer.poll(Duration.ofMillis(POOL_TIMEOUT));
                                logger.debug("receive record count:" + records.count());
                                handleRecords(isClientAck, records);
                                // Example: opened at 0 ms, a poll handled by 9100 ms triggers a
                                // reopen; in auto-acknowledge mode the same consumer is kept until
                                // close.
                                boolean needReopen = isClientAck && (System.currentTimeMillis() - openTime) >= REOPEN_CONSUMER_INTERVAL;
                                if (needReopen) {
                                    //手动确认时定期重新打开消费者
                                    closeConsumer(kafkaConsumer);
                                    logger.debug("reopen consumer");
                                    break;
                                }
                            } catch (WakeupException e) {
                                // ignore for shutdown
                            } catch (Exception e) {
                                // The consumer's position has already moved past the failed batch,
                                // so its uncommitted records come back only after a reopen or
                                // restart.
                                logger.error("onMessage exception", e);
                            }
                        }
                    }
                } catch (WakeupException e) {
                    // Reached only by a wakeup thrown outside the inner try, and logged only when
                    // close() did not cause it.
                    if (!closed.get()) {
                        logger.info("WakeupException:" + e.getMessage(), e);
                    }
                } finally {
                    try {
                        // Exceptions from closing are swallowed, which covers a consumer that a
                        // reopen already closed.
                        kafkaConsumer.close(Duration.ofSeconds(5));
                    } catch (Exception e) {

                    }
                }
            }

            // needResend is reset for each partition, so a failure in one partition does not stop
            // the others in the batch.
            private void handleRecords(boolean isClientAck, ConsumerRecords<String, String> records) {
                for (TopicPartition partition : records.partitions()) {
                    boolean needResend = false;
                    List<ConsumerRecord<String, String>> partitionRecords = records.records(partition);
                    for (ConsumerRecord<String, String> record : partitionRecords) {
                        logger.debug("receive record:" + record);
                        MqMessage mqMessage = null;
                        try {
                            mqMessage = MqMessage.getByString(record.value());
                        } catch (Exception e) {
                            logger.error("getMqMessage error", e);
                            // An unparsable record gets no commit of its own, but a later record's
                            // higher commit covers it, so it is not redelivered.
                            continue;
                        }
                        if (!matchMessageType(mqMessage)) {
                            continue;
                        }

                        // With no listener set, the record counts as handled and is committed in
                        // client-acknowledge mode.
                        if (messageListener != null) {
                            try {
                                messageListener.onMessage(mqMessage);
                            } catch (BackoutMessageException e) {
                                needResend = true;
                            } catch (NeedResendException e) {
                                needResend = true;
                            } catch (RuntimeException e) {
                                logger.error("onMessage exception", e);
                                needResend = true;
                            }
                        }
                        if (isClientAck) {
                            if (needResend) {
                                //需要重新发送,不再处理这个partition的剩余记录
                                logger.debug("need resend");
                                // The committed offset stays on this record and the partition
                                // is paused, so the periodic reopen in run() redelivers it and the
                                // records after it.
                                kafkaConsumer.pause(Collections.singleton(partition));
                                // Example: offsets 5, 6 and 7 with 6 failing: 5 commits offset 6,
                                // processing stops at 6, and 6 and 7 are read again after the
                                // reopen.
                                break;
                            } else {
                                //否则当成功处理
                                kafkaConsumer.commitSync(Collections.singletonMap(partition, new OffsetAndMetadata(record.offset() + 1)));
                                logger.debug("commitSync for clientAck");
                            }
                        }
                    }
                }
                // Here needResend has no effect: the positions after the whole batch are
                // committed, including records whose listener call failed.
                if (!isClientAck && records.count() > 0) {
                    kafkaConsumer.commitAsync();
                    logger.debug("commitSync for autoAck");
                }
            }
        };
        thread.setName("omq-kafka-consumer-" + dest.getAssembleName());
        thread.start();
    }

    @Override
    public void setListener(MessageListener messageListener) {
        this.messageListener = messageListener;
    }

    @Override
    public void close() {
        closed.set(true);
        if (kafkaConsumer != null) {
            // If no consumer exists yet, no wakeup is sent; the thread sees the flag before its
            // next poll.
            kafkaConsumer.wakeup();
        }
    }

    @Override
    public String getRemoteAddress() {
        // No addresses are tracked for Kafka, so both address getters return null.
        return null;
    }

    @Override
    public InetSocketAddress getConsumerAddress() {
        return null;
    }

    @Override
    public void restart() {
        // Waits for the old thread to close its consumer before start() creates a new one; an
        // interrupt during the wait is rethrown unchecked and nothing is restarted.
        close();
        try {
            thread.join();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        start();
    }

    @Override
    public Destination getDest() {
        return this.dest;
    }
}
