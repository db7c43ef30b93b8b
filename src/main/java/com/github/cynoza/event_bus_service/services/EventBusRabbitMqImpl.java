/*
 * Publishes and consumes JSON events through a RabbitMQ topic exchange. A publish takes an idle
 * channel from the pool or opens a new one, and declares the exchange on first use. It wraps the
 * message in EventData (source "app@host", timestamp, routing key, correlation id), sends it as
 * UTF-8 JSON and returns the channel to the pool. listen runs once: it declares the exchange, a
 * queue shared by every instance with the same application name and, if any handler is private, an
 * exclusive per-instance queue. It binds each handler's routing key, sets the prefetch, and
 * attaches one RabbitMqMainConsumer to the declared queues.
 */
package com.github.cynoza.event_bus_service.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.cynoza.event_bus_service.constants;
import com.github.cynoza.event_bus_service.exceptions.EventBusConnectionException;
import com.github.cynoza.event_bus_service.exceptions.EventBusEventConversionException;
import com.github.cynoza.event_bus_service.exceptions.EventBusListenException;
import com.github.cynoza.event_bus_service.exceptions.EventBusPublishException;
import com.github.cynoza.event_bus_service.exceptions.EventBusResourceException;
import com.github.cynoza.event_bus_service.handlers.RabbitMqMainConsumer;
import com.github.cynoza.event_bus_service.helpers.SystemConfig;
import com.github.cynoza.event_bus_service.model.EventData;
import com.github.cynoza.event_bus_service.model.RegisteredHandler;
import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Consumer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import org.slf4j.MDC;

public class EventBusRabbitMqImpl extends EventBusBase {

    private final Connection connection;

    private final String applicationName;

    /**
     * Used when eventbus.exchange.name is not configured.
     */
    private static final String DEFAULT_EXCHANGE_NAME = "EVENT_BUS_EXCHANGE";
    /**
     * For application "orders" the shared queue is "EVENT_BUS_orders_SUBSCRIPTIONS".
     */
    private static final String QUEUE_NAME_TEMPLATE = "EVENT_BUS_%s_SUBSCRIPTIONS";
    private final SystemConfig systemConfig;


    /**
     * Static, so every bus created in the same class loader derives the same private queue name
     * for a given application name.
     */
    private static final String instanceId = UUID.randomUUID().toString();

    /**
     * Null until declareExchange runs, and publishMessage uses that to declare the exchange
     * lazily.
     */
    private String exchangeName;
    private String commonQueueName;
    /**
     * Replaced by declareQueues only when a private handler exists, which is also the only case in
     * which declareBinding reads it.
     */
    private String privateQueueName = "NON_DECLARED_PRIVATE_QUEUE";

    /**
     * Set only after every listen step succeeds, so a listen that throws partway or finds no
     * handlers can be called again.
     */
    private boolean consumingStarted;

    /**
     * Idle publish channels. A channel is taken out while one publish uses it and put back only
     * after basicPublish succeeds. Taking and putting back both lock this bus.
     */
    private Set<Channel> publishChannelsPool = new HashSet<>();

    public EventBusRabbitMqImpl(String applicationName) {
        this(applicationName, new SystemConfig());
    }

    public EventBusRabbitMqImpl(String applicationName, Connection connection) {
        this(applicationName, connection, new SystemConfig());
    }

    /**
     * Opens the connection immediately, and a connect failure surfaces here as
     * EventBusConnectionException.
     */
    public EventBusRabbitMqImpl(String applicationName, SystemConfig systemConfig) {
        this(applicationName, createDefaultConnection(systemConfig), systemConfig);
    }

    /**
     * Opens no channel and declares nothing; that waits for the first publish or listen.
     */
    public EventBusRabbitMqImpl(String applicationName, Connection connection, SystemConfig systemConfig) {
        this.connection = connection;
        this.applicationName = applicationName;
        this.systemConfig = systemConfig;
    }

