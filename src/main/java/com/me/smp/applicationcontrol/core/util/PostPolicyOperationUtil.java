/*
 * Runs follow-up work after an application control policy is created, modified or deleted. Each
 * public method takes a JSON object of policy details and reads its fields. It then does the
 * database or file cleanup for that event and records an event-log entry and a one-line log.
 * Creation, and some modifications, also ask every AppCtrlAppsInterface implementation from
 * AppCtrlApplicationFactory to delete requested apps for the policy. The methods share no state
 * but the logger, and each catches any exception, logs it and returns normally, so callers never
 * see a failure.
 */
package com.me.smp.applicationcontrol.core.util;

import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.resource.ResourceDataProvider;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.service.application.AppCtrlApplicationFactory;
import com.me.smp.applicationcontrol.core.service.application.AppCtrlAppsInterface;
import com.me.smp.common.collections.SMPMetaDataUtil;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import com.me.smp.common.util.SMPResourceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONObject;

public class PostPolicyOperationUtil {
    /**
     * Shared by all three methods; failures are logged here at SEVERE instead of being rethrown.
     */
    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");

    /**
     * Expects policyID, customGroupID and customerID as Long values, since they are cast rather
     * than parsed. cgCategory may be any type whose toString is an integer, e.g. the string "1" or
     * the Long 1 both give 1. Steps run in order, so an exception leaves earlier steps done and
     * skips the rest.
     */
    public void postPolicyCreation(JSONObject policyParams) {
        try {
            final Long policyID = (Long) policyParams.get("policyID");
            final Long customGroupID = (Long) policyParams.get("customGroupID");
            final Long customerID = (Long) policyParams.get("customerID");
            final Integer cgCategory = Integer.parseInt(policyParams.get("cgCategory").toString());
            final String loginName = (String) policyParams.get("loginName");
            final String customGroupName = ResourceDataProvider.getResourceName(customGroupID);
            DCEventLogUtil.getInstance().addEvent(30000, loginName, null, "smp.appctrl.eventlog.policy_creation_success_desc", customGroupName, true, customerID);
            final ACPOneLineLogUtil oneLineLogUtil = new ACPOneLineLogUtil();
            oneLineLogUtil.policyLog(customGroupID, customGroupName, cgCategory, policyID, "POLICY_CREATION_SUCCESS", customerID);
            // Every registered implementation is asked to drop requested apps for this policy; one
            // that throws stops the loop for those after it.
            List<AppCtrlAppsInterface> appsInterfaces = AppCtrlApplicationFactory.getAllImplementation();
            for (AppCtrlAppsInterface appCtrlAppsInterface : appsInterfaces) {
                appCtrlAppsInterface.deleteRequestedApps(policyID, customerID);
            }
        } catch (Exception e) {
            appCtrlLogger.log(Level.SEVERE, "Exception while handling policy associate listener", e);
        }
    }

