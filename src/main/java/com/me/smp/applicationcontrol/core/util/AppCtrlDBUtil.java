package com.me.smp.applicationcontrol.core.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.smp.applicationcontrol.api.v1.model.AppRuleBean;
import com.me.smp.applicationcontrol.api.v1.service.AppGroupService;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

// Database helpers for the vendor, file hash, product, certificate and app rule repositories,
// plus rule lookup and assembly of rule data.
public class AppCtrlDBUtil {

    private static Logger queryLogger = Logger.getLogger("QueryLogger");
    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
    private static String sourceClass = AppCtrlDBUtil.class.getName();


    public DataObject getAppRuleTypeListDO(Criteria criteria) throws Exception {
        return DataAccess.get("ApplicationRuleTypes", criteria);
    }

    private DataObject getVendorRepoDO(String vendorName, String teamID, Integer platformID) throws Exception {
        DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
        // An invalid vendor name skips the query and returns an empty data object. Callers then
        // see "not found", or an insert attempt with that name in addOrUpdateVendorRepo.
        if (SyMUtil.isStringValid(vendorName)) {
            // Vendor names are matched with the case-insensitive flag, unlike the file hash
            // lookup, which matches case-sensitively.
            Criteria criteria = new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"), vendorName, QueryConstants.EQUAL, Boolean.TRUE.booleanValue());
            criteria = criteria.and(new Criteria(Column.getColumn("ACPVendorDetails", "PLATFORM_ID"), platformID, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("ACPVendorDetails", "TEAM_ID"), teamID, QueryConstants.EQUAL));
            dataObject = DataAccess.get("ACPVendorDetails", criteria);
        }
        return dataObject;
    }

