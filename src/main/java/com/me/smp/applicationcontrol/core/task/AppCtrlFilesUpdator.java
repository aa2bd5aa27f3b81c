/*
 * Scheduled task that regenerates application control policy and collection files for one app
 * group and customer. It reads IDs from the task properties. When the policy or collection list is
 * absent or empty, it looks the list up in the database by app group instead. It writes a policy
 * JSON for each policy that is not DiscoveryAndRemediation, then updates collection versions and
 * regenerates their XML, then writes metadata for each collection. Any exception ends the
 * remaining steps and is logged, and the completion message is still logged afterwards.
 */
package com.me.smp.applicationcontrol.core.task;

import com.adventnet.persistence.DataObject;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.smp.applicationcontrol.core.AppCtrlConfigHandler;
import com.me.smp.applicationcontrol.core.filehandling.AppCtrlCollnFileHandling;
import com.me.smp.applicationcontrol.core.util.AppCtrlDBUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlPolicyDBUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppCtrlFilesUpdator implements SchedulerExecutionInterface {

    private Logger logger = Logger.getLogger("AppCtrlLogger");
    private static String sourceClass = AppCtrlFilesUpdator.class.getName();

    @Override
    public void executeTask(Properties props) {
        String sourceMethod = "executeTask";
        try {
            // A missing appGroupID or customerID becomes -1. A present but non-numeric value
            // throws NumberFormatException and ends the task in the catch block.
            Long appGroupId = props.get("appGroupID") != null ? Long.parseLong((props.get("appGroupID").toString())) : -1L;
            Long customerId = props.get("customerID") != null ? Long.parseLong((props.get("customerID").toString())) : -1L;
            // policyIDs and collectionIDs are read as JSON arrays of numbers, so "[101,102]"
            // becomes the list [101, 102]. Arrays.asList returns a fixed-size list, which is why
            // the collection IDs are copied into an ArrayList before the version update.
            List<Long> policyIds = props.get("policyIDs") != null ? Arrays.asList(new ObjectMapper().readValue(props.get("policyIDs").toString(), Long[].class)) : null;
            List<Long> collnIds = props.get("collectionIDs") != null ? Arrays.asList(new ObjectMapper().readValue(props.get("collectionIDs").toString(), Long[].class)) : null;
            // platformID stays -1 when platformType is absent or maps to null.
            Integer platformID = -1;
            if (props.containsKey("platformType")) {
                platformID = props.get("platformType") != null ? Integer.parseInt((props.get("platformType").toString())) : -1;
            }
            AppCtrlCollnFileHandling fileHandling = new AppCtrlCollnFileHandling();
            AppCtrlPolicyDBUtil appCtrlPolicyDBUtil = new AppCtrlPolicyDBUtil();
            
            logger.log(Level.INFO, "{0} : {1} **********Application Control File Update Task************** cxid {2}", new Object[]{sourceClass, sourceMethod, customerId});
            
            /*              Check if PolicyIds and CollectionIds List is Empty or not then finding them from DB              */
            
            if(policyIds == null || policyIds.isEmpty()) {
                // These database lookups use the app group and customer IDs, which are -1 when the
                // properties did not supply them.
                policyIds = appCtrlPolicyDBUtil.getPoliciesAssociatedToAppGroup(appGroupId, customerId);
            }

            if(collnIds == null || collnIds.isEmpty()) {
                collnIds = appCtrlPolicyDBUtil.getCollectionAssociatedToAppGroup(appGroupId, customerId);
            }

            /*              Generate the policy JSON for every policy except Discovery and Remediation ones              */
            HashMap<Long, String> policyTypeMap = new AppCtrlDBUtil().getPolicyType(policyIds);
            // A policy is skipped when it is missing from the type map as well as when its type is
            // DiscoveryAndRemediation.
            for(Long policyID : policyIds) {
                if(policyTypeMap.keySet().contains(policyID)) {
                    if(policyTypeMap.get(policyID).equals("DiscoveryAndRemediation")) {
                        continue;
                    }
                    fileHandling.generateAppPolicyJSON(policyID, customerId);
                }
            }

            /*          Updating versions and regenerating the XML for the collections     */
            new AppCtrlConfigHandler().updateVersionsAndGenerateXml(new ArrayList<>(collnIds), customerId);

            for(Long collectionID : collnIds) {
                DataObject policyDO = appCtrlPolicyDBUtil.getPolicyDeployData(collectionID);
                // Metadata is written only for collections whose deploy data object has rows.
                if(!policyDO.isEmpty()) {
                    fileHandling.generateAppPolicyCollnMeta(policyDO, collectionID, customerId, Integer.valueOf(2000));
                    fileHandling.generateACMetaData(collectionID, customerId, platformID);
                }
            }

        } catch (Exception ex) {
            logger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + " : Unable to perform Application Control File Update Task", ex);
        }
        // This line sits outside the try block, so it is logged whether or not the task failed.
        logger.log(Level.INFO, sourceClass + ":" + sourceMethod, "**********Application Control File Update Task Completed**************");
    }
}
