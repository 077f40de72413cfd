package com.lorlara.eventsbus.api.client.exception;

/**
 * Reports an error in decoding an event.
 * It should be thrown
 * when a issue occurs in decoding of a message published by the producer.
 * 
 */
public class DecodingEventException extends Exception {
	
	/**
	 * Creates a new instance of this class with <code>null</code> detailed message and cause.
     */
	public DecodingEventException() {
        // Checked exception (extends Exception). A caller that declares it must catch or rethrow
        // it.
        super();
    }
	
    /**
     * Creates a new instance of this class with the specified detailed message, cause,
     * suppression enabled or disabled, and writable stack trace enabled or disabled.
     *
     * @param message the detailed message.
     * @param cause the cause.
     * @param enableSuppression whether or not suppression is enabled or disabled.
     * @param writableStackTrace whether or not the stack trace should be writable.
     */
    public DecodingEventException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        // With writableStackTrace false the stack trace stays empty; with enableSuppression false
        // addSuppressed has no effect.
        super(message, cause, enableSuppression, writableStackTrace);
    }

    /**
     * Creates a new instance of this class with the specified detailed message and cause.
     *
     * @param message the detailed message.
     * @param cause the cause.
     */
    public DecodingEventException(String message, Throwable cause) {
        // The cause is kept apart from the message, so getMessage returns only the message given
        // here.
        super(message, cause);
    }

    /**
     * Creates a new instance of this class with the specified detailed message.
     *
     * @param message the detailed message.
     */
    public DecodingEventException(String message) {
        super(message);
    }

    /**
     * Creates a new instance of this class with the specified cause.
     *
     * @param cause the cause.
     */
    public DecodingEventException(Throwable cause) {
        // With only a cause, the message becomes cause.toString(), or null when the cause is null.
        super(cause);
    }

}
