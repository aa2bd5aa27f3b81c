/*
 * Turns custom-rule input given as a JSONObject into repository ids and per-customer rule
 * relations, links the relation to a custom rule and returns the resolved details in an
 * AppRuleBean. addOrUpdateRuleData branches on appRuleType (vendor, product, executable or file
 * hash). Each branch finds or creates the repo rows, then refuses duplicates with CONFLICT through
 * the matching exists-query. It then creates the relation through AppCtrlCustomRulesUtil and saves
 * the relation's HASH_EXE_PROD_VENDOR_ID with AppCtrlDBUtil. getOrAddRuleData handles only the
 * product type, and it reuses an existing relation instead of refusing it. The exists-queries
 * follow the chain from the product-vendor relation to the executable relation to the hash
 * relation, filtered by customer and by the IS_VERIFIED flag.
 */
package com.me.smp.applicationcontrol.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.smp.applicationcontrol.api.v1.model.AppRuleBean;
import com.me.smp.applicationcontrol.core.constants.AppCtrlAPIErrorCodes;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.util.AppCtrlCustomRulesUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlDBUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.json.JSONObject;

/**
 * Holds no instance fields; every method creates the AppCtrlDBUtil or AppCtrlCustomRulesUtil
 * instances it needs, so calls share nothing but the static logger.
 */
public class AppRepoPopulationService {

    /**
     * Used by every catch block in the class; each one logs at SEVERE and then returns a fallback
     * value (-1, false or the map as it stands) instead of rethrowing.
     */
    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
    private static String sourceClass = AppRepoPopulationService.class.getName();

    /**
     * Does not read the uploaded file; it returns a Properties of fixed values: empty strings for
     * the names, serial number and algorithms, -1 for version, validFrom and validTo, and 1 for
     * isVerified. Properties is a Hashtable, so a null value would make put throw
     * NullPointerException; every key here gets a non-null value.
     */
    private Properties extractCertificateProperties(File uploadedFile) throws DCAPIException {
        String sourceMethod = "extractCertificateProperties";
        Properties properties = new Properties();
        String vendorCommonName = "";
        String counterCommonName = "";
        Integer version = -1;
        String serialNumber = "";
        String signatureAlg = "";
        String signatureHash = "";
        String issuerCommonName = "";
        Long validFrom = -1L;
        Long validTo = -1L;
        Integer isVerified = 1;
        properties.put("vendorCommonName", vendorCommonName);
        properties.put("version", version);
        properties.put("serialNumber", serialNumber);
        properties.put("signatureAlgorithm", signatureAlg);
        properties.put("signatureHashAlgorithm", signatureHash);
        properties.put("issuerCommonName", issuerCommonName);
        properties.put("validFrom", validFrom);
        properties.put("validTo", validTo);
        properties.put("isVerified", isVerified);
        return properties;
    }


