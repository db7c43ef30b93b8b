/*
 * Only logs consumer exceptions raised on the connection's channels, instead of running the
 * inherited handling for them; createDefaultConnection in EventBusRabbitMqImpl installs it on its
 * ConnectionFactory.
 */
package com.github.cynoza.event_bus_service.services;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.impl.DefaultExceptionHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionExceptionHandler extends DefaultExceptionHandler {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    public void handleConsumerException(
            Channel channel,
            Throwable exception,
            Consumer consumer,
            String consumerTag,
            String methodName
    ) {
        // SLF4J fills the four placeholders and logs the trailing Throwable with its stack trace.
        logger.error("Following exception threw in channel {}, consumer {}, consumer tag {}, method {}:",
                channel, consumer, consumerTag, methodName, exception);
    }
}
