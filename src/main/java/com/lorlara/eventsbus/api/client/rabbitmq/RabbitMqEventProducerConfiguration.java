package com.lorlara.eventsbus.api.client.rabbitmq;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

/**
 * RabbitMq Event Producer Configuration Properties.
 */
public class RabbitMqEventProducerConfiguration extends RabbitMqConfiguration {

    /**
     * Owner is required, so validation rejects a configuration without it. The producer copies it
     * into the owner field of every event.
     */
    @Valid
    @NotNull
    @JsonProperty
    private String owner;

    /**
     * Creates a new instance of {@link RabbitMqEventProducerConfiguration} class.
     */
    public RabbitMqEventProducerConfiguration() {
    }

    /**
     * Returns the owner of the event
     * @return the owner
     */
    public String getOwner() {
        return owner;
    }

    /**
     * Sets the owner of the event
     * @param owner the owner to set
     */
    public void setOwner(String owner) {
        this.owner = owner;
    }
}
