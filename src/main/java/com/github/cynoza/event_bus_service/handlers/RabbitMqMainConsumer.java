/*
 * Runs every registered handler whose routing-key pattern matches a delivery's routing key.
 * handleDelivery filters handlers with topicMatch, which uses matchMulti after a '#' wildcard.
 * processHandlerCall then parses the UTF-8 JSON body into EventData of the handler's payload class
 * and runs the handler asynchronously with the correlation id in the MDC. Parsing happens on the
 * delivery thread, so a bad body throws out of handleDelivery.
 */
package com.github.cynoza.event_bus_service.handlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.cynoza.event_bus_service.constants;
import com.github.cynoza.event_bus_service.exceptions.EventBusEventConversionException;
import com.github.cynoza.event_bus_service.model.EventData;
import com.github.cynoza.event_bus_service.model.RegisteredHandler;
import com.google.common.collect.ImmutableSet;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Main consumer on single queue. Forwards incoming messages to all handlers with matching routing keys.
 */
public class RabbitMqMainConsumer extends DefaultConsumer {

    private final Set<RegisteredHandler> handlers;
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    public RabbitMqMainConsumer(Channel channel, Set<RegisteredHandler> handlers) {
        super(channel);
        this.handlers = ImmutableSet.copyOf(handlers);
    }

    @Override
    public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
        super.handleDelivery(consumerTag, envelope, properties, body);
        String routingKey = envelope.getRoutingKey();
        logger.debug("Message received to exchange {} with routing key {}", envelope.getExchange(), routingKey);
        // One message may reach several handlers, or none, in which case it is only logged.
        Set<RegisteredHandler> handlersWithMatchingRoutingKey = handlers.stream().filter(entry -> this.topicMatch(entry.getRoutingKey(), routingKey)).collect(Collectors.toSet());
        // The body is parsed again for each matching handler, since each may expect a different
        // payload class.
        handlersWithMatchingRoutingKey.forEach(entry -> this.processHandlerCall(entry, body));
    }

    private <T> EventData<T> convertStringPayloadToEventData(String payload, Class<T> payloadClass) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            // Builds the type EventData<payloadClass>, e.g. EventData<String> for String.class, so
            // the payload field is read as that class.
            return mapper.readValue(payload, mapper.getTypeFactory().constructParametricType(EventData.class, payloadClass));
        } catch (IOException err) {
            // Unchecked, as no throws clause allows it; the raw payload text goes into the
            // message.
            throw new EventBusEventConversionException(String.format("Unable to convert payload %s to event data", payload), err);
        }
    }

    private void processHandlerCall(RegisteredHandler handler, byte[] payload) {
        // JSON bodies are UTF-8, as the publisher encodes them.
        EventData eventData = this.convertStringPayloadToEventData(new String(payload, StandardCharsets.UTF_8), handler.getHandlerGenericClass());
        // Runs on CompletableFuture's default async executor, so handleDelivery does not wait for
        // the handler.
        CompletableFuture.supplyAsync(() -> {
            // Set on the worker thread, since MDC values are per thread.
            eventData.getCorrelationId().ifPresent(cid -> MDC.put(constants.CID_MDC_ATTRIBUTE, cid.toString()));
            try {
                return handler.getEventHandler().onEvent(eventData);
            } finally {
                // Removed again, so a later task on this pooled thread does not carry the id.
                MDC.remove(constants.CID_MDC_ATTRIBUTE);
            }
        }).exceptionally(err -> {
            // Any exception thrown inside the task arrives here and is only logged.
            logger.error("Error during processing message", err);
            return false;
        });
    }

    /**
     * E.g. 'a.#.c' vs 'a.x.y.c': 'a' matches, matchMulti('c', [x,y,c]) returns 3, indexes become 3
     * and 4, the 'c' is skipped, and both lists are used up, so true.
     */
    private boolean topicMatch(String topic, String routingKey) {
        // Matches a routing key against a topic pattern with '*' (one word) and '#' (any words) wildcards
        List<String> topicItems = Arrays.asList(topic.split("\\."));
        List<String> keyItems = Arrays.asList(routingKey.split("\\."));

        // Hence 'a.#' does not match 'a'.
        if (topicItems.size() > keyItems.size()) {
            return false;
        }

        int topicIndex = 0;
        int keyIndex = 0;
        boolean skipNext = false;
        for (String topicPart : topicItems) {
            if (skipNext) {
                skipNext = false;
                continue;
            }
            if (keyIndex > keyItems.size() - 1) {
                return false;
            }
            if (topicPart.equals("*") || topicPart.equals(keyItems.get(keyIndex))) {
                topicIndex++;
                keyIndex++;
            } else if (topicPart.equals("#")) {
                // A trailing '#' matches all remaining key words, e.g. 'a.#' accepts 'a.b.c'.
                if (topicIndex == topicItems.size() - 1) {
                    return true;
                }
                int delta = matchMulti(topicItems.get(topicIndex + 1), keyItems.subList(keyIndex, keyItems.size()));
                if (delta < 0) {
                    return false;
                } else if (delta == 0) {
                    return true;
                } else {
                    // matchMulti already matched the topic word after '#', so the next iteration
                    // skips it.
                    skipNext = true;
                    topicIndex += 2;
                    keyIndex += delta;
                }
            }
        }
        // E.g. 'a.b' against 'a.b.c' leaves keyIndex at 2 of 3, so false.
        return topicItems.size() == topicIndex && keyItems.size() == keyIndex;
    }

    /**
     * Returns the 1-based position of the first key word equal to nextElem, or -1; a wildcard
     * nextElem returns 1.
     */
    private int matchMulti(String nextElem, List<String> restOfKey) {
        int i = 0;
        if (nextElem.equals("#") || nextElem.equals("*")) {
            return 1;
        }
        for (String elem : restOfKey) {
            i++;
            if (elem.equals(nextElem)) {
                return i;
            }
        }
        return -1;
    }

}
