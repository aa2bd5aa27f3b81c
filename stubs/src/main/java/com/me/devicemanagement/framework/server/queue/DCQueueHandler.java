/* Stand-in for the host's queue registry: queues by name, each fed to the DCQueueDataProcessor subclass registered for that name (the host server is not available). */
package com.me.devicemanagement.framework.server.queue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DCQueueHandler {
    private static final Logger LOGGER = Logger.getLogger("DCQueueLogger");
    private static final Map<String, DCQueue> QUEUES = new ConcurrentHashMap<>();

    public static DCQueue getQueue(String queueName) {
        return QUEUES.computeIfAbsent(queueName, DCQueue::new);
    }

    public static void addToQueue(String queueName, DCQueueData qData, String data) {
        if (queueName == null) {
            LOGGER.log(Level.WARNING, "No queue name given, item dropped: {0}", qData);
            return;
        }
        getQueue(queueName).addToQueue(qData, data);
    }

    /** Launcher wiring: the processor class whose instance handles the items of this queue (the host reads this from configuration). */
    public static void registerProcessor(String queueName, Class<? extends DCQueueDataProcessor> processorClass) {
        DCQueueDataProcessor processor;
        try {
            processor = processorClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create queue processor " + processorClass.getName(), e);
        }
        getQueue(queueName).setProcessor(processor);
        LOGGER.log(Level.INFO, "Queue {0} is processed by {1}", new Object[] {queueName, processorClass.getName()});
    }

    /** For tests: blocks until the queue has processed every item added so far, or the timeout passes. Returns whether it is idle. */
    public static boolean waitUntilIdle(String queueName, long timeoutMillis) {
        return getQueue(queueName).waitUntilIdle(timeoutMillis);
    }
}
