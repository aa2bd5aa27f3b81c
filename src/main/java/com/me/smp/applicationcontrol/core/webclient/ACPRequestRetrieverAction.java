/*
 * Builds the database query behind the requested-application list views. It picks the executable
 * or store-app service and asks it for a derived table of per-resource request rows. It then joins
 * the product, vendor, executable, file-hash or store-app tables that the current view needs.
 * Every selected column becomes part of the group-by, with the highest COUNT added as the last
 * column. setSortColumn falls back to ordering by that highest COUNT, largest first, whenever the
 * request does not ask for a COUNT sort on an otherwise unsorted query.
 */
package com.me.smp.applicationcontrol.core.webclient;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.service.application.AppCtrlApplicationFactory;
import com.me.smp.applicationcontrol.core.service.application.AppCtrlAppsInterface;
import com.me.smp.applicationcontrol.core.util.AppCtrlLogUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ACPRequestRetrieverAction extends DCViewRetrieverAction {
	private static Logger logger = Logger.getLogger("WebClientLogger");
	/**
	 * Fully qualified class name, passed as the first argument of each log message.
	 */
	private static String sourceClass = ACPRequestRetrieverAction.class.getName();
	
	@Override
	public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
		String viewName = viewCtx.getUniqueId();
		try {
			HttpServletRequest request = viewCtx.getRequest();
			Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
			Long cgId = null;
			String isVerified = request.getParameter("associatedVendorFilter");
			String customGroupID = request.getParameter("customGroupID");
			// Always zero here and passed unchanged to getDerivedResListForRequestedApp.
			Integer requestType = 0;
			// The executable service is the default, and only the RequestedStoreApps view switches
			// to the store-app service. The comparison ignores case here, while the view branches
			// below compare case-sensitively.
			AppCtrlAppsInterface appCtrlAppsInterface = AppCtrlApplicationFactory.getExecutableAppObj();
			if (viewName.equalsIgnoreCase("RequestedStoreApps")) {
				appCtrlAppsInterface = AppCtrlApplicationFactory.getStoreAppObj();
			}
			// An empty or absent customGroupID leaves cgId null; a non-numeric value throws here
			// and fails the view.
			if (customGroupID != null && !customGroupID.equalsIgnoreCase("")) {
				cgId = Long.parseLong(customGroupID);
			}
			// Every branch below joins against this derived table by its own table name, and COUNT
			// is read from it at the end.
			DerivedTable resourceAppTable = appCtrlAppsInterface.getDerivedResListForRequestedApp(cgId, customerId, requestType, viewName);
			if (viewName.equals("RequestedProducts")) {
				Criteria joinCriteria = new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"), Column.getColumn(resourceAppTable.getTableName(), "PRODUCT_VENDOR_ID"), 0);
				joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"), "unknown-acp", 1));
				// An absent filter or "all" adds no vendor check. A value equal to the
				// CERTIFIED_VENDOR string selects certified rows, and any other value selects
				// uncertified rows.
				if (isVerified != null && !isVerified.equalsIgnoreCase("all")) {
					if (isVerified.equals(AppCtrlConstants.CERTIFIED_VENDOR.toString())) {
						joinCriteria = joinCriteria.and(new Criteria(Column.getColumn(resourceAppTable.getTableName(), "IS_VERIFIED"), AppCtrlConstants.CERTIFIED_VENDOR, 0));
					} else {
						joinCriteria = joinCriteria.and(new Criteria(Column.getColumn(resourceAppTable.getTableName(), "IS_VERIFIED"), AppCtrlConstants.UNCERTIFIED_VENDOR, 0));
					}
				}
				// The verified filter sits inside the join condition, not in the query's WHERE
				// criteria.
				selectQuery.addJoin(new Join(Table.getTable("ACPProductVendorRel"), resourceAppTable, joinCriteria, 2));
				selectQuery.addSelectColumn(Column.getColumn(resourceAppTable.getTableName(), "IS_VERIFIED", "IS_VERIFIED"));
			} else if (viewName.equals("RequestedExecutables")) {
				Criteria joinCriteria = new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), Column.getColumn("ACPProductDetails", "PRODUCT_ID"), 0);
				joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"), "unknown-acp", 0));
				// Links each executable-vendor row to its hash row, and also requires that hash
				// row's IS_VERIFIED to equal 1.
				Criteria verifiedCriteria = new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), 0).and(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), 1, 0);
				// Joins form a chain starting at ACPExeProductVendorRel: derived table, hash
				// verification, product-vendor, product details, then vendor details. Each later
				// join names a table brought in by an earlier one.
				selectQuery.addJoin(new Join(Table.getTable("ACPExeProductVendorRel"), resourceAppTable, new String[] { "EXE_PRODUCT_VENDOR_ID" }, new String[] { "EXE_PRODUCT_VENDOR_ID" }, 2));
				selectQuery.addJoin(new Join(Table.getTable("ACPExeProductVendorRel"), Table.getTable("ACPHashExeProductVendorRel"), verifiedCriteria, 2));
				selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel", new String[] { "PRODUCT_VENDOR_ID" }, new String[] { "PRODUCT_VENDOR_ID" }, 2));
				selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPProductDetails", joinCriteria, 2));
				selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails", new String[] { "VENDOR_ID" }, new String[] { "VENDOR_ID" }, 2));
				// Vendor columns are added before the group-by is built, so they become grouping
				// keys.
				selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_ID", "ACPVendorDetails.VENDOR_ID"));
				selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_NAME", "ACPVendorDetails.VENDOR_NAME"));
			} else if (viewName.equals("RequestedFileHash")) {
				Criteria joinCriteria = new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), Column.getColumn("ACPProductDetails", "PRODUCT_ID"), 0);
				joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"), "unknown-acp", 0));
				Criteria hashCriteria = new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), 0);
				// Unlike the executables view, this IS_VERIFIED condition uses comparator 1 rather
				// than 0.
				hashCriteria = hashCriteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), 1, 1));
				// Chain for file hashes: derived table, then hash-to-executable relation,
				// executable-vendor relation, product-vendor relation, executable details and
				// product details.
				selectQuery.addJoin(new Join(Table.getTable("ACPFileHashDetails"), resourceAppTable, new String[] { "FILE_HASH_ID" }, new String[] { "FILE_HASH_ID" }, 2));
				selectQuery.addJoin(new Join("ACPFileHashDetails", "ACPHashExeProductVendorRel", new String[] { "FILE_HASH_ID" }, new String[] { "FILE_HASH_ID" }, 2));
				selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPExeProductVendorRel", hashCriteria, 2));
				selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel", new String[] { "PRODUCT_VENDOR_ID" }, new String[] { "PRODUCT_VENDOR_ID" }, 2));
				selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPExecutableDetails", new String[] { "EXECUTABLE_ID" }, new String[] { "EXECUTABLE_ID" }, 2));
				selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPProductDetails", joinCriteria, 2));
			} else if (viewName.equals("RequestedStoreApps")) {
				selectQuery.addJoin(new Join(Table.getTable("StoreAppRepo"), resourceAppTable, new String[] { "STOREAPP_ID" }, new String[] { "STOREAPP_ID" }, 2));
			}

			// The highest COUNT per group is used because the query is grouped on every other
			// selected column.
			Column countCol = Column.getColumn(resourceAppTable.getTableName(), "COUNT").maximum();

			countCol.setColumnAlias("COUNT");

			// The group-by copies the select columns as they stand at this point. countCol is
			// added only afterwards, so the aggregate is never itself a grouping key.
			selectQuery.setGroupByClause(new GroupByClause(selectQuery.getSelectColumns()));
			selectQuery.addSelectColumn(countCol);
			
			// The unknown-search criteria run after grouping is set up.
			AppCtrlWebClientUtil.setCriteriaForUnknownSearch(selectQuery, viewCtx);
		} catch (Exception ex) {
			AppCtrlLogUtil.addLog(logger, Level.WARNING, "{0} : setCriteria : Exception occurred while setting criteria for view : {1}", new Object[] { sourceClass, viewName }, ex);
			throw new RuntimeException(ex);
		}
		super.setCriteria(selectQuery, viewCtx);
	}

	@Override
	public void setSortColumn(SelectQuery query, ViewContext viewCtx) throws Exception {
		super.setSortColumn(query, viewCtx);
		try {
			List<SortColumn> sortCols = query.getSortColumns();
			HttpServletRequest request = viewCtx.getRequest();
			String sortOrder = request.getParameter("_SO");
			String sortColName = request.getParameter("_SB");
			// A request sort is honoured only when no sort exists yet and both _SO and _SB are
			// present. Otherwise the else branch adds a descending COUNT sort, even on top of sort
			// columns already present.
			if (sortCols.isEmpty() && sortOrder != null && sortColName != null) {

				Boolean isAsc = false;
				// Only the exact value "A" gives ascending order, so "D", "a" or any other value
				// sorts descending.
				if (sortOrder.equals("A")) {
					isAsc = true;
				}
				Column sortCol = null;

				if (sortOrder != null && sortColName != null && sortColName.equals("COUNT")) {
					// COUNT is the only request sort handled here; any other _SB value leaves the
					// query unsorted by this method.
					sortCol = new Column("ResourceApplicationList", "COUNT", "COUNT").maximum();
				}
				if (sortCol != null) {
					query.addSortColumn(new SortColumn(sortCol, isAsc.booleanValue()));
				}

			} else {
				Column sortCol = new Column("ResourceApplicationList", "COUNT", "COUNT").maximum();
				query.addSortColumn(new SortColumn(sortCol, false));
			}
		} catch (Exception e) {
			// Failures are logged and swallowed, so the view still renders with whatever sorting
			// was applied before the error.
			AppCtrlLogUtil.addLog(logger, Level.WARNING, "{0} : setSortColumn : Exception occurred while setting sort column for view : {1}", new Object[] { sourceClass, viewCtx.getUniqueId() }, e);
		}
	}
}
