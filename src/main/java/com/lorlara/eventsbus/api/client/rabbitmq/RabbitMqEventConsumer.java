package com.lorlara.eventsbus.api.client.rabbitmq;

import com.lorlara.eventsbus.api.client.exception.ConsumerSubscriptionException;
import com.lorlara.eventsbus.api.client.util.Helper;
import com.lorlara.eventsbus.api.client.util.jsonevent.Event;
import com.lorlara.eventsbus.api.client.util.jsonevent.EventHandler;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import io.dropwizard.setup.Environment;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is the RabbitMQ's implementation of the {@link com.lorlara.eventsbus.api.client.EventConsumer}.
 */
public class RabbitMqEventConsumer extends BaseRabbitMqEventProcessor implements com.lorlara.eventsbus.api.client.EventConsumer {

    private static final Logger LOGGER = LoggerFactory.getLogger(RabbitMqEventConsumer.class);

    private static final String EVENT_CONSUMER_THREAD_NAME_FORMAT = "rabbit-mq-event-consumer-thread";
    private static final String EVENT_CONSUMER_CONNECTION_NAME = "rabbit-mq-event-consumer";
    private static final String QUEUE_NAME_PREFIX = "queue-";
    /**
     * Shared by all callers of getInstance and guarded by the class lock of that synchronized
     * method.
     */
    private static RabbitMqEventConsumer INSTANCE = null;

    /**
     * Only the first call builds the consumer. Later calls return that instance and ignore their
     * config and env arguments.
     */
    public synchronized static RabbitMqEventConsumer getInstance(RabbitMqEventConsumerConfiguration config, Environment env) {
        if (INSTANCE == null) {
            INSTANCE = new RabbitMqEventConsumer(config, env);
        }
        return INSTANCE;

    }

    /**
     * Creates a new {@link RabbitMqEventConsumer} instance.
     *
     * @param config the event consumer configuration
     * @param env the environment context
     */
    protected RabbitMqEventConsumer(RabbitMqEventConsumerConfiguration config,
            Environment env) {
        super(config, env, EVENT_CONSUMER_THREAD_NAME_FORMAT, EVENT_CONSUMER_CONNECTION_NAME);
    }

    /**
     * Subscribers to events
     *
     * @param events defines topic and its event handler
     * @throws ConsumerSubscriptionException the ConsumerSubscriptionException if it is
     * unable to subscribe topic to its event handler
     */
    @Override
    public void subscribe(final Map<String, EventHandler> events) throws ConsumerSubscriptionException {
        // Rejects a null map, blank topic keys and null handlers before any channel is opened. An
        // empty map passes and subscribes nothing.
        Helper.checkMap(events, "events");

        Channel channel = null;
        try {
            // Each topic gets its own channel and consumer. If one topic fails, the topics handled
            // before it stay subscribed.
            for (Map.Entry<String, EventHandler> entry : events.entrySet()) {

                String topic = entry.getKey();
                EventHandler eventHandler = entry.getValue();

                //Create channel
                channel = getConnection().createChannel();
                //Make sure exchange exists
                channel.exchangeDeclare(topic, RABBIT_MQ_TOPIC_EXCHANGE);
                //Make sure queue exists
                String queueName = QUEUE_NAME_PREFIX + topic;
                // The queue name is fixed per topic, e.g. topic "orders" gives "queue-orders". It
                // is durable, not exclusive and not auto-deleted, so consumers of a topic share
                // one queue that survives broker restarts.
                channel.queueDeclare(queueName, true, false, false, null);
                //Bind queue to exchange
                channel.queueBind(queueName, topic, "");

                //Start listen for message from a queue
                EventConsumer eventConsumer = new EventConsumer(channel, eventHandler);
                // autoAck is false, so a message leaves the queue only when handleDelivery acks
                // it. The empty binding key above matches the empty routing key the producer
                // publishes with.
                channel.basicConsume(queueName, false, eventConsumer);
            }
        } catch (Exception ex) {
            throw new ConsumerSubscriptionException("Fail to subscribe to the events", ex);
        }
    }

    /**
     * Shut down the consumer.
     */
    @Override
    public void shutdown() {
        super.dispose();
    }



    /**
     * Inner class represent for event consumer
     */
    private static class EventConsumer extends DefaultConsumer {

        private final EventHandler eventHandler;

        public EventConsumer(Channel channel, EventHandler eventHandler) {
            super(channel);
            this.eventHandler = eventHandler;
        }

        @Override
        public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
            // Once the channel is closed, nothing is decoded or acked.
            if(getChannel().isOpen()){
                //Decode the message
                Event event = Helper.decodeEvent(body);
                //Pass to eventHandler to process
                if (event != null) {
                    // Handler failures are only logged, and the message is still acked below, so a
                    // failing event is not redelivered. A body that decodes to null is acked too.
                    try {
                        eventHandler.handleEvent(event);
                    } catch(Exception ex) {
                        LOGGER.error(ex.getMessage(), ex);
                    }
                }
                
                //Send the ACK back
                getChannel().basicAck(envelope.getDeliveryTag(), false);
            }
        }
    }
}
