/*
 * Starts one combined broker-and-controller node in-process before all tests, and points the
 * driver at it through a system property. Each test must call topic() first: it sets the shared
 * topic field and pre-commits offsets, and consumer(), send() and write() all read that field.
 * Listeners run on consumer threads and push into BlockingQueues. take() and assertNone() poll
 * those queues with timeouts, so ordering and absence are both checked. Every consumer started is
 * recorded and closed after its test, so groups leave before the next test creates its own topic.
 */
package com.calvatro.mq;

import com.calvatro.mq.common.consumer.ConsumerType;
import com.calvatro.mq.common.consumer.MessageFilter;
import com.calvatro.mq.common.inner.exceptions.SendFailedException;
import com.calvatro.mq.common.inner.message.MqMessage;
import com.calvatro.mq.common.message.Destination;
import com.calvatro.mq.consumer.BackoutMessageException;
import com.calvatro.mq.consumer.Consumer;
import com.calvatro.mq.consumer.ConsumerConfig;
import com.calvatro.mq.consumer.MessageListener;
import com.calvatro.mq.consumer.NeedResendException;
import com.calvatro.mq.kafka.KafkaUtils;
import com.calvatro.mq.producer.Producer;
import com.calvatro.mq.producer.ProducerConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.admin.OffsetSpec;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.common.test.KafkaClusterTestKit;
import org.apache.kafka.common.test.TestKitNodes;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.calvatro.mq.common.consumer.ConsumerType.AUTO_ACKNOWLEDGE;
import static com.calvatro.mq.common.consumer.ConsumerType.CLIENT_ACKNOWLEDGE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Runs each job of the driver through KafkaDriver against one Kafka broker started in-process.
 */
class KafkaDriverTest {
    /**
     * The broker address is read from this system property; it is set once at startup and briefly
     * replaced by blankAddressIsRefused.
     */
    private static final String ADDRESS = "omq.kafka.address";
    /**
     * Every type passes, so the filter's set is never needed and is left null.
     */
    private static final MessageFilter ALL = new MessageFilter(MessageFilter.FilterType.AllMatch, null);
    private static KafkaClusterTestKit cluster;
    private static Admin admin;
    /**
     * JUnit makes a new instance for each test method, so each test gets a fresh driver, consumer
     * list and topic.
     */
    private final KafkaDriver driver = new KafkaDriver();
    /**
     * Filled by consumer(), so closeConsumers closes each consumer even when an assertion fails
     * partway through.
     */
    private final List<Consumer> consumers = new ArrayList<>();
    private String topic;

    @BeforeAll
    static void startBroker() throws Exception {
        // With a single broker, the offsets topic needs replication factor 1 (Kafka's default of 3
        // cannot be met). A rebalance delay of 0 lets groups form at once instead of after Kafka's
        // default three seconds.
        cluster = new KafkaClusterTestKit.Builder(new TestKitNodes.Builder()
                .setCombined(true).setNumBrokerNodes(1).setNumControllerNodes(1).build())
                .setConfigProp("offsets.topic.replication.factor", "1")
                .setConfigProp("group.initial.rebalance.delay.ms", "0")
                .build();
        cluster.format();
        cluster.startup();
        cluster.waitForReadyBrokers();
        // Must be set before any driver call creates a client, because the driver reads the
        // address from this property.
        System.setProperty(ADDRESS, cluster.bootstrapServers());
        // Used to create topics, to pre-commit group offsets, to check end offsets and to wait for
        // group assignment.
        admin = Admin.create(Map.of("bootstrap.servers", cluster.bootstrapServers()));
    }

    @AfterAll
    static void stopBroker() throws Exception {
        admin.close();
        cluster.close();
    }

    @AfterEach
    void closeConsumers() {
        consumers.forEach(Consumer::close);
    }

