/*
 * Integration tests that run a real bus against a broker. Each test builds a bus from a fresh
 * random application name and registers Recorder handlers. It then calls listen, publishes, and
 * reads what arrived through bounded polls on the recorders' queues. Delivery happens on consumer
 * threads, so every check waits with a timeout instead of asserting right after publishing.
 */
package com.github.cynoza.event_bus_service;

import com.fasterxml.jackson.databind.JsonNode;
import com.github.cynoza.event_bus_service.exceptions.EventBusConnectionException;
import com.github.cynoza.event_bus_service.exceptions.EventBusListenException;
import com.github.cynoza.event_bus_service.handlers.EventHandler;
import com.github.cynoza.event_bus_service.helpers.SystemConfig;
import com.github.cynoza.event_bus_service.model.EventData;
import com.github.cynoza.event_bus_service.model.RegisteredHandler;
import com.github.cynoza.event_bus_service.services.EventBusRabbitMqImpl;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Runs against the RabbitMQ broker on localhost:5672 (guest/guest) that .ci/run starts.
 */
class EventBusRabbitMqImplTest {

    public static class Order {
        public String id;
        public int amount;
    }

    /** A handler that queues every event it gets, for a bounded wait in the test. */
    static class Recorder<T> implements EventHandler<T> {
        final BlockingQueue<EventData<T>> events = new LinkedBlockingQueue<>();
        /**
         * Holds the correlation id that the handler thread's MDC carried under the library's key,
         * so a test can check that it crossed from the publishing thread.
         */
        final BlockingQueue<String> mdcIds = new LinkedBlockingQueue<>();

        @Override
        public Boolean onEvent(EventData<T> event) {
            String cid = MDC.get(constants.CID_MDC_ATTRIBUTE);
            // LinkedBlockingQueue rejects null elements, so a missing MDC value is skipped and
            // leaves the queue empty.
            if (cid != null) mdcIds.add(cid);
            events.add(event);
            return true;
        }

        EventData<T> next() throws InterruptedException {
            // Returns null after ten seconds instead of blocking forever, and the assertion turns
            // that into a test failure.
            EventData<T> event = events.poll(10, TimeUnit.SECONDS);
            assertNotNull(event, "no event within 10 s");
            return event;
        }

        void assertNothingMore() throws InterruptedException {
            // Proves absence only within half a second: a message that arrives later would go
            // unnoticed.
            assertNull(events.poll(500, TimeUnit.MILLISECONDS));
        }
    }

    /**
     * JUnit makes a new instance per test method by default, so each test gets its own name, which
     * is also used as the exchange name.
     */
    private final String applicationName = "test-" + UUID.randomUUID();

    /**
     * Only the host and exchange are set here; any other setting is left to SystemConfig.
     */
    private static SystemConfig config(String exchangeName) {
        Properties props = new Properties();
        props.setProperty("eventbus.host", "localhost");
        props.setProperty("eventbus.exchange.name", exchangeName);
        return new SystemConfig(props);
    }

    /** A fresh application and exchange per bus, so no earlier queue or binding feeds the test. */
    private EventBusRabbitMqImpl newBus() {
        return new EventBusRabbitMqImpl(applicationName, config(applicationName));
    }

    @Test
    void constructionFailsWhenNothingListensOnThePort() throws Exception {
        int freePort;
        // Port 0 lets the system pick a free port, and the socket is closed when the block ends,
        // so nothing listens there when the bus tries to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        Properties props = new Properties();
        props.setProperty("eventbus.host", "localhost");
        props.setProperty("eventbus.port", String.valueOf(freePort));
        // The constructor itself connects, so a refused connection surfaces here as
        // EventBusConnectionException.
        assertThrows(EventBusConnectionException.class, () -> new EventBusRabbitMqImpl(applicationName, new SystemConfig(props)));
    }

    @Test
    void handlersGetTypedJsonAndPrivateMessages() throws Exception {
        EventBusRabbitMqImpl bus = newBus();
        Recorder<Order> orders = new Recorder<>();
        Recorder<JsonNode> audit = new Recorder<>();
        Recorder<JsonNode> own = new Recorder<>();
        bus.registerHandler("orders.*.created", orders, Order.class);
        bus.registerHandler("audit.#", audit);
        // The true flag is the private registration the test name refers to; a message published
        // by this same bus still reaches it.
        bus.registerHandler("instance.ping", own, true);
        bus.listen();

        Order order = new Order();
        order.id = "o-1";
        order.amount = 42;
        bus.publishMessage("orders.eu.created", order, "cid-1");
        bus.publishMessage("audit.user.login", Collections.singletonMap("user", "alice"));
        bus.publishMessage("instance.ping", "hello");

        EventData<Order> received = orders.next();
        assertEquals("o-1", received.getPayload().id);
        assertEquals(42, received.getPayload().amount);
        assertEquals("orders.eu.created", received.getRoutingKey());
        // The source is the application name, an @ and the local host name.
        assertEquals(applicationName + "@" + InetAddress.getLocalHost().getHostName(), received.getSource());
        assertEquals("cid-1", received.getCorrelationId().orElse(null));
        // A map payload arrives as a JSON object, so the user field is read through get.
        assertEquals("alice", audit.next().getPayload().get("user").asText());
        // A plain string payload arrives as a JSON text node, and asText returns the bare string.
        assertEquals("hello", own.next().getPayload().asText());
    }

