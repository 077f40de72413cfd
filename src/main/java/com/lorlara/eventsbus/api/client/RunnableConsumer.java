package com.lorlara.eventsbus.api.client;

import com.lorlara.eventsbus.api.client.util.jsonevent.Event;
import com.lorlara.eventsbus.api.client.util.jsonevent.EventHandler;
import com.lorlara.eventsbus.api.client.util.serializer.EventDecoder;

import kafka.consumer.ConsumerIterator;
import kafka.consumer.KafkaStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runnable Consumer that will listen on stream and when event arrives will call handleEvent of
 * EventHandler which MUST be implemented by user
 */
public class RunnableConsumer implements Runnable {

  /**
   * logger
   **/
  private static final Logger logger = LoggerFactory.getLogger(RunnableConsumer.class);

  /**
   * Kafka stream of events
   **/
  private KafkaStream stream;
  /**
   * Id of the thread for logging
   **/
  private int threadNumber;
  /**
   * User defined handler
   **/
  private EventHandler handler;

  /**
   * Constructor
   *
   * @param stream events stream from kafka
   * @param threadNumber id of the thread for logging
   * @param handler user defined handler of received events
   */
  public RunnableConsumer(KafkaStream stream, int threadNumber, EventHandler handler) {
    this.threadNumber = threadNumber;
    this.stream = stream;
    this.handler = handler;
  }

  @Override
  /**
   * Listens on stream and calls handler when event is received
   */
  public void run() {
    try {
      logger.info("Consumer: Running thread " + threadNumber);
      ConsumerIterator<byte[], byte[]> it = stream.iterator();
      // hasNext blocks until a message arrives, so the loop ends only when the stream stops.
      while (it.hasNext()) {
        // Failures from a single message are logged here and the loop moves on, so one bad event
        // or handler error never stops this thread.
        try {
          logger.info("Consumer: [" + threadNumber + "] Event From Kafka Received ");
          EventDecoder decoder = new EventDecoder(null);
          Event event = decoder.fromBytes(it.next().message());
          // A null result means the bytes could not be decoded; the event is dropped and the
          // handler is not called.
          if (event == null) {
            logger.error("Consumer: [" + threadNumber
                         + "] Error in decoding Event");
          } else {
            logger.info("Consumer: [" + threadNumber + "] Event Received " + event.toString());
            handler.handleEvent(event);
          }
        } catch (Exception ex) {
          logger.error("Consumer thread error: " + ex.getMessage(), ex);
        }


      }
      logger.error("Consumer Shutting down Thread: " + threadNumber);
    } catch (Exception e) {
      // Errors thrown by the iterator itself land here and end the thread.
      logger
          .error("Consumer Exception: " + e.getMessage(), e);
    }
  }
}