    /**
     * Resolves a product rule (appRuleType 2) without failing on duplicates. It finds or creates
     * the vendor and product repo rows, reuses the customer's relation with the same isVerified
     * value or creates one, and saves that relation's id to the custom rule. Other rule types
     * match no case, so nothing is looked up or saved, and the returned details hold only the
     * parsed input fields.
     */
    public AppRuleBean getOrAddRuleData(Long customerId, Long techId, JSONObject ruleData) throws Exception {
        HashMap<String, Long> customRuleRel = null;
        AppRuleBean appRuleBean = new AppRuleBean();
        JSONObject ruleDetails = new JSONObject();
        AppCtrlCustomRulesUtil appCtrlCustomRulesUtil = new AppCtrlCustomRulesUtil();
        // appRuleType is required: org.json's getInt throws JSONException when the key is absent,
        // before any database work. Optional fields fall back to null, except teamID and bundleID,
        // which default to "unknown-acp", and hashType and platformID, which default to 1.
        Integer appRuleType = ruleData.getInt("appRuleType");
        String vendorName = ruleData.has("vendorName") ? ruleData.getString("vendorName") : null;
        // Maps true to 1 and false to 0; when the key is absent the value stays null and is passed
        // as null into the IS_VERIFIED comparisons of the relation queries.
        Integer isVerified = ruleData.has("isVerified") ? (ruleData.getBoolean("isVerified") ? 1 : 0) : null;
        String productName = ruleData.has("productName") ? ruleData.getString("productName") : null;
        String teamID = ruleData.has("teamID") ? ruleData.getString("teamID") : "unknown-acp";
        String bundleID = ruleData.has("bundleID") ? ruleData.getString("bundleID") : "unknown-acp";
        String fileName = ruleData.has("fileName") ? ruleData.getString("fileName") : null;
        String sha256hash = ruleData.has("sha256Hash") ? ruleData.getString("sha256Hash") : null;
        Integer hashType = ruleData.has("hashType") ? ruleData.getInt("hashType") : 1;
        Integer platformID = ruleData.has("platformID") ? ruleData.getInt("platformID") : 1;
        // On platform 2 the product and file names come from applicationName and binaryName
        // instead, so a productName or fileName key is ignored there and the field becomes null
        // when the platform-specific key is missing.
        if(platformID == 2) {
            productName = ruleData.has("applicationName") ? ruleData.getString("applicationName") : null;
            fileName = ruleData.has("binaryName") ? ruleData.getString("binaryName") : null;
        }
        Long vendorId = null;
        Long productDetailId = null;
        Long executableId = null;
        Long fileHashId = null;
        Long hashExeProdVendorID = null;
        // With the defaults, a request that omits platformID and hashType passes this check. It
        // only rejects a request that gives both a teamID and a bundleID together with an explicit
        // hashType other than 1, for example platformID 1, teamID "T", bundleID "B", hashType 2.
        if(platformID ==1 && !teamID.equals("unknown-acp") && !bundleID.equals("unknown-acp") &&  !hashType.equals(1)){
            //On platform 1, team and bundle IDs are only accepted with hash type 1
            throw new DCAPIException(Response.Status.FORBIDDEN, Long.valueOf((long)Response.Status.FORBIDDEN.getStatusCode()),
                    "Invalid entries for Windows customrule creation", new String[0]);
        }
        switch (appRuleType) {
            case 2:
                // A missing or invalid vendor name is replaced by "unknown-acp", so the vendor
                // lookup always receives a non-null name for product rules.
                vendorName = SyMUtil.isStringValid(vendorName) ? vendorName : "unknown-acp";
                vendorId = getVendorId(vendorName,teamID,platformID);
                productDetailId = getProductID(productName, bundleID, platformID);
                // Reuses a relation that already matches product, vendor, isVerified and customer,
                // so sending the same request twice saves the same HASH_EXE_PROD_VENDOR_ID both
                // times instead of raising CONFLICT.
                customRuleRel = getOrAddProductVendorRel(productDetailId, vendorId, isVerified, platformID, customerId);
                // The repo type code is 10 plus the rule type (product 2 gives 12). The map is
                // empty when the lookup or insert threw, and that is refused before saving.
                if (customRuleRel.isEmpty()) {
                    throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, Long.valueOf((long)Response.Status.INTERNAL_SERVER_ERROR.getStatusCode()), "Error: Unable to resolve product vendor link", new String[0]);
                }
                new AppCtrlDBUtil().saveRepoIdToCustomRule(customerId, techId, 12, customRuleRel.get("HASH_EXE_PROD_VENDOR_ID"));
                break;
        }
        // org.json removes a key when put is given null, so ids that were not resolved (for a
        // product rule, executableID and fileHashID) are left out of the serialized details
        // instead of being written as null.
        ruleDetails.put("vendorID", vendorId);
        ruleDetails.put("vendorName",vendorName);
        ruleDetails.put("isVerified",isVerified);
        ruleDetails.put("productDetailsID",productDetailId);
        ruleDetails.put("productName",productName);
        ruleDetails.put("executableID",executableId);
        ruleDetails.put("fileName",fileName);
        ruleDetails.put("fileHashID",fileHashId);
        ruleDetails.put("sha256Hash",sha256hash);
        // The map's PRODUCT_VENDOR_ID can itself be null when the reused query result had no
        // product-vendor table; it is then omitted like the other nulls.
        ruleDetails.put("productVendorID",customRuleRel != null ? customRuleRel.get("PRODUCT_VENDOR_ID") : null);
        ruleDetails.put("hashType",hashType);
        ruleDetails.put("teamID",teamID);
        ruleDetails.put("bundleID",bundleID);
        appRuleBean.setRuleDetails(ruleDetails.toString());
        appRuleBean.setAppRuleName(new AppCtrlDBUtil().getAppRuleTypeName(appRuleType));
        return appRuleBean;
    }

    /**
     * Creates a new relation for one of four rule types and throws CONFLICT with
     * CUSTOM_RULE_DATA_ALREADY_PRESENT when the customer already has a matching relation with the
     * same isVerified value. Each case keeps the same order: find or create the repo rows, run the
     * duplicate check, create the relation, then save its HASH_EXE_PROD_VENDOR_ID. An appRuleType
     * outside 1 to 4 matches no case, so this method creates nothing and only echoes the parsed
     * input.
     */
    public AppRuleBean addOrUpdateRuleData(Long customerId, Long techId, JSONObject ruleData) throws Exception {
        HashMap<String, Long> customRuleRel = null;
        AppRuleBean appRuleBean = new AppRuleBean();
        JSONObject ruleDetails = new JSONObject();
        AppCtrlCustomRulesUtil appCtrlCustomRulesUtil = new AppCtrlCustomRulesUtil();
        AppCtrlDBUtil appCtrlDBUtil = new AppCtrlDBUtil();
        // Parsing and the platform check below match getOrAddRuleData line for line, so a change
        // to the accepted fields or defaults has to be made in both methods.
        Integer appRuleType = ruleData.getInt("appRuleType");
        String vendorName = ruleData.has("vendorName") ? ruleData.getString("vendorName") : null;
        Integer isVerified = ruleData.has("isVerified") ? (ruleData.getBoolean("isVerified") ? 1 : 0) : null;
        String productName = ruleData.has("productName") ? ruleData.getString("productName") : null;
        String teamID = ruleData.has("teamID") ? ruleData.getString("teamID") : "unknown-acp";
        String bundleID = ruleData.has("bundleID") ? ruleData.getString("bundleID") : "unknown-acp";
        String fileName = ruleData.has("fileName") ? ruleData.getString("fileName") : null;
        String sha256hash = ruleData.has("sha256Hash") ? ruleData.getString("sha256Hash") : null;
        Integer hashType = ruleData.has("hashType") ? ruleData.getInt("hashType") : 1;
        Integer platformID = ruleData.has("platformID") ? ruleData.getInt("platformID") : 1;
        if(platformID == 2) {
            productName = ruleData.has("applicationName") ? ruleData.getString("applicationName") : null;
            fileName = ruleData.has("binaryName") ? ruleData.getString("binaryName") : null;
        }
        Long vendorId = null;
        Long productDetailId = null;
        Long executableId = null;
        Long fileHashId = null;
        Long hashExeProdVendorID = null;
        if(platformID ==1 && !teamID.equals("unknown-acp") && !bundleID.equals("unknown-acp") &&  !hashType.equals(1)){
            //On platform 1, team and bundle IDs are only accepted with hash type 1
            throw new DCAPIException(Response.Status.FORBIDDEN, Long.valueOf((long)Response.Status.FORBIDDEN.getStatusCode()), "Invalid entries for Windows customrule creation", new String[0]);
        }
        switch (appRuleType) {
            case 1:
                //Vendor Rule
                vendorId = getVendorId(vendorName,teamID,platformID);
                // The vendor check counts any relation chain of this vendor for the customer with
                // the same isVerified value, whatever its product or executable, so an existing
                // product rule under this vendor also blocks a new vendor rule.
                if (isVendorRelExists(vendorId, isVerified, customerId)) {
                    throw new DCAPIException(Response.Status.CONFLICT, AppCtrlAPIErrorCodes.CUSTOM_RULE_DATA_ALREADY_PRESENT, "Error: Vendor Already present", new String[0]);
                }
                customRuleRel = appCtrlCustomRulesUtil.addCustomRuleRel(vendorId, null, null, null, isVerified, platformID, customerId);
                appCtrlDBUtil.saveRepoIdToCustomRule(customerId, techId, 11, customRuleRel.get("HASH_EXE_PROD_VENDOR_ID"));
                break;
            case 2:
                //Product Rule
                vendorName = SyMUtil.isStringValid(vendorName) ? vendorName : "unknown-acp";
                vendorId = getVendorId(vendorName,teamID,platformID);
                productDetailId = getProductID(productName, bundleID, platformID);
                // Uses the same query as getOrAddRuleData's reuse path, through
                // getProductVendorRelDO, so a relation refused here is exactly one that the other
                // method would return.
                if (isProductVendorRelExists(productDetailId, vendorId, isVerified, customerId)) {
                    throw new DCAPIException(Response.Status.CONFLICT, AppCtrlAPIErrorCodes.CUSTOM_RULE_DATA_ALREADY_PRESENT, "Error: Product Already present", new String[0]);
                }
                customRuleRel = appCtrlCustomRulesUtil.addCustomRuleRel(vendorId, productDetailId, null, null, isVerified, platformID, customerId);
                appCtrlDBUtil.saveRepoIdToCustomRule(customerId, techId, 12, customRuleRel.get("HASH_EXE_PROD_VENDOR_ID"));
                break;
            case 3:
                //Executable Rule
                vendorId = getVendorId(vendorName,teamID,platformID);
                // An executable is always attached to a product row: a missing product name
                // becomes "unknown-acp" before the product lookup, while the vendor name is passed
                // as given.
                productName = SyMUtil.isStringValid(productName) ? productName : "unknown-acp";
                productDetailId = getProductID(productName, bundleID, platformID);
                // On platform 1 the caller's isVerified is replaced by CERTIFIED_VENDOR; the
                // replaced value is the one checked, stored and returned in the details.
                if(platformID == 1){
                    isVerified = AppCtrlConstants.CERTIFIED_VENDOR;
                }
                // Returns -1 when the lookup or insert throws, and that -1 is refused before the
                // duplicate check.
                Long exeID = executableId = getExecutableID(fileName, null, null, platformID);
                if (exeID == -1) {
                    throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, Long.valueOf((long)Response.Status.INTERNAL_SERVER_ERROR.getStatusCode()), "Error: Unable to resolve executable", new String[0]);
                }
                // The duplicate check matches executable, vendor, isVerified and customer but not
                // the product, so the same binary under the same vendor is refused even when
                // productName differs.
                if (isExeVendorRelExists(exeID, vendorId, isVerified, customerId)) {
                    throw new DCAPIException(Response.Status.CONFLICT, AppCtrlAPIErrorCodes.CUSTOM_RULE_DATA_ALREADY_PRESENT, "Error: Executable Already present", new String[0]);
                }
                customRuleRel = appCtrlCustomRulesUtil.addCustomRuleRel(vendorId, productDetailId, exeID, null, isVerified, platformID, customerId);
                appCtrlDBUtil.saveRepoIdToCustomRule(customerId, techId, 13, customRuleRel.get("HASH_EXE_PROD_VENDOR_ID"));
                break;
            case 4:
                //File Hash Rule
                fileHashId = getHashID(fileName, sha256hash, hashType, platformID, customerId);
                // Hash rules always use UNCERTIFIED_VENDOR, set before the duplicate check, so the
                // request's isVerified has no effect in this case and the returned details show
                // the forced value.
                isVerified = AppCtrlConstants.UNCERTIFIED_VENDOR;
                if (isHashRelExists(fileHashId, isVerified, customerId)) {
                    throw new DCAPIException(Response.Status.CONFLICT, AppCtrlAPIErrorCodes.CUSTOM_RULE_DATA_ALREADY_PRESENT, "Error: File Hash Already present", new String[0]);
                }
                customRuleRel = appCtrlCustomRulesUtil.addCustomRuleRel(null, null, null, fileHashId, isVerified, platformID, customerId);
                appCtrlDBUtil.saveRepoIdToCustomRule(customerId, techId, 14, customRuleRel.get("HASH_EXE_PROD_VENDOR_ID"));
                break;
        }
        // Null entries are dropped by put, so for a vendor rule the details keep vendorID,
        // hashType, teamID and bundleID, plus vendorName, isVerified, fileName, sha256Hash and
        // productVendorID only when they are non-null.
        ruleDetails.put("vendorID", vendorId);
        ruleDetails.put("vendorName",vendorName);
        ruleDetails.put("isVerified",isVerified);
        ruleDetails.put("productDetailsID",productDetailId);
        ruleDetails.put("productName",productName);
        ruleDetails.put("executableID",executableId);
        ruleDetails.put("fileName",fileName);
        ruleDetails.put("fileHashID",fileHashId);
        ruleDetails.put("sha256Hash",sha256hash);
        ruleDetails.put("productVendorID",customRuleRel != null ? customRuleRel.get("PRODUCT_VENDOR_ID") : null);
        ruleDetails.put("hashType",hashType);
        ruleDetails.put("teamID",teamID);
        ruleDetails.put("bundleID",bundleID);
        appRuleBean.setRuleDetails(ruleDetails.toString());
        appRuleBean.setAppRuleName(appCtrlDBUtil.getAppRuleTypeName(appRuleType));
        return appRuleBean;
    }


    /**
     * Find or create: the repo lookup signals "not found" with -1, and only then is a vendor row
     * added and its id returned. The comparison unboxes the Long, so it compares numbers, not
     * references.
     */
    private Long getVendorId(String vendorName,String teamID,Integer platformID) {
        AppCtrlDBUtil appCtrlDBUtil = new AppCtrlDBUtil();
        Long vendorId = appCtrlDBUtil.getVendorIDFromRepo(vendorName,teamID,platformID);
        if(vendorId == -1) {
            vendorId = appCtrlDBUtil.addOrUpdateVendorRepo(vendorName,teamID,platformID);
        }
        return vendorId;
    }

    /**
     * Same find-or-create pattern as getVendorId, for product rows keyed by name, bundle ID and
     * platform; it declares throws Exception, so any exception from the repo helpers reaches the
     * caller of the public method.
     */
    private Long getProductID(String productName, String bundleID, Integer platformID) throws Exception{
        AppCtrlDBUtil appCtrlDBUtil = new AppCtrlDBUtil();
        Long productID = appCtrlDBUtil.getProductIDFromRepo(productName, bundleID, platformID);
        if(productID == -1) {
            productID = appCtrlDBUtil.addOrUpdateProductDetailsRepo(productName,bundleID,platformID);
        }
        return productID;
    }

    /**
     * Finds or inserts an ACPExecutableDetails row by file name and platform; description and
     * company name narrow the match only when SyMUtil.isStringValid accepts them, and the only
     * caller passes null for both. A new row sets the same optional columns the lookup tested, so
     * a repeated identical call finds that row. EXECUTABLE_ID is read from the first row of either
     * the fetched DataObject or the one returned by DataAccess.add. Any exception is logged and
     * yields -1.
     */
    private Long getExecutableID(String fileName, String desc, String companyName, Integer platformID){
        Long exeID = -1L;
        try {
            Criteria exeCrit = new Criteria(Column.getColumn("ACPExecutableDetails","FILE_NAME"),fileName,QueryConstants.EQUAL);
            exeCrit = exeCrit.and(new Criteria(Column.getColumn("ACPExecutableDetails","PLATFORM_ID"),platformID,QueryConstants.EQUAL));

            if(SyMUtil.isStringValid(desc)){
                exeCrit = exeCrit.and(new Criteria(Column.getColumn("ACPExecutableDetails","FILE_DESCRIPTION"),desc,QueryConstants.EQUAL));
            }
            if(SyMUtil.isStringValid(companyName)){
                exeCrit = exeCrit.and(new Criteria(Column.getColumn("ACPExecutableDetails","COMPANY_NAME"),companyName,QueryConstants.EQUAL));
            }
            DataObject dataObject = DataAccess.get("ACPExecutableDetails",exeCrit);
            if(dataObject.isEmpty()){
                Row row = new Row("ACPExecutableDetails");
                row.set("FILE_NAME",fileName);
                row.set("PLATFORM_ID",platformID);
                if(SyMUtil.isStringValid(desc)){
                    row.set("FILE_DESCRIPTION",desc);
                }
                if(SyMUtil.isStringValid(companyName)){
                    row.set("COMPANY_NAME",companyName);
                }
                dataObject.addRow(row);
                dataObject = DataAccess.add(dataObject);
            }
            exeID = (Long) dataObject.getFirstRow("ACPExecutableDetails").get("EXECUTABLE_ID");
        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE,"Exception occurred while checking Exe repo: ",ex);
        }
        return exeID;
    }

    /**
     * The lookup ignores fileName, so files with the same hash, hashType, platform and customer
     * share one hash row. fileName is written only when the row is first added, with null passed
     * for two further fields.
     */
    private Long getHashID(String fileName, String sha256hash, Integer hashType, Integer platformID, Long customerID) throws Exception{
        AppCtrlDBUtil appCtrlDBUtil = new AppCtrlDBUtil();
        Long fileHashId = appCtrlDBUtil.getFileHashIDFromRepo(sha256hash, hashType, platformID, customerID);
        if(fileHashId == -1) {
            fileHashId = appCtrlDBUtil.addOrUpdateFileHashRepo(fileName,sha256hash,null,null, hashType, platformID, customerID);
        }
        return fileHashId;
    }

    /**
     * Reports whether the customer already has a relation chain for this vendor. The query joins
     * the vendor details to the product-vendor relation for vendorID, then to the executable
     * relation on PRODUCT_VENDOR_ID, then to the hash relation with the requested IS_VERIFIED, and
     * filters by CUSTOMER_ID. Only presence matters, so the sorted result is limited by Range(0,
     * 1) and the answer is whether the hash table appears in it. A failing query is logged and
     * reported as false, and the caller then goes on to create the relation.
     */
    private Boolean isVendorRelExists(Long vendorID, Integer isVerified, Long customerID) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ACPVendorDetails"));
            Criteria joinCrit = new Criteria(Column.getColumn("ACPProductVendorRel","VENDOR_ID"), vendorID, QueryConstants.EQUAL);
            joinCrit = joinCrit.and(new Criteria(Column.getColumn("ACPVendorDetails","VENDOR_ID"), Column.getColumn("ACPProductVendorRel","VENDOR_ID"), QueryConstants.EQUAL));
            selectQuery.addJoin(new Join("ACPVendorDetails", "ACPProductVendorRel", joinCrit, 2));

            selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPExeProductVendorRel", new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, 2));
            Criteria joinCrit2 = new Criteria(Column.getColumn("ACPHashExeProductVendorRel","IS_VERIFIED"), isVerified, QueryConstants.EQUAL);
            joinCrit2 = joinCrit2.and(new Criteria(Column.getColumn("ACPExeProductVendorRel","EXE_PRODUCT_VENDOR_ID"), Column.getColumn("ACPHashExeProductVendorRel","EXE_PRODUCT_VENDOR_ID"), QueryConstants.EQUAL));
            selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPHashExeProductVendorRel", joinCrit2, 2));
            selectQuery.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID"));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID"), true));
            selectQuery.setRange(new Range(0, 1));
            selectQuery.setCriteria(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            DataObject dataObject = DataAccess.get(selectQuery);
            if(dataObject.containsTable("ACPHashExeProductVendorRel")){
                return true;
            }
        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE,"Exception occurred while checking vendor rel: ",ex);
        }
        return false;
    }

    /**
     * Returns true exactly when the shared query from getProductVendorRelDO returns a
     * hash-relation row; a DataAccessException or any other exception is logged and reported as
     * false.
     */
    private Boolean isProductVendorRelExists(Long productID, Long vendorID, Integer isVerified, Long customerID) {
        try {
            return getProductVendorRelDO(productID, vendorID, isVerified, customerID).containsTable("ACPHashExeProductVendorRel");
        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE,"Exception occurred while checking product vendor rel: ",ex);
        }
        return false;
    }

    /**
     * Starts from the executable relation for exeID. It requires the linked product-vendor row to
     * carry vendorID and the hash row to carry isVerified, and filters on CUSTOMER_ID; the product
     * id is not part of the match. The result is true when the hash table is present, and any
     * exception is logged and reported as false.
     */
    private Boolean isExeVendorRelExists(Long exeID, Long vendorID, Integer isVerified, Long customerID) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ACPExeProductVendorRel"));
            Criteria joinCrit = new Criteria(Column.getColumn("ACPExeProductVendorRel","PRODUCT_VENDOR_ID"), Column.getColumn("ACPProductVendorRel","PRODUCT_VENDOR_ID"), QueryConstants.EQUAL);
            joinCrit = joinCrit.and(new Criteria(Column.getColumn("ACPProductVendorRel","VENDOR_ID"), vendorID, QueryConstants.EQUAL));
            selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel", joinCrit, 2));
            Criteria joinCrit2 = new Criteria(Column.getColumn("ACPHashExeProductVendorRel","IS_VERIFIED"), isVerified, QueryConstants.EQUAL);
            joinCrit2 = joinCrit2.and(new Criteria(Column.getColumn("ACPExeProductVendorRel","EXE_PRODUCT_VENDOR_ID"), Column.getColumn("ACPHashExeProductVendorRel","EXE_PRODUCT_VENDOR_ID"), QueryConstants.EQUAL));
            selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPHashExeProductVendorRel", joinCrit2, 2));

            Criteria exeCrit = new Criteria(Column.getColumn("ACPExeProductVendorRel","EXECUTABLE_ID"), exeID, QueryConstants.EQUAL);
            selectQuery.setCriteria(exeCrit.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel","CUSTOMER_ID"), customerID, QueryConstants.EQUAL)));
            selectQuery.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID"));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID"), true));
            selectQuery.setRange(new Range(0, 1));
            DataObject dataObject = DataAccess.get(selectQuery);
            if(dataObject.containsTable("ACPHashExeProductVendorRel")){
                return true;
            }
        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE,"Exception occurred while checking exe vendor rel: ",ex);
        }
        return false;
    }

    /**
     * Single-table check on the hash relation by FILE_HASH_ID, IS_VERIFIED and CUSTOMER_ID. It
     * becomes true only when the result is non-empty and a first hash row is present; an exception
     * leaves it false.
     */
    private Boolean isHashRelExists(Long hashID, Integer isVerified, Long customerID) {
        Boolean isExists = false;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ACPHashExeProductVendorRel"));
            Criteria criteria = new Criteria(Column.getColumn("ACPHashExeProductVendorRel","FILE_HASH_ID"),hashID,QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel","IS_VERIFIED"),isVerified,QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID"));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID"), true));
            selectQuery.setRange(new Range(0, 1));
            DataObject dataObject = DataAccess.get(selectQuery);
            if(!dataObject.isEmpty()){
                Row relRow = dataObject.getFirstRow("ACPHashExeProductVendorRel");
                if(relRow!=null){
                    isExists = true;
                }
            }
        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE,"Exception occurred while checking hash rel: ",ex);
        }
        return isExists;
    }

    /**
     * Returns the ids of the customer's first matching product relation, or creates a relation
     * through AppCtrlCustomRulesUtil when none matches. The caller reads HASH_EXE_PROD_VENDOR_ID
     * from whichever map comes back and PRODUCT_VENDOR_ID for the details. If an exception is
     * thrown before either path fills the map, the new empty map is returned.
     */
    private HashMap<String, Long> getOrAddProductVendorRel(Long productID, Long vendorID, Integer isVerified, Integer platformID, Long customerID) {
        HashMap<String, Long> customRuleRel = new HashMap<>();
        try {
            DataObject dataObject = getProductVendorRelDO(productID, vendorID, isVerified, customerID);
            if (dataObject.containsTable("ACPHashExeProductVendorRel")) {
                Long hashExeProdVendorID = (Long) dataObject.getFirstRow("ACPHashExeProductVendorRel").get("HASH_EXE_PROD_VENDOR_ID");
                // Guards against a result without the product-vendor table, leaving
                // PRODUCT_VENDOR_ID null rather than failing on a missing first row.
                Long prodVendorID = dataObject.containsTable("ACPProductVendorRel") ? (Long) dataObject.getFirstRow("ACPProductVendorRel").get("PRODUCT_VENDOR_ID") : null;
                customRuleRel.put("HASH_EXE_PROD_VENDOR_ID", hashExeProdVendorID);
                customRuleRel.put("PRODUCT_VENDOR_ID", prodVendorID);
            } else {
                customRuleRel = new AppCtrlCustomRulesUtil().addCustomRuleRel(vendorID, productID, null, null, isVerified, platformID, customerID);
            }
        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE,"Exception occurred while checking product vendor rel: ",ex);
        }
        return customRuleRel;
    }

    /**
     * Builds the query shared by the product duplicate check and the reuse path. It starts from
     * the product-vendor relation filtered by PRODUCT_ID and VENDOR_ID, joins the executable
     * relation on PRODUCT_VENDOR_ID, then joins the hash relation on EXE_PRODUCT_VENDOR_ID plus
     * IS_VERIFIED, and filters CUSTOMER_ID on the hash row. It selects both ids, sorts on
     * HASH_EXE_PROD_VENDOR_ID and applies Range(0, 1). DataAccessException is passed to the
     * callers, and both of them catch it.
     */
    private DataObject getProductVendorRelDO(Long productID, Long vendorID, Integer isVerified, Long customerID) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ACPProductVendorRel"));
        selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPExeProductVendorRel", new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, 2));
        Criteria joinCriteria = new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), QueryConstants.EQUAL);
        Criteria verifiedAppCriteria = new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), isVerified, QueryConstants.EQUAL);
        selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPHashExeProductVendorRel", joinCriteria.and(verifiedAppCriteria), 2));
        Criteria productCriteria = new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), productID, QueryConstants.EQUAL);
        Criteria vendorCriteria = new Criteria(Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), vendorID, QueryConstants.EQUAL);
        selectQuery.setCriteria(productCriteria.and(vendorCriteria).and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)));
        selectQuery.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"));
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID"), true));
        selectQuery.setRange(new Range(0, 1));
        return DataAccess.get(selectQuery);
    }
}
