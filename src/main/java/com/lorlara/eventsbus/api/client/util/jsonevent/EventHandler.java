package com.lorlara.eventsbus.api.client.util.jsonevent;

/**
 * Functional interface to handle events
 */
public interface EventHandler {

    /**
     * Process the event.
     *
     * @param event the event
     */
    public void handleEvent(Event event);
}
