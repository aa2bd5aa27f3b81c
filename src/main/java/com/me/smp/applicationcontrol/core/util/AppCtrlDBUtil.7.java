package com.me.smp.applicationcontrol.core.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.smp.applicationcontrol.api.v1.model.AppRuleBean;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class AppCtrlDBUtil {
    
        private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
        private static String sourceClass = AppCtrlDBUtil.class.getName();

    
        /**
         * method to add app group rules in DB
         */
        public void addIndividualAppGrpRules(Long appGroupID, Object ruleData, Integer ruleType, DataObject resultDataObject, Long customerID, Integer isRestrictChildProcess, Integer verifiedStatus) {
            Row row;
            String sourceMethod ="addIndividualAppGrpRules";
            try {
                row = new Row("MasterApplicationRules");
                row.set("CUSTOMER_ID", customerID);
                row.set("APP_RULE_TYPE", ruleType);
                row.set("APPLICABLE_FEATURES", isRestrictChildProcess);
                resultDataObject.addRow(row);
                // The rule ID is read back after addRow, so the child rows and the group link
                // share the key the DataObject gave the new MasterApplicationRules row.
                Object ruleID = row.get("APP_RULE_ID");
                Row ruleRow;
                // Rule types 1 to 5 and 9 each add one detail row keyed by the rule ID. Any other
                // type adds only the master row and the group link. Only types 1 to 3 carry
                // VERIFICATION_STATUS.
                switch (ruleType) {
                    case 1:
                        ruleRow = new Row("ACPVendorRules");
                        ruleRow.set("APP_RULE_ID", ruleID);
                        ruleRow.set("VENDOR_ID", ruleData);
                        ruleRow.set("VERIFICATION_STATUS", verifiedStatus);
                        resultDataObject.addRow(ruleRow);
                        break;
                        
                    case 2:
                        ruleRow = new Row("ACPProductRules");
                        ruleRow.set("APP_RULE_ID", ruleID);
                        ruleRow.set("PRODUCT_VENDOR_ID", ruleData);
                        ruleRow.set("VERIFICATION_STATUS", verifiedStatus);
                        resultDataObject.addRow(ruleRow);
                        break;
                        
                    case 3:
                        ruleRow = new Row("ACPExecutableRuleList");
                        ruleRow.set("APP_RULE_ID", ruleID);
                        ruleRow.set("EXE_PRODUCT_VENDOR_ID", ruleData);
                        ruleRow.set("VERIFICATION_STATUS", verifiedStatus);
                        resultDataObject.addRow(ruleRow);
                        break;
                        
                    case 4:
                        ruleRow = new Row("ACPFileHashRules");
                        ruleRow.set("APP_RULE_ID", ruleID);
                        ruleRow.set("FILE_HASH_ID", ruleData);
                        resultDataObject.addRow(ruleRow);
                        break;
                        
                    case 5:
                        ruleRow = new Row("ApprovedFolderRules");
                        ruleRow.set("APP_RULE_ID", ruleID);
                        ruleRow.set("FOLDER_PATH", ruleData);
                        resultDataObject.addRow(ruleRow);
                        break;
                    case 9:
                        ruleRow = new Row("StoreAppRuleList");
                        ruleRow.set("APP_RULE_ID", ruleID);
                        ruleRow.set("STOREAPP_ID", ruleData);
                        resultDataObject.addRow(ruleRow);
                        break;
                }
                // The group-to-rule link is added only when a rule ID was obtained. A null or -1
                // ID means no usable key, so no link row is written.
                if (ruleID != null && !ruleID.equals(-1L)) {
                    row = new Row("ACPApplicationGroupToRulesRel");
                    row.set("APP_GROUP_ID", appGroupID);
                    row.set("APP_RULE_ID", ruleID);
                    resultDataObject.addRow(row);
                }
            } catch (Exception ex) {
                 AppCtrlLogUtil.addLog(appCtrlLogger, Level.SEVERE, "{0} :: {1} :: Exception occurred while adding appGroup Rules: AppGroupID :{2} , AppGroupType :{3}", new Object[]{sourceClass, sourceMethod, appGroupID, ruleType}, ex);
            }
        }
        /**
         * method to construct app rule details for rule APIs response   
         */
        public List<AppRuleBean> constructAppRuleDetails(DataObject dataObject, List<AppRuleBean> appRuleBeanList) throws DataAccessException {
            Row ruleRow;
            Long appRuleID;
            Integer appRuleType;
            JSONObject jsonObject = null;
            if (dataObject != null) {
                Iterator masterAppRules = dataObject.getRows("MasterApplicationRules");
                while (masterAppRules.hasNext()) {
                    AppRuleBean appRuleBean = new AppRuleBean();
                    jsonObject = new JSONObject();
                    Row masterAppRuleRow = (Row) masterAppRules.next();
                    appRuleID = (Long) masterAppRuleRow.get("APP_RULE_ID");
                    appRuleType = (Integer) masterAppRuleRow.get("APP_RULE_TYPE");
                    // A null APP_RULE_TYPE would throw when the switch unboxes it. Unlisted types
                    // get only appRuleID in their details.
                    switch (appRuleType) {
                        case 1:
                            ruleRow = dataObject.getRow("ACPVendorRules", new Criteria(Column.getColumn("ACPVendorRules", "APP_RULE_ID"), appRuleID, 0));
                            jsonObject.put("vendorID", ruleRow.get("VENDOR_ID").toString());
                            jsonObject.put("isVerified", ruleRow.get("VERIFICATION_STATUS"));
                            break;
                        case 2:
                            ruleRow = dataObject.getRow("ACPProductRules", new Criteria(Column.getColumn("ACPProductRules", "APP_RULE_ID"), appRuleID, 0));
                            jsonObject.put("productVendorID", ruleRow.get("PRODUCT_VENDOR_ID").toString());
                            jsonObject.put("isVerified", ruleRow.get("VERIFICATION_STATUS"));
                            break;
                        case 3:
                            ruleRow = dataObject.getRow("ACPExecutableRuleList", new Criteria(Column.getColumn("ACPExecutableRuleList", "APP_RULE_ID"), appRuleID, 0));
                            jsonObject.put("exeProductVendorID", ruleRow.get("EXE_PRODUCT_VENDOR_ID").toString());
                            jsonObject.put("isVerified", ruleRow.get("VERIFICATION_STATUS"));
                            break;
                        case 4:
                            Row hashRule = dataObject.getRow("ACPFileHashRules", new Criteria(Column.getColumn("ACPFileHashRules", "APP_RULE_ID"), appRuleID, 0));
                            jsonObject.put("fileHashID", hashRule.get("FILE_HASH_ID").toString());
                            break;
                        case 5:
                            Row folderPathRule = dataObject.getRow("ApprovedFolderRules", new Criteria(Column.getColumn("ApprovedFolderRules", "APP_RULE_ID"), appRuleID, 0));
                            // The folder path is stored as-is; every other ID is written as a
                            // string.
                            jsonObject.put("folderPath", folderPathRule.get("FOLDER_PATH"));
                            break;
                        case 9:
                            Row storeAppRule = dataObject.getRow("StoreAppRuleList", new Criteria(Column.getColumn("StoreAppRuleList", "APP_RULE_ID"), appRuleID, 0));
                            jsonObject.put("storeAppID", storeAppRule.get("STOREAPP_ID").toString());
                            break;
                    }
                    jsonObject.put("appRuleID", appRuleID.toString());
                    appRuleBean.setAppRuleType(appRuleType);
                    appRuleBean.setRuleDetails(jsonObject.toString());
                    appRuleBeanList.add(appRuleBean);
                }
            }
            return appRuleBeanList;
        }
        /**
         * method to get the given rule data that is deployed in the app group
         */
        public List getAppGroupDeployedRuleData(Long appGroupID, Integer appRuleType, List appRules, Integer verificationStatus, Long customerID) {
            String sourceMethod ="getAppGroupDeployedRuleData";
            List deployedRules = new ArrayList();
            // Rule types that have no VERIFICATION_STATUS column ignore any status passed in, so
            // the query never filters on a column the rule table lacks.
            if(!Arrays.asList(AppCtrlConstants.VERIFICATION_STATUS_APPLICABLE_RULE_TYPES).contains(appRuleType)){
                verificationStatus = null;
            }
            if(appGroupID != null && appGroupID != -1L && appRules !=null && !appRules.isEmpty()){
                SelectQuery selectQuery = null;
                Criteria criteria = null;
                RelationalAPI relationalAPI = RelationalAPI.getInstance();
                DataSet dataSet = null;
                Connection connection = null;
                Hashtable ruleDependencyTables = new AppCtrlRulesHandler().getAppRulesDependencyTables(appRuleType);
                selectQuery = new SelectQueryImpl(Table.getTable("MasterApplicationRules"));
                selectQuery.addJoin(new Join("MasterApplicationRules", "ACPApplicationGroupToRulesRel", new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, 2));
                // The second join's target table and the column filtered on come from the per-type
                // dependency table, so the same query serves every rule type.
                selectQuery.addJoin(new Join("ACPApplicationGroupToRulesRel", (String)ruleDependencyTables.get("ruleTableName"), new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, 2));
                criteria = new Criteria(Column.getColumn("ACPApplicationGroupToRulesRel", "APP_GROUP_ID"), appGroupID, 0);
                // The IN filter on the rule's data column limits the results to the candidates in
                // appRules.
                criteria=criteria.and(new Criteria(Column.getColumn((String)ruleDependencyTables.get("ruleTableName"), (String)ruleDependencyTables.get("joinColumnName")), appRules.toArray(), 8));
                criteria = criteria.and(new Criteria(Column.getColumn("MasterApplicationRules", "CUSTOMER_ID"), customerID, 0));
                if (verificationStatus != null) {
                    criteria = criteria.and(new Criteria(Column.getColumn((String)ruleDependencyTables.get("ruleTableName"), "VERIFICATION_STATUS"), verificationStatus, 0));
                }
                selectQuery.setCriteria(criteria);
                selectQuery.addSelectColumn(Column.getColumn((String)ruleDependencyTables.get("ruleTableName"), (String)ruleDependencyTables.get("joinColumnName")));
                try {
                    connection = relationalAPI.getConnection();
                    dataSet = relationalAPI.executeQuery(selectQuery, connection);
                    while (dataSet.next()) {
                        deployedRules.add(dataSet.getValue(ruleDependencyTables.get("joinColumnName").toString()));
                    }
                } catch (Exception ex) {
                    AppCtrlLogUtil.addLog(appCtrlLogger, Level.SEVERE, "{0}:: {1} :: Exception occurred while getting rule specific Appgroup deployed data: ", new Object[]{sourceClass, sourceMethod}, ex);
                } finally {
                    try {
                        if (dataSet != null) {
                            dataSet.close();
                        }
                        if (connection != null) {
                            connection.close();
                        }
                    } catch (Exception e) {
                        appCtrlLogger.log(Level.WARNING, "class : AppGroupService , method : getAssociatedCustomGroupCountById", e);
                    }
                }
            }
        return deployedRules;
        }
        /**
         * method to delete app rules in DB
         */
        public void deleteAppRules(Long customerID,Long appGroupID, List<Long> appRulesIDs) throws Exception {
            String sourceMethod="deleteAppRules";
            if (customerID != -1L && appGroupID != -1L && appRulesIDs.size() > 0) {
                try {
                    // Deletion starts from MasterApplicationRules and inner-joins through
                    // ACPApplicationGroupToRulesRel to ApplicationGroupDetails, so a rule is
                    // removed only when it is linked to this group and both the group and the rule
                    // belong to customerID.
                    DeleteQuery deleteQuery = new DeleteQueryImpl("MasterApplicationRules");
                    deleteQuery.addJoin(new Join("MasterApplicationRules", "ACPApplicationGroupToRulesRel", new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, 2));
                    deleteQuery.addJoin(new Join("ACPApplicationGroupToRulesRel", "ApplicationGroupDetails", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, 2));
                    Criteria criteria = new Criteria(Column.getColumn("ACPApplicationGroupToRulesRel", "APP_GROUP_ID"), appGroupID, 0);  
                    criteria =  criteria.and(new Criteria(Column.getColumn("ApplicationGroupDetails", "CUSTOMER_ID"), customerID, 0));
                    criteria =  criteria.and(new Criteria(Column.getColumn("MasterApplicationRules", "CUSTOMER_ID"), customerID, 0));
                    int start = 0;
                    int end = 0;
                    int offset = 1000;  // rule IDs are deleted in batches of this size
                    List<Long> list;
                    // The caller's list is consumed: each pass takes the first min(1000, size)
                    // IDs, deletes them, then removes them from appRulesIDs, so the loop ends when
                    // the list is empty. Example: 2500 IDs are deleted in passes of 1000, 1000 and
                    // 500, and the caller's list is left empty.
                    while (!appRulesIDs.isEmpty()) {
                        end = Math.min(offset, appRulesIDs.size());
                        // start stays 0 because the processed IDs are removed at the end of each
                        // pass, so the next batch always begins at the head of the list.
                        list = appRulesIDs.subList(start, end);
                        Criteria ruleCritera = new Criteria(Column.getColumn("MasterApplicationRules", "APP_RULE_ID"), list.toArray(), 8);
                        // The batch criteria is built fresh from the shared group and customer
                        // criteria on every pass, so one batch's IN list never carries over into
                        // the next.
                        deleteQuery.setCriteria(criteria.and(ruleCritera));
                        DataAccess.delete(deleteQuery);
                        // removeAll drops every occurrence of each batched value, including
                        // duplicates further down the list, so a repeated ID is deleted only once.
                        // The subList view must not be used after this structural change.
                        appRulesIDs.removeAll(list);
                    }
                    appCtrlLogger.log(Level.INFO, "{0} :: {1} :: Successfully deleted Removed App Rules : AppGroupID:{2} ", new Object[]{sourceClass, sourceMethod, appGroupID});
                } catch (Exception ex) {
                    AppCtrlLogUtil.addLog(appCtrlLogger, Level.SEVERE, "{0} :: {1} :: Exception Occurred while deleting removed App Rules : AppGroupID: {2} ", new Object[]{sourceClass, sourceMethod, appGroupID}, ex);
                }
            } else {
                throw new Exception(" AppCtrlDBUtil :: deleteAppRules :: Data Provided to delete application rules in a app group is not valid.");
            }
        }
        /**
         * Method to get select column list for Application repository tables
         */
        public List<Column> getRepoSelectColumnList(String tableName) {
            List<Column> selectColumnList = new ArrayList<>();
            Column column = null;
            if (tableName != null) {
                switch (tableName) {
                    case "ACPVendorDetails":
                        selectColumnList.add(Column.getColumn("ACPVendorDetails", "VENDOR_ID"));
                        selectColumnList.add(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"));
                        selectColumnList.add(Column.getColumn("ACPVendorDetails", "TEAM_ID"));
                        selectColumnList.add(Column.getColumn("ACPVendorDetails", "PLATFORM_ID"));
                        break;
                    case "ACPProductDetails":
                        selectColumnList.add(Column.getColumn("ACPProductDetails", "PRODUCT_ID"));
                        selectColumnList.add(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"));
                        selectColumnList.add(Column.getColumn("ACPProductDetails", "BUNDLE_ID"));
                        break;
                    case "ACPExecutableDetails":
                        selectColumnList.add(Column.getColumn("ACPExecutableDetails", "EXECUTABLE_ID"));
                        selectColumnList.add(Column.getColumn("ACPExecutableDetails", "FILE_NAME"));
                        selectColumnList.add(Column.getColumn("ACPExecutableDetails", "COMPANY_NAME"));
                        selectColumnList.add(Column.getColumn("ACPExecutableDetails", "FILE_DESCRIPTION"));
                        break;
                    case "ACPFileHashDetails":
                        selectColumnList.add(Column.getColumn("ACPFileHashDetails", "FILE_HASH_ID"));
                        selectColumnList.add(Column.getColumn("ACPFileHashDetails", "FILE_NAME"));
                        selectColumnList.add(Column.getColumn("ACPFileHashDetails", "SHA256_HASH"));
                        selectColumnList.add(Column.getColumn("ACPFileHashDetails", "HASH_TYPE"));
                        selectColumnList.add(Column.getColumn("ACPFileHashDetails", "PLATFORM_ID"));
                        selectColumnList.add(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"));
                        break;
                    case "StoreAppRepo":
                        selectColumnList.add(Column.getColumn("StoreAppRepo", "STOREAPP_ID"));
                        selectColumnList.add(Column.getColumn("StoreAppRepo", "DISPLAY_NAME"));
                        selectColumnList.add(Column.getColumn("StoreAppRepo", "CUSTOMER_ID"));
                        selectColumnList.add(Column.getColumn("StoreAppRepo", "PUBLISHER_DISPLAY_NAME"));
                        selectColumnList.add(Column.getColumn("StoreAppRepo", "PACKAGE_FULL_NAME"));
                        selectColumnList.add(Column.getColumn("StoreAppRepo", "PACKAGE_FAMILY_NAME"));
                        break;
                }
            }
            return selectColumnList;
        }
     
}
