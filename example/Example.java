/*
 * Subscribes two handlers to topic patterns on one bus, starts listening, publishes four messages
 * and waits on a shared latch that the handlers count down. Handlers run on the bus's own threads,
 * so the main thread blocks on the latch instead of returning right after publishing.
 */
import com.fasterxml.jackson.databind.JsonNode;
import com.github.cynoza.event_bus_service.handlers.EventHandler;
import com.github.cynoza.event_bus_service.helpers.SystemConfig;
import com.github.cynoza.event_bus_service.services.EventBusRabbitMqImpl;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Listens on two topic patterns, publishes four messages and prints what each handler receives.
 * Reads the broker settings from -D properties or EVENTBUS_* variables (defaults: localhost:5672, guest).
 */
public class Example {

    public static class Order {
        public String id;
        public int amount;
    }

    public static void main(String[] args) throws InterruptedException {
        // Three: the order handler should get one message, the audit handler two, and
        // billing.invoice.sent matches neither pattern.
        CountDownLatch received = new CountDownLatch(3);
        EventBusRabbitMqImpl bus = new EventBusRabbitMqImpl("example", new SystemConfig());

        // The cast selects the overload that takes a class, so the payload is read into an Order;
        // the registration below has no class and gets a JsonNode.
        bus.registerHandler("orders.*.created", (EventHandler<Order>) event -> {
            Order order = event.getPayload();
            System.out.printf("order handler: %s -> order %s, amount %d, correlation id %s%n",
                    event.getRoutingKey(), order.id, order.amount, event.getCorrelationId().orElse("-"));
            received.countDown();
            return true;
        }, Order.class);
        bus.registerHandler("audit.#", (EventHandler<JsonNode>) event -> {
            System.out.printf("audit handler: %s -> %s%n", event.getRoutingKey(), event.getPayload());
            received.countDown();
            return true;
        });
        bus.listen();

        Order order = new Order();
        order.id = "o-1";
        order.amount = 42;
        // The third argument is the correlation id the order handler prints; the other calls pass
        // none.
        bus.publishMessage("orders.eu.created", order, "cid-42");
        bus.publishMessage("audit.user.login", Collections.singletonMap("user", "alice"));
        bus.publishMessage("audit.user.logout", Collections.singletonMap("user", "alice"));
        bus.publishMessage("billing.invoice.sent", "matches no pattern");

        // await returns false if ten seconds pass before all three count-downs, which gives exit
        // status 1.
        boolean all = received.await(10, TimeUnit.SECONDS);
        Thread.sleep(500);
        System.out.println(all ? "done" : "timed out waiting for messages");
        // The bus keeps its broker connection open, so end the JVM here.
        System.exit(all ? 0 : 1);
    }
}
