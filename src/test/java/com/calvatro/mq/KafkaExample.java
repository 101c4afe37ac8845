/*
 * Runs a round trip through KafkaDriver. It starts an auto-acknowledge consumer of the topic named
 * in args[0], waits through the Admin API until the group holds its partition, then sends each
 * further argument as a word message. A latch counts the printed messages so the program can
 * report whether all arrived within 30 seconds. awaitAssigned is shared with the tests, which use
 * it to wait out group rebalances.
 */
package com.calvatro.mq;

import com.calvatro.mq.common.ProtocolType;
import com.calvatro.mq.common.consumer.ConsumerType;
import com.calvatro.mq.common.consumer.MessageFilter;
import com.calvatro.mq.common.message.Destination;
import com.calvatro.mq.consumer.Consumer;
import com.calvatro.mq.consumer.ConsumerConfig;
import com.calvatro.mq.kafka.KafkaUtils;
import com.calvatro.mq.producer.Producer;
import com.calvatro.mq.producer.ProducerConfig;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.ConsumerGroupDescription;
import org.apache.kafka.common.GroupState;

/**
 * Example: sends each word given after the topic through a producer and prints each message that
 * a consumer of the same topic receives. The broker address is read from omq.kafka.address.
 */
public class KafkaExample {
    private static final String CONSUMER_ID = "example";

    public static void main(String[] args) throws Exception {
        KafkaDriver driver = new KafkaDriver();
        // args[0] must be present; the remaining arguments are the words.
        Destination destination = new Destination(args[0]);
        // One count per word; with only a topic given, the count starts at zero and await returns
        // at once.
        CountDownLatch printed = new CountDownLatch(args.length - 1);
        Consumer consumer = driver.createConsumer(destination, CONSUMER_ID,
                new ConsumerConfig(ConsumerType.AUTO_ACKNOWLEDGE, new MessageFilter(MessageFilter.FilterType.AllMatch, null)));
        consumer.setListener(message -> {
            System.out.println("received " + message.getType() + " " + message.getContent() + " " + message.getProperties());
            printed.countDown();
        });
        consumer.start();
        // A new group starts at the log end, so send only once the consumer holds its partition.
        try (Admin admin = Admin.create(Map.of("bootstrap.servers", KafkaUtils.getAddress()))) {
            awaitAssigned(admin, CONSUMER_ID, 1);
        }
        Producer producer = driver.createProducer(destination, new ProducerConfig());
        for (int i = 1; i < args.length; i++) {
            // The index property is 1-based, matching the word's position among the arguments.
            producer.sendMessage(args[i], Map.of("index", String.valueOf(i)), "word", ProtocolType.JSON, false);
        }
        producer.close();
        boolean all = printed.await(30, TimeUnit.SECONDS);
        consumer.close();
        System.out.println(all ? "all words received" : "timed out");
    }

    /**
     * Waits until the group is stable with that many members and its partition assigned.
     */
    static void awaitAssigned(Admin admin, String group, int members) throws Exception {
        // Polls every 100 ms for up to 30 seconds.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            ConsumerGroupDescription description = admin.describeConsumerGroups(List.of(group)).all().get().get(group);
            // Stable alone is not enough: the member count must match and at least one member must
            // hold a partition, because with one partition only one member gets it.
            if (description.groupState() == GroupState.STABLE && description.members().size() == members
                    && description.members().stream().anyMatch(member -> !member.assignment().topicPartitions().isEmpty())) {
                return;
            }
        }
        // Reached only when the 30 seconds pass without the group meeting all three conditions.
        throw new IllegalStateException("group " + group + " has no assignment");
    }
}
