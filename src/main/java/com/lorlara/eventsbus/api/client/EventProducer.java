package com.lorlara.eventsbus.api.client;

import com.lorlara.eventsbus.api.client.exception.EmptyEventException;
import com.lorlara.eventsbus.api.client.exception.EncodingEventException;
import com.lorlara.eventsbus.api.client.exception.ProducerPublishingException;

/**
 * Contract for publishing payloads to a topic of an event bus. CompositeEventProducer fans one
 * call out to several implementations, and close() ends use of an instance.
 */
public interface EventProducer {
	
   /**
     * Publishes given <code>payload</code> in the specified <code>topic</code> of the event bus.
     *
     * @param topic name of the topic
     * @param payload event data
     *
     * @throws EmptyEventException if <code>payload</code> is <code>null</code>
     * @throws ProducerPublishingException when an issue occurs in the assumptions meant for publishing in Kafka
     * @throws EncodingEventException when an error is encountered encoding the event to be published on Kafka
     * 
     */
   void publish(String topic, Object payload) throws EmptyEventException, EncodingEventException, ProducerPublishingException;
   
   /**
    * Stops the <code>EventProducer</code> instance.
    * After calling <code>close()</code> the object should no longer be used - the effects
    * on doing so are undefined.
    */
   void close();

}
