/*
 * Supplies the chart data for the application control dashboard widgets. Each method reads the
 * session customer, and the login id where it is used, then picks a data utility by graph name. It
 * returns the result in one of three shapes: a name-to-count map, a list of GraphEntry slices with
 * colours and optional links, or a JSON array holding one chart object. Unrecognised names give
 * null from getGraphValues and the superclass's entries (or an empty list) from
 * getGraphColumnsWithValues. The JSON builders give an empty inner data array for unrecognised
 * names, and the dial and heat map builders always return that empty skeleton.
 */
package com.me.smp.applicationcontrol.core.dashboard;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.webclient.graphs.GraphEntry;
import com.me.devicemanagement.framework.webclient.graphs.data.GraphDataProducer;
import com.me.smp.applicationcontrol.core.util.AppCtrlDBUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlDashboardDataUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlGrayListUtil;
import com.me.smp.common.dashboard.SMPGraphUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class AppCtrlGraphDataProducerImpl extends GraphDataProducer {

    /**
     * Fills the map only for "cg_policy_summary", computed for the session customer; any other
     * name falls through the switch and null is returned.
     */
    public HashMap<String, Long> getGraphValues(String graphName, HashMap parameterMap) throws Exception {
        HashMap<String, Long> data = null;
        Long techId = null;
        Long custId = null;
        Long resourceId = null;
        custId = CustomerInfoUtil.getInstance().getCustomerId();
        techId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();

        // The value is parsed via toString, so a String or a numeric entry both work; a
        // non-numeric value throws NumberFormatException, which propagates to the caller.
        if (!parameterMap.isEmpty() && parameterMap.containsKey("resourceId")) {
            resourceId = Long.parseLong(parameterMap.get("resourceId").toString());
        }
        
        switch (graphName) {
            case "cg_policy_summary": {
                data = new AppCtrlDashboardDataUtil().getCGPolicyDeploymentSummary(custId);
                break;
            }
            
        }
        return data;
    }

    @Override
    public LinkedList<GraphEntry> getGraphColumnsWithValues(String graphName, HashMap parameterMap) throws Exception {
        // Starts from the superclass's entries, so the entries built below are appended after any
        // it supplies; a null result is replaced by an empty list so the add calls cannot fail.
        LinkedList<GraphEntry> graphEntries = super.getGraphColumnsWithValues(graphName, parameterMap);
        Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        if(graphEntries == null){
            graphEntries = new LinkedList();
        }
        // Stays -1 when no "resourceId" is passed, and that value is still handed to the rule
        // count lookup.
        Long appGroupId = -1L;
        if(parameterMap.containsKey("resourceId")){
            appGroupId = Long.parseLong(parameterMap.get("resourceId").toString());
        }
        Map<String, Long> data = null;
        SMPGraphUtil smpGraphUtil = new SMPGraphUtil();
        // Graph names are matched case-insensitively here, unlike the exact-match switches in the
        // other methods.
        if(graphName.equalsIgnoreCase("greylisted_apps"))
        {
            // Each value list carries the count at index 0 and the id placed in the policy link
            // path at index 1, e.g. ["X" -> [12, 305]] gives value 12 and link
            // ".../policy/305/summary/unmanagedapps".
            Map<String, List<Long>> greyMapData = AppCtrlGrayListUtil.getGreyProductCount(loginID, customerID);
            GraphEntry graphEntry = null;
            int i = 0;
            for(Map.Entry<String, List<Long>> entry : greyMapData.entrySet())
            {
                String prodName = entry.getKey();
                List<Long> values = entry.getValue();
                graphEntry = new GraphEntry();
                graphEntry.setName(prodName);
                graphEntry.setLabel(prodName);
                // Colours follow iteration position (0, 1, 2, ...), so which product gets which
                // colour depends on the order of the map the utility returns.
                graphEntry.setColor(smpGraphUtil.getColorFromColorMap(i++));
                graphEntry.setValue(values.get(0));
                graphEntry.setActionLink("#/uems/appcontrol/deployment/policy/"+values.get(1)+"/summary/unmanagedapps");
                graphEntries.add(graphEntry);
            }
        }
        else if(graphName.equalsIgnoreCase("PrivilegeApplicationDetails"))
        {
            data = new AppCtrlGrayListUtil().getPrivilegedAppCount(loginID, customerID);
            GraphEntry graphEntry = null;
            int i = 0;
            for(Map.Entry<String, Long> entry : data.entrySet())
            {
                String prodName = entry.getKey();
                Long resCount = entry.getValue();
                graphEntry = new GraphEntry();
                graphEntry.setName(prodName);
                graphEntry.setLabel(prodName);
                graphEntry.setColor(smpGraphUtil.getColorFromColorMap(i++));
                graphEntry.setValue(resCount);
                graphEntries.add(graphEntry);
            }
        }
        else if(graphName.equalsIgnoreCase("app_rule_usage")) {
            // Builds one entry per rule type row, so types with no rules still appear with value
            // 0.
            Long currentRuleCount = 0L;
            data = AppCtrlDBUtil.getAppRulesCount(appGroupId, customerID);
            DataObject appRuleTypesDO = new AppCtrlDBUtil().getAppRuleTypeListDO((Criteria) null);
            Iterator appRuleTypesIterator = appRuleTypesDO.getRows("ApplicationRuleTypes");
            GraphEntry graphEntry = null;
            while (appRuleTypesIterator.hasNext()) {
                Row row = (Row) appRuleTypesIterator.next();
                graphEntry = new GraphEntry();
                graphEntry.setName(row.get("APP_RULE_TYPE_NAME").toString());
                graphEntry.setLabel(row.get("APP_RULE_TYPE_NAME").toString());
                // Colour is keyed by the numeric rule type rather than by position, so a type
                // keeps its colour across groups; a non-numeric APP_RULE_TYPE would throw here.
                graphEntry.setColor(smpGraphUtil.getColorFromColorMap(Integer.parseInt(row.get("APP_RULE_TYPE").toString())));
                // Counts are keyed by the rule type as a string, e.g. counts {"1": 4} with types 1
                // and 2 give values 4 and 0.
                currentRuleCount = data.getOrDefault(row.get("APP_RULE_TYPE").toString(), 0L);
                graphEntry.setValue(currentRuleCount);
                graphEntries.add(graphEntry);
            }
        }
        return graphEntries;
    }
    
    /**
     * Produces [{"type":"bar","data":[[...]]}]; the boolean argument selects verified (true) or
     * unverified (false) products, and an unknown name leaves the inner array empty.
     */
    public JSONArray getGraphDataForHorizontalBarChart(String graphName, HashMap parameterMap) throws Exception {
        Long custId = CustomerInfoUtil.getInstance().getCustomerId();
        Long techId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        JSONArray chartDataArray = new JSONArray();
        JSONObject chartObj = new JSONObject();
        chartObj.put("type", "bar");
        JSONArray dataArray = new JSONArray();
        switch (graphName) {
            case "top_verified_products" : {
                dataArray = new AppCtrlDashboardDataUtil().getTopApplicationOverNetwork(custId,techId,true);
                break;
            }
            case "top_unverified_products": {
                dataArray = new AppCtrlDashboardDataUtil().getTopApplicationOverNetwork(custId,techId,false);
                break;
            }
            
        }
        JSONArray dataArrOuter = new JSONArray();
        dataArrOuter.add(dataArray);
        chartObj.put("data", dataArrOuter);
        chartDataArray.add(chartObj);
        return chartDataArray;
    }
    /**
     * Ignores graphName and parameterMap and always returns [{"type":"dial","data":[[]]}].
     */
    public JSONArray getGraphDataForDialMap(String graphName, HashMap parameterMap) throws Exception {
        JSONArray chartDataArray = new JSONArray();
        JSONObject chartObj = new JSONObject();
        chartObj.put("type", "dial");

        JSONArray dataArray = new JSONArray();
        
        JSONArray dataArrOuter = new JSONArray();
        dataArrOuter.add(dataArray);
        chartObj.put("data", dataArrOuter);
        chartDataArray.add(chartObj);
        return chartDataArray;
    }
    
    /**
     * Ignores its arguments and always returns [{"type":"heatmap","data":[[]]}].
     */
    public JSONArray getGraphDataForHeatMap(String graphName, HashMap parameterMap) throws Exception {
        JSONArray chartDataArray = new JSONArray();
        JSONObject chartObj = new JSONObject();
        chartObj.put("type", "heatmap");

        JSONArray dataArray = new JSONArray();
        
        JSONArray dataArrOuter = new JSONArray();
        dataArrOuter.add(dataArray);
        chartObj.put("data", dataArrOuter);
        chartDataArray.add(chartObj);
        return chartDataArray;
    }
}
