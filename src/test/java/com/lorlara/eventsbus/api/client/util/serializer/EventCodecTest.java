/*
 * Round-trips events through EventEncoder and EventDecoder. A current Event must decode as version
 * 1 with every field intact, non-ASCII text included. A Java-serialized legacy event must decode
 * as version 0, with its JSON payload parsed into a map. Bytes that are neither, or a serialized
 * object from outside the permitted packages, must decode to null rather than throw.
 */
package com.lorlara.eventsbus.api.client.util.serializer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lorlara.eventsbus.api.client.util.jsonevent.Event;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Collections;

import org.junit.Test;

/**
 * Encodes and decodes events, current and legacy.
 */
public class EventCodecTest {

    private final EventEncoder encoder = new EventEncoder(null);
    private final EventDecoder decoder = new EventDecoder(null);

    @Test
    public void eventSurvivesEncodeAndDecode() {
        // Non-ASCII text, encoded under the tests' non-UTF-8 default charset (see pom.xml).
        Event event = new Event(Collections.singletonMap("key", "caf\u00e9"), "owner");

        // The same encoder and decoder pair is used both ways, so this only shows that they agree
        // with each other.
        Event decoded = decoder.fromBytes(encoder.toBytes(event));

        assertEquals(1, decoded.getVersion());
        assertEquals(event.getId(), decoded.getId());
        assertEquals(event.getTimestamp(), decoded.getTimestamp());
        assertEquals("owner", decoded.getOwner());
        assertEquals(Collections.singletonMap("key", "caf\u00e9"), decoded.getPayload());
    }

    @Test
    public void legacyEventDecodesToVersionZeroWithItsJsonPayloadParsed() throws IOException {
        // The legacy class is fully qualified because its simple name clashes with the imported
        // jsonevent Event.
        byte[] bytes = serialize(new com.lorlara.eventsbus.api.client.util.event.Event(
                "legacy-id", "2017-04-16 12:00:00.0", "legacy-owner", "{\"key\":\"value\"}"));

        Event decoded = decoder.fromBytes(bytes);

        assertEquals(0, decoded.getVersion());
        assertEquals("legacy-id", decoded.getId());
        assertEquals("2017-04-16 12:00:00.0", decoded.getTimestamp());
        assertEquals("legacy-owner", decoded.getOwner());
        assertEquals(Collections.singletonMap("key", "value"), decoded.getPayload());
    }

    @Test
    public void bytesThatAreNoEventAndObjectsOutsideThePermittedPackagesDecodeToNull() throws IOException {
        // These bytes are neither JSON nor a serialization stream, and are expected to yield null.
        assertNull(decoder.fromBytes("neither JSON nor serialized".getBytes()));
        // java.io.File is serializable but lies outside the permitted packages, so it is expected
        // to decode to null as well.
        assertNull(decoder.fromBytes(serialize(new File("outside"))));
    }

    private static byte[] serialize(Object object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // try-with-resources closes the ObjectOutputStream before toByteArray, which flushes its
        // buffered block data; without that, the bytes could be incomplete.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        return bytes.toByteArray();
    }
}
