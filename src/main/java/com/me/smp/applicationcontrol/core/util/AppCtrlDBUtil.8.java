package com.me.smp.applicationcontrol.core.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.util.DBUtil;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.common.dataprovider.RBCAQueryProvider;
import com.me.smp.common.dataprovider.SecurityComputerQueryProvider;
import com.me.smp.common.util.SMPResourceUtil;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Database query methods for application control: fetching app repository details,
 * looking up table cleanup days, and counting managed computers.
 */
public class AppCtrlDBUtil {

        private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");

        private static String sourceClass = AppCtrlDBUtil.class.getName();


        /**
         * Returns one page of repository rows for the given rule, optionally limited to computers
         * in a custom group. Returns an empty array when the rule type is not 1 to 4 or when
         * ruleID is null, and also when any query step throws; failures are only logged.
         */
        public JSONArray getAppRepoDetailsNew(Long customerID, Integer appRuleTypeID, Long ruleID, Long customGroupID, Integer cgCategory, Integer start, Integer limit, Integer isVerified) {
                String sourceMethod = "getAppRepoDetailsNew";
                SelectQuery selectQuery = null;
                DataSet ds = null;
                JSONArray repoDetailsArray = new JSONArray();
                boolean isAllMgComputer = false;
                boolean isDynamicCG = false;
                try {
                        // rule types: 1 vendor, 2 product, 3 executable, 4 file hash
                        if (appRuleTypeID == null || ruleID == null || !Arrays.asList(new Integer[]{1, 2, 3, 4}).contains(appRuleTypeID)) {
                                return repoDetailsArray;
                        }
                        Criteria hashExeProdVenJoinCrit = new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"),
                                Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), 0);
                        // The customer filter sits in the join condition as well as in the final
                        // WHERE clause, so hash rows of other customers never join in.
                        hashExeProdVenJoinCrit = hashExeProdVenJoinCrit.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "CUSTOMER_ID"), customerID, 0));
                        // Any non-null value other than CERTIFIED_VENDOR is treated as a request
                        // for uncertified rows; null leaves verification unfiltered except for
                        // rule type 3.
                        if (isVerified != null) {
                                if (isVerified.equals(AppCtrlConstants.CERTIFIED_VENDOR)) {
                                        hashExeProdVenJoinCrit = hashExeProdVenJoinCrit.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), AppCtrlConstants.CERTIFIED_VENDOR, 0));
                                } else {
                                        hashExeProdVenJoinCrit = hashExeProdVenJoinCrit.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), AppCtrlConstants.UNCERTIFIED_VENDOR, 0));
                                }
                        }
                        // Each rule type starts from its own detail table and filters on its own
                        // id, then joins the remaining tables up to vendor and file hash so every
                        // row carries the same select columns.
                        switch (appRuleTypeID) {
                                case 1:
                                        Criteria joinCriteria = new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_ID"),
                                                Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), 0);
                                        joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_ID"), ruleID, 0));
                                        selectQuery = new SelectQueryImpl(Table.getTable("ACPVendorDetails"));
                                        selectQuery.addJoin(new Join("ACPVendorDetails", "ACPProductVendorRel", joinCriteria, 2));
                                        selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPProductDetails", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 2));
                                        selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPExeProductVendorRel", new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, 2));
                                        selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPExecutableDetails", new String[]{"EXECUTABLE_ID"}, new String[]{"EXECUTABLE_ID"}, 2));
                                        selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPHashExeProductVendorRel", hashExeProdVenJoinCrit, 2));
                                        selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPFileHashDetails", new String[]{"FILE_HASH_ID"}, new String[]{"FILE_HASH_ID"}, 2));
                                        break;
                                case 2:
                                        Criteria joinCriteria2 = new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_ID"),
                                                Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), 0);
                                        joinCriteria2 = joinCriteria2.and(new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"), ruleID, 0));
                                        selectQuery = new SelectQueryImpl(Table.getTable("ACPProductDetails"));
                                        selectQuery.addJoin(new Join("ACPProductDetails", "ACPProductVendorRel", joinCriteria2, 2));
                                        selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails", new String[]{"VENDOR_ID"}, new String[]{"VENDOR_ID"}, 2));
                                        selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPExeProductVendorRel", new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, 2));
                                        selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPExecutableDetails", new String[]{"EXECUTABLE_ID"}, new String[]{"EXECUTABLE_ID"}, 2));
                                        selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPHashExeProductVendorRel", hashExeProdVenJoinCrit, 2));
                                        selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPFileHashDetails", new String[]{"FILE_HASH_ID"}, new String[]{"FILE_HASH_ID"}, 2));
                                        break;
                                case 3:
                                        Criteria joinCriteria3 = new Criteria(Column.getColumn("ACPExecutableDetails", "EXECUTABLE_ID"),
                                                Column.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID"), 0);
                                        joinCriteria3 = joinCriteria3.and(new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), ruleID, 0));
                                        // For executable rules with no verification filter, only
                                        // certified hash rows are joined; the other rule types
                                        // join both certified and uncertified rows in that case.
                                        if (isVerified == null) {
                                                hashExeProdVenJoinCrit = hashExeProdVenJoinCrit.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), AppCtrlConstants.CERTIFIED_VENDOR, 0));
                                        }
                                        selectQuery = new SelectQueryImpl(Table.getTable("ACPExecutableDetails"));
                                        selectQuery.addJoin(new Join("ACPExecutableDetails", "ACPExeProductVendorRel", joinCriteria3, 2));
                                        selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel", new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, 2));
                                        selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPProductDetails", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 2));
                                        selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails", new String[]{"VENDOR_ID"}, new String[]{"VENDOR_ID"}, 2));
                                        selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPHashExeProductVendorRel", hashExeProdVenJoinCrit, 2));
                                        selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPFileHashDetails", new String[]{"FILE_HASH_ID"}, new String[]{"FILE_HASH_ID"}, 2));
                                        break;
                                case 4:
                                        Criteria joinCriteria4 = new Criteria(Column.getColumn("ACPFileHashDetails", "FILE_HASH_ID"),
                                                Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"), 0);
                                        // File hash rules match on FILE_HASH_ID and repeat the
                                        // customer filter in this first join.
                                        joinCriteria4 = joinCriteria4.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"), ruleID, 0));
                                        joinCriteria4 = joinCriteria4.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "CUSTOMER_ID"), customerID, 0));
                                        selectQuery = new SelectQueryImpl(Table.getTable("ACPFileHashDetails"));
                                        selectQuery.addJoin(new Join("ACPFileHashDetails", "ACPHashExeProductVendorRel", joinCriteria4, 2));
                                        selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPExeProductVendorRel", new String[]{"EXE_PRODUCT_VENDOR_ID"}, new String[]{"EXE_PRODUCT_VENDOR_ID"}, 2));
                                        selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPExecutableDetails", new String[]{"EXECUTABLE_ID"}, new String[]{"EXECUTABLE_ID"}, 2));
                                        selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel", new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, 2));
                                        selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPProductDetails", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 2));
                                        selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails", new String[]{"VENDOR_ID"}, new String[]{"VENDOR_ID"}, 2));
                                        break;
                                default:
                                        break;
                        }
                        if (cgCategory != null) {
                                if (cgCategory == 10) {
                                        isAllMgComputer = true;
                                } else if (cgCategory == 2) {
                                        isDynamicCG = true;
                                }
                        }
                        // The all-managed-computers category (10) skips resource filtering, so
                        // every customer row matches regardless of which computers report the
                        // executable.
                        if (customGroupID != null && !isAllMgComputer) {
                                // restrict to managed computers of the custom group visible to the logged-in user
                                Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0);
                                SelectQuery subQuery;
                                if (isDynamicCG) {
                                        // A dynamic group contributes only its criteria; its query
                                        // object becomes the subquery that the managed-status and
                                        // customer filters are added to.
                                        subQuery = new SMPResourceUtil().getDynamicCGQuery(customGroupID, Arrays.asList(AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORM), customerID);
                                        criteria = criteria.and(subQuery.getCriteria());
                                } else {
                                        // The group id is expanded to all mapped group ids so that
                                        // members of nested groups match the IN criteria (operator
                                        // 8).
                                        Set<Long> cgList = CustomGroupUtil.getAllMappedCGIds(Collections.singletonList(customGroupID));
                                        subQuery = new SelectQueryImpl(new Table("CustomGroupMemberRel"));
                                        subQuery.addJoin(new Join("CustomGroupMemberRel", "ManagedComputer", new String[]{"MEMBER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                                        SecurityComputerQueryProvider.getSecurityManagedComputerQuery(subQuery, AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS);
                                        criteria = criteria.and(new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), cgList.toArray(), 8));
                                }
                                criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0));
                                subQuery.setCriteria(criteria);
                                // The alias "DerivedTable.RESOURCE_ID" must match the column named
                                // in the join to the derived table below.
                                subQuery.addSelectColumn(new Column("ManagedComputer", "RESOURCE_ID", "DerivedTable.RESOURCE_ID"));
                                // The subquery is narrowed further to computers the logged-in user
                                // may see before being joined in as a derived table.
                                RBCAQueryProvider.getRBCAQueryUsingCG(subQuery, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID());
                                DerivedTable subTable = new DerivedTable("DerivedTable", subQuery);
                                // These joins are inner joins through ACPResourceExecutableList,
                                // so only entries seen on at least one computer in the group
                                // remain.
                                selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPResourceExecutableList", new String[]{"HASH_EXE_PROD_VENDOR_ID"}, new String[]{"HASH_EXE_PROD_VENDOR_ID"}, 2));
                                selectQuery.addJoin(new Join(Table.getTable("ACPResourceExecutableList"), subTable, new String[]{"RESOURCE_ID"}, new String[]{"DerivedTable.RESOURCE_ID"}, 2));
                        }
                        selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"));
                        selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "TEAM_ID"));
                        selectQuery.addSelectColumn(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"));
                        selectQuery.addSelectColumn(Column.getColumn("ACPProductDetails", "BUNDLE_ID"));
                        selectQuery.addSelectColumn(Column.getColumn("ACPExecutableDetails", "FILE_NAME"));
                        selectQuery.addSelectColumn(Column.getColumn("ACPFileHashDetails", "SHA256_HASH"));
                        selectQuery.addSelectColumn(Column.getColumn("ACPFileHashDetails", "HASH_TYPE"));
                        selectQuery.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID"));
                        selectQuery.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"));
                        Criteria customerCriteria = new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "CUSTOMER_ID"), customerID, 0);
                        selectQuery.setCriteria(customerCriteria);
                        // A null or -1 start means the first row and a null or -1 limit means 30
                        // rows, so start=-1, limit=null becomes Range(0, 30).
                        start = (start != null && start != -1) ? (int) start : 0;
                        limit = (limit != null && limit != -1) ? (int) limit : 30;
                        selectQuery.setRange(new Range(start, limit));
                        // Every select column is also a group-by column, which collapses duplicate
                        // rows produced by joining resource lists for the custom group. Any column
                        // added above joins the grouping as well.
                        selectQuery.setGroupByClause(new GroupByClause(selectQuery.getSelectColumns()));
                        selectQuery.addSortColumn(new SortColumn("ACPVendorDetails", "VENDOR_NAME", true));
                        Connection connection = null;
                        try {
                                connection = RelationalAPI.getInstance().getConnection();
                                ds = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
                                // Each row maps to one JSON object. "unknown-acp" placeholders are
                                // shown as "--".
                                while (ds != null && ds.next()) {
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("VENDOR_NAME", transformUnknownValue(ds.getValue("VENDOR_NAME")));
                                        jsonObject.put("TEAM_ID", transformUnknownValue(ds.getValue("TEAM_ID")));
                                        jsonObject.put("PRODUCT_NAME", transformUnknownValue(ds.getValue("PRODUCT_NAME")));
                                        jsonObject.put("BUNDLE_ID", transformUnknownValue(ds.getValue("BUNDLE_ID")));
                                        jsonObject.put("FILE_NAME", transformUnknownValue(ds.getValue("FILE_NAME")));
                                        jsonObject.put("SHA256_HASH", transformUnknownValue(ds.getValue("SHA256_HASH")));
                                        // The raw SHA256_HASH value is compared, not the
                                        // transformed one, so the "unknown-acp" placeholder yields
                                        // HASH_TYPE 0 rather than "--". A null hash value throws
                                        // here and ends the loop; rows already added are still
                                        // returned.
                                        if (ds.getValue("SHA256_HASH").equals("unknown-acp")) {
                                                jsonObject.put("HASH_TYPE", 0);
                                        } else {
                                                jsonObject.put("HASH_TYPE", transformUnknownValue(ds.getValue("HASH_TYPE")));
                                        }
                                        // toString throws on a null id, which ends reading at that
                                        // row.
                                        jsonObject.put("HASH_EXE_PROD_VENDOR_ID", ds.getValue("HASH_EXE_PROD_VENDOR_ID").toString());
                                        jsonObject.put("VENDOR_STATUS", transformIsVerifiedValue(ds.getValue("IS_VERIFIED")));
                                        // The group context is echoed in each row only when both
                                        // the group id and the category were passed.
                                        if (customGroupID != null && cgCategory != null) {
                                                jsonObject.put("customGroupID", customGroupID);
                                                jsonObject.put("cgCategory", cgCategory);
                                        }
                                        repoDetailsArray.put(jsonObject);
                                }
                        } catch (Exception ex) {
                                appCtrlLogger.log(Level.WARNING, "Exception occured while fetching app repo details from db", ex);
                        } finally {
                                // Closing happens here even after a read failure, so partial
                                // results are still returned with the connection released.
                                try {
                                        if (ds != null) {
                                                ds.close();
                                        }
                                        if (connection != null) {
                                                connection.close();
                                        }
                                } catch (Exception e) {
                                        appCtrlLogger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + " Issue while closing connection", e);
                                }
                        }
                } catch (Exception ex) {
                        AppCtrlLogUtil.addLog(appCtrlLogger, Level.SEVERE, "{0}:{1}::Exception occurred while fetching overall app repo details", new Object[]{sourceClass, sourceMethod}, ex);
                }
                return repoDetailsArray;
        }

        /**
         * Swaps the "unknown-acp" placeholder for "--" and passes any other value through. A null
         * argument throws NullPointerException.
         */
        private Object transformUnknownValue(Object presentValue) {
                if (presentValue.equals("unknown-acp")) {
                        return "--";
                }
                return presentValue;
        }

        /**
         * Any value other than CERTIFIED_VENDOR, including an uncertified one, gets the
         * uncertified label. A null argument throws.
         */
        private String transformIsVerifiedValue(Object presentValue) {
                if (presentValue.equals(AppCtrlConstants.CERTIFIED_VENDOR)) {
                        return I18N.getMsg("smp.appctrl.vendor.certified", new Object[0]);
                }
                return I18N.getMsg("smp.appctrl.vendor.uncertified", new Object[0]);
        }

        /**
         * Returns the retention days for one of three tables: the stored AppCtrlParams value if
         * present, otherwise the constant default. Returns -1 for a null or unknown table name. If
         * the lookup throws, the default already set is returned.
         */
        public int getAppctrlTableCleanupDays(String tableName) {
                String sourceMethod = "getAppctrlTableCleanupDays";
                int cleanupDays = -1;
                String cleanupParam = null;
                try {
                        if (tableName == null) {
                                return cleanupDays;
                        }
                        switch (tableName) {
                                case "ACPExecutableDetails":
                                        cleanupDays = AppCtrlConstants.DEFAULT_EXELOG_DAYS;
                                        cleanupParam = "EXE_LOG_CLEANUP_DAYS";
                                        break;

                                case "ACPFileHashDetails":
                                        cleanupDays = AppCtrlConstants.DEFAULT_HASHLOG_DAYS;
                                        cleanupParam = "HASH_LOG_CLEANUP_DAYS";
                                        break;

                                case "ACPEventReport":
                                        cleanupDays = AppCtrlConstants.DEFAULT_EVENTLOG_DAYS;
                                        cleanupParam = "EVENT_LOG_CLEANUP_DAYS";
                                        break;
                                default:
                                        break;
                        }
                        if (cleanupDays != -1 && cleanupParam != null) {
                                // a value stored in AppCtrlParams overrides the default
                                Criteria criteria = new Criteria(Column.getColumn("AppCtrlParams", "PARAM_NAME"), cleanupParam, 0);
                                DataObject dataObject = DataAccess.get("AppCtrlParams", criteria);
                                if (!dataObject.isEmpty()) {
                                        Row row = dataObject.getFirstRow("AppCtrlParams");
                                        // Only the first matching row is read; the value is cast
                                        // straight to Integer.
                                        cleanupDays = (Integer) row.get("PARAM_VALUE");
                                }

                        }
                } catch (Exception ex) {
                        appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + "::Exception while getting cleanup days", ex);
                }
                return cleanupDays;

        }

        /**
         * Counts distinct security-managed computers of the customer on supported platforms with
         * managed status 61. Returns 0 when the count query throws.
         */
        public Integer getAcpManagedComputerCount(Long customerID, Long techID) {
                String sourceMethod = "getAcpManagedComputerCount";
                Integer count = 0;
                Criteria criteria = null;
                try {
                        SelectQuery totalCountSq = new SelectQueryImpl(Table.getTable("SecurityManagedResource"));
                        totalCountSq.addJoin(new Join("SecurityManagedResource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                        totalCountSq.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                        totalCountSq.addJoin(new Join("ManagedComputer", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                        criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0);
                        criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0));
                        criteria = criteria.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORM, 8));
                        // technicians without the all-computers role only count computers mapped to them
                        if (!DCCoreUserHandler.isUserInRole(techID, "All_Managed_Computer")) {
                                Join userMapJoin = new Join("ManagedComputer", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);
                                Criteria loginCrit = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), techID, 0);
                                totalCountSq.addJoin(userMapJoin);
                                criteria = criteria.and(loginCrit);
                        }
                        totalCountSq.setCriteria(criteria);
                        // Distinct RESOURCE_ID values are counted, so a computer mapped more than
                        // once is counted once.
                        count = DBUtil.getRecordActualCount(totalCountSq, "SecurityManagedResource", "RESOURCE_ID");
                } catch (Exception e) {
                        appCtrlLogger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception : ", e);
                }
                return count;
        }


}