    private static Connection createDefaultConnection(SystemConfig systemConfig) {
        try {
            ConnectionFactory connectionFactory = new ConnectionFactory();

            // Each setting is applied only when present; missing ones keep the ConnectionFactory
            // defaults.
            systemConfig.get("eventbus.host").ifPresent(connectionFactory::setHost);
            systemConfig.getInt("eventbus.port").ifPresent(connectionFactory::setPort);
            systemConfig.get("eventbus.username").ifPresent(connectionFactory::setUsername);
            systemConfig.get("eventbus.password").ifPresent(connectionFactory::setPassword);
            systemConfig.get("eventbus.virtualhost").ifPresent(connectionFactory::setVirtualHost);
            connectionFactory.setExceptionHandler(new ConnectionExceptionHandler());
            return connectionFactory.newConnection();
        } catch (IOException | TimeoutException err) {
            throw new EventBusConnectionException("Unable to connect to Event Bus service", err);
        }
    }

    @Override
    public <T> void publishMessage(String routingKey, T message) {
        // Reusing the MDC id lets messages published while handling an event carry that event's
        // correlation id.
        publishMessage(routingKey, message, getOrGenerateCorrelationId());
    }

    @Override
    public <T> void publishMessage(String routingKey, T message, String correlationId) {
        Channel channel = getChannelFromPool();
        // The first publish declares the exchange, so publishing works without listen ever being
        // called.
        if (exchangeName == null) declareExchange(channel);
        EventData<T> eventData = new EventData<>(
                applicationName + "@" + getHostName(),
                System.currentTimeMillis(),
                routingKey,
                correlationId,
                message
        );
        logger.debug("Publishing message in exchange {} with routing key {}", exchangeName, routingKey);
        // Any unchecked failure from JSON conversion or basicPublish lands in the catch below.
        try {
            publish(channel, routingKey, convertEventDataToString(eventData).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException err) {
            // A failed channel is not put back in the pool, so it is closed rather than left open.
            try {
                channel.abort();
            } catch (IOException ignored) {
            }
            throw err;
        }
        // The channel is returned only after a successful send, under the same lock
        // getChannelFromPool takes.
        synchronized (this) {
            publishChannelsPool.add(channel);
        }
    }

    private void publish(Channel channel, String routingKey, byte[] payload) {
        try {
            // No BasicProperties are sent, so all event metadata travels inside the JSON body.
            channel.basicPublish(this.exchangeName, routingKey, null, payload);
        } catch (IOException err) {
            throw new EventBusPublishException("Error during publishing message: ", err);
        }
    }

    @Override
    public synchronized void listen() {
        if (this.consumingStarted) throw new EventBusListenException("Consuming already started");
        if (this.handlers.isEmpty()) {
            logger.info("No handler found");
            return;
        }
        // Consuming uses its own channel, separate from the publish pool.
        Channel channel = getNewChannel();
        declareExchange(channel);
        // The private queue is declared and consumed only when at least one handler asked for it.
        boolean containsPrivate = this.handlers.stream().anyMatch(RegisteredHandler::isPrivate);
        declareQueues(channel, containsPrivate);
        this.handlers.forEach(handler -> declareBinding(channel, handler));
        setListenerPrefetch(channel);
        // The consumer gets the live handler set, not a copy.
        Consumer consumer = new RabbitMqMainConsumer(channel, this.handlers);
        startConsuming(channel, consumer, this.commonQueueName);
        // The same consumer object is attached to the shared queue and, if declared, the private
        // one.
        if (containsPrivate) startConsuming(channel, consumer, this.privateQueueName);
        this.consumingStarted = true;
    }

    private Channel getNewChannel() {
        try {
            return connection.createChannel();
        } catch (IOException err) {
            throw new EventBusResourceException("Error during creating channel", err);
        }
    }

    private void declareExchange(Channel channel) {
        // Re-read from config on each declaration, so the publish path and listen use the same
        // configured name.
        this.exchangeName = this.systemConfig.get("eventbus.exchange.name").orElse(DEFAULT_EXCHANGE_NAME);
        try {
            // Topic exchange, not durable and not auto-deleted, so routing keys may be wildcard
            // patterns.
            channel.exchangeDeclare(this.exchangeName, BuiltinExchangeType.TOPIC, false, false, Collections.emptyMap());
        } catch (IOException err) {
            throw new EventBusResourceException(
                    String.format("Error during creating exchange %s", this.exchangeName), err);
        }
        logger.debug("Declared exchange {}", this.exchangeName);
    }

    private void declareQueues(Channel channel, boolean addPrivate) {
        // Every instance with this application name consumes this queue, and the broker spreads
        // its messages among them.
        this.commonQueueName = String.format(QUEUE_NAME_TEMPLATE, this.applicationName);
        declareSingleQueue(channel, this.commonQueueName, false);
        if (addPrivate) {
            // For example "EVENT_BUS_orders_<instanceId>_SUBSCRIPTIONS", unique per instanceId.
            this.privateQueueName = String.format(QUEUE_NAME_TEMPLATE, this.applicationName + "_" + instanceId);
            declareSingleQueue(channel, this.privateQueueName, true);
        }
    }

    private void declareSingleQueue(Channel channel, String name, boolean exclusive) {
        try {
            // Neither durable nor auto-deleted; an exclusive queue belongs to this connection and
            // is removed when the connection closes.
            channel.queueDeclare(name, false, exclusive, false, Collections.emptyMap());
        } catch (IOException err) {
            throw new EventBusResourceException(
                    String.format("Error during creating queue %s", name), err);
        }
        logger.debug("Declared queue {}", name);
    }

    private void declareBinding(Channel channel, RegisteredHandler registeredHandler) {
        // listen declares the private queue whenever any handler is private, so private handlers
        // never bind to the placeholder name.
        String queue = registeredHandler.isPrivate() ? this.privateQueueName : this.commonQueueName;
        try {
            channel.queueBind(queue, this.exchangeName, registeredHandler.getRoutingKey());
        } catch (IOException err) {
            throw new EventBusResourceException(
                    String.format(
                            "Unable to bind queue %s to exchange %s with routing key %s",
                            queue, this.exchangeName, registeredHandler.getRoutingKey()
                    ),
                    err
            );
        }
        logger.debug("Created binding queue {} to exchange {} with routing key {}",
                queue, this.exchangeName, registeredHandler.getRoutingKey());
    }

    private void setListenerPrefetch(Channel channel) {
        // Defaults to 10 when eventbus.prefetch is unset; it is called before startConsuming
        // because basicQos applies to consumers started afterwards on the channel.
        int prefetch = this.systemConfig.getInt("eventbus.prefetch").orElse(10);
        try {
            channel.basicQos(prefetch);
        } catch (IOException err) {
            throw new EventBusListenException("Unable to set prefetch for listener", err);
        }
        logger.debug("Set prefetch to {}", prefetch);
    }

    private void startConsuming(Channel channel, Consumer consumer, String queueName) {
        try {
            // autoAck is true, so the broker treats each message as handled once delivered, and it
            // is not redelivered if a handler fails.
            channel.basicConsume(queueName, true, consumer);
        } catch (IOException err) {
            throw new EventBusListenException(
                    String.format("Unable to start consuming queue %s", queueName), err
            );
        }
        logger.debug("Started consuming queue {}", queueName);
    }

    private String getOrGenerateCorrelationId() {
        // MDC is per thread, so the id comes from the calling thread's logging context.
        String currentCid = MDC.get(constants.CID_MDC_ATTRIBUTE);
        return (currentCid != null) ? currentCid : UUID.randomUUID().toString();
    }

    private String getHostName() {
        try {
            // Looked up on every publish; a lookup failure falls back to "unknown" rather than
            // failing the publish.
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException err) {
            logger.warn("Unable to determine hostname. Using 'unknown' instead");
            return "unknown";
        }
    }

    /**
     * Synchronized so two publishers never take the same channel; a new channel is opened while
     * the lock is held.
     */
    synchronized private Channel getChannelFromPool() {
        try {
            // Takes an arbitrary idle channel, and an empty pool throws NoSuchElementException,
            // which leads to a fresh channel.
            Channel nextChannel = publishChannelsPool.iterator().next();
            publishChannelsPool.remove(nextChannel);
            return nextChannel;
        } catch (NoSuchElementException err) {
            return getNewChannel();
        }
    }

    private String convertEventDataToString(EventData eventData) {
        // A new ObjectMapper with default settings is created for each conversion.
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writeValueAsString(eventData);
        } catch (JsonProcessingException err) {
            throw new EventBusEventConversionException(
                    String.format("Unable to convert eventData %s to string:", eventData),
                    err
            );
        }
    }
}
