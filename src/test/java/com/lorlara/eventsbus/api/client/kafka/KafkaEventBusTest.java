/*
 * Exercises KafkaEventProducer, KafkaEventConsumer and KafkaBrokerInfo against the ZooKeeper and
 * broker that KafkaHosts starts in this JVM. Events published to TOPIC are gathered by a
 * subscribed handler into a queue. They are checked for their payload, for version 1 and for the
 * OWNER value from KafkaProperties. INFO_TOPIC is created by a first publish and then looked up
 * through ZooKeeper. Every test reaches the producer through getInstance, and it is closed once
 * after all of them.
 */
package com.lorlara.eventsbus.api.client.kafka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorlara.eventsbus.api.client.KafkaHosts;
import com.lorlara.eventsbus.api.client.exception.EmptyEventException;
import com.lorlara.eventsbus.api.client.util.jsonevent.Event;
import com.lorlara.eventsbus.api.client.util.kafka.KafkaBrokerInfo;
import com.lorlara.eventsbus.api.client.util.kafka.KafkaProperties;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Publishes, consumes and looks up brokers against a ZooKeeper and a Kafka broker started in this JVM.
 */
public class KafkaEventBusTest {

    /**
     * Separate topics keep the broker-info lookups apart from the events that the first test
     * publishes and consumes.
     */
    private static final String TOPIC = "kafka-event-bus-test";
    private static final String INFO_TOPIC = "kafka-broker-info-test";

    private static String zookeeper;

    @BeforeClass
    public static void startHosts() throws Exception {
        // Kept because KafkaBrokerInfo is given the ZooKeeper address directly rather than reading
        // it from properties.
        zookeeper = KafkaHosts.start();
    }

    @AfterClass
    public static void closeProducer() {
        KafkaEventProducer.getInstance().close();
    }

    @Test
    public void publishedPayloadsReachTheSubscribedHandlerInOrder() throws Exception {
        BlockingQueue<Event> received = new LinkedBlockingQueue<>();
        KafkaEventConsumer consumer = KafkaEventConsumer.getInstance();
        // Subscribing before publishing lets the handler collect both events into the queue.
        consumer.subscribe(Collections.singletonMap(TOPIC, received::add));

        KafkaEventProducer.getInstance().publish(TOPIC, "first");
        // A map payload checks that a non-string value comes back equal after encoding, with the
        // number compared as Integer 2.
        KafkaEventProducer.getInstance().publish(TOPIC, Collections.singletonMap("second", 2));

        Event first = received.poll(60, TimeUnit.SECONDS);
        Event second = received.poll(60, TimeUnit.SECONDS);
        // Shut down before the assertions, so a failed assertion does not leave the consumer
        // running.
        consumer.shutdown();
        assertEquals("first", first.getPayload());
        assertEquals(Collections.singletonMap("second", 2), second.getPayload());
        String owner = new KafkaProperties().getProps().getProperty("OWNER");
        for (Event event : Arrays.asList(first, second)) {
            // Version 1 marks the current event form; EventCodecTest shows that legacy events
            // decode as version 0.
            assertEquals(1, event.getVersion());
            assertEquals(owner, event.getOwner());
        }
    }

    @Test(expected = EmptyEventException.class)
    public void nullPayloadIsRefused() throws Exception {
        // A null payload is expected to be rejected with EmptyEventException before anything is
        // sent.
        KafkaEventProducer.getInstance().publish(TOPIC, null);
    }

    @Test
    public void brokerInfoFindsTheBrokerTopicPartitionsAndLeader() throws Exception {
        // This publish is expected to create INFO_TOPIC on the broker, so that ZooKeeper holds its
        // metadata for the lookups below.
        KafkaEventProducer.getInstance().publish(INFO_TOPIC, "creates the topic");
        KafkaBrokerInfo info = new KafkaBrokerInfo(zookeeper);

        String broker = info.getBrokers();
        // The regex accepts only a loopback host with a positive port, because KafkaHosts binds
        // port 0 and the broker takes a free port.
        assertTrue(broker, broker.matches("127\\.0\\.0\\.1:[1-9]\\d*"));
        assertTrue(info.getTopics().contains(INFO_TOPIC));
        assertTrue(info.getTopicInfo(INFO_TOPIC).contains("\"partitions\""));
        assertEquals(Collections.singletonList("0"), info.getPartitions(INFO_TOPIC));
        // The leader id is turned into a string to look up its address; with one broker, that
        // address must be the only broker's.
        assertEquals(broker, info.getBrokerAddress(String.valueOf(info.getLeaderId(INFO_TOPIC, "0"))));

        // For unknown topics and broker ids, the lookups are expected to return null or -1 rather
        // than throw.
        assertNull(info.getPartitions("no-such-topic"));
        assertEquals(-1, info.getLeaderId("no-such-topic", "0"));
        assertNull(info.getBrokerAddress("99"));
    }
}
