/*
 * Scheduled task that acts only on the ResourcePolicyUpdate task name. For that task it records a
 * policy's status on the computers of a custom group. It then asks every application
 * implementation from the factory to delete requested apps for that policy.
 * updateResourcePolicyStatus parses every value from the properties, resolves the group category
 * and lists the group's computers on the supported platforms before any field checks. Exceptions
 * are logged and not rethrown.
 */
package com.me.smp.applicationcontrol.core.task;

import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.service.application.AppCtrlApplicationFactory;
import com.me.smp.applicationcontrol.core.service.application.AppCtrlAppsInterface;
import com.me.smp.applicationcontrol.core.util.AppCtrlLogUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlPolicyDBUtil;
import com.me.smp.common.dataprovider.ResourceDataProvider;
import com.me.smp.common.util.SMPResourceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppCtrlOnDemandTask implements SchedulerExecutionInterface {

    private static String sourceClass = AppCtrlOnDemandTask.class.getName();
    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");

    @Override
    public void executeTask(Properties props) {
        appCtrlLogger.log(Level.INFO, "{0}::Invoked",
                new Object[]{sourceClass});
        // Empty properties return right after the invocation is logged.
        if (props.isEmpty()) {
            return;
        }
        String taskName = props.containsKey("taskName") ? props.getProperty("taskName") : null;
        if (taskName != null && taskName.equals("ResourcePolicyUpdate")) {
            updateResourcePolicyStatus(props);
        }
    }

    public void updateResourcePolicyStatus(Properties props) {
        try {
            Long policyID = props.get("policyID") != null ? Long.parseLong((props.get("policyID").toString())) : null;
            Integer status = props.get("status") != null ? Integer.parseInt((props.get("status").toString())) : null;
            Long appliedTime = props.get("appliedTime") != null ? Long.parseLong((props.get("appliedTime").toString())) : null;
            String remarks = props.get("remarks") != null ? (props.get("remarks").toString()) : null;
            Long resourceID = props.get("resourceID") != null ? Long.parseLong((props.get("resourceID").toString())) : null;
            Long customerID = props.get("customerID") != null ? Long.parseLong((props.get("customerID").toString())) : null;
            // This category lookup and the computer listing below run before the field checks,
            // whatever properties are present.
            int cgCategoryID = ResourceDataProvider.getCGCategoryID(resourceID, customerID);

            List<Long> deviceList = new SMPResourceUtil().getComputersForCG(resourceID, cgCategoryID, Arrays.asList(AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS), customerID);
            // customerID is not among the required fields. When all five fields are set and the
            // group has no supported computers, the method returns before the deletion loop. When
            // any field is missing, the status write is skipped but the loop still runs.
            if (policyID != null && status != null && appliedTime != null && remarks != null && resourceID != null) {
                if (deviceList.size() == 0) {
                    return;
                }
                new AppCtrlPolicyDBUtil().addOrUpdateResourceAssociatedToPolicy(new ArrayList<>(deviceList), policyID, status, appliedTime, remarks, customerID);
            }
            // Every implementation from the factory gets the same policy and customer IDs, which
            // may be null.
            for (AppCtrlAppsInterface implementationClass : AppCtrlApplicationFactory.getAllImplementation()) {
                implementationClass.deleteRequestedApps(policyID, customerID);
            }
        } catch (Exception e) {
            AppCtrlLogUtil.addLog(appCtrlLogger, Level.SEVERE, "{0}:Exception occurred in updateResourcePolicyStatus method",
                    new Object[]{sourceClass}, e);
        }
    }
}
