/*
 * Thrown by the consumer when a message body cannot be read as EventData; constructors pass
 * message and cause to EventBusEventException.
 */
package com.github.cynoza.event_bus_service.exceptions;

public class EventBusEventConversionException extends EventBusEventException {
    public EventBusEventConversionException(String message) {
        super(message);
    }

    public EventBusEventConversionException(String message, Throwable cause) {
        super(message, cause);
    }

    public EventBusEventConversionException(Throwable cause) {
        super(cause);
    }
}
