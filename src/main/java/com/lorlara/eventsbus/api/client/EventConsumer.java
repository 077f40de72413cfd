package com.lorlara.eventsbus.api.client;

import com.lorlara.eventsbus.api.client.exception.ConsumerSubscriptionException;
import com.lorlara.eventsbus.api.client.util.jsonevent.EventHandler;

import java.util.Map;

/**
 * Contract for subscribing event handlers to topics on an event bus. Consumption is asynchronous,
 * so subscribe returns before any event is handled.
 */
public interface EventConsumer {
	
	   /**
     * Requests the <code>EventConsumer</code> to asynchronously start consuming an event bus using given
     * <code>eventHandlers</code>.
     *
     * @param eventHandlers a map whose keys are <code>String</code> instances containing event topics, 
     * and values are <code>EventHandler</code> objects that define how events arriving at a topic
     * should be handled
     * 
     * @throws ConsumerSubscriptionException when a issue occurs in creating the thread pool for consuming the events for subscribing topics
     * or in creating the message streams
     */
	
	void subscribe(Map<String, EventHandler> eventHandlers) throws ConsumerSubscriptionException;
	
	/**
	 * Shuts down the consumer of the event bus, including the threads that are consuming events.
	 */
	void shutdown();

}
