/*
 * Subtype of EventBusException; each constructor hands its message, cause, or both straight to the
 * parent constructor.
 */
package com.github.cynoza.event_bus_service.exceptions;

public class EventBusPublishException extends EventBusException {
    public EventBusPublishException(String message) {
        super(message);
    }

    public EventBusPublishException(String message, Throwable cause) {
        super(message, cause);
    }

    public EventBusPublishException(Throwable cause) {
        super(cause);
    }
}
