/*
 * Plain holder with two fields, their accessors and no logic. The type is an Integer, so an unset
 * type reads as null, not 0.
 */
package com.me.smp.applicationcontrol.api.v1.model;

/**
 * One application rule type with its display name.
 */
public class AppRuleTypeListBean {

    private Integer appRuleType;
    private String appRuleName;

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
}
