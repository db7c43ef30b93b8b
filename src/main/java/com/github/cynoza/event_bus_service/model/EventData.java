/*
 * Carries one event's source, timestamp, routing key, optional correlation id and payload of type
 * T, and is the type each JSON body is read into. Jackson builds it through the annotated
 * constructor, failing when source, timestamp, routingKey or payload is absent; unknown fields are
 * ignored, and empty values are left out on writing.
 */
package com.github.cynoza.event_bus_service.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Optional;

/**
 * Envelope object for events.
 * Deserialized on receiver side.
 * Uses Generics to specify payload type.
 * @param <T> Payload type.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class EventData<T> {

    private String source;
    private Long timestamp;
    private String routingKey;
    /**
     * Stored as a plain, possibly null String; equality, hashing and JSON output use it directly.
     */
    private String correlationId;
    private T payload;

    /**
     * @param source Source identifier.
     * @param timestamp Event creation timestamp.
     * @param routingKey Routing key used for this event.
     * @param correlationId Optional correlation identifier for logs.
     * @param payload Object with event data. Must be serializable by Jackson.
     */
    @JsonCreator
    public EventData(@JsonProperty(value = "source", required = true) String source,
                     @JsonProperty(value = "timestamp", required = true) Long timestamp,
                     @JsonProperty(value = "routingKey", required = true) String routingKey,
                     @JsonProperty(value = "correlationId", required = false) String correlationId,
                     @JsonProperty(value = "payload", required = true) T payload) {
        // Fields are stored as given with no checks; only Jackson enforces the required ones.
        this.source = source;
        this.timestamp = timestamp;
        this.routingKey = routingKey;
        this.correlationId = correlationId;
        this.payload = payload;
    }

    public String getSource() {
        return source;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public String getRoutingKey() {
        return routingKey;
    }

    /**
     * Hidden from JSON so no Optional is written; a null id gives Optional.empty().
     */
    @JsonIgnore
    public Optional<String> getCorrelationId() {
        return Optional.ofNullable(correlationId);
    }

    /**
     * Private, yet Jackson writes the id from it under correlationId; a null or empty id is
     * skipped through NON_EMPTY.
     */
    @JsonProperty("correlationId")
    private String getRealCorrelationId() {
        return correlationId;
    }

    public T getPayload() {
        return payload;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EventData)) return false;
        EventData eventData = (EventData) o;
        // All five fields count, so payloads are compared with their own equals.
        return Objects.equal(source, eventData.source) &&
                Objects.equal(timestamp, eventData.timestamp) &&
                Objects.equal(routingKey, eventData.routingKey) &&
                Objects.equal(correlationId, eventData.correlationId) &&
                Objects.equal(payload, eventData.payload);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields equals compares, keeping the two consistent.
        return Objects.hashCode(source, timestamp, routingKey, correlationId, payload);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("source", source)
                .add("timestamp", timestamp)
                .add("routingKey", routingKey)
                .add("correlationId", correlationId)
                .add("payload", payload)
                .toString();
    }
}
