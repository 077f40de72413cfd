package com.lorlara.eventsbus.api.client.rabbitmq;

import com.lorlara.eventsbus.api.client.EventConsumer;
import com.lorlara.eventsbus.api.client.exception.ConsumerInitializationException;
import com.lorlara.eventsbus.api.client.exception.ProducerInitializationException;
import com.lorlara.eventsbus.api.client.util.Helper;
import com.rabbitmq.client.Connection;

import io.dropwizard.setup.Environment;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for event producer and consumer
 */
public abstract class BaseRabbitMqEventProcessor {

    /**
     * The exchange type used when declaring the exchange of a topic.
     */
    protected static final String RABBIT_MQ_TOPIC_EXCHANGE = "topic";

    private static final Logger LOGGER = LoggerFactory.getLogger(BaseRabbitMqEventProcessor.class);

    /**
     * Volatile so a connection set by the connect callback is seen by any thread that later calls
     * getConnection.
     */
    private volatile Connection connection;
    
    /**
     * Base constructor of BaseRabbitMqEventProcessor
     *
     * @param config the configuration properties
     * @param env the environment context
     * @param threadPoolName the thread pool name (for delivery executor)
     * @param connectionName the connection name, must not be null
     */
    protected BaseRabbitMqEventProcessor(RabbitMqConfiguration config, Environment env, String threadPoolName, String connectionName) {
        Helper.checkNotNull(config, "config");
        Helper.checkNotNull(env, "env");
        Helper.checkNotEmpty(threadPoolName, "threadNameFormat");
        Helper.checkNotNull(connectionName, "connectionName");
        
        // The executor is registered with the Dropwizard lifecycle, so the environment starts and
        // stops it. Its thread count comes from maxDeliveryThreads.
        ExecutorService deliveryExecutor = env.lifecycle()
                .executorService(threadPoolName)
                .maxThreads(config.getMaxDeliveryThreads())
                .build();

        try {
            //This will retry initial connect if there is a failure
            config.getConnectionFactory().buildRetryInitialConnect(env, deliveryExecutor, connectionName,   this::connected);
        } catch (Exception ex) {
            // The exception type depends on the concrete subclass. Instances implementing
            // EventConsumer get the consumer exception, and every other subclass gets the producer
            // one.
            if (this instanceof EventConsumer) {
                throw new ConsumerInitializationException("Fail to create the instance", ex);
            } else {
                throw new ProducerInitializationException("Fail to create the instance", ex);
            }
        }
    }

    /**
     * Callback method which will called asynchronously as soon as the connection is available.
     *
     * @param connection the connection
     */
    private void connected(Connection connection) {
        //Save the connection
        this.connection = connection;
    }
    
    /**
     * Returns connection
     * @return the rabbit MQ's connection
     */
    protected Connection getConnection(){
        // Null until the connected callback has run at least once.
        return connection;
    }
    
    /**
     * Clean up the resources
     */
    protected void dispose() {
        // There is nothing to close if no connection was ever delivered. Close failures are
        // logged, not rethrown, so shutdown always returns normally.
        if (connection != null) {
            try {
                connection.close();
            } catch(Exception ex) {
                LOGGER.error(ex.getMessage(), ex);
            }
        }
    }
}
