/*
 * Calls addUnknownEntryInTables twice for a new customer and compares the placeholder row counts
 * after each call to show that the second call adds nothing. For platforms 1 and 2 it then reads
 * the single joined chain of placeholder ids and builds the map the cache should hold. The keys
 * come from KEYS, with a "MAC_" prefix for platform 2, and the values are the ids as strings.
 * After addUnknownAppDataToCache, both the static cache getter and getUnknownAppIDsFromCache must
 * return that same map.
 */
package com.me.smp.applicationcontrol.core.util;

import com.me.smp.applicationcontrol.TestDb;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** J45: the start-up housekeeping adds the "unknown-acp" placeholders once and caches their ids per customer. */
class AppCtrlParamUtilUnknownTest {

    /**
     * The order matches the column order of CHAIN's select list, because the loop pairs KEYS[i]
     * with column i.
     */
    private static final String[] KEYS = {"VENDOR_ID", "PRODUCT_ID", "PRODUCT_VENDOR_ID", "EXECUTABLE_ID", "EXE_PRODUCT_VENDOR_ID", "FILE_HASH_ID"};

    /**
     * This query returns one row of six counts; only the file-hash count is limited to the
     * customer, so the others count placeholders of every customer and the second call must add
     * none at all.
     */
    private static final String COUNTS = "SELECT"
            + " (SELECT COUNT(*) FROM ACPVendorDetails WHERE VENDOR_NAME = 'unknown-acp'),"
            + " (SELECT COUNT(*) FROM ACPProductDetails WHERE PRODUCT_NAME = 'unknown-acp'),"
            + " (SELECT COUNT(*) FROM ACPExecutableDetails WHERE FILE_NAME = 'unknown-acp'),"
            + " (SELECT COUNT(*) FROM ACPProductVendorRel pv JOIN ACPVendorDetails v ON v.VENDOR_ID = pv.VENDOR_ID WHERE v.VENDOR_NAME = 'unknown-acp'),"
            + " (SELECT COUNT(*) FROM ACPExeProductVendorRel epv JOIN ACPExecutableDetails e ON e.EXECUTABLE_ID = epv.EXECUTABLE_ID WHERE e.FILE_NAME = 'unknown-acp'),"
            + " (SELECT COUNT(*) FROM ACPFileHashDetails WHERE FILE_NAME = 'unknown-acp' AND CUSTOMER_ID = ?)";

    /** The placeholder chain of one platform: vendor, product, their relation, executable, its relation, the customer's hash. */
    private static final String CHAIN = "SELECT v.VENDOR_ID, p.PRODUCT_ID, pv.PRODUCT_VENDOR_ID, e.EXECUTABLE_ID, epv.EXE_PRODUCT_VENDOR_ID, h.FILE_HASH_ID"
            + " FROM ACPVendorDetails v"
            + " JOIN ACPProductVendorRel pv ON pv.VENDOR_ID = v.VENDOR_ID"
            + " JOIN ACPProductDetails p ON p.PRODUCT_ID = pv.PRODUCT_ID AND p.PRODUCT_NAME = 'unknown-acp' AND p.PLATFORM_ID = v.PLATFORM_ID"
            + " JOIN ACPExeProductVendorRel epv ON epv.PRODUCT_VENDOR_ID = pv.PRODUCT_VENDOR_ID"
            + " JOIN ACPExecutableDetails e ON e.EXECUTABLE_ID = epv.EXECUTABLE_ID AND e.FILE_NAME = 'unknown-acp' AND e.PLATFORM_ID = v.PLATFORM_ID"
            + " JOIN ACPFileHashDetails h ON h.FILE_NAME = 'unknown-acp' AND h.SHA256_HASH = 'unknown-acp' AND h.PLATFORM_ID = v.PLATFORM_ID AND h.CUSTOMER_ID = ?"
            + " WHERE v.VENDOR_NAME = 'unknown-acp' AND v.PLATFORM_ID = ?";

    @Test
    void placeholdersAreAddedOnceForWindowsAndMacAndTheirIdsCached() throws Exception {
        // A fresh id serves as the customer, so that customer's hash placeholder is absent and the
        // first call must create it.
        long customer = TestDb.id();
        AppCtrlParamUtil util = new AppCtrlParamUtil();
        util.addUnknownEntryInTables(customer);
        // The snapshot is taken after the first call, because that call adds rows; equality with
        // the snapshot after the second call is the check that repeating the call changes nothing.
        List<List<Object>> counts = TestDb.rows(COUNTS, customer);
        util.addUnknownEntryInTables(customer);
        assertEquals(counts, TestDb.rows(COUNTS, customer), "second call adds nothing");

        Map<String, String> expected = new HashMap<>();
        for (int platform : new int[]{1, 2}) {
            // Every join must match, and a duplicate at any link would multiply the rows, so
            // exactly one row means the platform has one complete placeholder chain.
            List<List<Object>> chain = TestDb.rows(CHAIN, customer, platform);
            assertEquals(1, chain.size(), "one placeholder chain for platform " + platform);
            for (int i = 0; i < KEYS.length; i++) {
                // For example, platform 2's VENDOR_ID becomes key "MAC_VENDOR_ID"; toString lets
                // numeric ids compare with the cache's string values.
                expected.put((platform == 2 ? "MAC_" : "") + KEYS[i], chain.get(0).get(i).toString());
            }
        }

        util.addUnknownAppDataToCache(customer);
        assertEquals(expected, AppCtrlParamUtil.getAppCtrlUnknownParametersFromCache(customer));
        // The returned map is read through wildcards, so keys and values are copied as strings
        // before comparing.
        HashMap<?, ?> ids = util.getUnknownAppIDsFromCache(null, customer);
        Map<String, String> read = new HashMap<>();
        ids.forEach((k, v) -> read.put(k.toString(), v.toString()));
        assertEquals(expected, read);
    }
}
