/*
 * Carries one product's vendor and product identity as an API model, filled from database rows or
 * by setters, and turned into a JSON object on demand. Each Row constructor copies named columns
 * into the fields. fetchAsJSON builds its JSON once from those fields and keeps it for later
 * calls, so the fields should be final before the first fetchAsJSON call.
 */
package com.me.smp.applicationcontrol.api.v1.model;

import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.logging.Logger;

import org.json.JSONObject;

public class AppProductBean {

    private Long vendorID;
    private Long productDetailsID;
    private String vendorName;
    private String productName;
    private Integer isVerified;
    private Integer resourceCount;

    @JsonIgnore
    private JSONObject jsonObject;

    /**
     * Empty-bean defaults are -1 for both ids and the resource count, empty names, and zero for
     * isVerified, with no cached JSON yet.
     */
    public AppProductBean() {
        this.vendorID = -1L;
        this.productDetailsID = -1L;
        this.vendorName = "";
        this.productName = "";
        this.isVerified = 0;
        this.resourceCount = -1;
        this.jsonObject = null;
    }

    /**
     * Fields not set here stay null: isVerified always, and vendorID and vendorName when vendorRow
     * is null. productDetailsRow must be non-null. resourceCount is -1, as no count has been
     * supplied.
     */
    public AppProductBean(Row vendorRow, Row productDetailsRow) {
        if(vendorRow != null){
            this.vendorID = (Long) vendorRow.get("VENDOR_ID");
            this.vendorName = (String) vendorRow.get("VENDOR_NAME");
        }
        this.productDetailsID = (Long) productDetailsRow.get("PRODUCT_ID");
        this.productName = (String) productDetailsRow.get("PRODUCT_NAME");
        this.resourceCount = -1;
    }

    public AppProductBean(Row vendorRow, Row productDetailsRow, Row productRuleRow) {
        if(vendorRow != null){
            // A vendor named "unknown-acp" is treated like a missing vendor, so vendorID and
            // vendorName stay null.
            if(!vendorRow.getString("VENDOR_NAME").equals("unknown-acp")){
                this.vendorID = (Long) vendorRow.get("VENDOR_ID");
                this.vendorName = (String) vendorRow.get("VENDOR_NAME");
            }
        }
        // Unlike the two-row constructor, this one fills isVerified from the rule row, which must
        // be non-null.
        this.isVerified = productRuleRow.getInt("VERIFICATION_STATUS");
        this.productDetailsID = (Long) productDetailsRow.get("PRODUCT_ID");
        this.productName = (String) productDetailsRow.get("PRODUCT_NAME");
        this.resourceCount = -1;
    }

    public JSONObject fetchAsJSON(){
        // The object is built only on the first call and later calls return the same one, so
        // setter changes made afterwards do not show in it.
        if(this.jsonObject == null){
            this.jsonObject = new JSONObject();
            try {
                // Ids go out as strings. In org.json a put with a null value removes the key, so a
                // null vendorID leaves that key out. resourceCount is never written to the JSON.
                this.jsonObject.put("vendorID", (this.vendorID == null) ? null : this.vendorID.toString());
                this.jsonObject.put("vendorName",this.vendorName);
                this.jsonObject.put("productDetailsID", (this.productDetailsID == null) ? null : this.productDetailsID.toString());
                this.jsonObject.put("productName",this.productName);
                this.jsonObject.put("isVerified",this.isVerified);
            } catch (Exception ex) {
                // On failure the error is logged, and the partly filled object is still cached and
                // returned.
                SyMLogger.error(Logger.getLogger("AppCtrlLogger"), AppProductBean.class.getName(), "fetchAsJSON" , "Exception while setting JSON Object from bean::AppProductBean",ex);
            }
        }
        return jsonObject;
    }

    public Long getVendorID() {
        return vendorID;
    }

    public void setVendorID(Long vendorID) {
        this.vendorID = vendorID;
    }

    public Long getProductDetailsID() {
        return productDetailsID;
    }

    public void setProductDetailsID(Long productDetailsID) {
        this.productDetailsID = productDetailsID;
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

    public Integer getIsVerified() {
        return isVerified;
    }

    public void setIsVerified(Integer isVerified) {
        this.isVerified = isVerified;
    }

    public Integer getResourceCount() {
        return resourceCount;
    }

    public void setResourceCount(Integer resourceCount) {
        this.resourceCount = resourceCount;
    }
}
