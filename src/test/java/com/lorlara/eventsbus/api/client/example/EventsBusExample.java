package com.lorlara.eventsbus.api.client.example;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.health.HealthCheck;
import com.lorlara.eventsbus.api.client.CompositeEventProducer;
import com.lorlara.eventsbus.api.client.EventProducer;
import com.lorlara.eventsbus.api.client.kafka.KafkaEventConsumer;
import com.lorlara.eventsbus.api.client.kafka.KafkaEventProducer;
import com.lorlara.eventsbus.api.client.rabbitmq.RabbitMqEventConsumer;
import com.lorlara.eventsbus.api.client.rabbitmq.RabbitMqEventConsumerConfiguration;
import com.lorlara.eventsbus.api.client.rabbitmq.RabbitMqEventProducer;
import com.lorlara.eventsbus.api.client.rabbitmq.RabbitMqEventProducerConfiguration;

import io.dropwizard.configuration.ResourceConfigurationSourceProvider;
import io.dropwizard.configuration.YamlConfigurationFactory;
import io.dropwizard.jackson.Jackson;
import io.dropwizard.setup.Environment;
import io.dropwizard.validation.BaseValidator;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.util.component.LifeCycle;

/**
 * Example of a calling service: publishes the payloads given on the command line to one topic on
 * Kafka and RabbitMQ at once, and prints each event that the handler of each bus receives.
 * Kafka is found through kafka.properties, RabbitMQ through rabbitmq-producer.yml and
 * rabbitmq-consumer.yml.
 */
public class EventsBusExample {

    private static final String TOPIC = "eventsbus-example";

    public static void main(String[] args) throws Exception {
        Environment env = environment();
        CountDownLatch received = new CountDownLatch(2 * args.length);

        KafkaEventConsumer kafkaConsumer = KafkaEventConsumer.getInstance();
        kafkaConsumer.subscribe(Collections.singletonMap(TOPIC, event -> {
            System.out.println("kafka    received " + event);
            received.countDown();
        }));
        RabbitMqEventConsumer rabbitConsumer = RabbitMqEventConsumer.getInstance(
                configuration(RabbitMqEventConsumerConfiguration.class, "rabbitmq-consumer.yml", env), env);
        RabbitMqEventProducer rabbitProducer = RabbitMqEventProducer.getInstance(
                configuration(RabbitMqEventProducerConfiguration.class, "rabbitmq-producer.yml", env), env);
        // A service's server starts what the environment manages, and stops it at shutdown.
        for (LifeCycle managed : env.lifecycle().getManagedObjects()) {
            managed.start();
        }
        awaitConnected(env);
        rabbitConsumer.subscribe(Collections.singletonMap(TOPIC, event -> {
            System.out.println("rabbitmq received " + event);
            received.countDown();
        }));

        EventProducer producer = new CompositeEventProducer(Arrays.asList(KafkaEventProducer.getInstance(), rabbitProducer));
        for (String payload : args) {
            producer.publish(TOPIC, payload);
        }
        if (!received.await(60, TimeUnit.SECONDS)) {
            System.out.println("timed out with " + received.getCount() + " events still to come");
        }

        producer.close();
        kafkaConsumer.shutdown();
        rabbitConsumer.shutdown();
        for (LifeCycle managed : env.lifecycle().getManagedObjects()) {
            try {
                managed.stop();
            } catch (Exception alreadyClosed) {
                // the connections were closed by close() and shutdown() above
            }
        }
    }

    /**
     * Builds the Dropwizard environment that a service would hand to the RabbitMQ classes.
     */
    public static Environment environment() {
        return new Environment("eventsbus-example", Jackson.newObjectMapper(), BaseValidator.newValidator(),
                new MetricRegistry(), EventsBusExample.class.getClassLoader());
    }

    /**
     * Reads a configuration class from a YAML file on the classpath, as a service reads its own.
     */
    public static <T> T configuration(Class<T> type, String resource, Environment env) throws Exception {
        return new YamlConfigurationFactory<>(type, env.getValidator(), env.getObjectMapper(), "dw")
                .build(new ResourceConfigurationSourceProvider(), resource);
    }

    /**
     * Waits, at most ten seconds, until the health checks that the RabbitMQ connections register
     * report them connected.
     */
    public static void awaitConnected(Environment env) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!env.healthChecks().runHealthChecks().values().stream().allMatch(HealthCheck.Result::isHealthy)) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("RabbitMQ is not connected");
            }
            Thread.sleep(100);
        }
    }
}
