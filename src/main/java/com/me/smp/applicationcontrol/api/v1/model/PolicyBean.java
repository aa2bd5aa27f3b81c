/*
 * Base model for a policy, holding its id, name, description, action, platform, type and audit
 * data, with conversion to and from a flat key-value form. fetchProperties and fetchMap write each
 * field under its own name and replace nulls with fixed fallbacks. setProperties reads the same
 * keys back into the fields. Subclasses extend both directions by calling the base version first
 * and then adding or overriding keys.
 */
package com.me.smp.applicationcontrol.api.v1.model;

import java.util.HashMap;
import java.util.Properties;

public class PolicyBean {

    private Long policyID;
    private String policyName;
    private String description;
    /**
     * New beans start with action type 2 unless a setter or setProperties replaces it.
     */
    private Integer actionType = 2;
    private Integer platformID;
    private String policyType;
    /**
     * Both times start as the construction moment in milliseconds. modifiedTime can copy
     * createdTime because field initializers run in declaration order.
     */
    private Long createdTime = System.currentTimeMillis();
    private Long modifiedTime = createdTime;
    private String createdUser;
    private String modifiedUser;
    private Long createdUserID;
    private Long modifiedUserID;

    /**
     * The constructor is package-private, so only classes in this package, such as the subclasses
     * here, can create a bean directly.
     */
    PolicyBean(){}

    /**
     * Properties is a Hashtable, which rejects null values, so each field falls back to a non-null
     * value. Ids, times and user ids become -1, action type and platform become 0, and text
     * becomes an empty string. For example, a bean with no policyID yields policyID -1.
     */
    public Properties fetchProperties() {
        Properties properties = new Properties();
        properties.put("policyID", (this.policyID != null) ? this.policyID : -1L);
        properties.put("policyName", (this.policyName != null) ? this.policyName : "" );
        properties.put("description", (this.description != null) ? this.description : "" );
        properties.put("actionType", (this.actionType != null) ? this.actionType : 0);
        properties.put("platformID", (this.platformID != null) ? this.platformID : 0);

        properties.put("policyType", this.policyType != null ? this.policyType : "");

        properties.put("createdTime", (this.createdTime != null) ? this.createdTime : -1L);
        properties.put("modifiedTime", (this.modifiedTime != null) ? this.modifiedTime : -1L);
        properties.put("createdUser", (this.createdUser != null) ? this.createdUser : "");
        properties.put("modifiedUser", (this.modifiedUser != null) ? this.modifiedUser : "");
        properties.put("createdUserID", (this.createdUserID != null) ? this.createdUserID : -1L);
        properties.put("modifiedUserID", (this.modifiedUserID != null) ? this.modifiedUserID : -1L);
        return properties ;
    }
    /**
     * This is the same content as fetchProperties but as a HashMap.
     */
    public HashMap<String, Object> fetchMap() {
        // A HashMap could hold nulls, but the same fallbacks are applied so both forms hold equal
        // content for one bean.
        HashMap<String, Object> properties = new HashMap<>() ;
        properties.put("policyID", (this.policyID != null) ? this.policyID : -1L);
        properties.put("policyName", (this.policyName != null) ? this.policyName : "" );
        properties.put("description", (this.description != null) ? this.description : "" );
        properties.put("actionType", (this.actionType != null) ? this.actionType : 0);
        properties.put("platformID", (this.platformID != null) ? this.platformID : 0);
        properties.put("policyType", this.policyType != null ? this.policyType : "");
        properties.put("createdTime", (this.createdTime != null) ? this.createdTime : -1L);
        properties.put("modifiedTime", (this.modifiedTime != null) ? this.modifiedTime : -1L);
        properties.put("createdUser", (this.createdUser != null) ? this.createdUser : "");
        properties.put("modifiedUser", (this.modifiedUser != null) ? this.modifiedUser : "");
        properties.put("createdUserID", (this.createdUserID != null) ? this.createdUserID : -1L);
        properties.put("modifiedUserID", (this.modifiedUserID != null) ? this.modifiedUserID : -1L);
        return properties ;
    }

    /**
     * An absent key gives 0 for every number and an empty string for text. So a map lacking
     * policyID gives 0, while one written by fetchProperties from a null id carries -1, and that
     * -1 is read back.
     */
    public void setProperties(Properties props) {
        // Casting an Object to long unboxes a Long, so a value stored as another type, such as an
        // Integer, throws ClassCastException. The int casts below likewise need an Integer.
        this.policyID = props.get("policyID") != null ? (long) props.get("policyID") : 0L;
        this.policyName = props.get("policyName") != null ? (String) props.get("policyName") : "";
        this.description = props.get("description") != null ? (String) props.get("description") : "";
        // A missing actionType becomes 0 here, not the field's initial 2.
        this.actionType = props.get("actionType") != null ? (int) props.get("actionType") : 0;
        this.platformID = props.get("platformID") != null ? (int) props.get("platformID") : 0;

        this.policyType = props.get("policyType") != null ? (String) props.get("policyType") : "";

        this.createdTime = props.get("createdTime") != null ? (long) props.get("createdTime") : 0L;
        this.modifiedTime = props.get("modifiedTime") != null ? (long) props.get("modifiedTime") : 0L;
        this.createdUser = props.get("createdUser") != null ? (String) props.get("createdUser") : "";
        this.modifiedUser = props.get("modifiedUser") != null ? (String) props.get("modifiedUser") : "";
        this.createdUserID = props.get("createdUserID") != null ? (long) props.get("createdUserID") : 0L;
        this.modifiedUserID = props.get("modifiedUserID") != null ? (long) props.get("modifiedUserID") : 0L;
    }

    public Long getPolicyID() {
        return policyID;
    }

    public void setPolicyID(Long policyID) {
        this.policyID = policyID;
    }

    public String getPolicyName() {
        return policyName;
    }

    public void setPolicyName(String policyName) {
        this.policyName = policyName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getActionType() {
        return actionType;
    }

    public void setActionType(Integer actionType) {
        this.actionType = actionType;
    }

    public Integer getPlatformID() {
        return platformID;
    }

    public void setPlatformID(Integer platformID) {
        this.platformID = platformID;
    }

    public String getPolicyType() {
        return policyType;
    }

    public void setPolicyType(String policyType) {
        this.policyType = policyType;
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

    public String getCreatedUser() {
        return createdUser;
    }

    public void setCreatedUser(String createdUser) {
        this.createdUser = createdUser;
    }

    public String getModifiedUser() {
        return modifiedUser;
    }

    public void setModifiedUser(String modifiedUser) {
        this.modifiedUser = modifiedUser;
    }

    public Long getCreatedUserID() {
        return createdUserID;
    }

    public void setCreatedUserID(Long createdUserID) {
        this.createdUserID = createdUserID;
    }

    public Long getModifiedUserID() {
        return modifiedUserID;
    }

    public void setModifiedUserID(Long modifiedUserID) {
        this.modifiedUserID = modifiedUserID;
    }
}
