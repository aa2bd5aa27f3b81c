/*
 * Builds log records for application group rule changes. One method asks AppGroupService for
 * details of the added and removed rules and writes them, with the group name, in a single logger
 * entry. The other turns one dataset row into a small JSON object whose keys depend on the rule
 * type. The two methods share only the static logger and keep no state between calls.
 */
package com.me.smp.applicationcontrol.core.util;

import com.adventnet.ds.query.DMDataSetWrapper;
import com.me.smp.applicationcontrol.api.v1.model.AppGroupBean;
import com.me.smp.applicationcontrol.api.v1.model.AppRulePostBean;
import com.me.smp.applicationcontrol.api.v1.service.AppGroupService;

import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ACPLoggingUtil {

    private static Logger logger = Logger.getLogger("AppCtrlAppGrpLogger");

    /**
     * Both rule lists go to the service unchecked, and toString is called on the service results,
     * so a null list returned from the service throws NullPointerException here.
     */
    public static void logForAppgroupModifications(Long customerID, AppGroupBean appGroupObj) throws SQLException {

        List<AppRulePostBean> AddedRules = appGroupObj.getAddedRules();
        List<AppRulePostBean> RemovedRules = appGroupObj.getRemovedRules();
        AppGroupService service = new AppGroupService();
        List addLog = service.getAddedRuleTypeData(customerID, AddedRules);
        List rmvdLog = service.getRemovedRuleTypeData(customerID, RemovedRules);
        // Placeholder indices follow the array order, so {2} is the group name even though it
        // appears first in the message; reordering the array would change which value lands where.
        logger.log(Level.SEVERE, "Application changes for appgroup :: {2} : AddedRules : {0} :: RemovedRules : {1}", new Object[]{addLog.toString(),rmvdLog.toString(),appGroupObj.getAppGroupName()});
    }
    
    /**
     * Picks two dataset columns per rule type: 1 vendor, 2 product, 3 file name, 4 file hash, 5
     * folder path, 9 store app; any other type matches no branch and leaves the object empty.
     */
    public static JSONObject processRuleDetailsForLog(Integer ruleType, DMDataSetWrapper dataSet) throws Exception{
        JSONObject logObj = new JSONObject();

        String methodLog = "processRuleDetailsObjFromDO";

        if (ruleType.equals(1)) {
                logObj.put("vendorID", dataSet.getValue("VENDOR_ID"));
                logObj.put("vendorName", dataSet.getValue("VENDOR_NAME"));
            } else if (ruleType.equals(2)) {
                logObj.put("PRODUCT_ID", dataSet.getValue("PRODUCT_ID"));
                logObj.put("productName", dataSet.getValue("PRODUCT_NAME"));
            } else if (ruleType.equals(3)) {
                logObj.put("fileName", dataSet.getValue("EXECUTABLE_ID"));
                logObj.put("fileName", dataSet.getValue("FILE_NAME"));
            } else if (ruleType.equals(4)) {
                logObj.put("fileHashID", dataSet.getValue("FILE_HASH_ID"));
                logObj.put("sha256Hash", dataSet.getValue("SHA256_HASH"));
            } else if (ruleType.equals(5)) {
                logObj.put("appRuleID", dataSet.getValue("APP_RULE_ID"));
                logObj.put("folderPath", dataSet.getValue("FOLDER_PATH"));
            } else if (ruleType.equals(9)) {
                logObj.put("storeAppID", dataSet.getValue("STOREAPP_ID"));
                logObj.put("storeAppName", dataSet.getValue("DISPLAY_NAME"));
            }

            // An empty result, for example rule type 7, is logged as an error but still returned,
            // so callers receive an empty object rather than an exception.
            if (logObj == null || logObj.length() == 0) {
                Exception e = new Exception("Exception while getting the rule details from the DB. Rule Type: "+ruleType);
                logger.log(Level.SEVERE, "Exception while processing logging data :: {0}", new Object[]{e});
            }

        return logObj;
        
    }
}
