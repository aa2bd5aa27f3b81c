/*
 * Creates the relation rows that link a vendor, product, executable and file hash for a custom
 * rule, reusing product-vendor and executable-product-vendor rows that already exist.
 * getAddCustomRuleRelDO only builds the DataObject, querying the tables to decide which rows are
 * new. addCustomRuleRel saves that object with DataAccess.update and returns the resulting
 * HASH_EXE_PROD_VENDOR_ID and PRODUCT_VENDOR_ID. Both methods look up the per-platform unknown IDs
 * from AppCtrlParamUtil's cache by indexing constant arrays with platformID, so platformID must be
 * a valid, non-null index.
 */
package com.me.smp.applicationcontrol.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppCtrlCustomRulesUtil {

    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");

    /**
     * On success the map holds both keys; if building or saving fails, the error is logged and an
     * empty map is returned. The fallback product-vendor lookup sits outside the try, so a bad
     * platformID or a missing cache key throws to the caller instead.
     */
    public HashMap<String, Long> addCustomRuleRel(Long vendorID, Long productID, Long exeID, Long hashID, Integer isVerified, Integer platformID, Long customerID) {
        HashMap<String, Long> customRuleRel = new HashMap<>();
        HashMap unKnownAppIDs = new AppCtrlParamUtil().getUnknownAppIDsFromCache(platformID, customerID);
        Long hashExeProdVendorID = -1l;
        Long prodVendorID = Long.parseLong(unKnownAppIDs.get(AppCtrlConstants.UNKNOWN_PRODUCT_VENDOR_ID[platformID]).toString());
        try {
            DataObject addRelObject = getAddCustomRuleRelDO(vendorID, productID, exeID, hashID, isVerified, platformID, customerID);
            DataAccess.update(addRelObject);

            // Read after DataAccess.update, so the value comes from the row as the update left it.
            hashExeProdVendorID = (Long) addRelObject.getFirstRow("ACPHashExeProductVendorRel").get("HASH_EXE_PROD_VENDOR_ID");
            // The DataObject holds a product-vendor row only when isVerified was one of the two
            // vendor states; otherwise the platform's unknown product-vendor ID is returned.
            prodVendorID = addRelObject.containsTable("ACPProductVendorRel") ? (Long) addRelObject.getFirstRow("ACPProductVendorRel").get("PRODUCT_VENDOR_ID") : prodVendorID;
            customRuleRel.put("HASH_EXE_PROD_VENDOR_ID", hashExeProdVendorID);
            customRuleRel.put("PRODUCT_VENDOR_ID", prodVendorID);
        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, "Exception occurred while adding vendor Rel row: ", ex);
        }
        return customRuleRel;
    }

    /**
     * Null IDs are replaced by the platform's unknown entries before use. Example: isVerified is
     * CERTIFIED_VENDOR, and vendor 5 with product 9 already has a product-vendor row but no row
     * for exeID. The existing row is merged, a new executable row pointing at its
     * PRODUCT_VENDOR_ID is added, and the hash row points at that new row. With isVerified null or
     * any other value, only the hash row is added, pointing at the unknown
     * executable-product-vendor entry.
     */
    public DataObject getAddCustomRuleRelDO(Long vendorID, Long productID, Long exeID, Long hashID, Integer isVerified, Integer platformID, Long customerID) throws Exception {
        HashMap unKnownAppIDs = new AppCtrlParamUtil().getUnknownAppIDsFromCache(platformID, customerID);
        Long exeProdVendorID = Long.parseLong(unKnownAppIDs.get(AppCtrlConstants.UNKNOWN_EXE_PRODUCT_VENDOR_ID[platformID]).toString());
        Long prodVendorID = Long.parseLong(unKnownAppIDs.get(AppCtrlConstants.UNKNOWN_PRODUCT_VENDOR_ID[platformID]).toString());
        // Missing IDs fall back to the platform's unknown entries
        vendorID = vendorID != null ? vendorID : Long.parseLong(unKnownAppIDs.get(AppCtrlConstants.UNKNOWN_VENDOR_ID[platformID]).toString());
        productID = productID != null ? productID : Long.parseLong(unKnownAppIDs.get(AppCtrlConstants.UNKNOWN_PRODUCT_ID[platformID]).toString());
        exeID = exeID != null ? exeID : Long.parseLong(unKnownAppIDs.get(AppCtrlConstants.UNKNOWN_EXECUTABLE_ID[platformID]).toString());
        hashID = hashID != null ? hashID : Long.parseLong(unKnownAppIDs.get(AppCtrlConstants.UNKNOWN_FILE_HASH_ID[platformID]).toString());
        // A new product-vendor row cannot yet be referenced by any executable row, so the lookup
        // for an existing executable row below is skipped in that case.
        Boolean isExeRelNeeded = Boolean.FALSE;
        DataObject addRelObject = DataAccess.constructDataObject();
        if (isVerified != null && (isVerified == AppCtrlConstants.CERTIFIED_VENDOR || isVerified == AppCtrlConstants.UNCERTIFIED_VENDOR)) {
            Criteria prodVendorRelCrit = new Criteria(Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), vendorID, 0);
            prodVendorRelCrit = prodVendorRelCrit.and(new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), productID, 0));
            DataObject relCheckingObject = DataAccess.get("ACPProductVendorRel", prodVendorRelCrit);
            if (!relCheckingObject.containsTable("ACPProductVendorRel")) {
                Row productVendorRow = new Row("ACPProductVendorRel");
                productVendorRow.set("VENDOR_ID", vendorID);
                productVendorRow.set("PRODUCT_ID", productID);
                addRelObject.addRow(productVendorRow);
                isExeRelNeeded = Boolean.TRUE;
            } else {
                // Merging puts the existing row into the DataObject so the executable row built
                // below can read its PRODUCT_VENDOR_ID from there.
                addRelObject.merge(relCheckingObject);
                prodVendorID = (Long) relCheckingObject.getFirstRow("ACPProductVendorRel").get("PRODUCT_VENDOR_ID");
            }
            if (!isExeRelNeeded) {
                Criteria exeProdVendorRelCrit = new Criteria(Column.getColumn("ACPExeProductVendorRel", "PRODUCT_VENDOR_ID"), prodVendorID, 0);
                exeProdVendorRelCrit = exeProdVendorRelCrit.and(new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID"), exeID, 0));
                // relCheckingObject is reassigned here, and the else branch below depends on it
                // now holding the executable row.
                relCheckingObject = DataAccess.get("ACPExeProductVendorRel", exeProdVendorRelCrit);
                if (!relCheckingObject.containsTable("ACPExeProductVendorRel")) {
                    isExeRelNeeded = Boolean.TRUE;
                }
            }

            if (isExeRelNeeded) {
                Row exeProdVendorRow = new Row("ACPExeProductVendorRel");
                // Both branches of the earlier check leave a product-vendor row in the DataObject,
                // so the prodVendorID fallback is not reached on this path.
                exeProdVendorRow.set("PRODUCT_VENDOR_ID", addRelObject.containsTable("ACPProductVendorRel") ? addRelObject.getFirstRow("ACPProductVendorRel").get("PRODUCT_VENDOR_ID") : prodVendorID);
                exeProdVendorRow.set("EXECUTABLE_ID", exeID);
                addRelObject.addRow(exeProdVendorRow);
            } else {
                exeProdVendorID = (Long) relCheckingObject.getFirstRow("ACPExeProductVendorRel").get("EXE_PRODUCT_VENDOR_ID");
            }
        }
        // Added on every call, with no lookup for an existing hash row. Its EXE_PRODUCT_VENDOR_ID
        // comes from a newly added executable row when there is one, otherwise from the found row
        // or the unknown default.
        Row hashExeProdVendorRow = new Row("ACPHashExeProductVendorRel");
        hashExeProdVendorRow.set("EXE_PRODUCT_VENDOR_ID", addRelObject.containsTable("ACPExeProductVendorRel") ? addRelObject.getFirstRow("ACPExeProductVendorRel").get("EXE_PRODUCT_VENDOR_ID") : exeProdVendorID);
        hashExeProdVendorRow.set("FILE_HASH_ID", hashID);
        // A null isVerified is stored as UNCERTIFIED_VENDOR, even though the relation branch above
        // was skipped for it.
        hashExeProdVendorRow.set("IS_VERIFIED", isVerified == null ? AppCtrlConstants.UNCERTIFIED_VENDOR : isVerified);
        hashExeProdVendorRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
        hashExeProdVendorRow.set("CUSTOMER_ID", customerID);
        addRelObject.addRow(hashExeProdVendorRow);
        return addRelObject;
    }
}
