/*
 * Builds query objects for the application-control web views: derived tables that count computers,
 * policies, app groups or requests per custom group, computer or application item, and select
 * queries over the computer-to-executable relations. Most methods follow the same pattern. They
 * take a base query, either built here or from a helper, then add joins, criteria, a count column
 * and a group-by. Many then pass the result through the role-based scoping providers and the
 * security-managed-computer filter, and finally wrap it in a DerivedTable under a fixed alias.
 * Nothing here runs a query; callers join the returned tables by those aliases. The only shared
 * state is a static logger.
 */
package com.me.smp.applicationcontrol.core.webclient;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.dc.customgroup.core.SoMDynamicCustomGroupUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.util.AppCtrlCGResourceUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlParamUtil;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import com.me.smp.common.dataprovider.RBCAQueryProvider;
import com.me.smp.common.dataprovider.SecurityComputerQueryProvider;
import com.me.smp.common.util.SMPResourceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds no instance state, so a new instance per call is enough; every method builds and returns a
 * fresh query object, and getResToProductQuery, the two resource-app-list methods and
 * getCGRequestCountDerivedTable reuse other methods of this class as their starting query.
 */
public class AppCtrlWebClientUtil {

    /**
     * Used only by setCriteriaForUnknownSearch, which logs its failures here instead of throwing
     * them to the caller.
     */
    private static Logger logger = Logger.getLogger("WebClientLogger");

    /** this method will be used to get derivedCGMemberCount Table
     *  joining Computer and ApplicationPolicy table
     * @param appGroupId
     * @param policyStatus
     * @param customerID
     * @return
     * @throws Exception
     */
    public DerivedTable getDerivedCGMemberCountTable(String appGroupId, Integer policyStatus, Long customerID) throws Exception {

        // This is the base alias; a specific policy status is appended to it below, e.g. status 3
        // gives "AssociatedMemberCount3", so each status filter yields a differently named derived
        // table.
        String derivedTableName = "AssociatedMemberCount";
        // The login used for row scoping at the end comes from the auth API here rather than from
        // a parameter.
        Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        SelectQuery selectQuery = new SMPPolicyDataProvider().getPolicyCustomGroupAssociationQuery();
        // Matching only on APP_GROUP_ID is not enough: the extra platform condition keeps a row
        // only when the computer's OS_PLATFORM equals the app group's PLATFORM_ID, so a group
        // never counts computers of another platform.
        Criteria appGrpJoinCrit = new Criteria(Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"),
                Column.getColumn("ApplicationPolicyToGroupRel", "APP_GROUP_ID"), QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"),
                        Column.getColumn("ApplicationGroupDetails", "PLATFORM_ID"), QueryConstants.EQUAL));

