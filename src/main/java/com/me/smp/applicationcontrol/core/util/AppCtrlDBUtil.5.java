package com.me.smp.applicationcontrol.core.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerConstants;
import com.me.ems.framework.featureflags.SecurityAddOnFlags;
import com.me.smp.applicationcontrol.core.task.AppCtrlEventFeedCleaner;

import java.sql.Connection;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppCtrlDBUtil {

    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
    private static String sourceClass = AppCtrlDBUtil.class.getName();

    /**
     * Deletes the MasterApplicationRules rows linked to the given application groups, limited to
     * one customer. Errors are logged and swallowed, so callers cannot tell whether the delete
     * ran. The list must be non-null, because toArray is called on it; operator 8 matches any of
     * its IDs.
     */
    public void clearExistingRulesForGroupID(List<Long> groupIDLst, Long customerID) {
        String sourceMethod = "clearExistingRulesForGroupID";
        try {
            Criteria criteria = null;
            DeleteQuery deleteQuery = new DeleteQueryImpl("MasterApplicationRules");
            // The inner join through ACPApplicationGroupToRulesRel limits the delete to rules that
            // are mapped to one of the groups.
            deleteQuery.addJoin(new Join("MasterApplicationRules", "ACPApplicationGroupToRulesRel", new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, 2));
            criteria = new Criteria(Column.getColumn("ACPApplicationGroupToRulesRel", "APP_GROUP_ID"), groupIDLst.toArray(), 8);
            criteria = criteria.and(new Criteria(Column.getColumn("MasterApplicationRules", "CUSTOMER_ID"), customerID, 0));
            deleteQuery.setCriteria(criteria);
            DataAccess.delete(deleteQuery);
        } catch (Exception ex) {
            AppCtrlLogUtil.addLog(appCtrlLogger, Level.SEVERE, "{0} :: {1} ::Exception while trying to remove the existing rule mapping to the groupIDs:: {2} ", new Object[]{sourceClass, sourceMethod, groupIDLst}, ex);
        }
    }

    /**
     * Rules are cleared first, then the group rows are deleted. Returns true only when at least
     * one ApplicationGroupDetails row was removed. If the rule cleanup fails quietly, the group
     * delete still runs.
     */
    public boolean deleteAppGroupDetails(List<Long> lstAppGrpID, Long customerId) {
        String sourceMethod = "deleteAppGroupDetails";
        int deleted_cnt = 0;
        try {
            // This must run before the group delete, while the group-to-rule relation rows still
            // exist to join through.
            clearExistingRulesForGroupID(lstAppGrpID, customerId);
            DeleteQuery deleteQuery = new DeleteQueryImpl("ApplicationGroupDetails");
            Criteria criteria = new Criteria(Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"), lstAppGrpID.toArray(), 8);
            criteria = criteria.and(new Criteria(Column.getColumn("ApplicationGroupDetails", "CUSTOMER_ID"), customerId, 0));
            deleteQuery.setCriteria(criteria);
            deleted_cnt = SyMUtil.getPersistence().delete(deleteQuery);
        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + "::Exception while trying to remove the appGroup::" + lstAppGrpID.toArray(), ex);
        }
        return (deleted_cnt > 0);
    }

    /**
     * Wraps the single-type lookup. Returns null only if building the type list throws, and
     * otherwise returns the possibly empty list from getDefaultAppGroupIDs.
     */
    public List<Long> getDefaultAppGroupID(Long resourceId, Integer appGroupType, List platformType, Long customerID) {
        List<Long> grpIDLst = null;
        String sourceMethod = "getDefaultAppGroupID";
        try {
            List groupTypeLst = new ArrayList();
            groupTypeLst.add(appGroupType);
            grpIDLst = getDefaultAppGroupIDs(resourceId, groupTypeLst, platformType, customerID);
        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + ":: Exception while fetching default app group id for the resourceID::" + resourceId, ex);
        }
        return grpIDLst;
    }

    /**
     * Returns the default group IDs mapped to the resource that match any of the given group types
     * and platforms for this customer, sorted ascending. On error the list is returned empty or
     * partly filled, never null.
     */
    public List<Long> getDefaultAppGroupIDs(Long resourceId, List appGroupTypes, List platformTypes, Long customerID) {
        List<Long> grpIDLst = new ArrayList<Long>();
        String sourceMethod = "getDefaultAppGroupIDs";
        try {
            SelectQuery sQuery = new SelectQueryImpl(Table.getTable("ApplicationGroupDetails"));
            sQuery.addJoin(new Join("ApplicationGroupDetails", "DefaultAppGroupToResourceRel", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, 2));
            sQuery.addSelectColumn(Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"));
            sQuery.addSortColumn(new SortColumn(Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"), true));
            Criteria criteria = new Criteria(Column.getColumn("DefaultAppGroupToResourceRel", "RESOURCE_ID"), resourceId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ApplicationGroupDetails", "GROUP_TYPE"), appGroupTypes.toArray(), 8));

            criteria = criteria.and(new Criteria(Column.getColumn("ApplicationGroupDetails", "PLATFORM_ID"), platformTypes.toArray(), 8));
            criteria = criteria.and(new Criteria(Column.getColumn("ApplicationGroupDetails", "CUSTOMER_ID"), customerID, 0));
            sQuery.setCriteria(criteria);
            DataObject dataObject = SyMUtil.getPersistence().get(sQuery);
            Iterator it = dataObject.getRows("ApplicationGroupDetails");
            while (it.hasNext()) {
                Row r = (Row) it.next();
                Long AppGroupId = (Long) r.get("APP_GROUP_ID");
                grpIDLst.add(AppGroupId);
            }
        } catch (Exception ex) {
            AppCtrlLogUtil.addLog(appCtrlLogger, Level.SEVERE, "{0} :: {1} :: Exception while fetching default app group ids for the customGroupID ::{2}", new Object[]{sourceClass, sourceMethod, resourceId}, ex);
        }
        return grpIDLst;
    }

    /**
     * The name is built as Default_ + Blocklist_/Allowlist_ + optional Mac_ + CG_ + resourceID.
     * For example type 1, platform 2 and resource 42 give "Default_Blocklist_Mac_CG_42", while
     * platform 1 leaves out "Mac_". Any type other than 1 gives Allowlist. A null platformId
     * throws NullPointerException when it is unboxed.
     */
    public String getDefaultGroupName(Long resourceID, Integer appGroupType, Integer platformId) throws Exception {

        String appGroupName = "Default_";
        String sourceMethod = "getDefaultGroupName";
        String platformName = platformId==1 ? "" : "Mac_";

        if (appGroupType.equals(1)) {
            appGroupName += "Blocklist_"+platformName;
        } else {
            appGroupName += "Allowlist_"+platformName;
        }
        appGroupName += "CG_" + resourceID;

        return appGroupName;
    }

    /**
     * The resource and type are ignored; every default group gets the same localized description.
     */
    public String getDefaultGroupDescription(Long resourceID, Integer appGroupType) throws Exception {
        String appGroupDescription = "";
        String sourceMethod = "getDefaultGroupDescription";
        appGroupDescription = I18N.getMsg("smp.appctrl.defaultappgroup.cg_description", new Object[0]);
        return appGroupDescription;
    }

    /**
     * Inserts one DefaultAppGroupToResourceRel row and returns the APP_GROUP_ID read back from the
     * persisted data object, which is the same ID that was passed in.
     */
    public Long addDefaultGroupToResourceDB(Long appGroupId, Long resourceId) throws DataAccessException {
        Long appGrpID = null;
        DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
        Row appGroup = new Row("DefaultAppGroupToResourceRel");
        appGroup.set("APP_GROUP_ID", appGroupId);
        appGroup.set("RESOURCE_ID", resourceId);
        dataObject.addRow(appGroup);
        dataObject = SyMUtil.getPersistence().update(dataObject);
        appGrpID = (Long) dataObject.getRow("DefaultAppGroupToResourceRel").get("APP_GROUP_ID");
        return appGrpID;
    }

    public void cleanUpExecutableDetails() {
        String sourceMethod = "cleanUpExecutableDetails";
        try {
            final Integer threshold = 180;
            final Long currentTime = System.currentTimeMillis();
            final Long numberOfMillisecondsInADay = 86400000L;
            
            // Age in whole days is (now - LAST_UPDATED_TIME) / 86400000, worked out in the
            // database; for example 15552000000 ms gives 180 days. The subtraction is typed BIGINT
            // because millisecond timestamps overflow a 32-bit integer.
            Column differenceInMillis = Column.createOperation(Operation.operationType.SUBTRACT, currentTime, Column.getColumn("ACPHashExeProductVendorRel", "LAST_UPDATED_TIME"));
            differenceInMillis.setType(Types.BIGINT);
            
            Column differenceInDays = Column.createOperation(Operation.operationType.DIVIDE, differenceInMillis, numberOfMillisecondsInADay);
            // Typing the quotient INTEGER truncates to whole days, so a row last updated 180.9
            // days ago counts as 180.
            differenceInDays.setType(Types.INTEGER);
            // Operator 4 compares the computed day count against the 180-day threshold, so only
            // executables whose hash relation is at least that old are chosen.
            Criteria timeCriteria = new Criteria(differenceInDays, threshold, 4);
            DeleteQuery deleteQuery = new DeleteQueryImpl("ACPExecutableDetails");
            deleteQuery.addJoin(new Join("ACPExecutableDetails", "ACPExeProductVendorRel", new String[]{"EXECUTABLE_ID"}, new String[]{"EXECUTABLE_ID"}, 2));
            deleteQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPHashExeProductVendorRel", new String[]{"EXE_PRODUCT_VENDOR_ID"}, new String[]{"EXE_PRODUCT_VENDOR_ID"}, 2));
            // The left outer join, together with the APP_RULE_ID null criterion below, keeps only
            // executables that no rule references. Rows still tied to a rule are never deleted,
            // however old they are.
            deleteQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPExecutableRuleList", new String[]{"EXE_PRODUCT_VENDOR_ID"}, new String[]{"EXE_PRODUCT_VENDOR_ID"}, 1));
            Criteria appRuleIdCriteria = new Criteria(Column.getColumn("ACPExecutableRuleList", "APP_RULE_ID"), null, 0);
            Criteria finalCriteria = timeCriteria.and(appRuleIdCriteria);
            deleteQuery.setCriteria(finalCriteria);
            SyMUtil.getPersistence().delete(deleteQuery);
            appCtrlLogger.logp(Level.INFO, sourceClass, sourceMethod, "cleaning up executable details completed successfully");
        } catch (Exception e) {
            // Failures are logged at INFO rather than SEVERE and never rethrown, so a failed
            // cleanup does not stop the caller.
            appCtrlLogger.logp(Level.INFO, sourceClass, sourceMethod, "Exception in cleaning up executable details ",e);
        }
    }

    public void cleanUpFileHashDetails() {
        String sourceMethod = "cleanUpFileHashDetails";
        try {
            final Integer thresholdInDays = 180;
            final Long currentTimeInMillis = System.currentTimeMillis();
            final Long numberOfMillisecondsInADay = 86400000L;
            // This is the same day-age calculation as in cleanUpExecutableDetails: BIGINT for the
            // millisecond difference, then INTEGER whole days. Both cleanups should keep the same
            // 180-day window so the executable and hash data age out together.
            Column differenceInMillis = Column.createOperation(Operation.operationType.SUBTRACT, currentTimeInMillis, Column.getColumn("ACPHashExeProductVendorRel", "LAST_UPDATED_TIME"));
            differenceInMillis.setType(Types.BIGINT);
            
            Column differenceInDays = Column.createOperation(Operation.operationType.DIVIDE, differenceInMillis, numberOfMillisecondsInADay);
            differenceInDays.setType(Types.INTEGER);
            
            Criteria timeCriteria = new Criteria(differenceInDays, thresholdInDays, 4);
            DeleteQuery deleteQuery = new DeleteQueryImpl("ACPFileHashDetails");
            deleteQuery.addJoin(new Join("ACPFileHashDetails", "ACPHashExeProductVendorRel", new String[]{"FILE_HASH_ID"}, new String[]{"FILE_HASH_ID"}, 2));
            // The outer join plus the null APP_RULE_ID check means a file hash that any
            // ACPFileHashRules row still references is kept.
            deleteQuery.addJoin(new Join("ACPFileHashDetails", "ACPFileHashRules", new String[]{"FILE_HASH_ID"}, new String[]{"FILE_HASH_ID"}, 1));
            Criteria appRuleIdCriteria = new Criteria(Column.getColumn("ACPFileHashRules", "APP_RULE_ID"), null, 0);
            Criteria finalCriteria = timeCriteria.and(appRuleIdCriteria);
            deleteQuery.setCriteria(finalCriteria);
            SyMUtil.getPersistence().delete(deleteQuery);
            appCtrlLogger.logp(Level.INFO, sourceClass, sourceMethod, "cleaning up file hash details completed successfully");
        } catch (Exception e) {
            appCtrlLogger.logp(Level.INFO, sourceClass, sourceMethod, "Exception in cleaning up file hash details ",e);
        }
    }

    public void addOrUpdateEventReportCleanupScheduler() {
        String sourceMethod = "addOrUpdateEventReportCleanupScheduler";
        
        // Returns early so that repeated calls do not create a duplicate schedule. An existing
        // schedule keeps its original time and state; neither is changed here.
        if (ApiFactoryProvider.getSchedulerAPI().isScheduleCreated("EventFeedCleanupTask")) {
            return;
        }

        try {
            String taskName = "EventFeedCleanupTask";
            String className = AppCtrlEventFeedCleaner.class.getName();
            HashMap schedulerProps = new HashMap();

			Date date = new Date();

            String dateFormatPattern = "MM/dd/yyyy";
            SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatPattern);
            String scheduleDate = dateFormat.format(date);

            String timeFormatpattern = "HH:mm:ss";
            SimpleDateFormat timeFormat = new SimpleDateFormat(timeFormatpattern);
            // The first daily run is set to the current date and time, so the task then repeats at
            // that time of day.
            String scheduleTime = timeFormat.format(System.currentTimeMillis());

            List<String> applicableServerTypes = new ArrayList<>();
            applicableServerTypes.add("Probe"); 
            applicableServerTypes.add("Standalone");

            schedulerProps.put("workEngineId", taskName);
            schedulerProps.put("operationType", String.valueOf(10001));
            schedulerProps.put("workflowName", "EventFeedCleanupTask");
            schedulerProps.put("schedulerName", "EventFeedCleanupTask");
            schedulerProps.put("taskName", taskName);
            schedulerProps.put("userID", ApiFactoryProvider.getAuthUtilAccessAPI().getUserID());
            schedulerProps.put("className", className);
            // Runs missed while the server was down are skipped rather than run late.
            schedulerProps.put("skip_missed_schedule", true);
            schedulerProps.put("schType", "Daily");
            schedulerProps.put("time", scheduleTime);
            schedulerProps.put("date", scheduleDate);
            schedulerProps.put("dailyIntervalType", "everyDay");
            schedulerProps.put("applicableServerTypes", applicableServerTypes);
            ApiFactoryProvider.getSchedulerAPI().createScheduler(schedulerProps);

			// The schedule is always created, but it is enabled only when the ApplicationControl
			// add-on applies, so it exists in a disabled state otherwise.
			Boolean state = SecurityAddOnFlags.getInstance().isAddonApplicable("ApplicationControl") ? SchedulerConstants.ENABLE : SchedulerConstants.DISABLE;
            ApiFactoryProvider.getSchedulerAPI().setSchedulerState(state, "EventFeedCleanupTask");

        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + "::Exception while creating scheduler for appctrl event report", ex);
        }
    }

    /**
     * Maps the FLEXIBILITY value to the number of the customer's custom-group resources whose
     * filters lead to an application policy. Because of the inner joins, groups without such a
     * policy are left out. On a query error the map is returned empty or partly filled.
     */
    public HashMap<Integer, Integer> getAssociatedCustomGroupSummary(Long customerID) throws Exception {
        String sourceMethod = "getCustomGroupSummary";
        DataSet ds = null;
        Connection conn = null;
        RelationalAPI relapi = RelationalAPI.getInstance();
        HashMap<Integer, Integer> cgSummary = new HashMap();
        try {
            SelectQuery cgSelectQuery = new SelectQueryImpl(Table.getTable("CustomGroup"));
            cgSelectQuery.addJoin(new Join("CustomGroup", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            cgSelectQuery.addJoin(new Join("CustomGroup", "FilterToCustomGroupRel", new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, 2));
            cgSelectQuery.addJoin(new Join("FilterToCustomGroupRel", "Filter", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2));
            cgSelectQuery.addJoin(new Join("Filter", "FilterToCollection", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2));
            cgSelectQuery.addJoin(new Join("FilterToCollection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
            cgSelectQuery.addJoin(new Join("CfgDataToCollection", "CFGDataToPolicy", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));
            cgSelectQuery.addJoin(new Join("CFGDataToPolicy", "Policy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2));
            cgSelectQuery.addJoin(new Join("Policy", "ApplicationPolicyDetails", new String[]{"POLICY_ID"}, new String[]{"APP_POLICY_ID"}, 2));
            cgSelectQuery.setCriteria(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0));

            Column flexCol = Column.getColumn("ApplicationPolicyDetails", "FLEXIBILITY");
            cgSelectQuery.addSelectColumn(flexCol);
            cgSelectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID").count());

            List grpByList = new ArrayList();
            grpByList.add(flexCol);
            GroupByClause grpBY = new GroupByClause(grpByList);
            cgSelectQuery.setGroupByClause(grpBY);

            conn = relapi.getConnection();
            ds = relapi.executeQuery(cgSelectQuery, conn);
            while (ds.next()) {
                // Column 1 is FLEXIBILITY and column 2 is the count, following the select-column
                // order above. The casts assume the driver returns Integer for both.
                Integer flexibility = (Integer) ds.getValue(1);
                Integer cnt = (Integer) ds.getValue(2);
                cgSummary.put(flexibility, cnt);
            }
        } catch (Exception ex) {
            appCtrlLogger.log(Level.WARNING, "Exception while getting custom group flexibility summary", ex);
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                appCtrlLogger.log(Level.WARNING, "Exception while closing dataset & Connection", e);
            }
        }
        return cgSummary;
    }

    /**
     * Builds, but does not run, a query for managed computers with an application-control policy:
     * computer resource ID paired with policy ID, filtered to one customer.
     */
    public SelectQuery getAppCtrlPolicyManagedSystemsSQ(Long customerID) {

        SelectQuery cgSelectQuery = new SelectQueryImpl(Table.getTable("CustomGroup"));
        cgSelectQuery.addJoin(new Join("CustomGroup", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        cgSelectQuery.addJoin(new Join("CustomGroup", "FilterToCustomGroupRel", new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, 2));
        cgSelectQuery.addJoin(new Join("FilterToCustomGroupRel", "Filter", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2));
        cgSelectQuery.addJoin(new Join("Filter", "FilterToCollection", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2));
        cgSelectQuery.addJoin(new Join("FilterToCollection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
        cgSelectQuery.addJoin(new Join("CfgDataToCollection", "CFGDataToPolicy", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));
        cgSelectQuery.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));
        cgSelectQuery.addJoin(new Join("ConfigData", "Configuration", new String[]{"CONFIG_ID"}, new String[]{"CONFIG_ID"}, 2));
        cgSelectQuery.addJoin(new Join("CFGDataToPolicy", "Policy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2));
        cgSelectQuery.addJoin(new Join("Policy", "ApplicationPolicyDetails", new String[]{"POLICY_ID"}, new String[]{"APP_POLICY_ID"}, 2));
        cgSelectQuery.addJoin(new Join("Policy", "ResourcePolicy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2));
        cgSelectQuery.addJoin(new Join("ResourcePolicy", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        cgSelectQuery.addJoin(new Join("ResourcePolicy", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));

        // The group join matches on both the group ID and the computer's OS platform, so a policy
        // row comes through only for groups on the same platform as the computer.
        Criteria appGrpJoinCrit = new Criteria(Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"), Column.getColumn("ApplicationPolicyToGroupRel", "APP_GROUP_ID"), 0)
                .and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), Column.getColumn("ApplicationGroupDetails", "PLATFORM_ID"), 0));

        cgSelectQuery.addJoin(new Join("Policy", "ApplicationPolicyToGroupRel", new String[]{"POLICY_ID"}, new String[]{"APP_POLICY_ID"}, 2));
        cgSelectQuery.addJoin(new Join("ApplicationPolicyToGroupRel", "ApplicationGroupDetails", appGrpJoinCrit, 2));

        // Only computers whose MANAGED_STATUS equals 61 are included.
        Criteria subCrit = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0);
        subCrit = subCrit.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0));
        cgSelectQuery.setCriteria(subCrit);
        cgSelectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
        cgSelectQuery.addSelectColumn(Column.getColumn("ApplicationPolicyDetails", "APP_POLICY_ID"));
        return cgSelectQuery;
    }
}
