/*
 * Adds joins and filters for a child-process report view to a query whose select columns are set
 * up before this method runs. The executable hash table is joined to the resource executable list
 * twice: once under the base names and once under Child aliases. Both copies must sit on the same
 * managed computer with status 61, for the current customer. The query is grouped by its existing
 * select columns and passed through the security computer query. Errors are logged, and the parent
 * setCriteria still runs afterwards.
 */
package com.me.smp.applicationcontrol.core.webclient;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.util.AppCtrlLogUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlParamUtil;
import com.me.smp.common.dataprovider.SecurityComputerQueryProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AppCtrlChildProcessTRAction extends com.adventnet.sym.webclient.common.DCViewRetrieverAction {
    private static Logger logger = Logger.getLogger("WebClientLogger");
    private static String sourceClass = AppCtrlChildProcessTRAction.class.getName();

	@Override
	public void setCriteria (SelectQuery selectQuery, ViewContext viewCtx) {

        String viewName = viewCtx.getUniqueId();
        // The customer id is read outside the try block, so a failure here is not caught below.
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();

        try{
            Criteria managedCompTableJoinCriteria = new Criteria(Column.getColumn("ACPResourceExecutableList", "RESOURCE_ID"), Column.getColumn("ManagedComputer", "RESOURCE_ID"), QueryConstants.EQUAL);
            // This join condition links both the base and the Child executable lists to the same
            // ManagedComputer row and also carries the customer filter, so only pairs found on one
            // computer are kept.
            managedCompTableJoinCriteria = managedCompTableJoinCriteria.and(new Criteria(Column.getColumn("ChildACPResourceExecutableList", "RESOURCE_ID"), Column.getColumn("ManagedComputer", "RESOURCE_ID"), QueryConstants.EQUAL));
            managedCompTableJoinCriteria = managedCompTableJoinCriteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL));//NO I18N
            managedCompTableJoinCriteria = managedCompTableJoinCriteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));//NO I18N

            selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPResourceExecutableList", new String[]{"HASH_EXE_PROD_VENDOR_ID"}, new String[]{"HASH_EXE_PROD_VENDOR_ID"}, Join.INNER_JOIN)); //NO I18N
            // Aliases let the same two tables join a second time without clashing with the base
            // names used in the line above.
            selectQuery.addJoin(new Join(Table.getTable("ACPHashExeProductVendorRel", "ChildHashExeProductVendorRel"), Table.getTable("ACPResourceExecutableList", "ChildACPResourceExecutableList"), new String[]{"HASH_EXE_PROD_VENDOR_ID"}, new String[]{"HASH_EXE_PROD_VENDOR_ID"}, Join.INNER_JOIN)); //NO I18N
            selectQuery.addJoin(new Join("ACPResourceExecutableList", "ManagedComputer", managedCompTableJoinCriteria, Join.INNER_JOIN));//NO I18N
            // Grouping covers the select columns present at this point, which collapses rows that
            // repeat across joined executables.
            selectQuery.setGroupByClause(new GroupByClause(selectQuery.getSelectColumns()));
            selectQuery = SecurityComputerQueryProvider.getSecurityManagedComputerQuery(selectQuery, AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORM);
            AppCtrlParamUtil.invokeACPReportUsageUpdation(viewName);
        }catch(Exception ex){
            AppCtrlLogUtil.addLog(logger, Level.WARNING, "{0} : setCriteria : Exception occurred while setting criteria for view : {1}", new Object[]{sourceClass, viewName}, ex);
        }
		// This sits outside the try block, so the parent runs even after a failure, using the
		// query as far as it was built.
		super.setCriteria(selectQuery,viewCtx);
	}
}
