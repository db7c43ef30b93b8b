package com.github.cynoza.event_bus_service.services;

import com.github.cynoza.event_bus_service.handlers.EventHandler;
import com.github.cynoza.event_bus_service.model.RegisteredHandler;

/**
 * Publish/subscribe facade over a message broker. Handlers are collected by the registerHandler
 * overloads and only start receiving messages once listen() is called. Overloads without isPrivate
 * use the queue shared by all instances, and overloads without payloadClass deliver JsonNode
 * payloads. Publishing needs no prior listen().
 */
public interface EventBus {

    /**
     * Registers new EventHandler to listen for messages with specified routingKey.
     * Registered handler will consume messages from the queue shared by all instances of the application.
     * Handler will expect that message payload is in JsonNode format.
     *
     * @param routingKey   routing key on which given handler will listen for messages from.
     * @param eventHandler eventHandler which will process registered messages.
     */
    void registerHandler(String routingKey, EventHandler eventHandler);

    /**
     * Registers new EventHandler to listen for messages with specified routingKey.
     * Handler will expect that message payload is in JsonNode format.
     *
     * @param routingKey   routing key on which given handler will listen for messages from.
     * @param eventHandler eventHandler which will process registered messages.
     * @param isPrivate    When set to true, handler will consume messages from a queue exclusive
     *                     to current instance of application. When set to false, handler will consume
     *                     messages from the queue shared by all instances of the application.
     */
    void registerHandler(String routingKey, EventHandler eventHandler, boolean isPrivate);

    /**
     * Registers new EventHandler to listen for messages with specified routingKey.
     * Registered handler will consume messages from the queue shared by all instances of the application.
     *
     * @param routingKey   routing key on which given handler will listen for messages from.
     * @param eventHandler eventHandler which will process registered messages.
     * @param payloadClass payload of registered messages will be converted to this class.
     */
    void registerHandler(String routingKey, EventHandler eventHandler, Class payloadClass);

    /**
     * Registers new EventHandler to listen for messages with specified routingKey.
     *
     * @param routingKey   routing key on which given handler will listen for messages from.
     * @param eventHandler eventHandler which will process registered messages.
     * @param isPrivate    When set to true, handler will consume messages from a queue exclusive
     *                     to current instance of application. When set to false, handler will consume
     *                     messages from the queue shared by all instances of the application.
     * @param payloadClass payload of registered messages will be converted to this class.
     */
    void registerHandler(String routingKey, EventHandler eventHandler, boolean isPrivate, Class payloadClass);

    /**
     * Removes a previously registered handler, described by the RegisteredHandler value holding
     * its routing key, handler, privacy flag and payload class. The argument is matched by
     * RegisteredHandler equality, not by identity of the EventHandler alone, so it must describe
     * the registration exactly. Removing a handler that is not registered leaves the registry
     * unchanged.
     */
    void unregisterHandler(RegisteredHandler registeredHandler);

    /**
     * Publish event with given data payload to event bus
     *
     * @param routingKey routingKey with which queue payload will be sent. Name of exchange
     *                   will be selected based on configuration.
     * @param message    Data payload with will be send to recipients registered for given routing key
     */
    <T> void publishMessage(String routingKey, T message);

    /**
     * Publish event with given data payload to event bus
     *
     * @param routingKey    routingKey with which queue payload will be sent. Name of exchange
     *                      will be selected based on configuration.
     * @param message       Data payload with will be send to recipients registered for given routing key
     * @param correlationId ID which groups all messages published during processing same event.
     *                      Helps trace calls among system.
     */
    <T> void publishMessage(String routingKey, T message, String correlationId);


    /**
     * Start listening for messages
     */
    void listen();
}
