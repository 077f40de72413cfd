/*
 * Publishes events to Kafka through the old producer API from one lazily built shared instance.
 * getInstance creates the object and runs initialize, which loads KafkaProperties, looks up the
 * broker list from ZooKeeper through KafkaBrokerInfo and builds a Producer that sends raw byte
 * arrays. publish wraps each payload in an Event carrying the configured owner, encodes it with
 * EventEncoder and sends it on the given topic. Both publish and close rely on the producer and
 * kafkaProps fields that initialize sets.
 */
package com.lorlara.eventsbus.api.client.kafka;

import com.lorlara.eventsbus.api.client.EventProducer;
import com.lorlara.eventsbus.api.client.exception.EmptyEventException;
import com.lorlara.eventsbus.api.client.exception.EncodingEventException;
import com.lorlara.eventsbus.api.client.exception.ProducerInitializationException;
import com.lorlara.eventsbus.api.client.util.jsonevent.Event;
import com.lorlara.eventsbus.api.client.util.kafka.KafkaBrokerInfo;
import com.lorlara.eventsbus.api.client.util.kafka.KafkaProperties;
import com.lorlara.eventsbus.api.client.util.serializer.EventEncoder;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Properties;

import kafka.javaapi.producer.Producer;
import kafka.producer.KeyedMessage;
import kafka.producer.ProducerConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaEventProducer implements EventProducer {
    /**
     * Logger for this class.
     */
    private static final Logger logger = LoggerFactory.getLogger(KafkaEventProducer.class);

    /**
     * Jackson object mapper.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * EventProducer instance
     */
    private static volatile KafkaEventProducer eventProducer;
    /**
     * Producer Instance that sends to Kafka
     */
    private Producer<String, byte[]> producer;

    /**
     * Returns the properties loaded by initialize, or null before that has run.
     */
    public KafkaProperties getKafkaProps() {
        return kafkaProps;
    }

    /**
     * Set in initialize and read by publish for the OWNER value.
     */
    public KafkaProperties kafkaProps;

    /**
     * Constructor
     */
    protected KafkaEventProducer() {

    }

    /**
     * Initializing necessary parameters like KafkaProperties and zookeeper brokers info
     * @param eventProducer
     * @throws ProducerInitializationException
     */
    private static void initialize(KafkaEventProducer eventProducer) throws ProducerInitializationException {
        logger.info("EventProducer:initialize() ");
        try {
            eventProducer.kafkaProps = new KafkaProperties();
            // The ZooKeeper host list is used to discover the brokers, and the lookup connection
            // is closed as soon as the list is read.
            KafkaBrokerInfo brokerInfo = new KafkaBrokerInfo(eventProducer.getKafkaProps().getProps().getProperty("ZOOKEEPER_HOSTS_LIST"));
            String brokersList = brokerInfo.getBrokers();
            brokerInfo.close();
            logger.info("EventProducer: brokersList " + brokersList);
            Properties props = new Properties();
            props.put("metadata.broker.list", brokersList);
            // DefaultEncoder passes byte[] values through unchanged, so publish must do the
            // encoding itself.
            props.put("serializer.class", "kafka.serializer.DefaultEncoder");
            // The Kafka client loads this partitioner by class name to choose each message's
            // partition.
            props.put("partitioner.class", "com.lorlara.eventsbus.api.client.util.kafka.SimplePartitioner");
            ProducerConfig config = new ProducerConfig(props);
            eventProducer.producer = new Producer<String, byte[]>(config);
        } catch (IOException e) {
            logger.error("Exception while getting KafkaProperties");
            throw new ProducerInitializationException("Could not able to initialize Producer" + e.getMessage());
        } catch (Exception e) {
            // Any other failure, from the broker lookup or from building the producer, is logged
            // as missing brokers and rethrown as ProducerInitializationException.
            logger.error("No brokers found for Zookeeper " + eventProducer.getKafkaProps().getProps().getProperty("ZOOKEEPER_HOSTS_LIST"));
            logger.error("Exception e " + e.getMessage());
            logger.error("Cause for Exception " + e.getCause());
            logger.error("Stack trace " + e.getStackTrace());
            throw new ProducerInitializationException("Could not able to fetch Kafka Brokers Information from ZooKeeper");
        }
    }

    /**
     * EventProducer Single Instance
     * @return KafkaEventProducer
     * @throws ProducerInitializationException
     */
    public static KafkaEventProducer getInstance() throws ProducerInitializationException {
        // The field is volatile and only assigned after initialize succeeds, so a thread passing
        // the unlocked check never sees a half-built producer.
        if (eventProducer == null) {
            synchronized (KafkaEventProducer.class) {
                if (eventProducer == null) {
                    try {
                        // only keep the instance once it is fully initialized
                        KafkaEventProducer instance = new KafkaEventProducer();
                        initialize(instance);
                        eventProducer = instance;
                    } catch (ProducerInitializationException e) {
                        // On failure the field stays null and a later call retries the whole
                        // setup.
                        logger.error("Could not initialize EventProducer");
                        throw e;
                    }
                }
            }
        }
        return eventProducer;
    }

    /**
     * Publishing to Kafka. Encodes the payload and publishes to Kafka
     */
    public void publish(String topic, Object payload) throws EmptyEventException, EncodingEventException {

        // Only null is rejected; any other object goes on to encoding.
        if (payload == null) {
            logger.info("Empty Payload. Rejecting..");
            throw new EmptyEventException("Empty Event");
        }
        // Jackson serialization here only feeds the log line; if it fails, that is logged and
        // publishing continues.
        try {
            logger.info("publish() topic " + topic.toString() + " payload " + MAPPER.writeValueAsString(payload));
        } catch (JsonProcessingException e) {
            logger.error("unable to convert payload to string for logging");
        }

        // The OWNER value from the properties file is stored in every Event sent.
        String owner = kafkaProps.getProps().getProperty("OWNER").toString();

        Event msg = new Event(payload, owner);
        EventEncoder encoder = new EventEncoder(null);
        byte[] bytes = encoder.toBytes(msg);

        // A zero-length encoding is treated as failure, so nothing is sent for that payload.
        if (bytes.length == 0) {
            logger.error("Error in encoding payload");
            throw new EncodingEventException("Error in encoding payload " + payload.toString());
        }

        // The message carries only the topic and the encoded bytes, with no key.
        KeyedMessage<String, byte[]> data = new KeyedMessage<String, byte[]>(topic, bytes);
        producer.send(data);
        logger.info("Event Published: " + topic + " with payload: " + payload.toString() + " from owner: " + owner);
    }

    /**
     * Cleaning Shutdown. Closing the connection to Kafka
     */
    public void close() {
        // Closes the underlying Kafka producer; later getInstance calls still return this same
        // instance.
        producer.close();
    }
}
