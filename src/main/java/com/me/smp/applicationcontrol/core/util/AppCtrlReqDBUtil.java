/*
 * Keeps the application-control request table AppCtrlResourceRequest and its per-app mapping
 * tables in step with policies and custom groups, and answers queries about them.
 * persistRequestData inserts or refreshes one request per customer, resource, request type and
 * app. It uses getMappingDetailsForReq to choose between the ACPReqExeRel and
 * ACPReqStoreAppMapping mappings, and getRequestDO to find an existing row.
 * getRequestedComputerList and getCGWithRequestApplications read requests back, narrowed by
 * customer, custom group, managed status, platform and the login's role scope. validateAppRequest,
 * through getSelectQuery and isValid, reports whether a requested app is already covered by a rule
 * in a primary app group applied to the resource. The delete methods and
 * getDerivedTableForReqDeletion remove requests when resources leave a group, lose security
 * management or are covered by a rule in a given policy; methods that run queries catch and log
 * failures rather than rethrow them.
 */
package com.me.smp.applicationcontrol.core.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomGroupingHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.applicationcontrol.api.v1.model.RequestComputerBean;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.service.application.AppCtrlApplicationFactory;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import com.me.smp.common.dataprovider.RBCAQueryProvider;
import com.me.smp.common.dataprovider.SecurityComputerQueryProvider;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Holds no instance state, only the two static fields, so instances are interchangeable and the
 * methods share nothing between calls.
 */
public class AppCtrlReqDBUtil {

    /**
     * Obtained by name, so any code asking Logger for "AppCtrlLogger" writes to this same logger.
     */
    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
    /**
     * Fully qualified class name, passed as the first argument of the connection-close failure
     * messages in getRequestedComputerList and deleteRemovedResourcesRequestsWhenCGModified.
     */
    private static String sourceClass = AppCtrlReqDBUtil.class.getName();

    /**
     * Creates or refreshes the request for one resource and one app from a JSON payload. Keys
     * read: RTY request type, RTI requested time in milliseconds, RR reason, RMT rule type, and
     * the app id under the column name chosen by getMappingDetailsForReq. An unlisted request type
     * returns without writing. A missing RMT or app id makes getInt or getLong throw, and the
     * outer catch only logs it.
     */
    public void persistRequestData(Long customerID, JSONObject jRequestDetails, Long resourceID) {
        try {
            // A missing RTY yields -1, which the membership test below rejects unless
            // APPCTRL_REQUEST_TYPES contains it; a non-numeric value throws NumberFormatException
            // into the catch.
            Integer requestType = Integer.valueOf(jRequestDetails.optString("RTY", "-1"));
            if (!Arrays.asList(AppCtrlConstants.APPCTRL_REQUEST_TYPES).contains(requestType)) {
                appCtrlLogger.log(Level.INFO, "Request type {0} is not valid. So cannot persist request data", new Object[]{requestType});
                return;
            }
            // A missing RTI falls back to the current time, so a repeat request without a
            // timestamp still moves REQUESTED_TIME forward.
            Long requestedTime = Long.valueOf(jRequestDetails.optString("RTI", String.valueOf(System.currentTimeMillis())));
            // optString returns an empty string when RR is absent, so in that case the stored
            // reason is empty rather than null.
            String reason = jRequestDetails.optString("RR");
            Integer applicationRuleType = jRequestDetails.getInt("RMT");

            // The rule type picks both the mapping table and the JSON key for the app id. For
            // example, RMT 9 selects ACPReqStoreAppMapping and reads the id from STOREAPP_ID,
            // while 2, 3, 4 or 10 select ACPReqExeRel and HASH_EXE_PROD_VENDOR_ID. Any other rule
            // type gives empty names.
            Map<String, String> requestMappingTable = getMappingDetailsForReq(applicationRuleType);
            String mappingTable = requestMappingTable.get(REQUEST_MAPPING_TABLE);
            String applicationIdCol = requestMappingTable.get(APPLICATION_ID_COLUMN);
            Long applicationId = jRequestDetails.getLong(applicationIdCol);
            appCtrlLogger.log(Level.INFO, "Going to persist request data for resource id : {0}, {1} : {2}", new Object[]{resourceID, applicationIdCol, applicationId});
            /*Querying existing data*/
            DataObject dataObject = getRequestDO(applicationRuleType, applicationId, customerID, resourceID, requestType);
            // An empty result means no request exists yet for this customer, resource, request
            // type and app, so a new pair of rows is inserted; otherwise the existing request is
            // refreshed in place.
            if (dataObject.isEmpty()) {
                // The mapping row copies REQUEST_ID from this row before either is stored, and
                // both rows go to persistence in the single add call below.
                Row requestRow = new Row("AppCtrlResourceRequest");
                requestRow.set("CUSTOMER_ID", customerID);
                requestRow.set("RESOURCE_ID", resourceID);
                requestRow.set("REQUEST_TYPE", requestType);
                requestRow.set("REQUEST_REASON", reason);
                requestRow.set("REQUESTED_TIME", requestedTime);
                dataObject.addRow(requestRow);

                Row requestMappingRow = new Row(mappingTable);
                requestMappingRow.set("REQUEST_ID", requestRow.get("REQUEST_ID"));
                requestMappingRow.set(applicationIdCol, applicationId);
                dataObject.addRow(requestMappingRow);
                SyMUtil.getPersistence().add(dataObject);
                appCtrlLogger.log(Level.INFO, "Requested data added successfully");
            } else {
                // getRequestDO filters on customer, resource, request type and app id, and only
                // the first request row it returns is refreshed.
                Row requestRow = dataObject.getFirstRow("AppCtrlResourceRequest");
                // The reason is overwritten only when it differs, but the time is set on every
                // repeat request, so a resubmission with the same reason still updates
                // REQUESTED_TIME.
                if (!requestRow.get("REQUEST_REASON").equals(reason)) {
                    requestRow.set("REQUEST_REASON", reason);
                }
                requestRow.set("REQUESTED_TIME", requestedTime);
                dataObject.updateRow(requestRow);
                // The update writes the changed request row; the mapping row fetched with it is
                // left as it was.
                SyMUtil.getPersistence().update(dataObject);
                appCtrlLogger.log(Level.INFO, "Requested data updated successfully");
            }
        } catch (Exception ex) {
            // Any failure, including bad JSON values, is logged and the method returns normally,
            // so the caller receives no result either way.
            appCtrlLogger.log(Level.SEVERE, "Exception while persisting Request data in DB", ex);
        }
    }

