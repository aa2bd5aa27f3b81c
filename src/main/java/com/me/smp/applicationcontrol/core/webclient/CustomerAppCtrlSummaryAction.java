/*
 * Builds the per-customer application control summary for the view named
 * CustomerAppCtrlSummaryView. A grouped subquery counts, for each customer, the managed computers
 * on the supported platforms, the rows that match a null test on the policy id, and the distinct
 * policies that have requests. The policy rows come from a nested derived table that follows the
 * custom group, filter, collection, config data and policy chain, with role-based restrictions
 * from RBCAQueryProvider applied to it. The outer CustomerInfo query joins these counts in, and
 * the base class then completes the query for every view name.
 */
package com.me.smp.applicationcontrol.core.webclient;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.common.dataprovider.RBCAQueryProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * View retriever that attaches the application control summary columns to the CustomerInfo query;
 * it holds no instance state.
 */
public class CustomerAppCtrlSummaryAction extends DCViewRetrieverAction {

	private static Logger logger = Logger.getLogger("WebClientLogger");

	private static String sourceClass = CustomerAppCtrlSummaryAction.class.getName();

	/**
	 * Only the CustomerAppCtrlSummaryView view gets extra joins and columns, and every view still
	 * reaches super.setCriteria at the end. Any exception while building the query is logged and
	 * swallowed, so the view can render without the summary columns.
	 */
	@Override
	public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
		String viewName = viewCtx.getUniqueId();
		HttpServletRequest request = viewCtx.getRequest();
		Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
		boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
		// The original thread-local value is kept so the finally block knows whether this call
		// changed it.
		String skipCustomerFilter = CustomerInfoThreadLocal.getSkipCustomerFilter();
		boolean flagSet = false;
		Long[] customers;
		// An MSP login with no current customer covers all of its customers. Otherwise the single
		// current id is used, which may be null for a non-MSP login.
		if (isMSP && customerId == null) {
			customers = CustomerInfoUtil.getInstance().getCustomers();
		} else {
			customers = new Long[] { customerId };
		}
		logger.log(Level.INFO, "{0} : setCriteria:: Entered for the viewName: {1}", new Object[] { sourceClass, viewName });
		try {
			Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
			if (viewName.equalsIgnoreCase("CustomerAppCtrlSummaryView")) {
				// Customers are filtered explicitly below, so the implicit customer filter is skipped until the finally block
				if (isMSP && skipCustomerFilter != null && skipCustomerFilter.equals("false")) {
					CustomerInfoThreadLocal.setSkipCustomerFilter("true");
					flagSet = true;
				}
				// Shared by the outer computer query and the policy subquery, so both count the
				// same set of managed computers on supported platforms.
				Criteria managedCriteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), Column.getColumn("ManagedComputer", "RESOURCE_ID"), 0);
				managedCriteria = managedCriteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, 0));
				Criteria compCriteria = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), Column.getColumn("Computer", "RESOURCE_ID"), 0);
				compCriteria = compCriteria.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS, 8));
				SelectQuery computerSubQuery = new SelectQueryImpl(new Table("Resource"));
				computerSubQuery.addJoin(new Join("Resource", "ManagedComputer", managedCriteria, 2));
				computerSubQuery.addJoin(new Join("ManagedComputer", "Computer", compCriteria, 2));
				computerSubQuery.addJoin(new Join("ManagedComputer", "SecurityManagedResource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));

				// When getCustomers returns null or an empty array, no customer restriction is
				// added. The query then relies on the other criteria alone.
				Criteria subCriteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, 0);
				if (customers!=null && customers.length > 0) {
					subCriteria = subCriteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), (Object) customers, 8));
				}
				// Computers reached by an application policy through their custom groups
				SelectQuery subQuery = new SelectQueryImpl(new Table("CustomGroup"));
				subQuery.addJoin(new Join("CustomGroup", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
				subQuery.addJoin(new Join("CustomGroup", "FilterToCustomGroupRel", new String[] { "RESOURCE_ID" }, new String[] { "GROUP_RESOURCE_ID" }, 2));
				subQuery.addJoin(new Join("FilterToCustomGroupRel", "FilterToCollection", new String[] { "FILTER_ID" }, new String[] { "FILTER_ID" }, 2));
				subQuery.addJoin(new Join("FilterToCollection", "CfgDataToCollection", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, 2));
				subQuery.addJoin(new Join("CfgDataToCollection", "CFGDataToPolicy", new String[] { "CONFIG_DATA_ID" }, new String[] { "CONFIG_DATA_ID" }, 2));
				subQuery.addJoin(new Join("CFGDataToPolicy", "ApplicationPolicyDetails", new String[] { "POLICY_ID" }, new String[] { "APP_POLICY_ID" }, 2));
				subQuery.addJoin(new Join("ApplicationPolicyDetails", "ResourcePolicy", new String[] { "APP_POLICY_ID" }, new String[] { "POLICY_ID" }, 2));
				subQuery.addJoin(new Join("ResourcePolicy", "ManagedComputer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
				subQuery.addJoin(new Join("ManagedComputer", "Computer", compCriteria, 2));
				// Resource already joins to CustomGroup in this subquery, so the computer's own
				// Resource row needs the separate alias comp.
				subQuery.addJoin(new Join("ManagedComputer", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, "ManagedComputer", "comp", 2));
				subQuery.addJoin(new Join("ResourcePolicy", "AppCtrlResourceRequest", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 1));
				subQuery.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
				subQuery.addSelectColumn(Column.getColumn("ApplicationPolicyDetails", "APP_POLICY_ID"));
				subQuery.addSelectColumn(Column.getColumn("AppCtrlResourceRequest", "REQUEST_ID"));
				subQuery.setCriteria(subCriteria);
				// The returned query replaces subQuery, so the derived table built below carries
				// the role-based restriction.
				subQuery = RBCAQueryProvider.getRBCGQueryUsingCG(subQuery, loginID);
				getRBCAQuery(subQuery, viewCtx);

				DerivedTable subDerivedTable = new DerivedTable("CgDerivedTable", subQuery);
				// Joining the computers to the policy derived table can repeat a computer once for
				// each policy and request row it matches.
				computerSubQuery.addJoin(new Join(Table.getTable("Resource"), subDerivedTable, new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 1));
				computerSubQuery.addSelectColumn(Column.getColumn("Resource", "CUSTOMER_ID"));

				// The distinct keeps each computer counted once despite that fan-out. For example,
				// one computer reached by two policies gives two rows but still counts as 1.
				Column managedComputerCol = Column.getColumn("ManagedComputer", "RESOURCE_ID").distinct().count();
				managedComputerCol.setType(4);
				managedComputerCol.setColumnAlias("MANAGED_COMPUTER");
				computerSubQuery.addSelectColumn(managedComputerCol);

				// The CASE yields 1 for rows that match the null comparison on the derived table's
				// APP_POLICY_ID and null for the others. COUNT skips nulls, so a customer with 5
				// rows where 2 match gets UNMANAGED_COMPUTER = 2.
				CaseExpression caseExpressionUnMangedComp = new CaseExpression("UNMANAGED_COMPUTER");
				caseExpressionUnMangedComp.addWhen(new Criteria(Column.getColumn(subDerivedTable.getTableAlias(), "APP_POLICY_ID"), null, 0), 1);
				Column unMangedCompCountColumn = caseExpressionUnMangedComp.count();
				unMangedCompCountColumn.setType(4);
				unMangedCompCountColumn.setColumnAlias("UNMANAGED_COMPUTER");
				computerSubQuery.addSelectColumn(unMangedCompCountColumn);

				// The CASE returns the policy id only when both REQUEST_ID and APP_POLICY_ID pass
				// their null comparisons. The distinct count then reports how many different
				// policies qualify; for example, passing rows with policy ids 5, 5 and 7 give 2.
				CaseExpression caseExpressionAppReq = new CaseExpression("CG_WITH_APP_REQ");
				Criteria cr = new Criteria(Column.getColumn(subDerivedTable.getTableAlias(), "REQUEST_ID"), null, 1);
				cr = cr.and(new Criteria(Column.getColumn(subDerivedTable.getTableAlias(), "APP_POLICY_ID"), null, 1));
				caseExpressionAppReq.addWhen(cr, Column.getColumn(subDerivedTable.getTableAlias(), "APP_POLICY_ID"));
				Column appReqCountColumn = caseExpressionAppReq.distinct().count();
				appReqCountColumn.setType(4);
				appReqCountColumn.setColumnAlias("CG_WITH_APP_REQ");
				computerSubQuery.addSelectColumn(appReqCountColumn);
				List<Column> groupByColumns = new ArrayList<>();
				groupByColumns.add(Column.getColumn("Resource", "CUSTOMER_ID"));
				GroupByClause groupByClause = new GroupByClause(groupByColumns);
				// The group-by is set after getRBCAQuery, so the counts are grouped only by
				// Resource.CUSTOMER_ID, which matches the single non-aggregate select column.
				getRBCAQuery(computerSubQuery, viewCtx);
				computerSubQuery.setGroupByClause(groupByClause);
				DerivedTable derivedTable = new DerivedTable("ComputerDerivedTable", computerSubQuery);
				// Each CustomerInfo row picks up its three counts from the grouped table by
				// CUSTOMER_ID.
				selectQuery.addJoin(new Join(Table.getTable("CustomerInfo"), derivedTable, new String[] { "CUSTOMER_ID" }, new String[] { "CUSTOMER_ID" }, 1));

				selectQuery.addSelectColumn(Column.getColumn(derivedTable.getTableAlias(), "MANAGED_COMPUTER"));
				selectQuery.addSelectColumn(Column.getColumn(derivedTable.getTableAlias(), "UNMANAGED_COMPUTER"));
				selectQuery.addSelectColumn(Column.getColumn(derivedTable.getTableAlias(), "CG_WITH_APP_REQ"));
				// This replaces any criteria already on the outer query rather than adding to it.
				if (customers!=null && customers.length > 0) {
					selectQuery.setCriteria(new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_ID"), (Object) customers, 8));
				}
				// The export event is logged only when isExport equals true, ignoring case, and a
				// fallback user label is used when no login name is available.
				if (request.getParameter("isExport") != null && request.getParameter("isExport").equalsIgnoreCase("true")) {
					String loginUser = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
					DCEventLogUtil.getInstance().addEvent(30214, loginUser != null ? loginUser : "\u00dcnknown", null, "acp.event.CUSTOMER_APPCTRL_REPORT_EXPORT", null, true, customerId);
				}
				// A sort the view already chose is kept. Customer name is only the default when no
				// sort is set.
				List sortColumns = selectQuery.getSortColumns();
				if (sortColumns.isEmpty()) {
					selectQuery.addSortColumn(new SortColumn("CustomerInfo", "CUSTOMER_NAME", false));
					logger.log(Level.INFO, "{0} : setCriteria :: SortColumn added manually", new Object[] { sourceClass });
				}
				logger.log(Level.INFO, "{0} : setCriteria :: Handling criteria for the viewName: {1}", new Object[] { sourceClass, viewName });
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "{0} : setCriteria :: Exception while setting the criteria for the viewName : {1} , {2}", new Object[] { sourceClass, viewName, e });
		} finally {
			// The value is put back to false only when this call switched it to true. The base
			// class below therefore runs with the caller's original setting.
			if (flagSet && skipCustomerFilter != null) {
				CustomerInfoThreadLocal.setSkipCustomerFilter("false");
			}
		}
		super.setCriteria(selectQuery, viewCtx);
		return;
	}

}
