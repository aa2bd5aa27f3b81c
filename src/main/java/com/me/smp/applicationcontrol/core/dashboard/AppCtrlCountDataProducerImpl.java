/*
 * Supplies the values for the application-control status count card. getCountDataArray reads the
 * dashboard flags from graphProperties and, outside a resource dashboard, takes the current
 * customer ID and login ID. For app_ctrl_status_multi_count it appends three results in a fixed
 * order: getUnmoniteredAssets, getExpiringJitPolicyCount and getRequestCGCount. Any exception is
 * logged and the array built so far is returned, so callers may get fewer than three entries, or
 * none.
 */
package com.me.smp.applicationcontrol.core.dashboard;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.ems.framework.common.core.handler.CardCountDataProvider;
import com.me.smp.applicationcontrol.core.util.AppCtrlDashboardDataUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;

public class AppCtrlCountDataProducerImpl extends CardCountDataProvider {
    private Logger logger = Logger.getLogger(AppCtrlCountDataProducerImpl.class.getName());

    public JSONArray getCountDataArray(String cardName, Properties graphProperties) {
        JSONArray jsonArray = new JSONArray();
        try {
             Boolean isResourceDashboard = (Boolean) graphProperties.get("isResourceDashboard");
                Boolean isCardFilterApplied = (Boolean) graphProperties.get("isCardFilterApplied");
                Long resourceId = null;
                Long techId = null;
                Long custId = null;
                
                // On a resource dashboard, custId and techId stay null and are passed to the util
                // calls as null.
                if (isResourceDashboard) {
                    resourceId = (Long) graphProperties.get("resourceId");
                }else{
                    custId = CustomerInfoUtil.getInstance().getCustomerId();
                    techId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
                }
        // Any other card name returns an empty array.
        if (cardName.equals("app_ctrl_status_multi_count")) {
            AppCtrlDashboardDataUtil appCtrlDashboardDataUtil = new AppCtrlDashboardDataUtil();
            jsonArray.add(appCtrlDashboardDataUtil.getUnmoniteredAssets(custId,techId));
            jsonArray.add(appCtrlDashboardDataUtil.getExpiringJitPolicyCount(custId,techId));
            jsonArray.add(appCtrlDashboardDataUtil.getRequestCGCount(custId,techId));
        }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while fetching the count cards for application control. Card Name:" + cardName + ". Exception::", ex);
        }
        return jsonArray;
    }
}
