package com.me.smp.applicationcontrol.api.v1.model;

import com.adventnet.sym.server.SyMLogger;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.me.smp.applicationcontrol.core.constants.AppCtrlJSONConstants;

import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A list of application rules, optionally with the same entries grouped by vendor.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AppRuleListBean {

    private List<AppRuleBean> applicationRules;
    /**
     * Not used by fetchJSONArray; the vendor grouping is carried only as a bean property.
     */
    private List<VendorMapBean> appVendorGroupingList;

    /**
     * One JSON object per rule with its id, type and details. The details text is parsed back into
     * JSON, so the rule details appear as an object (or array), not as a quoted string. Rules with
     * no id or no details leave those keys out.
     */
    public JSONArray fetchJSONArray() {
        JSONArray rulesArray = new JSONArray();
        // A null rule list gives an empty array, never null.
        if (this.applicationRules == null) {
            return rulesArray;
        }
        // A null element throws inside the try, so it is logged and skipped like a parse failure.
        for (AppRuleBean appRuleBean : this.applicationRules) {
            try {
                JSONObject ruleObject = new JSONObject();
                if (appRuleBean.getAppRuleID() != null) {
                    ruleObject.put(AppCtrlJSONConstants.APP_RULE_ID, appRuleBean.getAppRuleID());
                }
                if (appRuleBean.getAppRuleType() != null) {
                    ruleObject.put(AppCtrlJSONConstants.APP_RULE_TYPE, appRuleBean.getAppRuleType());
                }
                String ruleDetails = appRuleBean.getRuleDetails();
                // Empty text is skipped because nextValue has no value to read in it and would
                // throw.
                if (ruleDetails != null && !ruleDetails.isEmpty()) {
                    // nextValue reads only the first value, so any text after a complete object or
                    // array is ignored.
                    ruleObject.put(AppCtrlJSONConstants.RULE_DETAILS, new JSONTokener(ruleDetails).nextValue());
                }
                rulesArray.put(ruleObject);
            } catch (Exception ex) {
                SyMLogger.error(Logger.getLogger("AppCtrlLogger"), AppRuleListBean.class.getName(), "fetchJSONArray", "Exception while adding rule to JSON array::AppRuleListBean", ex);
            }
        }
        return rulesArray;
    }

    public List<AppRuleBean> getApplicationRules() {
        return applicationRules;
    }

    public void setApplicationRules(List<AppRuleBean> applicationRules) {
        this.applicationRules = applicationRules;
    }

    public List<VendorMapBean> getAppVendorGroupingList() {
        return appVendorGroupingList;
    }

    public void setAppVendorGroupingList(List<VendorMapBean> appVendorGroupingList) {
        this.appVendorGroupingList = appVendorGroupingList;
    }
}
