/*
 * Decides whether the row-selection checkbox column is shown for Application Control views, and
 * sets each row's checkbox state. canRenderColumn starts from the parent's answer and can only
 * narrow it by view, role and export mode. The one exception is DiscoveryAndRemediation, where the
 * answer is computed from scratch. renderCell attaches a PAYLOAD object whose isDisabled flag
 * tells the row whether its box can be ticked.
 */
package com.me.smp.applicationcontrol.core.transformer;

import com.adventnet.client.components.table.web.CustomRowSelectionTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.smp.applicationcontrol.core.util.DiscoveryAndRemediationPolicyCacheUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class CheckboxTransformer extends CustomRowSelectionTransformer {

	@Override
	public boolean canRenderColumn(TransformerContext tableContext)
			throws Exception {
		// The parent's answer is kept unless one of the rules below overrides it.
		boolean canRenderColumn = super.canRenderColumn(tableContext);
		HttpServletRequest request = tableContext.getViewContext().getRequest();
        // The customer id is only used in the DiscoveryAndRemediation branch.
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
		ViewContext viewCtx = tableContext.getViewContext();
		String viewName = viewCtx.getUniqueId();
		String columnAlias = tableContext.getPropertyName();
		String isExport = request.getParameter("isExport");
		// In an export request the checkbox is hidden in every view, before any role check.
		if(columnAlias.equalsIgnoreCase("checkbox") && isExport != null && isExport.equalsIgnoreCase("true")) { 
			return false;
		}
		// Views in which the checkbox requires the AppCtrl_Admin role; views not listed keep the
		// parent's result.
		List<String> appctrlAdminCheckboxView = new ArrayList<>(Arrays.asList("UnmanagedProducts", "UnmanagedExecutables", "UnmanagedStoreApps", "UnmanagedFileHash", "RequestedProducts", "RequestedExecutables", "RequestedExecutables", "RequestedStoreApps", "CGDeployedDefaultProductDetails", "CGDeployedDefaultExecutableDetails", "CGDeployedDefaultFileHashCol" , "CGDeployedDefaultStoreAppDetails", "ACPTemporaryAccessPolicyListView"));
		if(appctrlAdminCheckboxView.contains(viewName) && columnAlias.equalsIgnoreCase("checkbox") && !request.isUserInRole("AppCtrl_Admin")) {
			canRenderColumn = false;
		}
		if(viewName.equals("DiscoveryAndRemediation") && columnAlias.equalsIgnoreCase("checkbox")){
			// The parent's result is replaced here, so the box shows only while the automatic
			// discovery and remediation policy is not deployed for this customer.
			canRenderColumn = !new DiscoveryAndRemediationPolicyCacheUtil().isAutomaticDiscoveryAndRemediationPolicyDeployed(customerId);
			// Both AppCtrl_Admin and All_Managed_Computer are required; lacking either hides the
			// column, even if no policy is deployed.
			if(!request.isUserInRole("AppCtrl_Admin") || !request.isUserInRole("All_Managed_Computer")){
				canRenderColumn =  false;
			}
		}
		return canRenderColumn;
	}

	@Override
    public void renderCell(TransformerContext tableContext) throws Exception {
        super.renderCell(tableContext);
        HashMap<String, Object> columnProperties = tableContext.getRenderedAttributes();
        ViewContext viewCtx = tableContext.getViewContext();
        String viewName = viewCtx.getUniqueId();
        if(viewName.equals("DiscoveryAndRemediation")){
            // A null or zero count disables the row. For example, a count of 2 enables it and a
            // count of 0 disables it.
            Integer userCount = (Integer)tableContext.getAssociatedPropertyValue("LOCAL_ADMIN_USER_COUNT");
            Boolean isDisabled = true;
            if(userCount!=null && userCount>0){
                isDisabled = false;
            }
            JSONObject val = new JSONObject();
            val.put("isDisabled",isDisabled);
            columnProperties.put("PAYLOAD", val);
        }else{
            // Rows in every other view are always enabled.
            JSONObject val = new JSONObject();
            val.put("isDisabled",false);
            columnProperties.put("PAYLOAD", val);
        }
    } 

}
