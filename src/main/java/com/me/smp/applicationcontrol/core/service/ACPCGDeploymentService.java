/*
 * Reports to the custom group usage view how many application control app groups use a given
 * custom group, for users who hold the AppCtrl_Read role.
 */
package com.me.smp.applicationcontrol.core.service;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.me.dc.common.api.utils.I18N;
import com.me.devicemanagement.framework.server.customgroup.CGUsageModuleDetails;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.applicationcontrol.core.util.AppCtrlPolicyDBUtil;
import com.me.smp.common.service.SMPCGDeployments;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ACPCGDeploymentService implements SMPCGDeployments {
    private static final Logger LOGGER = Logger.getLogger("AppCtrlLogger");

    /**
     * Returns null when the logged-in user lacks AppCtrl_Read. If a lookup throws, the object
     * built so far is returned, possibly with only some fields set.
     */
    @Override
    public CGUsageModuleDetails getCGUsageInModuleDetails(Long customGroupID) {
        CGUsageModuleDetails usageDetails = new CGUsageModuleDetails();
        try {
            // Both IDs come from getLoginID, so the role check and the count refer to the same
            // user.
            Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            Long technicianID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            if (DCCoreUserHandler.isUserInRole(technicianID, "AppCtrl_Read")) {
                int appGroupCount = new AppCtrlPolicyDBUtil().getAppGroupsAssociatedToCGCount(customGroupID, loginId);
                usageDetails.setUniqueName(I18N.getMsg("common.productName.ACP"));
                usageDetails.setCommonInfo("An Application control policy is applied to this custom group");
                // The count is appended only when it is non-zero: with 3 groups the name gets "
                // (3)" added, and with 0 it is the bare product name.
                usageDetails.setDisplayName(I18N.getMsg("common.productName.ACP").concat(appGroupCount == 0 ? "" : " (" + appGroupCount + ")"));
                usageDetails.setViewName("ACPPolicySummary");
                usageDetails.setCount(appGroupCount);
                // Single-view mode is flagged only when the running product is the ACP product.
                if (CustomerInfoUtil.isACPProduct()) {
                    usageDetails.setIsSignleView(Boolean.TRUE);
                }
            } else {
                usageDetails = null;
                LOGGER.log(Level.INFO, "User does not have access to ACP module");
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while fetching CGUsageInModuleDetails", e);
        }
        return usageDetails;
    }
}
