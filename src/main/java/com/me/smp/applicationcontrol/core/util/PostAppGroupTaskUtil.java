/*
 * Runs the follow-up work after an app group is created, modified or deleted, taking IDs, types
 * and audit values from a JSON payload. Creation and modification regenerate the group's JSON file
 * and the customer's ACP global settings. Modification then starts collection-file updates and
 * raises modify events for policies using the group. Deletion removes the group file, refreshes
 * global settings, deletes policies left empty and updates the rest. TA deletion removes stored
 * details and files for a list of groups. Each method logs and swallows exceptions, so steps done
 * before a failure are kept.
 */
package com.me.smp.applicationcontrol.core.util;

import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.filehandling.AppCtrlCollnFileHandling;
import com.me.smp.applicationcontrol.core.listeners.policy.AppPolicyEvent;
import com.me.smp.applicationcontrol.core.listeners.policy.AppPolicyHandler;
import com.me.smp.common.collections.ISMPPolicyDataProvider;
import com.me.smp.common.collections.SMPMetaDataUtil;
import com.me.smp.common.collections.SMPPolicyDataProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONObject;

public class PostAppGroupTaskUtil {

    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");


    public void postAppGroupCreation(JSONObject jsonObject) {
        String sourceMethod = "postAppGroupCreation";
        try {
            final Long appGroupID = (Long) jsonObject.get("appGroupID");
            final Long customerID = (Long) jsonObject.get("customerID");
            // The type is read through toString and parsed, so both numeric and string values
            // work; a missing key throws, and nothing is generated after the log.
            Integer appGroupType = Integer.parseInt(jsonObject.get("appGroupType").toString());

            /* Generation of App Group JSON */
            AppCtrlCollnFileHandling appCtrlCollnFileHandling = new AppCtrlCollnFileHandling();
            appCtrlCollnFileHandling.generateAppGroupJSON(appGroupID, customerID);
            /* Generation of ACP Global Settings JSON */
            appCtrlCollnFileHandling.generateAndUpdateACPGlobalSettings(customerID, appGroupType);

        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, sourceMethod + "Exception while modification of App group from Listener", ex);
        }
    }

    public void postAppGroupModification(JSONObject jsonObject) {
        String sourceMethod = "modifyAppGroup";
        try {
            final Long appGroupID = (Long) jsonObject.get("appGroupID");
            final Long customerID = (Long) jsonObject.get("customerID");
            // Modifier and time are only carried into the policy events below.
            final Long modifiedTime = (Long) jsonObject.get("modifiedTime");
            final Long modifiedBy = (Long) jsonObject.get("modifiedBy");
            Integer appGroupType = Integer.parseInt(jsonObject.get("appGroupType").toString());
            Integer platformType = Integer.parseInt(jsonObject.get("platformType").toString());

            /* Generation of App Group JSON */
            AppCtrlCollnFileHandling appCtrlCollnFileHandling = new AppCtrlCollnFileHandling();
            appCtrlCollnFileHandling.generateAppGroupJSON(appGroupID, customerID);
            /* Generation of ACP Global Settings JSON */
            appCtrlCollnFileHandling.generateAndUpdateACPGlobalSettings(customerID, appGroupType);

            /* Policy collection file updation */
            new AppCtrlPolicyCollectionUtil().invokeCollnFileUpdationAsync(appGroupID, customerID, platformType);
            List<Long> policyIDs = new AppCtrlPolicyDBUtil().getPoliciesAssociatedToAppGroup(appGroupID, customerID);
            ISMPPolicyDataProvider smpPolicyDataProvider = new SMPPolicyDataProvider();
            AppPolicyHandler appPolicyHandler = new AppPolicyHandler();
            for ( Long policyID : policyIDs) {
                HashMap<Long, Integer> customGroup = smpPolicyDataProvider.getCustomGroupDetailsAssociatedToPolicy(policyID, "AppGroup", customerID);
                // The loop breaks after its first key, so each policy raises at most one event,
                // for whichever custom group the HashMap yields first; a policy with no group
                // raises none.
                Iterator temp = customGroup.keySet().iterator();
                while (temp.hasNext()) {
                    final Long cgId = (Long) temp.next();
                    // The whole payload is passed into the event, alongside the value stored for
                    // cgId.
                    final AppPolicyEvent appPolicyEvent = new AppPolicyEvent(policyID, cgId, customGroup.get(cgId), modifiedBy, modifiedTime, jsonObject, customerID);
                    appPolicyHandler.invokeAppPolicyListeners(appPolicyEvent, AppCtrlConstants.APP_POLICY_MODIFY);
                    break;
                }
            }
        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, sourceMethod + "Exception while modification of App group from Listener", ex);
        }
    }

    public void postAppGroupDeletion(final JSONObject jsonObject) {
        final String sourceMethod = "deleteAppGroup";
        try {
            final Long appGroupID = (Long) jsonObject.get("appGroupID");
            final Long customerID = (Long) jsonObject.get("customerID");
            final Long modifiedTime = (Long) jsonObject.get("modifiedTime");
            final Long modifiedBy = (Long) jsonObject.get("modifiedBy");
            final String loginName = jsonObject.get("loginName").toString();
            Integer appGroupType = Integer.parseInt(jsonObject.get("appGroupType").toString());
            Integer platformType = Integer.parseInt(jsonObject.get("platformType").toString());
            String appGroupFile = SMPMetaDataUtil.getJsonPathForAppGroups(customerID, appGroupID);
            Boolean isPrivilege = Boolean.FALSE;
            // The privilege flag decides later whether the surviving policies get their privilege
            // status set to false.
            if (appGroupType != null && Arrays.asList(AppCtrlConstants.PRIVILEGE_TYPES).contains(appGroupType)) {
                isPrivilege = Boolean.TRUE;
            }
            // This list belongs to the payload, so the removeAll below also prunes the list that
            // every later event sees through jsonObject.
            List<Long> policyIDs = (List<Long>) jsonObject.get("policyIDs");

            /* Delete AppGroup JSON file */
            if (ApiFactory.getFileAccessAPI().isFileExists(appGroupFile)) {
                ApiFactory.getFileAccessAPI().deleteFile(appGroupFile);
            }
            /* Updation of ACP Global Settings JSON */
            new AppCtrlCollnFileHandling().generateAndUpdateACPGlobalSettings(customerID, appGroupType);

            ISMPPolicyDataProvider smpPolicyDataProvider = new SMPPolicyDataProvider();
            AppCtrlPolicyCollectionUtil appCtrlPolicyCollectionUtil = new AppCtrlPolicyCollectionUtil();
            // For example, policyIDs [1, 2, 3] with policy 2 deleted as empty leaves [1, 3] for
            // collections, privilege status, file updates and events.
            List<Long> removedPolicies = appCtrlPolicyCollectionUtil.deleteEmptyPolicy(policyIDs, customerID, loginName);
            policyIDs.removeAll(removedPolicies);

            // Collections are looked up after pruning, so deleted policies contribute none.
            List<Long> collectionIDs = new ArrayList<Long>(smpPolicyDataProvider.getCollectionAssociatedToPolicy(policyIDs, true, customerID).keySet());
            /*Updating privilege status */
            if (isPrivilege && !policyIDs.isEmpty()) {
                new AppCtrlPolicyDBUtil().updatePrivilegeStatus(policyIDs, false, customerID);
            }
            appCtrlPolicyCollectionUtil.invokeCollnFileUpdationAsync(appGroupID, customerID, policyIDs, collectionIDs, platformType);
            AppPolicyHandler appPolicyHandler = new AppPolicyHandler();
            for (Long policyID : policyIDs) {
                HashMap<Long, Integer> customGroup = smpPolicyDataProvider.getCustomGroupDetailsAssociatedToPolicy(policyID, "AppGroup", customerID);
                Iterator temp = customGroup.keySet().iterator();
                while (temp.hasNext()) {
                    final Long cgId = (Long) temp.next();
                    final AppPolicyEvent appPolicyEvent = new AppPolicyEvent(policyID, cgId, customGroup.get(cgId), modifiedBy, modifiedTime, jsonObject, customerID);
                    // Surviving policies get a modify event, not a delete event, with the same
                    // one-group-per-policy limit as modification.
                    appPolicyHandler.invokeAppPolicyListeners(appPolicyEvent, AppCtrlConstants.APP_POLICY_MODIFY);
                    break;
                }
            }
        } catch (Exception e) {
            appCtrlLogger.log(Level.SEVERE, sourceMethod + "Exception while deleting App group association from Listener", e);
        }
    }

    public void postTAAppGroupDeletion(JSONObject jsonObject) {
        try {
            List<Long> appGroupIDs = (List<Long>) jsonObject.get("appGroupIDs");
            Long customerID = (Long) jsonObject.get("customerID");
            // Stored details are deleted first; if that throws, no file is removed, and a failure
            // on one file stops the loop for the groups after it.
            new AppCtrlDBUtil().deleteAppGroupDetails(appGroupIDs, customerID);
            for (Long appGroupID : appGroupIDs) {
                String appGroupFile = SMPMetaDataUtil.getJsonPathForAppGroups(customerID, appGroupID);
                if (ApiFactoryProvider.getFileAccessAPI().isFileExists(appGroupFile)) {
                    ApiFactory.getFileAccessAPI().deleteFile(appGroupFile);
                }
            }
        } catch (Exception e) {
            // Failures here are logged at INFO, not SEVERE as in the other methods.
            appCtrlLogger.log(Level.INFO, "Exception while deleting TA Appgroups", e);
        }
    }
}
