/*
 * Builds the table-view query for four view names (UnmanagedProducts, UnmanagedExecutables,
 * UnmanagedFileHash, UnmanagedStoreApps), each listing rows of a sub-query from AppCtrlRulesUtil
 * together with the computers that report them. getSelectQuery reads the group, category and
 * platform from the request and has getBaseQuery join that sub-query to computers and filter by
 * group and OS platform. It wraps the result as derived table baseQuery and lets addOuterQuery
 * join the per-view detail tables around it. getOriginalQuery builds a matching query over the
 * plain tables, and the inherited rearrangeJoins may return a query used in place of the wrapped
 * one. setCriteria later reaches back into the inner query to group it, add the distinct-computer
 * COUNT that the outer query selects, and apply view, search and sort criteria, so the outer COUNT
 * column only resolves once setCriteria has run.
 */
package com.me.smp.applicationcontrol.core.webclient;

import com.adventnet.client.components.table.web.DMViewRetriver;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.webclient.common.metaqueryfw.DCMetaQueryVRAction;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.util.AppCtrlLogUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlParamUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlRulesUtil;
import com.me.smp.common.collections.SMPPolicyDataProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Meta-query view retriever with no instance fields, so every query piece is derived from the
 * ViewContext and request passed in on each call.
 */
public class CGGreylistApplicationsRetrieverAction extends DCMetaQueryVRAction {

    /**
     * Shared logger; every catch block in this class writes to it at WARNING and does not rethrow.
     */
    private static final Logger LOGGER = Logger.getLogger("WebClientLogger");
    /**
     * Class name substituted for {0} in the log message templates below.
     */
    private static String sourceClass=CGGreylistApplicationsRetrieverAction.class.getName();

    /**
     * Returns null; this class builds its query in the getSelectQuery override, which calls the
     * seven-argument getBaseQuery overload and not this hook.
     */
    @Override
    protected SelectQuery getBaseQuery(ViewContext viewCtx) {
        return null;
    }

    /**
     * Also returns null; nothing in this class calls it, since addOuterQuery builds the outer
     * query directly.
     */
    @Override
    protected SelectQuery getMetaQuery(DerivedTable baseQueryDtab) {
        return null;
    }

    /**
     * Returns null; getOriginalQuery supplies the plain-table query that getSelectQuery passes to
     * rearrangeJoins.
     */
    @Override
    protected SelectQuery getReferenceQuery() {
        return null;
    }

    @Override
    public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception {
        // The view's unique id doubles as the view name that picks the branch in getBaseQuery,
        // addOuterQuery and getOriginalQuery.
        String viewName = viewCtx.getUniqueId();

        try {
            HttpServletRequest request = viewCtx.getRequest();
            String customGroupID = request.getParameter("customGroupID");
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            String cgCategoryStr=request.getParameter("cgCategory");
            // A missing cgCategory becomes -1, which matches neither 10 nor 2 in getBaseQuery, so
            // the static custom group membership join is used.
            Integer cgCategory = cgCategoryStr!=null ? Integer.parseInt(cgCategoryStr) : -1;
            String platformIDStr = request.getParameter("platformID");
            // A missing, empty or "all" (any case) platformID becomes -1, which getUnknownIDs
            // treats as every supported platform. Example: "3" gives 3, "ALL" gives -1.
            Integer platformID = platformIDStr != null && !platformIDStr.equalsIgnoreCase("") && !platformIDStr.equalsIgnoreCase("all") ? Integer.parseInt(platformIDStr) : -1;
            String isVerified = request.getParameter("associatedVendorFilter");

            Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            // Wrapping the inner query as a derived table lets the outer query join detail tables
            // on the inner query's columns under the baseQuery alias.
            DerivedTable baseTable = getBaseDerivedTable(getBaseQuery(customGroupID, cgCategory, customerID, loginID, viewName, isVerified , platformID));
            SelectQuery metaQuery = new SelectQueryImpl(baseTable);

            // Adds the per-view detail joins and display columns, plus COUNT taken from the inner
            // query.
            addOuterQuery(metaQuery, baseTable, viewName);
            SelectQuery originalQuery = getOriginalQuery(viewName);
            // rearrangeJoins is given both the wrapped meta query and the plain-table query; a
            // null result means the meta query is returned as it stands.
            SelectQuery interchangedQuery = rearrangeJoins(metaQuery, originalQuery, viewCtx);
            if(interchangedQuery == null){
                return metaQuery;
            }
            return interchangedQuery;
           
        } catch (Exception e) {
            // Any failure, including a NumberFormatException from a non-numeric cgCategory or
            // platformID, ends here and the caller gets null instead of a query.
            AppCtrlLogUtil.addLog(LOGGER, Level.WARNING, "{0}"+" : getSelectQuery"+" : Exception occurred while constructing query for view : {1}", new Object[] { sourceClass,viewName}, e);
            return null;
        }
    }

