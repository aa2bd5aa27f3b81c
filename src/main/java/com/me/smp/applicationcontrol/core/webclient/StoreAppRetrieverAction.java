/*
 * Builds the query behind a store-app view. Store apps of the current customer are joined through
 * the per-resource app list to managed computers. The query is then passed to the security
 * provider, the view's usage is recorded, and the parent class sets its own criteria.
 */
package com.me.smp.applicationcontrol.core.webclient;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.util.AppCtrlLogUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlParamUtil;
import com.me.smp.common.dataprovider.SecurityComputerQueryProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

public class StoreAppRetrieverAction extends DCViewRetrieverAction {

	private static Logger logger = Logger.getLogger("WebClientLogger");
    private static String sourceClass = StoreAppRetrieverAction.class.getName();
    
    @Override
    public void setCriteria(SelectQuery selectQuery, final ViewContext viewCtx) {
    	
    	String viewName = viewCtx.getUniqueId();

        // The customer filter is set before the try block, so it is on the query even when the
        // joins or later steps fail.
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        
        Criteria customerCriteria = new Criteria(Column.getColumn("StoreAppRepo", "CUSTOMER_ID"), customerId, 0);
        selectQuery.setCriteria(customerCriteria);
        
        try {
        	selectQuery.addJoin(new Join("StoreAppRepo", "ResourceStoreAppList", new String[]{"STOREAPP_ID"}, new String[]{"STOREAPP_ID"}, 2));
        	selectQuery.addJoin(new Join("ResourceStoreAppList", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        	
        	// The returned query is assigned back, and that query is the one handed to the parent
        	// at the end.
        	selectQuery = SecurityComputerQueryProvider.getSecurityManagedComputerQuery(selectQuery, AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORM);
        	
            AppCtrlParamUtil.invokeACPReportUsageUpdation(viewName);

        } catch (Exception ex) {
            // Failures are logged with the view name and not rethrown, so the parent's setCriteria
            // still runs afterwards.
            AppCtrlLogUtil.addLog(logger, Level.WARNING, "{0} : setCriteria : Exception occurred while setting criteria for view : {1}", new Object[]{sourceClass, viewName}, ex);
        }
        
    	super.setCriteria(selectQuery, viewCtx);
    }
}
