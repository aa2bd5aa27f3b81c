package com.me.smp.applicationcontrol.api.v1.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.me.smp.applicationcontrol.core.constants.AppCtrlJSONConstants;

import java.util.HashMap;

/**
 * The message shown on a blocked application, one per policy settings template.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MessageSettingBean {

    /**
     * Not copied by fetchMap; it reaches the agents only through PolicySettingBean.fetchAsJSON.
     */
    private Long messageID;
    private Long templateID;
    private Integer isEnabled;
    private String blockMsgContent;

    /**
     * Adds the template id, the enabled flag and the message text to the given map (the keys that
     * MessageSettingsImpl writes to BlockedMessageSettings) and returns the same map.
     */
    public HashMap<String, Object> fetchMap(HashMap<String, Object> properties) {
        // All three keys are put even when null, so a null here replaces what the map held for
        // that key. ACPCommonSettingsBean, by contrast, skips a null flag.
        properties.put(AppCtrlJSONConstants.TEMPLATE_ID, this.templateID);
        properties.put(AppCtrlJSONConstants.MSG_IS_ENABLED, this.isEnabled);
        properties.put(AppCtrlJSONConstants.BLOCK_MSG_CONTENT, this.blockMsgContent);
        return properties;
    }

    public Long getMessageID() {
        return messageID;
    }

    public void setMessageID(Long messageID) {
        this.messageID = messageID;
    }

    public Long getTemplateID() {
        return templateID;
    }

    public void setTemplateID(Long templateID) {
        this.templateID = templateID;
    }

    public Integer getIsEnabled() {
        return isEnabled;
    }

    public void setIsEnabled(Integer isEnabled) {
        this.isEnabled = isEnabled;
    }

    public String getBlockMsgContent() {
        return blockMsgContent;
    }

    public void setBlockMsgContent(String blockMsgContent) {
        this.blockMsgContent = blockMsgContent;
    }
}
