/*
 * Lists computers with their local admin remediation data and adds a per-computer count of local
 * admin users. setCriteria joins a grouped derived table aliased LocalAdminUser that counts admin
 * users per computer, leaving out the customer's excluded account names. It then restricts rows to
 * the current customer, adds a role-based restriction and makes the query distinct. setSortColumn
 * lets the count column be sorted by its alias when the base class sets no sort.
 */
package com.me.smp.applicationcontrol.core.webclient;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.applicationcontrol.core.util.DiscoveryAndRemediationDBUtil;
import com.me.smp.common.dataprovider.RBCAQueryProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DiscoveryAndRemediationRetrieverAction extends DCViewRetrieverAction  {

    private static final String SOURCE_CLASS = "DiscoveryAndRemediationRetrieverAction";

    private static final Logger LOGGER = Logger.getLogger("WebClientLogger");

    /**
     * The remediation filter must be set before the customer criteria, because the customer
     * criteria are ANDed onto whatever criteria the query already holds. Any exception is logged
     * and stops the base class call, since super.setCriteria sits inside the try.
     */
    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        String sourceMethod = "setCriteria";
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        String viewName = viewCtx.getUniqueId();
        try {
            HttpServletRequest request = viewCtx.getRequest();
            String discoveryStatus = request.getParameter("discoveryRemediationFilter");
            if (discoveryStatus != null && discoveryStatus.equals("removedLocalAdmins")) {
                Criteria customGroupCriteria = new Criteria(Column.getColumn("ACPAdminUserComputerMappingRel", "REMEDIATION_STATUS"), Integer.valueOf(2), 0);
                selectQuery.setCriteria(customGroupCriteria);
            }
            Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            // The derived table is filtered by the same customerId as the outer criteria, so its
            // counts line up with the listed rows.
            DerivedTable localAdminUserDT = getLocalAdminUserCount(customerId);
            selectQuery.addJoin(new Join(Table.getTable("ACPAdminUserComputerMappingRel"), localAdminUserDT, new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 1));
            // The table name LocalAdminUser must match the alias given in getLocalAdminUserCount
            // and the one used in setSortColumn.
            Column column = new Column("LocalAdminUser", "LOCAL_ADMIN_USER_COUNT", "LOCAL_ADMIN_USER_COUNT");
            selectQuery.addSelectColumn(column);
            Criteria criteria = new Criteria(Column.getColumn("ACPAdminUserComputerMappingRel", "CUSTOMER_ID"), customerId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, 0));
            selectQuery.setCriteria(selectQuery.getCriteria() != null ? selectQuery.getCriteria().and(criteria) : criteria);
            // The returned query is used from here on, so the distinct flag, sort and base class
            // call all apply to the restricted query.
            selectQuery = RBCAQueryProvider.getRBCAQueryUsingCG(selectQuery, loginID);
            selectQuery.setDistinct(true);
            if(selectQuery.getSortColumns() == null || selectQuery.getSortColumns().isEmpty()) {
                // Used only when no sort is already on the query, so the list falls back to
                // resource name.
                selectQuery.addSortColumn(new SortColumn(Column.getColumn("Resource", "NAME"), true));
            }
            super.setCriteria(selectQuery, viewCtx);   
        } catch (Exception e) {
            SyMLogger.error(LOGGER, SOURCE_CLASS, sourceMethod, "Exception while setting the criteria for the viewName: " + viewName, e);
        }
    }
    // Per-computer count of local admin users, leaving out the customer's excluded accounts
    private DerivedTable getLocalAdminUserCount(Long customerId) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ACPAdminUserComputerMappingRel"));
        selectQuery.addJoin(new Join("ACPAdminUserComputerMappingRel", "ACPAdminGroupUsers", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
        Criteria criteria = new Criteria(Column.getColumn("ACPAdminUserComputerMappingRel", "CUSTOMER_ID"), customerId, 0);
		// A null or empty exclusion list adds no account-name condition, so every admin user is
		// counted.
		List<String> excludeUsers = new DiscoveryAndRemediationDBUtil().localAdminExcludeUserList(customerId);   
		if (excludeUsers != null && !excludeUsers.isEmpty()) {
			criteria = criteria.and(new Criteria(Column.getColumn("ACPAdminGroupUsers", "ACCOUNT_NAME"), excludeUsers.toArray(), 9, false));
		} 
        selectQuery.setCriteria(criteria);
        Column resourceColumn = Column.getColumn("ACPAdminUserComputerMappingRel", "RESOURCE_ID");
        // The count is per RESOURCE_ID because of the group-by below. For example, a computer
        // whose group has users a, b and c, with c excluded, gets LOCAL_ADMIN_USER_COUNT = 2.
        Column adminUserCountColumn = Column.getColumn("ACPAdminGroupUsers", "USER_ID").count();
        adminUserCountColumn.setColumnAlias("LOCAL_ADMIN_USER_COUNT");
        selectQuery.addSelectColumn(resourceColumn);
        selectQuery.addSelectColumn(adminUserCountColumn);
        List<Column> groupByColumns = new ArrayList<>();
        groupByColumns.add(resourceColumn);
        GroupByClause groupByClause = new GroupByClause(groupByColumns);
        selectQuery.setGroupByClause(groupByClause);
        DerivedTable derivedTable = new DerivedTable("LocalAdminUser", selectQuery);
        return derivedTable;
    }
    @Override
	public void setSortColumn(SelectQuery query, ViewContext viewCtx) throws Exception {
		super.setSortColumn(query, viewCtx);
		List<SortColumn> sortCols = query.getSortColumns();
		HttpServletRequest request = viewCtx.getRequest();
		String sortOrder = request.getParameter("_SO");
		String sortColName = request.getParameter("_SB");
		if (sortCols.isEmpty() && sortOrder != null && sortColName != null) {
			String viewName = viewCtx.getUniqueId();
			Boolean isAsc = false;
			// Only A means ascending, and any other _SO value sorts descending.
			if (sortOrder.equals("A")) {
				isAsc = true;
			}
			Column sortCol = null;
			// LOCAL_ADMIN_USER_COUNT is the only _SB value mapped here, to the derived table's
			// column. Any other value leaves the query without a sort column in this method.
			if (sortOrder != null && sortColName != null && sortColName.equals("LOCAL_ADMIN_USER_COUNT")) {
				sortCol = new Column("LocalAdminUser", "LOCAL_ADMIN_USER_COUNT", "LOCAL_ADMIN_USER_COUNT");
			}
			if (sortCol != null) {
				query.addSortColumn(new SortColumn(sortCol, isAsc));
			}
		}
	}
}
