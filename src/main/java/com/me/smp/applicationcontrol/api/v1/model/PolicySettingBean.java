/*
 * Holds one policy settings template with its two nested setting beans and renders it in two
 * shapes. fetchMap fills a caller's map with the template's own columns only and ignores the
 * nested beans, which have fetchMap methods of their own. fetchAsJSON builds the agents' settings
 * object and does include both nested beans. Getters hand out the nested beans themselves, so
 * changes made through them show in later calls.
 */
package com.me.smp.applicationcontrol.api.v1.model;

import com.adventnet.sym.server.SyMLogger;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.me.smp.applicationcontrol.core.constants.AppCtrlJSONConstants;

import java.util.HashMap;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The settings template of an application control policy, with its blocked-application message
 * and its common settings.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PolicySettingBean {

    private Long templateID;
    private String templateName;
    private String templateDescription;
    private Long customerID;
    private Long createdBy;
    private Long modifiedBy;
    private Long createdTime;
    private Long modifiedTime;
    /**
     * Both nested beans are optional. When either is null, fetchAsJSON leaves its key out entirely
     * instead of writing an empty object.
     */
    private MessageSettingBean messageSettingBean;
    private ACPCommonSettingsBean commonSettingBean;

    /**
     * Adds the template fields to the given map and returns it. The map may already hold a
     * policy's own fields (AppCtrlPolicyBean), so the times go under their own
     * policySetting* keys and do not replace the policy's createdTime and modifiedTime.
     */
    public HashMap<String, Object> fetchMap(HashMap<String, Object> properties) {
        // Each key is put even when its value is null, since HashMap accepts null values. An unset
        // field becomes a null entry and overwrites any value the map already held under that key,
        // such as a policy's own customer id or creator.
        properties.put(AppCtrlJSONConstants.TEMPLATE_ID, this.templateID);
        properties.put(AppCtrlJSONConstants.TEMPLATE_NAME, this.templateName);
        properties.put(AppCtrlJSONConstants.TEMPLATE_DESCRIPTION, this.templateDescription);
        properties.put(AppCtrlJSONConstants.CUSTOMER_ID, this.customerID);
        properties.put(AppCtrlJSONConstants.CREATED_BY, this.createdBy);
        properties.put(AppCtrlJSONConstants.MODIFIED_BY, this.modifiedBy);
        properties.put(AppCtrlJSONConstants.POLICY_SETTING_CREATED_TIME, this.createdTime);
        properties.put(AppCtrlJSONConstants.POLICY_SETTING_MODIFIED_TIME, this.modifiedTime);
        return properties;
    }

    /**
     * The settings file for the agents: template id and name, the message settings when a
     * message is set, and the common settings when they are set.
     */
    public JSONObject fetchAsJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            // org.json's put removes the key when the value is null, so an unset template id or
            // name is simply absent from the result.
            jsonObject.put(AppCtrlJSONConstants.TEMPLATE_ID, this.templateID);
            jsonObject.put(AppCtrlJSONConstants.TEMPLATE_NAME, this.templateName);
            if (this.messageSettingBean != null) {
                JSONObject messageObject = new JSONObject();
                // The same null rule applies inside: a message bean with nothing set yields an
                // empty message settings object.
                messageObject.put(AppCtrlJSONConstants.MESSAGE_ID, this.messageSettingBean.getMessageID());
                messageObject.put(AppCtrlJSONConstants.MSG_IS_ENABLED, this.messageSettingBean.getIsEnabled());
                messageObject.put(AppCtrlJSONConstants.BLOCK_MSG_CONTENT, this.messageSettingBean.getBlockMsgContent());
                jsonObject.put(AppCtrlJSONConstants.MESSAGE_SETTINGS, messageObject);
            }
            if (this.commonSettingBean != null) {
                // Example: a common settings bean with id 5 and no requestable flag gives a common
                // settings object holding only the id key.
                JSONObject commonObject = new JSONObject();
                commonObject.put(AppCtrlJSONConstants.COMMON_SETTING_ID, this.commonSettingBean.getCommonSettingsID());
                commonObject.put(AppCtrlJSONConstants.IS_APP_REQUESTABLE, this.commonSettingBean.getIsAppRequestable());
                jsonObject.put(AppCtrlJSONConstants.COMMON_SETTINGS, commonObject);
            }
        } catch (Exception ex) {
            // On any failure the error is logged and the object built so far is returned, so
            // callers get a partial result rather than an exception.
            SyMLogger.error(Logger.getLogger("AppCtrlLogger"), PolicySettingBean.class.getName(), "fetchAsJSON", "Exception while setting JSON Object from bean::PolicySettingBean", ex);
        }
        return jsonObject;
    }

    public Long getTemplateID() {
        return templateID;
    }

    public void setTemplateID(Long templateID) {
        this.templateID = templateID;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getTemplateDescription() {
        return templateDescription;
    }

    public void setTemplateDescription(String templateDescription) {
        this.templateDescription = templateDescription;
    }

    public Long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(Long customerID) {
        this.customerID = customerID;
    }

    public Long getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(Long createdBy) {
        this.createdBy = createdBy;
    }

    public Long getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(Long modifiedBy) {
        this.modifiedBy = modifiedBy;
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

    public MessageSettingBean getMessageSettingBean() {
        return messageSettingBean;
    }

    /**
     * Stores the reference itself, so later changes to the passed bean show in fetchAsJSON.
     */
    public void setMessageSettingBean(MessageSettingBean messageSettingBean) {
        this.messageSettingBean = messageSettingBean;
    }

    public ACPCommonSettingsBean getCommonSettingBean() {
        return commonSettingBean;
    }

    /**
     * Same reference rule as the message bean; passing null drops the common settings from
     * fetchAsJSON.
     */
    public void setCommonSettingBean(ACPCommonSettingsBean commonSettingBean) {
        this.commonSettingBean = commonSettingBean;
    }
}
