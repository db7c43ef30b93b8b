/*
 * Subtype of EventBusException whose three constructors forward a message, a message with cause,
 * or a cause unchanged.
 */
package com.github.cynoza.event_bus_service.exceptions;

public class EventBusResourceException extends EventBusException {
    public EventBusResourceException(String message) {
        super(message);
    }

    public EventBusResourceException(String message, Throwable cause) {
        super(message, cause);
    }

    public EventBusResourceException(Throwable cause) {
        super(cause);
    }
}
