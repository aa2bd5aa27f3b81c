/*
 * Holds the details of an app control policy change for policy listeners: policy, custom group and
 * its category, customer, who changed it and when, plus either Properties or JSON data. Three
 * constructors fill different subsets, so which fields are null depends on the one used; setters
 * can change any field afterwards.
 */
package com.me.smp.applicationcontrol.core.listeners.policy;

import java.util.Properties;

import org.json.simple.JSONObject;

public class AppPolicyEvent {

    private Long customerID;
    private Long policyID;
    private Long modifiedBy;
    private Long modifiedTime;
    private Long customGroupID;
    private Integer cgCategory;
    private Properties appPolicyProps;
    /**
     * It is json-simple's JSONObject, a HashMap subclass, not the org.json JSONObject that
     * AppCtrlMessageHandler uses.
     */
    private JSONObject appPolicyJson;

    // event without modification details
    public AppPolicyEvent(Long policyID, Long customGroupID, Integer cgCategory, Properties appPolicyProps, Long customerID) {
        this.policyID = policyID;
        this.customGroupID = customGroupID;
        this.cgCategory = cgCategory;
        this.appPolicyProps = appPolicyProps;
        // modifiedBy and modifiedTime are cleared explicitly; appPolicyJson is not assigned and
        // stays null, so getAppPolicyJson returns null for events built this way.
        this.modifiedTime = null;
        this.modifiedBy = null;
        this.customerID = customerID;
    }

    // event with modification details and properties
    public AppPolicyEvent(Long policyID, Long customGroupID, Integer cgCategory, Long modifiedBy, Long modifiedTime, Properties appPolicyProps, Long customerID) {
        this.policyID = policyID;
        this.customGroupID = customGroupID;
        this.cgCategory = cgCategory;
        this.modifiedBy = modifiedBy;
        this.modifiedTime = modifiedTime;
        this.appPolicyProps = appPolicyProps;
        // Unlike the first constructor, this one gives an empty JSONObject rather than null, so a
        // listener reading getAppPolicyJson gets an empty map instead of null.
        this.appPolicyJson = new JSONObject();
        this.customerID = customerID;
    }

    // event with modification details and JSON data
    public AppPolicyEvent(Long policyID, Long customGroupID, Integer cgCategory, Long modifiedBy, Long modifiedTime, JSONObject appPolicyJson, Long customerID) {
        this.policyID = policyID;
        this.customGroupID = customGroupID;
        this.cgCategory = cgCategory;
        this.modifiedBy = modifiedBy;
        this.modifiedTime = modifiedTime;
        // The JSON form leaves appPolicyProps null, so listeners must read the payload from
        // getAppPolicyJson instead.
        this.appPolicyJson = appPolicyJson;
        this.customerID = customerID;
    }

    public JSONObject getAppPolicyJson() {
        return appPolicyJson;
    }

    public void setAppPolicyJson(JSONObject appPolicyJson) {
        this.appPolicyJson = appPolicyJson;
    }

    public Long getPolicyID() {
        return policyID;
    }

    public void setPolicyID(Long policyID) {
        this.policyID = policyID;
    }

    public Properties getAppPolicyProps() {
        return appPolicyProps;
    }

    public void setAppPolicyProps(Properties appPolicyProps) {
        this.appPolicyProps = appPolicyProps;
    }

    public Long getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(Long modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public Long getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(Long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public Long getCustomGroupID() {
        return customGroupID;
    }

    public void setCustomGroupID(Long customGroupID) {
        this.customGroupID = customGroupID;
    }

    public Integer getCgCategory() {
        return this.cgCategory;
    }

    public void setCgCategory(Integer cgCategory) {
        this.cgCategory = cgCategory;
    }

    public Long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(Long customerID) {
        this.customerID = customerID;
    }
}
