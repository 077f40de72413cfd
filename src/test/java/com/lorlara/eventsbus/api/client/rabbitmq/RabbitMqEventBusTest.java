/*
 * Runs RabbitMqEventProducer and RabbitMqEventConsumer against a RabbitMQ server on this machine,
 * configured from the same YAML files as EventsBusExample. Setup connects both of them, waits for
 * their health checks and deletes the test's queue. The tests check delivery along with the owner
 * from the producer configuration. They also check that a blank topic or a null handler is refused
 * with IllegalArgumentException.
 */
package com.lorlara.eventsbus.api.client.rabbitmq;

import static org.junit.Assert.assertEquals;

import com.lorlara.eventsbus.api.client.example.EventsBusExample;
import com.lorlara.eventsbus.api.client.util.jsonevent.Event;
import com.rabbitmq.client.Channel;

import io.dropwizard.setup.Environment;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Publishes and consumes through the RabbitMQ server on this machine, configured as the example is.
 */
public class RabbitMqEventBusTest {

    private static final String TOPIC = "rabbitmq-event-bus-test";

    /**
     * Kept so the test can compare each received event's owner with the configured one.
     */
    private static RabbitMqEventProducerConfiguration producerConfig;
    private static RabbitMqEventProducer producer;
    private static RabbitMqEventConsumer consumer;

    @BeforeClass
    public static void connect() throws Exception {
        Environment env = EventsBusExample.environment();
        producerConfig = EventsBusExample.configuration(RabbitMqEventProducerConfiguration.class, "rabbitmq-producer.yml", env);
        producer = RabbitMqEventProducer.getInstance(producerConfig, env);
        consumer = RabbitMqEventConsumer.getInstance(
                EventsBusExample.configuration(RabbitMqEventConsumerConfiguration.class, "rabbitmq-consumer.yml", env), env);
        EventsBusExample.awaitConnected(env);
        // A message left unacked by an earlier run would arrive first.
        Channel channel = producer.getConnection().createChannel();
        // The queue is deleted before any subscribe in this class, using a channel opened on the
        // producer's connection only for this step.
        channel.queueDelete("queue-" + TOPIC);
        channel.close();
    }

    @AfterClass
    public static void close() {
        // Runs once after all tests, because the producer and consumer are shared through static
        // fields.
        producer.close();
        consumer.shutdown();
    }

    @Test
    public void publishedPayloadsReachTheSubscribedHandlerWithTheOwner() throws Exception {
        BlockingQueue<Event> received = new LinkedBlockingQueue<>();
        // Subscribed before publishing so both events land in the queue.
        consumer.subscribe(Collections.singletonMap(TOPIC, received::add));

        producer.publish(TOPIC, "first");
        producer.publish(TOPIC, Collections.singletonMap("second", 2));

        // Each poll gives up after 30 seconds and returns null, so a lost message fails with
        // NullPointerException at the assertions below.
        Event first = received.poll(30, TimeUnit.SECONDS);
        Event second = received.poll(30, TimeUnit.SECONDS);
        assertEquals("first", first.getPayload());
        assertEquals(Collections.singletonMap("second", 2), second.getPayload());
        assertEquals(producerConfig.getOwner(), first.getOwner());
        assertEquals(producerConfig.getOwner(), second.getOwner());
    }

    @Test(expected = IllegalArgumentException.class)
    public void blankTopicIsRefused() throws Exception {
        // A topic made only of whitespace counts as blank and is expected to be refused.
        producer.publish(" ", "payload");
    }

    @Test(expected = IllegalArgumentException.class)
    public void nullHandlerIsRefused() throws Exception {
        // singletonMap accepts a null value, so the null handler reaches subscribe, which is
        // expected to refuse it.
        consumer.subscribe(Collections.singletonMap(TOPIC, null));
    }
}
