/*
 * Holds the MDC key the consumer uses for event correlation ids.
 */
package com.github.cynoza.event_bus_service;

public class constants {
    public static final String CID_MDC_ATTRIBUTE = "correlationId";
}
