package com.github.cynoza.event_bus_service.handlers;

import com.github.cynoza.event_bus_service.model.EventData;

/**
 * Interface to define user-defined functions to run on incoming message of expected type.
 * @param <T> Expected payload object type.
 */
public interface EventHandler<T> {

    /**
     * RabbitMqMainConsumer calls this asynchronously; it ignores the result and only logs thrown
     * exceptions.
     */
    Boolean onEvent(EventData<T> event);

}
