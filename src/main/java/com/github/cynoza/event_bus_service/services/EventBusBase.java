/*
 * Holds the set of registered handlers that subclasses read when they start listening. The three
 * shorter registerHandler overloads fill in defaults (shared queue, JsonNode payload) and all end
 * in the four-argument one, which stores a RegisteredHandler.
 */
package com.github.cynoza.event_bus_service.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.github.cynoza.event_bus_service.handlers.EventHandler;
import com.github.cynoza.event_bus_service.model.RegisteredHandler;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class EventBusBase implements EventBus {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * EventBusRabbitMqImpl.listen binds one routing key per entry at the time it runs, so entries
     * added afterwards get no queue binding.
     */
    protected Set<RegisteredHandler> handlers = new HashSet<>();

    @Override
    public void registerHandler(String routingKey, EventHandler eventHandler) {
        registerHandler(routingKey, eventHandler, false);
    }

    @Override
    public void registerHandler(String routingKey, EventHandler eventHandler, boolean isPrivate) {
        registerHandler(routingKey, eventHandler, isPrivate, JsonNode.class);
    }

    @Override
    public void registerHandler(String routingKey, EventHandler eventHandler, Class payloadClass) {
        registerHandler(routingKey, eventHandler, false, payloadClass);
    }

    @Override
    public void registerHandler(String routingKey, EventHandler eventHandler, boolean isPrivate, Class payloadClass) {
        handlers.add(new RegisteredHandler(routingKey, eventHandler, isPrivate, payloadClass));
        logger.debug("Registered handler {} for routing key {} with payload class {}",
                eventHandler.getClass().getName(), routingKey, payloadClass);
    }

    @Override
    public void unregisterHandler(RegisteredHandler registeredHandler) {
        // Removing an entry that is not in the set does nothing, and any broker binding already
        // made for it stays in place.
        handlers.remove(registeredHandler);
        logger.debug("Handler {} is no longer registered", registeredHandler);
    }
}
