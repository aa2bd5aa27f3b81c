/*
 * Holds one account row with no logic, and callers fill only the fields a use needs. Null fields
 * are left out of JSON and unknown input properties are ignored, so the same class serves each of
 * the three shapes.
 */
package com.me.smp.applicationcontrol.api.v1.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A local administrator account: as discovered on one computer, as a name shared by several
 * computers (with their count), or as an account excluded from remediation.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LocalAdminUserBean {

    private Long userId;
    private String userName;
    private String fullName;
    /**
     * The accessors getsId and setsId keep the lowercase first letter of the field name. Renaming
     * them to getSId would change the property name derived from them.
     */
    private String sId;
    private String domain;
    /**
     * A Boolean wrapper that may be null; DiscoveryAndRemediationBean.fetchProperties writes FALSE
     * in that case.
     */
    private Boolean buildInAdminUser;
    private Long resourceId;
    private Long resourceCount;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getsId() {
        return sId;
    }

    public void setsId(String sId) {
        this.sId = sId;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public Boolean getBuildInAdminUser() {
        return buildInAdminUser;
    }

    public void setBuildInAdminUser(Boolean buildInAdminUser) {
        this.buildInAdminUser = buildInAdminUser;
    }

    public Long getResourceId() {
        return resourceId;
    }

    public void setResourceId(Long resourceId) {
        this.resourceId = resourceId;
    }

    public Long getResourceCount() {
        return resourceCount;
    }

    public void setResourceCount(Long resourceCount) {
        this.resourceCount = resourceCount;
    }
}
