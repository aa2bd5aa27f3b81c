/*
 * Emits single-line security log entries for application control events. Each single-entry method
 * packs its arguments into a json-simple JSONObject and passes it to addLog, which forwards it to
 * SecurityOneLineLogger under the ApplicationControl module with the caller's method tag. The
 * map-based policyLog walks every policy and custom group pair and delegates to the per-group
 * overload, producing one entry per pair. In the single-entry methods a failure while building the
 * entry is caught and only noted on the application control logger.
 */
package com.me.smp.applicationcontrol.core.util;

import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.smp.common.api.v1.model.CustomGroupBean;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONObject;

public class ACPOneLineLogUtil {
    
    /**
     * Receives only the short notice written when building a one-line entry fails.
     */
    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger"); 
    
    /**
     * Seven fields land in one entry, each under its own key; null arguments are stored as given.
     */
    public void appGroupLog(Long grpID, Integer groupType, Integer groupPlatformType, Integer groupCategory,
            Long userID, Long lastUpdatedTime, String logOneLineMethod, Long customerID)
    {
        try {
            JSONObject appGroupLog = new JSONObject();
            appGroupLog.put("appGroupID", grpID);
            appGroupLog.put("appGroupType", groupType);
            appGroupLog.put("platformID", groupPlatformType);
            appGroupLog.put("appGroupCategory", groupCategory);
            appGroupLog.put("appGroupModifiedUser", userID);
            appGroupLog.put("appGroupModifiedTime", lastUpdatedTime);
            appGroupLog.put("customerID", customerID);
            addLog(appGroupLog, logOneLineMethod);
            
        } catch (Exception e) {
            appCtrlLogger.info("Json exception while Adding the data to OneLine Logger");
        }
    }
    
    /**
     * policyMap maps a policy ID to a map keyed by custom group ID whose Integer values are not
     * read. Every group ID must be present in cgMap, since a missing one gives a null bean and a
     * NullPointerException that this loop does not catch. For example, one policy linked to groups
     * 11 and 12 yields two entries.
     */
    public void policyLog(HashMap<Long, CustomGroupBean> cgMap, HashMap<Long, HashMap<Long, Integer>> policyMap, String logOneLineMethod, Long customerID)
    {
        for (Map.Entry<Long, HashMap<Long, Integer>> entry : policyMap.entrySet())
        {
            Long policyID = entry.getKey();
            CustomGroupBean cgBean = null;
            HashMap<Long, Integer> cgMapData = entry.getValue();
            for (Long cgId : cgMapData.keySet())
            {
                cgBean = cgMap.get(cgId);
                // Hands each policy and group pair to the overload below, which builds and writes
                // the entry for it.
                policyLog(cgId, cgBean.getName(), Integer.valueOf(cgBean.getCgCategory()), policyID, logOneLineMethod, customerID);
            }
        }
    }
    
    public void policyLog(Long cgResID, String customGrpName, Integer customGrpCategory, Long policyID, String logOneLineMethod, Long customerID)
    {
        try {
            JSONObject policyLog = new JSONObject();
            // The casts to Object only select json-simple's raw put; they do not change the stored
            // values.
            policyLog.put("CustomGroupID", (Object) cgResID);
            policyLog.put("CustomGroupName", (Object) customGrpName);
            policyLog.put("CUSTOM_GROUP_CATEGORY", (Object) customGrpCategory);
            policyLog.put("policyID", (Object) policyID);
            policyLog.put("customerID", customerID);
            addLog(policyLog, logOneLineMethod);
            
        } catch (Exception e) {
            appCtrlLogger.info("Json exception while Adding the data to OneLine Logger");
        }
    }
    
    /**
     * Entries of this kind carry only the computer resource ID and the customer ID.
     */
    public void tempPolicyLog(Long resourceID, String logOneLineMethod, Long customerID)
    {
        try {
            JSONObject appGroupLog = new JSONObject();
            appGroupLog.put("ComputerId", resourceID);
            appGroupLog.put("customerID", customerID);
            addLog(appGroupLog, logOneLineMethod);
            
        } catch (Exception e) {
            appCtrlLogger.info("Json exception while Adding the data to OneLine Logger");
        }
    }
    
    /**
     * Single exit point for all entries: the module name is fixed and the level is always INFO, so
     * only the method tag and the payload vary between callers.
     */
    public void addLog(JSONObject oneLineLog, String logOneLineMethod) {
    	SecurityOneLineLogger.log("ApplicationControl", logOneLineMethod, oneLineLog, Level.INFO);
    }
}
