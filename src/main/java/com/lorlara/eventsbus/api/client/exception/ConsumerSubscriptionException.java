package com.lorlara.eventsbus.api.client.exception;

/**
 * Reports an error when the subscription process of the consumer fails. It should
 * be thrown when a issue occurs in creating the thread pool for consuming the
 * events for subscribing topics or in creating the message streams.
 * 
 */
public class ConsumerSubscriptionException extends Exception {

    /**
     * Creates a new instance of this class with <code>null</code> detailed
     * message and cause.
     */
    public ConsumerSubscriptionException() {
        // This type is checked (it extends Exception), so every caller of EventConsumer.subscribe
        // must handle or declare it.
        super();
    }

    /**
     * Creates a new instance of this class with the specified detailed message,
     * cause, suppression enabled or disabled, and writable stack trace enabled
     * or disabled.
     * 
     * @param message the detailed message.
     * @param cause the cause.
     * @param enableSuppression whether or not suppression is enabled or
     *        disabled.
     * @param writableStackTrace whether or not the stack trace should be
     *        writable.
     */
    public ConsumerSubscriptionException(String message, Throwable cause, boolean enableSuppression,
            boolean writableStackTrace) {
        // With writableStackTrace false the stack trace stays empty; with enableSuppression false
        // addSuppressed has no effect.
        super(message, cause, enableSuppression, writableStackTrace);
    }

    /**
     * Creates a new instance of this class with the specified detailed message
     * and cause.
     * 
     * @param message the detailed message.
     * @param cause the cause.
     */
    public ConsumerSubscriptionException(String message, Throwable cause) {
        // The cause is kept apart from the message, so getMessage returns only the message given
        // here.
        super(message, cause);
    }

    /**
     * Creates a new instance of this class with the specified detailed message.
     * 
     * @param message the detailed message.
     */
    public ConsumerSubscriptionException(String message) {
        super(message);
    }

    /**
     * Creates a new instance of this class with the specified cause.
     * 
     * @param cause the cause.
     */
    public ConsumerSubscriptionException(Throwable cause) {
        // With only a cause, the message becomes cause.toString(), or null when the cause is null.
        super(cause);
    }
}
