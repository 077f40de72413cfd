package com.lorlara.eventsbus.api.client.util;

import com.lorlara.eventsbus.api.client.exception.EmptyEventException;
import com.lorlara.eventsbus.api.client.exception.EncodingEventException;
import com.lorlara.eventsbus.api.client.util.jsonevent.Event;
import com.lorlara.eventsbus.api.client.util.serializer.EventDecoder;
import com.lorlara.eventsbus.api.client.util.serializer.EventEncoder;
import com.rabbitmq.client.Channel;

import java.util.List;
import java.util.Map;

/**
 * This class contains helper methods to ease the development.
 */
public class Helper {

    /**
     * One encoder and one decoder are shared by every producer and consumer in the process.
     */
    private final static EventDecoder eventDecoder = new EventDecoder(null);
    private final static EventEncoder eventEncoder = new EventEncoder(null);

    /**
     * Decodes bytes to Event.
     *
     * @param body the bytes
     * @return the Event instance
     */
    public static Event decodeEvent(byte[] body) {
        return eventDecoder.fromBytes(body);
    }

    /**
     * Wraps the payload in an Event and encodes it to bytes
     *
     * @param payload the payload
     * @param owner the owner of the event
     * @return the encoded bytes
     * @throws EmptyEventException enter event message is empty
     * @throws EncodingEventException can not encode event
     */
    public static byte[] encodeEvent(Object payload, String owner) throws EmptyEventException, EncodingEventException {
        if (payload == null) {
            throw new EmptyEventException("Empty Event");
        }
        Event msg = new Event(payload, owner);
        byte[] body = eventEncoder.toBytes(msg);
        // An empty byte array from the encoder is treated as a failed encoding. The message
        // includes the payload's toString.
        if (body.length == 0 ) {
            throw new EncodingEventException("Error in encoding payload "+payload.toString());
        }

        return body;
    }

    /**
     * Checks the parameter is not null
     *
     * @param param parameter
     * @param paramName the name of the param
     */
    public static void checkNotNull(Object param, String paramName) {
        if (param == null) {
            throw new IllegalArgumentException("The parameter: " + paramName + " should not be null.");
        }
    }

    /**
     * Checks the parameter is not empty
     *
     * @param param parameter
     * @param paramName the name of the param
     */
    public static void checkNotEmpty(String param, String paramName) {
        checkNotNull(param, paramName);
        // Whitespace-only strings count as empty: "  " trims to length 0 and is rejected.
        if (param.trim().length() == 0) {
            throw new IllegalArgumentException("The parameter:" + paramName + " should not be empty string.");
        }
    }

    /**
     * Checks if the list should have at least minSize elements
     *
     * @param param the list argument to check
     * @param minSize the minSize
     * @param paramName the name of the param
     */
    public static <T> void checkListSize(List<T> param, int minSize, String paramName) {
        checkNotNull(param, paramName);

        // minSize is inclusive, so a list with exactly minSize elements passes.
        if (param.size() < minSize) {
            throw new IllegalArgumentException("The parameter:" + paramName + " should at least have " + minSize + " elements");
        }
    }

    /**
     * Checks if the map should have have no empty key and no null value
     *
     * @param param the map argument to check
     * @param paramName the name of the param
     */
    public static <T> void checkMap(Map<String, T> param, String paramName) {
        checkNotNull(param, paramName);

        // Stops at the first bad entry. Keys must be non-blank and values non-null.
        for (Map.Entry<String, T> entry : param.entrySet()) {
            checkNotEmpty(entry.getKey(), paramName + "'s key");
            checkNotNull(entry.getValue(), paramName + "'s value");
        }
    }

    /**
     * Closes the channel quietly, ignoring any failure.
     *
     * @param channel the channel, may be null
     */
    public static void close(Channel channel) {
        // Null is accepted so callers can close in finally without knowing whether creation
        // succeeded. Close errors are swallowed so they cannot replace an exception already in
        // flight.
        if (channel != null) {
            try {
                channel.close();
            } catch (Exception ignore) {
                
            }
        }
    }
}
