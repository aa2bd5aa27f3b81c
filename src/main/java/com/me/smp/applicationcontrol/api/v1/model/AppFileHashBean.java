/*
 * Holds one file-hash record: an ID, file name, SHA-256 string and an integer hash type. It is
 * built empty or from a persistence Row, and fetchAsJSON turns it into a JSON object once and then
 * returns that same cached object.
 */
package com.me.smp.applicationcontrol.api.v1.model;

import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.logging.Logger;

import org.json.JSONObject;

public class AppFileHashBean {

    private String fileName;
    private String sha256Hash;
    private int hashType;
    private Long fileHashID;
    @JsonIgnore
    private JSONObject jsonObject;

    /**
     * An ID of -1 and empty strings mark a bean not yet backed by a stored row. The hash type
     * stays 0.
     */
    public AppFileHashBean() {
        this.sha256Hash = "";
        this.fileName = "";
        this.fileHashID = -1L;
        this.jsonObject = null;
    }


     /**
      * Reads the stored columns by name. A null HASH_TYPE throws NullPointerException when it is
      * unboxed into the int field.
      */
     public AppFileHashBean(Row fileHashRow) {
        this.fileHashID = (Long) fileHashRow.get("FILE_HASH_ID");
        this.fileName = (String) fileHashRow.get("FILE_NAME");
        this.sha256Hash = (String) fileHashRow.get("SHA256_HASH");
        this.hashType = (Integer) fileHashRow.get("HASH_TYPE");
     }

    public JSONObject fetchAsJSON() {
        // Built only on the first call, so setter changes made later are not seen in the JSON
        // returned.
        if (this.jsonObject == null) {
            this.jsonObject = new JSONObject();
            try {
                // The ID is written as a string. In org.json, putting a null value removes the
                // key, so a null ID leaves fileHashID out.
                this.jsonObject.put("fileHashID", fileHashID == null ? null : fileHashID.toString());
                this.jsonObject.put("fileName", this.fileName);
                this.jsonObject.put("sha256Hash", this.sha256Hash);
                this.jsonObject.put("hashType", this.hashType);

            } catch (Exception ex) {
                SyMLogger.error(Logger.getLogger("AppCtrlLogger"), AppFileHashBean.class.getName(), "fetchAsJSON", "Exception while setting JSON Object from bean::AppFileHashBean", ex);
            }
        }
        return this.jsonObject;
    }

    public Long getFileHashID() {
        return fileHashID;
    }

    public void setFileHashID(Long fileHashID) {
        this.fileHashID = fileHashID;
    }

    public String getFileName() {
        return this.fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getSha256Hash() {
        return this.sha256Hash;
    }

    public void setSha256Hash(String sha256Hash) {
        this.sha256Hash = sha256Hash;
    }

    /**
     * Boxes the int field, so this never returns null.
     */
    public Integer getHashType() {
        return this.hashType;
    }

    public void setHashType(Integer hashType) {
        this.hashType = hashType;
    }
}
