/*
 * Subtype of EventBusException and parent of the conversion exception; constructors forward
 * message, cause or both unchanged.
 */
package com.github.cynoza.event_bus_service.exceptions;

public class EventBusEventException extends EventBusException {
    public EventBusEventException(String message) {
        super(message);
    }

    public EventBusEventException(String message, Throwable cause) {
        super(message, cause);
    }

    public EventBusEventException(Throwable cause) {
        super(cause);
    }
}