    @Override
    public DerivedTable getBaseDerivedTable(SelectQuery selectQuery) throws Exception {

        // This alias is what baseTable.getTableName() returns in addOuterQuery, so every outer
        // column on the base table is qualified with baseQuery.
        DerivedTable derivedTable = new DerivedTable("baseQuery", selectQuery);
        return derivedTable;
    }

    /**
     * Works mostly on the inner query pulled back out of the meta query: groups it, narrows it
     * through getRBCAQuery and the view criteria, and adds the COUNT aggregate, while search
     * criteria and column sort go on the outer query. An exception skips every step after the one
     * that failed.
     */
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        try {
            SelectQuery subquery = getBaseQueryFromMetaQuery(selectQuery);
            // The group-by is built from the columns selected at this point, before COUNT is
            // added, so each distinct combination of the view's columns becomes one row.
            subquery.setGroupByClause(new GroupByClause(subquery.getSelectColumns()));
            // The returned query replaces subquery, and every later step, including the COUNT
            // column, works on that result.
            subquery = getRBCAQuery(subquery, viewCtx);
            // Counts distinct ManagedComputer rows per group under alias COUNT, the name
            // addOuterQuery and getOriginalQuery select. Example: an executable listed for
            // computers 5, 5 and 9 gives COUNT 2.
            Column countColumn = Column.getColumn("ManagedComputer", "RESOURCE_ID").distinct().count();
            countColumn.setColumnAlias("COUNT");
            // Ascending is false, so rows with the highest COUNT come first.
            subquery.addSortColumn(new SortColumn(countColumn, false));
            subquery.addSelectColumn(countColumn);
            // View criteria and the unknown-search criteria go on the inner query, where the
            // joined source tables are present; search criteria and column sort go on the outer
            // query.
            DMViewRetriver.criteria(subquery, viewCtx);
            setSearchCriteria(selectQuery, viewCtx);
            AppCtrlWebClientUtil.setCriteriaForUnknownSearch(subquery,viewCtx);
            setColumnSort(selectQuery, viewCtx);
        } catch (Exception e) {
            // The query keeps whatever criteria were applied before the failure.
            AppCtrlLogUtil.addLog(LOGGER, Level.WARNING, "{0}"+ " : setCriteria"+" : Exception occurred while setting criteria for view : {1}", new Object[] { sourceClass,viewCtx.getUniqueId()}, e);
        }
    }

    /**
     * Reads the custom view id from the view configuration and builds a new query on each call
     * through getSelectQuery; nothing is stored in this class, and a null from getSelectQuery is
     * returned as is.
     */
    @Override
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewContext) throws Exception {
        DataObject tableViewDO = viewContext.getModel().getViewConfiguration();
        // Value at column index 2 of the first ACTableViewConfig row.
        Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", 2);
        SelectQuery metaQuery = getSelectQuery(customViewId, viewContext);
        return metaQuery;
    }

    /**
     * Builds the inner query over the unmanaged sub-query: one branch per view name adds the joins
     * down to ManagedComputer, the unknown-id filters and the columns the outer query reads. The
     * group or dynamic-group restriction, the Computer join and the OS platform filter are then
     * applied whatever the view. For a view name no branch matches, no columns are selected.
     */
    private SelectQuery getBaseQuery(String customGroupId, Integer cgCategory, Long customerID, long loginId, String viewName, String isVerified , Integer platformID) throws Exception {
        SelectQuery selectQuery = null;
        List<Column> selColumns = new ArrayList();
        Criteria criteria = null, osCrit = null;
        boolean isAllMgComputer = false, isDynamicCG = false;

        // 10: all managed computers, 2: dynamic custom group
        if(cgCategory == 10){
            isAllMgComputer = true;
        } else if(cgCategory == 2){
            isDynamicCG = true;
        }
        
        // The unknown application ids are looked up per platform and customer, for every
        // supported platform when platformID is -1; getUnknownIDs picks them below.
        HashMap unknownAppIDs = new AppCtrlParamUtil().getUnknownAppIDsFromCache(platformID,customerID);
        
        AppCtrlRulesUtil appCtrlRulesUtil = new AppCtrlRulesUtil();
        // Three calls in sequence: the managed-app rule sub-query for this group and view, a
        // derived column built from it for this customer, and the unmanaged sub-query that uses
        // that column; every branch below starts from subQuery.
        DerivedTable managedApps = appCtrlRulesUtil.getManagedAppRuleSubQuery(customGroupId,viewName);
        DerivedColumn notExistColumn = appCtrlRulesUtil.getManagedAppRuleCrit(managedApps,viewName,customerID);
        DerivedTable subQuery = appCtrlRulesUtil.getUnmanagedSubQuery(notExistColumn,viewName);
        
        selectQuery = new SelectQueryImpl(subQuery);
       // Products branch: each sub-query row reaches the computers listing it through
       // ACPResourceExecutableList and is joined to ACPProductVendorRel; products among the
       // unknown product ids are excluded.
       if (viewName.equalsIgnoreCase("UnmanagedProducts")) {
            selectQuery.addJoin(new Join(subQuery, Table.getTable("ACPResourceExecutableList"), new String[]{"HASH_EXE_PROD_VENDOR_ID"}, new String[]{"HASH_EXE_PROD_VENDOR_ID"},  Join.INNER_JOIN));
            selectQuery.addJoin(new Join(subQuery, Table.getTable("ACPProductVendorRel"), new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"},  Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ACPResourceExecutableList", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"},  Join.INNER_JOIN));
            
            Criteria unknownCrit = new Criteria(Column.getColumn(subQuery.getTableName(), "PRODUCT_ID"), getUnknownIDs(unknownAppIDs, AppCtrlConstants.UNKNOWN_PRODUCT_ID, platformID), QueryConstants.NOT_IN);
            criteria = unknownCrit;
            // addOuterQuery joins on VENDOR_ID and PRODUCT_ID and displays PRODUCT_VENDOR_ID and
            // IS_VERIFIED, so all four must stay selected here.
            selColumns.add(Column.getColumn(subQuery.getTableName(), "PRODUCT_VENDOR_ID"));
            selColumns.add(Column.getColumn(subQuery.getTableName(), "IS_VERIFIED"));
            selColumns.add(Column.getColumn(subQuery.getTableName(), "VENDOR_ID"));
            selColumns.add(Column.getColumn(subQuery.getTableName(), "PRODUCT_ID"));
        } else if (viewName.equalsIgnoreCase("UnmanagedExecutables")) {
            selectQuery.addJoin(new Join(subQuery, Table.getTable("ACPResourceExecutableList"), new String[]{"HASH_EXE_PROD_VENDOR_ID"}, new String[]{"HASH_EXE_PROD_VENDOR_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ACPResourceExecutableList", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"},  Join.INNER_JOIN));
            // The two LEFT joins reach ACPProductVendorRel from the sub-query's
            // EXE_PRODUCT_VENDOR_ID, supplying EXECUTABLE_ID, VENDOR_ID and the PRODUCT_ID used by
            // the product filter.
            selectQuery.addJoin(new Join(subQuery.getTableName(), "ACPExeProductVendorRel", new String[]{"EXE_PRODUCT_VENDOR_ID"}, new String[]{"EXE_PRODUCT_VENDOR_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel", new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, Join.LEFT_JOIN));
            // Keeps rows with IS_VERIFIED equal to 1 whose executable is not among the unknown
            // executable ids.
            Criteria unknownCrit = new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID"), getUnknownIDs(unknownAppIDs, AppCtrlConstants.UNKNOWN_EXECUTABLE_ID, platformID), QueryConstants.NOT_IN).and(new Criteria(Column.getColumn(subQuery.getTableName(), "IS_VERIFIED"), 1, QueryConstants.EQUAL));
            // The product must be one of the unknown product ids; both id lists come from
            // getUnknownIDs for the same platform selection.
            Criteria resPolicyCrit = new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), getUnknownIDs(unknownAppIDs, AppCtrlConstants.UNKNOWN_PRODUCT_ID, platformID), QueryConstants.IN);

            // EXECUTABLE_ID and VENDOR_ID are the keys addOuterQuery joins to ACPExecutableDetails
            // and ACPVendorDetails.
            selColumns.add(Column.getColumn(subQuery.getTableName(), "EXE_PRODUCT_VENDOR_ID"));
            selColumns.add(Column.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID"));
            selColumns.add(Column.getColumn("ACPProductVendorRel", "VENDOR_ID"));
            
            criteria = unknownCrit.and(resPolicyCrit);
        } else if (viewName.equalsIgnoreCase("UnmanagedFileHash")) {
            selectQuery.addJoin(new Join(subQuery, Table.getTable("ACPResourceExecutableList"), new String[]{"HASH_EXE_PROD_VENDOR_ID"}, new String[]{"HASH_EXE_PROD_VENDOR_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join(subQuery, Table.getTable("ACPHashExeProductVendorRel"), new String[]{"HASH_EXE_PROD_VENDOR_ID"}, new String[]{"HASH_EXE_PROD_VENDOR_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ACPResourceExecutableList", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join(subQuery.getTableName(), "ACPExeProductVendorRel", new String[]{"EXE_PRODUCT_VENDOR_ID"}, new String[]{"EXE_PRODUCT_VENDOR_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel", new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, Join.LEFT_JOIN));
            // The reverse of the executables branch on IS_VERIFIED: only values other than 1 are
            // kept, unknown file-hash ids are excluded, and the product must again be one of the
            // unknown product ids.
            Criteria unknownCrit = new Criteria(Column.getColumn(subQuery.getTableName(), "FILE_HASH_ID"), getUnknownIDs(unknownAppIDs, AppCtrlConstants.UNKNOWN_FILE_HASH_ID, platformID), QueryConstants.NOT_IN).and(new Criteria(Column.getColumn(subQuery.getTableName(), "IS_VERIFIED"), 1, QueryConstants.NOT_EQUAL));
            Criteria resPolicyCrit = new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), getUnknownIDs(unknownAppIDs, AppCtrlConstants.UNKNOWN_PRODUCT_ID, platformID), QueryConstants.IN);

            selColumns.add(Column.getColumn(subQuery.getTableName(), "HASH_EXE_PROD_VENDOR_ID"));
            selColumns.add(Column.getColumn(subQuery.getTableName(), "FILE_HASH_ID"));
            selColumns.add(Column.getColumn(subQuery.getTableName(), "IS_VERIFIED"));

            criteria = unknownCrit.and(resPolicyCrit);
        } else if (viewName.equals("UnmanagedStoreApps")) {
            selectQuery.addJoin(new Join(subQuery,Table.getTable("ResourceStoreAppList"), new String[]{"STOREAPP_ID"}, new String[]{"STOREAPP_ID"},  Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ResourceStoreAppList", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"},  Join.INNER_JOIN));
            selColumns.add(Column.getColumn(subQuery.getTableName(),"STOREAPP_ID")); 
            selColumns.add(Column.getColumn(subQuery.getTableName(),"DISPLAY_NAME")); 
            selColumns.add(Column.getColumn(subQuery.getTableName(),"PUBLISHER_DISPLAY_NAME")); 
        } 
        
        // Category 2: computers are limited to ResourcePolicy rows under any policy associated
        // with the group as an AppGroup, with the policy filter placed in the join condition.
        // customGroupID must parse as a long here, or the exception reaches getSelectQuery and
        // null is returned.
        if(isDynamicCG){
            List<Long> policyIds = new SMPPolicyDataProvider().getPolicyIDAssociatedToGroup(Long.parseLong(customGroupId), "AppGroup", customerID);
            Criteria dynamicCrit = new Criteria(Column.getColumn("ResourcePolicy", "POLICY_ID"), policyIds.toArray(), QueryConstants.IN).and(new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), Column.getColumn("ResourcePolicy", "RESOURCE_ID"), QueryConstants.EQUAL));
            selectQuery.addJoin(new Join("ManagedComputer", "ResourcePolicy",dynamicCrit, Join.INNER_JOIN));
        } else if(!isAllMgComputer){
            selectQuery.addJoin(new Join("ManagedComputer", "CustomGroupMemberRel",new String[] { "RESOURCE_ID" }, new String[] { "MEMBER_RESOURCE_ID" }, Join.INNER_JOIN)); 
            Criteria cgCrit = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), customGroupId, QueryConstants.EQUAL);
            criteria = criteria == null ? cgCrit : criteria.and(cgCrit);
        }
        // Every view is limited to computers that also have SecurityManagedResource and Computer
        // rows; the Computer join supplies OS_PLATFORM for the filter below.
        selectQuery.addJoin(new Join("ManagedComputer", "SecurityManagedResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"},  Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ManagedComputer", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"},  Join.INNER_JOIN));
        // A platformID found in the supported list filters on that single platform; any other
        // value falls back to all supported platforms.
        if(Arrays.asList(AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS).contains(platformID)){
            osCrit = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), platformID, QueryConstants.EQUAL);
        } else {
            osCrit = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS, QueryConstants.IN);
        }
        // criteria is still null only for the store-app view or an unmatched view name under
        // category 10 or 2, and then the OS filter stands alone.
        criteria = criteria == null ? osCrit : criteria.and(osCrit);
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumns(selColumns);
        return selectQuery;
    }

    /**
     * Collects, for each supported platform selected by platformID, the map value under
     * idKeys[pid], so idKeys is indexed by platform id and needs an entry at each supported
     * platform's index. Example: with supported platforms 1 and 2, platformID -1 yields two
     * values, platformID 2 yields one, and a value that is neither -1 nor supported yields an
     * empty array.
     */
    private Object[] getUnknownIDs(HashMap unknownAppIDs, String[] idKeys, Integer platformID) {
        List<Object> ids = new ArrayList<Object>();
        for (Integer pid : AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS) {
            if (platformID == -1 || platformID.equals(pid)) {
                // A key with no map entry adds null to the list.
                ids.add(unknownAppIDs.get(idKeys[pid]));
            }
        }
        return ids.toArray();
    }
    
    /**
     * Joins the wrapped base query to each view's detail tables and selects display columns
     * aliased with table-qualified names such as ACPProductDetails.PRODUCT_NAME, mostly the same
     * aliases getOriginalQuery selects. View names are compared case-sensitively here.
     */
    private void addOuterQuery(SelectQuery metaQuery, DerivedTable baseTable, String viewName) {
        if (viewName.equals("UnmanagedProducts")) {
            metaQuery.addJoin(new Join(baseTable, Table.getTable("ACPVendorDetails"), new String[]{"VENDOR_ID"}, new String[]{"VENDOR_ID"},  Join.INNER_JOIN));
            metaQuery.addJoin(new Join(baseTable, Table.getTable("ACPProductDetails"), new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"},  Join.INNER_JOIN));

            // The id comes from baseQuery but is aliased with its source table's name, so it reads
            // as ACPProductVendorRel.PRODUCT_VENDOR_ID.
            metaQuery.addSelectColumn(new Column(baseTable.getTableName(), "PRODUCT_VENDOR_ID", "ACPProductVendorRel.PRODUCT_VENDOR_ID")); 
            metaQuery.addSelectColumn(Column.getColumn("ACPProductDetails", "PRODUCT_NAME", "ACPProductDetails.PRODUCT_NAME"));
            metaQuery.addSelectColumn(Column.getColumn("ACPProductDetails", "BUNDLE_ID", "BUNDLE_ID"));
            metaQuery.addSelectColumn(Column.getColumn("ACPProductDetails", "PLATFORM_ID", "PLATFORM_ID"));
            metaQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_NAME", "ACPVendorDetails.VENDOR_NAME"));
            metaQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "TEAM_ID", "TEAM_ID"));
            metaQuery.addSelectColumn(new Column(baseTable.getTableName(), "IS_VERIFIED", "IS_VERIFIED")); 
        } else if (viewName.equals("UnmanagedExecutables")) {
            metaQuery.addJoin(new Join(baseTable, Table.getTable("ACPExecutableDetails"), new String[]{"EXECUTABLE_ID"}, new String[]{"EXECUTABLE_ID"},  Join.INNER_JOIN));
            metaQuery.addJoin(new Join(baseTable, Table.getTable("ACPVendorDetails"), new String[]{"VENDOR_ID"}, new String[]{"VENDOR_ID"},Join.INNER_JOIN));
            
            metaQuery.addSelectColumn(Column.getColumn(baseTable.getTableName(), "EXE_PRODUCT_VENDOR_ID", "ACPExeProductVendorRel.EXE_PRODUCT_VENDOR_ID")); 
            metaQuery.addSelectColumn(Column.getColumn("ACPExecutableDetails", "FILE_NAME", "ACPExecutableDetails.FILE_NAME")); 
            metaQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_NAME", "ACPVendorDetails.VENDOR_NAME")); 
            metaQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "TEAM_ID", "ACPVendorDetails.TEAM_ID")); 
        } else if (viewName.equals("UnmanagedFileHash")) {
            metaQuery.addJoin(new Join(baseTable, Table.getTable("ACPFileHashDetails"), new String[]{"FILE_HASH_ID"}, new String[]{"FILE_HASH_ID"},  Join.INNER_JOIN));
            
            metaQuery.addSelectColumn(new Column(baseTable.getTableName(), "FILE_HASH_ID", "ACPFileHashDetails.FILE_HASH_ID")); 
            metaQuery.addSelectColumn(Column.getColumn("ACPFileHashDetails", "FILE_NAME", "ACPFileHashDetails.FILE_NAME"));
            metaQuery.addSelectColumn(Column.getColumn("ACPFileHashDetails", "SHA256_HASH", "ACPFileHashDetails.SHA256_HASH"));
            metaQuery.addSelectColumn(Column.getColumn("ACPFileHashDetails", "HASH_TYPE", "ACPFileHashDetails.HASH_TYPE"));
            metaQuery.addSelectColumn(Column.getColumn("ACPFileHashDetails", "PLATFORM_ID", "PLATFORM_ID"));
         } else if (viewName.equals("UnmanagedStoreApps")) {
            metaQuery.addJoin(new Join(baseTable, Table.getTable("StoreAppRepo"), new String[]{"STOREAPP_ID"}, new String[]{"STOREAPP_ID"},  Join.INNER_JOIN));
            
            metaQuery.addSelectColumn(new Column(baseTable.getTableName(), "STOREAPP_ID" , "StoreAppRepo.STOREAPP_ID"));
            metaQuery.addSelectColumn(Column.getColumn("StoreAppRepo", "DISPLAY_NAME", "StoreAppRepo.DISPLAY_NAME")); 
            metaQuery.addSelectColumn(Column.getColumn("StoreAppRepo","PUBLISHER_DISPLAY_NAME" , "StoreAppRepo.PUBLISHER_DISPLAY_NAME")); 
        }
        
        // Selected for every view, an unmatched one included; baseQuery only has this column after
        // setCriteria adds the count to the inner query.
        metaQuery.addSelectColumn(new Column(baseTable.getTableName(), "COUNT", "COUNT"));
    }

    /**
     * Builds a query over the plain source tables, without the sub-query, group or platform
     * filters, that selects the view's display columns; getSelectQuery hands it to rearrangeJoins.
     * For a view name no branch matches, selectQuery stays null, addSelectColumns throws, and the
     * error is logged and null returned.
     */
    private SelectQuery getOriginalQuery(String viewName) {
        String sourceMethod = "getOriginalQuery";
        try {
            SelectQuery selectQuery = null;
            
            List<Column> columnList = new ArrayList<Column>();
            
            if (viewName.equals("UnmanagedProducts")) {
                selectQuery = new SelectQueryImpl(Table.getTable("ACPProductVendorRel"));
                selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails", new String[]{"VENDOR_ID"}, new String[]{"VENDOR_ID"},  Join.INNER_JOIN));
                selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPProductDetails", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"},  Join.INNER_JOIN));
                
                columnList.add(Column.getColumn("ACPProductDetails", "PRODUCT_NAME", "ACPProductDetails.PRODUCT_NAME"));
                columnList.add(Column.getColumn("ACPProductDetails", "BUNDLE_ID", "BUNDLE_ID"));
                columnList.add(Column.getColumn("ACPProductDetails", "PLATFORM_ID", "PLATFORM_ID"));
                columnList.add(Column.getColumn("ACPVendorDetails", "VENDOR_NAME", "ACPVendorDetails.VENDOR_NAME"));
                columnList.add(Column.getColumn("ACPVendorDetails", "TEAM_ID", "TEAM_ID"));
            } else if (viewName.equals("UnmanagedExecutables")) {
                selectQuery = new SelectQueryImpl(Table.getTable("ACPExeProductVendorRel"));
                selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPExecutableDetails", new String[]{"EXECUTABLE_ID"}, new String[]{"EXECUTABLE_ID"},  Join.INNER_JOIN));
                selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPHashExeProductVendorRel", new String[]{"EXE_PRODUCT_VENDOR_ID"}, new String[]{"EXE_PRODUCT_VENDOR_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel", new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"},  Join.INNER_JOIN));
                selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails", new String[]{"VENDOR_ID"}, new String[]{"VENDOR_ID"}, Join.INNER_JOIN));
                
                columnList.add(new Column("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID", "ACPExeProductVendorRel.EXE_PRODUCT_VENDOR_ID"));
                columnList.add(new Column("ACPVendorDetails", "ACPVendorDetails.VENDOR_NAME"));
                columnList.add(new Column("ACPVendorDetails", "ACPVendorDetails.TEAM_ID"));
                columnList.add(Column.getColumn("ACPExecutableDetails", "FILE_NAME", "ACPExecutableDetails.FILE_NAME"));
            } else if (viewName.equals("UnmanagedFileHash")) {
                selectQuery = new SelectQueryImpl(Table.getTable("ACPHashExeProductVendorRel"));
                selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPFileHashDetails", new String[]{"FILE_HASH_ID"}, new String[]{"FILE_HASH_ID"},  Join.INNER_JOIN));

                columnList.add(Column.getColumn("ACPFileHashDetails", "FILE_NAME", "ACPFileHashDetails.FILE_NAME"));
                columnList.add(Column.getColumn("ACPFileHashDetails", "SHA256_HASH", "ACPFileHashDetails.SHA256_HASH"));
                columnList.add(Column.getColumn("ACPFileHashDetails", "HASH_TYPE", "ACPFileHashDetails.HASH_TYPE"));
                columnList.add(Column.getColumn("ACPFileHashDetails", "PLATFORM_ID", "PLATFORM_ID"));
            } else if (viewName.equals("UnmanagedStoreApps")) {
                selectQuery = new SelectQueryImpl(Table.getTable("ResourceStoreAppList"));
                selectQuery.addJoin(new Join("ResourceStoreAppList","StoreAppRepo", new String[]{"STOREAPP_ID"}, new String[]{"STOREAPP_ID"},  Join.INNER_JOIN));

                columnList.add(Column.getColumn("StoreAppRepo", "DISPLAY_NAME", "StoreAppRepo.DISPLAY_NAME"));
                columnList.add(Column.getColumn("StoreAppRepo","PUBLISHER_DISPLAY_NAME" , "StoreAppRepo.PUBLISHER_DISPLAY_NAME"));
            }
            
            // COUNT is qualified with GreylistResAppTable under alias COUNT, the same alias the
            // meta query selects from baseQuery.
            Column countCol = new Column("GreylistResAppTable", "COUNT", "COUNT");
            columnList.add(countCol);
            selectQuery.addSelectColumns(columnList);
            return selectQuery;
        } catch (Exception ex) {
            AppCtrlLogUtil.addLog(LOGGER, Level.WARNING, "{0}"+ " : "+"{1}"+" : Exception occurred while getting original query for view : {2}", new Object[] { sourceClass,sourceMethod,viewName}, ex);
        }
        return null;
    }
}
