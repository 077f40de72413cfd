package com.lorlara.eventsbus.api.client.exception;

/**
 * Reports an error during producer initialization.
 * It should be thrown
 * when a issue related to the KafkaEventProducer or RabbitMqEventProducer initialization occurs.
 */
public class ProducerInitializationException extends RuntimeException {

    /**
     * Creates a new instance of this class with the specified detailed message and cause.
     *
     * @param message the detailed message.
     * @param cause the cause.
     */
    public ProducerInitializationException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Creates a new instance of this class with the specified detailed message.
     *
     * @param message the detailed message.
     */
    public ProducerInitializationException(String message) {
        super(message);
    }
}
