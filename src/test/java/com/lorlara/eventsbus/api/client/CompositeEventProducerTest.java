/*
 * Checks CompositeEventProducer against real buses. One publish on a composite whose first child
 * always throws must still bring the payload through both the Kafka child and the RabbitMQ child.
 * A composite built with a single child must be refused when it is constructed. The first test
 * needs the in-JVM Kafka hosts and a reachable RabbitMQ, configured from the example's YAML files.
 * Handlers are subscribed before the publish and collect events into queues, which the assertions
 * then poll with a timeout.
 */
package com.lorlara.eventsbus.api.client;

import static org.junit.Assert.assertEquals;

import com.lorlara.eventsbus.api.client.example.EventsBusExample;
import com.lorlara.eventsbus.api.client.exception.ProducerPublishingException;
import com.lorlara.eventsbus.api.client.kafka.KafkaEventConsumer;
import com.lorlara.eventsbus.api.client.kafka.KafkaEventProducer;
import com.lorlara.eventsbus.api.client.rabbitmq.RabbitMqEventConsumer;
import com.lorlara.eventsbus.api.client.rabbitmq.RabbitMqEventConsumerConfiguration;
import com.lorlara.eventsbus.api.client.rabbitmq.RabbitMqEventProducer;
import com.lorlara.eventsbus.api.client.rabbitmq.RabbitMqEventProducerConfiguration;
import com.lorlara.eventsbus.api.client.util.jsonevent.Event;

import io.dropwizard.setup.Environment;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Publishes one payload on Kafka and RabbitMQ at once, past a child producer that fails.
 */
public class CompositeEventProducerTest {

    private static final String TOPIC = "composite-event-producer-test";

    /**
     * A child that always fails.
     */
    private static final EventProducer FAILING = new EventProducer() {
        @Override
        public void publish(String topic, Object payload) throws ProducerPublishingException {
            // Thrown on every call, so the test can only pass if the composite goes on to its
            // other children after this one fails.
            throw new ProducerPublishingException("bus down");
        }

        @Override
        public void close() {
        }
    };

    @Test
    public void onePublishReachesEveryBusPastAFailingChild() throws Exception {
        // Starts ZooKeeper and a broker once per JVM and sets EVENTSBUS_ZOOKEEPER, which the test
        // kafka.properties names; this happens before the Kafka consumer and producer singletons
        // are first used below.
        KafkaHosts.start();
        Environment env = EventsBusExample.environment();
        RabbitMqEventProducer rabbitProducer = RabbitMqEventProducer.getInstance(
                EventsBusExample.configuration(RabbitMqEventProducerConfiguration.class, "rabbitmq-producer.yml", env), env);
        RabbitMqEventConsumer rabbitConsumer = RabbitMqEventConsumer.getInstance(
                EventsBusExample.configuration(RabbitMqEventConsumerConfiguration.class, "rabbitmq-consumer.yml", env), env);
        // Waits up to ten seconds for the RabbitMQ health checks registered in env to report
        // healthy, and throws IllegalStateException if they do not.
        EventsBusExample.awaitConnected(env);
        BlockingQueue<Event> kafkaReceived = new LinkedBlockingQueue<>();
        BlockingQueue<Event> rabbitReceived = new LinkedBlockingQueue<>();
        // Each handler adds the event it receives to a queue, so the test thread can block on poll
        // with a timeout instead of sleeping.
        KafkaEventConsumer.getInstance().subscribe(Collections.singletonMap(TOPIC, kafkaReceived::add));
        rabbitConsumer.subscribe(Collections.singletonMap(TOPIC, rabbitReceived::add));

        // FAILING comes first, so the two real producers only see the payload if its exception
        // does not end the publish.
        EventProducer composite = new CompositeEventProducer(Arrays.asList(FAILING, KafkaEventProducer.getInstance(), rabbitProducer));
        composite.publish(TOPIC, "everywhere");

        // poll returns null once the timeout passes, so a missed delivery fails here with
        // NullPointerException rather than with an assertion message.
        assertEquals("everywhere", kafkaReceived.poll(60, TimeUnit.SECONDS).getPayload());
        assertEquals("everywhere", rabbitReceived.poll(30, TimeUnit.SECONDS).getPayload());
        composite.close();
        KafkaEventConsumer.getInstance().shutdown();
        rabbitConsumer.shutdown();
    }

    @Test(expected = IllegalArgumentException.class)
    public void fewerThanTwoChildrenAreRefused() {
        // A list with one child is expected to throw IllegalArgumentException from the constructor
        // itself, before any publish.
        new CompositeEventProducer(Collections.singletonList(FAILING));
    }
}
