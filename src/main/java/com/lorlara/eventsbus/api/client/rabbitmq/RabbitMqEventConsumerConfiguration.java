package com.lorlara.eventsbus.api.client.rabbitmq;

/**
 * RabbitMq Event Consumer Configuration Properties.
 */
public class RabbitMqEventConsumerConfiguration extends RabbitMqConfiguration {
    /**
     * Creates a new instance of {@link RabbitMqEventConsumerConfiguration} class.
     */
    public RabbitMqEventConsumerConfiguration() {
    }
}
