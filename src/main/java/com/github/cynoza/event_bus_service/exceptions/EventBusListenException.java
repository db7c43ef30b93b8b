/*
 * Subtype of EventBusException with three constructors forwarding a message, a cause, or both to
 * the parent unchanged.
 */
package com.github.cynoza.event_bus_service.exceptions;

public class EventBusListenException extends EventBusException {
    public EventBusListenException(String message) {
        super(message);
    }

    public EventBusListenException(String message, Throwable cause) {
        super(message, cause);
    }

    public EventBusListenException(Throwable cause) {
        super(cause);
    }
}
