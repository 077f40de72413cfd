package com.lorlara.eventsbus.api.client.rabbitmq;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.codemonastery.dropwizard.rabbitmq.ConnectionFactory;

import javax.validation.Valid;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

/**
 * RabbitMq Configuration Properties
 */
public class RabbitMqConfiguration {

    @Valid
    @NotNull
    @JsonProperty
    private ConnectionFactory connectionFactory;

    /**
     * At least one delivery thread is required, since this sizes the delivery executor. Left
     * unset, the int defaults to 0 and fails this check.
     */
    @Min(1)
    @JsonProperty
    private int maxDeliveryThreads;

    /**
     * Creates a new instance of {@link RabbitMqConfiguration} class.
     */
    public RabbitMqConfiguration() {
    }

    /**
     * Returns the connection factory
     * @return the connection factory
     */
    public ConnectionFactory getConnectionFactory() {
        return connectionFactory;
    }

    /**
     * Sets the connection factory
     * @param connectionFactory the connection factory
     */
    public void setConnectionFactory(ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    /**
     * Returns the number of threads to deliver message to consumer
     * @return the number of threads to deliver message to consumer
     */
    public int getMaxDeliveryThreads() {
        return maxDeliveryThreads;
    }

    /**
     * Sets the number of threads to deliver consumed message to consumer
     * @param maxDeliveryThreads the max delivery threads to set
     */
    public void setMaxDeliveryThreads(int maxDeliveryThreads) {
        this.maxDeliveryThreads = maxDeliveryThreads;
    }    
}
