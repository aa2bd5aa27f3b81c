/*
 * Builds the query behind the privilege-escalation application views: privilege-escalated events
 * are joined through the executable, product and vendor tables to managed computers and resources,
 * then grouped per product-vendor pairing with a count of distinct computers. setCriteria adds the
 * joins, columns, grouping and a customer filter, passes the query to the security provider and
 * the unknown-search helper, and then calls the parent class. setSortColumn runs the parent's sort
 * step first, then adds a sort from the _SO and _SB request parameters or a default sort by
 * product name. Products cached as unknown for the current customer are left out.
 */
package com.me.smp.applicationcontrol.core.webclient;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.util.AppCtrlLogUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlParamUtil;
import com.me.smp.common.dataprovider.SecurityComputerQueryProvider;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class PrivilegeAppRetrieverAction extends DCViewRetrieverAction {

    private static final String SOURCE_CLASS = "PrivilegeAppRetrieverAction"; //No I18N
    private static final Logger LOGGER = Logger.getLogger("WebClientLogger"); //No I18N

    @Override
    public void setCriteria(SelectQuery selectQuery, final ViewContext viewCtx) {

        String viewName = viewCtx.getUniqueId();

        try {

            // Only the top view skips the usage update, and it gets a fixed range of ten rows in
            // place of normal paging.
            if (viewName.equalsIgnoreCase("TopPrivilegeApplicationDetails")) {
                selectQuery.setRange(new Range(0, 10));
            } else {
                AppCtrlParamUtil.invokeACPReportUsageUpdation(viewName);
            }

            // This one customer ID scopes both the unknown-app cache lookup and the final Resource
            // filter, so both work on the same customer.
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();

            // An event joins only when its executable mapping matches and its type is privilege
            // escalation, so other event types never reach the counts.
            Criteria eventTypeJoinCriteria = new Criteria(Column.getColumn("ACPEventReport", "RESOURCE_EXE_MAP_ID"), Column.getColumn("ACPResourceExecutableList", "RESOURCE_EXE_MAP_ID"), 0);
            eventTypeJoinCriteria = eventTypeJoinCriteria.and(new Criteria(Column.getColumn("ACPEventReport", "EVENT_TYPE_ID"), AppCtrlConstants.APPLICATION_PRIVILEGE_ESCALATED, 0));

            // A computer joins only in the managed status given here, so computers in any other
            // status drop out of the count.
            Criteria managedStatusJoinCriteria = new Criteria(Column.getColumn("ACPResourceExecutableList", "RESOURCE_ID"), Column.getColumn("ManagedComputer", "RESOURCE_ID"), 0);
            managedStatusJoinCriteria = managedStatusJoinCriteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, 0));

            // The PRODUCT_ID entry of this cached map becomes the value of the product join's
            // exclusion criterion below.
            HashMap unknownAppIDs = new AppCtrlParamUtil().getUnknownAppIDsFromCache(1, customerID);
            Criteria unknownProductJoinCriteria = new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), Column.getColumn("ACPProductDetails", "PRODUCT_ID"), 0);

            // leave out products cached as unknown
            unknownProductJoinCriteria = unknownProductJoinCriteria.and(new Criteria(new Column("ACPProductDetails", "PRODUCT_ID"), unknownAppIDs.get("PRODUCT_ID"), 1));

            selectQuery.addJoin(new Join("ACPEventReport", "ACPResourceExecutableList", eventTypeJoinCriteria, 2));
            selectQuery.addJoin(new Join("ACPResourceExecutableList", "ACPHashExeProductVendorRel", new String[]{"HASH_EXE_PROD_VENDOR_ID"}, new String[]{"HASH_EXE_PROD_VENDOR_ID"}, 2));
            selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPExeProductVendorRel", new String[]{"EXE_PRODUCT_VENDOR_ID"}, new String[]{"EXE_PRODUCT_VENDOR_ID"}, 2));
            selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel", new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, 2));
            selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPProductDetails", unknownProductJoinCriteria, 2));
            selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails", new String[]{"VENDOR_ID"}, new String[]{"VENDOR_ID"}, 2));
            selectQuery.addJoin(new Join("ACPResourceExecutableList", "ManagedComputer", managedStatusJoinCriteria, 2));
            selectQuery.addJoin(new Join("ACPResourceExecutableList", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));

            // These four columns become the grouping key, so each row is one product-vendor
            // pairing with its verification flag. The aliases match the _SB values that
            // setSortColumn accepts.
            selectQuery.addSelectColumn(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ACPProductDetails", "PRODUCT_NAME", "ACPProductDetails.PRODUCT_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_NAME", "ACPVendorDetails.VENDOR_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED", "IS_VERIFIED"));

            // Counting distinct RESOURCE_IDs makes a computer add one per product, however many
            // escalation events it has: three events on two computers give COUNT 2.
            Column resourceCountColumn = Column.getColumn("ManagedComputer", "RESOURCE_ID").distinct().count();

            resourceCountColumn.setColumnAlias("COUNT");

            // The group-by is built from the select list before the count column is added, which
            // keeps the aggregate out of the grouping. Swapping these two lines would put COUNT
            // into the group-by.
            selectQuery.setGroupByClause(new GroupByClause(selectQuery.getSelectColumns()));
            selectQuery.addSelectColumn(resourceCountColumn);

            selectQuery.setCriteria(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0));

            // The returned query is assigned back, so the unknown-search step and the parent class
            // both work on the query the security provider returns.
            selectQuery = SecurityComputerQueryProvider.getSecurityManagedComputerQuery(selectQuery, AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORM);

            AppCtrlWebClientUtil.setCriteriaForUnknownSearch(selectQuery, viewCtx);
        } catch (Exception ex) {
            // setCriteria declares no checked exceptions, so the error is logged with the view
            // name and then wrapped as an unchecked exception.
            AppCtrlLogUtil.addLog(LOGGER, Level.WARNING, "{0} : setCriteria : Exception occurred while setting criteria for view : {1}", new Object[]{SOURCE_CLASS, viewName}, ex);
            throw new RuntimeException(ex);
        }

        // This runs only when the block above completes. A failure there is rethrown, so the
        // view never runs with a partly built query.
        super.setCriteria(selectQuery, viewCtx);
    }

    @Override
    public void setSortColumn(SelectQuery query, ViewContext viewCtx) throws Exception {
        // The parent sets any sort first, and the block below only reads what it left.
        super.setSortColumn(query, viewCtx);
        try {
            List<SortColumn> sortCols = query.getSortColumns();
            HttpServletRequest request = viewCtx.getRequest();
            String sortOrder = request.getParameter("_SO"); // NO I18N
            String sortColName = request.getParameter("_SB"); // NO I18N
            // A request sort is used only when the parent added none and both _SO and _SB are
            // present. For example, _SO=D with _SB=COUNT gives a descending sort on the distinct
            // computer count. Any _SO other than A means descending.
            if (sortCols.isEmpty() && ((sortOrder != null) && (sortColName != null))) {
                Boolean isAsc = false;
                if (sortOrder.equals("A")) { // NO I18N
                    isAsc = true;
                }
                Column sortCol = null;
                if (sortColName.equals("ACPProductDetails.PRODUCT_NAME")) {
                    sortCol = Column.getColumn("ACPProductDetails", "PRODUCT_NAME");
                } else if (sortColName.equals("ACPVendorDetails.VENDOR_NAME")) {
                    sortCol = Column.getColumn("ACPVendorDetails", "VENDOR_NAME");
                } else if (sortColName.equals("IS_VERIFIED")) {
                    sortCol = Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED");
                } else if (sortColName.equals("COUNT")) {
                    // COUNT is an aggregate alias, so the same distinct-count expression is built
                    // again to sort on.
                    sortCol = Column.getColumn("ManagedComputer", "RESOURCE_ID", "COUNT").distinct().count();
                }
                // An _SB value not in the list above adds no sort at all, not even the
                // product-name default.
                if(sortCol != null){
                    query.addSortColumn(new SortColumn(sortCol, isAsc));
                }
            } else {
                // This branch runs when the parent already set sort columns or a parameter is
                // missing. Product name ascending is then added after any sort already present.
                query.addSortColumn(new SortColumn(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"), true));
            }
        } catch (Exception e) {
            // Failures are logged and not rethrown, so the view still runs with whatever sort
            // columns were set before the error.
            AppCtrlLogUtil.addLog(LOGGER, Level.WARNING, "{0} : setSortColumn : Exception occurred while setting sort column for view : {1}", new Object[]{SOURCE_CLASS, viewCtx.getUniqueId()}, e);
        }
    }
}
