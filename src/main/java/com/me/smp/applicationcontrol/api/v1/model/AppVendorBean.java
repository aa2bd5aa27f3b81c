/*
 * Holds one vendor's id, name and verification state, filled from database rows. It converts them
 * both to a row for the ACPVendorDetails table and to a cached JSON object. The row is rebuilt
 * from the fields on each call, but the JSON is built only on the first fetchAsJSON call.
 */
package com.me.smp.applicationcontrol.api.v1.model;

import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.logging.Logger;

import org.json.JSONObject;

public class AppVendorBean {

    /**
     * These fields are package-private, so classes in this package can read and write them
     * directly without the setters.
     */
    String vendorName;
    Long vendorID;
    Integer isVerified;

    @JsonIgnore
    JSONObject jsonObject;

    public AppVendorBean(){
        this.vendorName = "";
        this.vendorID = -1L;
        this.isVerified = 0;
        this.jsonObject = null;
    }

    /**
     * isVerified stays null here; only the two-row constructor reads it, from the rule row.
     */
    public AppVendorBean(Row vendorRow) {
        this.vendorID = (Long) vendorRow.get("VENDOR_ID");
        this.vendorName = (String) vendorRow.get("VENDOR_NAME");
    }

    public AppVendorBean(Row vendorRow, Row vendorRuleRow) {
        this.vendorID = (Long) vendorRow.get("VENDOR_ID");
        this.vendorName = (String) vendorRow.get("VENDOR_NAME");
        this.isVerified = vendorRuleRow.getInt("VERIFICATION_STATUS");
    }

    /**
     * With toUpdate true the VENDOR_ID column is left unset, so the row carries only the name.
     * With false it also carries the current vendorID, for example -1 for a bean made by the
     * no-argument constructor.
     */
    public Row getAsRow(Boolean toUpdate){
            Row appVendorRow = new Row("ACPVendorDetails");
            if(!toUpdate) {
                appVendorRow.set("VENDOR_ID", this.vendorID);
            }
            appVendorRow.set("VENDOR_NAME", this.vendorName);
            return appVendorRow;
    }

    public JSONObject fetchAsJSON(){
        // The object is built once, as in the other beans, so field changes after the first call
        // are not reflected. A null vendorID leaves its key out.
        if(this.jsonObject == null){
            this.jsonObject = new JSONObject();
            try {
                this.jsonObject.put("vendorID",(this.vendorID == null) ? null : this.vendorID.toString());
                this.jsonObject.put("vendorName",this.vendorName);
                this.jsonObject.put("isVerified",this.isVerified);
            } catch (Exception ex) {
                SyMLogger.error(Logger.getLogger("AppCtrlLogger"), AppVendorBean.class.getName(), "fetchAsJSON" , "Exception while setting JSON Object from bean::AppVendorBean",ex);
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
}
