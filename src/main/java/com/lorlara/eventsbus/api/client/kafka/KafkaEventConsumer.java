/*
 * Consumes Kafka topics through the old ZooKeeper-based high-level consumer API and hands each
 * decoded message to the EventHandler registered for its topic. getInstance lazily builds one
 * shared instance, whose constructor opens a ConsumerConnector configured by createConsumerConfig
 * from KafkaProperties. subscribe must come after that: it asks the connector for one stream per
 * topic and submits one RunnableConsumer per stream to a fixed thread pool kept in the executor
 * field. shutdown stops the connector first and then waits a bounded time for the pool's threads
 * to finish.
 */
package com.lorlara.eventsbus.api.client.kafka;

import com.lorlara.eventsbus.api.client.EventConsumer;
import com.lorlara.eventsbus.api.client.exception.ConsumerInitializationException;
import com.lorlara.eventsbus.api.client.exception.ConsumerSubscriptionException;
import com.lorlara.eventsbus.api.client.util.jsonevent.EventHandler;
import com.lorlara.eventsbus.api.client.util.kafka.KafkaProperties;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import kafka.consumer.Consumer;
import kafka.consumer.ConsumerConfig;
import kafka.consumer.KafkaStream;
import kafka.javaapi.consumer.ConsumerConnector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * This class uses HLC API for consuming from Kafka. Reads the configurations
 * through KafkaProperties. Consumer connects to the
 * Zookeeper with session management parameters.
 * </p>
 */
public class KafkaEventConsumer implements EventConsumer {
    /**
     * logger for this class
     */
    private static final Logger logger = LoggerFactory.getLogger(KafkaEventConsumer.class);

    /**
     * KafkaEventConsumer instance
     */
    private static KafkaEventConsumer eventConsumer;

    /**
     * Consumer Connector Instance
     */
    private final ConsumerConnector consumerConnector;

    /**
     * Executor Service
     */
    private ExecutorService executor;

    /**
     * Size of the pool made in subscribe; each task runs until its stream ends, so with one stream
     * per topic up to 20 topics are consumed at once and any further tasks wait in the pool's
     * queue.
     */
    private final int NUM_THREADS = 20;

    /**
     * Constructor
     * @throws ConsumerInitializationException
     */
    protected KafkaEventConsumer() throws ConsumerInitializationException {
        // The connector is opened during construction, so a configuration failure surfaces here as
        // ConsumerInitializationException, which getInstance logs and rethrows.
        this.consumerConnector = Consumer.createJavaConsumerConnector(createConsumerConfig());
    }

    /**
     * Returns singleton instance of KafkaEventConsumer
     * 
     * @throws ConsumerInitializationException
     * @return KafkaEventConsumer
     */
    public static KafkaEventConsumer getInstance() throws ConsumerInitializationException {
        // Double-checked locking: the outer test skips the lock once an instance exists, and the
        // inner test stops two threads that both saw null from each opening a connector.
        if (eventConsumer == null) {
            synchronized (KafkaEventConsumer.class) {
                if (eventConsumer == null) {
                    try {
                        eventConsumer = new KafkaEventConsumer();
                    } catch (ConsumerInitializationException e) {
                        // A failed construction leaves eventConsumer null, so a later call tries
                        // again from scratch.
                        logger.error("Could not initialize EventConsumer");
                        throw e;
                    }
                }
            }
        }
        return eventConsumer;
    }

