/*
 * Builds the query behind a view that lists resources matched by one application rule, then orders
 * its rows. setCriteria reads the request parameters appRuleType, appRuleID, customGroupID,
 * cgCategory and isVerified. It joins Resource to the executable-list or store-app tables chosen
 * by the rule type and selects one FILE_PATH column. It then limits the rows to managed computers,
 * either through a derived custom-group subquery or through direct criteria, adds a customer
 * filter and groups the rows. setSortColumn runs after the superclass has set its sorting and adds
 * a FILE_PATH sort or a sort by resource name.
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
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.util.AppCtrlLogUtil;
import com.me.smp.common.dataprovider.RBCAQueryProvider;
import com.me.smp.common.dataprovider.SecurityComputerQueryProvider;
import com.me.smp.common.util.SMPResourceUtil;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Overrides two hooks of DCViewRetrieverAction that shape the view's SelectQuery before it runs.
 */
public class ApplicationResourceRetrieverAction extends DCViewRetrieverAction {

	private static Logger logger = Logger.getLogger("WebClientLogger");
	/**
	 * Passed as the first log argument so each warning names this class.
	 */
	private static String sourceClass = ApplicationResourceRetrieverAction.class.getName();

	/**
	 * Each step edits the SelectQuery passed in, and the superclass is called last so it receives
	 * the finished joins and criteria.
	 */
	@Override
	public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
		String viewName = viewCtx.getUniqueId();
		try {
			HttpServletRequest request = viewCtx.getRequest();
			Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
			String appRuleType = request.getParameter("appRuleType");
			String appRuleID = request.getParameter("appRuleID");
			String cgID = request.getParameter("customGroupID");
			String cgCategoryStr = request.getParameter("cgCategory");
			String isVerified = request.getParameter("isVerified");
			// Read once and used by the static-group branch and by the final customer filter.
			Long customerID = CustomerInfoUtil.getInstance().getCustomerId();

			// cgCategory 10 sets isAllMgComputer, 2 sets isDynamicCG, and any other value leaves
			// both false, so a given group is treated as static; a non-numeric value throws and
			// ends up rethrown by the catch below.
			boolean isAllMgComputer = false;
			boolean isDynamicCG = false;
			if (cgCategoryStr != null) {
				int cgCategory = Integer.parseInt(cgCategoryStr);
				if (cgCategory == 10) {
					isAllMgComputer = true;
				} else if (cgCategory == 2) {
					isDynamicCG = true;
				}
			}

			//Add Joins
			if (appRuleType.equals(String.valueOf(2))) {
				// For type 2, appRuleID is compared with PRODUCT_VENDOR_ID, reached through the
				// hash-vendor relation and the exe-product-vendor relation; the ID sits in the
				// join condition rather than in the WHERE criteria.
				Criteria appRuleIDJoinCriteria = new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), 0);
				appRuleIDJoinCriteria = appRuleIDJoinCriteria.and(new Criteria(Column.getColumn("ACPExeProductVendorRel", "PRODUCT_VENDOR_ID"), appRuleID, 0));

