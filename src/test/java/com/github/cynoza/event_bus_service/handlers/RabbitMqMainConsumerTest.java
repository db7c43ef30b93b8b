/*
 * Drives RabbitMqMainConsumer directly through handleDelivery, with no broker and a null channel.
 * The tests check which topic patterns receive which routing keys, and that a body without a
 * source field fails conversion. Dispatch is checked by polling a concurrent set, which suggests
 * handlers may run on other threads.
 */
package com.github.cynoza.event_bus_service.handlers;

import com.fasterxml.jackson.databind.JsonNode;
import com.github.cynoza.event_bus_service.exceptions.EventBusEventConversionException;
import com.github.cynoza.event_bus_service.model.RegisteredHandler;
import com.rabbitmq.client.Envelope;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.jupiter.api.Assertions.*;

class RabbitMqMainConsumerTest {

    private static void deliver(RabbitMqMainConsumer consumer, String routingKey, String body) throws Exception {
        // The envelope carries delivery tag 1, no redelivery and the routing key; the message
        // properties are null.
        consumer.handleDelivery("tag", new Envelope(1, false, "exchange", routingKey), null, body.getBytes(StandardCharsets.UTF_8));
    }

    private static String event(String routingKey) {
        // A minimal event body whose routing key matches the one in the envelope.
        return String.format("{\"source\":\"app@host\",\"timestamp\":1,\"routingKey\":\"%s\",\"payload\":\"p\"}", routingKey);
    }

    @Test
    void dispatchesOnlyToHandlersWhosePatternMatches() throws Exception {
        Set<String> calls = ConcurrentHashMap.newKeySet();
        Set<RegisteredHandler> handlers = new HashSet<>();
        List<String> patterns = Arrays.asList("x.#", "a.#.d", "a.*.c", "a.b", "a.#");
        for (String pattern : patterns) {
            // Each call records which pattern received which key, so a wrong or extra match shows
            // up in the final comparison.
            EventHandler<JsonNode> handler = event -> calls.add(pattern + " <- " + event.getRoutingKey());
            handlers.add(new RegisteredHandler(pattern, handler, false, JsonNode.class));
        }
        RabbitMqMainConsumer consumer = new RabbitMqMainConsumer(null, handlers);
        for (String key : Arrays.asList("a.b", "a.b.c", "a.b.c.d", "a.b.c.d.e", "a")) {
            deliver(consumer, key, event(key));
        }

        // Expected: * stands for exactly one word, so a.*.c gets only a.b.c. a.#.d gets a.b.c.d
        // but not a.b.c.d.e. a.# gets every key with words after a, but not a itself. x.# gets
        // nothing.
        Set<String> expected = new HashSet<>(Arrays.asList(
                "a.#.d <- a.b.c.d",
                "a.*.c <- a.b.c",
                "a.b <- a.b",
                "a.# <- a.b", "a.# <- a.b.c", "a.# <- a.b.c.d", "a.# <- a.b.c.d.e"));
        // Waits at most 100 × 100 ms = 10 s for all expected calls. The extra 300 ms lets any
        // unexpected call land before the exact comparison.
        for (int i = 0; i < 100 && !calls.containsAll(expected); i++) Thread.sleep(100);
        Thread.sleep(300);
        assertEquals(expected, calls);
    }

    @Test
    void bodyWithoutSourceFailsConversion() {
        EventHandler<JsonNode> handler = event -> true;
        RabbitMqMainConsumer consumer = new RabbitMqMainConsumer(null,
                Collections.singleton(new RegisteredHandler("a.b", handler, false, JsonNode.class)));
        // The missing source makes handleDelivery itself throw, before any handler is called.
        assertThrows(EventBusEventConversionException.class,
                () -> deliver(consumer, "a.b", "{\"timestamp\":1,\"routingKey\":\"a.b\",\"payload\":\"p\"}"));
    }
}
