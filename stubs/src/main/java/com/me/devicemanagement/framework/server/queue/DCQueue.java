/* Stand-in for the host's named queue: items are processed in order, one at a time, on one daemon worker thread per queue by the DCQueueDataProcessor registered for the queue name (the host server is not available). */
package com.me.devicemanagement.framework.server.queue;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DCQueue {
    private static final Logger LOGGER = Logger.getLogger("DCQueueLogger");

    private final String queueName;
    private final LinkedBlockingQueue<DCQueueData> items = new LinkedBlockingQueue<>();
    private final Object lock = new Object();
    /** Items added and not yet processed (including the one being processed). */
    private int pending;
    private volatile DCQueueDataProcessor processor;
    private Thread worker;

    DCQueue(String queueName) {
        this.queueName = queueName;
    }

    public void addToQueue(DCQueueData qData) {
        addToQueue(qData, null);
    }

    /** The text is the item's data; it is put into queueData when that is still null. */
    public void addToQueue(DCQueueData qData, String data) {
        if (qData == null) {
            LOGGER.log(Level.WARNING, "Null item ignored for queue {0}", queueName);
            return;
        }
        if (qData.queueData == null && data != null) {
            qData.queueData = data;
        }
        synchronized (lock) {
            pending++;
        }
        items.add(qData);
        LOGGER.log(Level.FINE, "Queued {0} on {1}", new Object[] {qData, queueName});
    }

    void setProcessor(DCQueueDataProcessor newProcessor) {
        synchronized (lock) {
            processor = newProcessor;
            if (worker == null) {
                worker = new Thread(this::runWorker, "dc-queue-" + queueName);
                worker.setDaemon(true);
                worker.start();
            }
        }
    }

    private void runWorker() {
        while (true) {
            DCQueueData qData;
            try {
                qData = items.take();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            try {
                processor.processData(qData);
            } catch (Throwable t) {
                LOGGER.log(Level.SEVERE, "Exception while processing " + qData + " on queue " + queueName, t);
            } finally {
                synchronized (lock) {
                    pending--;
                    lock.notifyAll();
                }
            }
        }
    }

    /** Blocks until every item added so far is processed, or the timeout passes; returns whether the queue is idle. */
    boolean waitUntilIdle(long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (lock) {
            while (pending > 0) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    lock.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return pending == 0;
                }
            }
            return true;
        }
    }
}
