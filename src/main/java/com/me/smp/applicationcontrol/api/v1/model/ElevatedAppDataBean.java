/*
 * Keeps one elevated-run record as plain mutable state with no logic of its own. Every field
 * starts null, and each setter stores its value exactly as given, with no trimming, checks or
 * copying. The ids are Long wrappers, so an id not yet assigned stays null rather than 0. No
 * equals or hashCode is defined, so two beans with the same data still compare by identity.
 */
package com.me.smp.applicationcontrol.api.v1.model;

/**
 * One application a user ran with elevated rights, as reported by an agent, with the repository
 * ids it was matched to or stored under. The agent data handler fills the reported fields, then
 * the ids as it finds or adds the vendor, product, executable, file hash, their relations and the
 * computer's executable entry.
 */
public class ElevatedAppDataBean {

    /**
     * Long wrapper, so a record built without a computer id keeps null here instead of 0.
     */
    private Long resourceID;
    private Long userID;
    private String vendorName;
    private String productName;
    /**
     * Hash text as reported. The bean does not check its length, case or characters, so two
     * spellings of the same digest are two different values here.
     */
    private String sha256_Hash;
    private String fileName;
    private String companyName;
    private String serialNumber;
    private String productVersion;
    private String fileVersion;
    private String fileDescription;
    private String fileOwner;
    private String filePath;
    private String parentExeName;
    /**
     * Stored as a Long with no unit or time-zone handling in this class; the value is whatever the
     * caller set.
     */
    private Long requestedTime;
    private String requestedReason;
    /**
     * An Integer flag rather than a boolean, so it can be null when nothing was reported. The bean
     * attaches no meaning to 0 or 1 itself.
     */
    private Integer isVerified;
    /**
     * These name strings and the counter variants below are independent fields; none is derived
     * from another or from serialNumber in this class.
     */
    private String issuerCommonName;
    private String subjectCommonName;
    private String counterSerialNumber;
    private String counterIssuerCommonName;
    private String counterSubjectCommonName;
    /**
     * The repository ids from here on start null and are filled one at a time. The bean never
     * derives one from another, so reading, say, hashExeProVenID before it was set gives null, not
     * a value computed from the vendor, product and hash ids.
     */
    private Long vendorID;
    private Long productID;
    private Long executableID;
    private Long fileHashID;
    private Long prodVenID;
    private Long exeProVenID;
    private Long hashExeProVenID;
    private Long resExeMapID;

    public Long getResourceID() {
        return resourceID;
    }

    public void setResourceID(Long resourceID) {
        this.resourceID = resourceID;
    }

    public Long getUserID() {
        return userID;
    }

    public void setUserID(Long userID) {
        this.userID = userID;
    }

    public String getVendorName() {
        return vendorName;
    }

    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    /**
     * The underscore stays in the accessor name, so bean-style introspection sees the property as
     * sha256_Hash. Renaming the accessor changes that name.
     */
    public String getSha256_Hash() {
        return sha256_Hash;
    }

    public void setSha256_Hash(String sha256_Hash) {
        this.sha256_Hash = sha256_Hash;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    public String getFileVersion() {
        return fileVersion;
    }

    public void setFileVersion(String fileVersion) {
        this.fileVersion = fileVersion;
    }

    public String getFileDescription() {
        return fileDescription;
    }

    public void setFileDescription(String fileDescription) {
        this.fileDescription = fileDescription;
    }

    public void setFileOwner(String fileOwner) {
        this.fileOwner = fileOwner;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setParentExeName(String parentExeName) {
        this.parentExeName = parentExeName;
    }

    public Long getRequestedTime() {
        return requestedTime;
    }

    public void setRequestedTime(Long requestedTime) {
        this.requestedTime = requestedTime;
    }

    public String getRequestedReason() {
        return requestedReason;
    }

    public void setRequestedReason(String requestedReason) {
        this.requestedReason = requestedReason;
    }

    /**
     * Returns the wrapper as is; unboxing it to an int at a call site throws NullPointerException
     * when unset.
     */
    public Integer getIsVerified() {
        return isVerified;
    }

    public void setIsVerified(Integer isVerified) {
        this.isVerified = isVerified;
    }

    public String getIssuerCommonName() {
        return issuerCommonName;
    }

    public void setIssuerCommonName(String issuerCommonName) {
        this.issuerCommonName = issuerCommonName;
    }

    public String getSubjectCommonName() {
        return subjectCommonName;
    }

    public void setSubjectCommonName(String subjectCommonName) {
        this.subjectCommonName = subjectCommonName;
    }

    public String getCounterSerialNumber() {
        return counterSerialNumber;
    }

    public void setCounterSerialNumber(String counterSerialNumber) {
        this.counterSerialNumber = counterSerialNumber;
    }

    public String getCounterIssuerCommonName() {
        return counterIssuerCommonName;
    }

    public void setCounterIssuerCommonName(String counterIssuerCommonName) {
        this.counterIssuerCommonName = counterIssuerCommonName;
    }

    public String getCounterSubjectCommonName() {
        return counterSubjectCommonName;
    }

    public void setCounterSubjectCommonName(String counterSubjectCommonName) {
        this.counterSubjectCommonName = counterSubjectCommonName;
    }

    public Long getVendorID() {
        return vendorID;
    }

    public void setVendorID(Long vendorID) {
        this.vendorID = vendorID;
    }

    public Long getProductID() {
        return productID;
    }

    public void setProductID(Long productID) {
        this.productID = productID;
    }

    public Long getExecutableID() {
        return executableID;
    }

    public void setExecutableID(Long executableID) {
        this.executableID = executableID;
    }

    public Long getFileHashID() {
        return fileHashID;
    }

    public void setFileHashID(Long fileHashID) {
        this.fileHashID = fileHashID;
    }

    public Long getProdVenID() {
        return prodVenID;
    }

    public void setProdVenID(Long prodVenID) {
        this.prodVenID = prodVenID;
    }

    public Long getExeProVenID() {
        return exeProVenID;
    }

    public void setExeProVenID(Long exeProVenID) {
        this.exeProVenID = exeProVenID;
    }

    public Long getHashExeProVenID() {
        return hashExeProVenID;
    }

    public void setHashExeProVenID(Long hashExeProVenID) {
        this.hashExeProVenID = hashExeProVenID;
    }

    public Long getResExeMapID() {
        return resExeMapID;
    }

    /**
     * Like every id setter here, it accepts null, which clears a value set earlier rather than
     * being ignored.
     */
    public void setResExeMapID(Long resExeMapID) {
        this.resExeMapID = resExeMapID;
    }
}