    /**
     * Create Consumer Config
     * 
     * @throws ConsumerInitializationException
     * @return ConsumerConfig
     */
    private static ConsumerConfig createConsumerConfig() throws ConsumerInitializationException {

        // Maps the configuration file's keys onto the consumer's property names; an absent key
        // gives null, and Properties.put rejects a null value with NullPointerException, which the
        // generic catch below turns into ConsumerInitializationException.
        try {
            KafkaProperties kp = new KafkaProperties();
            Properties props = new Properties();
            props.put("zookeeper.connect", kp.getProps().getProperty("ZOOKEEPER_HOSTS_LIST"));
            props.put("group.id", kp.getProps().getProperty("CONSUMER_GROUP"));
            props.put("zookeeper.session.timeout.ms", kp.getProps().getProperty("ZOOKEEPER_SESSION_TIMEOUT"));
            props.put("zookeeper.connection.timeout.ms", kp.getProps().getProperty("ZOOKEEPER_CONNECTION_TIMEOUT"));
            props.put("zookeeper.sync.time.ms", kp.getProps().getProperty("ZOOKEEPER_SYNC_TIME"));
            props.put("auto.commit.interval.ms", kp.getProps().getProperty("AUTO_COMMIT_INTERVAL"));
            props.put("auto.offset.reset", kp.getProps().getProperty("AUTO_OFFSET_RESET"));
            return new ConsumerConfig(props);
        } catch (IOException e) {
            // Only the cause's message survives, appended to the new exception's text.
            logger.error("Unable to read from properties file" + e.getMessage());
            throw new ConsumerInitializationException("Could not able to initialize Consumer" + e.getMessage());
        } catch (Exception e) {
            logger.error("Could not initialize EventConsumer");
            logger.error("Exception e " + e.getMessage());
            logger.error("Cause for Exception " + e.getCause());
            logger.error("Stack trace " + e.getStackTrace());
            throw new ConsumerInitializationException("Could not able to read Consumer Configuration Information");
        }
    }

    /**
     * Clean Shutdown of Consumer and ExecutorService
     */
    public void shutdown() {
        // Stopping the connector first ends its streams, so each RunnableConsumer leaves its
        // hasNext loop and the pool can terminate within the wait below.
        if (consumerConnector != null)
            consumerConnector.shutdown();
        // executor stays null until subscribe has run, so a consumer that never subscribed only
        // stops its connector.
        if (executor != null) {
            executor.shutdown();
            try {
                // Waits at most 5000 ms; on timeout or interrupt the worker threads are left as
                // they are and only an error is logged.
                if (!executor.awaitTermination(5000, TimeUnit.MILLISECONDS)) {
                    logger.error("EventConsumer: Timed out waiting for consumer threads to shut down, exiting uncleanly");
                }
            } catch (InterruptedException e) {
                logger.error("EventConsumer: Interrupted during shutdown, exiting uncleanly");
            }
        }
    }

    /**
     * Subscribe to Kafka for Events
     * @param events
     * @throws ConsumerSubscriptionException
     */
    public void subscribe(Map<String, EventHandler> events) throws ConsumerSubscriptionException {
        // Requests exactly one stream per topic: handlers for topics a and b give {a=1, b=1},
        // hence two streams and two tasks.
        Map<String, Integer> topicCountMap = new HashMap<String, Integer>();
        // Defining the Map with Topic and No. of streams
        for (String topic : events.keySet()) {
            topicCountMap.put(topic, 1);
        }

        try {
            // Creating Message Streams
            Map<String, List<KafkaStream<byte[], byte[]>>> consumerMap = consumerConnector.createMessageStreams(topicCountMap);
            // Creating a Fixed ThreadPool to subscribe to the topics
            executor = Executors.newFixedThreadPool(NUM_THREADS);
            // The counter runs across all topics and is never reset, so it only labels tasks in
            // the log.
            int threadNumber = 0;
            for (final String topic : events.keySet()) {
                logger.info("EventConsumer: Subscribing " + topic + " to kafka");
                // Holds as many streams as were requested for this topic, which is one.
                final List<KafkaStream<byte[], byte[]>> streams = consumerMap.get(topic);
                for (final KafkaStream stream : streams) {
                    logger.info("EventConsumer:  topic " + topic + " thread " + threadNumber);
                    // Each task gets the stream it will iterate and the handler registered for
                    // that topic.
                    executor.submit(new RunnableConsumer(stream, threadNumber, events.get(topic)));
                    threadNumber++;
                }
            }
        } catch (Exception e) {
            // Any failure while creating streams, the pool or the tasks becomes a
            // ConsumerSubscriptionException, with the details only in the log.
            logger.error("Unknown Exception: " + e.getMessage());
            logger.error("Cause: " + e.getCause());
            logger.error("Stack trace: " + e.getStackTrace());
            throw new ConsumerSubscriptionException("Error in Subscribe()");
        }
    }
}