    /**
     * Like creation, most fields are cast directly, so a value of the wrong type throws
     * ClassCastException, which the catch only logs.
     */
    public void postPolicyModification(JSONObject policyParams) {
        try {
            final Long policyID = (Long) policyParams.get("policyID");
            final Long customGroupID = (Long) policyParams.get("customGroupID");
            final Long policyModifiedTime = (Long) policyParams.get("policyModifiedTime");
            final Long policyModifiedBy = (Long) policyParams.get("policyModifiedBy");
            final String remarks = (String) policyParams.get("remarks");
            final String loginName = (String) policyParams.get("loginName");
            final Long customerID = (Long) policyParams.get("customerID");
            final Integer cgCategory = Integer.parseInt(policyParams.get("cgCategory").toString());
            final String customGroupName = ResourceDataProvider.getResourceName(customGroupID);

            // Policy metadata is refreshed only when a modifier is supplied; a missing
            // policyModifiedBy skips this step even if policyModifiedTime is present.
            if (policyModifiedBy != null) {
                final SMPPolicyDataProvider smpPolicyDataProvider = new SMPPolicyDataProvider();
                smpPolicyDataProvider.updatePolicyMeta(policyID, policyModifiedTime, policyModifiedBy);
            }

            // An absent key gives null, which skips the resource association update below.
            final String typeOfInvocation = policyParams.containsKey("typeOfInvocation") ? (String) policyParams.get("typeOfInvocation") : null;

            // Resources are re-associated, with a null list and the value 3, only for invocation
            // types other than invokedByCG; calls flagged invokedByCG, or with no type at all,
            // leave associations unchanged.
            if (typeOfInvocation != null && !typeOfInvocation.equals("invokedByCG")) {
                final AppCtrlPolicyDBUtil policyDBUtil = new AppCtrlPolicyDBUtil();
                policyDBUtil.addOrUpdateResourceAssociatedToPolicy((List) null, policyID, 3, policyModifiedTime, remarks, customerID);
            }

            DCEventLogUtil.getInstance().addEvent(30002, loginName, null, "smp.appctrl.eventlog.policy_update_success_desc", customGroupName, true, customerID);
            final ACPOneLineLogUtil oneLineLogUtil = new ACPOneLineLogUtil();
            oneLineLogUtil.policyLog(customGroupID, customGroupName, cgCategory, policyID, "POLICY_MODIFICATION_SUCCESS", customerID);

            // Parsed through toString, so numeric and string forms are both accepted; a missing
            // key leaves it null.
            Integer appGroupType = policyParams.containsKey("appGroupType") ? Integer.parseInt(policyParams.get("appGroupType").toString()) : null;

            // Requested apps are cleared when no app group type is given or when the type is one
            // of the primary app groups; other types end after logging.
            if (appGroupType == null || Arrays.asList(AppCtrlConstants.PRIMARY_APPGROUPS).contains(appGroupType)) {
                List<AppCtrlAppsInterface> appsInterfaces = AppCtrlApplicationFactory.getAllImplementation();
                for (AppCtrlAppsInterface appCtrlAppsInterface : appsInterfaces) {
                    appCtrlAppsInterface.deleteRequestedApps(policyID, customerID);
                }
            }
        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, "Exception while handling policy modified listener", ex);
        }
    }

    /**
     * IDs are parsed through toString, so they may arrive as strings or numbers; a missing key
     * throws NullPointerException, which the catch below logs.
     */
    public void postPolicyDeletion(JSONObject policyParams) {
        try {
            Long policyID = Long.parseLong(policyParams.get("policyID").toString());
            Long customGroupID = Long.parseLong(policyParams.get("customGroupID").toString());
            Long customerID = Long.parseLong(policyParams.get("customerID").toString());
            String loginName = (String) policyParams.get("loginName");
            String policyType = (String) policyParams.get("policyType");
            Integer cgCategory = Integer.parseInt(policyParams.get("cgCategory").toString());
            final String customGroupName = ResourceDataProvider.getResourceName(customGroupID);
            SMPResourceUtil smpResourceUtil = new SMPResourceUtil();
            // Only computers of the custom group on the platforms in APPCTRL_SUPPORTED_PLATFORM
            // are collected, and the next step removes their resource-policy rows for this one
            // policy.
            List<Long> computerList = smpResourceUtil.getComputersForCG(customGroupID, cgCategory, Arrays.asList(AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORM), customerID);
            List<Long> policyIDs = new ArrayList<Long>();
            policyIDs.add(policyID);
            AppCtrlPolicyDBUtil appCtrlPolicyDBUtil = new AppCtrlPolicyDBUtil();
            appCtrlPolicyDBUtil.deleteExistingResourcePolicies(computerList, policyIDs, customerID);

            // For AppGroup policies, the default app groups tied to the custom group are deleted
            // and each one's JSON file is removed if it exists, so a file already gone is not
            // treated as an error.
            if (policyType.equals("AppGroup") && customerID != null) {
                List<Long> defaultAppGroupIds = appCtrlPolicyDBUtil.deleteDefaultAppGroups(customGroupID, customerID);
                for (Long defaultAppGroupId : defaultAppGroupIds) {
                    String appGroupFileName = SMPMetaDataUtil.getJsonPathForAppGroups(customerID, defaultAppGroupId);
                    if (ApiFactory.getFileAccessAPI().isFileExists(appGroupFileName)) {
                        ApiFactory.getFileAccessAPI().deleteFile(appGroupFileName);
                    }
                }
            }

            // Event and one-line logs are written only after all cleanup completes; any earlier
            // exception skips them.
            DCEventLogUtil.getInstance().addEvent(30004, loginName, null, "smp.appctrl.eventlog.policy_delete_success_desc", customGroupName, true, customerID);
            final ACPOneLineLogUtil oneLineLogUtil = new ACPOneLineLogUtil();
            oneLineLogUtil.policyLog(customGroupID, customGroupName, cgCategory, policyID, "POLICY_DELETE_SUCCESS", customerID);
        } catch (Exception e) {
            appCtrlLogger.log(Level.SEVERE, "Exception while handling policy associate listener", e);
        }
    }

}
