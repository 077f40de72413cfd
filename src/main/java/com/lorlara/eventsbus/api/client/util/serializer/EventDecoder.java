/*
 * Kafka decoder that turns message bytes into the JSON-model Event. It first parses the bytes as
 * JSON with a shared Jackson mapper. If that fails, it reads them as a Java-serialized legacy
 * event and wraps that in the new Event type. The legacy path resolves only classes whose names
 * isPermittedClass accepts, and its failures end in a null return rather than an exception.
 */
package com.lorlara.eventsbus.api.client.util.serializer;

import com.lorlara.eventsbus.api.client.util.jsonevent.Event;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

import kafka.serializer.Decoder;
import kafka.utils.VerifiableProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventDecoder implements Decoder<Event> {
	private final static Logger logger = LoggerFactory.getLogger(EventDecoder.class);
	private static final ObjectMapper MAPPER = new ObjectMapper();

	public EventDecoder(VerifiableProperties verifiableProperties) {
		/* The properties are not used. */
	}

	@Override
	public Event fromBytes(
			byte[] bytes) {
		logger.info("Decoder: " + bytes.toString());
		/**** First try to read event as JSON ****/
		try {
			Event event = MAPPER.readValue(bytes, Event.class);
			logger.info("Decoder: Event Decoded " + event.toString());
			return event;
		} catch (IOException e1) {
			try {
				logger.info("Legacy v0 event");
				ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
				ObjectInputStream in = new ObjectInputStream(bis) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc)
							throws IOException, ClassNotFoundException {
						// A rejected class raises InvalidClassException, which the IOException
						// handler below turns into a null result.
						if (!isPermittedClass(desc.getName())) {
							throw new InvalidClassException(desc.getName(),
									"Unsupported class in legacy event");
						}
						return super.resolveClass(desc);
					}
				};
				com.lorlara.eventsbus.api.client.util.event.Event event = 
						(com.lorlara.eventsbus.api.client.util.event.Event) in.readObject();
				return new Event( event);
			} catch (IOException e2) {
				logger.error("Exception " + e2.getMessage());
				logger.error("stack trace" + e2.getStackTrace());
			}catch (ClassNotFoundException e2) {
				logger.error("Exception Class not found" + e2.getMessage());
			}
			return null;
		}				
	}

	private static boolean isPermittedClass(String name) {
		String n = name;
		// Array class names are unwrapped: "[[I" reduces to "I" and is accepted as a primitive
		// array, while "[Ljava.lang.String;" reduces to "java.lang.String" for the prefix check.
		if (n.startsWith("[")) {
			while (n.startsWith("[")) {
				n = n.substring(1);
			}
			if (n.length() == 1) {
				return true;
			}
			if (n.startsWith("L") && n.endsWith(";")) {
				n = n.substring(1, n.length() - 1);
			}
		}
		return n.startsWith("java.lang.") || n.startsWith("java.util.")
				|| n.startsWith("java.math.") || n.startsWith("java.time.")
				|| n.startsWith("com.lorlara.eventsbus.");
	}
}
