/*
 * Builds the query for the view listing the custom groups tied to one application group, then
 * narrows it to what the logged-in user may see. For the AppGroupSpecificCGs view it adds the name
 * of the user who created each policy. It limits rows to the current customer and to the
 * appGroupID request parameter, and sorts by resource name. Other views get no criteria or joins
 * here, but still pass through the role-based rewrite before reaching the parent.
 */
package com.me.smp.applicationcontrol.core.webclient;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.common.dataprovider.RBCAQueryProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class AppCtrlAGSummaryRetrieverAction extends DCViewRetrieverAction {
    private Logger logger = Logger.getLogger("AppCtrlLogger");

    @Override
    public void setCriteria(SelectQuery selectQuery, final ViewContext viewCtx) {
    	try {
    		final String viewName = viewCtx.getUniqueId();
	        final Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
	        final HttpServletRequest request = viewCtx.getRequest();
	        request.getParameter("eventTypeID");
	        Criteria criteria =null;
	        final String appGroupIDStr = request.getParameter("appGroupID");
	        if (viewName.equals("AppGroupSpecificCGs")) {
	            // Joins AaaUser under the alias "createduser" so its FIRST_NAME can be selected as
	            // CREATED_USER without clashing with other AaaUser joins.
	            selectQuery.addJoin(new Join("Policy", "AaaUser", new String[]{"CREATED_BY"}, new String[]{"USER_ID"}, "Policy", "createduser", 2));
	            selectQuery.addSelectColumn(Column.getColumn("createduser", "FIRST_NAME", "CREATED_USER"));
	            criteria = new Criteria(new Column("Resource", "CUSTOMER_ID"), customerId, 0);
                selectQuery.addJoin(new Join("Policy", "ApplicationPolicyToGroupRel", new String[] { "POLICY_ID" }, new String[] { "APP_POLICY_ID" }, 2));
                // The appGroupID parameter is compared as the raw request string.
                criteria = criteria.and(new Criteria(Column.getColumn("ApplicationPolicyToGroupRel", "APP_GROUP_ID"), appGroupIDStr, 0));
	            selectQuery.addSortColumn(new SortColumn(Column.getColumn("Resource", "NAME"), true));
	        }
	        // Criteria are set only for AppGroupSpecificCGs, so other views keep whatever criteria
	        // the query already had.
	        if (criteria != null) {
	            selectQuery.setCriteria(criteria);
	        }
	        // The query returned by the role-based provider replaces the local reference, and that
	        // returned query is what super.setCriteria receives.
	        selectQuery = RBCAQueryProvider.getRBCGQueryUsingCG(selectQuery, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID());
    	}
    	catch(final Exception ex) {

            // The exception is logged and swallowed. super.setCriteria still runs, with the query
            // as it stood when the failure happened.
            this.logger.log(Level.WARNING, "AppCtrlSummaryRetrieverAction : setCriteria : Exception occurred while setting criteria for View:", ex);
        }
        super.setCriteria(selectQuery, viewCtx);
    }
}
