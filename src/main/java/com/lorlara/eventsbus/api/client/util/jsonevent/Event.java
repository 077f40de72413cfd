/*
 * Event is the JSON envelope that carries a payload together with an id, timestamp, owner and
 * schema version. The two-argument constructor stamps a random UUID and the current time, and the
 * version stays 1. The legacy constructor copies the older event's fields, sets version 0 and
 * keeps its payload as a JSON string. getPayload parses that string on first use and caches the
 * result. getJsonPayload and toString both go through getPayload, so they trigger the same parse.
 */
package com.lorlara.eventsbus.api.client.util.jsonevent;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extra properties in incoming JSON are skipped instead of failing the read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Event {

    private static final int CURRENT_SCHEMA_VERSION = 1;
    private static final int FALLBACK_SCHEMA_VERSION = 0;
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Logger logger = LoggerFactory.getLogger(Event.class);

    /**
     * Version 1 holds for the two-argument and no-argument constructors; only the legacy
     * constructor sets 0, and setVersion can override either.
     */
    private int version = CURRENT_SCHEMA_VERSION;
    private String id;
    private String timestamp;
    private String owner;

    /**
     * local version of generic payload
     */
    private Object payload;

    /**
     * an old event may have a String payload still that contains JSON
     */
    private String legacyPayload;

    /**
     * Creates a new instance of {@link Event} class.
     *
     * @param message the message
     * @param origin the origin
     */
    public Event(Object message, String origin) {
        id = UUID.randomUUID().toString();
        Date date = new Date();
        // Timestamp.toString yields the local-time form "yyyy-mm-dd hh:mm:ss.f...", not an ISO
        // instant.
        timestamp = (new Timestamp(date.getTime())).toString();
        owner = origin;
        payload = message;
    }

    public Event() { }

    public Event(com.lorlara.eventsbus.api.client.util.event.Event legacyEvent) {
        id = legacyEvent.getId();
        timestamp = legacyEvent.getTimestamp();
        owner = legacyEvent.getOwner();
        version = FALLBACK_SCHEMA_VERSION;
        // A null payload here is what makes getPayload fall back to parsing legacyPayload.
        payload = null;
        legacyPayload = legacyEvent.getPayload();
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public Object getPayload() {
        // After a successful parse, payload is non-null, so later calls return the cached value.
        // If the parse fails, payload stays null, so every call retries and logs again.
        if (payload == null && legacyPayload != null) {
            try {
                payload =  MAPPER.readValue(legacyPayload, Object.class);
            } catch (IOException e) {
                logger.error("unable to read legacy event payload as Object");
            }
        }
        return payload;
    }

    @JsonIgnore
    public String getJsonPayload() {
        String json;
        try {
            json = MAPPER.writeValueAsString(getPayload());
        } catch (JsonProcessingException e) {
            logger.error("could not write payload to json");
            // Serialization failures produce an empty string instead of an exception, which keeps
            // toString usable.
            json = "";
        }
        return json;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

    @Override
    public String toString(){
        try {
            String reString = "Event Id: ";
            reString+=getId() == null?"null": getId();
            reString+=" timestamp: ";
            reString+=getTimestamp() == null?"null": getTimestamp();
            reString+=" owner: ";
            reString+=getOwner() == null?"null": getOwner();
            reString+=" payload: ";
            reString+=getJsonPayload() == null?"null": getJsonPayload();
            return reString;
        } catch (Throwable e) {
            logger.error(e.getMessage(), e);
            return "";
        }
    }
}
