package com.me.smp.applicationcontrol.api.v1.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * One application rule of an app group, or one repository entry offered for rule creation.
 * ruleDetails holds the rule's details as JSON text (an object, or an array for repository
 * details), built by the services from the rule and repository tables.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AppRuleBean {

    private Long appRuleID;
    private Integer appRuleType;
    private String appRuleName;
    /**
     * AppRuleListBean.fetchJSONArray parses this text back, and text that JSONTokener.nextValue
     * cannot parse drops the whole rule from that array. appRuleName is never written by that
     * method.
     */
    private String ruleDetails;

    public Long getAppRuleID() {
        return appRuleID;
    }

    public void setAppRuleID(Long appRuleID) {
        this.appRuleID = appRuleID;
    }

    public Integer getAppRuleType() {
        return appRuleType;
    }

    public void setAppRuleType(Integer appRuleType) {
        this.appRuleType = appRuleType;
    }

    public String getAppRuleName() {
        return appRuleName;
    }

    public void setAppRuleName(String appRuleName) {
        this.appRuleName = appRuleName;
    }

    public String getRuleDetails() {
        return ruleDetails;
    }

    public void setRuleDetails(String ruleDetails) {
        this.ruleDetails = ruleDetails;
    }
}
