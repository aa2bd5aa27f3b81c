/*
 * Holds the details one executable reports: vendor and team ID, product and bundle ID, file name,
 * SHA-256, company, path, verification, elevation type and a parent hash-map ID. Each value is a
 * nullable object that stays null until its setter runs.
 */
package com.me.smp.applicationcontrol.api.v1.model;

public class AppCtrlExeDataBean {

    private String vendorName;
    private String teamId;
    private String productName;
    private String bundleId;
    private String fileName;
    private String sha256;
    private String companyName;
    private String fullPath;
    private Integer isVerified;
    private Integer elevationType;
    /**
     * Typed as Object, so callers must cast it to the type they stored.
     */
    private Object parentExeHashMapID;

    public AppCtrlExeDataBean() {

    }


    /**
     * Accessors here drop the get prefix, and JavaBeans introspection takes the is prefix only for
     * boolean. So getElevationType is the only getter that bean-based tools see by its name.
     */
    public String vendorName() {
        return this.vendorName;
    }


    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }


    public String productName() {
        return this.productName;
    }


    public void setProductName(String productName) {
        this.productName = productName;
    }


    public String fileName() {
        return this.fileName;
    }


    public void setFileName(String fileName) {
        this.fileName = fileName;
    }


    public String sha256() {
        return this.sha256;
    }


    public void setSha256(String sha256) {
        this.sha256 = sha256;
    }



    public String companyName() {
        return this.companyName;
    }


    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }


    public String fullPath() {
        return this.fullPath;
    }


    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }




    /**
     * Returns an Integer, not a boolean, and it may be null, so unboxing it without a check can
     * throw.
     */
    public Integer isVerified() {
        return this.isVerified;
    }


    public void setIsVerified(Integer isVerified) {
        this.isVerified = isVerified;
    }


    public Integer getElevationType() {
        return this.elevationType;
    }


    public void setElevationType(Integer elevationType) {
        this.elevationType = elevationType;
    }

    public Object parentExeHashMapID() {
        return this.parentExeHashMapID;
    }


    public void setParentExeHashMapID(Object parentExeHashMapID) {
        this.parentExeHashMapID = parentExeHashMapID;
    }

    public String teamId() {
        return this.teamId;
    }


    /**
     * Whatever the argument is called, it is stored as the team ID read back by teamId().
     */
    public void setTeamId(String vendorTeamID) {
        this.teamId = vendorTeamID;
    }

    public String bundleId() {
        return this.bundleId;
    }


    /**
     * Stored as the bundle ID read back by bundleId().
     */
    public void setBundleId(String productBundleID) {
        this.bundleId = productBundleID;
    }
}
