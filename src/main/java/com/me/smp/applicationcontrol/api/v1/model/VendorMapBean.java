package com.me.smp.applicationcontrol.api.v1.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.HashSet;
import java.util.List;

/**
 * Repository entries of one vendor (or store app publisher) grouped for rule creation. Only the
 * list that fits the rule type is set: products, executables or store apps.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class VendorMapBean {

    /**
     * -1 means "no vendor id": the vendorless product group and store app publishers keep it.
     */
    private Long vendorID = -1L;
    private String vendorName;
    private Integer isVerified;
    /**
     * A HashSet keeps each id once, however often it is added while grouping. The lists below are
     * set separately from it.
     */
    private HashSet<Long> keySet;
    /**
     * The lists stay null unless set. Under NON_NULL, the two that don't fit the rule type are
     * then left out of the JSON.
     */
    private List<Long> productList;
    private List<Long> executableList;
    private List<Long> storeAppList;

    /**
     * Never null unless a caller sets null. With the -1 default, NON_NULL still writes the field,
     * as -1.
     */
    public Long getVendorID() {
        return vendorID;
    }

    public void setVendorID(Long vendorID) {
        this.vendorID = vendorID;
    }

    public String getVendorName() {
        return vendorName;
    }

    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    public Integer getIsVerified() {
        return isVerified;
    }

    public void setIsVerified(Integer isVerified) {
        this.isVerified = isVerified;
    }

    /**
     * Working set of ids collected while grouping; the lists below carry them in the response.
     */
    @JsonIgnore
    public HashSet<Long> getKeySet() {
        return keySet;
    }

    public void setKeySet(HashSet<Long> keySet) {
        this.keySet = keySet;
    }

    public List<Long> getProductList() {
        return productList;
    }

    public void setProductList(List<Long> productList) {
        this.productList = productList;
    }

    public List<Long> getExecutableList() {
        return executableList;
    }

    public void setExecutableList(List<Long> executableList) {
        this.executableList = executableList;
    }

    public List<Long> getStoreAppList() {
        return storeAppList;
    }

    public void setStoreAppList(List<Long> storeAppList) {
        this.storeAppList = storeAppList;
    }
}