    @Test
    void sendsAndReceivesTypeContentAndProperties() throws Exception {
        BlockingQueue<MqMessage> received = new LinkedBlockingQueue<>();
        topic("send", 1, "send");
        consumer("send", AUTO_ACKNOWLEDGE, ALL, received::add);
        // Sends two messages of type greeting, with contents hello and world and property key
        // equal to the content.
        send("greeting", "hello", "world");
        // One partition keeps send order, so hello must arrive before world.
        for (String content : List.of("hello", "world")) {
            MqMessage message = received.poll(30, TimeUnit.SECONDS);
            assertNotNull(message);
            assertEquals("greeting", message.getType());
            assertEquals(content, message.getContent());
            assertEquals(Map.of("key", content), message.getProperties());
        }
        // Both went to the topic named by the destination's assembled name.
        TopicPartition partition = new TopicPartition("send", 0);
        // A latest offset of 2 means exactly two records went to partition 0 of topic send: one
        // record per message, on a topic named like the destination.
        assertEquals(2, admin.listOffsets(Map.of(partition, OffsetSpec.latest())).partitionResult(partition).get().offset());
        // With producer acknowledgement a send that fails, here on a record over the size limit,
        // is reported.
        Producer producer = driver.createProducer(new Destination("send"), new ProducerConfig());
        // Content of 1 << 20 = 1,048,576 characters plus its JSON exceeds Kafka's default record
        // size limit. With isProducerAck true the failure must surface as SendFailedException;
        // null properties and a null protocol type are accepted.
        assertThrows(SendFailedException.class, () -> producer.sendMessage("x".repeat(1 << 20), null, "t", null, true));
        producer.close();
    }

    @Test
    void filtersByMessageType() throws Exception {
        BlockingQueue<MqMessage> inSet = new LinkedBlockingQueue<>();
        BlockingQueue<MqMessage> emptySet = new LinkedBlockingQueue<>();
        BlockingQueue<MqMessage> allMatch = new LinkedBlockingQueue<>();
        // One group per consumer, so each of the three receives every record of the single
        // partition and applies only its own filter.
        topic("filter", 1, "in-set", "empty-set", "all-match");
        consumer("in-set", AUTO_ACKNOWLEDGE, new MessageFilter(MessageFilter.FilterType.InSet, Set.of("a")), inSet::add);
        consumer("empty-set", AUTO_ACKNOWLEDGE, new MessageFilter(MessageFilter.FilterType.InSet, Set.of()), emptySet::add);
        consumer("all-match", AUTO_ACKNOWLEDGE, ALL, allMatch::add);
        send("a", "a1");
        send("b", "b1");
        send("a", "a2");
        // InSet {a} drops b1 and keeps the order of a1 and a2.
        assertEquals(List.of("a1", "a2"), take(inSet, 2));
        // An empty InSet is expected to pass every type, just like AllMatch.
        assertEquals(List.of("a1", "b1", "a2"), take(emptySet, 3));
        assertEquals(List.of("a1", "b1", "a2"), take(allMatch, 3));
    }

    @Test
    void clientAcknowledgeRedeliversFromTheResentRecord() throws Exception {
        BlockingQueue<MqMessage> received = new LinkedBlockingQueue<>();
        Set<Object> failed = new HashSet<>();
        topic("client-ack", 1, "client-ack");
        // Sent before the consumer starts, so its first poll hands all four over in one batch.
        send("t", "m1", "m2", "m3", "m4");
        consumer("client-ack", CLIENT_ACKNOWLEDGE, ALL, message -> {
            received.add(message);
            // Set.add is true only on the first call, so m2 fails once and passes on redelivery;
            // m3 below works the same way.
            if (message.getContent().equals("m2") && failed.add("m2")) {
                throw new NeedResendException();
            }
            if (message.getContent().equals("m3") && failed.add("m3")) {
                throw new BackoutMessageException();
            }
        });
        // m1 was handled and m2 asked for a resend, so delivery must restart at m2 without m1
        // coming back.
        assertEquals(List.of("m1", "m2"), take(received, 2));
        // Sent while m2 waits for the reopen; it must not be committed past m2.
        send("t", "m5");
        // The expected order is m2 redelivered, then m3, then m3 again after
        // BackoutMessageException, then m4, then m5. Nothing before a failed message is repeated,
        // and the record sent during the reopen is not lost.
        assertEquals(List.of("m2", "m3", "m3", "m4", "m5"), take(received, 5));
        // Within two quiet seconds nothing more arrives, so no message is delivered a third time.
        assertNone(received);
    }

