/*
 * Plain holder filled through its setters and written out by Jackson; with NON_NULL, any field
 * never set is left out of the JSON instead of appearing as null.
 */
package com.me.smp.applicationcontrol.api.v1.model;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Summary card of a custom group's application control policy: group, last change, flexibility
 * and the number of app groups. Fields stay unset when the group has no policy.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SummaryCardBean {

    private String customGroupName;
    /**
     * Every field is a boxed type, so an unset value stays null and drops out of the output
     * instead of being written as 0.
     */
    private Integer cgCategory;
    private Long modifiedTime;
    private String modifiedBy;
    private Integer flexibility;
    /**
     * Setting 0 still writes "appGroupCount": 0; only leaving it unset removes the key.
     */
    private Integer appGroupCount;

    public String getCustomGroupName() {
        return customGroupName;
    }

    public void setCustomGroupName(String customGroupName) {
        this.customGroupName = customGroupName;
    }

    public Integer getCgCategory() {
        return cgCategory;
    }

    public void setCgCategory(Integer cgCategory) {
        this.cgCategory = cgCategory;
    }

    public Long getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(Long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public String getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(String modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public Integer getFlexibility() {
        return flexibility;
    }

    public void setFlexibility(Integer flexibility) {
        this.flexibility = flexibility;
    }

    public Integer getAppGroupCount() {
        return appGroupCount;
    }

    public void setAppGroupCount(Integer appGroupCount) {
        this.appGroupCount = appGroupCount;
    }
}
