/*
 * Kafka encoder that writes an Event as UTF-8 JSON text with a shared Jackson mapper, the format
 * EventDecoder tries first.
 */
package com.lorlara.eventsbus.api.client.util.serializer;

import com.lorlara.eventsbus.api.client.util.jsonevent.Event;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import kafka.serializer.Encoder;
import kafka.utils.VerifiableProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventEncoder implements Encoder<Event> {
	private final static Logger logger = LoggerFactory.getLogger(EventEncoder.class);
	private static final ObjectMapper MAPPER = new ObjectMapper();

	public EventEncoder(VerifiableProperties verifiableProperties) {
		/* The properties are not used. */
	}

	@Override
	public byte[] toBytes(Event event) {

		if (event==null)  { 
			logger.info ("Event Object is NULL, returning zero bytes");
			// A null event and a serialization failure both produce an empty array, so the result
			// alone does not tell them apart.
			return new byte[0];
		}
		/* Note: No protection is made here for oversized events. */
		try {
			return MAPPER.writeValueAsString(event).getBytes(StandardCharsets.UTF_8);
		} catch (IOException e) {
			logger.error("IOException " + e.getMessage());
			return new byte[0]; /* Returning empty byte[] on error.*/ }
	}
}