    /**
     * Lists the managed computers that have a request for one app, each as a RequestComputerBean.
     * The base query comes from the rule-type-specific application object. This method adds the
     * custom group, managed-status, security, customer and role-scope filters, then runs the query
     * on a connection from RelationalAPI that is closed in the finally block.
     */
    public List<RequestComputerBean> getRequestedComputerList(Integer appRuleType, Long applicationID, Long customerID, Long customGroupID, Integer requestType, Integer isVerified) {
        String sourceMethod = "getRequestedComputerList";
        List<RequestComputerBean> computerList = new ArrayList<>();
        DataSet ds = null;
        Connection conn = null;
        try {
            // Login id of the current user, handed to the role-based scoping provider so the rows
            // are limited to what that login may see.
            Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            SelectQuery selectQuery = AppCtrlApplicationFactory.getObjByRuleType(appRuleType).getReqAppsQueryForCG(appRuleType, applicationID, customGroupID, customerID, requestType, isVerified);
            // When no group id is given, or it equals the all-managed group id, the group joins
            // are skipped and the rows are narrowed only by customer and the later filters.
            Long allManagedCG = CustomGroupingHandler.getAllManagedGroupResourceId(customerID, 1);
            if (customGroupID != null && !customGroupID.equals(allManagedCG)) {
                // Walks from the requesting resource through its AppGroup policy, the policy's
                // config data, collection and filter, down to the filter's custom group. The inner
                // joins drop any request whose resource has no such path to customGroupID.
                Criteria policyTypeJoinCriteria = new Criteria(Column.getColumn("ResourcePolicy", "POLICY_ID"), Column.getColumn("Policy", "POLICY_ID"), QueryConstants.EQUAL);
                policyTypeJoinCriteria = policyTypeJoinCriteria.and(new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), "AppGroup", QueryConstants.EQUAL));
                Criteria cgJoinCriteria = new Criteria(Column.getColumn("FilterToCollection", "FILTER_ID"), Column.getColumn("FilterToCustomGroupRel", "FILTER_ID"), QueryConstants.EQUAL);
                cgJoinCriteria = cgJoinCriteria.and(new Criteria(Column.getColumn("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"), customGroupID, QueryConstants.EQUAL));
                selectQuery.addJoin(new Join("AppCtrlResourceRequest", "ResourcePolicy", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("ResourcePolicy", "Policy", policyTypeJoinCriteria, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("Policy", "CFGDataToPolicy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("CFGDataToPolicy", "CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("CfgDataToCollection", "FilterToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("FilterToCollection", "FilterToCustomGroupRel", cgJoinCriteria, Join.INNER_JOIN));
            }
            // Only computers whose ManagedComputer row has MANAGED_STATUS 61 survive the inner
            // join that uses this condition.
            Criteria managedStatusJoinCriteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), Column.getColumn("ManagedComputer", "RESOURCE_ID"), QueryConstants.EQUAL);
            managedStatusJoinCriteria = managedStatusJoinCriteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), QueryConstants.EQUAL));

