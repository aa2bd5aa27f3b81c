/*
 * Converts application-control policy associate, modify and de-associate events into JSON entries
 * on "acp-internal-listener-queue", tagged with data types 123, 124 and 125 respectively. Each
 * method reads the policy and custom group IDs, looks up the group category through
 * ResourceDataProvider when the event gives none, adds the current login name, and posts the
 * payload under a file name built from group ID, policy ID and post time. Exceptions raised inside
 * each method's try block are logged and not rethrown. The modify path has the most logic: it
 * defaults the modification time and user, and adds fields that depend on whether the change came
 * through a custom group or an app group.
 */
package com.me.smp.applicationcontrol.core.service.listenerimpl;

import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.queue.DCQueue;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.smp.applicationcontrol.core.listeners.policy.AppPolicyEvent;
import com.me.smp.applicationcontrol.core.listeners.policy.AppPolicyListener;
import com.me.smp.common.dataprovider.ResourceDataProvider;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.simple.JSONObject;

public class AppPolicyListenerImpl implements AppPolicyListener {

    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");

    /**
     * Requires the event's properties to contain "remarks". If the properties or that key are
     * missing, the toString call throws, the error is logged and nothing is queued.
     */
    @Override
    public void associateAppCtrlPolicy(AppPolicyEvent appPolicyEvent) {
        // These two reads sit outside the try, so a failure in them reaches the caller instead of
        // being logged.
        Long policyID = appPolicyEvent.getPolicyID();
        Long customGroupID = appPolicyEvent.getCustomGroupID();
        try {
            Integer cgCategory = appPolicyEvent.getCgCategory();
            Long customerID = appPolicyEvent.getCustomerID();
            Properties appProps = appPolicyEvent.getAppPolicyProps();
            Long policyModifiedTime = appPolicyEvent.getModifiedTime();
            String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
            String remarks = appProps.get("remarks").toString();
            // A null or negative category, for example -1, is replaced by a lookup from the group
            // and customer IDs.
            if (cgCategory == null || cgCategory < 0) {
                cgCategory = ResourceDataProvider.getCGCategoryID(customGroupID, customerID);
            }
            JSONObject qData = new JSONObject();
            qData.put("policyID", policyID);
            qData.put("customGroupID", customGroupID);
            qData.put("cgCategory", cgCategory);
            qData.put("customerID", customerID);
            qData.put("policyModifiedTime", policyModifiedTime);
            qData.put("remarks", remarks);
            qData.put("loginName", loginName);
            Long postedTime = System.currentTimeMillis();
            // Example: group 7 and policy 3 posted at 1000 ms give "7-acp-3-policy-1000.txt".
            String qFileName = customGroupID + "-acp-" + policyID + "-policy-" + postedTime + ".txt";
            DCQueue queue = DCQueueHandler.getQueue("acp-internal-listener-queue");
            DCQueueData queueData = new DCQueueData();
            queueData.postTime = postedTime;
            queueData.queueData = qData.toString();
            queueData.queueDataType = 123;
            queueData.fileName = qFileName;
            queue.addToQueue(queueData, qData.toString());
        } catch (Exception e) {
            appCtrlLogger.log(Level.SEVERE, "Exception while handling policy associate listener", e);
        }
    }

