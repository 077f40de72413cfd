package com.lorlara.eventsbus.api.client.util.event;

import java.io.Serializable;

/**
 * Legacy (v0) event, written with Java serialization. Its payload holds JSON text.
 * EventDecoder reads it back and jsonevent.Event converts it to the current form.
 */
public class Event implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String timestamp;
    private final String owner;
    private final String payload;

    /**
     * Creates a new instance of {@link Event} class.
     *
     * @param id the event id
     * @param timestamp the time the event was made
     * @param owner the owner of the event
     * @param payload the payload, as JSON text
     */
    public Event(String id, String timestamp, String owner, String payload) {
        this.id = id;
        this.timestamp = timestamp;
        this.owner = owner;
        this.payload = payload;
    }

    public String getId() {
        return id;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getOwner() {
        return owner;
    }

    public String getPayload() {
        return payload;
    }
}
