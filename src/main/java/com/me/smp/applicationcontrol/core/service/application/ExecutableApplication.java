/*
 * Builds and runs database queries over application-control requests for executable-based rules:
 * product vendor, executable and file hash. Requests in AppCtrlResourceRequest link through
 * ACPReqExeRel to ACPHashExeProductVendorRel, and from there to the executable and vendor tables,
 * so every query walks part of that chain. Two methods delete requests, either by policy or by a
 * list of application ids within a custom group. One method returns a query for each resource's
 * latest request for one application, and another returns a derived table that counts requesting
 * computers per application. The delete and derived-table methods log their failures instead of
 * throwing them.
 */
package com.me.smp.applicationcontrol.core.service.application;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.admin.CustomGroupingHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.util.AppCtrlLogUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlReqDBUtil;
import com.me.smp.common.dataprovider.RBCAQueryProvider;
import com.me.smp.common.dataprovider.SecurityComputerQueryProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handler the factory returns for rule types 2, 3 and 4; it keeps no per-request state, so one
 * instance can serve repeated calls.
 */
public class ExecutableApplication implements AppCtrlAppsInterface{
    /**
     * Logger shared by all instances; the methods that catch exceptions report them here.
     */
    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
    /**
     * Passed as the first argument of every log message so that entries show which class raised
     * them.
     */
    private String sourceClass = ExecutableApplication.class.getName();

    /**
     * Deletes the requests raised under the given policy, for each executable rule type
     * @param policyID : Used to refer the requests of reference policy
     * @param customerID : Used to delete the request belongs to respective "Customer"
     */
    @Override
    public void deleteRequestedApps(Long policyID,Long customerID){
        String sourceMethod = "deleteRequestedApps";
        // One try block wraps the whole loop, so an exception on one rule type skips all later
        // types. Deletes that already ran for earlier types are not undone here, and the caller
        // sees only a log entry.
        try {
            AppCtrlReqDBUtil appCtrlReqDBUtil = new AppCtrlReqDBUtil();
            DerivedTable derivedTable;
            // One delete per executable rule type listed in ACP_REQ_EXE_RULE_TYPES.
            for (int i = 0; i < AppCtrlConstants.ACP_REQ_EXE_RULE_TYPES.length; i++) {
                // The util builds a derived table of REQUEST_IDs for this policy, rule type and
                // customer; it is rebuilt on each pass because the rule type is one of its inputs.
                derivedTable = appCtrlReqDBUtil.getDerivedTableForReqDeletion(policyID, AppCtrlConstants.ACP_REQ_EXE_RULE_TYPES[i], customerID);
                DeleteQuery deleteQuery = new DeleteQueryImpl("AppCtrlResourceRequest");
                // The inner join on REQUEST_ID limits the delete to request rows that the derived
                // table lists.
                deleteQuery.addJoin(new Join(Table.getTable("AppCtrlResourceRequest"), derivedTable, new String[]{"REQUEST_ID"}, new String[]{"REQUEST_ID"}, Join.INNER_JOIN));
                SyMUtil.getPersistence().delete(deleteQuery);
            }
        } catch (Exception e) {
            AppCtrlLogUtil.addLog(appCtrlLogger, Level.SEVERE, "{0} : {1} : Exception while deleting requested apps", new Object[]{sourceClass, sourceMethod}, e);
        }
    }

