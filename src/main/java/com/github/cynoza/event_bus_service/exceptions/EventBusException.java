package com.github.cynoza.event_bus_service.exceptions;

/**
 * Unchecked base of every exception the event bus throws.
 */
public class EventBusException extends RuntimeException {
    public EventBusException(String message) {
        super(message);
    }

    public EventBusException(String message, Throwable cause) {
        super(message, cause);
    }

    public EventBusException(Throwable cause) {
        super(cause);
    }
}
