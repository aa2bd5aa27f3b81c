/*
 * Holds one application group: its identity, audit fields, counts, full rule list and the rule
 * changes of an edit request. The changes are kept as addedRules and removedRules lists of
 * per-type rule beans. fetchProperties flattens the group into Properties and fetchAsJSON builds a
 * short cached JSON view. setValues fills every core field in one call, replacing nulls with
 * defaults. The remaining methods find, count, filter and sort the added and removed rule beans,
 * including the separate handling of rule types 12, 13 and 19.
 */
package com.me.smp.applicationcontrol.api.v1.model;

import com.adventnet.sym.server.SyMLogger;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.common.api.v1.model.CustomGroupBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import org.json.JSONObject;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect
public class AppGroupBean {

    /**
     * A value of -1 is the default for an unset ID, used also for groupID, createdBy and
     * modifiedBy.
     */
    private Long customerID = -1L;
    private Long groupID;
    private Long createdBy;
    private Long modifiedBy;
    private Integer platformID;
    private Integer appGroupType = -1;
    private Integer appGroupCategory;
    private String description;
    private List<AppRuleBean> applicationRules;
    /**
     * getAddedPostBeanForRuleType keeps at most one bean per rule type when beans are added
     * through it.
     */
    private List<AppRulePostBean> addedRules ; // one bean per rule type
    private List<AppRulePostBean> removedRules;
    private Integer applicationRuleCount;
    private Integer associatedCustomGroupCount;
    private String appGroupName;
    private Long createdTime;
    private Long modifiedTime;
    private String createdByUser;
    private Boolean defaultAppGroup;
    private Integer defaultAppGroupType;
    private List<CustomGroupBean> defaultGroupResources;
    /**
     * These two flags are left out of fetchProperties, fetchAsJSON and setValues, so they move
     * only through their own accessors.
     */
    private boolean manualElevationEnabled;
    private boolean configSpecificAppEnabled;

    private CustomGroupBean defaultGroupResource;
    /**
     * Caches the result of fetchAsJSON and is left out of Jackson serialization.
     */
    @JsonIgnore
    private JSONObject jsonObject;

    /**
     * Properties is a Hashtable, which throws NullPointerException on a null value. Fields put
     * without a check must therefore be non-null, which the constructor and setValues defaults
     * provide, while the counts, createdTime, createdBy and defaultGroupResource are added only
     * when present.
     */
    public Properties fetchProperties(){
        Properties properties = new Properties();
        properties.put("customerID",this.customerID);
        properties.put("groupID",this.groupID);
        properties.put("appGroupType", this.appGroupType);
        // The key is platformType even though the field is platformID.
        properties.put("platformType",this.platformID);
        properties.put("appGroupCategory", this.appGroupCategory);
        properties.put("description", this.description);
        properties.put("applicationRules", this.applicationRules != null ? this.applicationRules : new ArrayList<>());
        properties.put("addedRules", this.addedRules != null ? this.addedRules : new ArrayList<>());
        properties.put("removedRules", this.removedRules != null ? this.removedRules : new ArrayList<>());
        if (this.applicationRuleCount != null) {
            properties.put("applicationRuleCount", this.applicationRuleCount);
        }
        if (this.associatedCustomGroupCount != null) {
            properties.put("associatedCustomGroupCount", this.associatedCustomGroupCount);
        }
        properties.put("appGroupName", this.appGroupName);
        if (this.createdTime != null) {
            properties.put("createdTime", this.createdTime);
        }
        if (this.createdBy != null) {
            properties.put("createdBy", this.createdBy);
        }
        properties.put("modifiedTime", this.modifiedTime);
        properties.put("modifiedBy", this.modifiedBy);
        if (this.defaultGroupResource != null) {
            properties.put("defaultGroupResource", this.defaultGroupResource);
        }
        // A null creator name is stored as an empty string.
        properties.put("createdByUser", this.createdByUser != null ? this.createdByUser : "");
        return properties;
    }

    /**
     * Defaults here match those in setValues, so a bean built either way passes fetchProperties.
     * createdTime and modifiedTime each read the clock separately and can differ by a millisecond.
     */
    public AppGroupBean() {
        this.platformID = 1;
        this.description = "";
        this.applicationRules = new ArrayList<>();
        this.addedRules = new ArrayList<>();
        this.removedRules = new ArrayList<>();
        this.applicationRuleCount = 0;
        this.associatedCustomGroupCount = 0;
        this.appGroupName = "";
        this.groupID = -1L;
        this.createdTime = System.currentTimeMillis();
        this.modifiedTime = System.currentTimeMillis();
        this.defaultGroupResource = null;
        this.appGroupCategory = 0;
        this.createdBy = -1L;
        this.modifiedBy = -1L;
        this.createdByUser = "";
    }

