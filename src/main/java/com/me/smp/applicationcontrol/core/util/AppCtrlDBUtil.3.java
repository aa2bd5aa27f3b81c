package com.me.smp.applicationcontrol.core.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.applicationcontrol.api.v1.model.AppCtrlPolicyBean;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.task.AppCtrlOnDemandTask;
import com.me.smp.common.collections.SMPPolicyDataProvider;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class AppCtrlDBUtil {

    private static Logger appCtrlLogger  = Logger.getLogger("AppCtrlLogger");
    private static String sourceClass = AppCtrlDBUtil.class.getName();

    /**
     * Fetches App Rule Count for Apps Rule Summary Graph
     */
    public static HashMap<String, Long> getAppRulesCount(Long appGroupId, Long customerID) throws SQLException {
        String sourceMethod = "getAppRulesCount";
        HashMap<String, Long> appRuleCountMap = new HashMap<>();
        SelectQuery query = new SelectQueryImpl(Table.getTable("MasterApplicationRules"));
        Criteria criteria = new Criteria(Column.getColumn("MasterApplicationRules", "CUSTOMER_ID"), customerID, 0);
        // A null or -1 appGroupId means rule counts across all groups of the customer.
        if(appGroupId!=null && (appGroupId != -1)) {
            // filter rules by the given group
            criteria = criteria.and(new Criteria(Column.getColumn("ACPApplicationGroupToRulesRel", "APP_GROUP_ID"), appGroupId, 0));
        }
        // Join type 2 keeps only rules that belong to at least one group. The COUNT below counts
        // group-rule links, not distinct rules, so a rule in two groups counts twice.
        Join join = new Join("MasterApplicationRules", "ACPApplicationGroupToRulesRel",
                new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, 2);
        query.addJoin(join);
        query.addSelectColumn(Column.getColumn("MasterApplicationRules", "APP_RULE_TYPE"));
        query.addGroupByColumn(Column.getColumn("MasterApplicationRules", "APP_RULE_TYPE"));
        Column column = Column.getColumn("ACPApplicationGroupToRulesRel", "APP_GROUP_ID").count();
        column.setColumnAlias("COUNT");
        query.addSelectColumn(column);

        if (criteria != null) {
            query.setCriteria(criteria);
        }
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        DataSet dataSet = null;
        Connection conn = null;
        try {
            conn = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, conn);
            if (dataSet != null) {
                while (dataSet.next()) {
                    // The map key is the rule type as a string, for example "2", and the value is
                    // its link count. Types with no rows are absent rather than 0.
                    appRuleCountMap.put(dataSet.getValue("APP_RULE_TYPE").toString(), Long.parseLong((dataSet.getValue("COUNT").toString())));
                }
            }
        } catch (Exception e) {
            appCtrlLogger.log(Level.INFO, sourceClass+ ":" +sourceMethod+":"+":App Group summary Graph : Get rule count");
            return appRuleCountMap;
        } finally {
            // The dataset is closed before the connection it was read from.
            if (dataSet != null) {
                dataSet.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
        return appRuleCountMap;
    }

    /**
     * Queues ResourcePolicyUpdate on the appCtrlPool through the scheduler. Status and remarks are
     * applied later by AppCtrlOnDemandTask and not in this call. taskName is needed in both the
     * task info and the task properties. Properties extends Hashtable, so a null argument here
     * throws a NullPointerException before scheduling.
     */
    public void invokeResourcePolicyUpdate(AppCtrlPolicyBean policyBean, Long customerID, Integer status, Long appliedTime, String remarks) throws Exception {
        HashMap taskInfoMap = new HashMap();
        taskInfoMap.put("taskName", "ResourcePolicyUpdate");
        taskInfoMap.put("schedulerTime", System.currentTimeMillis());
        taskInfoMap.put("poolName", "appCtrlPool");
        Properties taskProps = new Properties();
        taskProps.put("resourceID", policyBean.getResourceID());
        taskProps.put("customerID", customerID);
        taskProps.put("policyID", policyBean.getPolicyID());
        taskProps.put("status", status);
        taskProps.put("appliedTime", appliedTime);
        taskProps.put("remarks", remarks);
        taskProps.put("taskName", "ResourcePolicyUpdate");
        ApiFactoryProvider.getSchedulerAPI().executeAsynchronousWithDelay(AppCtrlOnDemandTask.class.getCanonicalName(), taskInfoMap, taskProps);
    }
    /**
     * Saves the application scan data received from the agent
     */
    public void updateMasterAppData(JSONArray resToRunArr, Long resourceID, Long customerID, Integer platformType){
        try {
            AppCtrlAgentDataUtil.populateScanData(resToRunArr, resourceID, customerID, platformType);

        } catch (Exception e) {
            appCtrlLogger.log(Level.SEVERE, "Exception occurred: ", e);
        }
    }

     /**
     * Fetch Criteria for Filtering (Application Details Tree)
     * @param filterProps filter Props
     * @param query  Application Repository Details
     */

    private Criteria getFilterCriteriaForRules(Properties filterProps, SelectQuery query, Hashtable ruleDependencyTables, Integer platformType, Long customerID) throws Exception {
        Criteria filterCriteria = null;
        HashMap unknownAppIDs = new AppCtrlParamUtil().getUnknownAppIDsFromCache(platformType, customerID);
        String repoTableName = (String) ruleDependencyTables.get("repoTableName");
        String joinColumn = (String) ruleDependencyTables.get("joinColumnName");

        if (filterProps.containsKey("isVerified") &&
                (repoTableName.equals("ACPVendorDetails") || repoTableName.equals("ACPProductDetails")
                        || repoTableName.equals("ACPExecutableDetails") || repoTableName.equals("ACPFileHashDetails"))) {
            Boolean isVerifiedBool = (Boolean) filterProps.get("isVerified");
            // A Boolean false maps to 0 and true maps to 1. A present key with a null value
            // unboxes and throws a NullPointerException.
            Integer isVerified = isVerifiedBool == false ? 0 : 1;
            filterCriteria = new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), isVerified, 0);
        }
        // StoreAppRepo rows are never filtered by the elevation flag. For other tables only the
        // key's presence matters, and its value is not read.
        if (filterProps.containsKey("isElevated") && !repoTableName.equalsIgnoreCase("StoreAppRepo")) {
            Criteria privCriteria = new Criteria(new Column("ACPHashExeProductVendorRel", "IS_ELEVATED"), AppCtrlConstants.SELF_ELEVATED, 0);
            filterCriteria = filterCriteria == null ? privCriteria : filterCriteria.and(privCriteria);
        }
        Boolean isExeWithoutProduct = (Boolean) filterProps.getOrDefault("exeWithoutProd", false);
        if(repoTableName.equals("ACPExecutableDetails")){
            Criteria exeCriteria = null;
            if(isExeWithoutProduct){
                Long unknownPVRel = 0L;
                // The unknown IDs come from a per-platform, per-customer cache and are indexed by
                // platformType. The cache must hold an entry for this platform, or get() returns
                // null and toString() throws.
                unknownPVRel = Long.parseLong(unknownAppIDs.get(AppCtrlConstants.UNKNOWN_PRODUCT_VENDOR_ID[platformType]).toString());
                exeCriteria = new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"), unknownPVRel, 0);
            } else {
                Long unknownVendorID = 0L;
                // Only the "exeWithoutProd" flag picks the branch. When it is false, executables
                // whose vendor is this platform's unknown vendor are left out. When it is true,
                // only those mapped to the unknown product-vendor pair are kept.
                unknownVendorID = Long.parseLong(unknownAppIDs.get(AppCtrlConstants.UNKNOWN_VENDOR_ID[platformType]).toString());
                exeCriteria = new Criteria(Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), unknownVendorID, 1);
                // On platform 1 the vendor filter alone is not enough, so the executable must also
                // be verified.
                if (platformType == 1) {
                    exeCriteria = exeCriteria.and((new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), AppCtrlConstants.VERIFIED_PRODUCTS, 0)));
                }
            }
            filterCriteria = filterCriteria == null ? exeCriteria : filterCriteria.and(exeCriteria);
        }
        if (filterProps.containsKey("isAssociated")) {
            Boolean isAssociated = (Boolean) filterProps.get("isAssociated");
            String ruleTableName = (String) ruleDependencyTables.get("ruleTableName");
            // A missing RESOURCE_ID becomes -1. getAssociatedRuleTable then reads any value that
            // is not positive as "all policies", so no custom group filter is applied.
            Long customGroupId = filterProps.containsKey("RESOURCE_ID") ? (Long) filterProps.get("RESOURCE_ID") : -1;
            DerivedTable associatedApps = getAssociatedRuleTable(customGroupId, ruleTableName, repoTableName, joinColumn, customerID);
            // The associated table is joined with join type 1. A repo row with no associated rule
            // therefore has a null joinColumn. isAssociated=false keeps the null rows through
            // comparator 0, and true keeps the non-null rows through comparator 1.
            Criteria associatedCriteria = new Criteria(Column.getColumn(associatedApps.getTableAlias(), joinColumn), null,  isAssociated==false ? 0 : 1);
            // This join is added to the caller's query as a side effect, so the returned criteria
            // only work on that same query.
            query.addJoin(new Join(Table.getTable((String) ruleDependencyTables.get("repoMappingTableName")), associatedApps, new String[]{joinColumn}, new String[]{joinColumn}, 1));
            filterCriteria = filterCriteria != null ? filterCriteria.and(associatedCriteria) : associatedCriteria;
        }
        return filterCriteria;
    }

    /**
     * Retrieves all rule ids of the applications mapped to a policy to which the resource is associated.
     */

    private DerivedTable getAssociatedRuleTable(Long customGroupId, String ruleTableName,
                                                String repoTableName, String joinColumn, Long customerID) {

        String sourceMethod="getAssociatedRuleIds";
        Criteria criteria = null;
        SelectQuery associatedPolicySQ = new SelectQueryImpl(Table.getTable("Policy"));
        // A positive group ID replaces the plain Policy query with the policy-to-custom-group
        // association query. That query must expose the Policy table and FilterToCustomGroupRel
        // for the joins and criteria below.
        if (customGroupId != null && customGroupId > 0L) {
            associatedPolicySQ = new SMPPolicyDataProvider().getPolicyCustomGroupAssociationQuery();
            criteria = new Criteria(Column.getColumn("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"), customGroupId, 0);
        }
        associatedPolicySQ.addJoin(new Join("Policy","ApplicationPolicyToGroupRel", new String[]{"POLICY_ID"}, new String[]{"APP_POLICY_ID"}, 2));
        associatedPolicySQ.addJoin(new Join("ApplicationPolicyToGroupRel", "ApplicationGroupDetails", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, 2));
        associatedPolicySQ.addJoin(new Join("ApplicationGroupDetails", "ACPApplicationGroupToRulesRel", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, 2));
        associatedPolicySQ.addJoin(new Join("ACPApplicationGroupToRulesRel", "MasterApplicationRules", new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, 2));
        associatedPolicySQ.addJoin(new Join("ACPApplicationGroupToRulesRel", ruleTableName, new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, 2));
        associatedPolicySQ.addSelectColumn(new Column(ruleTableName, joinColumn, joinColumn));
        // Comparator 8 matches GROUP_TYPE against the array, so only group types 0 and 1 count.
        // Both the group and the rule must belong to the customer.
        Criteria appGroupCriteria = new Criteria(Column.getColumn("ApplicationGroupDetails", "GROUP_TYPE"), new Integer[]{0, 1}, 8);
        appGroupCriteria =appGroupCriteria.and(new Criteria(Column.getColumn("ApplicationGroupDetails", "CUSTOMER_ID"), customerID, 0));
        appGroupCriteria = appGroupCriteria.and(new Criteria(Column.getColumn("MasterApplicationRules", "CUSTOMER_ID"), customerID, 0));

        criteria = (criteria == null) ? appGroupCriteria : criteria.and(appGroupCriteria);
        associatedPolicySQ.setCriteria(criteria);
        // Grouping on the single select column removes duplicates. An app reached through several
        // policies or groups appears once, so the outer join cannot multiply repo rows.
        associatedPolicySQ.setGroupByClause(new GroupByClause(associatedPolicySQ.getSelectColumns()));
        // The alias "associatedApps" is what the caller uses, via getTableAlias(), to reference
        // joinColumn.
        return new DerivedTable("associatedApps", associatedPolicySQ);
    }

    /**
     * Returns list of sort columns based on app rule type id.
     */

    public List<SortColumn> getSortColumnList(Integer appRuleTypeID) {

        List<SortColumn> sortColumns = new ArrayList<>();
        // Unboxing a null appRuleTypeID throws. Unlisted types return an empty list, meaning no
        // sort order is applied.
        switch (appRuleTypeID) {
            case 1:
                sortColumns.add(new SortColumn("ACPVendorDetails", "VENDOR_NAME", Boolean.TRUE));
                break;
            case 2:
                sortColumns.add(new SortColumn("ACPVendorDetails", "VENDOR_NAME", Boolean.TRUE));
                // Sorting by vendor name comes first, and the verified flag only orders rows
                // within the same vendor.
                sortColumns.add(new SortColumn("ACPHashExeProductVendorRel", "IS_VERIFIED", Boolean.TRUE));
                break;
            case 3:
                sortColumns.add(new SortColumn("ACPVendorDetails", "VENDOR_NAME", Boolean.TRUE));
                break;
            case 4:
                sortColumns.add(new SortColumn("ACPFileHashDetails", "FILE_NAME", Boolean.TRUE));
                break;
            case 9:
                sortColumns.add(new SortColumn("StoreAppRepo", "PUBLISHER_DISPLAY_NAME", Boolean.TRUE));
                sortColumns.add(new SortColumn("StoreAppRepo", "DISPLAY_NAME", Boolean.TRUE));
                break;
            default:
                break;
        }

        return sortColumns;
    }

}