    /**
     * Get Select query for the latest request of each resource for the given application
     * @param appRuleType : Used to decide the join condition between "AppCtrlResourceRequest" table and "ACPExe***" table
     * @param appID : Used to join "AppCtrlResourceRequest" table and "ACPExe***" table
     * @param cgID : Custom group id
     * @param customerID : Used to fetch the request belongs to respective "Customer"
     * @param requestType : Used to fetch the specific type of request
     * @param isVerified Vendor verification status used to filter product vendor requests
     * @return SelectQuery on "AppCtrlResourceRequest" joined with the latest request per resource.
     */
    @Override
    public SelectQuery getReqAppsQueryForCG(Integer appRuleType, Long appID, Long cgID, Long customerID, Integer requestType, Integer isVerified){
        // Only rule types 2, 4 and 3 build a subquery, so those are the only types this method
        // accepts; the group-by and criteria steps below need a built subquery.
        SelectQuery subQuery=null;
        List groupByList = new ArrayList();
        // The customer and request-type filters sit in the ON clause of an inner join to the
        // request table, which drops non-matching requests just as a WHERE filter would; each
        // branch reuses this criteria for its last join.
        Criteria joincriteria= new Criteria(Column.getColumn("ACPReqExeRel", "REQUEST_ID"), Column.getColumn("AppCtrlResourceRequest", "REQUEST_ID"), QueryConstants.EQUAL);
        joincriteria=joincriteria.and(new Criteria(Column.getColumn("AppCtrlResourceRequest", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
        joincriteria=joincriteria.and(new Criteria(Column.getColumn("AppCtrlResourceRequest", "REQUEST_TYPE"), requestType, QueryConstants.EQUAL));
        // Product vendor path: vendor, then executable-vendor links, then hash rows, then request
        // links, then requests, narrowed to the single vendor appID.
        if(appRuleType.intValue() == 2){
            subQuery=new SelectQueryImpl(Table.getTable("ACPProductVendorRel"));
            Criteria cr= new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"), Column.getColumn("ACPExeProductVendorRel", "PRODUCT_VENDOR_ID"), QueryConstants.EQUAL);
            cr=cr.and(new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"), appID, QueryConstants.EQUAL));
            // Normalises the verification filter. Null adds no filter, a value equal to
            // CERTIFIED_VENDOR keeps certified rows, and any other non-null value keeps
            // UNCERTIFIED_VENDOR rows.
            Integer vendorStatus = (isVerified !=null)  ? (isVerified.equals(AppCtrlConstants.CERTIFIED_VENDOR)  ? AppCtrlConstants.CERTIFIED_VENDOR:AppCtrlConstants.UNCERTIFIED_VENDOR)  :null;
            Criteria isVerifiedJoinCrit= new Criteria(Column.getColumn("ACPExeProductVendorRel","EXE_PRODUCT_VENDOR_ID"), Column.getColumn("ACPHashExeProductVendorRel","EXE_PRODUCT_VENDOR_ID"), QueryConstants.EQUAL);
            // The status test goes into the join condition, so only hash rows with the chosen
            // status reach the request join.
            isVerifiedJoinCrit=(vendorStatus!=null) ? isVerifiedJoinCrit.and(new Criteria(new Column("ACPHashExeProductVendorRel", "IS_VERIFIED"), vendorStatus, QueryConstants.EQUAL)) :isVerifiedJoinCrit;
            subQuery.addJoin(new Join("ACPProductVendorRel", "ACPExeProductVendorRel", cr, Join.INNER_JOIN));
            subQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPHashExeProductVendorRel", isVerifiedJoinCrit, Join.INNER_JOIN));
            subQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPReqExeRel", new String[] {"HASH_EXE_PROD_VENDOR_ID"},new String[] {"HASH_EXE_PROD_VENDOR_ID"}, Join.INNER_JOIN));
            subQuery.addJoin(new Join("ACPReqExeRel", "AppCtrlResourceRequest", joincriteria, Join.INNER_JOIN));
            groupByList.add(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"));
        } else if(appRuleType.intValue() == 4){
            subQuery=new SelectQueryImpl(Table.getTable("ACPHashExeProductVendorRel"));
            Criteria cr= new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID"), Column.getColumn("ACPReqExeRel", "HASH_EXE_PROD_VENDOR_ID"), QueryConstants.EQUAL);
            cr=cr.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"), appID, QueryConstants.EQUAL));
            subQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPReqExeRel", cr, Join.INNER_JOIN));
            subQuery.addJoin(new Join("ACPReqExeRel", "AppCtrlResourceRequest", joincriteria, Join.INNER_JOIN));
            groupByList.add(Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"));
        } else if(appRuleType.intValue() == 3){
            subQuery=new SelectQueryImpl(Table.getTable("ACPHashExeProductVendorRel"));
            Criteria cr= new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID"), Column.getColumn("ACPReqExeRel", "HASH_EXE_PROD_VENDOR_ID"), QueryConstants.EQUAL);
            cr=cr.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), appID, QueryConstants.EQUAL));
            subQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPReqExeRel", cr, Join.INNER_JOIN));
            subQuery.addJoin(new Join("ACPReqExeRel", "AppCtrlResourceRequest", joincriteria, Join.INNER_JOIN));
            groupByList.add(Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"));
        }
        // The joins fix the application column to a single value, so grouping by it together with
        // RESOURCE_ID gives one group per requesting resource.
        groupByList.add(Column.getColumn("AppCtrlResourceRequest", "RESOURCE_ID"));
        subQuery.setGroupByClause(new GroupByClause(groupByList));
        // The customer filter is placed on the hash table; that table is joined in every branch,
        // so this criteria is valid for each rule type.
        subQuery.setCriteria(new Criteria(Column.getColumn("ACPHashExeProductVendorRel","CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
        // MAX of REQUESTED_TIME is aliased back to the plain column name so the outer join can
        // refer to DerivedTable.REQUESTED_TIME. For example, a resource with requests at times 100
        // and 250 yields one subquery row holding 250.
        Column lastReqTimeColumn = Column.getColumn("AppCtrlResourceRequest", "REQUESTED_TIME").maximum();
        lastReqTimeColumn.setColumnAlias("REQUESTED_TIME");
        subQuery.addSelectColumn(Column.getColumn("AppCtrlResourceRequest","RESOURCE_ID"));
        subQuery.addSelectColumn(lastReqTimeColumn);
        DerivedTable derivedTable = new DerivedTable("DerivedTable",subQuery);
        // An outer row matches when its resource and its time equal a subquery row, so a
        // resource's older requests drop out. Two requests from one resource with the same latest
        // time would both match.
        Criteria dtJoinCriteria = new Criteria(Column.getColumn("AppCtrlResourceRequest","RESOURCE_ID"), Column.getColumn("DerivedTable","RESOURCE_ID"), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("AppCtrlResourceRequest","REQUESTED_TIME"), Column.getColumn("DerivedTable","REQUESTED_TIME"), QueryConstants.EQUAL));
        // The outer query gets no select columns or criteria here; anything the caller adds runs
        // against the matched AppCtrlResourceRequest rows.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AppCtrlResourceRequest"));
        selectQuery.addJoin(new Join(Table.getTable("AppCtrlResourceRequest"), derivedTable, dtJoinCriteria, Join.INNER_JOIN));
        return selectQuery;
    }

    /**
     * Used to get the requested executables based on Custom Group Id
     * @param customGroupId : Used to get the resource list which associated with respective custom group and then get their requested data
     * @param customerId : Used to filter the requests of specific customer
     * @param requestType : Used to fetch the specific type of request
     * @param viewName : Decides the grouping: "RequestedProducts", "RequestedExecutables" or "RequestedFileHash"
     */
    @Override
    public DerivedTable getDerivedResListForRequestedApp(Long customGroupId, Long customerId, Integer requestType, String viewName){
        String sourceMethod = "getDerivedResListForRequestedApp";
        DerivedTable table = null;
        Criteria cgCriteria=null;
        List groupByList = new ArrayList();
        // Any exception is logged and leaves table null, so the caller gets null instead of an
        // error.
        try {
            // The current login's id, used at the end to apply the RBCAQueryProvider limits.
            Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AppCtrlResourceRequest"));
            // Base chain shared by every view: request, then request-exe link, then the hash row.
            selectQuery.addJoin(new Join("AppCtrlResourceRequest", "ACPReqExeRel", new String[] {"REQUEST_ID"},new String[] {"REQUEST_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ACPReqExeRel", "ACPHashExeProductVendorRel", new String[] {"HASH_EXE_PROD_VENDOR_ID"},new String[] {"HASH_EXE_PROD_VENDOR_ID"}, Join.INNER_JOIN));
            // viewName must not be null. The two vendor views join ACPExeProductVendorRel to reach
            // their key, while the file hash view groups on the hash table alone; any other name
            // adds no grouping column.
            if (viewName.equals("RequestedProducts")) {
                selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPExeProductVendorRel", new String[] {"EXE_PRODUCT_VENDOR_ID"},new String[] {"EXE_PRODUCT_VENDOR_ID"}, Join.INNER_JOIN));
                // Grouping by IS_VERIFIED as well splits a vendor into one row per verification
                // status; for example, a vendor with both verified and unverified hashes gives two
                // rows.
                groupByList.add(new Column("ACPHashExeProductVendorRel","IS_VERIFIED"));
                groupByList.add(new Column("ACPExeProductVendorRel","PRODUCT_VENDOR_ID"));
            }else if (viewName.equals("RequestedExecutables")) {
                selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPExeProductVendorRel", new String[] {"EXE_PRODUCT_VENDOR_ID"},new String[] {"EXE_PRODUCT_VENDOR_ID"}, Join.INNER_JOIN));
                groupByList.add(new Column("ACPExeProductVendorRel","EXE_PRODUCT_VENDOR_ID"));
            }else if (viewName.equals("RequestedFileHash")) {
                groupByList.add(new Column("ACPHashExeProductVendorRel","FILE_HASH_ID"));
            }
            // If customGroupId is null or equals the id returned here, the group joins are skipped
            // and requests from any resource of the customer are counted, subject to the filters
            // below.
            Long allManagedCG = CustomGroupingHandler.getAllManagedGroupResourceId(customerId, 1);
            if ( customGroupId != null && !customGroupId.equals(allManagedCG) ){
                // Walks from a resource through its policies, their config data, collections and
                // filters to the custom groups; the WHERE clause then keeps only this group and
                // AppGroup policies.
                selectQuery.addJoin(new Join("AppCtrlResourceRequest", "ResourcePolicy", new String[] {"RESOURCE_ID"},new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("ResourcePolicy", "Policy", new String[] {"POLICY_ID"},new String[] {"POLICY_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("Policy", "CFGDataToPolicy", new String[] {"POLICY_ID"},new String[] {"POLICY_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("CFGDataToPolicy", "CfgDataToCollection", new String[] {"CONFIG_DATA_ID"},new String[] {"CONFIG_DATA_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("CfgDataToCollection", "FilterToCollection", new String[] {"COLLECTION_ID"},new String[] {"COLLECTION_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("FilterToCollection", "FilterToCustomGroupRel", new String[] {"FILTER_ID"},new String[] {"FILTER_ID"}, Join.INNER_JOIN));
                cgCriteria =new Criteria(new Column("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"),customGroupId,QueryConstants.EQUAL);
                cgCriteria =cgCriteria.and(new Criteria(new Column("Policy", "POLICY_TYPE"),"AppGroup",QueryConstants.EQUAL));
            }
            // The ManagedComputer join together with the MANAGED_STATUS test keeps only requests
            // from computers in that status.
            selectQuery.addJoin(new Join("AppCtrlResourceRequest", "ManagedComputer", new String[] {"RESOURCE_ID"},new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
            Criteria criteria =new Criteria(Column.getColumn("ManagedComputer","MANAGED_STATUS"), Integer.valueOf(61), QueryConstants.EQUAL);
            criteria =criteria.and( new Criteria(new Column("AppCtrlResourceRequest","CUSTOMER_ID"), customerId,QueryConstants.EQUAL));
            criteria =criteria.and(new Criteria(new Column("AppCtrlResourceRequest","REQUEST_TYPE"), requestType,QueryConstants.EQUAL));
            // The customer filter is applied to both the request rows and the hash rows.
            criteria =criteria.and(new Criteria(new Column("ACPHashExeProductVendorRel","CUSTOMER_ID"), customerId,QueryConstants.EQUAL));
            criteria =(cgCriteria !=null) ? criteria.and(cgCriteria) : criteria;
            selectQuery.setCriteria(criteria);
            GroupByClause groupByClause =new GroupByClause(groupByList);
            selectQuery.setGroupByClause(groupByClause);
            // Counts distinct computers in each group, so repeated requests from one computer
            // count once; for example, three requests for one file hash from two computers give a
            // COUNT of 2.
            Column countCol=new Column("ManagedComputer","RESOURCE_ID").distinct().count();
            countCol.setColumnAlias("COUNT");
            selectQuery.addSelectColumn(countCol);
            // The grouping columns are also selected, so each count row carries its key.
            selectQuery.addSelectColumns(groupByList);
            // Each provider returns the query to use next, so the result is reassigned. The two
            // RBCAQueryProvider calls apply limits for loginID, and then
            // SecurityComputerQueryProvider restricts the query to APPCTRL_SUPPORTED_PLATFORM.
            selectQuery = RBCAQueryProvider.getRBCGQueryUsingCG(selectQuery, loginID);
            selectQuery = RBCAQueryProvider.getRBCAQueryUsingCG(selectQuery, loginID);
            selectQuery = SecurityComputerQueryProvider.getSecurityManagedComputerQuery(selectQuery,AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORM);
            // Its columns are addressed through the alias ResourceApplicationList.
            table = new DerivedTable("ResourceApplicationList",selectQuery);
        }catch (Exception e)
        {
            AppCtrlLogUtil.addLog(appCtrlLogger, Level.SEVERE, "{0} : {1} : Exception while getting derived table for requested apps", new Object[]{sourceClass, sourceMethod}, e);
        }
        return table;
    }

    /**
     * Use to delete the rows from "AppCtrlResourceRequest" table based on custom group id
     * @param appRuleType    2 for Product vendor, 3 for Exe Product vendor, 4 for File hash
     * @param customerID    Customer id
     * @param appIDs Applications identifier entries
     * @param cgID custom group Id
     * @param requestType Type of request
     * @param isVerified Vendor verification status used to filter product vendor requests
     * @return true if rows has been deleted, false otherwise.
     */
    @Override
    public boolean deleteRequestedApps(Integer appRuleType, List appIDs, Long cgID, Long customerID,Integer requestType, Integer isVerified){
        String sourceMethod = "deleteRequestedApps";
        SelectQuery subQuery=null;
        // Stays 0 if anything throws, so a failure returns false just like a delete that matched
        // nothing.
        int deletedRow = 0;
        try {
            // The same ON-clause filter as in getReqAppsQueryForCG: customer and request type are
            // applied on the inner join to the request table.
            Criteria joincriteria= new Criteria(Column.getColumn("ACPReqExeRel", "REQUEST_ID"), Column.getColumn("AppCtrlResourceRequest", "REQUEST_ID"), QueryConstants.EQUAL);
            joincriteria=joincriteria.and(new Criteria(Column.getColumn("AppCtrlResourceRequest", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            joincriteria=joincriteria.and(new Criteria(Column.getColumn("AppCtrlResourceRequest", "REQUEST_TYPE"), requestType, QueryConstants.EQUAL));
            // Unlike the query method, nothing is grouped here, so every matching request for the
            // listed ids is deleted, not just the latest one per resource. A rule type other than
            // 2, 4 or 3 builds no subquery, so the method ends in the catch and returns false.
            if(appRuleType.intValue() == 2){
                subQuery=new SelectQueryImpl(Table.getTable("ACPProductVendorRel"));
                Criteria appIDsJoinCriteria= new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"), Column.getColumn("ACPExeProductVendorRel", "PRODUCT_VENDOR_ID"), QueryConstants.EQUAL);
                // appIDs.toArray() feeds an IN test, so several ids are handled in one query; a
                // null list throws here and the method logs and returns false.
                appIDsJoinCriteria=appIDsJoinCriteria.and(new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"), appIDs.toArray(), QueryConstants.IN));
                // The same normalisation as in the query method: null means both statuses,
                // CERTIFIED_VENDOR means certified, and any other value means uncertified.
                Integer vendorStatus = (isVerified !=null)  ? (isVerified.equals(AppCtrlConstants.CERTIFIED_VENDOR)  ? AppCtrlConstants.CERTIFIED_VENDOR:AppCtrlConstants.UNCERTIFIED_VENDOR)  :null;
                Criteria isVerifiedJoinCrit= new Criteria(Column.getColumn("ACPExeProductVendorRel","EXE_PRODUCT_VENDOR_ID"), Column.getColumn("ACPHashExeProductVendorRel","EXE_PRODUCT_VENDOR_ID"), QueryConstants.EQUAL);
                isVerifiedJoinCrit=(vendorStatus!=null) ? isVerifiedJoinCrit.and(new Criteria(new Column("ACPHashExeProductVendorRel", "IS_VERIFIED"), vendorStatus, QueryConstants.EQUAL)) :isVerifiedJoinCrit;
                subQuery.addJoin(new Join("ACPProductVendorRel", "ACPExeProductVendorRel", appIDsJoinCriteria, Join.INNER_JOIN));
                subQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPHashExeProductVendorRel", isVerifiedJoinCrit, Join.INNER_JOIN));
                subQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPReqExeRel", new String[] {"HASH_EXE_PROD_VENDOR_ID"},new String[] {"HASH_EXE_PROD_VENDOR_ID"}, Join.INNER_JOIN));
                subQuery.addJoin(new Join("ACPReqExeRel", "AppCtrlResourceRequest", joincriteria, Join.INNER_JOIN));
            } else if(appRuleType.intValue() == 4){
                subQuery=new SelectQueryImpl(Table.getTable("ACPHashExeProductVendorRel"));
                Criteria appIDsJoinCriteria= new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID"), Column.getColumn("ACPReqExeRel", "HASH_EXE_PROD_VENDOR_ID"), QueryConstants.EQUAL);
                // The file hash path matches each FILE_HASH_ID in appIDs.
                appIDsJoinCriteria=appIDsJoinCriteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"), appIDs.toArray(), QueryConstants.IN));
                subQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPReqExeRel", appIDsJoinCriteria, Join.INNER_JOIN));
                subQuery.addJoin(new Join("ACPReqExeRel", "AppCtrlResourceRequest", joincriteria, Join.INNER_JOIN));
            } else if(appRuleType.intValue() == 3){
                subQuery=new SelectQueryImpl(Table.getTable("ACPHashExeProductVendorRel"));
                Criteria appIDsJoinCriteria= new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID"), Column.getColumn("ACPReqExeRel", "HASH_EXE_PROD_VENDOR_ID"), QueryConstants.EQUAL);
                // The executable path matches each EXE_PRODUCT_VENDOR_ID in appIDs.
                appIDsJoinCriteria=appIDsJoinCriteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), appIDs.toArray(), QueryConstants.IN));
                subQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPReqExeRel", appIDsJoinCriteria, Join.INNER_JOIN));
                subQuery.addJoin(new Join("ACPReqExeRel", "AppCtrlResourceRequest", joincriteria, Join.INNER_JOIN));

            }
            Long allManagedCG = CustomGroupingHandler.getAllManagedGroupResourceId(customerID, 1);
            // The same group rule as getDerivedResListForRequestedApp, but the policy-type and
            // group-id tests sit in the join conditions instead of a WHERE clause; for inner joins
            // the rows kept are the same.
            if ( cgID != null && !cgID.equals(allManagedCG) ){
                Criteria policyTypeJoinCriteria= new Criteria(Column.getColumn("ResourcePolicy", "POLICY_ID"), Column.getColumn("Policy", "POLICY_ID"), QueryConstants.EQUAL);
                policyTypeJoinCriteria=policyTypeJoinCriteria.and(new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), "AppGroup", QueryConstants.EQUAL));
                Criteria cgJoinCriteria= new Criteria(Column.getColumn("FilterToCollection", "FILTER_ID"), Column.getColumn("FilterToCustomGroupRel", "FILTER_ID"), QueryConstants.EQUAL);
                cgJoinCriteria=cgJoinCriteria.and(new Criteria(Column.getColumn("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"), cgID, QueryConstants.EQUAL));
                subQuery.addJoin(new Join("AppCtrlResourceRequest", "ResourcePolicy", new String[] {"RESOURCE_ID"},new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
                subQuery.addJoin(new Join("ResourcePolicy", "Policy", policyTypeJoinCriteria, Join.INNER_JOIN));
                subQuery.addJoin(new Join("Policy", "CFGDataToPolicy", new String[] {"POLICY_ID"},new String[] {"POLICY_ID"}, Join.INNER_JOIN));
                subQuery.addJoin(new Join("CFGDataToPolicy", "CfgDataToCollection", new String[] {"CONFIG_DATA_ID"},new String[] {"CONFIG_DATA_ID"}, Join.INNER_JOIN));
                subQuery.addJoin(new Join("CfgDataToCollection", "FilterToCollection", new String[] {"COLLECTION_ID"},new String[] {"COLLECTION_ID"}, Join.INNER_JOIN));
                subQuery.addJoin(new Join("FilterToCollection", "FilterToCustomGroupRel", cgJoinCriteria, Join.INNER_JOIN));
            }
            // REQUEST_ID is selected under the alias RequestTable.REQUEST_ID, and the delete join
            // below names that same alias, so the two strings must stay equal.
            subQuery.addSelectColumn(Column.getColumn("AppCtrlResourceRequest", "REQUEST_ID","RequestTable.REQUEST_ID"));
            DerivedTable derivedTable =  new DerivedTable("RequestTable", subQuery);
            DeleteQuery deleteQuery = new DeleteQueryImpl("AppCtrlResourceRequest");
            deleteQuery.addJoin(new Join(Table.getTable("AppCtrlResourceRequest"), derivedTable, new String[]{"REQUEST_ID"}, new String[]{"RequestTable.REQUEST_ID"}, Join.INNER_JOIN));
            // delete returns the number of rows removed, and that count decides the boolean
            // result.
            deletedRow = SyMUtil.getPersistence().delete(deleteQuery);
		} catch (Exception e) {
			// Logged here rather than thrown, so a failure returns false just like a delete that
			// matched nothing.
			AppCtrlLogUtil.addLog(appCtrlLogger, Level.SEVERE, "{0} : {1} : Exception while deleting requested apps", new Object[]{sourceClass, sourceMethod}, e);
		}
        return (deletedRow  > 0);
	}
}
