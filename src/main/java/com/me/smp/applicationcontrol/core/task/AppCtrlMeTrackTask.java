/*
 * Scheduled task that bumps usage counters, dispatching on the taskName property.
 * AppCtrlMeTrackTask increments the report usage count for the ViewName property.
 * GreylistActionTask passes four integer properties to the grey-list action counter. Empty
 * properties, a missing taskName or an unmatched name do nothing.
 */
package com.me.smp.applicationcontrol.core.task;

import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.smp.applicationcontrol.core.util.AppCtrlDBUtil;

import java.util.Properties;

public class AppCtrlMeTrackTask implements SchedulerExecutionInterface {

    @Override
    public void executeTask(Properties props) {
        if(props.isEmpty()){
            return;
        }
        String taskName;
        if(props.containsKey("taskName")) {
            AppCtrlDBUtil appCtrlDBUtil = new AppCtrlDBUtil();
            taskName = props.getProperty("taskName");

            switch (taskName) {
                case "AppCtrlMeTrackTask":
                    String viewName = props.getProperty("ViewName") != null ? props.getProperty("ViewName") : null;
                    appCtrlDBUtil.increaseACPReportUsageCount(viewName);
                    break;
                case "GreylistActionTask":
                    // Each absent property is passed on as null. A non-numeric value throws
                    // NumberFormatException, which this method does not catch.
                    Integer groupType = props.getProperty("AppGroupType") != null ? Integer.valueOf(props.getProperty("AppGroupType")) : null;
                    Integer groupCategory = props.getProperty("AppGroupCategory") != null ? Integer.valueOf(props.getProperty("AppGroupCategory")) : null;
                    Integer appCount = props.getProperty("AppCount") != null ? Integer.valueOf(props.getProperty("AppCount")) : null;
                    Integer platformId = props.getProperty("platformID") != null ? Integer.valueOf(props.getProperty("platformID")) : null;
                    appCtrlDBUtil.increaseGreyListActionDrivenRepo(groupType, groupCategory, appCount, platformId);
                    break;
            }
        }
    }
}
