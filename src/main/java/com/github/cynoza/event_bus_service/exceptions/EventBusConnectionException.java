/*
 * Subtype of EventBusException; its three constructors pass a message, message and cause, or cause
 * straight to the parent.
 */
package com.github.cynoza.event_bus_service.exceptions;

public class EventBusConnectionException extends EventBusException {
    public EventBusConnectionException(String message) {
        super(message);
    }

    public EventBusConnectionException(String message, Throwable cause) {
        super(message, cause);
    }

    public EventBusConnectionException(Throwable cause) {
        super(cause);
    }
}