    @Test
    void resendHoldsBackOnlyItsOwnPartition() throws Exception {
        BlockingQueue<MqMessage> received = new LinkedBlockingQueue<>();
        // Two partitions let the test show that a resend on one partition leaves the other
        // flowing.
        topic("partitions", 2, "partitions");
        // Written before the consumer starts, so its first poll hands both partitions over in one
        // batch.
        for (String content : List.of("0a", "0b", "1a", "1b")) {
            // The first character is the partition number ('1' - '0' = 1). The body comes from
            // KafkaUtils.getMessageBody so the consumer parses it as a message.
            write(content.charAt(0) - '0', KafkaUtils.getMessageBody(content, null, "t", null, new ProducerConfig()));
        }
        AtomicBoolean asked = new AtomicBoolean();
        consumer("partitions", CLIENT_ACKNOWLEDGE, ALL, message -> {
            received.add(message);
            // compareAndSet succeeds only once, so only the very first delivered message throws.
            if (asked.compareAndSet(false, true)) {
                throw new NeedResendException();
            }
        });
        // Five deliveries: the first message twice, and the other three once each.
        List<Object> handed = take(received, 5);
        // Which partition the first batch starts with is not fixed, so the resent partition is
        // read from the first content delivered.
        String resent = handed.get(0).toString().substring(0, 1);
        String other = resent.equals("0") ? "1" : "0";
        // For example, if the first delivery is 0a, then the expected order is 0a, 1a, 1b, 0a, 0b.
        // Partition 1 carries on while partition 0 restarts from 0a.
        assertEquals(List.of(resent + "a", other + "a", other + "b", resent + "a", resent + "b"), handed);
        assertNone(received);
    }

    @Test
    void restartGoesOnFromTheCommittedOffsets() throws Exception {
        BlockingQueue<MqMessage> received = new LinkedBlockingQueue<>();
        topic("restart", 1, "restart");
        // In auto-acknowledge mode a resend asked by the listener does not bring the message back,
        // and a listener's failure does not stop the rest of the batch.
        Consumer consumer = consumer("restart", AUTO_ACKNOWLEDGE, ALL, message -> {
            received.add(message);
            throw message.getContent().equals("m2") ? new IllegalStateException() : new NeedResendException();
        });
        send("t", "m1");
        // m1 arrives once; in auto-acknowledge mode its resend request is ignored and its offset
        // moves on.
        assertEquals(List.of("m1"), take(received, 1));
        consumer.close();
        send("t", "m2", "m3");
        // While closed the consumer delivers nothing, so m2 and m3 stay unread in the log.
        assertNone(received);
        consumer.restart();
        // After restart, delivery resumes at committed offset 1: m2 and m3 arrive, m1 does not. m3
        // also arrives after m2 threw.
        assertEquals(List.of("m2", "m3"), take(received, 2));
        assertNone(received);
    }

    @Test
    void consumerIdNamesTheGroup() throws Exception {
        BlockingQueue<MqMessage> sameId = new LinkedBlockingQueue<>();
        BlockingQueue<MqMessage> otherId = new LinkedBlockingQueue<>();
        topic("group", 1, "same-id", "other-id");
        // Both consumers share group same-id; with one partition, only one of them is assigned it.
        consumer("same-id", AUTO_ACKNOWLEDGE, ALL, sameId::add);
        consumer("same-id", AUTO_ACKNOWLEDGE, ALL, sameId::add);
        consumer("other-id", AUTO_ACKNOWLEDGE, ALL, otherId::add);
        // Waits for both same-id members to be stable and one to hold the partition, so no record
        // is sent during a rebalance.
        KafkaExample.awaitAssigned(admin, "same-id", 2);
        send("t", "m1", "m2", "m3");
        assertEquals(List.of("m1", "m2", "m3"), take(sameId, 3));
        // other-id is a separate group and reads all three on its own.
        assertEquals(List.of("m1", "m2", "m3"), take(otherId, 3));
        // The two same-id consumers together received each record once, not once each.
        assertNone(sameId);
    }

    @Test
    void skipsAnUnparsableRecord() throws Exception {
        BlockingQueue<MqMessage> received = new LinkedBlockingQueue<>();
        topic("unparsable", 1, "unparsable");
        consumer("unparsable", AUTO_ACKNOWLEDGE, ALL, received::add);
        // A raw string that is not JSON, on the only partition, sits ahead of m1.
        write(null, "not a message");
        send("t", "m1");
        // m1 still arrives, so the unreadable record is skipped rather than stopping the consumer.
        assertEquals(List.of("m1"), take(received, 1));
    }