				Criteria joinCriteria = new Criteria(Column.getColumn("ACPResourceExecutableList", "HASH_EXE_PROD_VENDOR_ID"), Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID"), 0);
				// A value equal to CERTIFIED_VENDOR keeps certified rows, any other non-null value
				// keeps uncertified rows, and null adds no verification filter.
				if (isVerified != null) {
					if (isVerified.equals(AppCtrlConstants.CERTIFIED_VENDOR.toString())) {
						joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), AppCtrlConstants.CERTIFIED_VENDOR, 0));
					} else {
						joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), AppCtrlConstants.UNCERTIFIED_VENDOR, 0));
					}
				}

				selectQuery.addJoin(new Join("Resource", "ACPResourceExecutableList", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
				selectQuery.addJoin(new Join("ACPResourceExecutableList", "ACPHashExeProductVendorRel", joinCriteria, 2));
				selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPExeProductVendorRel", appRuleIDJoinCriteria, 2));
			}
			else if (appRuleType.equals(String.valueOf(4))) {
				// Type 4 matches appRuleID against FILE_HASH_ID, and type 3 below matches it
				// against EXE_PRODUCT_VENDOR_ID; both use the same two joins.
				Criteria appRuleIDJoinCriteria = new Criteria(Column.getColumn("ACPResourceExecutableList", "HASH_EXE_PROD_VENDOR_ID"), Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID"), 0);
				appRuleIDJoinCriteria = appRuleIDJoinCriteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"), appRuleID, 0));

				selectQuery.addJoin(new Join("Resource", "ACPResourceExecutableList", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
				selectQuery.addJoin(new Join("ACPResourceExecutableList", "ACPHashExeProductVendorRel", appRuleIDJoinCriteria, 2));
			}
			else if (appRuleType.equals(String.valueOf(3))) {
				Criteria appRuleIDJoinCriteria = new Criteria(Column.getColumn("ACPResourceExecutableList", "HASH_EXE_PROD_VENDOR_ID"), Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID"), 0);
				appRuleIDJoinCriteria = appRuleIDJoinCriteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), appRuleID, 0));

				selectQuery.addJoin(new Join("Resource", "ACPResourceExecutableList", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
				selectQuery.addJoin(new Join("ACPResourceExecutableList", "ACPHashExeProductVendorRel", appRuleIDJoinCriteria, 2));
			}
			else if (appRuleType.equals(String.valueOf(9))) {
				// Type 9 goes through ResourceStoreAppList instead of the executable list, and
				// StoreAppRepo is joined only to supply the install location.
				Criteria appRuleIDJoinCriteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), Column.getColumn("ResourceStoreAppList", "RESOURCE_ID"), 0);
				appRuleIDJoinCriteria = appRuleIDJoinCriteria.and(new Criteria(Column.getColumn("ResourceStoreAppList", "STOREAPP_ID"), appRuleID, 0));

				Criteria storeAppRepoJoinCriteria  = new Criteria(Column.getColumn("ResourceStoreAppList", "STOREAPP_ID"), Column.getColumn("StoreAppRepo", "STOREAPP_ID"), 0);

				selectQuery.addJoin(new Join("Resource", "ResourceStoreAppList", appRuleIDJoinCriteria, 2));
				selectQuery.addJoin(new Join("ResourceStoreAppList", "StoreAppRepo", storeAppRepoJoinCriteria, 2));
			}
			else if (appRuleType.equals(String.valueOf(10))) {
				// Type 10 compares appRuleID directly with HASH_EXE_PROD_VENDOR_ID in the
				// executable list, so it needs a single join.
				Criteria appRuleIDJoinCriteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), Column.getColumn("ACPResourceExecutableList", "RESOURCE_ID"), 0);
				appRuleIDJoinCriteria = appRuleIDJoinCriteria.and(new Criteria(Column.getColumn("ACPResourceExecutableList", "HASH_EXE_PROD_VENDOR_ID"), appRuleID, 0));

				selectQuery.addJoin(new Join("Resource", "ACPResourceExecutableList", appRuleIDJoinCriteria, 2));
			}

			// Both sources use the alias FILE_PATH, so the view and setSortColumn can refer to one
			// column name for every rule type.
			if(appRuleType.equalsIgnoreCase(String.valueOf(9))){
				selectQuery.addSelectColumn(Column.getColumn("StoreAppRepo", "INSTALL_LOCATION", "FILE_PATH"));
			}else{
				selectQuery.addSelectColumn(Column.getColumn("ACPResourceExecutableList", "FILE_PATH", "FILE_PATH"));
			}
			// A group filter applies only when a group ID is given and the category is not 10;
			// otherwise the else branch filters the main query directly.
			if(cgID != null && !isAllMgComputer){
				Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, 0);
				SelectQuery subQuery;
				// A dynamic group's subquery already carries its own criteria, which are ANDed
				// into criteria because setCriteria below replaces them.
				if (isDynamicCG) {
					subQuery = new SMPResourceUtil().getDynamicCGQuery(Long.valueOf(cgID), Arrays.asList(AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS), CustomerInfoUtil.getInstance().getCustomerId());
					criteria = criteria.and(subQuery.getCriteria());
				} else {
					subQuery = new SelectQueryImpl(new Table("CustomGroupMemberRel"));
					subQuery.addJoin(new Join("CustomGroupMemberRel", "ManagedComputer", new String[]{"MEMBER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
					subQuery.addJoin(new Join("CustomGroupMemberRel", "Resource", new String[]{"MEMBER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
					SecurityComputerQueryProvider.getSecurityManagedComputerQuery(subQuery, AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS);
					criteria = criteria.and(new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), cgID, 0));
					criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0));
				}
				subQuery.setCriteria(criteria);				
				// The alias matches the DerivedTable.RESOURCE_ID join column used in the joins
				// below.
				subQuery.addSelectColumn(new Column("ManagedComputer", "RESOURCE_ID", "DerivedTable.RESOURCE_ID"));
				RBCAQueryProvider.getRBCAQueryUsingCG(subQuery, loginID);
				DerivedTable subTable = new DerivedTable("DerivedTable", subQuery);

				// The derived table must join to a table that is already in the query, and for
				// type 9 that table is ResourceStoreAppList.
				if(appRuleType.equals(String.valueOf(9))){
					selectQuery.addJoin(new Join(Table.getTable("ResourceStoreAppList"), subTable, new String[]{"RESOURCE_ID"}, new String[]{"DerivedTable.RESOURCE_ID"}, 2));
				}else{
					selectQuery.addJoin(new Join(Table.getTable("ACPResourceExecutableList"), subTable, new String[]{"RESOURCE_ID"}, new String[]{"DerivedTable.RESOURCE_ID"}, 2));
				}
			}
			else {
				// This replaces any criteria the main query already had, and the customer filter
				// below is ANDed onto the result.
				Criteria managedStatusCriteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, 0);
				Criteria platformCriteria = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS, 8);
				selectQuery.setCriteria(managedStatusCriteria.and(platformCriteria));
				// Later steps use the query returned here.
				selectQuery = SecurityComputerQueryProvider.getSecurityManagedComputerQuery(selectQuery, AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS);
			}
			// The customer filter is ANDed onto existing criteria, or becomes the only criteria
			// when there are none.
			Criteria criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0);
			if(selectQuery.getCriteria() != null) {
			selectQuery.setCriteria(selectQuery.getCriteria().and(criteria));
			} else {
				selectQuery.setCriteria(criteria);
			}
			// Grouping by every select column merges duplicates made by the joins: a resource with
			// two matching executables at the same path yields one row, and at two different paths
			// yields two rows.
			selectQuery.setGroupByClause(new GroupByClause(selectQuery.getSelectColumns()));

			super.setCriteria(selectQuery, viewCtx);
		} catch (Exception ex) {
			AppCtrlLogUtil.addLog(logger, Level.WARNING, "{0} : setCriteria : Exception occurred while setting criteria for view : {1}", new Object[] {
					sourceClass, viewName }, ex);
			throw new RuntimeException(ex);
		}
	}

	/**
	 * The superclass sort runs first, and what it added decides which branch runs below.
	 */
	@Override
	public void setSortColumn(SelectQuery query,ViewContext viewCtx) throws Exception {
		super.setSortColumn(query,viewCtx);
		try {
			List<SortColumn> sortCols = query.getSortColumns();
			HttpServletRequest request = viewCtx.getRequest();
			String sortOrder = request.getParameter("_SO");
			String sortColName = request.getParameter("_SB");
			String appRuleType = request.getParameter("appRuleType");
			// A custom sort is built only when the superclass added none and both _SO and _SB are
			// given; in every other case, including when sort columns already exist, an ascending
			// sort by Resource NAME is appended.
			if (sortCols.isEmpty() && sortOrder != null && sortColName != null)
			{
				Boolean isAsc = false;
				// Only "A" gives ascending order; any other _SO value sorts descending.
				if (sortOrder.equals("A")) {
					isAsc = true;
				}
				Column sortCol = null;
				// FILE_PATH is the only sort name handled here, so any other _SB value leaves the
				// query unsorted.
				if (sortColName.equals("FILE_PATH")) {
					// Type 9 rows take FILE_PATH from StoreAppRepo; other types use the executable list.
					if (String.valueOf(9).equals(appRuleType)) {
						sortCol = Column.getColumn("StoreAppRepo", "INSTALL_LOCATION");
					} else {
						sortCol = Column.getColumn("ACPResourceExecutableList", "FILE_PATH");
					}
				}
				if(sortCol != null){
					query.addSortColumn(new SortColumn(sortCol, isAsc));
				}
			} else {
				query.addSortColumn(new SortColumn(Column.getColumn("Resource", "NAME"), true));
			}
		} catch (Exception e) {
			AppCtrlLogUtil.addLog(logger, Level.WARNING, "{0} : setSortColumn : Exception occurred while setting sort column for view : {1}", new Object[] {
					sourceClass, viewCtx.getUniqueId() }, e);
		}
	}
}
