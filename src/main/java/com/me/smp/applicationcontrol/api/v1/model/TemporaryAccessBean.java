/*
 * Extends the policy model with a temporary access grant: its duration window, expiry, access
 * code, requesting user, target computer, settings list and agent-reported status. fetchProperties
 * and setProperties first run the PolicyBean versions and then add or override the grant's own
 * keys, so the subclass values win on any shared key. The class declares its own platformID with
 * overriding accessors, so platformID reads and writes through them use the subclass copy. The
 * copy inside PolicyBean is filled only by setProperties.
 */
package com.me.smp.applicationcontrol.api.v1.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.sql.Timestamp;
import java.util.Properties;

/**
 * Jackson binding skips unknown properties, leaves null fields out of serialized output, and
 * detects properties by its default visibility rules.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonAutoDetect
public class TemporaryAccessBean extends PolicyBean {

    private Long tempAccessID;
    private Integer durationType;
    private String durationFrom;
    private String durationTo;
    private Long durationMinutes;
    private Integer tempAccessType;
    private String accessCode;
    private Long userID;
    private String userName;
    private Long computerID;
    /**
     * This field hides PolicyBean's private platformID. The overridden getter and setter below use
     * it, so JSON binding and callers see this copy.
     */
    private Integer platformID;
    private String computerName;
    /**
     * The list starts empty, so a new grant has a settings object even before any are set.
     */
    private TemporaryAccessSettingsListBean accessSettings = new TemporaryAccessSettingsListBean();
    private String agentStatus;
    private String agentRemark;
    private Long agentAppliedTime;
    private Boolean summaryRequest;
    private Long expiryTime;
    private String friendlyComputerName;

    @Override
    public Properties fetchProperties() {
        // The base call fills the policy keys first, and keys written below, such as platformID,
        // replace the base values.
        Properties properties = super.fetchProperties();
        properties.put("tempAccessID", (this.tempAccessID != null) ? this.tempAccessID : 0L);
        properties.put("durationType", (this.durationType != null) ? this.durationType : 0);
        // An unset window is written as the string form of a zero-millisecond Timestamp, so the
        // Hashtable never receives a null.
        properties.put("durationFrom", (this.durationFrom != null) ? this.durationFrom : new Timestamp(0L).toString());
        properties.put("durationTo", (this.durationTo != null) ? this.durationTo : new Timestamp(0L).toString());
        properties.put("expiryTime", (this.expiryTime != null) ? this.expiryTime : 0L);
        properties.put("durationMinutes", (this.durationMinutes != null) ? this.durationMinutes : 0L);
        properties.put("tempAccessType", (this.tempAccessType != null) ? this.tempAccessType : 0);
        properties.put("accessCode", (this.accessCode != null) ? this.accessCode : "");
        properties.put("userID", (this.userID != null) ? this.userID : 0L);
        properties.put("userName", (this.userName != null) ? this.userName : "");
        properties.put("computerID", (this.computerID != null) ? this.computerID : 0L);
        // This replaces the base entry: an unset platform becomes 1 here, where PolicyBean alone
        // writes 0. For a bean with both copies null, the result holds 1.
        properties.put("platformID", (this.platformID != null) ? this.platformID : 1);
        properties.put("computerName", (this.computerName != null) ? this.computerName : "");
        properties.put("friendlyComputerName", (this.friendlyComputerName != null) ? this.friendlyComputerName : "");
        properties.put("agentStatus", (this.agentStatus != null) ? this.agentStatus : "");
        properties.put("agentRemark", (this.agentRemark != null) ? this.agentRemark : "");
        properties.put("agentAppliedTime", (this.agentAppliedTime != null) ? this.agentAppliedTime : 0L);
        properties.put("summaryRequest", (this.summaryRequest != null) ? this.summaryRequest : false);
        // A null accessSettings becomes an empty settings list, as the field starts out.
        properties.put("accessSettings", (this.accessSettings != null) ? this.accessSettings : new TemporaryAccessSettingsListBean());
        return properties;
    }

    @Override
    public void setProperties(Properties props) {
        // Runs first so the base fields, including PolicyBean's own platformID copy, are filled
        // before this class reads the same map.
        super.setProperties(props);
        this.tempAccessID = props.get("tempAccessID") != null ? (long) props.get("tempAccessID") : 0L;
        // toString accepts any stored type, such as a Timestamp or a String, unlike the casts used
        // for the other keys.
        this.durationFrom = props.get("durationFrom") != null ? props.get("durationFrom").toString() : new Timestamp(0L).toString();
        this.durationTo = props.get("durationTo") != null ? props.get("durationTo").toString() : new Timestamp(0L).toString();
        this.expiryTime = props.get("expiryTime") != null ? (long) props.get("expiryTime") : 0L;
        this.durationMinutes = props.get("durationMinutes") != null ? (long) props.get("durationMinutes") : 0L;
        this.userID = props.get("userID") != null ? (long) props.get("userID") : 0L;
        this.computerID = props.get("computerID") != null ? (long) props.get("computerID") : 0L;
        this.agentAppliedTime = props.get("agentAppliedTime") != null ? (long) props.get("agentAppliedTime") : 0L;

        // The unboxing casts need an Integer for int keys and a Long for long keys; other numeric
        // types throw ClassCastException.
        this.durationType = props.get("durationType") != null ? (int) props.get("durationType") : 0;
        this.tempAccessType = props.get("tempAccessType") != null ? (int) props.get("tempAccessType") : 0;
        this.accessCode = props.get("accessCode") != null ? (String) props.get("accessCode") : "";
        this.userName = props.get("userName") != null ? (String) props.get("userName") : "";
        this.computerName =  props.get("computerName") != null ? (String) props.get("computerName") : "";
        // Sets this class's platformID, defaulting to 1, independently of the value PolicyBean
        // stored from the same key.
        this.platformID = (props.get("platformID") != null) ? (int) props.get("platformID") : 1;
        this.friendlyComputerName =  props.get("friendlyComputerName") != null ? (String) props.get("friendlyComputerName") : "";
        this.agentStatus = props.get("agentStatus") != null ? (String) props.get("agentStatus") : "";
        // The action type can override the agent status. A value of 5 gives "Declined", and 0
        // together with tempAccessType 4 gives "Agent Request". Any other pair keeps the
        // agentStatus read from the map. tempAccessType must already be set above for the second
        // check. Example: actionType 0 with tempAccessType 4 and stored agentStatus "Applied" ends
        // as "Agent Request".
        if (props.get("actionType") != null) {
            Integer actionType = (int) props.get("actionType");
            this.agentStatus = (actionType == 5) ? "Declined" : this.agentStatus;
            this.agentStatus = (actionType == 0 && this.tempAccessType == 4) ? "Agent Request" : this.agentStatus;
        }
        // accessSettings is not read from the map, so the bean keeps whatever settings list it
        // already had.
        this.agentRemark = props.get("agentRemark") != null ? (String) props.get("agentRemark") : "";
        this.summaryRequest = props.get("summaryRequest") != null ? (boolean) props.get("summaryRequest") : false;
    }

    public String getFriendlyComputerName() {
        return friendlyComputerName;
    }

    public void setFriendlyComputerName(String friendlyComputerName) {
        this.friendlyComputerName = friendlyComputerName;
    }
    public Boolean getSummaryRequest() {
        return summaryRequest;
    }

    public void setSummaryRequest(Boolean summaryRequest) {
        this.summaryRequest = summaryRequest;
    }

    public String getAgentStatus() {
        return agentStatus;
    }

    public void setAgentStatus(String agentStatus) {
        this.agentStatus = agentStatus;
    }

    public String getAgentRemark() {
        return agentRemark;
    }

    public void setAgentRemark(String agentRemark) {
        this.agentRemark = agentRemark;
    }

    public Long getAgentAppliedTime() {
        return agentAppliedTime;
    }

    public void setAgentAppliedTime(Long agentAppliedTime) {
        this.agentAppliedTime = agentAppliedTime;
    }

    public Long getUserID() {
        return userID;
    }

    public void setUserID(Long userID) {
        this.userID = userID;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Long getComputerID() {
        return computerID;
    }

    public void setComputerID(Long computerID) {
        this.computerID = computerID;
    }

    public String getComputerName() {
        return computerName;
    }

    public void setComputerName(String computerName) {
        this.computerName = computerName;
    }

    public Long getTempAccessID() {
        return tempAccessID;
    }

    public void setTempAccessID(Long tempAccessID) {
        this.tempAccessID = tempAccessID;
    }

    public Integer getDurationType() {
        return durationType;
    }

    public void setDurationType(Integer durationType) {
        this.durationType = durationType;
    }

    public String getDurationFrom() {
        return durationFrom;
    }

    public void setDurationFrom(String durationFrom) {
        this.durationFrom = durationFrom;
    }

    public String getDurationTo() {
        return durationTo;
    }

    public void setDurationTo(String durationTo) {
        this.durationTo = durationTo;
    }

    public Long getDurationMinutes() {
        return durationMinutes;
    }

    public void setDurationMinutes(Long durationMinutes) {
        this.durationMinutes = durationMinutes;
    }

    public Integer getTempAccessType() {
        return tempAccessType;
    }

    public void setTempAccessType(Integer tempAccessType) {
        this.tempAccessType = tempAccessType;
    }

    public String getAccessCode() {
        return accessCode;
    }

    public void setAccessCode(String accessCode) {
        this.accessCode = accessCode;
    }

    public Long getExpiryTime() {
        return expiryTime;
    }

    public void setExpiryTime(Long expiryTime) {
        this.expiryTime = expiryTime;
    }

    public TemporaryAccessSettingsListBean getAccessSettings() {
        return accessSettings;
    }

    public void setAccessSettings(TemporaryAccessSettingsListBean accessSettings) {
        this.accessSettings = accessSettings;
    }

    /**
     * These overrides route PolicyBean's platformID accessors to this class's field, so
     * getPlatformID after setProperties returns the value parsed here, defaulting to 1.
     */
    @Override
    public Integer getPlatformID() {
        return platformID;
    }

    @Override
    public void setPlatformID(Integer platformID) {
        this.platformID = platformID;
    }
}
