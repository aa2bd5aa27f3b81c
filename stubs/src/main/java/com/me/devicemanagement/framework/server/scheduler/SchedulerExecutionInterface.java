/* Stand-in for the host's scheduled-task interface: the scheduler creates the class by name and calls executeTask (the host server is not available). */
package com.me.devicemanagement.framework.server.scheduler;

import java.util.Properties;

public interface SchedulerExecutionInterface {
    void executeTask(Properties props);
}