    public Long getVendorIDFromRepo(String vendorName, String teamID, Integer platformID) {
        String sourceMethod = "getVendorIDFromRepo";
        // -1 means "not found or lookup failed". Lookup errors are logged, not thrown.
        Long vendorID = -1L;
        try {
            DataObject dataObject = getVendorRepoDO(vendorName, teamID, platformID);
            if (!dataObject.isEmpty()) {
                vendorID = (Long) dataObject.getRow("ACPVendorDetails").get("VENDOR_ID");
            }
        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + ":: Vendor check in the master repo for the vendorName: " + vendorName + " failed due to exception:: ", ex);
        }
        return vendorID;
    }

    public Long addOrUpdateVendorRepo(String vendorName, String teamID, Integer platformID) {
        String sourceMethod = "addOrUpdateVendorRepo";
        Long vendorID = -1L;
        try {
            DataObject dataObject = getVendorRepoDO(vendorName, teamID, platformID);
            // A row is inserted only when no vendor matches name, platform and team. An existing
            // match is returned unchanged, so nothing is ever updated here. The VENDOR_ID is read
            // back from the data object that add returns.
            if (dataObject.isEmpty()) {
                Row row = new Row("ACPVendorDetails");
                row.set("VENDOR_NAME", vendorName);
                row.set("PLATFORM_ID", platformID);
                row.set("TEAM_ID", teamID);
                dataObject.addRow(row);
                dataObject = SyMUtil.getPersistence().add(dataObject);
            }
            vendorID = (Long) dataObject.getRow("ACPVendorDetails").get("VENDOR_ID");
        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + "::Exception while adding vendor details to the vendor repository. Details: " + vendorName + " : ", ex);
        }
        return vendorID;
    }

    private DataObject getFileHashRepoDO(String hashValue, Integer hashType, Integer platformID, Long customerID) throws Exception {
        DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
        // The hash is matched case-sensitively, so the same digest in different letter case
        // creates separate rows.
        Criteria criteria = new Criteria(Column.getColumn("ACPFileHashDetails", "SHA256_HASH"), hashValue, QueryConstants.EQUAL, false);
        criteria = criteria.and(new Criteria(Column.getColumn("ACPFileHashDetails", "HASH_TYPE"), hashType, QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("ACPFileHashDetails", "PLATFORM_ID"), platformID, QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("ACPFileHashDetails", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
        dataObject = DataAccess.get("ACPFileHashDetails", criteria);
        return dataObject;
    }

    public Long getFileHashIDFromRepo(String hashValue, Integer hashType, Integer platformID, Long customerID) {
        String sourceMethod = "getFileHashIDFromRepo";
        Long fileHashID = -1L;
        try {
            DataObject dataObject = getFileHashRepoDO(hashValue, hashType, platformID, customerID);
            if (!dataObject.isEmpty()) {
                fileHashID = (Long) dataObject.getRow("ACPFileHashDetails").get("FILE_HASH_ID");
            }
        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + "::File Hash check in the master repo for the hashValue:" + hashValue + " hashType:" + hashType + "failed due to exception:: ", ex);
        }
        return fileHashID;
    }

    public Long addOrUpdateFileHashRepo(String fileName, String sha256, String fileVersion, String productVersion, Integer hashType, Integer platformID, Long customerID) {
        Long fileHashId = -1L;
        String sourceMethod = "addOrUpdateFileHashRepo";
        try {
            DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
            Long.valueOf(System.currentTimeMillis());
            // A null hash returns -1 without touching the database, since the hash is part of the
            // row's identity.
            if (sha256 == null) {
                return fileHashId;
            }
            // Hash, hash type, platform and customer form the lookup key. A match only has its
            // file name and versions overwritten, and its key columns stay as they were.
            dataObject = getFileHashRepoDO(sha256, hashType, platformID, customerID);
            if (dataObject.isEmpty()) {
                Row row = new Row("ACPFileHashDetails");
                row.set("FILE_NAME", fileName);
                row.set("SHA256_HASH", sha256);
                row.set("HASH_TYPE", hashType);
                row.set("PLATFORM_ID", platformID);
                row.set("FILE_VERSION", fileVersion);
                row.set("PRODUCT_VERSION", productVersion);
                row.set("CUSTOMER_ID", customerID);
                dataObject.addRow(row);
            } else {
                Row row = dataObject.getFirstRow("ACPFileHashDetails");
                row.set("FILE_NAME", fileName);
                row.set("FILE_VERSION", fileVersion);
                row.set("PRODUCT_VERSION", productVersion);
                dataObject.updateRow(row);
            }
            // A single update call persists either the newly added row or the modified existing
            // row. FILE_HASH_ID is read from the returned object, so a new row's generated ID is
            // picked up.
            dataObject = SyMUtil.getPersistence().update(dataObject);
            fileHashId = (Long) dataObject.getRow("ACPFileHashDetails").get("FILE_HASH_ID");
        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + ":: Exception while adding file hash details to the FileHash repository. FileName:" + fileName + "sha256:" + sha256, ex);
        }
        return fileHashId;
    }

    public Long getProductIDFromRepo(String productName, String bundleID, Integer platformID) {
        String sourceMethod = "getProductIDFromRepo";
        Long productID = -1L;
        try {
            DataObject dataObject = getProductDetailsDO(productName, bundleID, platformID);
            if (dataObject != null && !dataObject.isEmpty()) {
                productID = (Long) dataObject.getRow("ACPProductDetails").get("PRODUCT_ID");
            }
        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + ":: Product Details check in the master repo for the productName: " + productName + " failed due to exception:: ", ex);
        }
        return productID;
    }

    private DataObject getProductDetailsDO(String productName, String bundleID, Integer platformID) throws Exception {
        String sourceMethod = "getProductDetailsDO";
        // A null result, not an empty data object, stands for an invalid product name. The product
        // methods check for both.
        DataObject dataObject = null;
        if (SyMUtil.isStringValid(productName)) {
            Criteria prodCrit = new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"), productName, QueryConstants.EQUAL);
            prodCrit = prodCrit.and(new Criteria(Column.getColumn("ACPProductDetails", "PLATFORM_ID"), platformID, QueryConstants.EQUAL));
            prodCrit = prodCrit.and(new Criteria(Column.getColumn("ACPProductDetails", "BUNDLE_ID"), bundleID, QueryConstants.EQUAL));
            dataObject = DataAccess.get("ACPProductDetails", prodCrit);
        }
        return dataObject;
    }

    public Long addOrUpdateProductDetailsRepo(String productName, String bundleID, Integer platformID) {
        String sourceMethod = "addOrUpdateProductDetailsRepo";
        Long productID = -1L;
        try {
            DataObject dataObject = getProductDetailsDO(productName, bundleID, platformID);
            // An invalid product name still reaches this branch and inserts a row with that name.
            // Existing matches are returned without changes.
            if (dataObject == null || dataObject.isEmpty()) {
                dataObject = new WritableDataObject();
                Row row = new Row("ACPProductDetails");
                row.set("PRODUCT_NAME", productName);
                row.set("PLATFORM_ID", platformID);
                row.set("BUNDLE_ID", bundleID);
                dataObject.addRow(row);
                dataObject = SyMUtil.getPersistence().update(dataObject);
            }
            productID = (Long) dataObject.getRow("ACPProductDetails").get("PRODUCT_ID");
        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + "::Exception while adding product details to the productdetails repository. Details: " + productName, ex);
        }
        return productID;
    }

    public DataObject getCertificateDO(Long customerId, String serialNumber) throws Exception {
        // Only the serial number is matched. The customer ID parameter does not narrow the query.
        Criteria criteria = new Criteria(Column.getColumn("CertificateRepo", "SERIAL_NUMBER"), serialNumber, QueryConstants.EQUAL);
        DataObject dataObject = DataAccess.get("CertificateRepo", criteria);
        return dataObject;
    }

    /**
     * Lookup exceptions are caught and logged, and -1 is returned, even though the method declares
     * that it throws.
     */
    public Long getCertificateID(Long customerID, String serialNumber) throws Exception {
        String sourceMethod = "getCertificateID";
        Long certificateID = -1L;
        try {
            DataObject dataObject = getCertificateDO(customerID, serialNumber);
            if (!dataObject.isEmpty()) {
                certificateID = (Long) dataObject.getRow("CertificateRepo").get("CERTIFICATE_ID");
            }
        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + "::Certificate check in the certificate for the serialNumber: " + serialNumber + "failed due to exception:: ", ex);
        }
        return certificateID;
    }


    private Row formCustomRuleRowFromJSON(JSONObject executableObj) throws Exception {
        String serialNumber = null;
        String issuerCommonName = null;
        String subjectCommonName = null;
        String counterSerialNumber = null;
        String counterIssuerName = null;
        String counterSubjectName = null;
        String productName = null;
        String minProductVersion = null;
        String maxProductVersion = null;
        String minFileVersion = null;
        String maxFileVersion = null;
        String fileOwner = null;
        String sha256Hash = null;
        String fileName = null;
        String fileDescription = null;
        String vendorName = null;
        Integer isVerified = 0;
        String companyName = null;

        Row row = new Row("CustomRules");

        // Issuer and subject names are read only when a serial number is present.
        // Counter-signature fields are read only nested under it.
        if (executableObj.has("serialNumber")) {
            serialNumber = (String) executableObj.get("serialNumber");
            // A present key whose value is not a String, such as JSONObject.NULL, fails this cast
            // with a ClassCastException that propagates to the caller.
            issuerCommonName = (String) executableObj.get("issuerCommonName");
            subjectCommonName = (String) executableObj.get("subjectCommonName");

            if (executableObj.has("counterSerialNumber")) {
                counterSerialNumber = (String) executableObj.get("counterSerialNumber");
                counterIssuerName = (String) executableObj.get("counterIssuerCommonName");
                counterSubjectName = (String) executableObj.get("counterSubjectName");
            }
        }
        if (executableObj.has("productName")) {
            productName = (String) executableObj.get("productName");
            minProductVersion = (String) executableObj.get("productMinVersion");
            maxProductVersion = (String) executableObj.get("productMaxVersion");
        }
        if (executableObj.has("fileOwner")) {
            fileOwner = (String) executableObj.get("fileOwner");
        }
        if (executableObj.has("fileName")) {
            fileName = (String) executableObj.get("fileName");
        }
        if (executableObj.has("sha256Hash")) {
            sha256Hash = (String) executableObj.get("sha256Hash");
        }
        if (executableObj.has("vendorName")) {
            vendorName = (String) executableObj.get("vendorName");
            // The isVerified flag counts only when vendorName is present. Otherwise the row keeps
            // the default of 0.
            if (executableObj.has("isVerified")) {
                isVerified = (Integer) executableObj.get("isVerified");
            }
        }
        // The presence check uses fileMinVersion and fileMaxVersion, but both branches read the
        // value under the fileVersion key.
        if (executableObj.has("fileMinVersion")) {
            minFileVersion = (String) executableObj.get("fileVersion");
        }
        if (executableObj.has("fileMaxVersion")) {
            maxFileVersion = (String) executableObj.get("fileVersion");
        }
        if (executableObj.has("description")) {
            fileDescription = (String) executableObj.get("description");
        }
        if (executableObj.has("fileOwner")) {
            fileOwner = (String) executableObj.get("fileOwner");
        }
        if (executableObj.has("companyName")) {
            companyName = (String) executableObj.get("companyName");
        }

        // Every column is set explicitly, so fields absent from the JSON are written as null
        // rather than left unset.
        row.set("COUNTER_SERIAL_NUMBER", counterSerialNumber);
        row.set("COUNTER_ISSUER_COMMON_NAME", counterIssuerName);
        row.set("COUNTER_SUBJECT_COMMON_NAME", counterSubjectName);

        row.set("SERIAL_NUMBER", serialNumber);
        row.set("ISSUER_COMMON_NAME", issuerCommonName);
        row.set("SUBJECT_COMMON_NAME", subjectCommonName);

        row.set("IS_VERIFIED", isVerified);
        row.set("VENDOR_NAME", vendorName);
        row.set("SHA256_HASH", sha256Hash);
        row.set("FILE_NAME", fileName);
        row.set("FILE_DESCRIPTION", fileDescription);
        row.set("FILE_OWNER", fileOwner);
        row.set("MIN_FILE_VERSION", minFileVersion);
        row.set("MAX_FILE_VERSION", maxFileVersion);
        row.set("MIN_PRODUCT_VERSION", minProductVersion);
        row.set("MAX_PRODUCT_VERSION", maxProductVersion);
        row.set("COMPANY_NAME", companyName);

        return row;
    }

    public Map getAppRuleTypeNames() {
        String sourceMethod = "getAppRuleTypeName";
        String appRuleTypeName = "";
        Map ruleTypes = new HashMap();
        Integer appRuleTypeID = -1;
        try {
            // Only these rule type IDs are loaded. Any type outside this list is left out of the
            // name map, and so also out of getAllRulesForAppGroup.
            DataObject dataObject = this.getAppRuleTypeListDO(new Criteria(Column.getColumn("ApplicationRuleTypes", "APP_RULE_TYPE"), new int[]{1, 2, 3, 4, 5, 9}, QueryConstants.IN));
            if (!dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("ApplicationRuleTypes");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    appRuleTypeName = (String) row.get("APP_RULE_TYPE_NAME_I18N");
                    // The stored value is an i18n key, which is resolved to display text before it
                    // is used as a map value.
                    appRuleTypeName = I18N.getMsg(appRuleTypeName, new Object[0]);
                    appRuleTypeID = (Integer) row.get("APP_RULE_TYPE");
                    ruleTypes.put(appRuleTypeID, appRuleTypeName);
                }
            }
        } catch (Exception ex) {
            // Any failure returns whatever types were mapped before the error, possibly an empty
            // map, never null.
            appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + ":: Exception while fetching the app rule type name from the app rule type ID: " + appRuleTypeID, ex);
        }
        return ruleTypes;
    }

    public static String getPlatformName(Integer platformType) {
        String sourceMethod = "getPlatformName";
        String groupTypeName = "";
        try {
            // Auto-unboxing a null platformType throws a NullPointerException here, which the
            // catch logs, and an empty string is returned.
            switch (platformType) {
                // Any platform other than 1 or 2 yields an empty string.
                case 1:
                    groupTypeName = I18N.getMsg("dc.common.windows", new Object[0]);
                    break;
                // This case has no break and falls through into default, which does nothing.
                case 2:
                    groupTypeName = I18N.getMsg("dc.common.mac", new Object[0]);
                default:
                    break;
            }
        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + ":: Exception while fetching the policy name from the Platform ID:" + platformType, ex);
        }
        return groupTypeName;
    }

    public static String getAppGroupTypeName(Integer groupTypeID) {
        String sourceMethod = "getAppGroupTypeName";
        String groupTypeName = "";
        try {
            // Types 2 and 4 share one label and types 3 and 5 share another. Unlisted IDs, or a
            // null ID, give an empty string.
            switch (groupTypeID) {
                case 0:
                    groupTypeName = I18N.getMsg("smp.appctrl.appgroup.whitelist", new Object[0]);
                    break;
                case 1:
                    groupTypeName = I18N.getMsg("smp.appctrl.appgroup.blacklist", new Object[0]);
                    break;
                case 2:
                case 4:
                    groupTypeName = I18N.getMsg("smp.appctrl.appgroup.priv_specific_app", new Object[0]);
                    break;
                case 3:
                case 5:
                    groupTypeName = I18N.getMsg("smp.appctrl.appgroup.privilege_all_whitelist", new Object[0]);
                    break;
                case 6:
                    groupTypeName = I18N.getMsg("smp.appctrl.appgroup.child_process", new Object[0]);
                    break;
            }
        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + ":: Exception while fetching the app group type name from the app group type ID:" + groupTypeID, ex);
        }
        return groupTypeName;
    }

    public String getAppRuleTypeName(Integer appRuleTypeID) {
        String sourceMethod = "getAppRuleTypeName";
        String appRuleTypeName = "";
        try {
            Criteria criteria = new Criteria(Column.getColumn("ApplicationRuleTypes", "APP_RULE_TYPE"), appRuleTypeID, QueryConstants.EQUAL);
            DataObject dataObject = this.getAppRuleTypeListDO(criteria);
            // When no row matches the ID, an empty string is returned, the same as on error.
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("ApplicationRuleTypes");
                appRuleTypeName = (String) row.get("APP_RULE_TYPE_NAME_I18N");
                appRuleTypeName = I18N.getMsg(appRuleTypeName, new Object[0]);
            }
        } catch (Exception ex) {
            AppCtrlLogUtil.addLog(appCtrlLogger, Level.SEVERE, " {0} :: {1} :: Exception while fetching the app rule type name from the app rule type ID: {2}", new Object[]{
                sourceClass, sourceMethod, appRuleTypeID}, ex);
        }
        return appRuleTypeName;
    }


    public List getAllRulesForAppGroup(Long appGroupID, Long customerID) throws SQLException {
        List<AppRuleBean> applicationRules = new ArrayList<>();
        Map<Integer,String> appRuleTypes =this.getAppRuleTypeNames();
        for (Map.Entry<Integer, String> rule : appRuleTypes.entrySet()) {
            // Each rule type is fetched separately with its own query and its own connection. The
            // translated type name from the map is copied onto every bean of that type.
            List<AppRuleBean> ruleArray = this.getIndividualRuleTypeData(customerID,appGroupID,rule.getKey(),appRuleTypes.get(rule.getKey()));
            if (ruleArray.size() > 0) {
                // This logs the per-type row count at SEVERE level, so it appears even when the
                // logger filters out lower levels.
                appCtrlLogger.log(Level.SEVERE,rule.getValue()+" size: "+ruleArray.size());
                applicationRules.addAll(ruleArray);
            }
        }
        return applicationRules;
    }

    private List getIndividualRuleTypeData(Long customerID,Long appgroupID, Integer appRuleType, String appRuleTypeName) throws SQLException {
        DataSet dataSet = null;
        Connection connection = null;
        List<AppRuleBean> applicationRules = new ArrayList<>();
        try {
            connection = RelationalAPI.getInstance().getConnection();
            int start = 0;
            int offset = 1000;
            SelectQuery selectQuery = this.getRuleQuery(appRuleType);
            // The rule must belong to the group, and both the group and the master rule must
            // belong to the same customer. This keeps rules from another customer out even when
            // group IDs collide.
            Criteria criteria = new Criteria(Column.getColumn("ACPApplicationGroupToRulesRel", "APP_GROUP_ID"), appgroupID, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ApplicationGroupDetails", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("MasterApplicationRules", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));

            selectQuery.setCriteria(criteria);
            int count=0;
            // Fetch in pages of 'offset' rows until a page comes back short
            do {
                // Pages are requested in blocks of 1000 rows starting at 0, 1000, 2000 and so on.
                // The loop continues only while a page comes back exactly full, so 2500 matching
                // rows take three queries (1000, 1000, 500). A row total that is an exact multiple
                // of 1000 costs one extra query that returns zero rows.
                selectQuery.setRange(new Range(start, offset));
                // Each page opens a new DataSet on the shared connection. Only the DataSet still
                // held when the method exits is closed in the finally block.
                dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
                // The count is reset on every page because the loop condition depends only on the
                // rows read from the latest page.
                count=0;
                while(dataSet.next()){
                    AppRuleBean appRuleBean = new AppRuleBean();
                    Long appRuleID = dataSet.getLong("APP_RULE_ID");
                    JSONObject ruleObject = new AppGroupService().processRuleDetailsObjFromDO(appRuleID, appRuleType, dataSet, customerID);
                    appRuleBean.setAppRuleID(appRuleID);
                    appRuleBean.setAppRuleName(appRuleTypeName);
                    appRuleBean.setAppRuleType(appRuleType);
                    appRuleBean.setRuleDetails(ruleObject.toString());
                    applicationRules.add(appRuleBean);
                    count++;
                }
                start+=offset;
            }while(count==offset);
           
        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE,"Exception occurred while fetching rule data for individual rule types: ",ex);
            return applicationRules;
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
            if (connection != null) {
                connection.close();
            }
        }

        return applicationRules;
    }

    
}
