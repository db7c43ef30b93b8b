/*
 * Pairs a routing-key pattern with the EventHandler to run, a private flag and the payload class.
 * The consumer matches the pattern against delivery routing keys and reads bodies into EventData
 * of that class; value equality over all four fields lets a set hold each distinct registration
 * once.
 */
package com.github.cynoza.event_bus_service.model;

import com.github.cynoza.event_bus_service.handlers.EventHandler;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

public class RegisteredHandler {

    private final String routingKey;
    private final EventHandler eventHandler;
    private final Boolean isPrivate;
    /**
     * Raw Class so handlers of any payload type share one set; the consumer gives it to Jackson as
     * the payload type.
     */
    private final Class handlerGenericClass;

    public RegisteredHandler(String routingKey, EventHandler eventHandler, Boolean isPrivate, Class handlerGenericClass) {
        this.routingKey = routingKey;
        this.eventHandler = eventHandler;
        this.isPrivate = isPrivate;
        this.handlerGenericClass = handlerGenericClass;
    }

    public String getRoutingKey() {
        return routingKey;
    }

    public EventHandler getEventHandler() {
        return eventHandler;
    }

    public Boolean isPrivate() {
        return isPrivate;
    }

    public Class getHandlerGenericClass() {
        return handlerGenericClass;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RegisteredHandler)) return false;
        RegisteredHandler handler = (RegisteredHandler) o;
        // The handler is compared by its own equals, so one handler registered twice with
        // identical fields counts once.
        return Objects.equal(routingKey, handler.routingKey) &&
                Objects.equal(eventHandler, handler.eventHandler) &&
                Objects.equal(isPrivate, handler.isPrivate) &&
                Objects.equal(handlerGenericClass, handler.handlerGenericClass);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(routingKey, eventHandler, isPrivate, handlerGenericClass);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("routingKey", routingKey)
                .add("eventHandler", eventHandler)
                .add("isPrivate", isPrivate)
                .add("handlerGenericClass", handlerGenericClass)
                .toString();
    }

}