    @Test
    void blankAddressIsRefused() {
        String address = System.getProperty(ADDRESS);
        // A blank but non-null address overrides the broker address; the driver is expected to
        // refuse it with IllegalArgumentException.
        System.setProperty(ADDRESS, " ");
        try {
            assertThrows(IllegalArgumentException.class, () -> driver.createProducer(new Destination("any"), new ProducerConfig()));
        } finally {
            // The address is restored in finally because the property is shared by every test in
            // the JVM.
            System.setProperty(ADDRESS, address);
        }
    }

    /**
     * Creates the topic and commits offset 0 of each partition for each group, so that their
     * consumers read it from the start however late they join.
     */
    private void topic(String name, int partitions, String... groups) throws Exception {
        // Must run before consumer(), send() or write(), which all use this field.
        topic = name;
        // One replica is all that the single broker can hold.
        admin.createTopics(List.of(new NewTopic(name, partitions, (short) 1))).all().get();
        Map<TopicPartition, OffsetAndMetadata> offsets = new HashMap<>();
        for (int partition = 0; partition < partitions; partition++) {
            // A new group otherwise starts at the log end and would miss records sent before it
            // joined, as in clientAcknowledgeRedeliversFromTheResentRecord.
            offsets.put(new TopicPartition(name, partition), new OffsetAndMetadata(0));
        }
        // Up to 50 attempts, 100 ms apart, give the coordinator about five seconds. Kafka allows
        // altering offsets only on a group without active members, so this must run before any
        // consumer of the group starts.
        for (int attempt = 1; ; attempt++) {
            try {
                for (String group : groups) {
                    admin.alterConsumerGroupOffsets(group, offsets).all().get();
                }
                return;
            } catch (ExecutionException e) {
                // The group coordinator may not know the new topic yet.
                if (attempt == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    private Consumer consumer(String consumerId, ConsumerType type, MessageFilter filter, MessageListener listener) {
        // The destination uses the topic set by the last topic() call.
        Consumer consumer = driver.createConsumer(new Destination(topic), consumerId, new ConsumerConfig(type, filter));
        // The listener is set before start, the same order the example uses.
        consumer.setListener(listener);
        consumer.start();
        consumers.add(consumer);
        return consumer;
    }

    /**
     * Sends each content with the given type and the property key=content; returns once they are
     * sent.
     */
    private void send(String type, String... contents) throws Exception {
        // A new producer is created for each call and closed after its messages are sent.
        Producer producer = driver.createProducer(new Destination(topic), new ProducerConfig());
        for (String content : contents) {
            // isProducerAck false and a null protocol type; the property key mirrors the content
            // so tests can check properties.
            producer.sendMessage(content, Map.of("key", content), type, null, false);
        }
        producer.close();
    }

    /**
     * Writes a string to the topic with a plain Kafka producer, to the given partition or, if null,
     * to the one that Kafka picks.
     */
    private void write(Integer partition, String value) throws Exception {
        // Bypasses the driver, so the test can write any string, including one that is not a
        // message.
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(Map.of("bootstrap.servers", cluster.bootstrapServers()),
                new StringSerializer(), new StringSerializer())) {
            // A null key with a null partition leaves the choice to Kafka; get() waits for the
            // broker's acknowledgement.
            producer.send(new ProducerRecord<>(topic, partition, null, value)).get();
        }
    }

    private static List<Object> take(BlockingQueue<MqMessage> received, int count) throws InterruptedException {
        List<Object> contents = new ArrayList<>();
        // Each message may take up to 30 seconds. Only contents are kept, in arrival order, and
        // the failure message lists what had arrived so far.
        while (contents.size() < count) {
            MqMessage message = received.poll(30, TimeUnit.SECONDS);
            assertNotNull(message, "only received " + contents);
            contents.add(message.getContent());
        }
        return contents;
    }

    private static void assertNone(BlockingQueue<MqMessage> received) throws InterruptedException {
        // Absence is checked only over a two-second window.
        assertNull(received.poll(2, TimeUnit.SECONDS));
    }
}
