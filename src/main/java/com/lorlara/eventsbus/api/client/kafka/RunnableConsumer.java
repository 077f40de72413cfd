package com.lorlara.eventsbus.api.client.kafka;

import com.lorlara.eventsbus.api.client.util.jsonevent.Event;
import com.lorlara.eventsbus.api.client.util.jsonevent.EventHandler;
import com.lorlara.eventsbus.api.client.util.serializer.EventDecoder;

import kafka.consumer.ConsumerIterator;
import kafka.consumer.KafkaStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task run on a consumer thread, processing the messages coming from one kafka stream.
 */
public class RunnableConsumer implements Runnable {

    /**
     * Logger for this class
     */
    private static final Logger logger = LoggerFactory.getLogger(RunnableConsumer.class);

    /**
     * KafkaStream
     */
    private KafkaStream stream;

    /**
     * Thread Number
     */
    private int threadNumber;

    /**
     * Event Handler
     */
    private EventHandler handler;

    /**
     * Constructor
     * 
     * @param stream
     * @param threadNumber
     * @param handler
     */
    public RunnableConsumer(KafkaStream stream, int threadNumber, EventHandler handler) {
        super();
        this.threadNumber = threadNumber;
        this.stream = stream;
        this.handler = handler;
    }

    /**
     * Continuously do the necessary processing for the messages that are streamed from kafka
     */
    public void run() {

        // Running Infinite Loop
        try {
            logger.info("Consumer: Running thread " + threadNumber);

            // hasNext blocks until a message arrives or the stream ends, which happens when the
            // connector shuts down.
            ConsumerIterator<byte[], byte[]> it = stream.iterator();

            while (it.hasNext()) {
                try {
                    logger.info("Consumer: [" + threadNumber + "] Event From Kafka Received ");

                    EventDecoder decoder = new EventDecoder(null);
                    Event event = decoder.fromBytes(it.next().message());

                    // A null result means the message could not be decoded. It is skipped, and the
                    // loop goes on to the next message.
                    if (event == null) {
                        logger.error("Consumer: [" + threadNumber + "] Error in decoding Event");
                        continue;
                    }
                    logger.info("Consumer: [" + threadNumber + "] Event Received " + event.toString());
                    // process messages
                    handler.handleEvent(event);
                } catch (Exception ex) {
                    // Catching per message keeps one bad event or handler failure from ending the
                    // thread. The failed message is not retried.
                    logger.error("Consumer thread error: " + ex.getMessage(), ex);
                }
            }

            // Reached only when hasNext returns false, as after KafkaEventConsumer.shutdown().
            logger.error("Consumer Shutting down Thread: " + threadNumber);
        } catch (Exception e) {
            // Failures outside the per-message block, such as in creating the iterator or in
            // hasNext, end this task.
            logger.error("Consumer Exception: " + e.getMessage() + e.getStackTrace());
        }
    }
}
