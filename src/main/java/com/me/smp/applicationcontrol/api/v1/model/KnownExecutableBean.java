/*
 * Describes one executable file and its vendor for the API, filled from database rows and exported
 * as a cached JSON object. Each Row constructor first sets the vendor name to the localized
 * "undefined" message and replaces it only when a usable vendor row is given. It then copies the
 * executable's id and file name. fetchAsJSON builds its object once from the fields and returns
 * the same object afterward.
 */
package com.me.smp.applicationcontrol.api.v1.model;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.logging.Logger;

import org.json.JSONObject;

public class KnownExecutableBean {

    private Long executableID;
    private String fileName;
    private String vendorName;
    private Long vendorID;
    private Integer isVerified;

    @JsonIgnore
    private JSONObject jsonObject;

    public KnownExecutableBean() {
        this.vendorID = -1L;
        this.vendorName = "";
        this.executableID = -1L;
        this.fileName = "";
        this.isVerified = 0;
        this.jsonObject = null;
    }

    /**
     * The I18N lookup can throw, which is why the constructor declares Exception. With a null
     * vendorRow, vendorID stays null while the name keeps the localized placeholder. isVerified
     * always stays null here, and executableRow must be non-null.
     */
    public KnownExecutableBean(Row vendorRow, Row executableRow) throws Exception {
        this.vendorName = I18N.getMsg("smp.appctrl.undefined");
        if(vendorRow != null){
            this.vendorID = (Long) vendorRow.get("VENDOR_ID");
            this.vendorName = (String) vendorRow.get("VENDOR_NAME");
        }
        this.executableID = (Long) executableRow.get("EXECUTABLE_ID");
        this.fileName = (String) executableRow.get("FILE_NAME");
    }

    public KnownExecutableBean(Row vendorRow, Row executableRow, Row exeRuleRow) throws Exception {
            this.vendorName = I18N.getMsg("smp.appctrl.undefined");
        if(vendorRow != null){
            // The "unknown-acp" vendor keeps the placeholder name and a null vendorID, as if no
            // vendor row had been passed.
            if(!vendorRow.getString("VENDOR_NAME").equals("unknown-acp")){
                this.vendorID = (Long) vendorRow.get("VENDOR_ID");
                this.vendorName = (String) vendorRow.get("VENDOR_NAME");
            }
        }
        // The rule row must be non-null; it supplies the verification status that the two-row
        // constructor leaves null.
        this.isVerified = exeRuleRow.getInt("VERIFICATION_STATUS");
        this.executableID = (Long) executableRow.get("EXECUTABLE_ID");
        this.fileName = (String) executableRow.get("FILE_NAME");
    }

    public JSONObject fetchAsJSON(){
        // Only the first call builds the object, so fields must be set before it. Null ids are
        // left out because org.json drops a key put with a null value.
        if(this.jsonObject == null){
            this.jsonObject = new JSONObject();
            try {
                this.jsonObject.put("vendorID", (this.vendorID == null) ? null : this.vendorID.toString());
                this.jsonObject.put("vendorName",this.vendorName);
                this.jsonObject.put("executableID", (this.executableID == null) ? null : this.executableID.toString());
                this.jsonObject.put("fileName",this.fileName);
                this.jsonObject.put("isVerified",this.isVerified);
            } catch (Exception ex) {
                // Errors are logged, and the partly built object is still cached and returned.
                SyMLogger.error(Logger.getLogger("AppCtrlLogger"), KnownExecutableBean.class.getName(), "fetchAsJSON" , "Exception while setting JSON Object from bean::KnownExecutableBean",ex);
            }
        }
        return jsonObject;
    }

    public Long getExecutableID() {
        return executableID;
    }

    public void setExecutableID(Long executableID) {
        this.executableID = executableID;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getVendorName() {
        return vendorName;
    }

    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    public Long getVendorID() {
        return vendorID;
    }

    public void setVendorID(Long vendorID) {
        this.vendorID = vendorID;
    }

    public Integer getIsVerified() {
        return isVerified;
    }

    public void setIsVerified(Integer isVerified) {
        this.isVerified = isVerified;
    }
}