    /**
     * Posts a type-124 entry. Unlike the associate path, it tolerates null properties or a missing
     * "remarks" key.
     */
    @Override
    public void modifyAppCtrlPolicy(AppPolicyEvent appPolicyEvent) {
        Long policyID = appPolicyEvent.getPolicyID();
        Long customGroupID = appPolicyEvent.getCustomGroupID();
        try {
            Integer cgCategory = appPolicyEvent.getCgCategory();
            Long customerID = appPolicyEvent.getCustomerID();
            // The defaults are the current time and the logged-in user's ID; both are replaced
            // below when the event supplies its own values.
            Long policyModifiedTime = System.currentTimeMillis();
            Long policyModifiedBy = SyMUtil.getInstance().getLoggedInUserID();
            String loginName = "";
            String remarks;

            if (appPolicyEvent.getModifiedTime() != null) {
                policyModifiedTime = appPolicyEvent.getModifiedTime();
            }

            if (appPolicyEvent.getModifiedBy() != null) {
                policyModifiedBy = appPolicyEvent.getModifiedBy();
            }

            Properties appProps = appPolicyEvent.getAppPolicyProps();

            loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
            // Remarks become an empty string when the properties are null or lack the key.
            remarks = appProps != null && appProps.containsKey("remarks") ? appProps.get("remarks").toString() : "";

            if (cgCategory == null || cgCategory < 0) {
                cgCategory = ResourceDataProvider.getCGCategoryID(customGroupID, customerID);
            }

            JSONObject qData = new JSONObject();
            qData.put("policyID", policyID);
            qData.put("customGroupID", customGroupID);
            qData.put("policyModifiedTime", policyModifiedTime);
            qData.put("policyModifiedBy", policyModifiedBy);
            qData.put("cgCategory", cgCategory);
            qData.put("customerID", customerID);
            // The invocation label is looked up first in the properties and then in the event's
            // policy JSON. A null result means neither holds it, so no invocation-specific fields
            // are added.
            String typeOfInvocation = appProps != null && appProps.containsKey("invokationLabel") ? appProps.get("invokationLabel").toString() : (appPolicyEvent.getAppPolicyJson().containsKey("invokationLabel")) ? appPolicyEvent.getAppPolicyJson().get("invokationLabel").toString() : null;
            if (typeOfInvocation != null) {
                qData.put("typeOfInvocation", typeOfInvocation);
                // Custom-group invocation adds removal data only when the properties flag
                // resourcesRemoved as TRUE. This branch reads the properties, so they must be
                // non-null even if the label came from the JSON.
                if (typeOfInvocation.equals("invokedByCG")) {
                    if (appProps.get("resourcesRemoved") != null && appProps.get("resourcesRemoved") == Boolean.TRUE) {
                        // Each array element is parsed from its string form into a list; for
                        // example {4L, 9L} becomes the list [4, 9].
                        Long[] removedResourcesLongList = (Long[]) appProps.get("removedResourcesLongList");
                        List<Long> removedList = Arrays.stream(removedResourcesLongList)
                                .mapToLong(i -> Long.parseLong(i.toString()))
                                .boxed()
                                .collect(Collectors.toList());
                        qData.put("resourcesRemoved", appProps.get("resourcesRemoved"));
                        qData.put("removedResourcesLongList", removedList);
                    }
                } else if (typeOfInvocation != null && typeOfInvocation.equals("invokedByAG")) {
                    // App-group invocation parses the group type and ID from the string values in
                    // the policy JSON. If either key is absent, the call throws and the error is
                    // logged. The remarks and login name are replaced by the JSON's values, which
                    // may be null.
                    Integer appGroupType = Integer.parseInt(appPolicyEvent.getAppPolicyJson().get("appGroupType").toString());
                    Long appGroupID = Long.parseLong(appPolicyEvent.getAppPolicyJson().get("appGroupID").toString());
                    remarks = (String) appPolicyEvent.getAppPolicyJson().get("remarks");
                    loginName = (String) appPolicyEvent.getAppPolicyJson().get("loginName");
                    qData.put("appGroupType", appGroupType);
                    qData.put("appGroupID", appGroupID);
                }
            }
            // These are put after the branches so that any app-group overrides of login name and
            // remarks are the values queued.
            qData.put("loginName", loginName);
            qData.put("remarks", remarks);

            Long postedTime = System.currentTimeMillis();
            String qFileName = customGroupID + "-acp-" + policyID + "-policy-" + postedTime + ".txt";
            DCQueue queue = DCQueueHandler.getQueue("acp-internal-listener-queue");
            DCQueueData queueData = new DCQueueData();
            queueData.postTime = postedTime;
            queueData.queueData = qData.toString();
            queueData.queueDataType = 124;
            queueData.fileName = qFileName;
            queue.addToQueue(queueData, qData.toString());
        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, "Exception while handling policy modified listener", ex);
        }
    }

    /**
     * Posts a type-125 entry with no remarks or modification time. The properties must be
     * non-null; policyType is null when they lack that key.
     */
    @Override
    public void deAssociateAppCtrlPolicy(AppPolicyEvent appPolicyEvent) {
        Long policyID = appPolicyEvent.getPolicyID();
        Long customGroupID = appPolicyEvent.getCustomGroupID();
        String policyType = null;
        try {
            Integer cgCategory = appPolicyEvent.getCgCategory();
            Properties appPolicyProperties = appPolicyEvent.getAppPolicyProps();
            policyType = appPolicyProperties.containsKey("policyType") ? appPolicyProperties.getProperty("policyType") : null;
            String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
            Long customerID = appPolicyEvent.getCustomerID();

            // Same category fallback as the other two methods: a null or negative value triggers
            // the lookup.
            if (cgCategory == null || cgCategory < 0) {
                cgCategory = ResourceDataProvider.getCGCategoryID(customGroupID, customerID);
            }

            JSONObject qData = new JSONObject();
            qData.put("policyID", policyID);
            qData.put("customGroupID", customGroupID);
            qData.put("policyType", policyType);
            qData.put("customerID", customerID);
            qData.put("loginName", loginName);
            qData.put("cgCategory", cgCategory);
            Long postedTime = System.currentTimeMillis();
            String qFileName = customGroupID + "-acp-" + policyID + "-policy-" + postedTime + ".txt";
            DCQueue queue = DCQueueHandler.getQueue("acp-internal-listener-queue");
            DCQueueData queueData = new DCQueueData();
            queueData.postTime = postedTime;
            queueData.queueData = qData.toString();
            queueData.queueDataType = 125;
            queueData.fileName = qFileName;
            queue.addToQueue(queueData, qData.toString());
        } catch (Exception e) {
            appCtrlLogger.log(Level.SEVERE, "Exception while handling policy associate listener", e);
        }
    }

}
