/*
 * Queries the custom groups a user can see and builds derived tables that link custom groups to
 * policies and application groups. getCustomGroupForUser assembles one select over Resource and
 * CustomGroup and narrows it by category, name search and customer. It can also join a derived
 * table of policy associations, then applies role-based filtering through RBCAQueryProvider. It
 * turns the rows into maps and enriches them through dynamicCgComputableCheck.
 * getDerivedCGAssociatedToAGById builds on getAppGrpCustomGrpAssociatedQuery to count distinct
 * policies per application group.
 */
package com.me.smp.applicationcontrol.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.me.dc.customgroup.core.SoMDynamicCustomGroupUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.featureflags.SecurityAddOnFlags;
import com.me.smp.common.api.v1.service.SMPResourceService;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import com.me.smp.common.constants.SMPConstants;
import com.me.smp.common.dataprovider.RBCAQueryProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppCtrlCGResourceUtil {

    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");

    /**
     * Returns a list of maps, one per group, with keys customGroupID, customGroupName, cgCategory
     * and isTargetComputable, sorted and paged by start and limit.
     */
    public List getCustomGroupForUser(String searchStr, Long loginId, Integer start, Integer limit, Boolean isNeglectAssociatedGroup, Boolean isNeglectDynamicCG, Long customerId) throws Exception {
        List cgroGroupBeanList = new ArrayList();
        List<Long> cgResourceIDList = new ArrayList<Long>();
        SelectQuery selectQuery = new SelectQueryImpl(new Table("Resource"));
        Criteria searchcri = null;
        Join joinResourceAndCustomGroup = new Join("Resource", "CustomGroup", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);
        selectQuery.addJoin(joinResourceAndCustomGroup);
        // Categories 1 and 5 are always included; users holding the All_Managed_Computer role also
        // get 10 and 11, plus 2 unless isNeglectDynamicCG is set. The double-brace form makes an
        // anonymous ArrayList subclass, which still accepts the later add calls.
        List<Integer> includedGroupCategory = new ArrayList<Integer>() {
            {
                this.add(Integer.valueOf(1));
                this.add(Integer.valueOf(5));
            }
        };
        // isNeglectDynamicCG is unboxed here, so a null Boolean throws NullPointerException; the
        // same holds for isNeglectAssociatedGroup below.
        if (DCCoreUserHandler.isUserInRole(loginId, "All_Managed_Computer")) {
            if (!isNeglectDynamicCG) {
                includedGroupCategory.add(Integer.valueOf(2));
            }
            includedGroupCategory.add(Integer.valueOf(10));
            includedGroupCategory.add(Integer.valueOf(11));
        }
        if (isNeglectAssociatedGroup) {
            // Joins the policy association table built for this customer and starts searchcri with
            // a condition comparing that table's GROUP_RESOURCE_ID with null.
            DerivedTable derivedCGAssociationTable = AppCtrlCGResourceUtil.getDerivedAssociateTable(customerId);
            selectQuery.addJoin(new Join(Table.getTable("CustomGroup"), derivedCGAssociationTable, new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, 1));
            searchcri = new Criteria(new Column("DerivedAssociateCGTable", "GROUP_RESOURCE_ID"), null, 0);
        }
        // searchcri is non-null here only when the association branch ran; either way the group
        // type condition is appended.
        if (searchcri != null) {
            searchcri = searchcri.and(new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), (Object) 1, 0));
        } else {
            searchcri = new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), (Object) 1, 0);
        }
        Criteria typeCriteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), includedGroupCategory.toArray(), 8);
        // A null or empty search string skips the name filter; equalsIgnoreCase against an empty
        // string works as a plain emptiness test.
        if (searchStr != null && !searchStr.equalsIgnoreCase("")) {
            searchcri = searchcri.and(new Criteria(Column.getColumn("Resource", "NAME"), (Object) searchStr, 12, false));
        }
        searchcri = searchcri.and(typeCriteria);
        searchcri = searchcri.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, 0));
        selectQuery.setCriteria(searchcri);
        selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
        // The custom group RESOURCE_ID gets its own alias so it can be told apart from
        // Resource.RESOURCE_ID when rows are matched up in the loop below.
        selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID", "CUSTOMGROUP.RESOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "GROUP_CATEGORY"));
        SortColumn sortCol = null;
        SecurityAddOnFlags securityAddOnFlags = SecurityAddOnFlags.getInstance();
        boolean addonStateData = securityAddOnFlags.isAddonApplicable("ApplicationControl");
        // When the addon applies in the free security edition, rows sort on group category;
        // otherwise they sort on name, inserted at index 0 so it leads any sort columns already
        // present.
        if (addonStateData) {
            appCtrlLogger.log(Level.INFO, "ACP Addon is in Active State");
            if (securityAddOnFlags.isSecurityFreeEdition()) {
                sortCol = new SortColumn(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), false);
            }
        }
        if (sortCol == null) {
            sortCol = new SortColumn(Column.getColumn("Resource", "NAME"), true);
            selectQuery.addSortColumn(sortCol, 0);
        } else {
            selectQuery.addSortColumn(sortCol);
        }
        // The range is attached before the query is handed to the role-based provider, whose
        // returned query replaces selectQuery from here on.
        selectQuery.setRange(new Range(start, limit));

        ArrayList<String> smps = new ArrayList<String>(SMPConstants.SMP_MODULE_ADMINS.values());
        boolean isMOAdmin = new SMPResourceService().isUserInRoleList(loginId, smps);
        boolean allRole = DMUserHandler.isUserInRole(loginId, "All_Managed_Computer");
        // Users in one of the module admin roles who also hold All_Managed_Computer use the
        // two-argument variant; everyone else goes through the variant given false.
        if (isMOAdmin && allRole) {
            selectQuery = RBCAQueryProvider.getRBCGQueryUsingCG(selectQuery, loginId);
        } else {
            selectQuery = RBCAQueryProvider.getRBCGQueryUsingCG(selectQuery, loginId, false);
        }

        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
        if (!dataObject.isEmpty()) {
            Iterator iterator = dataObject.getRows("Resource");
            while (iterator.hasNext()) {
                Row resourceRow = (Row) iterator.next();
                HashMap map = new HashMap();
                Long cgResourceID = (Long) resourceRow.get("RESOURCE_ID");
                map.put("customGroupID", (Long) resourceRow.get("RESOURCE_ID"));
                map.put("customGroupName", (String) resourceRow.get("NAME"));
                // Each Resource row is matched to its CustomGroup row through the aliased column;
                // without a match the category stays 0.
                Row customGroupRow = dataObject.getRow("CustomGroup", new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID", "CUSTOMGROUP.RESOURCE_ID"), resourceRow.get("RESOURCE_ID"), 0));
                Integer groupCategory = 0;
                if (customGroupRow != null) {
                    groupCategory = ((Integer) customGroupRow.get("GROUP_CATEGORY")).intValue();
                }
                map.put("cgCategory", groupCategory);
                cgroGroupBeanList.add(map);
                cgResourceIDList.add(cgResourceID);
            }
        }
        // Group IDs are collected in the same order as the maps so the check can look them all up
        // in one call.
        return dynamicCgComputableCheck(cgResourceIDList, cgroGroupBeanList);
    }

    /**
     * Adds isTargetComputable to each map by looking up its customGroupID in the map from
     * SoMDynamicCustomGroupUtil, and a group absent from that map gets null. The maps are changed
     * in place and the same list is returned.
     */
    private List<HashMap> dynamicCgComputableCheck(List<Long> cgResourceIdList, List<HashMap> listMap) throws Exception {
        Map dynamicCgNonVisibleComputableMap = SoMDynamicCustomGroupUtil.checkDynamicCGContainsNonVisibleCriteria(cgResourceIdList);
        for (HashMap map : listMap) {
            map.put("isTargetComputable", dynamicCgNonVisibleComputableMap.get(map.get("customGroupID")));
        }
        return listMap;
    }

    /**
     * Builds DerivedAssociateCGTable from the shared policy to custom group query, limited to this
     * customer's application policies and filtered on policy type against DiscoveryAndRemediation.
     * It selects FilterToCustomGroupRel.GROUP_RESOURCE_ID, the column the caller joins on.
     */
    private static DerivedTable getDerivedAssociateTable(Long customerID) {
        SelectQuery policyUnionQuery = new SMPPolicyDataProvider().getPolicyCustomGroupAssociationQuery();
        policyUnionQuery.addJoin(new Join("Policy", "ApplicationPolicyDetails", new String[]{"POLICY_ID"}, new String[]{"APP_POLICY_ID"}, 2));
        policyUnionQuery.addJoin(new Join("Policy", "PolicyToCustomerRel", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2));
        Column resouceIdColumn = new Column("FilterToCustomGroupRel", "GROUP_RESOURCE_ID");
        policyUnionQuery.addSelectColumn(resouceIdColumn);
        Criteria policyTypeCri = new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), "DiscoveryAndRemediation", 1);
        policyTypeCri = policyTypeCri.and(new Criteria(Column.getColumn("PolicyToCustomerRel", "CUSTOMER_ID"), customerID, 0));
        policyUnionQuery.setCriteria(policyTypeCri);
        DerivedTable deviceDerivedTable = new DerivedTable("DerivedAssociateCGTable", policyUnionQuery);
        return deviceDerivedTable;
    }

    /**
     * Restricts the association query to one application group of one customer, selects the
     * distinct policy count as COUNT and the group ID as APP_GROUP_ID, and groups by that ID. For
     * example, a group reached through policies 7, 7 and 9 via different custom groups gets COUNT
     * 2.
     */
    public DerivedTable getDerivedCGAssociatedToAGById(long agGID, Long customerId) throws Exception {
        SelectQuery policyUnionQuery = getAppGrpCustomGrpAssociatedQuery();
        Criteria typeCriteria = new Criteria(Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"), (Object) agGID, 0);
        typeCriteria = typeCriteria.and(new Criteria(Column.getColumn("ApplicationGroupDetails", "CUSTOMER_ID"), customerId, 0));
        Column domainColumn = new Column("ApplicationGroupDetails", "APP_GROUP_ID");
        Column countCol = new Column("Policy", "POLICY_ID").distinct().count();
        countCol.setColumnAlias("COUNT");
        List list = new ArrayList();
        policyUnionQuery.addSelectColumn(countCol);
        list.add(domainColumn);
        GroupByClause gbc = new GroupByClause(list);
        // The alias is set on the same Column object already placed in the group-by list, so the
        // select and the grouping both use it.
        domainColumn.setColumnAlias("APP_GROUP_ID");
        policyUnionQuery.addSelectColumn(domainColumn);
        policyUnionQuery.setCriteria(typeCriteria);
        policyUnionQuery.setGroupByClause(gbc);
        DerivedTable deviceDerivedTable = new DerivedTable("CGAssociatedToAGById", policyUnionQuery);
        return deviceDerivedTable;
    }

    /**
     * Extends the shared policy to custom group query with three joins: from policy to its
     * application group relation, to application policy details, and on to
     * ApplicationGroupDetails. Callers can then filter and group by application group columns.
     */
    public SelectQuery getAppGrpCustomGrpAssociatedQuery() {
        SelectQuery policyCGAssociationQuery = new SMPPolicyDataProvider().getPolicyCustomGroupAssociationQuery();
        policyCGAssociationQuery.addJoin(new Join("Policy", "ApplicationPolicyToGroupRel", new String[]{"POLICY_ID"}, new String[]{"APP_POLICY_ID"}, 2));
        policyCGAssociationQuery.addJoin(new Join("Policy", "ApplicationPolicyDetails", new String[]{"POLICY_ID"}, new String[]{"APP_POLICY_ID"}, 2));
        policyCGAssociationQuery.addJoin(new Join("ApplicationPolicyToGroupRel", "ApplicationGroupDetails", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, 2));
        return policyCGAssociationQuery;
    }
}