            selectQuery.addJoin(new Join("AppCtrlResourceRequest", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("Resource", "ManagedComputer", managedStatusJoinCriteria, Join.INNER_JOIN));
            // The returned query replaces the local one, so the criteria read just below include
            // whatever this provider added for the supported platforms.
            selectQuery = SecurityComputerQueryProvider.getSecurityManagedComputerQuery(selectQuery, AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORM);
            // Earlier providers may already have set criteria, so the customer filter is ANDed
            // onto them rather than replacing them; when there are none, a fresh criterion is
            // started.
            Criteria criteria = selectQuery.getCriteria();
            if (criteria != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            } else {
                criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            }
            // The customer is checked on both Resource and the request row, so a request stored
            // under another customer for the same resource is excluded.
            criteria = criteria.and(new Criteria(Column.getColumn("AppCtrlResourceRequest", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
            selectQuery.addSelectColumn(Column.getColumn("AppCtrlResourceRequest", "REQUESTED_TIME"));
            selectQuery.addSelectColumn(Column.getColumn("AppCtrlResourceRequest", "REQUEST_REASON"));
            selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "FRIENDLY_NAME"));
            // Passes the query and login id to the role-based scoping provider before the query
            // runs.
            RBCAQueryProvider.getRBCAQueryUsingCG(selectQuery, loginID);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            conn = relationalAPI.getConnection();
            ds = relationalAPI.executeQuery(selectQuery, conn);
            // Each row becomes one bean; every value is read through toString, and the platform id
            // is set to 1 for all of them.
            while (ds.next()) {
                RequestComputerBean requestedComputer = new RequestComputerBean();
                requestedComputer.setComputerID(Long.parseLong(ds.getValue("RESOURCE_ID").toString()));
                requestedComputer.setComputerName(ds.getValue("NAME").toString());
                requestedComputer.setRequestedTime(Long.parseLong(ds.getValue("REQUESTED_TIME").toString()));
                requestedComputer.setRequestReason(ds.getValue("REQUEST_REASON").toString());
                requestedComputer.setFriendlyComputerName(ds.getValue("FRIENDLY_NAME").toString());
                requestedComputer.setPlatformID(1);
                computerList.add(requestedComputer);
            }
        } catch (Exception e) {
            appCtrlLogger.log(Level.SEVERE, "Exception Occurred while Getting Requested Computer Details", e);
        } finally {
            // The data set is closed before its connection; a failure here is logged with the
            // class and method name and does not change the returned list.
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                AppCtrlLogUtil.addLog(appCtrlLogger, Level.SEVERE, "{0} : {1} : Exception while closing connection", new Object[]{sourceClass, sourceMethod}, e);
            }
        }
        return computerList;
    }

    /**
     * Gets the CG ids with requested apps
     *
     * @param customerID
     * @param loginID
     * @return
     */
    public List<Long> getCGWithRequestApplications(Long customerID, Long loginID) {
        List<Long> customGroupIDs = new ArrayList<>();
        SMPPolicyDataProvider smpProvider = new SMPPolicyDataProvider();
        // The base query links policies to custom groups. The joins below extend it so that a
        // group appears only if an application policy on it reaches a resource that has a request
        // row.
        SelectQuery selectQuery = smpProvider.getPolicyCustomGroupAssociationQuery();
        try {
            selectQuery.addJoin(new Join("Policy", "ApplicationPolicyDetails", new String[]{"POLICY_ID"}, new String[]{"APP_POLICY_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ApplicationPolicyDetails", "ResourcePolicy", new String[]{"APP_POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ResourcePolicy", "AppCtrlResourceRequest", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("AppCtrlResourceRequest", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ManagedComputer", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            // The group's own Resource row supplies the customer id checked below, so groups of
            // other customers are dropped even when their computers match.
            selectQuery.addJoin(new Join("FilterToCustomGroupRel", "Resource", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            // The requesting computer must have managed status 61 and an OS platform in
            // APPCTRL_SUPPORTED_PLATFORM, and the customer must match on both the request and the
            // group.
            Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORM, QueryConstants.IN));
            criteria = criteria.and(new Criteria(Column.getColumn("AppCtrlResourceRequest", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(new Column("FilterToCustomGroupRel", "FILTER_ID"));
            selectQuery.addSelectColumn(new Column("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"));
            // The group-scope and role-scope providers run in turn, followed by the
            // security-managed filter, each one taking the query returned by the previous.
            selectQuery = RBCAQueryProvider.getRBCGQueryUsingCG(selectQuery, loginID);
            selectQuery = RBCAQueryProvider.getRBCAQueryUsingCG(selectQuery, loginID);
            selectQuery = SecurityComputerQueryProvider.getSecurityManagedComputerQuery(selectQuery, AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORM);
            // The result is read table by table, so group ids come only from the
            // FilterToCustomGroupRel rows.
            DataObject dataObject = DataAccess.get(selectQuery);
            if (!dataObject.isEmpty()) {
                Iterator<Row> rowIterator = dataObject.getRows("FilterToCustomGroupRel");
                while (rowIterator.hasNext()) {
                    Row row = rowIterator.next();
                    Long customGroupID = Long.parseLong(row.get("GROUP_RESOURCE_ID").toString());
                    customGroupIDs.add(customGroupID);
                }
            }
        } catch (DataAccessException ex) {
            // On a data access failure, the ids gathered so far are returned.
            appCtrlLogger.log(Level.SEVERE, "Exception while getting the cg with requested applciations");
        }
        return customGroupIDs;
    }

    /*Common methods to handle both app and exe requests*/
    private Map<String, String> getMappingDetailsForReq(Integer applicationRuleType) {
        // Maps a rule type to the mapping table and app id column, keyed by REQUEST_MAPPING_TABLE
        // and APPLICATION_ID_COLUMN. Rule types 2, 3, 4 and 10 share ACPReqExeRel with
        // HASH_EXE_PROD_VENDOR_ID, and 9 uses ACPReqStoreAppMapping with STOREAPP_ID. Any other
        // type leaves both entries as empty strings.
        Map<String, String> map = new HashMap<>();
        String reqMappingTable = "", applicationIdCol = "";
        // Comparing the Integer with int literals unboxes it, so the values are compared
        // numerically, and a null rule type throws NullPointerException here.
        if (applicationRuleType == 3 || applicationRuleType == 2 || applicationRuleType == 4 || applicationRuleType == 10) {
            reqMappingTable = "ACPReqExeRel";
            applicationIdCol = "HASH_EXE_PROD_VENDOR_ID";
        } else if (applicationRuleType == 9) {
            reqMappingTable = "ACPReqStoreAppMapping";
            applicationIdCol = "STOREAPP_ID";
        }
        map.put(REQUEST_MAPPING_TABLE, reqMappingTable);
        map.put(APPLICATION_ID_COLUMN, applicationIdCol);
        return map;
    }

    /**
     * Looks up the existing request for one customer, resource, request type and app, joining the
     * request to its mapping table so the app id can be matched. It returns an empty DataObject
     * when nothing matches or when the query fails, and persistRequestData treats either case as
     * no existing request.
     */
    private DataObject getRequestDO(Integer applicationRuleType, Long applicationId, Long customerID, Long resourceID, Integer requestType) throws DataAccessException {
        DataObject dataObject = DataAccess.constructDataObject();
        try {
            Map<String, String> requestMappingTable = getMappingDetailsForReq(applicationRuleType);
            // These literal keys equal REQUEST_MAPPING_TABLE and APPLICATION_ID_COLUMN, so the
            // same map entries are read here as in persistRequestData.
            String mappingTable = requestMappingTable.get("reqMappingTable");
            String applicationIdCol = requestMappingTable.get("applicationIdCol");
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AppCtrlResourceRequest"));
            selectQuery.addJoin(new Join("AppCtrlResourceRequest", mappingTable, new String[]{"REQUEST_ID"}, new String[]{"REQUEST_ID"}, 2));
            Criteria criteria = new Criteria(Column.getColumn("AppCtrlResourceRequest", "REQUEST_TYPE"), requestType, 0);
            criteria = criteria.and(new Criteria(Column.getColumn(mappingTable, applicationIdCol), applicationId, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("AppCtrlResourceRequest", "CUSTOMER_ID"), customerID, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("AppCtrlResourceRequest", "RESOURCE_ID"), resourceID, 0));
            selectQuery.setCriteria(criteria);
            // Selecting all columns of both tables gives the caller complete request rows to
            // modify and update, with the mapping row kept alongside.
            selectQuery.addSelectColumn(new Column("AppCtrlResourceRequest", "*"));
            selectQuery.addSelectColumn(new Column(mappingTable, "*"));
            dataObject = SyMUtil.getPersistence().get(selectQuery);
        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, "Exception while getting the existing request data", ex);
        }
        return dataObject;
    }

    /**
     * Deletes requests from resources that belong to custom group cgId through an AppGroup policy
     * of the customer. A grouped subquery first counts, per resource, the customer's AppGroup
     * policies other than policyIDsToExclude. Only resources passing its count test against 1 are
     * joined into the delete.
     */
    public void deleteRequestedAppsAssociatedToCustomGroup(Long cgId, List<Long> policyIDsToExclude, Long customerID) {
        try {
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("Policy"));
            subQuery.addJoin(new Join("Policy", "ResourcePolicy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2));
            subQuery.addJoin(new Join("Policy", "PolicyToCustomerRel", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2));
            Column resourceIdColumn = Column.getColumn("ResourcePolicy", "RESOURCE_ID");
            subQuery.addSelectColumn(resourceIdColumn);
            Column count = resourceIdColumn.count();
            count.setColumnAlias("COUNT");
            subQuery.addSelectColumn(count);
            Criteria criteria = new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), "AppGroup", QueryConstants.EQUAL);
            // A null or empty exclusion list adds no NOT IN filter, so every AppGroup policy of
            // the customer is counted.
            if (policyIDsToExclude != null && !policyIDsToExclude.isEmpty()) {
                criteria = criteria.and(new Criteria(Column.getColumn("Policy", "POLICY_ID"), policyIDsToExclude.toArray(), QueryConstants.NOT_IN));
            }
            criteria = criteria.and(new Criteria(Column.getColumn("PolicyToCustomerRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            subQuery.setCriteria(criteria);
            // Grouping by resource id makes COUNT the number of matching policy rows per resource,
            // and the having clause filters those per-resource counts.
            List colList = new ArrayList();
            colList.add(resourceIdColumn);
            Criteria havingCriteria = new Criteria(count, Integer.valueOf(1), 6);
            GroupByClause groupByClause = new GroupByClause(colList, havingCriteria);
            subQuery.setGroupByClause(groupByClause);

            // Wrapping the grouped query as a derived table lets the delete join on its
            // RESOURCE_ID like an ordinary table.
            DerivedTable derivedTable = new DerivedTable("SubQuery", subQuery);

            DeleteQuery deleteQuery = new DeleteQueryImpl("AppCtrlResourceRequest");
            // Requests are deleted only for resources that are in the derived table and reachable
            // through policy, config data, collection and filter to the group cgId.
            deleteQuery.addJoin(new Join(Table.getTable("AppCtrlResourceRequest"), derivedTable, new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            deleteQuery.addJoin(new Join("AppCtrlResourceRequest", "ResourcePolicy", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            deleteQuery.addJoin(new Join("ResourcePolicy", "Policy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2));
            deleteQuery.addJoin(new Join("Policy", "PolicyToCustomerRel", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2));
            deleteQuery.addJoin(new Join("Policy", "CFGDataToPolicy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2));
            deleteQuery.addJoin(new Join("CFGDataToPolicy", "CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));
            deleteQuery.addJoin(new Join("CfgDataToCollection", "FilterToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
            deleteQuery.addJoin(new Join("FilterToCollection", "FilterToCustomGroupRel", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2));
            Criteria cgCriteria = new Criteria(Column.getColumn("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"), cgId, QueryConstants.EQUAL);
            // The customer is checked on both the policy and the request, and the policy type is
            // fixed to AppGroup, matching the subquery.
            cgCriteria = cgCriteria.and(new Criteria(Column.getColumn("PolicyToCustomerRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            cgCriteria = cgCriteria.and(new Criteria(Column.getColumn("AppCtrlResourceRequest", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            deleteQuery.setCriteria(cgCriteria.and(new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), "AppGroup", QueryConstants.EQUAL)));
            if (deleteQuery.getCriteria() != null) {
                SyMUtil.getPersistence().delete(deleteQuery);
            }
        } catch (Exception e) {
            appCtrlLogger.log(Level.SEVERE, "Exception Occurred While deleting requested Apps associated to custom group", e);
        }
    }

    /**
     * Returns true when the app is not yet covered by any rule in a primary app group applied to
     * the resource. Rule type 9 checks the store-app rule path, and type 10 checks each rule type
     * in ACP_REQ_EXE_RULE_TYPES, failing on the first that finds a match. Any other type, or a
     * failure, returns false.
     */
    public Boolean validateAppRequest(int ruleType, Long appID, Long resourceID, Long customerID) {
        try {
            switch (ruleType) {
                case 9:
                    return isValid(getSelectQuery(9, appID, resourceID, customerID));
                case 10:
                    // For example, if ACP_REQ_EXE_RULE_TYPES held 1, 2, 3 and 4 and only the type
                    // 3 query found a group, the loop would log 3 and return false after running
                    // three queries.
                    for (int type : AppCtrlConstants.ACP_REQ_EXE_RULE_TYPES) {
                        if (!isValid(getSelectQuery(type, appID, resourceID, customerID))) {
                            appCtrlLogger.log(Level.INFO, "Requested app already mapped with rule type : {0}", new Object[]{type});
                            return false;
                        }
                    }
                    return true;
                default:
                    return false;
            }
        } catch (Exception e) {
            appCtrlLogger.log(Level.SEVERE, "Exception while validating app request :: ", e);
        }
        return false;
    }

    /**
     * Builds the query that finds app groups reaching resourceID through a rule of the given type
     * that matches appID. Types 1 to 4 start at ACPHashExeProductVendorRel and reach
     * ACPApplicationGroupToRulesRel through vendor, product, executable or file-hash rules. Type 9
     * restarts from StoreAppRuleList, and any other type adds no rule-specific join.
     */
    public SelectQuery getSelectQuery(Integer ruleType, Long appID, Long resourceID, Long customerID) {
        // This join condition ties the app id and customer to the hash-exe row. Cases 1 and 2 use
        // it as is, while 3, 4 and 9 build their own condition without the customer term.
        Criteria appIdJoinCriteria = new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), QueryConstants.EQUAL);
        appIdJoinCriteria = appIdJoinCriteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID"), appID, QueryConstants.EQUAL));
        appIdJoinCriteria = appIdJoinCriteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ACPHashExeProductVendorRel"));
        switch (ruleType) {
            case 1:
                selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPExeProductVendorRel", appIdJoinCriteria, 2));
                selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel", new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, 2));
                selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPVendorRules", new String[]{"VENDOR_ID"}, new String[]{"VENDOR_ID"}, 2));
                selectQuery.addJoin(new Join("ACPVendorRules", "ACPApplicationGroupToRulesRel", new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, 2));
                break;
            case 2:
                selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPExeProductVendorRel", appIdJoinCriteria, 2));
                selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPProductRules", new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, 2));
                selectQuery.addJoin(new Join("ACPProductRules", "ACPApplicationGroupToRulesRel", new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, 2));
                break;
            case 3:
                appIdJoinCriteria = new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), Column.getColumn("ACPExecutableRuleList", "EXE_PRODUCT_VENDOR_ID"), QueryConstants.EQUAL);
                appIdJoinCriteria = appIdJoinCriteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID"), appID, QueryConstants.EQUAL));
                selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPExecutableRuleList", appIdJoinCriteria, 2));
                selectQuery.addJoin(new Join("ACPExecutableRuleList", "ACPApplicationGroupToRulesRel", new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, 2));
                break;
            case 4:
                appIdJoinCriteria = new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"), Column.getColumn("ACPFileHashRules", "FILE_HASH_ID"), QueryConstants.EQUAL);
                appIdJoinCriteria = appIdJoinCriteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID"), appID, QueryConstants.EQUAL));
                selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPFileHashRules", appIdJoinCriteria, 2));
                selectQuery.addJoin(new Join("ACPFileHashRules", "ACPApplicationGroupToRulesRel", new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, 2));
                break;
            case 9:
                // The store-app path discards the hash-exe base table and starts a fresh query, so
                // appID is matched against STOREAPP_ID instead.
                selectQuery = new SelectQueryImpl(Table.getTable("StoreAppRuleList"));
                appIdJoinCriteria = new Criteria(Column.getColumn("StoreAppRuleList", "APP_RULE_ID"), Column.getColumn("ACPApplicationGroupToRulesRel", "APP_RULE_ID"), QueryConstants.EQUAL);
                appIdJoinCriteria = appIdJoinCriteria.and(new Criteria(Column.getColumn("StoreAppRuleList", "STOREAPP_ID"), appID, QueryConstants.EQUAL));
                selectQuery.addJoin(new Join("StoreAppRuleList", "ACPApplicationGroupToRulesRel", appIdJoinCriteria, 2));
                break;
            default:
                break;
        }
        // Common tail for every type: the group must be of a type in PRIMARY_APPGROUPS and linked
        // to a policy applied to resourceID. The customer is checked on both the master rule and
        // the group.
        Criteria appGroupTypeJoinCriteria = new Criteria(Column.getColumn("ACPApplicationGroupToRulesRel", "APP_GROUP_ID"), Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"), QueryConstants.EQUAL);
        appGroupTypeJoinCriteria = appGroupTypeJoinCriteria.and(new Criteria(Column.getColumn("ApplicationGroupDetails", "GROUP_TYPE"), AppCtrlConstants.PRIMARY_APPGROUPS, QueryConstants.IN));
        Criteria resourceIdJoinCriteria = new Criteria(Column.getColumn("ApplicationPolicyToGroupRel", "APP_POLICY_ID"), Column.getColumn("ResourcePolicy", "POLICY_ID"), QueryConstants.EQUAL);
        resourceIdJoinCriteria = resourceIdJoinCriteria.and(new Criteria(Column.getColumn("ResourcePolicy", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
        selectQuery.addJoin(new Join("ACPApplicationGroupToRulesRel", "ApplicationGroupDetails", appGroupTypeJoinCriteria, 2));
        selectQuery.addJoin(new Join("ACPApplicationGroupToRulesRel", "MasterApplicationRules", new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, 2));
        selectQuery.addJoin(new Join("ApplicationGroupDetails", "ApplicationPolicyToGroupRel", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, 2));
        selectQuery.addJoin(new Join("ApplicationPolicyToGroupRel", "ResourcePolicy", resourceIdJoinCriteria, 2));
        selectQuery.setCriteria(new Criteria(Column.getColumn("MasterApplicationRules", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ApplicationGroupDetails", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)));
        return selectQuery;
    }

    /**
     * Counts matching app groups by APP_GROUP_ID; zero matches means the request is valid, and a
     * failed count is treated as invalid.
     */
    private Boolean isValid(SelectQuery selectQuery) {
        int req_count;
        try {
            req_count = DBUtil.getRecordCount(selectQuery, "ApplicationGroupDetails", "APP_GROUP_ID");
            return req_count == 0;
        } catch (Exception e) {
            appCtrlLogger.log(Level.SEVERE, "Exception while getting record count for app request validation", e);
        }
        return false;
    }

    /**
     * Deletes the removed resource's request when custom group modified
     *
     * @param removedResources
     * @param customerID
     */
    public void deleteRemovedResourcesRequestsWhenCGModified(List<Long> removedResources, Long customerID) {
        String sourceMethod = "deleteRemovedResourcesRequestsWhenCGModified";
        DataSet dataSet = null;
        Connection connection = null;
        try {
            // Resources that still have some AppGroup policy are kept, so only requests of
            // resources left with no such policy are deleted. For example, with removed resources
            // 5, 6 and 7 where 6 still has an AppGroup policy, the requests for 5 and 7 are
            // deleted.
            List<Long> policyAssociatedResources = new ArrayList<>();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Policy"));
            selectQuery.addJoin(new Join("Policy", "ResourcePolicy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2));
            selectQuery.addJoin(new Join("ResourcePolicy", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            Criteria criteria = new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), "AppGroup", QueryConstants.EQUAL);
            // The IN list is built from the caller's list, and this method later removes entries
            // from that same list, so the caller sees it shortened afterwards.
            criteria = criteria.and(new Criteria(Column.getColumn("ResourcePolicy", "RESOURCE_ID"), removedResources.toArray(), QueryConstants.IN));
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);
            // DISTINCT with the alias RESOURCE_ID lets the loop read each resource once by its
            // plain column name.
            Column selectColumn = Column.getColumn("ResourcePolicy", "RESOURCE_ID").distinct();
            selectColumn.setColumnAlias("RESOURCE_ID");
            selectQuery.addSelectColumn(selectColumn);
            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
            while (dataSet.next()) {
                // The cast requires the data set to return RESOURCE_ID as a Long; any other type
                // fails into the catch before anything is deleted.
                policyAssociatedResources.add((Long) dataSet.getValue("RESOURCE_ID"));
            }
            if (!policyAssociatedResources.isEmpty()) {
                // removeAll changes the list object passed in by the caller, not a copy.
                removedResources.removeAll(policyAssociatedResources);
            }
            if (!removedResources.isEmpty()) {
                deleteRequestedAppsForResource(removedResources, customerID);
            }
        } catch (Exception e) {
            appCtrlLogger.log(Level.SEVERE, "Exception while deleting the removed resources app request when CG modified", e);
        } finally {
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
                AppCtrlLogUtil.addLog(appCtrlLogger, Level.SEVERE, "{0} : {1} : Exception while closing connection", new Object[]{sourceClass, sourceMethod}, e);
            }
        }
    }

    /**
     * Deletes the requested apps for list of resources - any one of the
     * parameter can be given.
     *
     * @param resourceIDs
     * @param customerID
     */
    public void deleteRequestedAppsForResource(List<Long> resourceIDs, Long customerID) {
        // Either filter may be given alone: a positive customerID limits the delete by customer, a
        // non-empty resource list limits it by resource, and both are ANDed when present.
        DeleteQuery deleteQuery = new DeleteQueryImpl("AppCtrlResourceRequest");
        Criteria criteria = null;
        try {
            if (customerID != null && customerID > 0) {
                criteria = new Criteria(Column.getColumn("AppCtrlResourceRequest", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            }

            if (resourceIDs != null && !resourceIDs.isEmpty()) {
                criteria = criteria != null ? criteria.and(new Criteria(Column.getColumn("AppCtrlResourceRequest", "RESOURCE_ID"), resourceIDs.toArray(), QueryConstants.IN)) : new Criteria(Column.getColumn("AppCtrlResourceRequest", "RESOURCE_ID"), resourceIDs.toArray(), QueryConstants.IN);
            }

            // With neither filter the criteria stay null and nothing is deleted, so a call with no
            // usable arguments does not empty the whole table.
            if (criteria != null) {
                deleteQuery.setCriteria(criteria);
                SyMUtil.getPersistence().delete(deleteQuery);
            }
        } catch (Exception e) {
            appCtrlLogger.log(Level.SEVERE, "Exception while deleting the app request", e);
        }
    }

    /**
     * Deletes the requested apps for security unmanaged resources
     *
     * @param customerID
     */
    public void deleteSecurityUnmanagedResourceRequests(Long customerID) {
        // Removes requests whose resource has no SecurityManagedResource row. The left join keeps
        // every request, and the null test on the joined RESOURCE_ID selects those without a
        // match.
        DeleteQuery deleteQuery = new DeleteQueryImpl("AppCtrlResourceRequest");
        try {
            deleteQuery.addJoin(new Join("AppCtrlResourceRequest", "SecurityManagedResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            deleteQuery.setCriteria(new Criteria(Column.getColumn("SecurityManagedResource", "RESOURCE_ID"), null, QueryConstants.EQUAL));
            // A customerID of 0 or more narrows the delete to that customer; null or a negative
            // value applies it across all customers.
            if (customerID != null && customerID > -1) {
                deleteQuery.setCriteria(deleteQuery.getCriteria().and(new Criteria(Column.getColumn("AppCtrlResourceRequest", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)));
            }
            SyMUtil.getPersistence().delete(deleteQuery);
        } catch (Exception e) {
            appCtrlLogger.log(Level.SEVERE, "Exception while deleting the security unmanaged resource app request", e);
        }
    }

    /**
     * Builds a derived table of REQUEST_IDs for requests whose app is matched by a rule of
     * ruleType inside a primary app group of policyID, where that policy is applied to the
     * requesting resource. Types 1 to 4 follow ACPReqExeRel to the hash-exe rows and then the same
     * rule paths as getSelectQuery. Type 9 rebuilds the query from ACPReqStoreAppMapping, and the
     * caller can join on the result to delete those requests.
     */
    public DerivedTable getDerivedTableForReqDeletion(Long policyID, int ruleType, Long customerID) {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AppCtrlResourceRequest"));
        selectQuery.addJoin(new Join("AppCtrlResourceRequest", "ACPReqExeRel", new String[]{"REQUEST_ID"}, new String[]{"REQUEST_ID"}, 2));
        selectQuery.addJoin(new Join("ACPReqExeRel", "ACPHashExeProductVendorRel", new String[]{"HASH_EXE_PROD_VENDOR_ID"}, new String[]{"HASH_EXE_PROD_VENDOR_ID"}, 2));
        // This customer filter on the hash-exe row holds for types 1 to 4 and the default; type 9
        // replaces the whole query and filters on MasterApplicationRules instead.
        selectQuery.setCriteria(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
        switch (ruleType) {
            case 1:
                selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPExeProductVendorRel", new String[]{"EXE_PRODUCT_VENDOR_ID"}, new String[]{"EXE_PRODUCT_VENDOR_ID"}, 2));
                selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel", new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, 2));
                selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPVendorRules", new String[]{"VENDOR_ID"}, new String[]{"VENDOR_ID"}, 2));
                selectQuery.addJoin(new Join("ACPVendorRules", "ACPApplicationGroupToRulesRel", new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, 2));
                break;
            case 2:
                selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPExeProductVendorRel", new String[]{"EXE_PRODUCT_VENDOR_ID"}, new String[]{"EXE_PRODUCT_VENDOR_ID"}, 2));
                selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPProductRules", new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, 2));
                selectQuery.addJoin(new Join("ACPProductRules", "ACPApplicationGroupToRulesRel", new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, 2));
                break;
            case 3:
                selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPExecutableRuleList", new String[]{"EXE_PRODUCT_VENDOR_ID"}, new String[]{"EXE_PRODUCT_VENDOR_ID"}, 2));
                selectQuery.addJoin(new Join("ACPExecutableRuleList", "ACPApplicationGroupToRulesRel", new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, 2));
                break;
            case 4:
                selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPFileHashRules", new String[]{"FILE_HASH_ID"}, new String[]{"FILE_HASH_ID"}, 2));
                selectQuery.addJoin(new Join("ACPFileHashRules", "ACPApplicationGroupToRulesRel", new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, 2));
                break;
            case 9:
                // Replacing selectQuery drops the ACPReqExeRel joins and the criteria set above,
                // because store apps are mapped through ACPReqStoreAppMapping rather than the
                // hash-exe tables.
                selectQuery = new SelectQueryImpl(Table.getTable("AppCtrlResourceRequest"));
                selectQuery.addJoin(new Join("AppCtrlResourceRequest", "ACPReqStoreAppMapping", new String[]{"REQUEST_ID"}, new String[]{"REQUEST_ID"}, 2));
                selectQuery.addJoin(new Join("ACPReqStoreAppMapping", "StoreAppRuleList", new String[]{"STOREAPP_ID"}, new String[]{"STOREAPP_ID"}, 2));
                selectQuery.addJoin(new Join("StoreAppRuleList", "ACPApplicationGroupToRulesRel", new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, 2));
                selectQuery.addJoin(new Join("ACPApplicationGroupToRulesRel", "MasterApplicationRules", new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, 2));
                selectQuery.setCriteria(new Criteria(Column.getColumn("MasterApplicationRules", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
                break;
            default:
                break;
        }
        Criteria groupTypeJoinCriteria = new Criteria(Column.getColumn("ACPApplicationGroupToRulesRel", "APP_GROUP_ID"), Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"), QueryConstants.EQUAL);
        groupTypeJoinCriteria = groupTypeJoinCriteria.and(new Criteria(Column.getColumn("ApplicationGroupDetails", "GROUP_TYPE"), AppCtrlConstants.PRIMARY_APPGROUPS, QueryConstants.IN));

        Criteria policyIDJoinCriteria = new Criteria(Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"), Column.getColumn("ApplicationPolicyToGroupRel", "APP_GROUP_ID"), QueryConstants.EQUAL);
        policyIDJoinCriteria = policyIDJoinCriteria.and(new Criteria(Column.getColumn("ApplicationPolicyToGroupRel", "APP_POLICY_ID"), policyID, QueryConstants.EQUAL));

        Criteria resourcePolicyJoinCriteria = new Criteria(Column.getColumn("ApplicationPolicyToGroupRel", "APP_POLICY_ID"), Column.getColumn("ResourcePolicy", "POLICY_ID"), QueryConstants.EQUAL);
        // The extra condition ties ResourcePolicy back to the request's own resource, so only
        // requests from resources that have this policy applied are kept.
        resourcePolicyJoinCriteria = resourcePolicyJoinCriteria.and(new Criteria(Column.getColumn("AppCtrlResourceRequest", "RESOURCE_ID"), Column.getColumn("ResourcePolicy", "RESOURCE_ID"), QueryConstants.EQUAL));

        selectQuery.addJoin(new Join("ACPApplicationGroupToRulesRel", "ApplicationGroupDetails", groupTypeJoinCriteria, 2));
        selectQuery.addJoin(new Join("ApplicationGroupDetails", "ApplicationPolicyToGroupRel", policyIDJoinCriteria, 2));
        selectQuery.addJoin(new Join("ApplicationPolicyToGroupRel", "ResourcePolicy", resourcePolicyJoinCriteria, 2));

        selectQuery.addSelectColumn(Column.getColumn("AppCtrlResourceRequest", "REQUEST_ID"));
        // Grouping by the single selected REQUEST_ID collapses the duplicate rows produced when
        // one request reaches several rules or groups.
        selectQuery.setGroupByClause(new GroupByClause(selectQuery.getSelectColumns()));
        // Criteria from the type-specific branch are kept, and the request and group customer
        // checks are ANDed onto them.
        Criteria criteria = selectQuery.getCriteria();
        if (criteria != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("AppCtrlResourceRequest", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
        } else {
            criteria = new Criteria(Column.getColumn("AppCtrlResourceRequest", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
        }
        criteria = criteria.and(new Criteria(Column.getColumn("ApplicationGroupDetails", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
        selectQuery.setCriteria(criteria);
        return new DerivedTable("DerivedTable", selectQuery);
    }

    /**
     * Map keys shared by getMappingDetailsForReq and persistRequestData for the mapping table name
     * and the app id column name.
     */
    private static final String REQUEST_MAPPING_TABLE = "reqMappingTable";
    private static final String APPLICATION_ID_COLUMN = "applicationIdCol";
}
