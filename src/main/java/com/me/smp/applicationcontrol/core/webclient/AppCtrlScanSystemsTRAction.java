/*
 * Builds the scan-systems view query from request filters. setCriteria restricts computers by
 * managed status, platform, macOS version, app-control policy coverage, scan status and customer,
 * then applies the login's role-based scoping. It then joins two derived tables that add
 * per-computer app-group and associated-policy counts. setSortColumn orders by the app-group count
 * on request, or by computer name by default. Any error in building criteria is logged and
 * rethrown as RuntimeException.
 */
package com.me.smp.applicationcontrol.core.webclient;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.util.AppCtrlDBUtil;
import com.me.smp.common.dataprovider.RBCAQueryProvider;

import java.util.List;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class AppCtrlScanSystemsTRAction extends DCViewRetrieverAction {
    private static final String SOURCE_CLASS = "AppCtrlScanSystemsTRAction";
    private static final Logger LOGGER = Logger.getLogger("WebClientLogger");
    
    @Override
    public void setCriteria(SelectQuery selectQuery, final ViewContext viewCtx) {
        final String sourceMethod = "setCriteria";
        final HttpServletRequest request = viewCtx.getRequest();
        final String viewName = viewCtx.getUniqueId();
        Criteria criteria = null;
        final String policyStatus = request.getParameter("policyStatusFilter");
        final String scanStatus = request.getParameter("scanStatusFilter");
        final String platformID = request.getParameter("platformFilter");
        SyMLogger.info(LOGGER, SOURCE_CLASS, sourceMethod, "Entered into " + SOURCE_CLASS + "." + sourceMethod + "() for the viewName: " + viewName);
        try {
            final AppCtrlDBUtil appCtrlDBUtil = new AppCtrlDBUtil();
            final Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            final Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            // 61 is the managed status of a managed computer
            criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0);
            // A non-numeric platformFilter throws NumberFormatException at parseLong, and the
            // catch logs and rethrows it. A null or "all" value limits results to the supported
            // platform list instead.
            if (platformID != null && !platformID.equals("all")) {
                criteria = criteria.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), Long.valueOf(Long.parseLong(platformID)), 0));
            }
            else {
                criteria = criteria.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS, 8));
            }
            // Added regardless of filters, so every result must also pass the macOS version
            // criteria from AppCtrlDBUtil.
            criteria = criteria.and(appCtrlDBUtil.getMacOsVersionCriteria());
            
            // When the policy-managed subquery exists, it is given an APP_CONTROL configuration
            // criterion and joined on RESOURCE_ID. "monitored" and any other non-"all" value then
            // compare the derived RESOURCE_ID with null using different comparators. When the
            // subquery is null, only "unmonitored" adds a criterion, and "monitored" adds none.
            if (policyStatus != null && !policyStatus.equalsIgnoreCase("all")) {
                final SelectQuery appCtrlManagedSysSQ = appCtrlDBUtil.getAppCtrlPolicyManagedSystemsSQ(customerID);
                if(null != appCtrlManagedSysSQ) {
                    final Criteria configCriteria = new Criteria(Column.getColumn("Configuration", "CONFIG_NAME"), "APP_CONTROL", 0);
                    appCtrlManagedSysSQ.setCriteria(configCriteria);
                    final DerivedTable cgDerivedTable = new DerivedTable("cgDerivedTable", appCtrlManagedSysSQ);
                    final Join derivedJoin = new Join(Table.getTable("ManagedComputer"), cgDerivedTable,new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 1);
                    selectQuery.addJoin(derivedJoin);
                    if (policyStatus.equals("monitored")) {
                        criteria = criteria.and(new Criteria(new Column("cgDerivedTable", "RESOURCE_ID"), null, 1));
                    }
                    else {
                        criteria = criteria.and(new Criteria(new Column("cgDerivedTable", "RESOURCE_ID"), null, 0));
                    }
                }
                else if(policyStatus.equals("unmonitored")) {
                    criteria = criteria.and(new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), null, 0));
                }
            }

            if (scanStatus != null && !scanStatus.equalsIgnoreCase("all")) {
                // scanStatus is passed as the raw request string and is not parsed here, unlike
                // platformFilter.
                criteria = criteria.and(new Criteria(Column.getColumn("AppCtrlClientScanStatus", "SCAN_STATUS_ID"), scanStatus, 0));
            }
            
            // The customer filter closes the AND chain and the criteria are set once. RBCA scoping
            // is then applied, and its return value replaces selectQuery for the joins that
            // follow.
            selectQuery.setCriteria(criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0)));
            selectQuery = RBCAQueryProvider.getRBCAQueryUsingCG(selectQuery, loginID);
            final AppCtrlWebClientUtil appCtrlWebClientUtil = new AppCtrlWebClientUtil();
            final DerivedTable dtab = appCtrlWebClientUtil.getComputerAssociatedAppGroupTable(customerID);
            // The count columns name their tables literally as AppGroupCountTable and
            // AssociatedPolicyCountTable, so they rely on the derived tables from
            // AppCtrlWebClientUtil carrying those aliases.
            selectQuery.addJoin(new Join(Table.getTable("ManagedComputer"), dtab, new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 1));
            selectQuery.addSelectColumn(new Column("AppGroupCountTable", "COUNT", "COUNT"));
            final DerivedTable assoPolCntDerivedTable = appCtrlWebClientUtil.getAssociatedPolicyCountTable();
            selectQuery.addJoin(new Join(Table.getTable("ManagedComputer"), assoPolCntDerivedTable, new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 1));
            selectQuery.addSelectColumn(new Column("AssociatedPolicyCountTable", "ASSOCIATED_POLICY_COUNT", "ASSOCIATED_POLICY_COUNT"));
            // Distinct collapses identical result rows that the extra joins could otherwise
            // repeat.
            selectQuery.setDistinct(true);
            // The base call sits inside the try, so its failures are also logged and wrapped in
            // RuntimeException.
            super.setCriteria(selectQuery, viewCtx);
        }
        catch (final Exception ee) {
            SyMLogger.error(LOGGER, SOURCE_CLASS, sourceMethod, "Exception while setting the criteria for the viewName: " + viewName, ee);
            throw new RuntimeException(ee);
        }
    }
    
    /**
     * Only COUNT can be requested. With no base sort column and both _SO and _SB present, "A"
     * sorts it ascending and anything else descending, while any other _SB adds no sort. Otherwise
     * Resource.NAME ascending is appended. Unlike setCriteria, exceptions here are not caught and
     * propagate to the caller.
     */
    @Override
    public void setSortColumn(final SelectQuery query, final ViewContext viewCtx) throws Exception {
        super.setSortColumn(query, viewCtx);
        final List<SortColumn> sortCols = query.getSortColumns();
        final HttpServletRequest request = viewCtx.getRequest();
        final String sortOrder = request.getParameter("_SO");
        final String sortColName = request.getParameter("_SB");
        if (sortCols.isEmpty() && sortOrder != null && sortColName != null) {
            viewCtx.getUniqueId();
            Boolean isAsc = false;
            if (sortOrder.equals("A")) {
                isAsc = true;
            }
            Column sortCol = null;
            if(sortOrder != null && sortColName != null && sortColName.equals("COUNT")){
            	sortCol = new Column("AppGroupCountTable", "COUNT", "COUNT");
            }
            if (sortCol != null) {
                query.addSortColumn(new SortColumn(sortCol, isAsc));
            }
        }
        else {
            final Column sortCol2 = new Column("Resource", "NAME", "NAME");
            query.addSortColumn(new SortColumn(sortCol2, true));
        }
    }
}