    public Long getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(Long modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public Long getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(Long createdBy) {
        this.createdBy = createdBy;
    }

    public Integer getAppGroupCategory() {
        return appGroupCategory;
    }

    public void setAppGroupCategory(Integer appGroupCategory) {
        this.appGroupCategory = appGroupCategory;
    }

    public CustomGroupBean getDefaultGroupResource() {
        return defaultGroupResource;
    }

    public void setDefaultGroupResource(CustomGroupBean defaultGroupResource) {
        this.defaultGroupResource = defaultGroupResource;

    }


    /**
     * Built once and cached with five keys, with the group ID under appGroupID and the rules
     * turned into an array by AppRuleListBean. Setters or setValues called after the first call
     * are not reflected.
     */
    public JSONObject fetchAsJSON() {
        AppRuleListBean ruleListBean = new AppRuleListBean();
        try {
            if (this.jsonObject == null) {
                this.jsonObject = new JSONObject();
                ruleListBean.setApplicationRules(applicationRules);
                this.jsonObject.put("appGroupID", this.groupID);
                this.jsonObject.put("appGroupType", this.appGroupType);
                this.jsonObject.put("platformID", this.platformID);
                this.jsonObject.put("appGroupName", this.appGroupName);
                this.jsonObject.put("rules", ruleListBean.fetchJSONArray());
            }
        } catch (Exception ex) {
            SyMLogger.error(Logger.getLogger("AppCtrlLogger"), AppGroupBean.class.getName(), "getAsJSON", "Exception while setting JSON Object from bean::AppGroupBean", ex);
        }
        return this.jsonObject;
    }

    public Long getGroupID() {
        return this.groupID;
    }

    public void setGroupID(Long groupID) {
        this.groupID = groupID;
    }

    public Long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(Long customerID) {
        this.customerID = customerID;
    }

    public Integer getAppGroupType() {
        return this.appGroupType;
    }

    public void setAppGroupType(Integer appGroupType) {
        this.appGroupType = appGroupType;
    }

    public Integer getPlatformID() {
        return this.platformID;
    }

    public void setPlatformID(Integer platformType) {
        this.platformID = platformType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<AppRuleBean> getApplicationRules() {
        return applicationRules;
    }

    public void setApplicationRules(List<AppRuleBean> applicationRules) {
        this.applicationRules = applicationRules;
    }

    public List<AppRulePostBean> getAddedRules() {
        return addedRules;
    }

    public void setAddedRules(List<AppRulePostBean> addedRules) {
        this.addedRules = addedRules;
    }

    public List<AppRulePostBean> getRemovedRules() {
        return removedRules;
    }

    public void setRemovedRules(List<AppRulePostBean> removedRules) {
        this.removedRules = removedRules;
    }

    public String getAppGroupName() {
        return appGroupName;
    }

    public void setAppGroupName(String appGroupName) {
        this.appGroupName = appGroupName;
    }

    public Integer getApplicationRuleCount() {
        return applicationRuleCount;
    }

    public void setApplicationRuleCount(Integer applicationRuleCount) {
        this.applicationRuleCount = applicationRuleCount;
    }

    public Integer getAssociatedCustomGroupCount() {
        return associatedCustomGroupCount;
    }

    public void setAssociatedCustomGroupCount(Integer associatedCustomGroupCount) {
        this.associatedCustomGroupCount = associatedCustomGroupCount;
    }

    public Long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(Long createdTime) {
        this.createdTime = createdTime;
    }

    public Long getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(Long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public void setCreatedByUser(String createdBy) {
        this.createdByUser = createdBy;
    }

    @JsonIgnore
    public List<Long> getAppRulesIDs() {
        List<Long> ruleIDs = new ArrayList<>();
        for (AppRuleBean appRuleBean : this.applicationRules) {
            ruleIDs.add(appRuleBean.getAppRuleID());
        }
        return ruleIDs;
    }

    /**
     * Adds up the repository IDs in each added bean, not the number of beans. For example, beans
     * with 3 and 2 repo IDs give 5.
     */
    public int fetchAddedRuleCount() {
        int count = 0;
        if (this.addedRules != null) {
            for (AppRulePostBean appRulesBean : this.addedRules) {
                count += appRulesBean.fetchSizeOfAllRepoIDs();
            }
        }
        return count;
    }

    /**
     * Unlike the added count, this adds up rule IDs. A null list gives 0.
     */
    public int fetchRemovedRulesCount() {
        int count = 0;
        if (this.removedRules != null) {
            for (AppRulePostBean appRulesBean : this.removedRules) {
                count += appRulesBean.getAppRuleIDs().size();
            }
        }
        return count;
    }

    /*
     * Returns the IDs of all rules to be removed.
     */
    public List<Long> fetchAllRemovedRules() {
        // There is no null check here, unlike fetchRemovedRulesCount, so a null removedRules
        // throws. IDs repeated across beans appear repeatedly.
        List<Long> allRemovedRules = new ArrayList<>();
        for (AppRulePostBean appRuleBean : this.removedRules) {
            allRemovedRules.addAll(appRuleBean.getAppRuleIDs());
        }
        return allRemovedRules;
    }

    /**
     * Means only that the list is non-null and has at least one bean, whatever the beans contain.
     */
    public boolean validateAddedRules() {

        return (this.addedRules != null && !this.addedRules.isEmpty());
    }

    public boolean validateRemovedRules() {
        return (this.removedRules != null && !this.removedRules.isEmpty());
    }

    /**
     * True when either list has a bean, so an edit carrying only removals still counts as a
     * change.
     */
    public boolean appRulesModified() {
        return (validateAddedRules() || validateRemovedRules());
    }

    /**
     * Replaces the core fields, turning nulls into the constructor's defaults except for
     * applicationRules and defaultGroupResource, which are stored as given. createdByUser, both
     * flags and the cached JSON stay unchanged, so an earlier fetchAsJSON result stays in effect.
     */
    public void setValues(Long customerID, Long groupID, Long createdBy, Long modifiedBy, Integer appGroupType, Integer appGroupCategory, Integer platformType, String description, List<AppRuleBean> applicationRules,List<AppRulePostBean> addedRules,List<AppRulePostBean> removedRules,
                          Integer applicationRuleCount, Integer associatedCustomGroupCount, String appGroupName, Long createdTime, Long modifiedTime, CustomGroupBean defaultGroupResource) {


        this.customerID = customerID == null ? -1L : customerID;
        this.groupID = groupID == null ? -1L : groupID;
        this.createdBy = createdBy == null ? -1L : createdBy;
        this.modifiedBy = modifiedBy == null ? -1L : modifiedBy;
        this.platformID = platformType == null ? 1 : platformType;
        this.appGroupType = appGroupType == null ? -1 : appGroupType;
        this.appGroupCategory = appGroupCategory == null ? 0 : appGroupCategory;
        this.description = description == null ? "" : description;
        this.applicationRules = applicationRules;
        this.addedRules = addedRules == null ? new ArrayList<>() : addedRules;
        this.removedRules = removedRules == null ? new ArrayList<>() : removedRules;
        this.applicationRuleCount = applicationRuleCount == null ? 0 : applicationRuleCount;
        this.associatedCustomGroupCount = associatedCustomGroupCount == null ? 0 : associatedCustomGroupCount;
        this.appGroupName = appGroupName == null ? "" : appGroupName;
        this.createdTime = createdTime == null ? System.currentTimeMillis() : createdTime;
        this.modifiedTime = modifiedTime == null ? System.currentTimeMillis() : modifiedTime;
        this.defaultGroupResource = defaultGroupResource;
    }


    /**
     * Returns the existing bean for the type, or appends a new one and returns it. For example,
     * with only a type-2 bean present, asking for type 3 appends a type-3 bean that later calls
     * for type 3 get back. The new bean is built even when a match is found, but it is only
     * appended when none is found.
     */
    public AppRulePostBean getAddedPostBeanForRuleType(Integer appRuleType) {
        AppRulePostBean appRulePostBean = new AppRulePostBean(appRuleType);
        for (AppRulePostBean bean : this.addedRules) {
            if (bean.getAppRuleType() == appRuleType) {
                return bean; // return the AppRulePostBean with the corresponding rule type if already exists
            }
        }
        addRules(appRulePostBean);
        return appRulePostBean; // else return the new AppRulePostBean
    }

    private void addRules(AppRulePostBean appRulePostBean) {
        addedRules.add(appRulePostBean);
    }

    /**
     * Selects the added beans of types 12, 13 and 19 without removing them. removeAdvRules drops
     * them using AppCtrlConstants.ACP_ADV_RULE_TYPES in place of this fixed list.
     */
    public List<AppRulePostBean> AdvRulesList() {
        List<AppRulePostBean> advRules = new ArrayList<>();
        for (AppRulePostBean bean : addedRules) {
            if( (bean.getAppRuleType() == 12) || (bean.getAppRuleType() == 13) || (bean.getAppRuleType() == 19))
                advRules.add(bean);
        }
        return advRules;
    }

    /**
     * Maps 12 to 2, 13 to 3 and 19 to 9. Any other input falls through the switch and returns the
     * starting value 2.
     */
    public int getNormalRuleTypeForAdvRuleType(int advRuleType) {
        int normalRuleType = 2;
        switch (advRuleType) {
            case 12:    normalRuleType = 2; break;
            case 13:    normalRuleType = 3; break;
            case 19:    normalRuleType = 9; break;
        }
        return normalRuleType;
    }

    public void removeAdvRules() { // remove advanced rules from added rules
        // Changes addedRules in place, removing every bean whose type appears in the constant
        // array.
        addedRules.removeIf(bean -> Arrays.asList(AppCtrlConstants.ACP_ADV_RULE_TYPES).contains(bean.getAppRuleType()));
    }

    /**
     * Returns null when no default group resource is set.
     */
    public Long defaultGroupResourceID() {
        if(defaultGroupResource != null){
            return defaultGroupResource.getResourceID();
        }
        return null;
    }



    public boolean isManualElevationEnabled() {
        return manualElevationEnabled;
    }

    public void setManualElevationEnabled(boolean manualElevationEnabled) {
        this.manualElevationEnabled = manualElevationEnabled;
    }

    public boolean isConfigSpecificAppEnabled() {
        return configSpecificAppEnabled;
    }

    public void setConfigSpecificAppEnabled(boolean configSpecificAppEnabled) {
        this.configSpecificAppEnabled = configSpecificAppEnabled;
    }
}
