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
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import java.util.Arrays;
import java.util.Properties;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.applicationcontrol.api.v1.model.AppCtrlPolicyBean;
import com.me.smp.applicationcontrol.core.task.AppCtrlOnDemandTask;
import java.util.Hashtable;
import org.json.JSONArray;
import com.adventnet.sym.server.admin.CustomGroupingHandler;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupUtil;
import com.me.smp.common.util.SMPResourceUtil;
import java.util.Collections;
import java.util.Set;
import javax.ws.rs.core.MultivaluedMap;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Operation;
import com.me.devicemanagement.framework.server.scheduler.SchedulerConstants;
import com.me.ems.framework.featureflags.SecurityAddOnFlags;
import com.me.smp.applicationcontrol.core.task.AppCtrlEventFeedCleaner;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;
import com.adventnet.sym.server.util.DBUtil;
import com.me.smp.applicationcontrol.api.v1.model.AppProductBean;
import com.me.smp.applicationcontrol.api.v1.model.AppRulePostBean;
import com.me.smp.applicationcontrol.core.webclient.AppCtrlWebClientUtil;
import com.me.smp.common.dataprovider.RBCAQueryProvider;
import com.me.smp.common.dataprovider.SecurityComputerQueryProvider;
import java.util.HashSet;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.me.smp.applicationcontrol.api.v1.model.AppGroupBean;
import java.util.regex.Pattern;

// Database helpers for the vendor, file hash, product, certificate and app rule repositories,
// plus rule lookup and assembly of rule data.
public class AppCtrlDBUtil {

    private static Logger queryLogger = Logger.getLogger("QueryLogger");
    /**
     * Every log call in this class, including those made through AppCtrlLogUtil.addLog, writes to
     * this logger, with messages tagged by sourceClass and the calling method's name.
     */
    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
    /**
     * Fully qualified class name, used as the class part of the "class:method" tag in log
     * messages.
     */
    private static String sourceClass = AppCtrlDBUtil.class.getName();


    /**
     * Thin wrapper over DataAccess.get on ApplicationRuleTypes. getAppRuleTypeNames and
     * getAppRuleTypeName pass their criteria through it; any data-access exception propagates to
     * them, where it is caught and logged.
     */
    public DataObject getAppRuleTypeListDO(Criteria criteria) throws Exception {
        return DataAccess.get("ApplicationRuleTypes", criteria);
    }

    /**
     * Looks up the vendor by name, platform and team ID together. When vendorName is null or not a
     * valid string no query runs and the freshly constructed, empty DataObject is returned. As a
     * result, both callers treat an invalid name exactly like a vendor that is not in the
     * repository.
     */
    private DataObject getVendorRepoDO(String vendorName, String teamID, Integer platformID) throws Exception {
        DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
        if (SyMUtil.isStringValid(vendorName)) {
            Criteria criteria = new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"), vendorName, QueryConstants.EQUAL, Boolean.TRUE.booleanValue());
            criteria = criteria.and(new Criteria(Column.getColumn("ACPVendorDetails", "PLATFORM_ID"), platformID, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("ACPVendorDetails", "TEAM_ID"), teamID, QueryConstants.EQUAL));
            dataObject = DataAccess.get("ACPVendorDetails", criteria);
        }
        return dataObject;
    }

    /**
     * Read-only lookup that returns VENDOR_ID of the first matching ACPVendorDetails row, or -1
     * when no row matches, the name is invalid or the query throws. The exception is logged and
     * not rethrown, so callers cannot tell a miss from a failure.
     */
    public Long getVendorIDFromRepo(String vendorName, String teamID, Integer platformID) {
        String sourceMethod = "getVendorIDFromRepo";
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

    /**
     * Get-or-insert for the vendor repository. A hit returns the stored VENDOR_ID with no column
     * changed; a miss inserts name, platform and team ID and returns the generated ID. An invalid
     * name skips the lookup, so it also ends in an insert. Any failure is logged and -1 is
     * returned.
     */
    public Long addOrUpdateVendorRepo(String vendorName, String teamID, Integer platformID) {
        String sourceMethod = "addOrUpdateVendorRepo";
        Long vendorID = -1L;
        try {
            DataObject dataObject = getVendorRepoDO(vendorName, teamID, platformID);
            if (dataObject.isEmpty()) {
                Row row = new Row("ACPVendorDetails");
                row.set("VENDOR_NAME", vendorName);
                row.set("PLATFORM_ID", platformID);
                row.set("TEAM_ID", teamID);
                dataObject.addRow(row);
                // add returns the persisted DataObject, which carries the VENDOR_ID assigned on
                // insert; reading the ID from the reassigned object is what lets the method return
                // the new value.
                dataObject = SyMUtil.getPersistence().add(dataObject);
            }
            vendorID = (Long) dataObject.getRow("ACPVendorDetails").get("VENDOR_ID");
        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + "::Exception while adding vendor details to the vendor repository. Details: " + vendorName + " : ", ex);
        }
        return vendorID;
    }

