package com.lorlara.eventsbus.api.client;

import com.lorlara.eventsbus.api.client.util.Helper;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decorates <code>EventProducer</code>, allowing events to be published in several event buses, one after another.
 *
 */
public class CompositeEventProducer implements EventProducer {

    /**
     * Defines the minimum number of child <code>eventProducers</code> to be given at construction
     * time.
     */
    private static final int MIN_CHILD_EVENT_PRODUCERS = 2;

    /**
     * The logger for this class.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(CompositeEventProducer.class);

    /**
     * Event producers.
     */
    private final List<EventProducer> eventProducers;

    /**
     * Constructs a composited producer, using given child <code>eventProducers</code>.
     * The list is checked to hold at least <code>MIN_CHILD_EVENT_PRODUCERS</code> elements.
     *
     * @param eventProducers child event producers
     */
    public CompositeEventProducer(List<EventProducer> eventProducers) {
        // The size rule is enforced by Helper.checkListSize before the list is stored, so an
        // instance never holds fewer than MIN_CHILD_EVENT_PRODUCERS children.
        Helper.checkListSize(eventProducers, MIN_CHILD_EVENT_PRODUCERS, "eventProducers");
        // The caller's list is kept by reference, not copied, so later changes to that list change
        // which producers receive events.
        this.eventProducers = eventProducers;
    }

    /**
     * Publishes given <code>payload</code> using the child producers individually. If any producer fails, an error
     * is logged and execution continues with the next element.
     *
     * @param topic name of the topic
     * @param payload event data
     */
    @Override
    public void publish(String topic, Object payload) {
        // Producers are called in list order. A failing child never stops the others, and the
        // caller never sees its exception.
        for (EventProducer producer : eventProducers) {
            try {
                producer.publish(topic, payload);
            } catch (Exception ex) {
                // Only Exception is caught here; an Error thrown by a child ends the loop and
                // propagates.
                LOGGER.error(ex.getMessage(), ex);
            }
        }
    }

    /**
     * Closes all child producers individually, logging errors and continuing with the next element.
     * Further attempts to use these instances after this method has been called will result in undefined behavior.
     */
    @Override
    public void close() {
        // Every child is closed even if an earlier one fails.
        for (EventProducer producer : eventProducers) {
            try {
                producer.close();
            } catch (Exception ex) {
                LOGGER.error(ex.getMessage(), ex);
            }
        }
    }
}