    @Test
    void callersMdcCorrelationIdReachesTheHandlersMdc() throws Exception {
        EventBusRabbitMqImpl bus = newBus();
        Recorder<JsonNode> handler = new Recorder<>();
        bus.registerHandler("trace.me", handler);
        bus.listen();

        // No correlation id is passed to publishMessage, so the id must come from the publishing
        // thread's MDC; the finally block keeps it from leaking into later tests on this thread.
        MDC.put("correlationId", "cid-from-mdc");
        try {
            bus.publishMessage("trace.me", "x");
        } finally {
            MDC.remove("correlationId");
        }
        assertEquals("cid-from-mdc", handler.next().getCorrelationId().orElse(null));
        assertEquals("cid-from-mdc", handler.mdcIds.poll(10, TimeUnit.SECONDS));
    }

    @Test
    void concurrentPublishersShareThePoolOfChannels() throws Exception {
        EventBusRabbitMqImpl bus = newBus();
        // Eight threads each publish 2000 messages, 16000 in all, through one bus. Nothing
        // listens, so the test passes if every publisher finishes without an exception.
        ExecutorService pool = Executors.newFixedThreadPool(8);
        List<Future<?>> publishers = new ArrayList<>();
        for (int t = 0; t < 8; t++) {
            publishers.add(pool.submit(() -> {
                for (int i = 0; i < 2000; i++) bus.publishMessage("many.x", i);
            }));
        }
        // get rethrows any exception from a publisher, wrapped in ExecutionException, and fails
        // the test if a publisher takes longer than sixty seconds.
        for (Future<?> publisher : publishers) publisher.get(60, TimeUnit.SECONDS);
        pool.shutdown();
    }

    @Test
    void unregisteredHandlerAndUnmatchedKeyReachNoHandler() throws Exception {
        EventBusRabbitMqImpl bus = newBus();
        Recorder<JsonNode> removed = new Recorder<>();
        Recorder<JsonNode> kept = new Recorder<>();
        bus.registerHandler("reg.a", removed);
        bus.registerHandler("reg.b", kept);
        // A new RegisteredHandler built from the same pattern, handler, flag and type is passed,
        // so the removal relies on it matching the one registered above.
        bus.unregisterHandler(new RegisteredHandler("reg.a", removed, false, JsonNode.class));
        bus.listen();

        bus.publishMessage("reg.a", "a");
        bus.publishMessage("reg.none", "none");
        bus.publishMessage("reg.b", "b");

        assertEquals("reg.b", kept.next().getRoutingKey());
        kept.assertNothingMore();
        removed.assertNothingMore();
    }

    @Test
    void listenWaitsForHandlersAndStartsOnlyOnce() {
        EventBusRabbitMqImpl bus = newBus();
        // No handler is registered yet; the test name says listen waits for handlers, so this call
        // does not count as the start.
        bus.listen();
        bus.registerHandler("once.*", new Recorder<JsonNode>());
        bus.listen();
        // The second call, made after a handler exists, started listening, so a third one throws.
        assertThrows(EventBusListenException.class, bus::listen);
    }

    @Test
    void unreadablePayloadAndThrowingHandlerDoNotStopTheNextDelivery() throws Exception {
        EventBusRabbitMqImpl bus = newBus();
        Recorder<Order> recorder = new Recorder<>();
        bus.registerHandler("bad.*", (EventHandler<Order>) event -> {
            recorder.onEvent(event);
            if (event.getPayload().id.equals("throw")) throw new IllegalStateException("handler failed");
            return true;
        }, Order.class);
        bus.listen();

        Order throwing = new Order();
        throwing.id = "throw";
        Order ok = new Order();
        ok.id = "ok";
        // A plain string cannot be read into an Order, so this message never reaches the recorder
        // and the first event seen is the throwing one.
        bus.publishMessage("bad.unreadable", "not an order");
        bus.publishMessage("bad.throws", throwing);
        assertEquals("throw", recorder.next().getPayload().id);
        // Published only after both failures were dispatched, so a closed channel would lose it.
        bus.publishMessage("bad.ok", ok);
        assertEquals("ok", recorder.next().getPayload().id);
    }
}
