package com.lorlara.eventsbus.api.client.rabbitmq;

import com.lorlara.eventsbus.api.client.EventProducer;
import com.lorlara.eventsbus.api.client.exception.EmptyEventException;
import com.lorlara.eventsbus.api.client.exception.EncodingEventException;
import com.lorlara.eventsbus.api.client.exception.ProducerPublishingException;
import com.lorlara.eventsbus.api.client.util.Helper;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.MessageProperties;

import io.dropwizard.setup.Environment;

import java.io.IOException;

/**
 * This class is the RabbitMQ's implementation of the {@link EventProducer}.
 */
public class RabbitMqEventProducer extends BaseRabbitMqEventProcessor implements EventProducer{
    private static final String EVENT_PRODUCER_THREAD_NAME_FORMAT = "rabbit-mq-event-producer-thread";
    private static final String EVENT_PRODUCER_CONNECTION_NAME = "rabbit-mq-event-producer";
    private static RabbitMqEventProducer INSTANCE = null;

    private final String owner;

    /**
     * Only the first call creates the producer. Later calls return it and ignore their arguments,
     * including a different owner.
     */
    public synchronized static RabbitMqEventProducer getInstance(RabbitMqEventProducerConfiguration config, Environment env) {
        if (INSTANCE == null) {
            INSTANCE = new RabbitMqEventProducer(config, env);
        }
        return INSTANCE;

    }

    /**
     * Creates a new {@link RabbitMqEventProducer} instance.
     *
     * @param config  the event producer configuration
     * @param env the environment context
     */
    protected RabbitMqEventProducer(RabbitMqEventProducerConfiguration config,
            Environment env) {
        super(config, env, EVENT_PRODUCER_THREAD_NAME_FORMAT, EVENT_PRODUCER_CONNECTION_NAME);

        // Stamped into every event this producer publishes.
        owner = config.getOwner();
    }

    /**
     * <p>
     * Create an event message and publish it to the exchange named by the topic. The created event message will include
     * the given message and owner as its data.
     * </p>
     * @param topic the topic
     * @param payload the message
     * @throws EmptyEventException EmptyEventException if object user entered is null
     * @throws EncodingEventException EncodingEventException if payload cannot be encoded
     * @throws ProducerPublishingException the ProducerPublishingException if it is
     * not able to publish the message to the exchange
     */    
    @Override
    public void publish(String topic, Object payload) throws EmptyEventException, EncodingEventException, ProducerPublishingException {
        Helper.checkNotEmpty(topic, "topic");
        // Encoding runs before any channel is opened, so a null or unencodable payload fails
        // without touching the broker.
        byte[] body = Helper.encodeEvent(payload, owner);
        
        Channel channel = null;
        try {
            // A fresh channel per publish, closed in finally whatever the outcome. The exchange is
            // declared each time so publishing works before any consumer has declared it; the
            // broker rejects a redeclaration with a different type.
            channel = getConnection().createChannel();
            //Make sure exchange exists
            channel.exchangeDeclare(topic, RABBIT_MQ_TOPIC_EXCHANGE);
            
            //Publish event to exchange
            channel.basicPublish(topic, "", /*Persistent message*/MessageProperties.PERSISTENT_TEXT_PLAIN, body);
            
        } catch(IOException ex){
            // Only IOException is wrapped; runtime exceptions propagate unchanged.
            throw new ProducerPublishingException("Fail to publish the payload to topic", ex);
        } finally {
            Helper.close(channel);
        }
    }

    /**
     * Shut down the producer
     */
    @Override
    public void close() {
        super.dispose();
    }

}
