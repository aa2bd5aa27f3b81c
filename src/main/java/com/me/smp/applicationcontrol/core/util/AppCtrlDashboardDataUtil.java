/*
 * Builds the data behind application-control dashboard widgets: each public method fetches a count
 * or summary through a database or helper utility and wraps it in a JSON object, JSON array or map
 * with localized display text and in-app navigation links. The methods are independent of each
 * other and share only the AppCtrlDBUtil instance held per object. Failures are logged rather than
 * thrown. The JSON-object methods then return whatever had been filled so far, while the array and
 * map methods return null, so callers must handle both shapes.
 */
package com.me.smp.applicationcontrol.core.util;

import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.me.smp.applicationcontrol.api.v1.model.AppProductBean;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class AppCtrlDashboardDataUtil {

    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
    private static String sourceClass = AppCtrlDashboardDataUtil.class.getName();
    /**
     * Shared query helper for the methods that go through it; each instance of this class creates
     * its own.
     */
    AppCtrlDBUtil appCtrlDBUtil = new AppCtrlDBUtil();
    /**
     * Returns a card with count, actionLink and displayKey. linkText and link, which point at
     * policy creation, are added only when techID holds the AppCtrl_Admin role. Because the count
     * lookup runs before any put, a failure there returns an empty object.
     */
    public JSONObject getUnmoniteredAssets(Long custID,Long techID){
        String sourceMethod = "getUnmoniteredAssets";
        JSONObject resultObj = new JSONObject();
        try {
            Integer count = appCtrlDBUtil.getUnmonitoredAssets(custID, techID);
            String link = "#/uems/appcontrol/systemsview?policyStatusFilter=unmonitored";
            String displayKey = I18N.getMsg("smp.appctrl.dashboard.unmonitored_assets", new Object[0]);
            resultObj.put("count",count);
            resultObj.put("actionLink",link);
            resultObj.put("displayKey",displayKey);
            if(DCCoreUserHandler.isUserInRole(techID, "AppCtrl_Admin")){
                resultObj.put("linkText",I18N.getMsg("smp.appctrl.dashboard.appgroup_action", new Object[0]));
                resultObj.put("link","#/uems/appcontrol/deployment/policy/create");
            }
        }
        catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, sourceClass + " : " + sourceMethod +
                    "Exception while setting the unique executable violations count for dashboard", ex);
        }
        return resultObj;
    }

    /**
     * Produces one row per product for a top-applications chart, shaped [productName,
     * resourceCount, null, percentage]. isVerified selects the verified or unverified product set,
     * so the ALL_PRODUCTS starting value is always replaced by one of the two branches.
     */
    public JSONArray getTopApplicationOverNetwork(Long custId,Long techId,Boolean isVerified){
        String sourceMethod = "getViolationTrendsCount";
        JSONArray resultArray = new JSONArray();
        try {
            Integer totalResCount = appCtrlDBUtil.getAcpManagedComputerCount(custId,techId);
            Integer productType = AppCtrlConstants.ALL_PRODUCTS;
            // isVerified is unboxed here, so a null argument throws and ends in the null return
            // from the catch block.
            if(isVerified){
                productType = AppCtrlConstants.VERIFIED_PRODUCTS;
            }else{
                productType = AppCtrlConstants.UNVERIFIED_PRODUCTS;
            }
            Set<AppProductBean> products = appCtrlDBUtil.getProductRepoData(techId,productType,Boolean.TRUE,custId);
            if(products != null){
                Iterator iterator = products.iterator();
                while(iterator.hasNext()){
                    AppProductBean product = (AppProductBean) iterator.next();
                    Integer resourceCount = product.getResourceCount();
                    String prodName = product.getProductName();
                    JSONArray jsonArray = new JSONArray();
                    jsonArray.add(0,prodName);
                    // Float share of managed computers running the product, e.g. 15 of 60 gives
                    // 15/60*100 = 25.0. With a total of 0, float division yields Infinity or NaN
                    // instead of throwing.
                    Float percentage = (Float.parseFloat(resourceCount.toString())/Float.parseFloat(totalResCount.toString()))*100;
                    jsonArray.add(1,resourceCount);
                    // Index 2 is kept as an explicit null so the percentage lands at index 3.
                    jsonArray.add(2,null);
                    jsonArray.add(3,percentage);
                    resultArray.add(jsonArray);
                }
            }
        }
        catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, sourceClass + " : " + sourceMethod +
                    "Exception while Top Application count", ex);
            // On failure callers receive null rather than a partial list, while an empty array
            // means no products were found.
            resultArray = null;
        }
        return resultArray;
    }

    /**
     * Returns custom-group counts per flexibility level under the keys high, medium and low.
     * getOrDefault fills 0 for levels missing from the summary, so a summary holding only
     * {HIGH_FLEXIBILITY: 2} gives high=2, medium=0, low=0.
     */
    public HashMap<String, Long> getCGPolicyDeploymentSummary(Long customerID) {
        String sourceMethod = "getCGPolicyDeploymentSummary";
        HashMap<String, Long> graphData = new HashMap<String, Long>();
        Long unAssociatedCG = 0l;
        Long highFlexCG = 0l;
        Long mediumFlexCG = 0l;
        Long lowFlexCG = 0l;
        try {
            HashMap<Integer, Integer> associatedCGSummary = appCtrlDBUtil.getAssociatedCustomGroupSummary(customerID);

            if (associatedCGSummary.size() > 0) {
                // Summary values are Integer, and they are widened to Long through their string
                // form.
                highFlexCG = Long.parseLong(associatedCGSummary.getOrDefault(AppCtrlConstants.HIGH_FLEXIBILITY, 0).toString());
                mediumFlexCG = Long.parseLong(associatedCGSummary.getOrDefault(AppCtrlConstants.MEDIUM_FLEXIBILITY, 0).toString());
                lowFlexCG = Long.parseLong(associatedCGSummary.getOrDefault(AppCtrlConstants.LOW_FLEXIBILITY, 0).toString());
            }
            
            graphData.put("high", highFlexCG);
            graphData.put("medium", mediumFlexCG);
            graphData.put("low", lowFlexCG);
        }
        catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, sourceClass + " : " + sourceMethod +
                    "Exception while fetching the hashmap entries for CF Deployment Summary", ex);
            graphData = null;
        }
        
        // Null stands both for a failed lookup and for nothing to plot, such as an empty summary
        // where all counts stay 0.
        if(graphData != null &&
                (graphData.isEmpty() ||
                (
                        unAssociatedCG == 0 && highFlexCG == 0 && mediumFlexCG == 0 && lowFlexCG == 0
                )
                )){
            graphData = null;
        }
        return graphData;
    }
    
    /**
     * Card for temporary-access policies expiring today, with its count taken from
     * AppCtrlTemporaryAccessUtil. Unlike the unmonitored-assets card, linkText and link are added
     * for every user, and link is built from the same filter string as actionLink.
     */
    public JSONObject getExpiringJitPolicyCount(Long custID,Long techID){
        String sourceMethod = "getExpiringJitPolicyCount";
        JSONObject resultObj = new JSONObject();
        try {
            String link = "#/uems/appcontrol/deployment/tempaccess?tempAccessExpiryFilter="+AppCtrlConstants.TA_EXPIRING_TODAY + "&tempAccessFilter=" + 6;
            AppCtrlTemporaryAccessUtil appCtrlTemporaryAccessUtil = new AppCtrlTemporaryAccessUtil();
            Integer count = appCtrlTemporaryAccessUtil.getExpiringJitPolicyCount(custID,techID);
            String displayKey = I18N.getMsg("acp.jit.policy.expiration", new Object[0]);
            resultObj.put("count",count);
            resultObj.put("actionLink",link);
            resultObj.put("displayKey",displayKey);
            resultObj.put("linkText",I18N.getMsg("acp.jit.show.expiring.policies", new Object[0]));
            resultObj.put("link","#/uems/appcontrol/deployment/tempaccess?tempAccessExpiryFilter="+AppCtrlConstants.TA_EXPIRING_TODAY + "&tempAccessFilter=" + 6);
            
            
        }
        catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, sourceClass + " : " + sourceMethod +
                    "Exception while getting expiring JIT count for dashboard", ex);
        }
        return resultObj;
    }
    
    /**
     * The count is the size of the custom-group collection that has request applications. If that
     * lookup throws, the card is returned empty.
     */
    public JSONObject getRequestCGCount(Long customerID,Long techID){
        String sourceMethod = "getRequestCGCount";
        JSONObject resultObj = new JSONObject();
        try{
            AppCtrlReqDBUtil reqDBUtil = new AppCtrlReqDBUtil();
            Integer count = reqDBUtil.getCGWithRequestApplications(customerID,techID).size();
            String link = "#/uems/appcontrol/deployment/policy?cgWithApplication=request";
            String displayKey = I18N.getMsg("smp.appctrl.cg.request_app", new Object[0]);
            resultObj.put("count",count);
            resultObj.put("actionLink",link);
            resultObj.put("displayKey",displayKey);
            resultObj.put("linkText",I18N.getMsg("smp.appctrl.view.custom_group", new Object[0]));
            resultObj.put("link","#/uems/appcontrol/deployment/policy?cgWithApplication=request");
        }
        catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, sourceClass + " : " + sourceMethod +
                    "Exception while getting the CG count containing request Apps", ex);
        }
        return resultObj;
    }
}
