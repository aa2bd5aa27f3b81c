/* Stand-in for the host's queue processor base class: a queue hands each item to processData of the processor registered for it (the host server is not available). */
package com.me.devicemanagement.framework.server.queue;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class DCQueueDataProcessor {
    protected Logger logger = Logger.getLogger("DCQueueLogger");

    public abstract void processData(DCQueueData qData);

    /** Hook for items that fail the host's security validation. The stand-in queues do no such validation and never call it. */
    public void processSecurityValidationFailure(DCQueueData qData) {
        logger.log(Level.WARNING, "Security validation failed for queue item {0}", qData);
    }
}
