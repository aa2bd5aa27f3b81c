package com.me.smp.applicationcontrol.api.v1.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.me.smp.applicationcontrol.core.constants.AppCtrlJSONConstants;

import java.util.HashMap;

/**
 * Common settings of a policy settings template: whether users may request blocked applications.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ACPCommonSettingsBean {

    /**
     * Not copied by fetchMap; this id reaches the agents only through
     * PolicySettingBean.fetchAsJSON.
     */
    private Long commonSettingsID;
    private Long templateID;
    private Integer isAppRequestable;

    /**
     * Adds the template id and, when set, the app-requestable flag to the given map (the keys
     * that CommonSettingImpl writes to CommonPolicySettings) and returns the same map.
     */
    public HashMap<String, Object> fetchMap(HashMap<String, Object> properties) {
        // Always put, even when null, so an existing TEMPLATE_ID entry in the map is replaced.
        properties.put(AppCtrlJSONConstants.TEMPLATE_ID, this.templateID);
        // A null flag leaves any IS_APP_REQUESTABLE value already in the map as it was, instead of
        // writing null over it.
        if (this.isAppRequestable != null) {
            properties.put(AppCtrlJSONConstants.IS_APP_REQUESTABLE, this.isAppRequestable);
        }
        return properties;
    }

    public Long getCommonSettingsID() {
        return commonSettingsID;
    }

    public void setCommonSettingsID(Long commonSettingsID) {
        this.commonSettingsID = commonSettingsID;
    }

    public Long getTemplateID() {
        return templateID;
    }

    public void setTemplateID(Long templateID) {
        this.templateID = templateID;
    }

    public Integer getIsAppRequestable() {
        return isAppRequestable;
    }

    public void setIsAppRequestable(Integer isAppRequestable) {
        this.isAppRequestable = isAppRequestable;
    }
}
