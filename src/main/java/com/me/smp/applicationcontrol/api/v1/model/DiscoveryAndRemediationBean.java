package com.me.smp.applicationcontrol.api.v1.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/**
 * The customer's local-administrator discovery and remediation configuration: its type (1 for
 * automatic, deployed to the chosen custom groups; 2 for manual), the custom groups and the
 * administrator accounts excluded from remediation.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DiscoveryAndRemediationBean {

    /**
     * -1 until the configuration is stored.
     */
    private Long discId = -1L;
    private Long customerId;
    private Integer type;
    private Long createdBy;
    private Long modifiedBy;
    private Long lastModifiedOn;
    /**
     * customGroupIds, customerId and the audit fields are not written by fetchProperties. Only the
     * id, type and excluded accounts are.
     */
    private List<Long> customGroupIds = new ArrayList<>();
    private List<LocalAdminUserBean> localAdminUsers = new ArrayList<>();

    /**
     * The configuration as written into the policy file for the agents: the discovery id and type,
     * and the excluded accounts, each with its account name and built-in flag. Keys of unset
     * values are left out, since Properties holds no null values.
     */
    public Properties fetchProperties() {
        Properties properties = new Properties();
        // A null discId is written as -1, the same value an unstored configuration carries.
        properties.put("discId", this.discId != null ? this.discId : -1L);
        if (this.type != null) {
            properties.put("type", this.type);
        }
        // The key is always present, as an empty list when localAdminUsers is null or empty.
        List<HashMap<String, Object>> excludedUsers = new ArrayList<>();
        if (this.localAdminUsers != null) {
            for (LocalAdminUserBean localAdminUserBean : this.localAdminUsers) {
                HashMap<String, Object> user = new HashMap<>();
                // HashMap takes null values, so an account without a name still goes in, with a
                // null userName.
                user.put("userName", localAdminUserBean.getUserName());
                // A missing built-in flag is sent as false, never null.
                user.put("buildInAdminUser", localAdminUserBean.getBuildInAdminUser() != null ? localAdminUserBean.getBuildInAdminUser() : Boolean.FALSE);
                excludedUsers.add(user);
            }
        }
        properties.put("localAdminUsers", excludedUsers);
        return properties;
    }

    public Long getDiscId() {
        return discId;
    }

    public void setDiscId(Long discId) {
        this.discId = discId;
    }

    public Long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(Long customerId) {
        this.customerId = customerId;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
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

    public Long getLastModifiedOn() {
        return lastModifiedOn;
    }

    public void setLastModifiedOn(Long lastModifiedOn) {
        this.lastModifiedOn = lastModifiedOn;
    }

    public List<Long> getCustomGroupIds() {
        return customGroupIds;
    }

    public void setCustomGroupIds(List<Long> customGroupIds) {
        this.customGroupIds = customGroupIds;
    }

    public List<LocalAdminUserBean> getLocalAdminUsers() {
        return localAdminUsers;
    }

    public void setLocalAdminUsers(List<LocalAdminUserBean> localAdminUsers) {
        this.localAdminUsers = localAdminUsers;
    }
}
