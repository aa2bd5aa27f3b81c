/*
 * Builds the query for the list of managed computers tied to a custom group's application-control
 * policy, with each computer's policy status and remarks, and sets its order. setCriteria always
 * keeps managed status 61 and the current customer. When customGroupID is given, it looks up the
 * policy ID, either for the all-managed-computers group (category 10) or for the group itself. For
 * categories other than 2 and 10 it also limits rows to group members including sub-groups. It
 * adds status and platform filters, joins ResourcePolicy and passes the query through
 * SecurityComputerQueryProvider, then groups by every select column. setSortColumn follows the
 * parent's sort and handles only REMARKS itself.
 */
package com.me.smp.applicationcontrol.core.webclient;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupUtil;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.util.AppCtrlLogUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlPolicyDBUtil;
import com.me.smp.common.dataprovider.SecurityComputerQueryProvider;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class CustomGroupResourceRetrieverAction extends DCViewRetrieverAction {

    private Logger logger = Logger.getLogger("WebClientLogger");
    private static String sourceClass = CustomGroupResourceRetrieverAction.class.getName();

    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {

        String viewName = viewCtx.getUniqueId();
        try {
            HttpServletRequest request = viewCtx.getRequest();
            String deploymentStatus = request.getParameter("deploymentStatusFilter");
            String customGroupIdStr = request.getParameter("customGroupID");
            String platformType = request.getParameter("platformFilter");
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();

            String cgCategoryStr = request.getParameter("cgCategory");
            // A missing cgCategory becomes -1 and is treated like any category other than 10 or 2;
            // a non-numeric value throws NumberFormatException, which the catch wraps in a
            // RuntimeException.
            Integer cgCategory = cgCategoryStr != null? Integer.parseInt(cgCategoryStr) : -1;

            // Managed-status filter applied even without customGroupID; in that case only it and
            // the customer filter are set.
            Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), QueryConstants.EQUAL);

            if (customGroupIdStr != null) {

                Long customGroupID = Long.parseLong(customGroupIdStr);
                boolean isAllMgComputer = false;
                boolean isDynamicCG = false;

                // Category 10 uses the policy of the all-managed-computers group with no
                // membership join. Category 2 uses the group's own policy but also skips the
                // membership join.
                if(cgCategory.intValue() == 10){
                    isAllMgComputer = true;
                }
                else if(cgCategory.intValue() == 2){
                    isDynamicCG = true;
                }

                Long policyID = null;
                AppCtrlPolicyDBUtil appCtrlPolicyDBUtil = new AppCtrlPolicyDBUtil();

                if(isAllMgComputer){
                    policyID = appCtrlPolicyDBUtil.getAllManagedCustomGroupPolicyID(1,true,customerID);
                }
                else{
                    policyID = appCtrlPolicyDBUtil.getPolicyIDsAssociatedToCustomGroup(customGroupID, true, customerID);

                    if(!isDynamicCG){
                        // Membership join and criteria are added only for groups that are neither
                        // category 10 nor 2; the member criteria include sub-groups of
                        // customGroupID.
                        selectQuery.addJoin(new Join("ManagedComputer", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, Join.INNER_JOIN));
                        selectQuery.addJoin(new Join("CustomGroupMemberRel", "CustomGroup", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                        criteria = criteria.and(CustomGroupUtil.getCGMemberRelCriteriaWithSubCGs(customGroupID, QueryConstants.EQUAL));
                    }
                }

                // Rows are limited to the single policy ID found above.
                Criteria policyCrit = new Criteria(Column.getColumn("ResourcePolicy", "POLICY_ID"), policyID, QueryConstants.EQUAL);
                criteria = criteria.and(policyCrit);

                if (deploymentStatus != null && !deploymentStatus.equalsIgnoreCase("all")) {
                    criteria = criteria.and(new Criteria(new Column("ResourcePolicy", "STATUS_ID"), deploymentStatus, QueryConstants.EQUAL));
                }
                // A missing or "all" platform filter is replaced by an IN over the supported
                // platforms, so unsupported platforms never appear.
                if (platformType != null && !platformType.equalsIgnoreCase("all")) {
                    criteria = criteria.and(new Criteria(new Column("Computer", "OS_PLATFORM"), platformType, QueryConstants.EQUAL));
                }
                else {
                    criteria = criteria.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS, QueryConstants.IN));
                }

                // ResourcePolicy is joined so its status and remarks can be selected and filtered
                // on.
                selectQuery.addJoin(new Join("Resource", "ResourcePolicy", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));

                Column statusColumn = new Column("ResourcePolicy", "STATUS_ID");
                // Exposes the status under the alias "STATUS" for the view.
                statusColumn.setColumnAlias("STATUS");
                selectQuery.addSelectColumn(statusColumn);
                selectQuery.addSelectColumn(Column.getColumn("ResourcePolicy", "REMARKS"));

                // The returned query replaces the local one, so the criteria and grouping below
                // apply to it.
                selectQuery = SecurityComputerQueryProvider.getSecurityManagedComputerQuery(selectQuery, AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORM);
            }

            selectQuery.setCriteria(criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)));

            List<Column> selectColumns = selectQuery.getSelectColumns();
            // Groups by all select columns present at this point, including any added by the
            // provider, so identical rows collapse into one.
            selectQuery.setGroupByClause(new GroupByClause(selectColumns));
        } catch (Exception e) {
            AppCtrlLogUtil.addLog(logger, Level.WARNING, "{0} : setCriteria : Exception occurred while setting criteria for view : {1}", new Object[]{sourceClass, viewName}, e);
            throw new RuntimeException(e);
        }

        super.setCriteria(selectQuery, viewCtx);

    }

    /**
     * Same pattern as the other view: the parent sorts first. REMARKS is the only sort column
     * mapped here, and with _SO "A" the sort is ascending, otherwise descending. When the parent
     * set a sort or a parameter is missing, resource name ascending is added instead; errors are
     * logged and swallowed.
     */
    @Override
    public void setSortColumn(SelectQuery query, ViewContext viewCtx) throws Exception {

        super.setSortColumn(query, viewCtx);
        try {
            List<SortColumn> sortCols = query.getSortColumns();
            HttpServletRequest request = viewCtx.getRequest();
            String sortOrder = request.getParameter("_SO");
            String sortColName = request.getParameter("_SB");

            if (sortCols.isEmpty() && sortOrder != null && sortColName != null) {
                Boolean isAsc = false;

                if (sortOrder.equals("A")) {
                    isAsc = true;
                }

                Column sortCol = null;

                if (sortColName.equals("REMARKS")) {
                    sortCol = Column.getColumn("ResourcePolicy", "REMARKS");
                }

                if (sortCol != null) {
                    query.addSortColumn(new SortColumn(sortCol, isAsc));
                }
            } else {
                query.addSortColumn(new SortColumn(Column.getColumn("Resource", "NAME"), true));
            }
        } catch (Exception e) {
            AppCtrlLogUtil.addLog(logger, Level.WARNING, "{0} : setSortColumn : Exception occurred while setting sort column for view : {1}", new Object[]{sourceClass, viewCtx.getUniqueId()}, e);
        }
    }
}
