/*
 * Scheduled task that runs three clean-up calls in a fixed order each time executeTask fires:
 * event report data first, then default app groups, then elevated-apps data. The passed properties
 * are ignored. Nothing is caught here, so an exception from an earlier call skips the calls after
 * it.
 */
package com.me.smp.applicationcontrol.core.task;

import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.smp.applicationcontrol.core.util.AppCtrlEventReportUtil;
import com.me.smp.applicationcontrol.core.util.AppGroupDBUtil;

import java.util.Properties;
import java.util.logging.Logger;

public class AppCtrlEventFeedCleaner implements SchedulerExecutionInterface {

    private Logger logger = Logger.getLogger("AppCtrlLogger");
    private static String sourceClass = AppCtrlEventFeedCleaner.class.getName();

    @Override
    public void executeTask(Properties props) {
        AppCtrlEventReportUtil eventReportUtil = new AppCtrlEventReportUtil();
        eventReportUtil.cleanUpEventReportData();
        AppGroupDBUtil appGroupDBUtil = new AppGroupDBUtil();
        appGroupDBUtil.cleanUpDefaultAppGroups();
        appGroupDBUtil.cleanUpElevatedAppsData();
    }
}
