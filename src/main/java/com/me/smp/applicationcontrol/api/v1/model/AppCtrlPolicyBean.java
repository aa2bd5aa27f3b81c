/*
 * Describes an application-control policy and converts it to and from loose key-value maps on top
 * of PolicyBean. fetchMap starts from the parent's map and adds this class's fields, replacing
 * null ID lists with empty lists. It then hands the map to the policy settings bean, if one is
 * set, to add its own entries. setProperties reads the same keys back, using a fixed fallback for
 * each missing one. resourceCount takes part in neither conversion and changes only through its
 * own setter.
 */
package com.me.smp.applicationcontrol.api.v1.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/**
 * Unknown JSON properties are skipped on read, and null fields are left out on write.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonAutoDetect
public class AppCtrlPolicyBean extends PolicyBean {

    private Long resourceID;
    private Integer cgCategory;
    private String name;
    private Integer resourceCount;
    /**
     * Starts at LOW_FLEXIBILITY, but setProperties falls back to 0 when the key is missing, so
     * both paths can give different values.
     */
    private Integer flexibility = AppCtrlConstants.LOW_FLEXIBILITY;
    private Boolean needPrivilege = Boolean.FALSE;
    private PolicySettingBean policySettingBean;
    /**
     * These two lists have package access, so classes in the same package can read and write them
     * directly.
     */
    List<Long> appGroupIds;
    List<Long> resourceList;

    @Override
    public HashMap<String, Object> fetchMap() {
        HashMap<String, Object> properties = super.fetchMap();
        properties.put("resourceID", this.resourceID);
        properties.put("cgCategory", this.cgCategory);
        properties.put("name", this.name);
        properties.put("flexibility", this.flexibility);
        properties.put("needPrivilege", this.needPrivilege);
        // An empty list in place of null lets readers of the map loop over it without a null
        // check.
        properties.put("appGroupIds", this.appGroupIds!= null ? this.appGroupIds : new ArrayList<>());
        properties.put("resourceList", this.resourceList != null ? this.resourceList : new ArrayList<>());
        // The map returned by policySettingBean.fetchMap becomes the result, so that bean decides
        // what the final map holds.
        properties = this.policySettingBean != null ? this.policySettingBean.fetchMap(properties) : properties;
        return properties;
    }

    @Override
    public void setProperties(Properties properties) {
        super.setProperties(properties);
        // Each cast needs the exact boxed type, so an Integer stored under resourceID throws
        // ClassCastException. A missing key gives 0.
        this.resourceID = properties.get("resourceID") != null ? (Long) properties.get("resourceID") : 0L;
        // A missing category becomes -1.
        this.cgCategory = properties.get("cgCategory") != null ? (Integer) properties.get("cgCategory") : -1;
        // With no name key the name becomes null, with no default applied.
        this.name = (String) properties.get("name");
        this.flexibility = properties.get("flexibility") != null ? (Integer) properties.get("flexibility") : 0;
        this.needPrivilege = properties.get("needPrivilege") != null ? (Boolean) properties.get("needPrivilege") : false;
        // The raw ArrayList cast throws for any other List class and does not check the element
        // type, so the list can hold non-Long values.
        this.appGroupIds = properties.get("appGroupIds") != null ? (ArrayList) properties.get("appGroupIds") : new ArrayList<Long>();
        this.resourceList = properties.get("resourceList") != null ? (ArrayList) properties.get("resourceList") : new ArrayList<Long>();
    }


    public Integer getResourceCount() {
        return resourceCount;
    }

    public void setResourceCount(Integer resourceCount) {
        this.resourceCount = resourceCount;
    }

    public Integer getFlexibility() {
        return flexibility;
    }

    public void setFlexibility(Integer flexibility) {
        this.flexibility = flexibility;
    }

    public List<Long> getAppGroupIds() {
        return appGroupIds;
    }

    public void setAppGroupIds(List<Long> appGroupIds) {
        this.appGroupIds = appGroupIds;
    }

    public List<Long> getResourceList() {
        return resourceList;
    }

    public void setResourceList(List<Long> resourceList) {
        this.resourceList = resourceList;
    }

    public Long getResourceID() {
        return resourceID;
    }

    public void setResourceID(Long resourceID) {
        this.resourceID = resourceID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getNeedPrivilege() {
        return needPrivilege;
    }

    public void setNeedPrivilege(Boolean needPrivilege) {
        this.needPrivilege = needPrivilege;
    }

    public PolicySettingBean getPolicySettingBean() {
        return policySettingBean;
    }

    public void setPolicySettingBean(PolicySettingBean policySettingBean) {
        this.policySettingBean = policySettingBean;
    }

    public Integer getCgCategory() {
        return cgCategory;
    }

    public void setCgCategory(Integer cgCategory) {
        this.cgCategory = cgCategory;
    }
}