    /**
     * A file hash is keyed by the combination of hash value, hash type, platform and customer.
     * addOrUpdateFileHashRepo inserts only when this four-part match returns nothing, so through
     * that path each combination holds one row. Unlike the vendor and product lookups there is no
     * validity check on hashValue, and the constructed DataObject is simply replaced by the query
     * result.
     */
    private DataObject getFileHashRepoDO(String hashValue, Integer hashType, Integer platformID, Long customerID) throws Exception {
        DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
        Criteria criteria = new Criteria(Column.getColumn("ACPFileHashDetails", "SHA256_HASH"), hashValue, QueryConstants.EQUAL, false);
        criteria = criteria.and(new Criteria(Column.getColumn("ACPFileHashDetails", "HASH_TYPE"), hashType, QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("ACPFileHashDetails", "PLATFORM_ID"), platformID, QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("ACPFileHashDetails", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
        dataObject = DataAccess.get("ACPFileHashDetails", criteria);
        return dataObject;
    }

    /**
     * Returns FILE_HASH_ID of the first row matching all four key parts, or -1 on a miss or on any
     * exception, which is logged.
     */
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

    /**
     * Upsert keyed by sha256, hash type, platform and customer; a null sha256 returns -1 before
     * any query. On a miss a complete row is staged with addRow; on a hit the descriptive columns
     * of the first match are overwritten and the key columns stay as they are. A single
     * persistence update then writes the new or changed row, and FILE_HASH_ID is read from the
     * object it returns. Failures are logged and give -1.
     */
    public Long addOrUpdateFileHashRepo(String fileName, String sha256, String fileVersion, String productVersion, Integer hashType, Integer platformID, Long customerID) {
        Long fileHashId = -1L;
        String sourceMethod = "addOrUpdateFileHashRepo";
        try {
            DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
            Long.valueOf(System.currentTimeMillis());
            if (sha256 == null) {
                return fileHashId;
            }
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
                // Repeat reports of a known hash take this branch. For example, the same hash
                // arriving with a new file version replaces FILE_NAME, FILE_VERSION and
                // PRODUCT_VERSION on that one row, and updateRow marks the row so the following
                // update writes it.
                Row row = dataObject.getFirstRow("ACPFileHashDetails");
                row.set("FILE_NAME", fileName);
                row.set("FILE_VERSION", fileVersion);
                row.set("PRODUCT_VERSION", productVersion);
                dataObject.updateRow(row);
            }
            // One update call serves both branches, writing either the staged insert or the row
            // marked by updateRow. The returned object holds the generated FILE_HASH_ID for a new
            // row.
            dataObject = SyMUtil.getPersistence().update(dataObject);
            fileHashId = (Long) dataObject.getRow("ACPFileHashDetails").get("FILE_HASH_ID");
        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + ":: Exception while adding file hash details to the FileHash repository. FileName:" + fileName + "sha256:" + sha256, ex);
        }
        return fileHashId;
    }

    /**
     * Returns PRODUCT_ID of the first row matching name, bundle ID and platform, or -1. The null
     * check is required because getProductDetailsDO returns null, rather than an empty object,
     * when the product name is invalid.
     */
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

    /**
     * Queries ACPProductDetails on product name, platform and bundle ID. An invalid or null
     * productName returns null without a query, which is why both callers test for null as well as
     * for emptiness.
     */
    private DataObject getProductDetailsDO(String productName, String bundleID, Integer platformID) throws Exception {
        String sourceMethod = "getProductDetailsDO";
        DataObject dataObject = null;
        if (SyMUtil.isStringValid(productName)) {
            Criteria prodCrit = new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"), productName, QueryConstants.EQUAL);
            prodCrit = prodCrit.and(new Criteria(Column.getColumn("ACPProductDetails", "PLATFORM_ID"), platformID, QueryConstants.EQUAL));
            prodCrit = prodCrit.and(new Criteria(Column.getColumn("ACPProductDetails", "BUNDLE_ID"), bundleID, QueryConstants.EQUAL));
            dataObject = DataAccess.get("ACPProductDetails", prodCrit);
        }
        return dataObject;
    }

    /**
     * Get-or-insert for products. A hit returns the existing PRODUCT_ID unchanged. A miss, or an
     * invalid name that gives a null lookup result, builds a new WritableDataObject with one row
     * and persists it through update, whose returned object supplies the generated ID. Failures
     * are logged and -1 is returned.
     */
    public Long addOrUpdateProductDetailsRepo(String productName, String bundleID, Integer platformID) {
        String sourceMethod = "addOrUpdateProductDetailsRepo";
        Long productID = -1L;
        try {
            DataObject dataObject = getProductDetailsDO(productName, bundleID, platformID);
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

    /**
     * Returns every CertificateRepo row whose SERIAL_NUMBER matches the given value; exceptions
     * from DataAccess propagate to the caller.
     */
    public DataObject getCertificateDO(Long customerId, String serialNumber) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("CertificateRepo", "SERIAL_NUMBER"), serialNumber, QueryConstants.EQUAL);
        DataObject dataObject = DataAccess.get("CertificateRepo", criteria);
        return dataObject;
    }

    /**
     * Returns CERTIFICATE_ID of the first matching certificate, or -1 when none matches. Lookup
     * exceptions are caught, logged and turned into -1.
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


    /**
     * Maps a JSON description of an executable onto an unsaved CustomRules row; every column is
     * set, to null (or 0 for IS_VERIFIED) when its key is absent. Some keys are read only as
     * groups: issuer and subject names need serialNumber, the counter-signature fields also need
     * counterSerialNumber, and the version bounds need productName. Inside such a group
     * JSONObject.get throws JSONException for a missing key, and the String or Integer casts throw
     * ClassCastException for values of another type; both propagate to the caller.
     */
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

        // Certificate fields are read only when a serial number is present. The nested
        // counter-signature block is read only when counterSerialNumber is present as well, so a
        // counter-signature without a primary serial number is ignored.
        if (executableObj.has("serialNumber")) {
            serialNumber = (String) executableObj.get("serialNumber");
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
        // isVerified is read only together with vendorName, so JSON without a vendor keeps the
        // default 0 even if it carries isVerified.
        if (executableObj.has("vendorName")) {
            vendorName = (String) executableObj.get("vendorName");
            if (executableObj.has("isVerified")) {
                isVerified = (Integer) executableObj.get("isVerified");
            }
        }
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

        // The row is not attached to any DataObject or persisted here; the caller has to add it.
        return row;
    }

    /**
     * Builds a map from rule type ID to localized name for the rule types in the IN list: 1, 2, 3,
     * 4, 5 and 9. APP_RULE_TYPE_NAME_I18N holds an I18N key that I18N.getMsg resolves. The map is
     * a HashMap, so its iteration order, which getAllRulesForAppGroup follows, is not numeric
     * order. If resolving a name throws, the entries collected before the failure are returned,
     * and the ID in the log is the last one assigned before it.
     */
    public Map getAppRuleTypeNames() {
        String sourceMethod = "getAppRuleTypeName";
        String appRuleTypeName = "";
        Map ruleTypes = new HashMap();
        Integer appRuleTypeID = -1;
        try {
            DataObject dataObject = this.getAppRuleTypeListDO(new Criteria(Column.getColumn("ApplicationRuleTypes", "APP_RULE_TYPE"), new int[]{1, 2, 3, 4, 5, 9}, QueryConstants.IN));
            if (!dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("ApplicationRuleTypes");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    appRuleTypeName = (String) row.get("APP_RULE_TYPE_NAME_I18N");
                    appRuleTypeName = I18N.getMsg(appRuleTypeName, new Object[0]);
                    appRuleTypeID = (Integer) row.get("APP_RULE_TYPE");
                    ruleTypes.put(appRuleTypeID, appRuleTypeName);
                }
            }
        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + ":: Exception while fetching the app rule type name from the app rule type ID: " + appRuleTypeID, ex);
        }
        return ruleTypes;
    }

    /**
     * Maps platform 1 to the localized Windows label and 2 to the Mac label; every other value
     * gives an empty string. A null platformType throws NullPointerException when the switch
     * unboxes it, and the catch logs it, so the result is again an empty string.
     */
    public static String getPlatformName(Integer platformType) {
        String sourceMethod = "getPlatformName";
        String groupTypeName = "";
        try {
            switch (platformType) {
                case 1:
                    groupTypeName = I18N.getMsg("dc.common.windows", new Object[0]);
                    break;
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

    /**
     * Localized label for an application group type. 0 and 1 have their own keys, 2 and 4 share
     * one, 3 and 5 share another, and 6 has its own. Any other ID gives an empty string, and so
     * does a null ID, which fails in the switch and is logged.
     */
    public static String getAppGroupTypeName(Integer groupTypeID) {
        String sourceMethod = "getAppGroupTypeName";
        String groupTypeName = "";
        try {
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

    /**
     * Single-type form of getAppRuleTypeNames. Resolves the I18N key of the first
     * ApplicationRuleTypes row with this ID, or returns an empty string when none exists or the
     * lookup fails.
     */
    public String getAppRuleTypeName(Integer appRuleTypeID) {
        String sourceMethod = "getAppRuleTypeName";
        String appRuleTypeName = "";
        try {
            Criteria criteria = new Criteria(Column.getColumn("ApplicationRuleTypes", "APP_RULE_TYPE"), appRuleTypeID, QueryConstants.EQUAL);
            DataObject dataObject = this.getAppRuleTypeListDO(criteria);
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


    /**
     * Collects every rule of one group by issuing a separate paged query per rule type from
     * getAppRuleTypeNames and appending the results; the type map's HashMap order decides which
     * type comes first. Each bean's name is the localized type name. A type whose query fails
     * still contributes the rows it read before the failure, because getIndividualRuleTypeData
     * returns its partial list instead of throwing.
     */
    public List getAllRulesForAppGroup(Long appGroupID, Long customerID) throws SQLException {
        List<AppRuleBean> applicationRules = new ArrayList<>();
        Map<Integer,String> appRuleTypes =this.getAppRuleTypeNames();
        for (Map.Entry<Integer, String> rule : appRuleTypes.entrySet()) {
            // appRuleTypes.get(rule.getKey()) is the same value as rule.getValue(), the localized
            // name that becomes each bean's rule name.
            List<AppRuleBean> ruleArray = this.getIndividualRuleTypeData(customerID,appGroupID,rule.getKey(),appRuleTypes.get(rule.getKey()));
            if (ruleArray.size() > 0) {
                appCtrlLogger.log(Level.SEVERE,rule.getValue()+" size: "+ruleArray.size());
                applicationRules.addAll(ruleArray);
            }
        }
        return applicationRules;
    }

    /**
     * Reads all rules of one type for one group in pages of 1000 rows over a single connection;
     * the customer filter is applied to both the group table and the rule table. Each row becomes
     * a details JSON through AppGroupService.processRuleDetailsObjFromDO, which reads the current
     * position of the same DataSet. The query must therefore select the columns that method
     * expects, and getRuleQuery supplies them.
     */
    private List getIndividualRuleTypeData(Long customerID,Long appgroupID, Integer appRuleType, String appRuleTypeName) throws SQLException {
        DataSet dataSet = null;
        Connection connection = null;
        List<AppRuleBean> applicationRules = new ArrayList<>();
        try {
            connection = RelationalAPI.getInstance().getConnection();
            int start = 0;
            int offset = 1000;
            SelectQuery selectQuery = this.getRuleQuery(appRuleType);
            // The group filter works for every rule type because getRuleQuery always joins
            // ACPApplicationGroupToRulesRel and ApplicationGroupDetails in its base part.
            Criteria criteria = new Criteria(Column.getColumn("ACPApplicationGroupToRulesRel", "APP_GROUP_ID"), appgroupID, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ApplicationGroupDetails", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("MasterApplicationRules", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));

            selectQuery.setCriteria(criteria);
            int count=0;
            // Fetch in pages of 'offset' rows until a page comes back short
            do {
                // Range takes the start row and the page size. Example with 2,350 matching rules:
                // pages start at 0, 1000 and 2000 and return 1000, 1000 and 350 rows, and the
                // short third page ends the loop. With exactly 2,000 rules, the third query at
                // 2000 returns no rows and ends it.
                selectQuery.setRange(new Range(start, offset));
                dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
                // count is reset for each page so the loop condition sees only the size of the
                // page just read.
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
            // On any failure the rules gathered so far are returned instead of an exception, and
            // the finally block still closes the DataSet and the connection.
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

    /**
     * Builds, but does not run, the read query for one rule type. The base part joins
     * MasterApplicationRules to the group relation and ApplicationGroupDetails, selects
     * APP_RULE_ID and APPLICABLE_FEATURES, and sorts by APP_RULE_ID ascending, which gives the
     * paged reads in getIndividualRuleTypeData a fixed order. Each case adds joins from the
     * relation table to that type's rule table and repository tables and selects their columns,
     * largely through getRepoSelectColumnList. An unlisted type gets only the base part.
     */
    public SelectQuery getRuleQuery(Integer appRuleType) {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MasterApplicationRules"));
			selectQuery.addJoin(new Join("MasterApplicationRules", "ACPApplicationGroupToRulesRel", 
					new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, 2));
			selectQuery.addJoin(new Join("ACPApplicationGroupToRulesRel", "ApplicationGroupDetails", 
					new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, 2));
			selectQuery.addSelectColumn(Column.getColumn("MasterApplicationRules", "APP_RULE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("MasterApplicationRules", "APPLICABLE_FEATURES"));
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("MasterApplicationRules", "APP_RULE_ID"), true));

			// Per the rule table each case joins: 1 vendor rules, 2 product rules, 3 executable
			// rules, 4 file-hash rules, 5 approved-folder rules, 9 store-app rules.
			switch (appRuleType) {
				case 1:
					selectQuery.addJoin(new Join("ACPApplicationGroupToRulesRel", "ACPVendorRules", 
							new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, 2));
					selectQuery.addJoin(new Join("ACPVendorRules", "ACPVendorDetails", 
							new String[]{"VENDOR_ID"}, new String[]{"VENDOR_ID"}, 2));
					selectQuery.addSelectColumns(getRepoSelectColumnList("ACPVendorDetails"));
					selectQuery.addSelectColumn(Column.getColumn("ACPVendorRules", "VERIFICATION_STATUS"));
					break;
					
				// Product rules reach both the product and its vendor through ACPProductVendorRel,
				// so a row carries the product, the vendor and the PRODUCT_VENDOR_ID that the rule
				// stores.
				case 2:
					selectQuery.addJoin(new Join("ACPApplicationGroupToRulesRel", "ACPProductRules", 
							new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, 2));
					selectQuery.addJoin(new Join("ACPProductRules", "ACPProductVendorRel", 
							new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, 2));
					selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPProductDetails", 
							new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 2));
					selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails",
							new String[]{"VENDOR_ID"}, new String[]{"VENDOR_ID"}, 2));
					selectQuery.addSelectColumns(getRepoSelectColumnList("ACPProductDetails"));
					selectQuery.addSelectColumns(getRepoSelectColumnList("ACPVendorDetails"));
					selectQuery.addSelectColumn(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"));
					selectQuery.addSelectColumn(Column.getColumn("ACPProductRules", "VERIFICATION_STATUS"));
					break;
				
				// Executable rules go from the rule list through ACPExeProductVendorRel to the
				// executable details, and on to the vendor through ACPProductVendorRel; product
				// details are not joined for this type.
				case 3:
					selectQuery.addJoin(new Join("ACPApplicationGroupToRulesRel", "ACPExecutableRuleList",
							new String[] {"APP_RULE_ID"}, new String[] { "APP_RULE_ID" }, 2));
					selectQuery.addJoin(new Join("ACPExecutableRuleList", "ACPExeProductVendorRel",
							new String[] {"EXE_PRODUCT_VENDOR_ID"}, new String[] { "EXE_PRODUCT_VENDOR_ID" }, 2));
					selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPExecutableDetails",
							new String[] {"EXECUTABLE_ID"}, new String[] { "EXECUTABLE_ID" }, 2));
					selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel",
							new String[] {"PRODUCT_VENDOR_ID"}, new String[] { "PRODUCT_VENDOR_ID" }, 2));
					selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails",
							new String[] {"VENDOR_ID"}, new String[] { "VENDOR_ID" }, 2));
					selectQuery.addSelectColumns(getRepoSelectColumnList("ACPExecutableDetails"));
					selectQuery.addSelectColumns(getRepoSelectColumnList("ACPVendorDetails"));
					selectQuery.addSelectColumn(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"));
					selectQuery.addSelectColumn(Column.getColumn("ACPExecutableRuleList", "VERIFICATION_STATUS"));
					break;
					
				case 4:
					selectQuery.addJoin(new Join("ACPApplicationGroupToRulesRel", "ACPFileHashRules",
							new String[] {"APP_RULE_ID"}, new String[] { "APP_RULE_ID" }, 2));
					selectQuery.addJoin(new Join("ACPFileHashRules", "ACPFileHashDetails",
							new String[] {"FILE_HASH_ID"}, new String[] { "FILE_HASH_ID" }, 2));
					// The hash relation is joined with a Criteria that pairs the two FILE_HASH_ID
					// columns. The IS_VERIFIED column that getRepoSelectColumnList lists for
					// ACPFileHashDetails belongs to ACPHashExeProductVendorRel, so this join is
					// what makes that column available.
					Criteria hashJoinCriteria = new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"),
							Column.getColumn("ACPFileHashDetails", "FILE_HASH_ID"), 0);
					selectQuery.addJoin(new Join("ACPFileHashDetails", "ACPHashExeProductVendorRel", hashJoinCriteria, 2));
					selectQuery.addSelectColumns(getRepoSelectColumnList("ACPFileHashDetails"));
					break;
					
				// Folder-path rules have no repository table; the path stored on the rule row is
				// the only rule data selected.
				case 5:
					selectQuery.addJoin(new Join("ACPApplicationGroupToRulesRel", "ApprovedFolderRules",
							new String[] {"APP_RULE_ID"}, new String[] { "APP_RULE_ID" }, 2));
					selectQuery.addSelectColumn(Column.getColumn("ApprovedFolderRules", "FOLDER_PATH"));
					break;
					
				case 9:
					selectQuery.addJoin(new Join("ACPApplicationGroupToRulesRel", "StoreAppRuleList",
							new String[] {"APP_RULE_ID"}, new String[] { "APP_RULE_ID" }, 2));
					selectQuery.addJoin(new Join("StoreAppRuleList", "StoreAppRepo",
							new String[] {"STOREAPP_ID"}, new String[] { "STOREAPP_ID" }, 2));
					selectQuery.addSelectColumns(getRepoSelectColumnList("StoreAppRepo"));
					break;
				
				default:
					break;
			}
		return selectQuery;
    }

    /**
     * Lists the customer's application groups of types 0 and 1, sorted by name, with the creator's
     * USER_ID and FIRST_NAME from AaaUser joined on CREATED_BY. With a custom group, only groups
     * linked to that group's AppGroup policy are returned; without one, only category 0 groups.
     * Exceptions are logged and rethrown.
     */
    public DataObject getAllAppGroups(Long customerID, Long customGroupID) throws DataAccessException {
        String sourceMethod = "getAllAppGroups";
        DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
        appCtrlLogger.log(Level.FINEST, sourceClass+":"+sourceMethod+"::Going to fetch All App group details ");
	try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ApplicationGroupDetails"));
            selectQuery.addJoin(new Join("ApplicationGroupDetails", "AaaUser",
                    new String[]{"CREATED_BY"}, new String[]{"USER_ID"}, 2));
            Criteria criteria = new Criteria(Column.getColumn("ApplicationGroupDetails", "CUSTOMER_ID"), customerID, 0);
			ArrayList groupTypeList = new ArrayList();
			groupTypeList.add(Integer.valueOf(0));
			groupTypeList.add(Integer.valueOf(1));
			criteria = criteria.and(new Criteria(Column.getColumn("ApplicationGroupDetails", "GROUP_TYPE")
					, groupTypeList.toArray(), 8));
            SortColumn sortColumn = new SortColumn(Column.getColumn("ApplicationGroupDetails", "GROUP_NAME"), true);

            // Only the app groups tied to the policy of the given custom group
			if (customGroupID != null) {
				// Only the first policy ID the provider returns for this custom group is used to
				// filter ApplicationPolicyToGroupRel.
				Long policyID = (Long) new SMPPolicyDataProvider().getPolicyIDAssociatedToGroup(customGroupID, "AppGroup", customerID).get(0);
				Join policyGroupJoin = new Join("ApplicationGroupDetails", "ApplicationPolicyToGroupRel", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, 2);
                selectQuery.addJoin(policyGroupJoin);
                criteria = criteria.and(new Criteria(Column.getColumn("ApplicationPolicyToGroupRel", "APP_POLICY_ID"), policyID, 0));
            }// Otherwise only the app groups of category 0
	        else {
                criteria = criteria.and(new Criteria(Column.getColumn("ApplicationGroupDetails", "GROUP_CATEGORY"), Integer.valueOf(0), 0));
            }
            selectQuery.addSortColumn(sortColumn);
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn("ApplicationGroupDetails", "*"));
            selectQuery.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            selectQuery.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
            dataObject = SyMUtil.getPersistence().get(selectQuery);
	    return dataObject;
        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, sourceClass+":"+sourceMethod+":: Exception while fetching the app group details ", ex);
            throw ex;
        }
    }
    
    /**
     * Convenience form that wraps a single group ID in a list and delegates to the list overload.
     */
    public DataObject getAppGroupDetails(Long customerID,Long appGroupID) throws Exception {
		ArrayList<Long> appGroupIDs = new ArrayList<>();
		appGroupIDs.add(appGroupID);
		return getAppGroupDetails(customerID, appGroupIDs);

    }

    /**
     * Fetches all columns of the listed groups that belong to the customer, sorted by GROUP_NAME.
     * IDs belonging to other customers are filtered out silently rather than reported. Exceptions
     * are logged and rethrown.
     */
    public DataObject getAppGroupDetails(Long customerID,List<Long> appGroupIDs) throws Exception {
		String sourceMethod = "getAppGroupDetails";
		DataObject dataObject = null;
		appCtrlLogger.log(Level.FINEST, sourceClass + ":"+ sourceMethod + "::Going to fetch the app group " + "details from the DB for the appGroupIDs:" + appGroupIDs);
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ApplicationGroupDetails"));
			Criteria criteria = new Criteria(Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"),
					appGroupIDs.toArray(), 8);
			criteria = criteria.and(new Criteria(Column.getColumn("ApplicationGroupDetails", "CUSTOMER_ID"), customerID,0));
			SortColumn sortColumn = new SortColumn(Column.getColumn("ApplicationGroupDetails", "GROUP_NAME"), true);
			selectQuery.addSortColumn(sortColumn);
			selectQuery.addSelectColumn(Column.getColumn("ApplicationGroupDetails", "*"));
			selectQuery.setCriteria(criteria);
			dataObject = DataAccess.get(selectQuery);
			return dataObject;

		} catch (Exception ex) {
			appCtrlLogger.log(Level.SEVERE,
					sourceClass + ":" + sourceMethod + ":: Exception while fetching the app group details from the DB for the appGroupID:" + appGroupIDs,
					ex);
		throw ex;
		}
	}

	/**
	 * Like getAppGroupDetails, but also selects every ApplicationPolicyToGroupRel column, so the
	 * returned object holds each group's policy mappings next to its details. Results are ordered
	 * by APP_GROUP_ID, and exceptions are logged and rethrown.
	 */
	public DataObject getAppGroupPolicyDetails(List<Long> appGroupIDs,Long customerID) throws Exception {
		String sourceMethod = "getAppGroupDetails";
		DataObject dataObject = null;
		appCtrlLogger.log(Level.FINEST, sourceClass + ":"+ sourceMethod + "::Going to fetch the app group " + "details from the DB for the appGroupID:" + appGroupIDs);
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ApplicationGroupDetails"));
			selectQuery.addJoin(new Join("ApplicationGroupDetails", "ApplicationPolicyToGroupRel", new String[] { "APP_GROUP_ID" },
					new String[] { "APP_GROUP_ID" }, 1));
			
			Criteria criteria = new Criteria(Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"),
					appGroupIDs.toArray(), 8);
			criteria = criteria.and(new Criteria(Column.getColumn("ApplicationGroupDetails", "CUSTOMER_ID"), customerID, 0));
			SortColumn sortColumn = new SortColumn(Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"), true);
			selectQuery.addSelectColumn(Column.getColumn("ApplicationGroupDetails", "*"));
			selectQuery.addSelectColumn(Column.getColumn("ApplicationPolicyToGroupRel", "*"));
			selectQuery.addSortColumn(sortColumn);
			selectQuery.setCriteria(criteria);
			dataObject = DataAccess.get(selectQuery);
			return dataObject;

		} catch (Exception ex) {
			appCtrlLogger.log(Level.SEVERE,
					sourceClass + ":" + sourceMethod + ":: Exception while fetching the app group details from the DB for the appGroupID:" + appGroupIDs,
					ex);
		throw ex;
		}
	}
    
    /**
     * Returns string properties of the first group matching the customer plus whichever optional
     * filters are usable, or null. An unusable filter is dropped rather than rejected: appGroupID
     * null or -1, a type list that is empty or holds any value outside APPGROUP_TYPES, or a
     * category that is null or outside APPGROUP_CATEGORIES. Example: customer 5, group -1, types
     * [0, 1] and category null run a query on customer 5 with GROUP_TYPE in (0, 1) and return the
     * first such group.
     */
    public Properties getAppGroupProps(Long customerID, Long appGroupID, List appGroupTypeList, Integer appGroupCategory) {
        String sourceMethod = "getAppGroupProps";
        Properties appGroupProps = null;
        // A null or -1 customer ID skips the lookup entirely and returns null after logging.
        if (customerID != null && customerID != -1L) {
            try {
                Criteria criteria = new Criteria(Column.getColumn("ApplicationGroupDetails", "CUSTOMER_ID"),
                        customerID, 0);
                Criteria appGroupIDCrit =
                        appGroupID == null || appGroupID == -1L ? null :
                                                                  new Criteria(Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"),
                                                                               appGroupID, 0);
                Criteria appGroupTypeCrit =
                        isValidAppGroupType(appGroupTypeList) ? new Criteria(Column.getColumn("ApplicationGroupDetails",
                                                                                              "GROUP_TYPE"),
                                                                             appGroupTypeList.toArray(),
                                                                             8) :
                        null;
                Criteria appGroupCatCrit =
                        appGroupCategory == null || !Arrays.asList(AppCtrlConstants.APPGROUP_CATEGORIES).contains(appGroupCategory) ?
                        null :
                        new Criteria(Column.getColumn("ApplicationGroupDetails",
                                                      "GROUP_CATEGORY"),
                                     appGroupCategory, 0);
                // If no optional filter survived, no query runs and null is returned, so the
                // customer ID alone never picks a group.
                if (appGroupIDCrit != null || appGroupTypeCrit != null || appGroupCatCrit != null) {

                    criteria = appGroupIDCrit != null ? criteria.and(appGroupIDCrit) : criteria;
                    criteria = appGroupTypeCrit != null ? criteria.and(appGroupTypeCrit) : criteria;
                    criteria = appGroupCatCrit != null ? criteria.and(appGroupCatCrit) : criteria;

                    DataObject dataObject = DataAccess.get("ApplicationGroupDetails", criteria);
                    if (!dataObject.isEmpty()) {
                        appGroupProps = new Properties();
                        // Every value goes through toString, so a null in any of these columns
                        // throws NullPointerException. The catch logs it and the method returns
                        // the partly filled Properties.
                        Row row = dataObject.getFirstRow("ApplicationGroupDetails");
                        appGroupProps.put("APP_GROUP_ID", row.get("APP_GROUP_ID").toString());
                        appGroupProps.put("DESCRIPTION", row.get("DESCRIPTION").toString());
                        appGroupProps.put("GROUP_NAME", row.get("GROUP_NAME").toString());
                        appGroupProps.put("GROUP_TYPE", row.get("GROUP_TYPE").toString());
                        appGroupProps.put("PLATFORM_ID", row.get("PLATFORM_ID").toString());
                        appGroupProps.put("GROUP_CATEGORY", row.get("GROUP_CATEGORY").toString());
                        appGroupProps.put("MANUAL_ELEVATION", row.get("MANUAL_ELEVATION").toString());
                        appGroupProps.put("CREATED_BY", row.get("CREATED_BY").toString());
                        appGroupProps.put("CREATED_TIME", row.get("CREATED_TIME").toString());
                        appGroupProps.put("LAST_MODIFIED_BY", row.get("LAST_MODIFIED_BY").toString());
                        appGroupProps.put("LAST_UPDATED_TIME", row.get("LAST_UPDATED_TIME").toString());
                    }
                }
            } catch (Exception ex) {
                AppCtrlLogUtil.addLog(appCtrlLogger, Level.SEVERE, "{0}:{1}::Exception occurred while getting appgroup Properties", new Object[] { sourceClass, sourceMethod }, ex);
            }
        } else {
            appCtrlLogger.log(Level.SEVERE, "{0}:{1}::Invalid Customer ID", new Object[] { sourceClass, sourceMethod });
        }
        return appGroupProps;
    }
    

    /**
     * True only for a non-empty list in which every element is contained in
     * AppCtrlConstants.APPGROUP_TYPES. A single unknown value makes the whole list invalid, which
     * getAppGroupProps treats as no type filter at all.
     */
    private boolean isValidAppGroupType(List appGroupTypeList) {

        if (appGroupTypeList == null || appGroupTypeList.isEmpty()) {
            return false;
        }
        List validAppGroupTypes = Arrays.asList(AppCtrlConstants.APPGROUP_TYPES);
        for (Object appGroupType : appGroupTypeList) {
            if (!validAppGroupTypes.contains(appGroupType)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds a group when groupID is null or -1; otherwise updates that group if it belongs to the
     * customer. On update, name, description and type change only when the new value passes its
     * check, while MANUAL_ELEVATION, LAST_UPDATED_TIME and LAST_MODIFIED_BY are always
     * overwritten. A new group gets userID as both creator and modifier and identical creation and
     * update times. The stored APP_GROUP_ID is returned; exceptions are logged and rethrown.
     */
    public Long addOrUpdateAppGroupDetails(Long customerID, Long userID, Long groupID, String groupName, Integer appGroupCategory, Integer groupType, Integer platformID, String description, Boolean isElevationEnabled) throws Exception {
        String sourceMethod = "addOrUpdateAppGroupDetails";
        appCtrlLogger.logp(Level.FINEST, sourceClass , sourceMethod , "::Going to update the app group details in the DB. Details: {0} , {1} , {2} , {3} , {4}", new Object[]{groupID, groupName, appGroupCategory, groupType, description});
	try {
	    DataObject dataObject;
            long currentTime = System.currentTimeMillis();
	    if (groupID != null && groupID != -1L) {
                dataObject = getAppGroupDetails(customerID,groupID);
                if (dataObject != null && !dataObject.isEmpty()) {
                    Row row = dataObject.getFirstRow("ApplicationGroupDetails");
                    if (SyMUtil.isStringValid(groupName)) {
                        row.set("GROUP_NAME", groupName);
                    }
                    // A description that is null or contains the text "null" anywhere leaves the
                    // stored description unchanged; an empty string is written.
                    if (description != null && !description.contains("null")) {
                        row.set("DESCRIPTION", description);
                    }
                    // Only types listed in PRIVILEGE_TYPES may replace the stored type on update;
                    // inserts take groupType without this check.
                    if (groupType != null && groupType != -1 && Arrays.asList(AppCtrlConstants.PRIVILEGE_TYPES).contains(groupType)) {
                        row.set("GROUP_TYPE", groupType);
                    }
                    // isElevationEnabled is written even when null, so every update call must pass
                    // the intended elevation flag.
                    row.set("MANUAL_ELEVATION", isElevationEnabled);
                    row.set("LAST_UPDATED_TIME", currentTime);
                    row.set("LAST_MODIFIED_BY", userID);
                    dataObject.updateRow(row);
                }
            } else {
                dataObject = SyMUtil.getPersistence().constructDataObject();
                Row row = new Row("ApplicationGroupDetails");
                row.set("CUSTOMER_ID", customerID);
                row.set("GROUP_NAME", groupName);
                row.set("GROUP_TYPE", groupType);
                row.set("PLATFORM_ID", platformID);
                row.set("GROUP_CATEGORY", appGroupCategory);
                row.set("MANUAL_ELEVATION", isElevationEnabled);
                row.set("DESCRIPTION", description);
                row.set("CREATED_TIME", currentTime);
                row.set("LAST_UPDATED_TIME", currentTime);
                row.set("LAST_MODIFIED_BY", userID);
                row.set("CREATED_BY", userID);
                dataObject.addRow(row);
            }
            // update writes the staged insert or the row marked by updateRow and returns the
            // stored object, whose APP_GROUP_ID is read next; for inserts this is the newly
            // generated ID.
            dataObject = SyMUtil.getPersistence().update(dataObject);
	    groupID = (Long) dataObject.getRow("ApplicationGroupDetails").get("APP_GROUP_ID");
        } catch (Exception ex) {
            AppCtrlLogUtil.addLog(appCtrlLogger, Level.SEVERE, " {0} :: {1} :: Exception while add/update appgroups. Details: {2} , {3} , {4} , {5} , {6} ", new Object[]{sourceClass, sourceMethod, groupID, groupName, appGroupCategory, groupType, description}, ex);
	    throw ex;
        }
        return groupID;
    }


    /**
     * Fetches App Rule Count for Apps Rule Summary Graph
     */
    public static HashMap<String, Long> getAppRulesCount(Long appGroupId, Long customerID) throws SQLException {
        // Counts rules per type for the customer by grouping on APP_RULE_TYPE and counting rows of
        // the group relation; keys are the type IDs as strings. Without a group ID every group is
        // included, so a rule linked to two groups is counted twice. Example: group 7 holding
        // three vendor rules and two hash rules gives {"1": 3, "4": 2}. A query failure is logged
        // at INFO without the exception, and the map read so far is returned.
        String sourceMethod = "getAppRulesCount";
        HashMap<String, Long> appRuleCountMap = new HashMap<>();
        SelectQuery query = new SelectQueryImpl(Table.getTable("MasterApplicationRules"));
        Criteria criteria = new Criteria(Column.getColumn("MasterApplicationRules", "CUSTOMER_ID"), customerID, 0);
        // appGroupId -1 is treated like null: no group filter is applied and the counts cover all
        // of the customer's groups.
        if(appGroupId!=null && (appGroupId != -1)) {
            // filter rules by the given group
            criteria = criteria.and(new Criteria(Column.getColumn("ACPApplicationGroupToRulesRel", "APP_GROUP_ID"), appGroupId, 0));
        }
        Join join = new Join("MasterApplicationRules", "ACPApplicationGroupToRulesRel",
                new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, 2);
        query.addJoin(join);
        query.addSelectColumn(Column.getColumn("MasterApplicationRules", "APP_RULE_TYPE"));
        query.addGroupByColumn(Column.getColumn("MasterApplicationRules", "APP_RULE_TYPE"));
        Column column = Column.getColumn("ACPApplicationGroupToRulesRel", "APP_GROUP_ID").count();
        column.setColumnAlias("COUNT");
        query.addSelectColumn(column);

        if (criteria != null) {
            query.setCriteria(criteria);
        }
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        DataSet dataSet = null;
        Connection conn = null;
        try {
            conn = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, conn);
            if (dataSet != null) {
                while (dataSet.next()) {
                    appRuleCountMap.put(dataSet.getValue("APP_RULE_TYPE").toString(), Long.parseLong((dataSet.getValue("COUNT").toString())));
                }
            }
        } catch (Exception e) {
            appCtrlLogger.log(Level.INFO, sourceClass+ ":" +sourceMethod+":"+":App Group summary Graph : Get rule count");
            return appRuleCountMap;
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
        return appRuleCountMap;
    }

    /**
     * Queues the ResourcePolicyUpdate task for AppCtrlOnDemandTask on the appCtrlPool scheduler
     * pool, stamped with the current time, and returns without waiting for it. Properties is a
     * Hashtable and rejects null values. A null resource ID, policy ID, status, applied time or
     * remarks therefore throws NullPointerException before anything is scheduled.
     */
    public void invokeResourcePolicyUpdate(AppCtrlPolicyBean policyBean, Long customerID, Integer status, Long appliedTime, String remarks) throws Exception {
        HashMap taskInfoMap = new HashMap();
        taskInfoMap.put("taskName", "ResourcePolicyUpdate");
        taskInfoMap.put("schedulerTime", System.currentTimeMillis());
        taskInfoMap.put("poolName", "appCtrlPool");
        Properties taskProps = new Properties();
        taskProps.put("resourceID", policyBean.getResourceID());
        taskProps.put("customerID", customerID);
        taskProps.put("policyID", policyBean.getPolicyID());
        taskProps.put("status", status);
        taskProps.put("appliedTime", appliedTime);
        taskProps.put("remarks", remarks);
        taskProps.put("taskName", "ResourcePolicyUpdate");
        ApiFactoryProvider.getSchedulerAPI().executeAsynchronousWithDelay(AppCtrlOnDemandTask.class.getCanonicalName(), taskInfoMap, taskProps);
    }
    /**
     * Saves the application scan data received from the agent
     */
    public void updateMasterAppData(JSONArray resToRunArr, Long resourceID, Long customerID, Integer platformType){
        // Hands the agent's scan data to AppCtrlAgentDataUtil.populateScanData. Any exception is
        // logged and swallowed, so the caller gets no signal of failure.
        try {
            AppCtrlAgentDataUtil.populateScanData(resToRunArr, resourceID, customerID, platformType);

        } catch (Exception e) {
            appCtrlLogger.log(Level.SEVERE, "Exception occurred: ", e);
        }
    }

     /**
     * Fetch Criteria for Filtering (Application Details Tree)
     * @param filterProps filter Props
     * @param query  Application Repository Details
     */

    private Criteria getFilterCriteriaForRules(Properties filterProps, SelectQuery query, Hashtable ruleDependencyTables, Integer platformType, Long customerID) throws Exception {
        // Builds the filter part of the repository query from filterProps and returns null when no
        // filter applies. The isAssociated filter also changes query itself by adding a join to a
        // derived table. ruleDependencyTables must supply repoTableName and joinColumnName, plus
        // ruleTableName and repoMappingTableName when isAssociated is set. The unknown-ID lookups
        // index AppCtrlConstants arrays by platformType, so platformType must be a valid index
        // into them.
        Criteria filterCriteria = null;
        HashMap unknownAppIDs = new AppCtrlParamUtil().getUnknownAppIDsFromCache(platformType, customerID);
        String repoTableName = (String) ruleDependencyTables.get("repoTableName");
        String joinColumn = (String) ruleDependencyTables.get("joinColumnName");

        // isVerified applies only to the vendor, product, executable and file-hash repositories.
        // It must be a Boolean, mapped to 0 or 1 on ACPHashExeProductVendorRel.IS_VERIFIED; any
        // other type throws ClassCastException.
        if (filterProps.containsKey("isVerified") &&
                (repoTableName.equals("ACPVendorDetails") || repoTableName.equals("ACPProductDetails")
                        || repoTableName.equals("ACPExecutableDetails") || repoTableName.equals("ACPFileHashDetails"))) {
            Boolean isVerifiedBool = (Boolean) filterProps.get("isVerified");
            Integer isVerified = isVerifiedBool == false ? 0 : 1;
            filterCriteria = new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), isVerified, 0);
        }
        // Only the presence of the isElevated key matters; its value is never read, and store-app
        // repositories ignore it.
        if (filterProps.containsKey("isElevated") && !repoTableName.equalsIgnoreCase("StoreAppRepo")) {
            Criteria privCriteria = new Criteria(new Column("ACPHashExeProductVendorRel", "IS_ELEVATED"), AppCtrlConstants.SELF_ELEVATED, 0);
            filterCriteria = filterCriteria == null ? privCriteria : filterCriteria.and(privCriteria);
        }
        Boolean isExeWithoutProduct = (Boolean) filterProps.getOrDefault("exeWithoutProd", false);
        // The executable repository gets a condition here whether or not any filter key is set.
        // With exeWithoutProd true, PRODUCT_VENDOR_ID is compared with the cached unknown
        // product-vendor ID. Otherwise VENDOR_ID is compared with the cached unknown vendor ID,
        // and on platform 1 IS_VERIFIED is also compared with VERIFIED_PRODUCTS.
        if(repoTableName.equals("ACPExecutableDetails")){
            Criteria exeCriteria = null;
            if(isExeWithoutProduct){
                Long unknownPVRel = 0L;
                // The cached value is parsed through toString, so a missing cache entry throws
                // NullPointerException, which reaches the catch in
                // getRepositoryDetailsForRuleCreation.
                unknownPVRel = Long.parseLong(unknownAppIDs.get(AppCtrlConstants.UNKNOWN_PRODUCT_VENDOR_ID[platformType]).toString());
                exeCriteria = new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"), unknownPVRel, 0);
            } else {
                Long unknownVendorID = 0L;
                unknownVendorID = Long.parseLong(unknownAppIDs.get(AppCtrlConstants.UNKNOWN_VENDOR_ID[platformType]).toString());
                exeCriteria = new Criteria(Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), unknownVendorID, 1);
                if (platformType == 1) {
                    exeCriteria = exeCriteria.and((new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), AppCtrlConstants.VERIFIED_PRODUCTS, 0)));
                }
            }
            filterCriteria = filterCriteria == null ? exeCriteria : filterCriteria.and(exeCriteria);
        }
        // getAssociatedRuleTable yields the join-column values used by the customer's rules in
        // groups of type 0 and 1. It is joined to repoMappingTableName on joinColumn, and the
        // isAssociated flag picks which comparator is applied between the derived column and null.
        if (filterProps.containsKey("isAssociated")) {
            Boolean isAssociated = (Boolean) filterProps.get("isAssociated");
            String ruleTableName = (String) ruleDependencyTables.get("ruleTableName");
            // getRepositoryDetailsForRuleCreation puts RESOURCE_ID into filterProps when a custom
            // group is selected. Without it, -1 is passed, which getAssociatedRuleTable ignores
            // because it filters only on IDs above 0.
            Long customGroupId = filterProps.containsKey("RESOURCE_ID") ? (Long) filterProps.get("RESOURCE_ID") : -1;
            DerivedTable associatedApps = getAssociatedRuleTable(customGroupId, ruleTableName, repoTableName, joinColumn, customerID);
            Criteria associatedCriteria = new Criteria(Column.getColumn(associatedApps.getTableAlias(), joinColumn), null,  isAssociated==false ? 0 : 1);
            query.addJoin(new Join(Table.getTable((String) ruleDependencyTables.get("repoMappingTableName")), associatedApps, new String[]{joinColumn}, new String[]{joinColumn}, 1));
            filterCriteria = filterCriteria != null ? filterCriteria.and(associatedCriteria) : associatedCriteria;
        }
        return filterCriteria;
    }

    /**
     * Retrieves all rule ids of the applications mapped to a policy to which the resource is associated.
     */

    private DerivedTable getAssociatedRuleTable(Long customGroupId, String ruleTableName,
                                                String repoTableName, String joinColumn, Long customerID) {

        // Builds the derived table associatedApps, listing each rule-table join-column value of
        // the customer's group types 0 and 1 that are attached to a policy. With a positive
        // customGroupId the query starts from the provider's policy-to-custom-group query and
        // keeps only that group's policies. Otherwise it starts from Policy alone and covers every
        // policy.
        String sourceMethod="getAssociatedRuleIds";
        Criteria criteria = null;
        SelectQuery associatedPolicySQ = new SelectQueryImpl(Table.getTable("Policy"));
        if (customGroupId != null && customGroupId > 0L) {
            associatedPolicySQ = new SMPPolicyDataProvider().getPolicyCustomGroupAssociationQuery();
            criteria = new Criteria(Column.getColumn("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"), customGroupId, 0);
        }
        associatedPolicySQ.addJoin(new Join("Policy","ApplicationPolicyToGroupRel", new String[]{"POLICY_ID"}, new String[]{"APP_POLICY_ID"}, 2));
        associatedPolicySQ.addJoin(new Join("ApplicationPolicyToGroupRel", "ApplicationGroupDetails", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, 2));
        associatedPolicySQ.addJoin(new Join("ApplicationGroupDetails", "ACPApplicationGroupToRulesRel", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, 2));
        associatedPolicySQ.addJoin(new Join("ACPApplicationGroupToRulesRel", "MasterApplicationRules", new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, 2));
        // ruleTableName is joined from the relation table so that its joinColumn, aliased to the
        // same name, becomes the column the outer query joins on.
        associatedPolicySQ.addJoin(new Join("ACPApplicationGroupToRulesRel", ruleTableName, new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, 2));
        associatedPolicySQ.addSelectColumn(new Column(ruleTableName, joinColumn, joinColumn));
        Criteria appGroupCriteria = new Criteria(Column.getColumn("ApplicationGroupDetails", "GROUP_TYPE"), new Integer[]{0, 1}, 8);
        appGroupCriteria =appGroupCriteria.and(new Criteria(Column.getColumn("ApplicationGroupDetails", "CUSTOMER_ID"), customerID, 0));
        appGroupCriteria = appGroupCriteria.and(new Criteria(Column.getColumn("MasterApplicationRules", "CUSTOMER_ID"), customerID, 0));

        criteria = (criteria == null) ? appGroupCriteria : criteria.and(appGroupCriteria);
        associatedPolicySQ.setCriteria(criteria);
        // Grouping on the single selected column leaves each value once, so joining this table
        // does not multiply repository rows.
        associatedPolicySQ.setGroupByClause(new GroupByClause(associatedPolicySQ.getSelectColumns()));
        return new DerivedTable("associatedApps", associatedPolicySQ);
    }

    /**
     * Returns list of sort columns based on app rule type id.
     */

    public List<SortColumn> getSortColumnList(Integer appRuleTypeID) {

        // Sort order per rule type: vendor name for types 1 to 3, with type 2 also ordered by
        // IS_VERIFIED, file name for hash rules, and publisher then display name for store apps.
        // Type 5 and unknown types get an empty list and keep whatever order the query already
        // has.
        List<SortColumn> sortColumns = new ArrayList<>();
        switch (appRuleTypeID) {
            case 1:
                sortColumns.add(new SortColumn("ACPVendorDetails", "VENDOR_NAME", Boolean.TRUE));
                break;
            case 2:
                sortColumns.add(new SortColumn("ACPVendorDetails", "VENDOR_NAME", Boolean.TRUE));
                sortColumns.add(new SortColumn("ACPHashExeProductVendorRel", "IS_VERIFIED", Boolean.TRUE));
                break;
            case 3:
                sortColumns.add(new SortColumn("ACPVendorDetails", "VENDOR_NAME", Boolean.TRUE));
                break;
            case 4:
                sortColumns.add(new SortColumn("ACPFileHashDetails", "FILE_NAME", Boolean.TRUE));
                break;
            case 9:
                sortColumns.add(new SortColumn("StoreAppRepo", "PUBLISHER_DISPLAY_NAME", Boolean.TRUE));
                sortColumns.add(new SortColumn("StoreAppRepo", "DISPLAY_NAME", Boolean.TRUE));
                break;
            default:
                break;
        }

        return sortColumns;
    }

	/**
	 * This method builds the repository query for application rule creation, based on the application rule type, restricted to the given custom group (or) all managed computers
	 * @param customerID - Customer ID
	 * @param appRuleTypeID - Application rule type
	 * @param customGroupID - Custom group ID (or) null
	 * @param cgCategory - Custom group category
	 * @param searchStr - Search string, by which it should be searched in repository
	 * @param startIndex - Start index to get limited rows
	 * @param limit - Limit to get limited rows
	 * @param filterProps - Filter properties, including the platform ID
	 * @return selectQuery
	 */
	public SelectQuery getRepositoryDetailsForRuleCreation(Long customerID, Integer appRuleTypeID, Long customGroupID, Integer cgCategory, String searchStr, Integer startIndex, Integer limit, Properties filterProps) {
		String sourceMethod = "getRepositoryDetailsForRuleCreation";
		boolean isAllMgComputer = Boolean.FALSE;
		boolean isDynamicCG = Boolean.FALSE;
		SelectQuery selectQuery = null;
		// platformID from filterProps selects the platform-specific unknown IDs and must be 1 for
		// store apps. The unknown IDs are fetched before the try, so a failure there propagates to
		// the caller instead of being logged.
		Integer platformType = (Integer) filterProps.get("platformID");
		HashMap unknownAppIDs = new AppCtrlParamUtil().getUnknownAppIDsFromCache(platformType, customerID);
		try {
			SMPResourceUtil smpResourceUtil = new SMPResourceUtil();
			// Category 10 marks the all-managed-computers selection and category 2 a dynamic
			// custom group; any other category is handled as a static custom group.
			if (cgCategory != null) {
				if (cgCategory == 10) {
					isAllMgComputer = Boolean.TRUE;
				} else if (cgCategory == 2) {
					isDynamicCG = Boolean.TRUE;
				}
			}
			Hashtable ruleDependencyTables = new AppCtrlRulesHandler().getAppRulesDependencyTables(appRuleTypeID);
			Criteria criteria = null, cgCriteria = null;
			// A custom-group restriction applies only for a non-null group that is not the
			// customer's all-managed-computers group and has a positive category. Example: passing
			// the all-managed group ID with category 10 leaves isCgSelected false, so every
			// repository entry of the customer is listed.
			Boolean isCgSelected = (customGroupID != null && !customGroupID.equals(CustomGroupingHandler.getAllManagedGroupResourceId(customerID, 1)) && cgCategory != null && cgCategory > 0);
			// Placeholder root. Both branches below create their own root query, so this instance
			// is only what the catch returns if a failure happens before they do.
			selectQuery = new SelectQueryImpl(Table.getTable("ACPHashExeProductVendorRel"));
			if (appRuleTypeID.equals(9)) { // App Rules for store app
				// Store-app rules exist only for platform 1; other platforms raise DCAPIException,
				// which the surrounding catch logs.
				if (platformType != 1) {
					appCtrlLogger.log(Level.WARNING, "{0}:{1}::Only Windows platform supported in Store Apps", new Object[]{AppCtrlDBUtil.sourceClass, sourceMethod});
					throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Only Windows platform supported in Store Apps", new String[0]);
				}
				selectQuery = new SelectQueryImpl(Table.getTable("StoreAppRepo"));
				if (isCgSelected) {
					// For a dynamic group the root becomes the group's membership query from
					// getDynamicCGQuery, joined through ResourceStoreAppList to StoreAppRepo. Its
					// own criteria are kept, and the customer condition is ANDed onto them below.
					if (isDynamicCG) {
						selectQuery = smpResourceUtil.getDynamicCGQuery(customGroupID, null, customerID);
						selectQuery.addJoin(new Join("SecurityManagedResource", "ResourceStoreAppList", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
						filterProps.put("RESOURCE_ID", customGroupID);
						selectQuery.addJoin(new Join("ResourceStoreAppList", "StoreAppRepo", new String[]{"STOREAPP_ID"}, new String[]{"STOREAPP_ID"}, 2));
					} else if (!isAllMgComputer) {
						selectQuery.addJoin(new Join("StoreAppRepo", "ResourceStoreAppList", new String[]{"STOREAPP_ID"}, new String[]{"STOREAPP_ID"}, 2));
						selectQuery.addJoin(new Join("ResourceStoreAppList", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
						selectQuery.addJoin(new Join("ResourceStoreAppList", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, 2));
						selectQuery.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));

						cgCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), customGroupID, 0);
						cgCriteria = cgCriteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0));
						cgCriteria = cgCriteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0));
						filterProps.put("RESOURCE_ID", customGroupID);
					}
				}
				selectQuery.addSelectColumns(getRepoSelectColumnList("StoreAppRepo"));
				Criteria storeAppCustomerCriteria = new Criteria(Column.getColumn("StoreAppRepo", "CUSTOMER_ID"), customerID, 0);
				selectQuery.setCriteria(selectQuery.getCriteria() != null ? selectQuery.getCriteria().and(storeAppCustomerCriteria) : storeAppCustomerCriteria);
			} else {
				selectQuery = new SelectQueryImpl(Table.getTable("ACPHashExeProductVendorRel"));
				// For executable-based types the group's computers are reduced to a derived table
				// of distinct HASH_EXE_PROD_VENDOR_ID values, grouped by that column, and joined
				// to the root. Each repository link therefore appears once however many computers
				// report it. A static group is first expanded with
				// CustomGroupUtil.getAllMappedCGIds so that members of mapped groups are included.
				if (isCgSelected) {
					SelectQuery innerQuery = null;
					if (isDynamicCG) {
						innerQuery = smpResourceUtil.getDynamicCGQuery(customGroupID, null, customerID);
						innerQuery.addJoin(new Join("SecurityManagedResource", "ACPResourceExecutableList", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
					} else if (!isAllMgComputer) {
						Set<Long> cgList = CustomGroupUtil.getAllMappedCGIds(Collections.singletonList(customGroupID));
						innerQuery = new SelectQueryImpl(new Table("CustomGroupMemberRel"));
						innerQuery.addJoin(new Join("CustomGroupMemberRel", "ManagedComputer", new String[]{"MEMBER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
						innerQuery.addJoin(new Join("ManagedComputer", "SecurityManagedResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
						innerQuery.addJoin(new Join("SecurityManagedResource", "ACPResourceExecutableList", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
						innerQuery.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
						Criteria joinCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), cgList.toArray(), 8);
						joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0));
						joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0));
						innerQuery.setCriteria(joinCriteria);
					}
					Column hashExeProductVendorIdColumn = new Column("ACPResourceExecutableList", "HASH_EXE_PROD_VENDOR_ID", "hashExeProductVendorId");
					List groupByList = new ArrayList();
					groupByList.add(hashExeProductVendorIdColumn);
					innerQuery.addSelectColumn(hashExeProductVendorIdColumn);
					GroupByClause groupByClause = new GroupByClause(groupByList);
					innerQuery.setGroupByClause(groupByClause);

					DerivedTable subTable = new DerivedTable("SubQuery", innerQuery);
					selectQuery.addJoin(new Join(Table.getTable("ACPHashExeProductVendorRel"), subTable, new String[]{"HASH_EXE_PROD_VENDOR_ID"}, new String[]{"hashExeProductVendorId"}, 2));
					filterProps.put("RESOURCE_ID", customGroupID);
				}
				// Each type joins from ACPHashExeProductVendorRel to its repository table with the
				// platform-specific unknown-ID and platform conditions. Platform 2 also selects
				// TEAM_ID, plus BUNDLE_ID for the product and executable types.
				if (appRuleTypeID.equals(1)) {
					selectQuery = vendorDetailsSelectQuery(selectQuery, unknownAppIDs, platformType);
					selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_ID"));
					selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"));
					if (platformType == 2) {
						selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "TEAM_ID"));
					}
					selectQuery.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"));
					selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "PLATFORM_ID"));
				} else if (appRuleTypeID.equals(2)) {
					selectQuery = productDetailsSelectQuery(selectQuery, unknownAppIDs, platformType);

					selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_ID"));
					selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"));
					if (platformType == 2) {
						selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "TEAM_ID"));
						selectQuery.addSelectColumn(Column.getColumn("ACPProductDetails", "BUNDLE_ID"));
					}
					selectQuery.addSelectColumn(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"));
					selectQuery.addSelectColumn(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"));
					selectQuery.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"));
					selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "PLATFORM_ID"));

				} else if (appRuleTypeID.equals(3)) {
					selectQuery = knownExeDetailsSelectQuery(selectQuery, unknownAppIDs, platformType);
					selectQuery.addSelectColumn(Column.getColumn("ACPExecutableDetails", "FILE_NAME"));
					selectQuery.addSelectColumn(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"));
					selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_ID"));
					selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"));
					if (platformType == 2) {
						selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "TEAM_ID"));
						selectQuery.addSelectColumn(Column.getColumn("ACPProductDetails", "BUNDLE_ID"));
					}
					selectQuery.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"));
					selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "PLATFORM_ID"));
				} else if (appRuleTypeID.equals(4)) {
					selectQuery = fileHashDetailsSelectQuery(unknownAppIDs, platformType, selectQuery);
					selectQuery.addSelectColumn(Column.getColumn("ACPFileHashDetails", "FILE_HASH_ID"));
					selectQuery.addSelectColumn(Column.getColumn("ACPFileHashDetails", "FILE_NAME"));
					selectQuery.addSelectColumn(Column.getColumn("ACPFileHashDetails", "SHA256_HASH"));
					selectQuery.addSelectColumn(Column.getColumn("ACPFileHashDetails", "HASH_TYPE"));
					selectQuery.addSelectColumn(Column.getColumn("ACPFileHashDetails", "PLATFORM_ID"));
					selectQuery.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"));
				}
				// The customer condition becomes the root criteria here; cgCriteria and the filter
				// criteria are ANDed onto it below.
				selectQuery.setCriteria(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "CUSTOMER_ID"), customerID, 0));
			}
			// Runs after the root query and its joins exist, because the isAssociated filter adds
			// a join to this same query object.
			Criteria filterCriteria = getFilterCriteriaForRules(filterProps, selectQuery, ruleDependencyTables, platformType, customerID);
			selectQuery.addSortColumns(getSortColumnList(appRuleTypeID));
			if (startIndex != null && limit != null) {
				// Page size is capped at 5000, so startIndex 100 with limit 8000 becomes
				// Range(100, 5000). Without both values the whole result is returned.
				limit = Math.min(limit, 5000);
				selectQuery.setRange(new Range(startIndex, limit));
			}
			if (cgCriteria != null) {
				criteria = criteria != null ? criteria.and(cgCriteria) : cgCriteria;
			}
			if (filterCriteria != null) {
				criteria = criteria != null ? criteria.and(filterCriteria) : filterCriteria;
			}
			// The combined custom-group and filter criteria are ANDed onto the customer condition
			// already on the query, so none of them replaces it.
			if (criteria != null) {
				criteria = selectQuery.getCriteria() != null ? selectQuery.getCriteria().and(criteria) : criteria;
				selectQuery.setCriteria(criteria);
			}
			// Group by every selected column
			selectQuery.setGroupByClause(new GroupByClause(selectQuery.getSelectColumns()));
			// Search runs last so that its OR group is ANDed onto the complete criteria; it also
			// appends sort columns after the type's own sort columns.
			if (com.me.devicemanagement.framework.server.util.SyMUtil.isStringValid(searchStr)) {
				selectQuery = addSearchCriteriaForAppRuleRepo(selectQuery, searchStr, ruleDependencyTables, platformType);
			}
		} catch (Exception ex) {
			AppCtrlLogUtil.addLog(AppCtrlDBUtil.appCtrlLogger, Level.SEVERE, "{0}:{1}::Exception while getting the repository details for application rule creation", new Object[]{AppCtrlDBUtil.sourceClass, sourceMethod}, ex);
		}
		return selectQuery;
	}

	/**
	 * Joins ACPFileHashDetails to the hash relation with one Criteria: the FILE_HASH_ID column
	 * pairing, a comparison against the platform's cached unknown file-hash ID, and the file-hash
	 * platform. The cached ID comes from an AppCtrlConstants array indexed by platformType. The
	 * query passed in is modified in place and also returned.
	 */
	private static SelectQuery fileHashDetailsSelectQuery(HashMap unknownAppIDs, Integer platformType, SelectQuery selectQuery) {
		Criteria hashJoinCriteria = new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"), Column.getColumn("ACPFileHashDetails", "FILE_HASH_ID"), 0);
		hashJoinCriteria = hashJoinCriteria.and(new Criteria(Column.getColumn("ACPFileHashDetails", "FILE_HASH_ID"), Long.parseLong(unknownAppIDs.get(AppCtrlConstants.UNKNOWN_FILE_HASH_ID[platformType]).toString()), 1));
		hashJoinCriteria = hashJoinCriteria.and(new Criteria(Column.getColumn("ACPFileHashDetails", "PLATFORM_ID"), platformType, 0));
		selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPFileHashDetails", hashJoinCriteria, 2));
		return selectQuery;
	}

	/**
	 * Joins the chain ACPHashExeProductVendorRel, ACPExeProductVendorRel, ACPExecutableDetails.
	 * The executable join also compares against the platform's cached unknown executable ID and
	 * platform. The chain continues to ACPProductVendorRel, product and vendor details, so the
	 * caller can select names from all of them.
	 */
	private static SelectQuery knownExeDetailsSelectQuery(SelectQuery selectQuery, HashMap unknownAppIDs, Integer platformType) {
		selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPExeProductVendorRel", new String[]{"EXE_PRODUCT_VENDOR_ID"}, new String[]{"EXE_PRODUCT_VENDOR_ID"}, 2));
		Criteria exeJoinCriteria = new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID"), Column.getColumn("ACPExecutableDetails", "EXECUTABLE_ID"), 0);
		exeJoinCriteria = exeJoinCriteria.and(new Criteria(Column.getColumn("ACPExecutableDetails", "EXECUTABLE_ID"), Long.parseLong(unknownAppIDs.get(AppCtrlConstants.UNKNOWN_EXECUTABLE_ID[platformType]).toString()), 1));
		exeJoinCriteria = exeJoinCriteria.and(new Criteria(Column.getColumn("ACPExecutableDetails", "PLATFORM_ID"), platformType, 0));
		selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPExecutableDetails", exeJoinCriteria, 2));
		selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel", new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, 2));
		selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPProductDetails", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 2));
		selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails", new String[]{"VENDOR_ID"}, new String[]{"VENDOR_ID"}, 2));
		return selectQuery;
	}

	/**
	 * Same chain for product rules: the product join carries the cached unknown product ID and
	 * platform conditions, and the vendor is joined so vendor names can be selected next to
	 * products.
	 */
	private static SelectQuery productDetailsSelectQuery(SelectQuery selectQuery, HashMap unknownAppIDs, Integer platformType) {
		selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPExeProductVendorRel", new String[]{"EXE_PRODUCT_VENDOR_ID"}, new String[]{"EXE_PRODUCT_VENDOR_ID"}, 2));
		selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel", new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, 2));
		Criteria prodJoinCriteria = new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), Column.getColumn("ACPProductDetails", "PRODUCT_ID"), 0);
		prodJoinCriteria = prodJoinCriteria.and(new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_ID"), Long.parseLong(unknownAppIDs.get(AppCtrlConstants.UNKNOWN_PRODUCT_ID[platformType]).toString()), 1));
		prodJoinCriteria = prodJoinCriteria.and(new Criteria(Column.getColumn("ACPProductDetails", "PLATFORM_ID"), platformType, 0));
		selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPProductDetails", prodJoinCriteria, 2));
		selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails", new String[]{"VENDOR_ID"}, new String[]{"VENDOR_ID"}, 2));
		return selectQuery;
	}

	/**
	 * Vendor variant: the join to ACPVendorDetails carries the cached unknown vendor ID and
	 * platform conditions, and neither product nor executable details are joined.
	 */
	private static SelectQuery vendorDetailsSelectQuery(SelectQuery selectQuery, HashMap unknownAppIDs, Integer platformType) {
		selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPExeProductVendorRel", new String[]{"EXE_PRODUCT_VENDOR_ID"}, new String[]{"EXE_PRODUCT_VENDOR_ID"}, 2));
		selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel", new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, 2));
		Criteria vendorJoinCriteria = new Criteria(Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), Column.getColumn("ACPVendorDetails", "VENDOR_ID"), 0);
		vendorJoinCriteria = vendorJoinCriteria.and(new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_ID"), Long.parseLong(unknownAppIDs.get(AppCtrlConstants.UNKNOWN_VENDOR_ID[platformType]).toString()), 1));
		vendorJoinCriteria = vendorJoinCriteria.and(new Criteria(Column.getColumn("ACPVendorDetails", "PLATFORM_ID"), platformType, 0));
		selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails", vendorJoinCriteria, 2));
		return selectQuery;
	}


	/**
	 * This method add search string in application control repository search query
	 *
	 * @param query
	 * @param searchStr
	 * @param dependencyTables
	 * @param platformType
	 * @return
	 */
	public SelectQuery addSearchCriteriaForAppRuleRepo(SelectQuery query, String searchStr, Hashtable dependencyTables, Integer platformType) {
		// Only dependency tables with searchOptions, a MultivaluedMap from table name to column
		// names, are searchable; otherwise the query comes back unchanged. Each table and column
		// pair adds a criterion with comparator 12 on searchStr; the pairs are ORed together, the
		// group is ANDed onto the existing criteria, and each pair is appended as an ascending
		// sort column. Example: {ACPVendorDetails: [VENDOR_NAME, TEAM_ID]} on platform 1 searches
		// and sorts on VENDOR_NAME only.
		if (dependencyTables.containsKey("searchOptions")) {
			String searchTableName = null;
			String searchColumnName = null;
			Criteria criteria = query.getCriteria(), finalSearchCrit = null, searchCrit = null;
			MultivaluedMap<String, String> searchOptions = (MultivaluedMap) dependencyTables.get("searchOptions");
			for (Map.Entry<String, List<String>> entry : searchOptions.entrySet()) {
				searchTableName = entry.getKey();
				List<String> searchColumnNames = entry.getValue();
				for (String searchColumnName1 : searchColumnNames) {
					searchColumnName = searchColumnName1;
					// TEAM_ID and BUNDLE_ID are skipped on platform 1; the repository query
					// selects those columns only for platform 2.
					if ((platformType == 1) && ((searchColumnName.equals("TEAM_ID")) || (searchColumnName.equals("BUNDLE_ID")))) {
						continue;
					}
					if ((!SyMUtil.isStringValid(searchStr)) || (searchTableName == null) || (searchColumnName == null)) {
						continue;
					}
					if ((searchTableName == null) || (searchColumnName == null)) {
						continue;
					}
					searchCrit = new Criteria(Column.getColumn(searchTableName, searchColumnName), searchStr, 12, false);
					if (finalSearchCrit != null) {
						finalSearchCrit = finalSearchCrit.or(searchCrit);
					} else {
						finalSearchCrit = searchCrit;
					}
					query.addSortColumn(new SortColumn(searchTableName, searchColumnName, true));
				}
			}

			if (finalSearchCrit != null) {
				if (criteria != null) {
					criteria = criteria.and(finalSearchCrit);
				} else {
					criteria = finalSearchCrit;
				}
				query.setCriteria(criteria);
			}
		}
		return query;
	}

    /**
     * Deletes the customer's MasterApplicationRules rows linked through
     * ACPApplicationGroupToRulesRel to any of the listed groups. Exceptions are logged, not
     * rethrown, so deleteAppGroupDetails goes on to delete the groups even if this step fails.
     */
    public void clearExistingRulesForGroupID(List<Long> groupIDLst, Long customerID) {
        String sourceMethod = "clearExistingRulesForGroupID";
        try {
            Criteria criteria = null;
            DeleteQuery deleteQuery = new DeleteQueryImpl("MasterApplicationRules");
            deleteQuery.addJoin(new Join("MasterApplicationRules", "ACPApplicationGroupToRulesRel", new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, 2));
            criteria = new Criteria(Column.getColumn("ACPApplicationGroupToRulesRel", "APP_GROUP_ID"), groupIDLst.toArray(), 8);
            criteria = criteria.and(new Criteria(Column.getColumn("MasterApplicationRules", "CUSTOMER_ID"), customerID, 0));
            deleteQuery.setCriteria(criteria);
            DataAccess.delete(deleteQuery);
        } catch (Exception ex) {
            AppCtrlLogUtil.addLog(appCtrlLogger, Level.SEVERE, "{0} :: {1} ::Exception while trying to remove the existing rule mapping to the groupIDs:: {2} ", new Object[]{sourceClass, sourceMethod, groupIDLst}, ex);
        }
    }

    /**
     * Removes the groups' rules first, then the customer's ApplicationGroupDetails rows. Returns
     * true only when at least one group row was deleted, and false on failure or when no ID
     * belonged to the customer.
     */
    public boolean deleteAppGroupDetails(List<Long> lstAppGrpID, Long customerId) {
        String sourceMethod = "deleteAppGroupDetails";
        int deleted_cnt = 0;
        try {
            clearExistingRulesForGroupID(lstAppGrpID, customerId);
            DeleteQuery deleteQuery = new DeleteQueryImpl("ApplicationGroupDetails");
            Criteria criteria = new Criteria(Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"), lstAppGrpID.toArray(), 8);
            criteria = criteria.and(new Criteria(Column.getColumn("ApplicationGroupDetails", "CUSTOMER_ID"), customerId, 0));
            deleteQuery.setCriteria(criteria);
            deleted_cnt = SyMUtil.getPersistence().delete(deleteQuery);
        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + "::Exception while trying to remove the appGroup::" + lstAppGrpID.toArray(), ex);
        }
        return (deleted_cnt > 0);
    }

    /**
     * Single-type wrapper around getDefaultAppGroupIDs.
     */
    public List<Long> getDefaultAppGroupID(Long resourceId, Integer appGroupType, List platformType, Long customerID) {
        List<Long> grpIDLst = null;
        String sourceMethod = "getDefaultAppGroupID";
        try {
            List groupTypeLst = new ArrayList();
            groupTypeLst.add(appGroupType);
            grpIDLst = getDefaultAppGroupIDs(resourceId, groupTypeLst, platformType, customerID);
        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + ":: Exception while fetching default app group id for the resourceID::" + resourceId, ex);
        }
        return grpIDLst;
    }

    /**
     * Returns, in ascending order, the IDs of groups registered as defaults for resourceId in
     * DefaultAppGroupToResourceRel whose type and platform are in the given lists and that belong
     * to the customer. An empty list means none were found or the query failed, which is logged.
     */
    public List<Long> getDefaultAppGroupIDs(Long resourceId, List appGroupTypes, List platformTypes, Long customerID) {
        List<Long> grpIDLst = new ArrayList<Long>();
        String sourceMethod = "getDefaultAppGroupIDs";
        try {
            SelectQuery sQuery = new SelectQueryImpl(Table.getTable("ApplicationGroupDetails"));
            sQuery.addJoin(new Join("ApplicationGroupDetails", "DefaultAppGroupToResourceRel", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, 2));
            sQuery.addSelectColumn(Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"));
            sQuery.addSortColumn(new SortColumn(Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"), true));
            Criteria criteria = new Criteria(Column.getColumn("DefaultAppGroupToResourceRel", "RESOURCE_ID"), resourceId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ApplicationGroupDetails", "GROUP_TYPE"), appGroupTypes.toArray(), 8));

            criteria = criteria.and(new Criteria(Column.getColumn("ApplicationGroupDetails", "PLATFORM_ID"), platformTypes.toArray(), 8));
            criteria = criteria.and(new Criteria(Column.getColumn("ApplicationGroupDetails", "CUSTOMER_ID"), customerID, 0));
            sQuery.setCriteria(criteria);
            DataObject dataObject = SyMUtil.getPersistence().get(sQuery);
            Iterator it = dataObject.getRows("ApplicationGroupDetails");
            while (it.hasNext()) {
                Row r = (Row) it.next();
                Long AppGroupId = (Long) r.get("APP_GROUP_ID");
                grpIDLst.add(AppGroupId);
            }
        } catch (Exception ex) {
            AppCtrlLogUtil.addLog(appCtrlLogger, Level.SEVERE, "{0} :: {1} :: Exception while fetching default app group ids for the customGroupID ::{2}", new Object[]{sourceClass, sourceMethod, resourceId}, ex);
        }
        return grpIDLst;
    }

    /**
     * Builds the default group name from type, platform and resource. Example: resource 42, type 1
     * and platform 2 give "Default_Blocklist_Mac_CG_42"; type 0 and platform 1 give
     * "Default_Allowlist_CG_42". Every type other than 1 is named Allowlist, and a null platformId
     * throws NullPointerException on unboxing.
     */
    public String getDefaultGroupName(Long resourceID, Integer appGroupType, Integer platformId) throws Exception {

        String appGroupName = "Default_";
        String sourceMethod = "getDefaultGroupName";
        String platformName = platformId==1 ? "" : "Mac_";

        if (appGroupType.equals(1)) {
            appGroupName += "Blocklist_"+platformName;
        } else {
            appGroupName += "Allowlist_"+platformName;
        }
        appGroupName += "CG_" + resourceID;

        return appGroupName;
    }

    /**
     * Returns the same localized description whatever resource or type is passed.
     */
    public String getDefaultGroupDescription(Long resourceID, Integer appGroupType) throws Exception {
        String appGroupDescription = "";
        String sourceMethod = "getDefaultGroupDescription";
        appGroupDescription = I18N.getMsg("smp.appctrl.defaultappgroup.cg_description", new Object[0]);
        return appGroupDescription;
    }

    /**
     * Inserts one default-group-to-resource mapping and returns the APP_GROUP_ID read back from
     * the stored object; persistence errors propagate to the caller.
     */
    public Long addDefaultGroupToResourceDB(Long appGroupId, Long resourceId) throws DataAccessException {
        Long appGrpID = null;
        DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
        Row appGroup = new Row("DefaultAppGroupToResourceRel");
        appGroup.set("APP_GROUP_ID", appGroupId);
        appGroup.set("RESOURCE_ID", resourceId);
        dataObject.addRow(appGroup);
        dataObject = SyMUtil.getPersistence().update(dataObject);
        appGrpID = (Long) dataObject.getRow("DefaultAppGroupToResourceRel").get("APP_GROUP_ID");
        return appGrpID;
    }

    /**
     * Deletes ACPExecutableDetails rows reached through ACPExeProductVendorRel and
     * ACPHashExeProductVendorRel whose link age meets the 180-day test. The age test is combined
     * with a criterion comparing ACPExecutableRuleList.APP_RULE_ID, taken from a type 1 join, with
     * null. Exceptions are logged at INFO and swallowed.
     */
    public void cleanUpExecutableDetails() {
        String sourceMethod = "cleanUpExecutableDetails";
        try {
            final Integer threshold = 180;
            final Long currentTime = System.currentTimeMillis();
            final Long numberOfMillisecondsInADay = 86400000L;
            
            // Age in days is computed inside the query as (now - LAST_UPDATED_TIME) / 86,400,000.
            // Example: a link last updated exactly 200 days ago gives 17,280,000,000 / 86,400,000
            // = 200, which comparator 4 then tests against the 180 threshold.
            Column differenceInMillis = Column.createOperation(Operation.operationType.SUBTRACT, currentTime, Column.getColumn("ACPHashExeProductVendorRel", "LAST_UPDATED_TIME"));
            differenceInMillis.setType(Types.BIGINT);
            
            Column differenceInDays = Column.createOperation(Operation.operationType.DIVIDE, differenceInMillis, numberOfMillisecondsInADay);
            differenceInDays.setType(Types.INTEGER);
            Criteria timeCriteria = new Criteria(differenceInDays, threshold, 4);
            DeleteQuery deleteQuery = new DeleteQueryImpl("ACPExecutableDetails");
            deleteQuery.addJoin(new Join("ACPExecutableDetails", "ACPExeProductVendorRel", new String[]{"EXECUTABLE_ID"}, new String[]{"EXECUTABLE_ID"}, 2));
            deleteQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPHashExeProductVendorRel", new String[]{"EXE_PRODUCT_VENDOR_ID"}, new String[]{"EXE_PRODUCT_VENDOR_ID"}, 2));
            deleteQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPExecutableRuleList", new String[]{"EXE_PRODUCT_VENDOR_ID"}, new String[]{"EXE_PRODUCT_VENDOR_ID"}, 1));
            Criteria appRuleIdCriteria = new Criteria(Column.getColumn("ACPExecutableRuleList", "APP_RULE_ID"), null, 0);
            Criteria finalCriteria = timeCriteria.and(appRuleIdCriteria);
            deleteQuery.setCriteria(finalCriteria);
            SyMUtil.getPersistence().delete(deleteQuery);
            appCtrlLogger.logp(Level.INFO, sourceClass, sourceMethod, "cleaning up executable details completed successfully");
        } catch (Exception e) {
            appCtrlLogger.logp(Level.INFO, sourceClass, sourceMethod, "Exception in cleaning up executable details ",e);
        }
    }

    /**
     * Same age test as cleanUpExecutableDetails, applied to ACPFileHashDetails rows. The age comes
     * from the joined ACPHashExeProductVendorRel.LAST_UPDATED_TIME, not from the hash row itself,
     * and ACPFileHashRules.APP_RULE_ID is compared with null. Exceptions are logged at INFO.
     */
    public void cleanUpFileHashDetails() {
        String sourceMethod = "cleanUpFileHashDetails";
        try {
            final Integer thresholdInDays = 180;
            final Long currentTimeInMillis = System.currentTimeMillis();
            final Long numberOfMillisecondsInADay = 86400000L;
            // Example: 181 days since the last update gives 181 by the same division, and 90 days
            // gives 90; each is then tested against the 180-day threshold.
            Column differenceInMillis = Column.createOperation(Operation.operationType.SUBTRACT, currentTimeInMillis, Column.getColumn("ACPHashExeProductVendorRel", "LAST_UPDATED_TIME"));
            differenceInMillis.setType(Types.BIGINT);
            
            Column differenceInDays = Column.createOperation(Operation.operationType.DIVIDE, differenceInMillis, numberOfMillisecondsInADay);
            differenceInDays.setType(Types.INTEGER);
            
            Criteria timeCriteria = new Criteria(differenceInDays, thresholdInDays, 4);
            DeleteQuery deleteQuery = new DeleteQueryImpl("ACPFileHashDetails");
            deleteQuery.addJoin(new Join("ACPFileHashDetails", "ACPHashExeProductVendorRel", new String[]{"FILE_HASH_ID"}, new String[]{"FILE_HASH_ID"}, 2));
            deleteQuery.addJoin(new Join("ACPFileHashDetails", "ACPFileHashRules", new String[]{"FILE_HASH_ID"}, new String[]{"FILE_HASH_ID"}, 1));
            Criteria appRuleIdCriteria = new Criteria(Column.getColumn("ACPFileHashRules", "APP_RULE_ID"), null, 0);
            Criteria finalCriteria = timeCriteria.and(appRuleIdCriteria);
            deleteQuery.setCriteria(finalCriteria);
            SyMUtil.getPersistence().delete(deleteQuery);
            appCtrlLogger.logp(Level.INFO, sourceClass, sourceMethod, "cleaning up file hash details completed successfully");
        } catch (Exception e) {
            appCtrlLogger.logp(Level.INFO, sourceClass, sourceMethod, "Exception in cleaning up file hash details ",e);
        }
    }

    /**
     * Creates the daily EventFeedCleanupTask schedule only once; if a schedule with that name
     * exists the method returns at once, so later calls never change its time or state. The first
     * run is set to today's date (MM/dd/yyyy) at the current time of day (HH:mm:ss), both
     * formatted in the JVM's default time zone. Missed runs are skipped, and the schedule applies
     * to Probe and Standalone servers.
     */
    public void addOrUpdateEventReportCleanupScheduler() {
        String sourceMethod = "addOrUpdateEventReportCleanupScheduler";
        
        if (ApiFactoryProvider.getSchedulerAPI().isScheduleCreated("EventFeedCleanupTask")) {
            return;
        }

        try {
            String taskName = "EventFeedCleanupTask";
            String className = AppCtrlEventFeedCleaner.class.getName();
            HashMap schedulerProps = new HashMap();

			Date date = new Date();

            String dateFormatPattern = "MM/dd/yyyy";
            SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatPattern);
            String scheduleDate = dateFormat.format(date);

            String timeFormatpattern = "HH:mm:ss";
            SimpleDateFormat timeFormat = new SimpleDateFormat(timeFormatpattern);
            String scheduleTime = timeFormat.format(System.currentTimeMillis());

            List<String> applicableServerTypes = new ArrayList<>();
            applicableServerTypes.add("Probe"); 
            applicableServerTypes.add("Standalone");

            schedulerProps.put("workEngineId", taskName);
            schedulerProps.put("operationType", String.valueOf(10001));
            schedulerProps.put("workflowName", "EventFeedCleanupTask");
            schedulerProps.put("schedulerName", "EventFeedCleanupTask");
            schedulerProps.put("taskName", taskName);
            schedulerProps.put("userID", ApiFactoryProvider.getAuthUtilAccessAPI().getUserID());
            schedulerProps.put("className", className);
            schedulerProps.put("skip_missed_schedule", true);
            schedulerProps.put("schType", "Daily");
            schedulerProps.put("time", scheduleTime);
            schedulerProps.put("date", scheduleDate);
            schedulerProps.put("dailyIntervalType", "everyDay");
            schedulerProps.put("applicableServerTypes", applicableServerTypes);
            ApiFactoryProvider.getSchedulerAPI().createScheduler(schedulerProps);

			// The new schedule is enabled only when the ApplicationControl add-on is applicable,
			// and is otherwise left disabled; creation errors are logged and not rethrown.
			Boolean state = SecurityAddOnFlags.getInstance().isAddonApplicable("ApplicationControl") ? SchedulerConstants.ENABLE : SchedulerConstants.DISABLE;
            ApiFactoryProvider.getSchedulerAPI().setSchedulerState(state, "EventFeedCleanupTask");

        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + "::Exception while creating scheduler for appctrl event report", ex);
        }
    }

    /**
     * Counts, per ApplicationPolicyDetails.FLEXIBILITY value, the customer's custom groups linked
     * to an application policy through filter, collection and configuration data. The count is of
     * joined rows, so a group that reaches policies of the same flexibility by several paths is
     * counted more than once. On failure the map read so far is returned.
     */
    public HashMap<Integer, Integer> getAssociatedCustomGroupSummary(Long customerID) throws Exception {
        String sourceMethod = "getCustomGroupSummary";
        DataSet ds = null;
        Connection conn = null;
        RelationalAPI relapi = RelationalAPI.getInstance();
        HashMap<Integer, Integer> cgSummary = new HashMap();
        try {
            SelectQuery cgSelectQuery = new SelectQueryImpl(Table.getTable("CustomGroup"));
            cgSelectQuery.addJoin(new Join("CustomGroup", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            cgSelectQuery.addJoin(new Join("CustomGroup", "FilterToCustomGroupRel", new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, 2));
            cgSelectQuery.addJoin(new Join("FilterToCustomGroupRel", "Filter", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2));
            cgSelectQuery.addJoin(new Join("Filter", "FilterToCollection", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2));
            cgSelectQuery.addJoin(new Join("FilterToCollection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
            cgSelectQuery.addJoin(new Join("CfgDataToCollection", "CFGDataToPolicy", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));
            cgSelectQuery.addJoin(new Join("CFGDataToPolicy", "Policy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2));
            cgSelectQuery.addJoin(new Join("Policy", "ApplicationPolicyDetails", new String[]{"POLICY_ID"}, new String[]{"APP_POLICY_ID"}, 2));
            cgSelectQuery.setCriteria(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0));

            Column flexCol = Column.getColumn("ApplicationPolicyDetails", "FLEXIBILITY");
            cgSelectQuery.addSelectColumn(flexCol);
            cgSelectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID").count());

            List grpByList = new ArrayList();
            grpByList.add(flexCol);
            GroupByClause grpBY = new GroupByClause(grpByList);
            cgSelectQuery.setGroupByClause(grpBY);

            conn = relapi.getConnection();
            ds = relapi.executeQuery(cgSelectQuery, conn);
            // Values are read by position: 1 is FLEXIBILITY and 2 is the count, matching the order
            // in which the select columns were added.
            while (ds.next()) {
                Integer flexibility = (Integer) ds.getValue(1);
                Integer cnt = (Integer) ds.getValue(2);
                cgSummary.put(flexibility, cnt);
            }
        } catch (Exception ex) {
            appCtrlLogger.log(Level.WARNING, "Exception while getting custom group flexibility summary", ex);
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                appCtrlLogger.log(Level.WARNING, "Exception while closing dataset & Connection", e);
            }
        }
        return cgSummary;
    }

    /**
     * Builds, without running, a query that pairs each managed computer with the application
     * policy reaching it through custom group, filter, collection, configuration data, policy and
     * ResourcePolicy. Only MANAGED_STATUS 61 and the customer are filtered; callers add or replace
     * criteria.
     */
    public SelectQuery getAppCtrlPolicyManagedSystemsSQ(Long customerID) {

        SelectQuery cgSelectQuery = new SelectQueryImpl(Table.getTable("CustomGroup"));
        cgSelectQuery.addJoin(new Join("CustomGroup", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        cgSelectQuery.addJoin(new Join("CustomGroup", "FilterToCustomGroupRel", new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, 2));
        cgSelectQuery.addJoin(new Join("FilterToCustomGroupRel", "Filter", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2));
        cgSelectQuery.addJoin(new Join("Filter", "FilterToCollection", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2));
        cgSelectQuery.addJoin(new Join("FilterToCollection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
        cgSelectQuery.addJoin(new Join("CfgDataToCollection", "CFGDataToPolicy", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));
        cgSelectQuery.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));
        cgSelectQuery.addJoin(new Join("ConfigData", "Configuration", new String[]{"CONFIG_ID"}, new String[]{"CONFIG_ID"}, 2));
        cgSelectQuery.addJoin(new Join("CFGDataToPolicy", "Policy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2));
        cgSelectQuery.addJoin(new Join("Policy", "ApplicationPolicyDetails", new String[]{"POLICY_ID"}, new String[]{"APP_POLICY_ID"}, 2));
        cgSelectQuery.addJoin(new Join("Policy", "ResourcePolicy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2));
        cgSelectQuery.addJoin(new Join("ResourcePolicy", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        cgSelectQuery.addJoin(new Join("ResourcePolicy", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));

        // The application group join requires both the group link and a group PLATFORM_ID that
        // matches the computer's OS_PLATFORM, so a policy's groups for another platform do not
        // join to that computer.
        Criteria appGrpJoinCrit = new Criteria(Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"), Column.getColumn("ApplicationPolicyToGroupRel", "APP_GROUP_ID"), 0)
                .and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), Column.getColumn("ApplicationGroupDetails", "PLATFORM_ID"), 0));

        cgSelectQuery.addJoin(new Join("Policy", "ApplicationPolicyToGroupRel", new String[]{"POLICY_ID"}, new String[]{"APP_POLICY_ID"}, 2));
        cgSelectQuery.addJoin(new Join("ApplicationPolicyToGroupRel", "ApplicationGroupDetails", appGrpJoinCrit, 2));

        Criteria subCrit = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0);
        subCrit = subCrit.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0));
        cgSelectQuery.setCriteria(subCrit);
        cgSelectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
        cgSelectQuery.addSelectColumn(Column.getColumn("ApplicationPolicyDetails", "APP_POLICY_ID"));
        return cgSelectQuery;
    }




    // Platform 1, or platform 2 with a known OS version whose major number (text before the first '.') is at least 11
    public Criteria getMacOsVersionCriteria(){

        Column ch = null;
        Column os_v =  Column.getColumn("Computer", "OS_VERSION");
        Column v = null;
        // The major version is parsed in SQL: CHARINDEX finds the first '.', SUBTRACT removes one,
        // SUBSTRING keeps the text before it, and CAST_AS_INT converts it. Example: "12.6.1" gives
        // CHARINDEX 3, length 2, text "12" and integer 12, which comparator 4 tests against 11.
        // The "--" comparison is the known-version test of the platform 2 branch.
        ch = Column.createFunction("CHARINDEX", new Object[]{".", os_v});
        ch.setType(4);
        v = Column.createFunction("SUBTRACT", new Object[]{ch, 1});
        v.setType(4);
        v = Column.createFunction("SUBSTRING", new Object[]{os_v, 1, v});
        v.setType(4);
        v = Column.createFunction("CAST_AS_INT", new Object[]{v});
        v.setType(4);
        

        return new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), 1, 0)
        .or(new Criteria(Column.getColumn("Computer", "OS_VERSION"), "--",1)
        .and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), 2, 0)
        .and(new Criteria(v, 11, 4))));

    }

    /**
     * Counts the customer's managed computers on supported platforms that no APP_CONTROL policy
     * reaches. Policy-reached computers come from getAppCtrlPolicyManagedSystemsSQ, wrapped as a
     * derived table joined on RESOURCE_ID. Returns 0 on failure, which is logged.
     */
    public Integer getUnmonitoredAssets(Long custID, Long techID){

        String sourceMethod = "getUnmonitoredAssets";
        Integer count = 0;

        try{

            SelectQuery cgSelectQuery = getAppCtrlPolicyManagedSystemsSQ(custID);
            if (cgSelectQuery != null) {

                Criteria configCriteria = new Criteria(Column.getColumn("Configuration", "CONFIG_NAME"), "APP_CONTROL", 0);
                // setCriteria installs the APP_CONTROL configuration condition as the derived
                // query's entire criteria, so the status and customer conditions from the builder
                // do not apply inside it; the outer query filters status and customer itself.
                cgSelectQuery.setCriteria(configCriteria);
                DerivedTable cgDerivedTable = new DerivedTable("cgDerivedTable",cgSelectQuery);

                SelectQuery mainQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
                mainQuery.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                mainQuery.addJoin(new Join("Resource", "SecurityManagedResource", new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"}, 2));
                mainQuery.addJoin(new Join("ManagedComputer", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                mainQuery.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
                Join derivedJoin = new Join(Table.getTable("ManagedComputer"), cgDerivedTable, new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1);
                mainQuery.addJoin(derivedJoin);
                // Computers that are not part of any application control policy
                Criteria criteria = new Criteria(new Column("cgDerivedTable", "RESOURCE_ID"), null, 0);
                criteria = criteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, 0));
                criteria = criteria.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS, 8));
                criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), custID, 0));
                // getMacOsVersionCriteria limits the count to platform 1 computers and to platform
                // 2 computers whose major OS version passes the version test.
                criteria = criteria.and(getMacOsVersionCriteria());
                mainQuery.setCriteria(criteria);
                // techID is handed to RBCAQueryProvider.getRBCAQueryUsingCG, and the query
                // returned by each wrapper replaces mainQuery from here on.
                mainQuery = RBCAQueryProvider.getRBCAQueryUsingCG(mainQuery, techID);
                mainQuery = SecurityComputerQueryProvider.getSecurityManagedComputerQuery(mainQuery, AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS);

                DataObject dataObject = SyMUtil.getPersistence().get(mainQuery);
                if(!dataObject.isEmpty()){
                    Iterator itr = dataObject.getRows("ManagedComputer");
                    // The count is the number of ManagedComputer rows in the fetched object, so
                    // every matching computer is loaded just to be counted.
                    count = DBUtil.getIteratorSize(itr);
                }
            }
        }catch(Exception ex){
            appCtrlLogger.log(Level.SEVERE, sourceClass+":"+sourceMethod+" Exception while fetching the unique executables in the network", ex);
        }
        return count;
    }
    
    
    /**
     * Lists products seen on the user's computers through
     * AppCtrlWebClientUtil.getResToProductQuery, comparing PRODUCT_NAME with the "unknown-acp"
     * placeholder and filtering by customer. productType VERIFIED_PRODUCTS gives IS_VERIFIED 1,
     * UNVERIFIED_PRODUCTS gives 0, and any other value gives both. Each bean carries the distinct
     * count of resources reporting the product. Results go into a HashSet, so the query's sort
     * order is not kept in the returned set; failures are logged and the beans built so far are
     * returned.
     */
    public Set<AppProductBean> getProductRepoData(Long loginID, Integer productType,Boolean topUsedProds,Long customerID) throws Exception {
        String sourceMethod = "getProductRepoData";
        SelectQuery query = new AppCtrlWebClientUtil().getResToProductQuery(loginID, customerID);
        Set<AppProductBean> productBeanSet = new HashSet<>();
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        Connection connection = null;
        DataSet dataSet = null;

        try {
            Criteria criteria = new Criteria(new Column("ACPProductDetails", "PRODUCT_NAME"), "unknown-acp", 1);
            criteria = criteria.and(new Criteria(new Column("ACPHashExeProductVendorRel", "CUSTOMER_ID"), customerID, 0));
            Criteria vendorCrit = null;
            if (productType.equals(AppCtrlConstants.VERIFIED_PRODUCTS)) {
                vendorCrit = new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), 1, 0);
            } else if(productType.equals(AppCtrlConstants.UNVERIFIED_PRODUCTS)) {
                vendorCrit = new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), 0, 0);
            }
            if (vendorCrit != null) {
                criteria = criteria.and(vendorCrit);
            }

            // The new conditions are ANDed onto the criteria already set by getResToProductQuery,
            // which therefore must not be null.
            query.setCriteria(query.getCriteria().and(criteria));
            query.addSelectColumn(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"));
            query.addSelectColumn(Column.getColumn("ACPProductDetails", "PRODUCT_ID"));
            query.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"));
            query.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"));

            // The GROUP BY is taken from the select columns before the count column is added, so
            // the aggregate is not part of the grouping.
            GroupByClause groupByClause = new GroupByClause(query.getSelectColumns());        
            query.setGroupByClause(groupByClause);

            Column resCountCol = Column.getColumn("ACPResourceExecutableList", "RESOURCE_ID").distinct().count();
            resCountCol.setColumnAlias("RESOURCE_COUNT");
            query.addSelectColumn(resCountCol);
            // Top-used mode orders by the distinct resource count, descending, and keeps the first
            // 5 rows; otherwise every product is read, ordered by name.
            if(topUsedProds){
                query.addSortColumn(new SortColumn(resCountCol, false));
                query.setRange(new Range(0, 5));
            }
            else{
                query.addSortColumn(new SortColumn(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"), true));
            }

            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);

            while (dataSet.next()) {
                AppProductBean productBean = new AppProductBean();
                productBean.setProductDetailsID((Long) dataSet.getValue("PRODUCT_ID"));
                productBean.setProductName((String) dataSet.getValue("PRODUCT_NAME"));
                productBean.setVendorName((String) dataSet.getValue("VENDOR_NAME"));
                productBean.setIsVerified((Integer)dataSet.getValue("IS_VERIFIED"));
                productBean.setResourceCount((Integer) dataSet.getValue("RESOURCE_COUNT"));
                productBeanSet.add(productBean);
            }

        } catch (Exception e) {
            appCtrlLogger.log(Level.SEVERE, sourceClass+":"+sourceMethod+": Exception while fetching Product DO : ", e);
        } finally {
            safelyClosingConnection(dataSet,connection,sourceMethod);
        }
        return productBeanSet;

    }

    /**
     * Records a link between a repository item and custom rules only for a positive repoId. Zero
     * or negative IDs write nothing, and a null repoId throws NullPointerException on unboxing;
     * persistence errors propagate.
     */
    public void saveRepoIdToCustomRule(Long customerId,Long userId,Integer repoType,Long repoId) throws Exception{
        if(repoId>0){
            DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
            Row row = new Row("RepoToCustomRulesRel");
            row.set("REPO_ID", repoId);
            row.set("REPO_TYPE", repoType);
            row.set("CUSTOMER_ID", customerId);
            row.set("CREATED_BY", userId);
            row.set("CREATED_ON",System.currentTimeMillis());
            dataObject.addRow(row);
            SyMUtil.getPersistence().add(dataObject);
        }
    }

    /**
     * Extends the caller's query, which must already contain ApplicationGroupDetails, with joins
     * to the group's rules and rule types. AppCtrlRulesHandler then adds the rule-specific joins
     * to the same query and the rule-specific columns to the same list, and all the columns are
     * added to the query last.
     */
    public void addApplicationGroupSQ(SelectQuery applicationGroupQuery) {

        applicationGroupQuery.addJoin( new Join ( "ApplicationGroupDetails","ACPApplicationGroupToRulesRel", new String[]{ "APP_GROUP_ID" }, new String[]{ "APP_GROUP_ID"  }, 2));
        applicationGroupQuery.addJoin( new Join ( "ACPApplicationGroupToRulesRel","MasterApplicationRules", new String[]{ "APP_RULE_ID" }, new String[]{ "APP_RULE_ID"  }, 2));
        applicationGroupQuery.addJoin( new Join ( "MasterApplicationRules","ApplicationRuleTypes", new String[]{ "APP_RULE_TYPE" }, new String[]{ "APP_RULE_TYPE"  }, 2));    

        AppCtrlRulesHandler appCtrlRulesHandler = new AppCtrlRulesHandler();    
        appCtrlRulesHandler.addRulesForQuery(applicationGroupQuery);

        List<Column> columns = new ArrayList<>();
        columns.add(new Column("ApplicationGroupDetails", "*"));
        columns.add(new Column("ApplicationRuleTypes", "*"));
        columns.add(new Column("MasterApplicationRules", "*"));
        appCtrlRulesHandler.addRulesSelectedColumns(columns);
        applicationGroupQuery.addSelectColumns(columns);

    }

    /**
     * Closes the DataSet before the connection and skips null arguments; close errors are logged
     * with the caller's method name instead of being thrown.
     */
    public void safelyClosingConnection (DataSet dataSet, Connection connection, String sourceMethod) {

        try {

            if (dataSet != null) {
                dataSet.close();
            }

            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
           appCtrlLogger.log(Level.SEVERE, sourceClass+" : "+ sourceMethod + " Issue while closing connection",e);
        }
    }

    /**
     * Deletes the group only when isAppGroupEmpty finds no rule links. Returns true only when a
     * group row was actually deleted, and false when the group still has rules, when the lookup
     * failed, or when the deletion removed nothing.
     */
    public Boolean deleteEmptyDefaultAppGroup(Long appGroupID, Long customerID) {

        
        Boolean isDeleteAppGroup = isAppGroupEmpty(appGroupID);
        if (isDeleteAppGroup) {
            isDeleteAppGroup = deleteAppGroupDetails(Arrays.asList(appGroupID), customerID);
        }
        return isDeleteAppGroup;
    }

     /**
      * A failed lookup is reported as not empty, so it never leads to deletion.
      */
     private boolean isAppGroupEmpty(Long appGroupID) {

        String sourceMethod = "isAppGroupEmpty";
        Boolean isEmpty = true;

        SelectQuery selectQuery = new SelectQueryImpl(new Table("ACPApplicationGroupToRulesRel"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("ACPApplicationGroupToRulesRel", "APP_GROUP_ID"), appGroupID, 0));
        selectQuery.addSelectColumn( Column.getColumn("ACPApplicationGroupToRulesRel", "*"));

        try {
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);

            // Any relation row for the group makes it non-empty, whatever the customer of the
            // linked rule.
            if (dataObject != null && (dataObject.size("ACPApplicationGroupToRulesRel") > 0)) {
                isEmpty = false;
            }
        } catch (DataAccessException e) {
            appCtrlLogger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + " Issue while getting appgroup details", e);
            isEmpty = false;
        }
        return isEmpty;
    }

     /**
      * Adds rules to a group for a list of posted beans and returns beans for the stored rules.
      * Nothing happens, and an empty list is returned, unless the customer and group IDs are not
      * -1 and the list is not empty. For each bean, IDs already deployed in the group are removed
      * from the bean's own lists; the rest are scope-checked, staged by addIndividualAppGrpRules
      * and written by DataAccess.add in batches. A failure on a later bean is logged and rethrown,
      * while batches already written stay stored.
      */
     public List<AppRuleBean> addAppGroupRules(Long customerID,Long appGroupID,List<AppRulePostBean> appRuleBeans,Integer platformID) throws Exception {
        String sourceMethod = "addGroupRules";
        List<AppRuleBean> appRuleBeanList = new ArrayList<>();
        DataObject dataObject = null;
        try {
            if (customerID != -1 && appGroupID != -1 && appRuleBeans.size() > 0) {
                DataObject resultDataObject = SyMUtil.getPersistence().constructDataObject();
                appCtrlLogger.log(Level.SEVERE,"Appgroup rules creation started");
                int count = 0;
                // rows are written to the database in batches of this size
                int offset = 2500;
                for (AppRulePostBean ruleBean : appRuleBeans) {
                    Integer ruleType = Integer.parseInt(ruleBean.getAppRuleType().toString());
                    HashMap<Integer, List> appRuleDataMap = new HashMap<Integer, List>();
                    // Folder-path rules (type 5) fill array types 3 and 6. Every other type fills
                    // 2 (getUnVerifiedAppRepoIDs), 1 (getVerifiedAppRepoIDs), 5 (unverified
                    // child-restricted) and 4 (verified child-restricted). The default label comes
                    // first in the switch, but case 5 still takes its own branch.
                    switch (ruleType) {
                        default:
                            List unVerifiedAppRepoIDs = ruleBean.getUnVerifiedAppRepoIDs();
                            // removeAll changes the list held by the posted bean: IDs already
                            // deployed in this group with the same verification status are
                            // dropped, so no duplicate rule is created. Example: if the group
                            // already holds unverified vendor 10, posting [10, 12] leaves [12].
                            unVerifiedAppRepoIDs.removeAll(getAppGroupDeployedRuleData(appGroupID, ruleType, unVerifiedAppRepoIDs, AppCtrlConstants.UNCERTIFIED_VENDOR,customerID));
                            if (!unVerifiedAppRepoIDs.isEmpty()) {
                                appRuleDataMap.put(2, unVerifiedAppRepoIDs);
                            }
                            List verifiedAppRepoIDs = ruleBean.getVerifiedAppRepoIDs();
                            verifiedAppRepoIDs.removeAll(getAppGroupDeployedRuleData(appGroupID, ruleType, verifiedAppRepoIDs, AppCtrlConstants.CERTIFIED_VENDOR,customerID));
                            if (!verifiedAppRepoIDs.isEmpty()) {
                                appRuleDataMap.put(1, verifiedAppRepoIDs);
                            }
                            List unVerifiedChildRestrictedIDs = ruleBean.getChildElevationRestrictedUnVerifiedApps();
                            unVerifiedChildRestrictedIDs.removeAll(getAppGroupDeployedRuleData(appGroupID, ruleType, unVerifiedChildRestrictedIDs, AppCtrlConstants.UNCERTIFIED_VENDOR,customerID));
                            if (!unVerifiedChildRestrictedIDs.isEmpty()) {
                                appRuleDataMap.put(5, unVerifiedChildRestrictedIDs);
                            }
                            List verifiedChildRestrictedIDs = ruleBean.getChildElevationRestrictedVerifiedApps();
                            verifiedChildRestrictedIDs.removeAll(getAppGroupDeployedRuleData(appGroupID, ruleType, verifiedChildRestrictedIDs, AppCtrlConstants.CERTIFIED_VENDOR,customerID));
                            if (!verifiedChildRestrictedIDs.isEmpty()) {
                                appRuleDataMap.put(4, verifiedChildRestrictedIDs);
                            }
                            break;
                        case 5:
                            List appRepoData = ruleBean.getFolderPaths();
                            appRepoData.removeAll(getAppGroupDeployedRuleData(appGroupID, ruleType, appRepoData, null,customerID));
                            if (!appRepoData.isEmpty()) {
                                appRuleDataMap.put(3, appRepoData);
                            }
                            List childElevationRestrictedApps = ruleBean.getChildElevationRestrictedFolderPaths();
                            childElevationRestrictedApps.removeAll(getAppGroupDeployedRuleData(appGroupID, ruleType, childElevationRestrictedApps, null,customerID));
                            if (!childElevationRestrictedApps.isEmpty()) {
                                appRuleDataMap.put(6, childElevationRestrictedApps);
                            }
                            break;
                    }
                    // A bean with nothing new to add stops the whole call with DCAPIException,
                    // even when other beans in the request still carry new IDs.
                    if (appRuleDataMap.isEmpty()) {
                        appCtrlLogger.log(Level.WARNING, "{0} :: {1} :: appRuleDataMap is empty for customer : {2}  ", new Object[]{sourceClass, sourceMethod, customerID});
                        throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA,"Selected Applications are not in your scope", new String[0]);
                    }
                    for (Iterator<Integer> iterator = appRuleDataMap.keySet().iterator(); iterator.hasNext();) {
                        int appDataArrayType =  iterator.next().intValue();
                        List appData = appRuleDataMap.get(appDataArrayType);
                        // Verification status and child-process restriction are derived from the
                        // array type through VERIFIED_APP_ARRAY_TYPES and
                        // CHILD_RESTRICTED_APP_ARRAY_TYPES; the restriction is stored as 1 or 0 in
                        // APPLICABLE_FEATURES.
                        Integer verificationStatus = Arrays.asList(AppCtrlConstants.VERIFIED_APP_ARRAY_TYPES).contains(appDataArrayType) ? AppCtrlConstants.CERTIFIED_VENDOR : AppCtrlConstants.UNCERTIFIED_VENDOR;
                        Integer isChildElevationRestricted = Arrays.asList(AppCtrlConstants.CHILD_RESTRICTED_APP_ARRAY_TYPES).contains(appDataArrayType) ? 1 : 0;
                        
                        // folder path rules carry paths rather than app IDs, so no scope check
                        if(5 != ruleType.intValue()){
                            // Throws DCAPIException when any ID is not in the customer's
                            // repository, which aborts the remaining beans.
                            isAppsAccessibleToCustomer(customerID,ruleType,platformID, appData);
                        }
                       
                        for (Object app : appData) {
                            
                            addIndividualAppGrpRules(appGroupID,app,ruleType, resultDataObject, customerID, isChildElevationRestricted, verificationStatus);
                            
                            // count tracks rules, not rows; each rule stages a master row plus its
                            // rule and relation rows. Example: 6,000 rules of one array type are
                            // written as 2,500 and 2,500 here, and the remaining 1,000 by the
                            // flush after the loop.
                            if(++count >= offset){
                                dataObject = DataAccess.add(resultDataObject);
                                // Each stored batch is converted at once, so the returned list
                                // follows write order and keeps accumulating across batches.
                                constructAppRuleDetails(dataObject,appRuleBeanList);
                                resultDataObject = DataAccess.constructDataObject();
                                count = 0;
                            }
                        }
                        // Leftover rules are written when each array type finishes. One batch
                        // therefore never mixes array types, and the next type starts from an
                        // empty DataObject.
                        if(count>0){
                            dataObject = DataAccess.add(resultDataObject);
                            constructAppRuleDetails(dataObject,appRuleBeanList);
                            resultDataObject = DataAccess.constructDataObject();
                            count = 0;
                        }
                    }
                   }
                appCtrlLogger.log(Level.SEVERE, "{0} :: {1} :: Appgroup rules addition completed for AppGroupID : {2} ", new Object[]{sourceClass, sourceMethod, appGroupID});
            }
            
            return appRuleBeanList;
        } catch (Exception ex) {
            AppCtrlLogUtil.addLog(appCtrlLogger, Level.SEVERE, " {0} :: {1} :: Exception occurred while adding appGroup Rules: AppGroupID : {2} ", new Object[]{sourceClass, sourceMethod, appGroupID}, ex);
            throw ex;
        }
    }

        /**
         * method to add app group rules in DB
         */
        public void addIndividualAppGrpRules(Long appGroupID, Object ruleData, Integer ruleType, DataObject resultDataObject, Long customerID, Integer isRestrictChildProcess, Integer verifiedStatus) {
            Row row;
            String sourceMethod ="addIndividualAppGrpRules";
            try {
                row = new Row("MasterApplicationRules");
                row.set("CUSTOMER_ID", customerID);
                row.set("APP_RULE_TYPE", ruleType);
                row.set("APPLICABLE_FEATURES", isRestrictChildProcess);
                resultDataObject.addRow(row);
                // APP_RULE_ID is read from the row right after addRow and used as the link value
                // in both the rule-specific row and the group relation before anything is stored;
                // DataAccess.add later persists all of them together.
                Object ruleID = row.get("APP_RULE_ID");
                Row ruleRow;
                // Types 1 to 3 also store the verification status, and types 4, 5 and 9 store only
                // the linked value. Any other type stages just the master row and the group
                // relation.
                switch (ruleType) {
                    case 1:
                        ruleRow = new Row("ACPVendorRules");
                        ruleRow.set("APP_RULE_ID", ruleID);
                        ruleRow.set("VENDOR_ID", ruleData);
                        ruleRow.set("VERIFICATION_STATUS", verifiedStatus);
                        resultDataObject.addRow(ruleRow);
                        break;
                        
                    case 2:
                        ruleRow = new Row("ACPProductRules");
                        ruleRow.set("APP_RULE_ID", ruleID);
                        ruleRow.set("PRODUCT_VENDOR_ID", ruleData);
                        ruleRow.set("VERIFICATION_STATUS", verifiedStatus);
                        resultDataObject.addRow(ruleRow);
                        break;
                        
                    case 3:
                        ruleRow = new Row("ACPExecutableRuleList");
                        ruleRow.set("APP_RULE_ID", ruleID);
                        ruleRow.set("EXE_PRODUCT_VENDOR_ID", ruleData);
                        ruleRow.set("VERIFICATION_STATUS", verifiedStatus);
                        resultDataObject.addRow(ruleRow);
                        break;
                        
                    case 4:
                        ruleRow = new Row("ACPFileHashRules");
                        ruleRow.set("APP_RULE_ID", ruleID);
                        ruleRow.set("FILE_HASH_ID", ruleData);
                        resultDataObject.addRow(ruleRow);
                        break;
                        
                    case 5:
                        ruleRow = new Row("ApprovedFolderRules");
                        ruleRow.set("APP_RULE_ID", ruleID);
                        ruleRow.set("FOLDER_PATH", ruleData);
                        resultDataObject.addRow(ruleRow);
                        break;
                    case 9:
                        ruleRow = new Row("StoreAppRuleList");
                        ruleRow.set("APP_RULE_ID", ruleID);
                        ruleRow.set("STOREAPP_ID", ruleData);
                        resultDataObject.addRow(ruleRow);
                        break;
                }
                // The group relation is staged only when the rule ID is available and not -1;
                // without it the rule rows are staged with no group link.
                if (ruleID != null && !ruleID.equals(-1L)) {
                    row = new Row("ACPApplicationGroupToRulesRel");
                    row.set("APP_GROUP_ID", appGroupID);
                    row.set("APP_RULE_ID", ruleID);
                    resultDataObject.addRow(row);
                }
            } catch (Exception ex) {
                 // Errors are logged, not rethrown, so rows staged before the failure stay in
                 // resultDataObject and are written with the batch.
                 AppCtrlLogUtil.addLog(appCtrlLogger, Level.SEVERE, "{0} :: {1} :: Exception occurred while adding appGroup Rules: AppGroupID :{2} , AppGroupType :{3}", new Object[]{sourceClass, sourceMethod, appGroupID, ruleType}, ex);
            }
        }
        /**
         * method to construct app rule details for rule APIs response   
         */
        public List<AppRuleBean> constructAppRuleDetails(DataObject dataObject, List<AppRuleBean> appRuleBeanList) throws DataAccessException {
            Row ruleRow;
            Long appRuleID;
            Integer appRuleType;
            JSONObject jsonObject = null;
            // Walks every MasterApplicationRules row of the stored batch and finds the rule-table
            // row with the same APP_RULE_ID. It builds a details JSON holding the linked ID as a
            // string and, for types 1 to 3, the verification status; rule types outside the switch
            // get only appRuleID. Beans are appended to the list passed in, which is also the
            // return value.
            if (dataObject != null) {
                Iterator masterAppRules = dataObject.getRows("MasterApplicationRules");
                while (masterAppRules.hasNext()) {
                    AppRuleBean appRuleBean = new AppRuleBean();
                    jsonObject = new JSONObject();
                    Row masterAppRuleRow = (Row) masterAppRules.next();
                    appRuleID = (Long) masterAppRuleRow.get("APP_RULE_ID");
                    appRuleType = (Integer) masterAppRuleRow.get("APP_RULE_TYPE");
                    switch (appRuleType) {
                        case 1:
                            ruleRow = dataObject.getRow("ACPVendorRules", new Criteria(Column.getColumn("ACPVendorRules", "APP_RULE_ID"), appRuleID, 0));
                            jsonObject.put("vendorID", ruleRow.get("VENDOR_ID").toString());
                            jsonObject.put("isVerified", ruleRow.get("VERIFICATION_STATUS"));
                            break;
                        case 2:
                            ruleRow = dataObject.getRow("ACPProductRules", new Criteria(Column.getColumn("ACPProductRules", "APP_RULE_ID"), appRuleID, 0));
                            jsonObject.put("productVendorID", ruleRow.get("PRODUCT_VENDOR_ID").toString());
                            jsonObject.put("isVerified", ruleRow.get("VERIFICATION_STATUS"));
                            break;
                        case 3:
                            ruleRow = dataObject.getRow("ACPExecutableRuleList", new Criteria(Column.getColumn("ACPExecutableRuleList", "APP_RULE_ID"), appRuleID, 0));
                            jsonObject.put("exeProductVendorID", ruleRow.get("EXE_PRODUCT_VENDOR_ID").toString());
                            jsonObject.put("isVerified", ruleRow.get("VERIFICATION_STATUS"));
                            break;
                        case 4:
                            Row hashRule = dataObject.getRow("ACPFileHashRules", new Criteria(Column.getColumn("ACPFileHashRules", "APP_RULE_ID"), appRuleID, 0));
                            jsonObject.put("fileHashID", hashRule.get("FILE_HASH_ID").toString());
                            break;
                        case 5:
                            Row folderPathRule = dataObject.getRow("ApprovedFolderRules", new Criteria(Column.getColumn("ApprovedFolderRules", "APP_RULE_ID"), appRuleID, 0));
                            jsonObject.put("folderPath", folderPathRule.get("FOLDER_PATH"));
                            break;
                        case 9:
                            Row storeAppRule = dataObject.getRow("StoreAppRuleList", new Criteria(Column.getColumn("StoreAppRuleList", "APP_RULE_ID"), appRuleID, 0));
                            jsonObject.put("storeAppID", storeAppRule.get("STOREAPP_ID").toString());
                            break;
                    }
                    jsonObject.put("appRuleID", appRuleID.toString());
                    appRuleBean.setAppRuleType(appRuleType);
                    appRuleBean.setRuleDetails(jsonObject.toString());
                    appRuleBeanList.add(appRuleBean);
                }
            }
            return appRuleBeanList;
        }
        /**
         * method to get the given rule data that is deployed in the app group
         */
        public List getAppGroupDeployedRuleData(Long appGroupID, Integer appRuleType, List appRules, Integer verificationStatus, Long customerID) {
            String sourceMethod ="getAppGroupDeployedRuleData";
            List deployedRules = new ArrayList();
            // The verification-status filter is dropped for types not in
            // VERIFICATION_STATUS_APPLICABLE_RULE_TYPES; for those types any existing rule with a
            // matching value counts as deployed.
            if(!Arrays.asList(AppCtrlConstants.VERIFICATION_STATUS_APPLICABLE_RULE_TYPES).contains(appRuleType)){
                verificationStatus = null;
            }
            // Returns an empty list without querying when the group is null or -1, or when
            // appRules is null or empty. Otherwise it selects the rule table's join column for
            // rules of this group and customer whose value is in appRules. Query failures are
            // logged and give an empty or partial list, so addAppGroupRules then treats the
            // missing IDs as new.
            if(appGroupID != null && appGroupID != -1L && appRules !=null && !appRules.isEmpty()){
                SelectQuery selectQuery = null;
                Criteria criteria = null;
                RelationalAPI relationalAPI = RelationalAPI.getInstance();
                DataSet dataSet = null;
                Connection connection = null;
                Hashtable ruleDependencyTables = new AppCtrlRulesHandler().getAppRulesDependencyTables(appRuleType);
                selectQuery = new SelectQueryImpl(Table.getTable("MasterApplicationRules"));
                selectQuery.addJoin(new Join("MasterApplicationRules", "ACPApplicationGroupToRulesRel", new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, 2));
                selectQuery.addJoin(new Join("ACPApplicationGroupToRulesRel", (String)ruleDependencyTables.get("ruleTableName"), new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, 2));
                criteria = new Criteria(Column.getColumn("ACPApplicationGroupToRulesRel", "APP_GROUP_ID"), appGroupID, 0);
                criteria=criteria.and(new Criteria(Column.getColumn((String)ruleDependencyTables.get("ruleTableName"), (String)ruleDependencyTables.get("joinColumnName")), appRules.toArray(), 8));
                criteria = criteria.and(new Criteria(Column.getColumn("MasterApplicationRules", "CUSTOMER_ID"), customerID, 0));
                if (verificationStatus != null) {
                    criteria = criteria.and(new Criteria(Column.getColumn((String)ruleDependencyTables.get("ruleTableName"), "VERIFICATION_STATUS"), verificationStatus, 0));
                }
                selectQuery.setCriteria(criteria);
                selectQuery.addSelectColumn(Column.getColumn((String)ruleDependencyTables.get("ruleTableName"), (String)ruleDependencyTables.get("joinColumnName")));
                try {
                    connection = relationalAPI.getConnection();
                    dataSet = relationalAPI.executeQuery(selectQuery, connection);
                    while (dataSet.next()) {
                        // Values are read by the join column's name, so each element is that
                        // column's value as the DataSet returns it.
                        deployedRules.add(dataSet.getValue(ruleDependencyTables.get("joinColumnName").toString()));
                    }
                } catch (Exception ex) {
                    AppCtrlLogUtil.addLog(appCtrlLogger, Level.SEVERE, "{0}:: {1} :: Exception occurred while getting rule specific Appgroup deployed data: ", new Object[]{sourceClass, sourceMethod}, ex);
                } finally {
                    try {
                        if (dataSet != null) {
                            dataSet.close();
                        }
                        if (connection != null) {
                            connection.close();
                        }
                    } catch (Exception e) {
                        appCtrlLogger.log(Level.WARNING, "class : AppGroupService , method : getAssociatedCustomGroupCountById", e);
                    }
                }
            }
        return deployedRules;
        }
        /**
         * method to delete app rules in DB
         */
        public void deleteAppRules(Long customerID,Long appGroupID, List<Long> appRulesIDs) throws Exception {
            String sourceMethod="deleteAppRules";
            // Rejects a -1 customer or group ID, or an empty list, with a plain Exception; a null
            // ID or list throws NullPointerException from these checks.
            if (customerID != -1L && appGroupID != -1L && appRulesIDs.size() > 0) {
                try {
                    // Deletes the customer's rules of this group whose IDs are listed, in batches
                    // of at most 1000 IDs. The group and customer conditions are combined with
                    // each batch through criteria.and, so every delete carries them. Example:
                    // 2,300 IDs give deletes of 1000, 1000 and 300.
                    DeleteQuery deleteQuery = new DeleteQueryImpl("MasterApplicationRules");
                    deleteQuery.addJoin(new Join("MasterApplicationRules", "ACPApplicationGroupToRulesRel", new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, 2));
                    deleteQuery.addJoin(new Join("ACPApplicationGroupToRulesRel", "ApplicationGroupDetails", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, 2));
                    Criteria criteria = new Criteria(Column.getColumn("ACPApplicationGroupToRulesRel", "APP_GROUP_ID"), appGroupID, 0);  
                    criteria =  criteria.and(new Criteria(Column.getColumn("ApplicationGroupDetails", "CUSTOMER_ID"), customerID, 0));
                    criteria =  criteria.and(new Criteria(Column.getColumn("MasterApplicationRules", "CUSTOMER_ID"), customerID, 0));
                    int start = 0;
                    int end = 0;
                    int offset = 1000;  // rule IDs are deleted in batches of this size
                    List<Long> list;
                    while (!appRulesIDs.isEmpty()) {
                        end = Math.min(offset, appRulesIDs.size());
                        list = appRulesIDs.subList(start, end);
                        Criteria ruleCritera = new Criteria(Column.getColumn("MasterApplicationRules", "APP_RULE_ID"), list.toArray(), 8);
                        deleteQuery.setCriteria(criteria.and(ruleCritera));
                        DataAccess.delete(deleteQuery);
                        // Deleted IDs are removed from appRulesIDs, so the caller's list is empty
                        // after a full run; start stays 0 because each pass takes the new head of
                        // the list. A failed delete ends the loop, and the error is logged and not
                        // rethrown.
                        appRulesIDs.removeAll(list);
                    }
                    appCtrlLogger.log(Level.INFO, "{0} :: {1} :: Successfully deleted Removed App Rules : AppGroupID:{2} ", new Object[]{sourceClass, sourceMethod, appGroupID});
                } catch (Exception ex) {
                    AppCtrlLogUtil.addLog(appCtrlLogger, Level.SEVERE, "{0} :: {1} :: Exception Occurred while deleting removed App Rules : AppGroupID: {2} ", new Object[]{sourceClass, sourceMethod, appGroupID}, ex);
                }
            } else {
                throw new Exception(" AppCtrlDBUtil :: deleteAppRules :: Data Provided to delete application rules in a app group is not valid.");
            }
        }
        /**
         * Method to get select column list for Application repository tables
         */
        public List<Column> getRepoSelectColumnList(String tableName) {
            // Column lists per repository table, used by getRuleQuery and the repository queries;
            // a null or unknown table name gives an empty list. The ACPFileHashDetails list
            // includes ACPHashExeProductVendorRel.IS_VERIFIED, so any query using it must join
            // that table.
            List<Column> selectColumnList = new ArrayList<>();
            Column column = null;
            if (tableName != null) {
                switch (tableName) {
                    case "ACPVendorDetails":
                        selectColumnList.add(Column.getColumn("ACPVendorDetails", "VENDOR_ID"));
                        selectColumnList.add(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"));
                        selectColumnList.add(Column.getColumn("ACPVendorDetails", "TEAM_ID"));
                        selectColumnList.add(Column.getColumn("ACPVendorDetails", "PLATFORM_ID"));
                        break;
                    case "ACPProductDetails":
                        selectColumnList.add(Column.getColumn("ACPProductDetails", "PRODUCT_ID"));
                        selectColumnList.add(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"));
                        selectColumnList.add(Column.getColumn("ACPProductDetails", "BUNDLE_ID"));
                        break;
                    case "ACPExecutableDetails":
                        selectColumnList.add(Column.getColumn("ACPExecutableDetails", "EXECUTABLE_ID"));
                        selectColumnList.add(Column.getColumn("ACPExecutableDetails", "FILE_NAME"));
                        selectColumnList.add(Column.getColumn("ACPExecutableDetails", "COMPANY_NAME"));
                        selectColumnList.add(Column.getColumn("ACPExecutableDetails", "FILE_DESCRIPTION"));
                        break;
                    case "ACPFileHashDetails":
                        selectColumnList.add(Column.getColumn("ACPFileHashDetails", "FILE_HASH_ID"));
                        selectColumnList.add(Column.getColumn("ACPFileHashDetails", "FILE_NAME"));
                        selectColumnList.add(Column.getColumn("ACPFileHashDetails", "SHA256_HASH"));
                        selectColumnList.add(Column.getColumn("ACPFileHashDetails", "HASH_TYPE"));
                        selectColumnList.add(Column.getColumn("ACPFileHashDetails", "PLATFORM_ID"));
                        selectColumnList.add(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"));
                        break;
                    case "StoreAppRepo":
                        selectColumnList.add(Column.getColumn("StoreAppRepo", "STOREAPP_ID"));
                        selectColumnList.add(Column.getColumn("StoreAppRepo", "DISPLAY_NAME"));
                        selectColumnList.add(Column.getColumn("StoreAppRepo", "CUSTOMER_ID"));
                        selectColumnList.add(Column.getColumn("StoreAppRepo", "PUBLISHER_DISPLAY_NAME"));
                        selectColumnList.add(Column.getColumn("StoreAppRepo", "PACKAGE_FULL_NAME"));
                        selectColumnList.add(Column.getColumn("StoreAppRepo", "PACKAGE_FAMILY_NAME"));
                        break;
                }
            }
            return selectColumnList;
        }

    /**
 * Database query methods for application control: fetching app repository details,
 * looking up table cleanup days, and counting managed computers.
 */




        public JSONArray getAppRepoDetailsNew(Long customerID, Integer appRuleTypeID, Long ruleID, Long customGroupID, Integer cgCategory, Integer start, Integer limit, Integer isVerified) {
                String sourceMethod = "getAppRepoDetailsNew";
                SelectQuery selectQuery = null;
                DataSet ds = null;
                JSONArray repoDetailsArray = new JSONArray();
                boolean isAllMgComputer = false;
                boolean isDynamicCG = false;
                try {
                        // rule types: 1 vendor, 2 product, 3 executable, 4 file hash
                        if (appRuleTypeID == null || ruleID == null || !Arrays.asList(new Integer[]{1, 2, 3, 4}).contains(appRuleTypeID)) {
                                return repoDetailsArray;
                        }
                        // A single join condition, built before the switch, links
                        // ACPExeProductVendorRel to the hash relation and holds the customer and
                        // optional verification conditions; every rule type reuses it in its join
                        // to ACPHashExeProductVendorRel.
                        Criteria hashExeProdVenJoinCrit = new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"),
                                Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), 0);
                        hashExeProdVenJoinCrit = hashExeProdVenJoinCrit.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "CUSTOMER_ID"), customerID, 0));
                        if (isVerified != null) {
                                // Any non-null value other than CERTIFIED_VENDOR is treated as
                                // uncertified.
                                if (isVerified.equals(AppCtrlConstants.CERTIFIED_VENDOR)) {
                                        hashExeProdVenJoinCrit = hashExeProdVenJoinCrit.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), AppCtrlConstants.CERTIFIED_VENDOR, 0));
                                } else {
                                        hashExeProdVenJoinCrit = hashExeProdVenJoinCrit.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), AppCtrlConstants.UNCERTIFIED_VENDOR, 0));
                                }
                        }
                        switch (appRuleTypeID) {
                                case 1:
                                        Criteria joinCriteria = new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_ID"),
                                                Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), 0);
                                        joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_ID"), ruleID, 0));
                                        selectQuery = new SelectQueryImpl(Table.getTable("ACPVendorDetails"));
                                        selectQuery.addJoin(new Join("ACPVendorDetails", "ACPProductVendorRel", joinCriteria, 2));
                                        selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPProductDetails", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 2));
                                        selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPExeProductVendorRel", new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, 2));
                                        selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPExecutableDetails", new String[]{"EXECUTABLE_ID"}, new String[]{"EXECUTABLE_ID"}, 2));
                                        selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPHashExeProductVendorRel", hashExeProdVenJoinCrit, 2));
                                        selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPFileHashDetails", new String[]{"FILE_HASH_ID"}, new String[]{"FILE_HASH_ID"}, 2));
                                        break;
                                case 2:
                                        Criteria joinCriteria2 = new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_ID"),
                                                Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), 0);
                                        joinCriteria2 = joinCriteria2.and(new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"), ruleID, 0));
                                        selectQuery = new SelectQueryImpl(Table.getTable("ACPProductDetails"));
                                        selectQuery.addJoin(new Join("ACPProductDetails", "ACPProductVendorRel", joinCriteria2, 2));
                                        selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails", new String[]{"VENDOR_ID"}, new String[]{"VENDOR_ID"}, 2));
                                        selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPExeProductVendorRel", new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, 2));
                                        selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPExecutableDetails", new String[]{"EXECUTABLE_ID"}, new String[]{"EXECUTABLE_ID"}, 2));
                                        selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPHashExeProductVendorRel", hashExeProdVenJoinCrit, 2));
                                        selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPFileHashDetails", new String[]{"FILE_HASH_ID"}, new String[]{"FILE_HASH_ID"}, 2));
                                        break;
                                case 3:
                                        Criteria joinCriteria3 = new Criteria(Column.getColumn("ACPExecutableDetails", "EXECUTABLE_ID"),
                                                Column.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID"), 0);
                                        joinCriteria3 = joinCriteria3.and(new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), ruleID, 0));
                                        if (isVerified == null) {
                                                hashExeProdVenJoinCrit = hashExeProdVenJoinCrit.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), AppCtrlConstants.CERTIFIED_VENDOR, 0));
                                        }
                                        selectQuery = new SelectQueryImpl(Table.getTable("ACPExecutableDetails"));
                                        selectQuery.addJoin(new Join("ACPExecutableDetails", "ACPExeProductVendorRel", joinCriteria3, 2));
                                        selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel", new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, 2));
                                        selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPProductDetails", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 2));
                                        selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails", new String[]{"VENDOR_ID"}, new String[]{"VENDOR_ID"}, 2));
                                        selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPHashExeProductVendorRel", hashExeProdVenJoinCrit, 2));
                                        selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPFileHashDetails", new String[]{"FILE_HASH_ID"}, new String[]{"FILE_HASH_ID"}, 2));
                                        break;
                                case 4:
                                        Criteria joinCriteria4 = new Criteria(Column.getColumn("ACPFileHashDetails", "FILE_HASH_ID"),
                                                Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"), 0);
                                        joinCriteria4 = joinCriteria4.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"), ruleID, 0));
                                        joinCriteria4 = joinCriteria4.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "CUSTOMER_ID"), customerID, 0));
                                        selectQuery = new SelectQueryImpl(Table.getTable("ACPFileHashDetails"));
                                        selectQuery.addJoin(new Join("ACPFileHashDetails", "ACPHashExeProductVendorRel", joinCriteria4, 2));
                                        selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPExeProductVendorRel", new String[]{"EXE_PRODUCT_VENDOR_ID"}, new String[]{"EXE_PRODUCT_VENDOR_ID"}, 2));
                                        selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPExecutableDetails", new String[]{"EXECUTABLE_ID"}, new String[]{"EXECUTABLE_ID"}, 2));
                                        selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel", new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, 2));
                                        selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPProductDetails", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 2));
                                        selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails", new String[]{"VENDOR_ID"}, new String[]{"VENDOR_ID"}, 2));
                                        break;
                                default:
                                        break;
                        }
                        if (cgCategory != null) {
                                if (cgCategory == 10) {
                                        isAllMgComputer = true;
                                } else if (cgCategory == 2) {
                                        isDynamicCG = true;
                                }
                        }
                        // Skipped for category 10 or a null group, so those requests see links
                        // from every computer.
                        if (customGroupID != null && !isAllMgComputer) {
                                // restrict to managed computers of the custom group visible to the logged-in user
                                Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0);
                                SelectQuery subQuery;
                                if (isDynamicCG) {
                                        // A dynamic group reuses the criteria of
                                        // getDynamicCGQuery, ANDed with the status condition. A
                                        // static group is expanded with getAllMappedCGIds and
                                        // matched on CustomGroupMemberRel.GROUP_RESOURCE_ID.
                                        subQuery = new SMPResourceUtil().getDynamicCGQuery(customGroupID, Arrays.asList(AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORM), customerID);
                                        criteria = criteria.and(subQuery.getCriteria());
                                } else {
                                        Set<Long> cgList = CustomGroupUtil.getAllMappedCGIds(Collections.singletonList(customGroupID));
                                        subQuery = new SelectQueryImpl(new Table("CustomGroupMemberRel"));
                                        subQuery.addJoin(new Join("CustomGroupMemberRel", "ManagedComputer", new String[]{"MEMBER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                                        SecurityComputerQueryProvider.getSecurityManagedComputerQuery(subQuery, AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS);
                                        criteria = criteria.and(new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), cgList.toArray(), 8));
                                }
                                criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0));
                                subQuery.setCriteria(criteria);
                                // The select column is aliased "DerivedTable.RESOURCE_ID", the
                                // name the join to ACPResourceExecutableList uses on the derived
                                // side.
                                subQuery.addSelectColumn(new Column("ManagedComputer", "RESOURCE_ID", "DerivedTable.RESOURCE_ID"));
                                RBCAQueryProvider.getRBCAQueryUsingCG(subQuery, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID());
                                DerivedTable subTable = new DerivedTable("DerivedTable", subQuery);
                                selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPResourceExecutableList", new String[]{"HASH_EXE_PROD_VENDOR_ID"}, new String[]{"HASH_EXE_PROD_VENDOR_ID"}, 2));
                                selectQuery.addJoin(new Join(Table.getTable("ACPResourceExecutableList"), subTable, new String[]{"RESOURCE_ID"}, new String[]{"DerivedTable.RESOURCE_ID"}, 2));
                        }
                        selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"));
                        selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "TEAM_ID"));
                        selectQuery.addSelectColumn(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"));
                        selectQuery.addSelectColumn(Column.getColumn("ACPProductDetails", "BUNDLE_ID"));
                        selectQuery.addSelectColumn(Column.getColumn("ACPExecutableDetails", "FILE_NAME"));
                        selectQuery.addSelectColumn(Column.getColumn("ACPFileHashDetails", "SHA256_HASH"));
                        selectQuery.addSelectColumn(Column.getColumn("ACPFileHashDetails", "HASH_TYPE"));
                        selectQuery.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID"));
                        selectQuery.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"));
                        Criteria customerCriteria = new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "CUSTOMER_ID"), customerID, 0);
                        // Only the customer condition is set as the query criteria; the rule ID
                        // and verification conditions travel in the join criteria.
                        selectQuery.setCriteria(customerCriteria);
                        // Example: start null and limit -1 give Range(0, 30), and start 60 with
                        // limit 30 gives the third page.
                        start = (start != null && start != -1) ? (int) start : 0;
                        limit = (limit != null && limit != -1) ? (int) limit : 30;
                        selectQuery.setRange(new Range(start, limit));
                        // Grouping by every selected column collapses the duplicates produced when
                        // several computers report the same link.
                        selectQuery.setGroupByClause(new GroupByClause(selectQuery.getSelectColumns()));
                        selectQuery.addSortColumn(new SortColumn("ACPVendorDetails", "VENDOR_NAME", true));
                        Connection connection = null;
                        try {
                                connection = RelationalAPI.getInstance().getConnection();
                                ds = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
                                while (ds != null && ds.next()) {
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("VENDOR_NAME", transformUnknownValue(ds.getValue("VENDOR_NAME")));
                                        jsonObject.put("TEAM_ID", transformUnknownValue(ds.getValue("TEAM_ID")));
                                        jsonObject.put("PRODUCT_NAME", transformUnknownValue(ds.getValue("PRODUCT_NAME")));
                                        jsonObject.put("BUNDLE_ID", transformUnknownValue(ds.getValue("BUNDLE_ID")));
                                        jsonObject.put("FILE_NAME", transformUnknownValue(ds.getValue("FILE_NAME")));
                                        jsonObject.put("SHA256_HASH", transformUnknownValue(ds.getValue("SHA256_HASH")));
                                        // The "unknown-acp" placeholder hash reports HASH_TYPE 0
                                        // instead of the stored type.
                                        if (ds.getValue("SHA256_HASH").equals("unknown-acp")) {
                                                jsonObject.put("HASH_TYPE", 0);
                                        } else {
                                                jsonObject.put("HASH_TYPE", transformUnknownValue(ds.getValue("HASH_TYPE")));
                                        }
                                        // HASH_EXE_PROD_VENDOR_ID is sent as a string, and
                                        // customGroupID and cgCategory are echoed back only when
                                        // both were given.
                                        jsonObject.put("HASH_EXE_PROD_VENDOR_ID", ds.getValue("HASH_EXE_PROD_VENDOR_ID").toString());
                                        jsonObject.put("VENDOR_STATUS", transformIsVerifiedValue(ds.getValue("IS_VERIFIED")));
                                        if (customGroupID != null && cgCategory != null) {
                                                jsonObject.put("customGroupID", customGroupID);
                                                jsonObject.put("cgCategory", cgCategory);
                                        }
                                        repoDetailsArray.put(jsonObject);
                                }
                        } catch (Exception ex) {
                                appCtrlLogger.log(Level.WARNING, "Exception occured while fetching app repo details from db", ex);
                        } finally {
                                try {
                                        if (ds != null) {
                                                ds.close();
                                        }
                                        if (connection != null) {
                                                connection.close();
                                        }
                                } catch (Exception e) {
                                        appCtrlLogger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + " Issue while closing connection", e);
                                }
                        }
                } catch (Exception ex) {
                        AppCtrlLogUtil.addLog(appCtrlLogger, Level.SEVERE, "{0}:{1}::Exception occurred while fetching overall app repo details", new Object[]{sourceClass, sourceMethod}, ex);
                }
                return repoDetailsArray;
        }

        /**
         * Replaces the repository placeholder "unknown-acp" with "--" for display; any other value
         * passes through unchanged.
         */
        private Object transformUnknownValue(Object presentValue) {
                if (presentValue.equals("unknown-acp")) {
                        return "--";
                }
                return presentValue;
        }

        /**
         * Only CERTIFIED_VENDOR yields the certified label; every other value gets the uncertified
         * label.
         */
        private String transformIsVerifiedValue(Object presentValue) {
                if (presentValue.equals(AppCtrlConstants.CERTIFIED_VENDOR)) {
                        return I18N.getMsg("smp.appctrl.vendor.certified", new Object[0]);
                }
                return I18N.getMsg("smp.appctrl.vendor.uncertified", new Object[0]);
        }

        /**
         * Cleanup retention in days for the executable, file-hash and event-report tables. The
         * AppCtrlConstants default applies unless the first AppCtrlParams row for the table's
         * parameter name replaces it. Example: ACPFileHashDetails with HASH_LOG_CLEANUP_DAYS
         * stored as "90" returns 90. A null or other table name returns -1 without a query, and a
         * value that cannot be parsed is logged and leaves the default in place.
         */
        public int getAppctrlTableCleanupDays(String tableName) {
                String sourceMethod = "getAppctrlTableCleanupDays";
                int cleanupDays = -1;
                String cleanupParam = null;
                try {
                        if (tableName == null) {
                                return cleanupDays;
                        }
                        switch (tableName) {
                                case "ACPExecutableDetails":
                                        cleanupDays = AppCtrlConstants.DEFAULT_EXELOG_DAYS;
                                        cleanupParam = "EXE_LOG_CLEANUP_DAYS";
                                        break;

                                case "ACPFileHashDetails":
                                        cleanupDays = AppCtrlConstants.DEFAULT_HASHLOG_DAYS;
                                        cleanupParam = "HASH_LOG_CLEANUP_DAYS";
                                        break;

                                case "ACPEventReport":
                                        cleanupDays = AppCtrlConstants.DEFAULT_EVENTLOG_DAYS;
                                        cleanupParam = "EVENT_LOG_CLEANUP_DAYS";
                                        break;
                                default:
                                        break;
                        }
                        if (cleanupDays != -1 && cleanupParam != null) {
                                // a value stored in AppCtrlParams overrides the default
                                Criteria criteria = new Criteria(Column.getColumn("AppCtrlParams", "PARAM_NAME"), cleanupParam, 0);
                                DataObject dataObject = DataAccess.get("AppCtrlParams", criteria);
                                if (!dataObject.isEmpty()) {
                                        Row row = dataObject.getFirstRow("AppCtrlParams");
                                        // Only the first matching row is read.
                                        cleanupDays = Integer.valueOf(row.get("PARAM_VALUE").toString());
                                }

                        }
                } catch (Exception ex) {
                        appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + "::Exception while getting cleanup days", ex);
                }
                return cleanupDays;

        }

        /**
         * Counts the customer's managed computers with MANAGED_STATUS 61 on the platforms in
         * APPCTRL_SUPPORTED_PLATFORM, using DBUtil.getRecordActualCount on
         * SecurityManagedResource.RESOURCE_ID. Returns 0 on failure.
         */
        public Integer getAcpManagedComputerCount(Long customerID, Long techID) {
                String sourceMethod = "getAcpManagedComputerCount";
                Integer count = 0;
                Criteria criteria = null;
                try {
                        SelectQuery totalCountSq = new SelectQueryImpl(Table.getTable("SecurityManagedResource"));
                        totalCountSq.addJoin(new Join("SecurityManagedResource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                        totalCountSq.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                        totalCountSq.addJoin(new Join("ManagedComputer", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                        criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0);
                        criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0));
                        criteria = criteria.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORM, 8));
                        // technicians without the all-computers role only count computers mapped to them
                        if (!DCCoreUserHandler.isUserInRole(techID, "All_Managed_Computer")) {
                                Join userMapJoin = new Join("ManagedComputer", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);
                                Criteria loginCrit = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), techID, 0);
                                totalCountSq.addJoin(userMapJoin);
                                criteria = criteria.and(loginCrit);
                        }
                        totalCountSq.setCriteria(criteria);
                        count = DBUtil.getRecordActualCount(totalCountSq, "SecurityManagedResource", "RESOURCE_ID");
                } catch (Exception e) {
                        appCtrlLogger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception : ", e);
                }
                return count;
        }

    /**
 * Database helpers for application control.
 */


    /**
     * Increase the ACPReportUsageCount
     */
    public void increaseACPReportUsageCount(String viewname) {
        // Keeps a per-view usage counter in AppCtrlParams through the lite persistence API, and a
        // new view starts at 1. A stored plain number is incremented, so "5" becomes 6. An
        // underscore-separated value is replaced by its third part plus one, so "a_b_7" becomes 8
        // and the other parts are dropped. A null view name does nothing, and errors are logged.
        try {
            if (viewname == null) {
                return;
            }
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AppCtrlParams"));
            Criteria criteria = new Criteria(Column.getColumn("AppCtrlParams", "PARAM_NAME"), viewname, 0);
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dataObject = SyMUtil.getPersistenceLite().get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("AppCtrlParams");
                String value = (String) row.get("PARAM_VALUE");
                Integer count = 1;
                if(value.contains("_")) {
                    String[] date = value.split(Pattern.quote("_"));
                    if(date.length>=2) {
                        count = date.length >= 2 ? Integer.valueOf(date[2]) + 1 : 1;
                    }
                } else {
                    count = Integer.valueOf(value)+1;
                }
                row.set("PARAM_VALUE", count);
                dataObject.updateRow(row);
            } else {
                Row row = new Row("AppCtrlParams");
                row.set("PARAM_NAME", viewname);
                row.set("PARAM_VALUE", 1);
                dataObject.addRow(row);
            }
            SyMUtil.getPersistenceLite().update(dataObject);
            appCtrlLogger.log(Level.SEVERE, "Successfully updated the report usage count for the view:"+viewname);
        } catch (Exception e) {
            appCtrlLogger.log(Level.SEVERE, "Exception occured while updating ACP Report usage: ", e);
        }
    }

    /**
     * Adds appCount to the counter row of a group type in GreyListActionDrivenDetailRepo, creating
     * the row with appCount when none exists. Category 2 maps to the default group-type constants,
     * with platform 1 picking the non-Mac ones. Other categories map type 0 to 0 (WHITELIST) and
     * any other type to 1 (BLACKLIST). Example: category 1, type 0, a stored count of 10 and
     * appCount 3 give 13. A null type, category or count returns at once, while a null platformId
     * with category 2 throws NullPointerException before the try.
     */
    public void increaseGreyListActionDrivenRepo(Integer appGroupType, Integer groupCategory, Integer appCount, Integer platformId) {

        String SOURCE_METHOD = "increaseGreyListActionDrivenRepo";
        if (appGroupType == null || groupCategory == null || appCount == null) {
            return;
        }
        Integer groupType;
        String groupTypeName;
        if (groupCategory.equals(2)) {
            if (appGroupType.equals(0)) {
                groupType = platformId == 1 ? AppCtrlConstants.DEFAULT_WHITELIST_GROUP :  AppCtrlConstants.DEFAULT_MAC_WHITELIST_GROUP;
                groupTypeName = platformId == 1 ? "DEFAULT_WHITELIST" : "DEFAULT_MAC_WHITELIST";
            } else {
                groupType = platformId == 1 ? AppCtrlConstants.DEFAULT_BLACKLIST_GROUP : AppCtrlConstants.DEFAULT_MAC_BLACKLIST_GROUP;
                groupTypeName = platformId == 1 ? "DEFAULT_BLACKLIST" : "DEFAULT_MAC_BLACKLIST";
            }
        } else {
            if (appGroupType.equals(0)) {
                groupType = 0;
                groupTypeName = "WHITELIST";
            } else {
                groupType = 1;
                groupTypeName = "BLACKLIST";
            }
        }
        try {
            Criteria greyListCriteria = new Criteria(Column.getColumn("GreyListActionDrivenDetailRepo", "GROUP_TYPE"), groupType, 0);
            DataObject greyListActionDrivenDO = DataAccess.get("GreyListActionDrivenDetailRepo", greyListCriteria);

            if (greyListActionDrivenDO != null && !greyListActionDrivenDO.isEmpty()) {
                Row row = greyListActionDrivenDO.getFirstRow("GreyListActionDrivenDetailRepo");
                Long applicationCount = (Long) row.get("APPLICATION_COUNT");
                applicationCount = applicationCount + appCount;
                row.set("APPLICATION_COUNT", applicationCount);
                greyListActionDrivenDO.updateRow(row);
                SyMUtil.getPersistence().update(greyListActionDrivenDO);
            } else {
                Row row = new Row("GreyListActionDrivenDetailRepo");
                row.set("GROUP_TYPE", groupType);
                row.set("GROUP_TYPE_NAME", groupTypeName);
                row.set("APPLICATION_COUNT", appCount);
                greyListActionDrivenDO.addRow(row);
                SyMUtil.getPersistence().add(greyListActionDrivenDO);
            }
        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, new StringBuilder().append(sourceClass).append(":").append(SOURCE_METHOD)
                    .append("Exception while Increase / Initialize ").append("GreyListActionDrivenDetailRepo")
                    .append(" group type of ").append(groupType).toString(), ex);

        }
    }

    /**
     * Maps each listed policy ID to its POLICY_TYPE as a string. IDs with no Policy row are absent
     * from the map, and data-access errors propagate.
     */
    public HashMap<Long, String> getPolicyType(List<Long> policyIds) throws SQLException, DataAccessException {
        String sourceMethod = "getPolicyType";
        HashMap<Long, String> policyTypeMap = new HashMap<>();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Policy"));
        selectQuery.setCriteria(new Criteria(new Column("Policy", "POLICY_ID"), policyIds.toArray(), 8));
        selectQuery.addSelectColumn(new Column("Policy", "POLICY_ID"));
        selectQuery.addSelectColumn(new Column("Policy", "POLICY_TYPE"));

        DataObject dataObject = DataAccess.get(selectQuery);

        if (!dataObject.isEmpty()) {
            Iterator itr = dataObject.getRows("Policy");
            while (itr.hasNext()) {
                Row policyRow = (Row) itr.next();
                policyTypeMap.put(Long.valueOf(policyRow.get("POLICY_ID").toString()), policyRow.get("POLICY_TYPE").toString());
            }
        }
        return policyTypeMap;
    }

    /**
     * Rewrites advanced rule types into normal ones on the bean before saving. Types 12 and 13
     * carry vendor IDs, which getAppIDsByVendorID expands separately for the verified and
     * unverified lists. Type 19 carries publisher names, expanded into store-app IDs added to the
     * unverified list. The expanded IDs are appended to the bean returned for the normal type
     * mapped from the advanced type, and the advanced rules are then removed; nothing happens when
     * getAddedRules is null or empty.
     */
    public void convertAdvRuleTypeToNormalRuleType(AppGroupBean appGroupBean) {
        if (appGroupBean.getAddedRules() != null && !appGroupBean.getAddedRules().isEmpty()) {
            List<AppRulePostBean> advRules = appGroupBean.AdvRulesList();
            if (advRules.size() > 0) {
                for (AppRulePostBean appRulePostBean : advRules) {
                    if (appRulePostBean.getAppRuleType().intValue() == 12 || appRulePostBean.getAppRuleType().intValue() == 13) {

                        if (appRulePostBean.getVerifiedAppRepoIDs() != null && !appRulePostBean.getVerifiedAppRepoIDs().isEmpty()) {
                            List verifiedIDs = getAppIDsByVendorID(appRulePostBean.getAppRuleType(), appRulePostBean.getVerifiedAppRepoIDs(), AppCtrlConstants.CERTIFIED_VENDOR, appGroupBean.getPlatformID(), appGroupBean.getCustomerID());
                            AppRulePostBean bean = appGroupBean.getAddedPostBeanForRuleType(appGroupBean.getNormalRuleTypeForAdvRuleType(appRulePostBean.getAppRuleType()));
                            bean.getVerifiedAppRepoIDs().addAll(verifiedIDs);
                        }

                        if (appRulePostBean.getUnVerifiedAppRepoIDs() != null && !appRulePostBean.getUnVerifiedAppRepoIDs().isEmpty()) {
                            List unVerifiedIDs = getAppIDsByVendorID(appRulePostBean.getAppRuleType(), appRulePostBean.getUnVerifiedAppRepoIDs(), AppCtrlConstants.UNCERTIFIED_VENDOR, appGroupBean.getPlatformID(), appGroupBean.getCustomerID());
                            AppRulePostBean bean = appGroupBean.getAddedPostBeanForRuleType(appGroupBean.getNormalRuleTypeForAdvRuleType(appRulePostBean.getAppRuleType()));
                            bean.getUnVerifiedAppRepoIDs().addAll(unVerifiedIDs);
                        }
                    }
                    if (appRulePostBean.getAppRuleType().intValue() == 19 && appRulePostBean.getPublisherNames() != null && !appRulePostBean.getPublisherNames().isEmpty()) {
                        List unVerifiedIDs = getAppIDsByVendorID(appRulePostBean.getAppRuleType(), appRulePostBean.getPublisherNames(), null, appGroupBean.getPlatformID(), appGroupBean.getCustomerID());
                        AppRulePostBean bean = appGroupBean.getAddedPostBeanForRuleType(appGroupBean.getNormalRuleTypeForAdvRuleType(appRulePostBean.getAppRuleType()));
                        bean.getUnVerifiedAppRepoIDs().addAll(unVerifiedIDs);
                    }
                }
            }
            appGroupBean.removeAdvRules();
        }
    }

    /**
     * Resolves vendors or publishers into the IDs that normal rules store: product-vendor IDs for
     * type 12, executable-product-vendor IDs for 13 and store-app IDs for 19; other types return
     * an empty list. Types 12 and 13 compare against the cached unknown IDs under both the plain
     * and MAC_ keys and filter by verification and customer. Type 19 filters by publisher name and
     * customer only. Errors are logged and the IDs collected so far are returned.
     */
    private List getAppIDsByVendorID(Integer appRuleType, List vendors, Integer isVerified, Integer platformID, Long customerID) {
        String sourceMethod = "getAppIDsByVendorID";
        List appIDS = new ArrayList();
        Criteria criteria = null;
        try {
            Map unknownAppIDs = new AppCtrlParamUtil().getUnknownAppIDsFromCache(platformID, customerID);
            int count = 0;
            int start = 0;
            int offset = 2500;
            if (appRuleType.intValue() == 12) {
                SelectQuery query = new SelectQueryImpl(Table.getTable("ACPProductVendorRel"));
                query.addJoin(new Join("ACPProductVendorRel", "ACPExeProductVendorRel", new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, 2));
                query.addJoin(new Join("ACPExeProductVendorRel", "ACPHashExeProductVendorRel", new String[]{"EXE_PRODUCT_VENDOR_ID"}, new String[]{"EXE_PRODUCT_VENDOR_ID"}, 2));
                criteria = new Criteria(Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), vendors.toArray(), 8);
                criteria = criteria.and(new Criteria(Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), unknownAppIDs.get("VENDOR_ID"), 1));
                criteria = criteria.and(new Criteria(Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), unknownAppIDs.get("MAC_VENDOR_ID"), 1));
                criteria = criteria.and(new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), unknownAppIDs.get("PRODUCT_ID"), 1));
                criteria = criteria.and(new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), unknownAppIDs.get("MAC_PRODUCT_ID"), 1));
                criteria = criteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), isVerified, 0));
                criteria = criteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "CUSTOMER_ID"), customerID, 0));
                query.setCriteria(criteria);
                query.addSelectColumn(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"));
                // Grouping on the single selected column returns each product-vendor ID once, even
                // when it has many hash links.
                query.setGroupByClause(new GroupByClause(query.getSelectColumns()));
                query.addSortColumn(new SortColumn(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"), true));
                // Reads pages of 2500 rows sorted by ID, so 5,600 matches come back as 2,500,
                // 2,500 and 600 and the short page ends the loop. An empty page also ends it,
                // because count stays 0.
                do {
                    count = 0;
                    query.setRange(new Range(start, offset));
                    DataObject dataObject = DataAccess.get(query);
                    if (dataObject != null && !dataObject.isEmpty()) {
                        count = dataObject.size("ACPProductVendorRel");
                        Iterator iterator = dataObject.getRows("ACPProductVendorRel");
                        while (iterator.hasNext()) {
                            Row row = (Row) iterator.next();
                            appIDS.add(row.get("PRODUCT_VENDOR_ID"));
                        }
                        start += offset;
                    }
                } while (count == offset);
            } else if (appRuleType.intValue() == 13) {
                SelectQuery query = new SelectQueryImpl(Table.getTable("ACPExeProductVendorRel"));
                query.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel", new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, 2));
                query.addJoin(new Join("ACPExeProductVendorRel", "ACPHashExeProductVendorRel", new String[]{"EXE_PRODUCT_VENDOR_ID"}, new String[]{"EXE_PRODUCT_VENDOR_ID"}, 2));
                criteria = new Criteria(Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), vendors.toArray(), 8);
                criteria = criteria.and(new Criteria(Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), unknownAppIDs.get("VENDOR_ID"), 1));
                criteria = criteria.and(new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID"), unknownAppIDs.get("EXECUTABLE_ID"), 1));
                criteria = criteria.and(new Criteria(Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), unknownAppIDs.get("MAC_VENDOR_ID"), 1));
                criteria = criteria.and(new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID"), unknownAppIDs.get("MAC_EXECUTABLE_ID"), 1));
                criteria = criteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), isVerified, 0));
                criteria = criteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "CUSTOMER_ID"), customerID, 0));
                query.setCriteria(criteria);
                query.addSelectColumn(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"));
                query.setGroupByClause(new GroupByClause(query.getSelectColumns()));
                query.addSortColumn(new SortColumn(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), true));
                do {
                    count = 0;
                    query.setRange(new Range(start, offset));
                    DataObject dataObject = DataAccess.get(query);
                    if (dataObject != null && !dataObject.isEmpty()) {
                        count = dataObject.size("ACPExeProductVendorRel");
                        Iterator iterator = dataObject.getRows("ACPExeProductVendorRel");
                        while (iterator.hasNext()) {
                            Row row = (Row) iterator.next();
                            appIDS.add(row.get("EXE_PRODUCT_VENDOR_ID"));
                        }
                        start += offset;
                    }
                } while (count == offset);
            } else if (appRuleType.intValue() == 19) {
                SelectQuery query = new SelectQueryImpl(Table.getTable("StoreAppRepo"));
                criteria = new Criteria(Column.getColumn("StoreAppRepo", "PUBLISHER_DISPLAY_NAME"), vendors.toArray(), 8);
                criteria = criteria.and(new Criteria(Column.getColumn("StoreAppRepo", "CUSTOMER_ID"), customerID, 0));
                query.setCriteria(criteria);
                query.addSelectColumn(Column.getColumn("StoreAppRepo", "STOREAPP_ID"));
                query.addSortColumn(new SortColumn(Column.getColumn("StoreAppRepo", "STOREAPP_ID"), true));
                do {
                    count = 0;
                    query.setRange(new Range(start, offset));
                    DataObject dataObject = DataAccess.get(query);
                    if (dataObject != null && !dataObject.isEmpty()) {
                        count = dataObject.size("StoreAppRepo");
                        Iterator iterator = dataObject.getRows("StoreAppRepo");
                        while (iterator.hasNext()) {
                            Row row = (Row) iterator.next();
                            appIDS.add(row.get("STOREAPP_ID"));
                        }
                        start += offset;
                    }
                } while (count == offset);
            }
            appCtrlLogger.log(Level.INFO, "{0} :: {1} ::Successfully fetched the appIds for vendor ids", new Object[]{sourceClass, sourceMethod});
        } catch (Exception ex) {
            AppCtrlLogUtil.addLog(appCtrlLogger, Level.SEVERE, "{0} :: {1} :: Exception occurred while getting app ids by vendor ids", new Object[]{sourceClass, sourceMethod}, ex);
        }
        return appIDS;
    }

    /**
     * Deletes ACPChildProcessApplications rows using the same day-age computation as the other
     * cleanups, with a 90-day threshold and no check for rule references. Example: a row updated
     * 100 days ago gives 8,640,000,000 / 86,400,000 = 100, which comparator 4 tests against 90.
     * Errors are logged at INFO.
     */
    public void cleanUpChildProcessApplications() {
        String sourceMethod = "cleanUpChildProcessApplications";
        try {
            Integer numberOfDays = 90;
            Long currentTime = System.currentTimeMillis();
            Long oneDayPeriod = (long) 86400 * 1000;
            Column lhs = Column.createOperation(Operation.operationType.SUBTRACT, currentTime, Column.getColumn("ACPChildProcessApplications", "LAST_UPDATED_TIME"));
            lhs.setType(Types.BIGINT);
            Column daysCol = Column.createOperation(Operation.operationType.DIVIDE, lhs, oneDayPeriod);
            daysCol.setType(Types.INTEGER);
            Criteria criteria = new Criteria(daysCol, numberOfDays, 4);
            DeleteQuery deleteQuery = new DeleteQueryImpl("ACPChildProcessApplications");
            deleteQuery.setCriteria(criteria);
            DataAccess.delete(deleteQuery);
            appCtrlLogger.logp(Level.INFO, sourceClass, sourceMethod, "Cleaning up child process data completed successfully");
        } catch (Exception e) {
            appCtrlLogger.logp(Level.INFO, sourceClass, sourceMethod, "Exception Occurred while cleaning up child process data", e);
        }
    }


    /**
     * Validates posted IDs by returning normally or throwing. It rebuilds the root and join chain
     * of the repository query for the rule type, so the placeholder and platform conditions apply,
     * and restricts it to the customer and the given IDs. Matches are counted with
     * DBUtil.getRecordCount on the ID column, and any difference from appIDs.size() throws
     * DCAPIException, for example 3 posted vendor IDs of which 2 match. Every exception is logged
     * and rethrown.
     */
    public void isAppsAccessibleToCustomer(Long customerID, Integer appRuleTypeID, Integer platformType, List appIDs) throws Exception {
        String sourceMethod = "isAppsAccessibleToCustomer";
        String tableName = null;
        String columnName = null;
        HashMap unknownAppIDs = new AppCtrlParamUtil().getUnknownAppIDsFromCache(platformType, customerID);
        try {
            Criteria criteria = new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "CUSTOMER_ID"), customerID, 0);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ACPHashExeProductVendorRel"));
            if (appRuleTypeID.equals(1)) {
                selectQuery = vendorDetailsSelectQuery(selectQuery, unknownAppIDs, platformType);
                tableName = "ACPVendorDetails";
                columnName = "VENDOR_ID";
            } else if (appRuleTypeID.equals(2)) {
                selectQuery = productDetailsSelectQuery(selectQuery, unknownAppIDs, platformType);
                tableName = "ACPProductVendorRel";
                columnName = "PRODUCT_VENDOR_ID";
            } else if (appRuleTypeID.equals(3)) {
                selectQuery = knownExeDetailsSelectQuery(selectQuery, unknownAppIDs, platformType);
                tableName = "ACPExeProductVendorRel";
                columnName = "EXE_PRODUCT_VENDOR_ID";
            } else if (appRuleTypeID.equals(4)) {
                selectQuery = fileHashDetailsSelectQuery(unknownAppIDs, platformType, selectQuery);
                tableName = "ACPFileHashDetails";
                columnName = "FILE_HASH_ID";
            } else if (appRuleTypeID.equals(9)) {
                // Store apps skip the hash relation: the root becomes StoreAppRepo and the
                // customer condition moves to StoreAppRepo.CUSTOMER_ID.
                selectQuery = new SelectQueryImpl(Table.getTable("StoreAppRepo"));
                criteria = new Criteria(Column.getColumn("StoreAppRepo", "CUSTOMER_ID"), customerID, 0);
                tableName = "StoreAppRepo";
                columnName = "STOREAPP_ID";
            }
            // criteria.and with a column, the ID array and comparator 8 adds the ID list to the
            // customer condition in one step.
            selectQuery.setCriteria(criteria.and(Column.getColumn(tableName, columnName), appIDs.toArray(), 8));
            int dbCount = DBUtil.getRecordCount(selectQuery, tableName, columnName);
            if (dbCount != appIDs.size()) {
				appCtrlLogger.log(Level.WARNING, "{0} :: {1} :: Provided Application IDs : {2} with type {3} is not available for this customer {4} ", new Object[]{sourceClass, sourceMethod, appIDs, appRuleTypeID, customerID});
                throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, "Selected Applications are not in your scope", new String[0]);
            }
        } catch (Exception e) {
            AppCtrlLogUtil.addLog(appCtrlLogger, Level.SEVERE, " {0} :: {1} :: Exception occurred while validating Apps ", new Object[]{sourceClass, sourceMethod}, e);
            throw e;
        }

    }
}