        // Computer is joined before the ApplicationGroupDetails join at the end of this block,
        // because that join's criteria refer to Computer.OS_PLATFORM and the table must already be
        // part of the query.
        selectQuery.addJoin(new Join("Policy", "ResourcePolicy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ResourcePolicy", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ManagedComputer", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("Policy", "ApplicationPolicyToGroupRel", new String[]{"POLICY_ID"}, new String[]{"APP_POLICY_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("Policy", "ApplicationPolicyDetails", new String[]{"POLICY_ID"}, new String[]{"APP_POLICY_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ApplicationPolicyToGroupRel", "ApplicationGroupDetails", appGrpJoinCrit, Join.INNER_JOIN));

        // Each counted row must come from a computer with MANAGED_STATUS 61, on one of the
        // app-control supported platforms, whose app group belongs to the given customer.
        Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS, QueryConstants.IN));
        criteria = criteria.and(new Criteria(Column.getColumn("ApplicationGroupDetails", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
        // A null appGroupId or the word "all" in any case adds no app-group filter, so every app
        // group of the customer is counted.
        if (appGroupId != null && !appGroupId.equalsIgnoreCase("all")) {
            criteria = criteria.and(new Criteria(Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"), appGroupId, QueryConstants.EQUAL));
        }

        // A null status or -1 adds no status filter and keeps the base alias; any other value both
        // filters ResourcePolicy.STATUS_ID and renames the table.
        if (policyStatus != null && !policyStatus.equals(-1)) {
            derivedTableName = derivedTableName + policyStatus;
            criteria = criteria.and(new Criteria(Column.getColumn("ResourcePolicy", "STATUS_ID"), policyStatus, QueryConstants.EQUAL));
        }

        selectQuery.setCriteria(criteria);

        // The distinct count counts a computer once per custom group even when it reaches the
        // group through several policies; e.g. resource rows 5, 5 and 7 for group 9 give COUNT 2
        // for group 9.
        Column countColumn = new Column("ResourcePolicy", "RESOURCE_ID").distinct().count();
        Column customgroupIdColumn = new Column("FilterToCustomGroupRel", "GROUP_RESOURCE_ID");
        countColumn.setColumnAlias("COUNT");
        selectQuery.addSelectColumn(countColumn);
        selectQuery.addSelectColumn(customgroupIdColumn);

        List grpByList = new ArrayList();
        grpByList.add(customgroupIdColumn);
        GroupByClause grpBY = new GroupByClause(grpByList);
        selectQuery.setGroupByClause(grpBY);

        // Both providers return the query to use, so the result is reassigned each time; they run
        // after the criteria and grouping are in place, so they operate on the finished query.
        selectQuery = RBCAQueryProvider.getRBCGQueryUsingCG(selectQuery, loginID);
        selectQuery = SecurityComputerQueryProvider.getSecurityManagedComputerQuery(selectQuery, AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS);

        DerivedTable derivedTable = new DerivedTable(derivedTableName, selectQuery);
        return derivedTable;
    }


    /**
     * This method will be used to get the AppGroup - CustomGroup association count
     * @return
     * @throws Exception
     */
    public DerivedTable getDerivedAppGroupAssociatedCustomGroupCountTable() throws Exception {
        // The LEFT join keeps policies that have no ResourcePolicy rows, so an app group whose
        // policy is assigned to no computer still counts that policy; the distinct count counts
        // each policy once per app group, however many resources it has.
        SelectQuery selectQuery = new AppCtrlCGResourceUtil().getAppGrpCustomGrpAssociatedQuery();
        selectQuery.addJoin(new Join("Policy", "ResourcePolicy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.LEFT_JOIN));
        Column countColumn = new Column("Policy", "POLICY_ID").distinct().count();
        countColumn.setColumnAlias("COUNT");
        selectQuery.addSelectColumn(countColumn);

        List grpByList = new ArrayList();
        // The alias APP_GROUP_ID is the key callers join this table on, and the same column object
        // is both selected and grouped on.
        Column resourseIDColumn = new Column("ApplicationGroupDetails", "APP_GROUP_ID");
        resourseIDColumn.setColumnAlias("APP_GROUP_ID");
        selectQuery.addSelectColumn(resourseIDColumn);
        grpByList.add(resourseIDColumn);
        GroupByClause grpBY = new GroupByClause(grpByList);
        selectQuery.setGroupByClause(grpBY);

        DerivedTable deviceDerivedTable = new DerivedTable("CustomGroupCountTable", selectQuery);
        return deviceDerivedTable;

    }

    /**
     * This method will be used to get the CustomGroup - AppGroup summary
     * @param customerID
     * @return
     */
    public DerivedTable getDerivedCGAssociatedAppGroupSummary(Long customGroupId, Long customerID) {
        // Selects no aggregate and sets no grouping, so the derived table holds one row per
        // custom-group and app-group association path found by the base query.
        SelectQuery selectQuery = new AppCtrlCGResourceUtil().getAppGrpCustomGrpAssociatedQuery();
        selectQuery.addJoin(new Join("FilterToCustomGroupRel", "CustomGroup", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"));
        // Only the customer filter is set here; the optional group filter below is ANDed onto it
        // through getCriteria, so the customer filter stays in force.
        selectQuery.setCriteria(new Criteria(Column.getColumn("ApplicationGroupDetails", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
        // A null id or -1 keeps every custom group of the customer; any other id narrows the
        // summary to that one group.
        if (customGroupId != null && customGroupId!=-1) {
            selectQuery.setCriteria(selectQuery.getCriteria().and(new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), customGroupId, QueryConstants.EQUAL)));
        }
        DerivedTable appGroupDerivedTable = new DerivedTable("AppGroupSummaryTable", selectQuery);
        return appGroupDerivedTable;
    }
    /**
     * This method will be used to get the CustomGroup - AppGroup  Count
     * @param customerID
     * @return
     */
    public DerivedTable getDerivedCGAssociatedAppGroupCountTable(Long customerID) {
        // Produces, for each custom group, policy and flexibility value, the number of distinct
        // app groups behind them.
        SelectQuery selectQuery = new AppCtrlCGResourceUtil().getAppGrpCustomGrpAssociatedQuery();
        List grpByList = new ArrayList();
        Column countColumn = new Column("ApplicationGroupDetails", "APP_GROUP_ID").distinct().count();
        Column resourseIDColumn = new Column("FilterToCustomGroupRel", "GROUP_RESOURCE_ID");
        Column appPolCol = new Column("ApplicationPolicyDetails", "APP_POLICY_ID");
        Column flexCol = new Column("ApplicationPolicyDetails", "FLEXIBILITY");
        Criteria criteria = null;

        countColumn.setColumnAlias("COUNT");
        resourseIDColumn.setColumnAlias("GROUP_RESOURCE_ID");
        appPolCol.setColumnAlias("APP_POLICY_ID");

        // Only app groups with GROUP_CATEGORY 0, GROUP_TYPE 0 or 1, and the given customer are
        // counted.
        criteria = new Criteria(Column.getColumn("ApplicationGroupDetails", "GROUP_CATEGORY"), Integer.valueOf(0), QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("ApplicationGroupDetails", "GROUP_TYPE"), new Integer[]{0, 1}, QueryConstants.IN));
        criteria = criteria.and(new Criteria(Column.getColumn("ApplicationGroupDetails", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
        selectQuery.setCriteria(criteria);

        selectQuery.addSelectColumn(countColumn);
        selectQuery.addSelectColumn(resourseIDColumn);
        selectQuery.addSelectColumn(appPolCol);
        selectQuery.addSelectColumn(flexCol);

        // Every non-aggregated select column is also grouped on, as SQL requires; adding another
        // select column here means adding it to this list as well.
        grpByList.add(resourseIDColumn);
        grpByList.add(appPolCol);
        grpByList.add(flexCol);

        GroupByClause grpBY = new GroupByClause(grpByList);
        selectQuery.setGroupByClause(grpBY);

        DerivedTable deviceDerivedTable = new DerivedTable("AppGroupCountTable", selectQuery);
        return deviceDerivedTable;
    }

    /*
     * This method will be used to get the Computer Associated AppGroupCount
     * Joining - ManagedComputer Table  and Application Group table
     * @param customerID
     * @return
     */
    public DerivedTable getComputerAssociatedAppGroupTable(Long customerID) {
        // Starting from Policy with inner joins only, a policy shows up only if it has both an app
        // group link and at least one ResourcePolicy row.
        SelectQuery selectQuery = new SelectQueryImpl(new Table("Policy"));
        Criteria criteria = null;
        selectQuery.addJoin(new Join("Policy", "ApplicationPolicyToGroupRel", new String[]{"POLICY_ID"}, new String[]{"APP_POLICY_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ApplicationPolicyToGroupRel", "ApplicationGroupDetails", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("Policy", "ResourcePolicy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ResourcePolicy", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));

        // Computers must have MANAGED_STATUS 61, and app groups must have type 0 or 1 and any
        // category except 2, besides belonging to the customer.
        Criteria managedCompCrit = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), QueryConstants.EQUAL);
        Criteria appgroupTypeCri = new Criteria(Column.getColumn("ApplicationGroupDetails", "GROUP_TYPE"), new Integer[]{0, 1}, QueryConstants.IN);
        Criteria appGroupCategCri = new Criteria(Column.getColumn("ApplicationGroupDetails", "GROUP_CATEGORY"), Integer.valueOf(2), QueryConstants.NOT_EQUAL);
        criteria = managedCompCrit.and(appgroupTypeCri).and(appGroupCategCri);
        selectQuery.setCriteria(criteria.and(new Criteria(Column.getColumn("ApplicationGroupDetails", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)));

        List<Column> grpByList = new ArrayList<>();

        // Gives each computer the number of distinct app groups reaching it through its policies;
        // e.g. a computer with two policies both linked to app group 4 and one linked to app group
        // 6 gets COUNT 2.
        Column countColumn = new Column("ApplicationGroupDetails", "APP_GROUP_ID").distinct().count();
        Column resourceIDCol = new Column("ManagedComputer", "RESOURCE_ID");

        countColumn.setColumnAlias("COUNT");
        resourceIDCol.setColumnAlias("RESOURCE_ID");

        selectQuery.addSelectColumn(countColumn);
        selectQuery.addSelectColumn(resourceIDCol);

        grpByList.add(resourceIDCol);

        GroupByClause grpBY = new GroupByClause(grpByList);
        selectQuery.setGroupByClause(grpBY);

        DerivedTable deviceDerivedTable = new DerivedTable("AppGroupCountTable", selectQuery);
        return deviceDerivedTable;
    }

    public DerivedTable getAssociatedPolicyCountTable() {
        // Starts from ResourcePolicy, so only policies actually assigned to a resource are
        // counted.
        SelectQuery selectQuery = new SelectQueryImpl(new Table("ResourcePolicy"));

        // The AppGroup policy type is enforced inside the join condition rather than in a WHERE
        // criteria, so policies of other types never enter the join.
        Criteria policyCriteria = new Criteria(Column.getColumn("ResourcePolicy", "POLICY_ID"), Column.getColumn("Policy", "POLICY_ID"), QueryConstants.EQUAL);
        policyCriteria = policyCriteria.and(new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), "AppGroup", QueryConstants.EQUAL));
        selectQuery.addJoin(new Join("ResourcePolicy", "Policy", policyCriteria, Join.INNER_JOIN));

        Criteria managedComputerCriteria = new Criteria(Column.getColumn("ResourcePolicy", "RESOURCE_ID"), Column.getColumn("ManagedComputer", "RESOURCE_ID"), QueryConstants.EQUAL);
        managedComputerCriteria = managedComputerCriteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), QueryConstants.EQUAL));

        // Besides matching the resource, the computer's OS_PLATFORM must equal the policy's
        // PLATFORM_ID, so a policy assigned to a computer of another platform is not counted.
        Criteria computerCriteria = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), Column.getColumn("Computer", "RESOURCE_ID"), QueryConstants.EQUAL);
        computerCriteria = computerCriteria.and(new Criteria(Column.getColumn("Policy", "PLATFORM_ID"), Column.getColumn("Computer", "OS_PLATFORM"), QueryConstants.EQUAL));

        // The inner join on SecurityManagedResource keeps only computers that have a row there.
        Criteria smrCriteria = new Criteria(Column.getColumn("Computer", "RESOURCE_ID"), Column.getColumn("SecurityManagedResource", "RESOURCE_ID"), QueryConstants.EQUAL);

        selectQuery.addJoin(new Join("ResourcePolicy", "ManagedComputer", managedComputerCriteria, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ManagedComputer", "Computer", computerCriteria, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("Computer", "SecurityManagedResource", smrCriteria, Join.INNER_JOIN));

        // Not distinct: this counts every joined policy row per resource, e.g. a computer with two
        // AppGroup policies of its own platform gets ASSOCIATED_POLICY_COUNT 2.
        Column associatedPolicycountColumn = new Column("Policy", "POLICY_ID").count();
        Column resourceIDColumn = new Column("ResourcePolicy", "RESOURCE_ID");

        associatedPolicycountColumn.setColumnAlias("ASSOCIATED_POLICY_COUNT");
        resourceIDColumn.setColumnAlias("RESOURCE_ID");

        selectQuery.addSelectColumn(associatedPolicycountColumn);
        selectQuery.addSelectColumn(resourceIDColumn);

        List<Column> grpByList = new ArrayList<>();
        grpByList.add(resourceIDColumn);

        GroupByClause grpBY = new GroupByClause(grpByList);
        selectQuery.setGroupByClause(grpBY);

        DerivedTable deviceDerivedTable = new DerivedTable("AssociatedPolicyCountTable", selectQuery);
        return deviceDerivedTable;
    }

    /**
     * This method will be used to get the resource list from  RBCA List
     * @param customGroupId
     * @param cgCategory
     * @param loginID
     * @param customerID
     * @param viewName
     * @param isForMetrack
     * @return
     * @throws Exception
     */
    public DerivedTable getDerivedResourceAppListForCG(String customGroupId, Integer cgCategory, Long loginID, Long customerID, String viewName, Boolean isForMetrack, Integer platformID) throws Exception {
        // When isForMetrack is true the role-based scoping is skipped and the query covers all
        // matching computers; a null Boolean throws NullPointerException when it is unboxed here.
        SelectQuery selectQuery = getResoureAppListQuery(customGroupId, cgCategory, customerID, viewName, platformID);
        if (!isForMetrack) {
            selectQuery = RBCAQueryProvider.getRBCAQueryUsingCG(selectQuery, loginID);
        }
        DerivedTable DTable = new DerivedTable("GreylistResAppTable", selectQuery);
        return DTable;

    }

    /**
     * This method will be used to get the resource list
     * @param customGroupId
     * @param cgCategory
     * @param customerID
     * @param loginID
     * @param viewName
     * @param isForMetrack
     * @param platformID
     * @return
     * @throws Exception
     */
    public DerivedTable getDerivedResourceAppListForUser(String customGroupId, Integer cgCategory, Long customerID, Long loginID, String viewName, Boolean isForMetrack, Integer platformID) throws Exception {
        // Same body as getDerivedResourceAppListForCG, but customerID comes before loginID in the
        // parameter list, so callers switching between the two must reorder their arguments.
        SelectQuery selectQuery = getResoureAppListQuery(customGroupId, cgCategory, customerID, viewName, platformID);
        if (!isForMetrack) {
            selectQuery = RBCAQueryProvider.getRBCAQueryUsingCG(selectQuery, loginID);
        }
        DerivedTable DTable = new DerivedTable("GreylistResAppTable", selectQuery);
        return DTable;
    }


    /**
     * This method will be used to get the resource list Query
     * @param customGroupId
     * @param cgCategory
     * @param customerID
     * @param viewName
     * @return
     * @throws Exception
     */
    public SelectQuery getResoureAppListQuery(String customGroupId, Integer cgCategory, Long customerID, String viewName, Integer platformID) throws Exception {
        // Category 10 takes every managed computer with no membership filter, category 2 takes the
        // dynamic-group path, and any other value filters by static group membership; a null
        // cgCategory throws on intValue.
        boolean isAllMgComputer = false;
        boolean isDynamicCG = false;
        if (cgCategory.intValue() == 10) {
            isAllMgComputer = true;
        } else if (cgCategory.intValue() == 2) {
            isDynamicCG = true;
        }

        SelectQuery selectQuery = null;
        Criteria criteria = null;
        List<Column> selectCols = new ArrayList<>();

        selectQuery = new SelectQueryImpl(new Table("ManagedComputer"));

        // This join limits results to computers present in SecurityManagedResource, except on the
        // dynamic path with non-visible criteria, where the whole query is replaced below.
        selectQuery.addJoin(new Join("ManagedComputer", "SecurityManagedResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        if (isDynamicCG) {
            // customGroupId must parse as a long. If the group's criteria contain no non-visible
            // parts, membership is taken from computers linked through ResourcePolicy to any
            // AppGroup policy associated with the group for this customer.
            if(!((boolean) SoMDynamicCustomGroupUtil.checkDynamicCGContainsNonVisibleCriteria(Arrays.asList(Long.parseLong(customGroupId))).get(Long.parseLong(customGroupId)))) {
                List<Long> policyIds = new SMPPolicyDataProvider().getPolicyIDAssociatedToGroup(Long.valueOf(Long.parseLong(customGroupId)), "AppGroup", customerID);
                // The join condition carries both the policy-id filter and the resource match, so
                // only ResourcePolicy rows for those policies are joined.
                Criteria resPolicyCrit = new Criteria(Column.getColumn("ResourcePolicy", "POLICY_ID"), policyIds.toArray(), QueryConstants.IN).and(new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), Column.getColumn("ResourcePolicy", "RESOURCE_ID"), QueryConstants.EQUAL));
                selectQuery.addJoin(new Join("ManagedComputer", "ResourcePolicy", resPolicyCrit, Join.INNER_JOIN));
            } else {
                // Replaces everything built so far, including the SecurityManagedResource join,
                // with the group's own query; that query's criteria are kept by the AND merge near
                // the end of this method.
                selectQuery = new SMPResourceUtil().getDynamicCGQuery(Long.parseLong(customGroupId), null, customerID);
            }
        } else if (!isAllMgComputer) {
            // Static groups use CustomGroupMemberRel, and the criteria from CustomGroupUtil also
            // cover the group's sub-groups, so members of nested groups are included.
            selectQuery.addJoin(new Join("ManagedComputer", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, Join.INNER_JOIN));
            criteria = CustomGroupUtil.getCGMemberRelCriteriaWithSubCGs(Long.valueOf(customGroupId), 0);
        }

        // On non-dynamic paths the customer is enforced through the Resource join; on the dynamic
        // path the customer is only what getDynamicCGQuery applies from its customerID argument.
        if (!isDynamicCG) {
            Criteria joinCriteria = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), Column.getColumn("Resource", "RESOURCE_ID"), QueryConstants.EQUAL);
            joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            selectQuery.addJoin(new Join("ManagedComputer", "Resource", joinCriteria, Join.INNER_JOIN));
        }
        
        // The dynamic-group query may already contain Computer, so the join is added only when it
        // is absent, keeping the table from being joined twice.
        if(!selectQuery.getTableList().contains(new Table("Computer"))){
        	selectQuery.addJoin(new Join("ManagedComputer", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        }
        
        Criteria platformCrit = null;
        // A platformID found in the supported list restricts to that single platform; any other
        // value, null included, falls back to all supported platforms.
        if (Arrays.asList(AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS).contains(platformID)) {  //In case of UI table, both all app ctrl supported platform and particular platform view need to load
            platformCrit = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), platformID, QueryConstants.EQUAL);
        } else {
            platformCrit = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS, QueryConstants.IN);
        }
        Criteria managedComputerCri = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), QueryConstants.EQUAL);
        managedComputerCri = managedComputerCri.and(platformCrit);
        // criteria is still null on the all-computers and dynamic paths, so the status and
        // platform filter stands alone there; on the static path it is ANDed with the membership
        // criteria.
        criteria = criteria == null ? managedComputerCri : criteria.and(managedComputerCri);

        // The product view groups by product-vendor id and verified flag, the executable view by
        // executable-product-vendor id, the hash view by file hash id, and the store view by store
        // app id. The store name must match exactly, while the others ignore case. Any other name
        // adds no join and no grouping column.
        if (viewName.equalsIgnoreCase("UnmanagedProducts")) {
            selectQuery.addJoin(new Join("ManagedComputer", "ACPResourceExecutableList", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ACPResourceExecutableList", "ACPHashExeProductVendorRel", new String[]{"HASH_EXE_PROD_VENDOR_ID"}, new String[]{"HASH_EXE_PROD_VENDOR_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPExeProductVendorRel", new String[]{"EXE_PRODUCT_VENDOR_ID"}, new String[]{"EXE_PRODUCT_VENDOR_ID"}, Join.INNER_JOIN));
            selectCols.add(new Column("ACPExeProductVendorRel", "PRODUCT_VENDOR_ID"));
            selectCols.add(new Column("ACPHashExeProductVendorRel", "IS_VERIFIED"));
        } else if (viewName.equalsIgnoreCase("UnmanagedExecutables")) {
            selectQuery.addJoin(new Join("ManagedComputer", "ACPResourceExecutableList", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ACPResourceExecutableList", "ACPHashExeProductVendorRel", new String[]{"HASH_EXE_PROD_VENDOR_ID"}, new String[]{"HASH_EXE_PROD_VENDOR_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPExeProductVendorRel", new String[]{"EXE_PRODUCT_VENDOR_ID"}, new String[]{"EXE_PRODUCT_VENDOR_ID"}, Join.INNER_JOIN));
            selectCols.add(new Column("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"));
        } else if (viewName.equalsIgnoreCase("UnmanagedFileHash")) {
            selectQuery.addJoin(new Join("ManagedComputer", "ACPResourceExecutableList", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ACPResourceExecutableList", "ACPHashExeProductVendorRel", new String[]{"HASH_EXE_PROD_VENDOR_ID"}, new String[]{"HASH_EXE_PROD_VENDOR_ID"}, Join.INNER_JOIN));
            selectCols.add(new Column("ACPHashExeProductVendorRel", "FILE_HASH_ID"));
        } else if (viewName.equals("UnmanagedStoreApps")) {
            selectQuery.addJoin(new Join("ManagedComputer", "ResourceStoreAppList", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            selectCols.add(Column.getColumn("ResourceStoreAppList", "STOREAPP_ID"));
        }

        GroupByClause groupByClause = new GroupByClause(selectCols);
        selectQuery.setGroupByClause(groupByClause);

        // Counts distinct computers per grouped item; e.g. an executable seen on resources 4, 4
        // and 8 gets COUNT 2.
        Column countCol = Column.getColumn("ManagedComputer", "RESOURCE_ID").distinct().count();
        countCol.setColumnAlias("COUNT");
        // setCriteria replaces whatever the query holds, so any criteria already on it, such as
        // those from the dynamic-group query, are ANDed in first to keep them.
        criteria = (selectQuery.getCriteria() != null) ? (selectQuery.getCriteria().and(criteria)) : criteria;
        selectQuery.setCriteria(criteria);
        selectCols.add(countCol);
        selectQuery.addSelectColumns(selectCols);

        return selectQuery;
    }

    /**
     * This method will be used to get the resource list from  RBCA List
     * @param customGroupId
     * @param cgCategory
     * @param loginID
     * @param customerID
     * @param viewName
     * @return
     * @throws Exception
     */
    public static DerivedTable getResoureAppListQueryForDashboard(String customGroupId, Integer cgCategory, Long loginID, Long customerID, String viewName) throws Exception {
        // Same category branching as getResoureAppListQuery, but customGroupId is parsed on every
        // path below, so it must be numeric even for category 10.
        boolean isAllMgComputer = false;
        boolean isDynamicCG = false;
        if (cgCategory.intValue() == 10) {
            isAllMgComputer = true;
        } else if (cgCategory.intValue() == 2) {
            isDynamicCG = true;
        }
        Long customGrpId = Long.parseLong(customGroupId);
        SelectQuery selectQuery = null;
        Criteria criteria = null;
        Column resAppCol = null;
        List groupByList = new ArrayList();

        selectQuery = new SelectQueryImpl(new Table("ManagedComputer"));

        selectQuery.addJoin(new Join("ManagedComputer", "SecurityManagedResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        if (isDynamicCG) {
            // Unlike getResoureAppListQuery, every dynamic group goes through getDynamicCGQuery,
            // and the earlier SecurityManagedResource join is discarded with the replaced query.
            selectQuery = new SMPResourceUtil().getDynamicCGQuery(Long.parseLong(customGroupId), null, customerID);
        } else if (!isAllMgComputer) {
            // The group id is expanded to the set of mapped group ids, and membership is an IN
            // over CustomGroupMemberRel.GROUP_RESOURCE_ID.
            Set<Long> cgList = CustomGroupUtil.getAllMappedCGIds(Collections.singletonList(customGrpId));
            selectQuery.addJoin(new Join("ManagedComputer", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, Join.INNER_JOIN));
            criteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), cgList.toArray(), QueryConstants.IN);
        }

        if (!isDynamicCG) {
            Criteria joinCriteria = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), Column.getColumn("Resource", "RESOURCE_ID"), QueryConstants.EQUAL);
            joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            selectQuery.addJoin(new Join("ManagedComputer", "Resource", joinCriteria, Join.INNER_JOIN));
        }
        
        if(!selectQuery.getTableList().contains(new Table("Computer"))){
        	selectQuery.addJoin(new Join("ManagedComputer", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        }
        
        // Always all supported platforms here; this method takes no platform parameter.
        Criteria managedComputerCri = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), QueryConstants.EQUAL);
        managedComputerCri = managedComputerCri.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS, QueryConstants.IN));
        criteria = criteria == null ? managedComputerCri : criteria.and(managedComputerCri);

        // The three executable views share one path: only ACPResourceExecutableList is joined, and
        // rows are grouped by its HASH_EXE_PROD_VENDOR_ID.
        if (viewName.equals("UnmanagedProducts") || viewName.equals("UnmanagedExecutables") || viewName.equals("UnmanagedFileHash")) {
            selectQuery.addJoin(new Join("ManagedComputer", "ACPResourceExecutableList", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            resAppCol = Column.getColumn("ACPResourceExecutableList", "HASH_EXE_PROD_VENDOR_ID");
        } else if (viewName.equals("UnmanagedStoreApps")) {
            selectQuery.addJoin(new Join("ManagedComputer", "ResourceStoreAppList", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            resAppCol = Column.getColumn("ResourceStoreAppList", "STOREAPP_ID");
        }
        // The query groups on and selects only the app column, with no count, so it yields the
        // distinct applications present on the scoped computers.
        groupByList.add(resAppCol);

        GroupByClause groupByClause = new GroupByClause(groupByList);
        selectQuery.setGroupByClause(groupByClause);
        criteria = (selectQuery.getCriteria() != null) ? (selectQuery.getCriteria().and(criteria)) : criteria;
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(resAppCol);
        // Role-based group scoping is applied unconditionally here; there is no flag to skip it,
        // unlike the resource-app-list methods.
        selectQuery = RBCAQueryProvider.getRBCGQueryUsingCG(selectQuery, loginID);

        DerivedTable derivedTable = new DerivedTable("GreylistResAppTable", selectQuery);
        return derivedTable;
    }

    public DerivedTable getAssociatedComputerList(Long loginID, String viewName, Integer platformID, Long customerID) {
        // There is no custom-group filter here; every managed computer of the customer visible
        // after scoping is considered.
        SelectQuery selectQuery = new SelectQueryImpl(new Table("ManagedComputer"));
        selectQuery.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        List<Column> selectCols = new ArrayList<>();

        // Grouping mirrors getResoureAppListQuery: product-vendor id plus verified flag, file hash
        // id, or store app id. The product view also joins ACPExeProductVendorRel. Other names add
        // no join.
        if (viewName.equalsIgnoreCase("UnassociatedProduct")) {
            selectQuery.addJoin(new Join("ManagedComputer", "ACPResourceExecutableList", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ACPResourceExecutableList", "ACPHashExeProductVendorRel", new String[]{"HASH_EXE_PROD_VENDOR_ID"}, new String[]{"HASH_EXE_PROD_VENDOR_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPExeProductVendorRel", new String[]{"EXE_PRODUCT_VENDOR_ID"}, new String[]{"EXE_PRODUCT_VENDOR_ID"}, Join.INNER_JOIN));
            selectCols.add(new Column("ACPExeProductVendorRel", "PRODUCT_VENDOR_ID"));
            selectCols.add(new Column("ACPHashExeProductVendorRel", "IS_VERIFIED"));
        } else if (viewName.equalsIgnoreCase("UnassociatedExecutable")) {
            selectQuery.addJoin(new Join("ManagedComputer", "ACPResourceExecutableList", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ACPResourceExecutableList", "ACPHashExeProductVendorRel", new String[]{"HASH_EXE_PROD_VENDOR_ID"}, new String[]{"HASH_EXE_PROD_VENDOR_ID"}, Join.INNER_JOIN));
            selectCols.add(new Column("ACPHashExeProductVendorRel", "FILE_HASH_ID"));
        } else if (viewName.equalsIgnoreCase("UnassociatedStoreApp")) {
            selectQuery.addJoin(new Join("ManagedComputer", "ResourceStoreAppList", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            selectCols.add(Column.getColumn("ResourceStoreAppList", "STOREAPP_ID"));
        }

        GroupByClause groupByClause = new GroupByClause(selectCols);
        selectQuery.setGroupByClause(groupByClause);

        Column countCol = Column.getColumn("ManagedComputer", "RESOURCE_ID").distinct().count();
        countCol.setColumnAlias("COUNT");
        selectCols.add(countCol);
        selectQuery.addSelectColumns(selectCols);
        // The filters are MANAGED_STATUS 61 and the customer, enforced through the Resource join
        // table.
        selectQuery.setCriteria((new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)));

        // Role-based scoping is applied before the platform-restricted security filter, and each
        // result replaces the query.
        selectQuery = RBCAQueryProvider.getRBCAQueryUsingCG(selectQuery, loginID);
        Integer[] appctrlSupportedPlatforms;
        // -1 means every supported platform; any other value restricts to that one platform, and a
        // null platformID throws when it is unboxed for this comparison.
        if (platformID == -1) {
            appctrlSupportedPlatforms = AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS;
        } else {
            appctrlSupportedPlatforms = new Integer[]{platformID};
        }
        selectQuery = SecurityComputerQueryProvider.getSecurityManagedComputerQuery(selectQuery, appctrlSupportedPlatforms);
        return new DerivedTable("ResAppTable", selectQuery);
    }

    private SelectQuery getReqCustomGroupAssociationQuery() {
        // Links each resource request to the custom groups whose filters reach the requesting
        // computer's policies, through config data, collections and filters; a request yields one
        // row per such group path.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AppCtrlResourceRequest"));
        selectQuery.addJoin(new Join("AppCtrlResourceRequest", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ManagedComputer", "ResourcePolicy", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ResourcePolicy", "Policy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("Policy", "CFGDataToPolicy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("CFGDataToPolicy", "CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("CfgDataToCollection", "FilterToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("FilterToCollection", "Filter", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("Filter", "FilterToCustomGroupRel", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
        return selectQuery;
    }

    /**
     * tableName must be one of the four case labels: a null name makes the switch throw, and any
     * other name leaves countColumn null, so setting its alias below throws NullPointerException.
     */
    public DerivedTable getCGRequestCountDerivedTable(String tableName, Long customerID, Long loginID) {
        SelectQuery selectQuery = getReqCustomGroupAssociationQuery();
        Column countColumn = null;
        // Every request count covers only AppGroup policies, computers with MANAGED_STATUS 61, and
        // requests of the given customer.
        Criteria criteria = new Criteria(new Column("Policy", "POLICY_TYPE"), "AppGroup", QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(new Column("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(new Column("AppCtrlResourceRequest", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
        switch (tableName) {
            case "RequestedExecutables":
                selectQuery.addJoin(new Join("AppCtrlResourceRequest", "ACPReqExeRel", new String[]{"REQUEST_ID"}, new String[]{"REQUEST_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("ACPReqExeRel", "ACPHashExeProductVendorRel", new String[]{"HASH_EXE_PROD_VENDOR_ID"}, new String[]{"HASH_EXE_PROD_VENDOR_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPExeProductVendorRel", new String[]{"EXE_PRODUCT_VENDOR_ID"}, new String[]{"EXE_PRODUCT_VENDOR_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel", new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPExecutableDetails", new String[]{"EXECUTABLE_ID"}, new String[]{"EXECUTABLE_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails", new String[]{"VENDOR_ID"}, new String[]{"VENDOR_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPProductDetails", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, Join.INNER_JOIN));

                // Since both sides of the OR require PRODUCT_NAME "unknown-acp", this keeps only
                // executables whose product name is that placeholder, whatever the vendor name.
                criteria = criteria.and(new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"), "unknown-acp", QueryConstants.EQUAL).or(new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"), "unknown-acp", QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"), "unknown-acp", QueryConstants.EQUAL))));
                countColumn = new Column("ACPExecutableDetails", "EXECUTABLE_ID").distinct().count();
                break;

            case "RequestedProducts":
                selectQuery.addJoin(new Join("AppCtrlResourceRequest", "ACPReqExeRel", new String[]{"REQUEST_ID"}, new String[]{"REQUEST_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("ACPReqExeRel", "ACPHashExeProductVendorRel", new String[]{"HASH_EXE_PROD_VENDOR_ID"}, new String[]{"HASH_EXE_PROD_VENDOR_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPExeProductVendorRel", new String[]{"EXE_PRODUCT_VENDOR_ID"}, new String[]{"EXE_PRODUCT_VENDOR_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel", new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPProductDetails", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, Join.INNER_JOIN));
                criteria = criteria.and(new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"), "unknown-acp", QueryConstants.NOT_EQUAL));
                // The old-MSSQL concat function is chosen only when isOldMSSQL is true; a null
                // answer is treated like false.
                String concatSyntax = "STRING_CONCAT";
                Boolean isOldMSSQL = DCApiFactoryProvider.getReportAPI().isOldMSSQL();
                if (isOldMSSQL != null && isOldMSSQL) {
                    concatSyntax = "STRING_CONCAT_BEFORE_MSSQL_2012";
                }
                Column PVIDColumn = Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID");
                Column isVerifiedColumn = Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED");
                // The distinct count is taken over product-vendor id plus verified flag, so one
                // product requested both verified and unverified counts twice; e.g. id 12 with
                // flags 1 and 0 gives "12####1" and "12####0", which is a count of 2.
                Column concatColumn = Column.createFunction(concatSyntax, new Object[]{PVIDColumn, "####", isVerifiedColumn});
                concatColumn.setDataType("INTEGER");
                countColumn = concatColumn.distinct().count();
                break;

            case "RequestedFileHash":
                selectQuery.addJoin(new Join("AppCtrlResourceRequest", "ACPReqExeRel", new String[]{"REQUEST_ID"}, new String[]{"REQUEST_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("ACPReqExeRel", "ACPHashExeProductVendorRel", new String[]{"HASH_EXE_PROD_VENDOR_ID"}, new String[]{"HASH_EXE_PROD_VENDOR_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPExeProductVendorRel", new String[]{"EXE_PRODUCT_VENDOR_ID"}, new String[]{"EXE_PRODUCT_VENDOR_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel", new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPExecutableDetails", new String[]{"EXECUTABLE_ID"}, new String[]{"EXECUTABLE_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails", new String[]{"VENDOR_ID"}, new String[]{"VENDOR_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPProductDetails", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, Join.INNER_JOIN));

                criteria = criteria.and(new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"), "unknown-acp", QueryConstants.EQUAL).or(new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"), "unknown-acp", QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"), "unknown-acp", QueryConstants.EQUAL))));
                // In addition to the unknown product, the executable's FILE_NAME must also be
                // "unknown-acp"; the distinct file hashes are then counted.
                criteria = criteria.and(new Criteria(Column.getColumn("ACPExecutableDetails", "FILE_NAME"), "unknown-acp", QueryConstants.EQUAL));
                countColumn = new Column("ACPHashExeProductVendorRel", "FILE_HASH_ID").distinct().count();
                break;

            // Store app requests get no case-specific criteria beyond the shared base filters.
            case "RequestedStoreApps":
                selectQuery.addJoin(new Join("AppCtrlResourceRequest", "ACPReqStoreAppMapping", new String[]{"REQUEST_ID"}, new String[]{"REQUEST_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("ACPReqStoreAppMapping", "StoreAppRepo", new String[]{"STOREAPP_ID"}, new String[]{"STOREAPP_ID"}, Join.INNER_JOIN));
                countColumn = new Column("StoreAppRepo", "STOREAPP_ID").distinct().count();
                break;

        }
        // Set after the switch so the case-specific criteria added above are included.
        selectQuery.setCriteria(criteria);

        List groupByList = new ArrayList();
        // Counts are grouped per custom group, and the same column list is added as a select
        // column so callers can join on GROUP_RESOURCE_ID.
        groupByList.add(new Column("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"));
        GroupByClause groupByClause = new GroupByClause(groupByList);
        selectQuery.setGroupByClause(groupByClause);
        selectQuery.addSelectColumns(groupByList);

        countColumn.setColumnAlias("COUNT");
        selectQuery.addSelectColumn(countColumn);
        // Both group-based and resource-based scoping are applied for the login, and then the
        // security filter with the APPCTRL_SUPPORTED_PLATFORM constant; each step returns the
        // query used next.
        selectQuery = RBCAQueryProvider.getRBCGQueryUsingCG(selectQuery, loginID);
        selectQuery = RBCAQueryProvider.getRBCAQueryUsingCG(selectQuery, loginID);
        selectQuery = SecurityComputerQueryProvider.getSecurityManagedComputerQuery(selectQuery, AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORM);
        // The derived table is aliased with tableName itself, so callers refer to it by the same
        // name they passed in.
        return new DerivedTable(tableName, selectQuery);
    }

    public SelectQuery getResToProductQuery(Long loginID, Long customerID) throws Exception {
        // Reuses getResToExeQuery, including its login handling and scoping, and then appends the
        // product and vendor joins onto its ACPExeProductVendorRel table.
        SelectQuery selectQuery = getResToExeQuery(loginID, customerID);
        selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel", new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPProductDetails", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails", new String[]{"VENDOR_ID"}, new String[]{"VENDOR_ID"}, Join.INNER_JOIN));
        return selectQuery;
    }

    public SelectQuery getResToExeQuery(Long loginID, Long customerID) throws Exception {
        // Any loginID other than exactly -1, null included, is replaced with the current login
        // from the auth API; e.g. 5 becomes the session's login, while -1 is passed on unchanged
        // to the scoping below.
        if (loginID ==null || loginID != -1) {
            loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        }

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
        selectQuery.addJoin(new Join("ManagedComputer", "ACPResourceExecutableList", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ACPResourceExecutableList", "ACPHashExeProductVendorRel", new String[]{"HASH_EXE_PROD_VENDOR_ID"}, new String[]{"HASH_EXE_PROD_VENDOR_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPExeProductVendorRel", new String[]{"EXE_PRODUCT_VENDOR_ID"}, new String[]{"EXE_PRODUCT_VENDOR_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPExecutableDetails", new String[]{"EXECUTABLE_ID"}, new String[]{"EXECUTABLE_ID"}, Join.INNER_JOIN));

        Criteria managedStatusCrit = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), QueryConstants.EQUAL);
        // Only computers with MANAGED_STATUS 61 whose Resource row belongs to the given customer
        // are kept.
        selectQuery.setCriteria(managedStatusCrit.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)));
        // Role-based scoping runs first, then the security filter for all supported platforms.
        selectQuery = RBCAQueryProvider.getRBCAQueryUsingCG(selectQuery, loginID);
        selectQuery = SecurityComputerQueryProvider.getSecurityManagedComputerQuery(selectQuery, AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS);
        return selectQuery;
    }

    public static void setCriteriaForUnknownSearch(SelectQuery selectQuery, ViewContext viewContext) {
        try {
            // Both request parameters must be present; if either one is missing, the query is left
            // untouched.
            String searchColumn = (String) viewContext.getRequest().getParameter("SEARCH_COLUMN");
            String searchValue = (String) viewContext.getRequest().getParameter("SEARCH_VALUE");
            Long customeID = CustomerInfoUtil.getInstance().getCustomerId();

            if (searchColumn != null && searchValue != null) {
                // Columns and values are paired by index. If there are fewer values than columns,
                // get throws, and the catch logs the error before any criteria reach the query.
                List<String> searchColumnList = Arrays.asList(searchColumn.split(","));
                List<String> searchValueList = Arrays.asList(searchValue.split(","));

                // The cached unknown-application ids for the customer are loaded once per call and
                // reused for every search column.
                HashMap unknownAppIDs = new AppCtrlParamUtil().getUnknownAppIDsFromCache(null, customeID);
                Criteria criteria = null;

                for (int i = 0; i < searchColumnList.size(); i++) {
                    String searchColumnName = searchColumnList.get(i);
                    // The vendor search is recognised by either its qualified or bare column name;
                    // the product search below accepts only the qualified name.
                    if (searchColumnName.equals("ACPVendorDetails.VENDOR_NAME") || searchColumnName.equals("VENDOR_NAME")) {
                        // The test is a substring check of the lowercased value against
                        // "unknown-acp"; e.g. "Unknown" becomes "unknown", which is contained in
                        // it and so triggers the exclusion.
                        if ("unknown-acp".contains(searchValueList.get(i).toLowerCase())) {
                            if (criteria == null) {
                                // Rows with the vendor ids stored under VENDOR_ID and
                                // MAC_VENDOR_ID in the cache are excluded; the first match starts
                                // the criteria and later matches are ANDed on.
                                criteria = new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_ID"), unknownAppIDs.get("VENDOR_ID"), QueryConstants.NOT_EQUAL);
                                criteria = criteria.and(new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_ID"), unknownAppIDs.get("MAC_VENDOR_ID"), QueryConstants.NOT_EQUAL));
                            } else {
                                criteria = criteria.and(new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_ID"), unknownAppIDs.get("VENDOR_ID"), QueryConstants.NOT_EQUAL));
                                criteria = criteria.and(new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_ID"), unknownAppIDs.get("MAC_VENDOR_ID"), QueryConstants.NOT_EQUAL));
                            }
                        }
                    } else if (searchColumnName.equals("ACPProductDetails.PRODUCT_NAME") && "unknown-acp".contains(searchValueList.get(i).toLowerCase())) {
                        // The same two-id exclusion as for vendors, using the PRODUCT_ID and
                        // MAC_PRODUCT_ID cache entries.
                        if (criteria == null) {
                            criteria = new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_ID"), unknownAppIDs.get("PRODUCT_ID"), QueryConstants.NOT_EQUAL);
                            criteria = criteria.and(new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_ID"), unknownAppIDs.get("MAC_PRODUCT_ID"), QueryConstants.NOT_EQUAL));
                        } else {
                            criteria = criteria.and(new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_ID"), unknownAppIDs.get("PRODUCT_ID"), QueryConstants.NOT_EQUAL));
                            criteria = criteria.and(new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_ID"), unknownAppIDs.get("MAC_PRODUCT_ID"), QueryConstants.NOT_EQUAL));
                        }
                    }
                }
                // The new criteria are ANDed with existing ones rather than replacing them; if no
                // search column matched, the query is left as it was.
                if (criteria != null && selectQuery.getCriteria() != null) {
                    selectQuery.setCriteria(selectQuery.getCriteria().and(criteria));
                } else {
                    if (criteria != null) {
                        selectQuery.setCriteria(criteria);
                    }
                }
            }
        } catch (Exception e) {
            // The exception is logged and not rethrown, so the caller's query runs without the
            // unknown-app exclusions.
            logger.log(Level.SEVERE, "Exception occurred while setting criteria for unknown search", e);
        }
    }

}
