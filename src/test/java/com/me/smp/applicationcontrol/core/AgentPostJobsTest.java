/*
 * Checks how the module handles agent posts, end to end, on one test host shared by all tests.
 * Each queue test builds DCQueueData items shaped like the servlet's, adds them to the scan,
 * policy-status or request-access queue and waits in TestHost.settle() for the processors. It then
 * reads the database back through TestDb.text, which the assertions show joins columns with "|"
 * and rows with ",". Most tests post the same payload three ways: for a real computer, for an id
 * with no computer row, and for a computer whose body lacks its resource key. STORED then confirms
 * that the last two left no rows.
 */
package com.me.smp.applicationcontrol.core;

import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.smp.applicationcontrol.TestDb;
import com.me.smp.applicationcontrol.TestHost;
import com.me.smp.applicationcontrol.api.v1.model.AppCtrlPolicyBean;
import com.me.smp.applicationcontrol.core.util.AppCtrlDBUtil;
import com.me.smp.common.collections.SMPMetaDataUtil;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.me.smp.applicationcontrol.TestDb.computer;
import static com.me.smp.applicationcontrol.TestDb.exec;
import static com.me.smp.applicationcontrol.TestDb.id;
import static com.me.smp.applicationcontrol.TestDb.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * J34-J43: what the agents post to AppCtrlServlet. J34-J42 hand the queue items the servlet makes to the queues' processors,
 * J43 calls the synchronous temporary-access steps; items for an unknown computer or without their resource key are dropped,
 * and the servlet refuses posts while the add-on is not enabled.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AgentPostJobsTest {
    /**
     * The three queue names used below: SCAN carries scans, store apps, events and driver status;
     * STATUS carries deployment status and local-admin data; REQUEST carries access requests and
     * elevations.
     */
    private static final String SCAN = "appctrl-scan-data";
    private static final String STATUS = "appctrl-policy-status";
    private static final String REQUEST = "appctrl-request-access";
    /** The repository rows of a computer's executables: file, product, vendor, hash, verified, path. */
    private static final String REPO = "SELECT e.FILE_NAME, p.PRODUCT_NAME, v.VENDOR_NAME, f.SHA256_HASH, h.IS_VERIFIED, r.FILE_PATH"
            + " FROM ACPResourceExecutableList r JOIN ACPHashExeProductVendorRel h ON h.HASH_EXE_PROD_VENDOR_ID = r.HASH_EXE_PROD_VENDOR_ID"
            + " JOIN ACPFileHashDetails f ON f.FILE_HASH_ID = h.FILE_HASH_ID JOIN ACPExeProductVendorRel x ON x.EXE_PRODUCT_VENDOR_ID = h.EXE_PRODUCT_VENDOR_ID"
            + " JOIN ACPExecutableDetails e ON e.EXECUTABLE_ID = x.EXECUTABLE_ID JOIN ACPProductVendorRel pv ON pv.PRODUCT_VENDOR_ID = x.PRODUCT_VENDOR_ID"
            + " JOIN ACPProductDetails p ON p.PRODUCT_ID = pv.PRODUCT_ID JOIN ACPVendorDetails v ON v.VENDOR_ID = pv.VENDOR_ID"
            + " WHERE r.RESOURCE_ID = ? ORDER BY e.FILE_NAME";
    /** The rows a post can store for a computer: executables (which events and elevations refer to), scan status, store apps, driver, admins, requests, policy status. */
    private static final String STORED = "SELECT (SELECT COUNT(*) FROM ACPResourceExecutableList WHERE RESOURCE_ID = ?1)"
            + " + (SELECT COUNT(*) FROM AppCtrlClientScanStatus WHERE RESOURCE_ID = ?1) + (SELECT COUNT(*) FROM ResourceStoreAppList WHERE RESOURCE_ID = ?1)"
            + " + (SELECT COUNT(*) FROM ACPMacDriverInstStatus WHERE RESOURCE_ID = ?1) + (SELECT COUNT(*) FROM ACPAdminGroupUsers WHERE RESOURCE_ID = ?1)"
            + " + (SELECT COUNT(*) FROM ACPAdminUserComputerMappingRel WHERE RESOURCE_ID = ?1) + (SELECT COUNT(*) FROM AppCtrlResourceRequest WHERE RESOURCE_ID = ?1)"
            + " + (SELECT COUNT(*) FROM ResourcePolicy WHERE RESOURCE_ID = ?1)";
    /**
     * Started once for the class, so rows from earlier tests stay in the database; each test takes
     * fresh ids from id() rather than clearing tables.
     */
    private static TestHost host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start();
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop();
    }

    /** The item AppCtrlServlet queues for a post of the action by the computer (resourceid parameter), body as sent. */
    private static void post(String queue, int type, String action, long resourceId, String body) {
        // Fills the fields the queue processors read, for a single post.
        DCQueueData qData = new DCQueueData();
        // One timestamp feeds both fileName and postTime, so the two always agree.
        long postTime = System.currentTimeMillis();
        qData.queueDataType = type;
        qData.customerID = TestDb.CUSTOMER;
        qData.resourceId = resourceId;
        qData.queueData = body;
        // For customer C posting at time T the name is "C-null-null-T.txt", e.g. customer 1 at
        // 1700000000000 gives "1-null-null-1700000000000.txt".
        qData.fileName = TestDb.CUSTOMER + "-null-null-" + postTime + ".txt";
        qData.postTime = postTime;
        // The action string that a post carries; the tests pair each queue type number with its
        // own action.
        qData.operationValue = action;
        qData.isAgentQueue = true;
        qData.contentType = "application/json";
        // The body goes both in queueData and as the payload argument; processing is asynchronous,
        // so callers must call TestHost.settle() before reading.
        DCQueueHandler.addToQueue(queue, qData, body);
    }

    /** Asserts that nothing was stored for each of the computers. */
    private static void nothingStoredFor(long... resourceIds) throws Exception {
        for (long res : resourceIds) {
            // STORED adds eight counts, so "0" means no table has a row for the id, and a single
            // row in any of them fails the check.
            assertEquals("0", text(STORED, res), "rows of " + res);
        }
    }

    /** An executable as the agents describe it (short keys). */
    private static JSONObject exe(String vendor, String product, String file, String sha) {
        // Key order as the repository reads it back: FN is the file, PN the product, VN the
        // vendor, SH the hash and IV the verified flag, always 1 here. So exe(v,p,f,h) comes back
        // from REPO as "f|p|v|h|1|path".
        return new JSONObject().put("VN", vendor).put("PN", product).put("FN", file).put("SH", sha).put("IV", 1);
    }

    @Test
    @Order(1)
    void j34StoresTheRunningAndInstalledExecutablesOfWindowsAndMacComputers() throws Exception {
        // The third argument of computer is the platform: 1 for the Windows computers and 2 for
        // the Mac one, as the PLATFORM_ID assertions show. unknown never gets a computer row.
        long windows = computer(id(), null, 1), mac = computer(id(), null, 2), noKey = computer(id(), null, 1), unknown = id();
        // FUP gives the tool's full path, and PED nests the executable that started it; both
        // become repository rows, with the parent's path left null.
        JSONObject tool = exe("Initech", "Initech Tool", "initool.exe", "a1a1").put("FUP", "C:\\Initech\\initool.exe")
                .put("PED", exe("Initech", "Initech Shell", "inishell.exe", "a2a2"));
        // append turns ARP into a JSON array even though it has one element, the form the
        // processor reads.
        post(SCAN, 570, "appctrl-new-scan-data", windows, new JSONObject().put("RI", windows).append("ARP", tool).toString());
        JSONObject safari = exe("Apple Inc.", "Safari", "Safari", "m1m1").put("TI", "APPLETEAM").put("BI", "com.apple.Safari");
        post(SCAN, 573, "appctrl-mac-installedapps-data", mac, new JSONObject().put("RI", mac).append("AMIA", safari).toString());
        // The body names a resource id for which no computer exists, so nothing may be stored for
        // it.
        post(SCAN, 570, "appctrl-new-scan-data", unknown, new JSONObject().put("RI", unknown).append("ARP", tool).toString());
        // The queue item still carries noKey as resourceId, yet nothing is stored: the body's RI
        // key is what the processor goes by.
        post(SCAN, 570, "appctrl-new-scan-data", noKey, new JSONObject().append("ARP", tool).toString());
        TestHost.settle();

        // Rows are ordered by FILE_NAME, so the parent "inishell.exe" sorts before "initool.exe";
        // the parent has no FUP, hence its null path.
        assertEquals("inishell.exe|Initech Shell|Initech|a2a2|1|null,initool.exe|Initech Tool|Initech|a1a1|1|C:\\Initech\\initool.exe", text(REPO, windows));
        // Template for looking up a file name by an ACPChildProcessApplications column: %s becomes
        // CHILD or PARENT, giving CHILD_HASH_EXE_PROD_VENDOR_ID and
        // PARENT_HASH_EXE_PROD_VENDOR_ID.
        String exeOf = "SELECT e.FILE_NAME FROM ACPHashExeProductVendorRel h JOIN ACPExeProductVendorRel x ON x.EXE_PRODUCT_VENDOR_ID = h.EXE_PRODUCT_VENDOR_ID"
                + " JOIN ACPExecutableDetails e ON e.EXECUTABLE_ID = x.EXECUTABLE_ID WHERE h.HASH_EXE_PROD_VENDOR_ID = c.%s_HASH_EXE_PROD_VENDOR_ID";
        // The child/parent link row joins to this computer through the child's repository entry,
        // pairing the tool with the executable that started it.
        assertEquals("initool.exe|inishell.exe", text("SELECT (" + String.format(exeOf, "CHILD") + "), (" + String.format(exeOf, "PARENT") + ")"
                + " FROM ACPChildProcessApplications c JOIN ACPResourceExecutableList r ON r.HASH_EXE_PROD_VENDOR_ID = c.CHILD_HASH_EXE_PROD_VENDOR_ID"
                + " WHERE r.RESOURCE_ID = ?", windows));
        assertEquals("Safari|Safari|Apple Inc.|m1m1|1|null", text(REPO, mac));
        // TI ends up as the vendor's TEAM_ID and BI as the product's BUNDLE_ID, both with platform
        // 2 taken from the Mac computer.
        assertEquals("APPLETEAM|2|com.apple.Safari|2", text("SELECT v.TEAM_ID, v.PLATFORM_ID, p.BUNDLE_ID, p.PLATFORM_ID FROM ACPVendorDetails v, ACPProductDetails p"
                + " WHERE v.VENDOR_NAME = ? AND p.PRODUCT_NAME = ?", "Apple Inc.", "Safari"));
        // Both scans, Windows and Mac, leave one scan-status row each with the same
        // SCAN_STATUS_ID.
        assertEquals(windows + "|228," + mac + "|228", text("SELECT RESOURCE_ID, SCAN_STATUS_ID FROM AppCtrlClientScanStatus WHERE RESOURCE_ID IN (?, ?)"
                + " ORDER BY RESOURCE_ID", windows, mac));
        nothingStoredFor(unknown, noKey);
    }

    @Test
    @Order(2)
    void j35StoresTheStoreAppsOfAComputerFromTheLegacyKeys() throws Exception {
        long pc = computer(id(), null, 1), noKey = computer(id(), null, 1), unknown = id();
        // Store-app posts use long snake_case keys instead of the short keys of the other posts.
        JSONObject notes = new JSONObject().put("package_family_name", "Contoso.Notes_8wekyb3d8bbwe").put("display_name", "Contoso Notes")
                .put("publisher_display_name", "Contoso").put("executable_name", "Notes.exe").put("install_location", "C:\\Program Files\\WindowsApps\\Notes");
        // Here the resource key is "resource_id", not "RI"; the noKey post below simply leaves it
        // out.
        post(SCAN, 556, "appctrl-storeapp-scan-data", pc, new JSONObject().put("resource_id", pc).append("resourcetostoreapps", notes).toString());
        post(SCAN, 556, "appctrl-storeapp-scan-data", unknown, new JSONObject().put("resource_id", unknown).append("resourcetostoreapps", notes).toString());
        post(SCAN, 556, "appctrl-storeapp-scan-data", noKey, new JSONObject().append("resourcetostoreapps", notes).toString());
        TestHost.settle();

        // The app is stored once in StoreAppRepo under customer 1 and linked to the computer
        // through ResourceStoreAppList, found here by its package family name.
        assertEquals("1|Contoso Notes|Contoso|Notes.exe|C:\\Program Files\\WindowsApps\\Notes", text("SELECT s.CUSTOMER_ID, s.DISPLAY_NAME,"
                + " s.PUBLISHER_DISPLAY_NAME, s.EXECUTABLE_NAME, s.INSTALL_LOCATION FROM StoreAppRepo s JOIN ResourceStoreAppList r ON r.STOREAPP_ID = s.STOREAPP_ID"
                + " WHERE r.RESOURCE_ID = ? AND s.PACKAGE_FAMILY_NAME = ?", pc, "Contoso.Notes_8wekyb3d8bbwe"));
        nothingStoredFor(unknown, noKey);
    }

    @Test
    @Order(3)
    void j36StoresTheEventsOfAComputerWithTheirExecutables() throws Exception {
        long pc = computer(id(), null, 1), noKey = computer(id(), null, 1), unknown = id();
        // ED describes the executable; the assertion below shows ARI stored as APP_RULE_ID 55, ETI
        // as EVENT_TYPE_ID 2 and ET as EVENT_TIME.
        JSONObject blocked = new JSONObject().put("ED", exe("Umbrella", "Umbrella Miner", "miner.exe", "b1b1")).put("ETI", 2).put("ARI", 55)
                .put("ET", 1_700_000_000_000L);
        post(SCAN, 574, "appctrl-new-event-data", pc, new JSONObject().put("RI", pc).append("AER", blocked).toString());
        post(SCAN, 574, "appctrl-new-event-data", unknown, new JSONObject().put("RI", unknown).append("AER", blocked).toString());
        post(SCAN, 574, "appctrl-new-event-data", noKey, new JSONObject().append("AER", blocked).toString());
        TestHost.settle();

        // The event points to a RESOURCE_EXE_MAP_ID, so posting it also stores the executable in
        // the computer's repository; PLATFORM_ID 1 comes from the computer.
        assertEquals("miner.exe|55|2|1700000000000|1", text("SELECT e.FILE_NAME, a.APP_RULE_ID, a.EVENT_TYPE_ID, a.EVENT_TIME, a.PLATFORM_ID"
                + " FROM ACPEventReport a JOIN ACPResourceExecutableList r ON r.RESOURCE_EXE_MAP_ID = a.RESOURCE_EXE_MAP_ID JOIN ACPHashExeProductVendorRel h"
                + " ON h.HASH_EXE_PROD_VENDOR_ID = r.HASH_EXE_PROD_VENDOR_ID JOIN ACPExeProductVendorRel x ON x.EXE_PRODUCT_VENDOR_ID = h.EXE_PRODUCT_VENDOR_ID"
                + " JOIN ACPExecutableDetails e ON e.EXECUTABLE_ID = x.EXECUTABLE_ID WHERE r.RESOURCE_ID = ?", pc));
        // An event post also writes the computer's scan-status row, with the same id the scans of
        // J34 got.
        assertEquals("228", text("SELECT SCAN_STATUS_ID FROM AppCtrlClientScanStatus WHERE RESOURCE_ID = ?", pc));
        nothingStoredFor(unknown, noKey);
    }

    @Test
    @Order(4)
    void j37StoresTheMacDriverStatusAndMarksAnAppliedPolicyNotInstalled() throws Exception {
        long withoutDriver = computer(id(), null, 2), withDriver = computer(id(), null, 2), noKey = computer(id(), null, 2), unknown = id();
        // Both Macs start with a policy row at status 6 and the success remark, so the driver post
        // has an applied policy to change.
        for (long mac : new long[] {withoutDriver, withDriver}) {
            exec("INSERT INTO ResourcePolicy (RESOURCE_ID, POLICY_ID, STATUS_ID, REMARKS, APPLIED_TIME) VALUES (?, ?, 6, ?, 1)", mac, id(),
                    "smp.appctrl.policystatus.success");
        }
        // ADS is stored as DRIVER_INSTALLATION_STATUS and FDAS as FULL_DISK_STATUS, as the
        // assertions below read them.
        post(SCAN, 576, "appctrl-driver-status", withoutDriver, "{\"RI\":" + withoutDriver + ",\"ADS\":false,\"FDAS\":true}");
        post(SCAN, 576, "appctrl-driver-status", withDriver, "{\"RI\":" + withDriver + ",\"ADS\":true,\"FDAS\":true}");
        post(SCAN, 576, "appctrl-driver-status", unknown, "{\"RI\":" + unknown + ",\"ADS\":false,\"FDAS\":false}");
        post(SCAN, 576, "appctrl-driver-status", noKey, "{\"ADS\":false,\"FDAS\":false}");
        TestHost.settle();

        // The join to ResourcePolicy lets one row show both the driver row and the state of the
        // computer's policy.
        String status = "SELECT d.DRIVER_INSTALLATION_STATUS, d.FULL_DISK_STATUS, p.STATUS_ID, p.REMARKS FROM ACPMacDriverInstStatus d"
                + " JOIN ResourcePolicy p ON p.RESOURCE_ID = d.RESOURCE_ID WHERE d.RESOURCE_ID = ?";
        // ADS false turns the applied row from status 6 into 3 with the not-installed remark.
        assertEquals("false|true|3|acp.common.status.mac_driver_not_installed", text(status, withoutDriver));
        // ADS true leaves the policy row as it was.
        assertEquals("true|true|6|smp.appctrl.policystatus.success", text(status, withDriver));
        nothingStoredFor(unknown, noKey);
    }

    @Test
    @Order(5)
    void j38ReplacesTheComputersAppGroupPolicyStatusWithTheReportedPolicies() throws Exception {
        long pc = computer(id(), null, 1), noKey = computer(id(), null, 1), unknown = id();
        long reported = id(), stale = id(), other = id();
        // The computer gets three policy rows, all at status 3 'waiting': two AppGroup policies
        // and one ACPTemporaryAccess policy, each linked to customer 1.
        for (Object[] policy : new Object[][] {{reported, "AppGroup"}, {stale, "AppGroup"}, {other, "ACPTemporaryAccess"}}) {
            exec("INSERT INTO Policy (POLICY_ID, POLICY_NAME, POLICY_TYPE, PLATFORM_ID, STATUS) VALUES (?, ?, ?, 1, 3)", policy[0], "policy-" + policy[0], policy[1]);
            exec("INSERT INTO PolicyToCustomerRel (POLICY_ID, CUSTOMER_ID) VALUES (?, 1)", policy[0]);
            exec("INSERT INTO ResourcePolicy (RESOURCE_ID, POLICY_ID, STATUS_ID, REMARKS, APPLIED_TIME) VALUES (?, ?, 3, 'waiting', 1)", pc, policy[0]);
        }
        // %d takes the resource id; the noKey post removes the whole "resource_id" pair rather
        // than leaving it empty.
        String body = "{\"resource_id\":%d,\"policies\":[{\"policy_id\":" + reported + ",\"policy_modified_time\":1700000000000}]}";
        post(STATUS, 553, "appctrl-deployment-data", pc, String.format(body, pc));
        post(STATUS, 553, "appctrl-deployment-data", unknown, String.format(body, unknown));
        post(STATUS, 553, "appctrl-deployment-data", noKey, body.replace("\"resource_id\":%d,", ""));
        TestHost.settle();

        // Only two rows remain. The reported policy moves to status 6 with the success remark, and
        // its policy_modified_time becomes APPLIED_TIME. The stale AppGroup row is gone, while the
        // temporary-access row keeps status 3. ORDER BY STATUS_ID DESC puts 6 first.
        assertEquals(reported + "|6|smp.appctrl.policystatus.success|1700000000000," + other + "|3|waiting|1", text("SELECT POLICY_ID, STATUS_ID, REMARKS,"
                + " APPLIED_TIME FROM ResourcePolicy WHERE RESOURCE_ID = ? ORDER BY STATUS_ID DESC", pc));
        nothingStoredFor(unknown, noKey);
    }

    @Test
    @Order(6)
    void j39ReplacesTheLocalAdministratorsStoredForAComputer() throws Exception {
        long pc = computer(id(), null, 1), noKey = computer(id(), null, 1), unknown = id();
        // AN is the account name, DON the domain, FUN the full name and BI the built-in flag; the
        // list holds two accounts.
        String admins = "{\"RI\":%d,\"AU\":[{\"AN\":\"Administrator\",\"SID\":\"S-1-5-21-7-500\",\"DON\":\"PC\",\"FUN\":\"Built-in\",\"BI\":true},"
                + "{\"AN\":\"jdoe\",\"SID\":\"S-1-5-21-7-1001\",\"DON\":\"CORP\",\"FUN\":\"John Doe\",\"BI\":false}]}";
        post(STATUS, 578, "discovery-and-remediation-data", pc, String.format(admins, pc));
        post(STATUS, 578, "discovery-and-remediation-data", unknown, String.format(admins, unknown));
        post(STATUS, 578, "discovery-and-remediation-data", noKey, admins.replace("\"RI\":%d,", ""));
        TestHost.settle();
        String stored = "SELECT u.ACCOUNT_NAME, u.SID, u.DOMAIN, u.FULL_NAME, u.BUILTIN_ADMIN_ENABLED, m.CUSTOMER_ID FROM ACPAdminGroupUsers u"
                + " JOIN ACPAdminUserComputerMappingRel m ON m.RESOURCE_ID = u.RESOURCE_ID WHERE u.RESOURCE_ID = ? ORDER BY u.ACCOUNT_NAME";
        // Each account row pairs with the computer's mapping row under customer 1.
        assertEquals("Administrator|S-1-5-21-7-500|PC|Built-in|true|1,jdoe|S-1-5-21-7-1001|CORP|John Doe|false|1", text(stored, pc));
        nothingStoredFor(unknown, noKey);

        // The second post replaces the list. The first account disappears, the second keeps its
        // SID with a new full name, and a third account sent with only name and SID is added.
        post(STATUS, 578, "discovery-and-remediation-data", pc, "{\"RI\":" + pc + ",\"AU\":[{\"AN\":\"jdoe\",\"SID\":\"S-1-5-21-7-1001\","
                + "\"DON\":\"CORP\",\"FUN\":\"J. Doe\",\"BI\":false},{\"AN\":\"svc\",\"SID\":\"S-1-5-21-7-1002\"}]}");
        TestHost.settle();
        // Fields the post leaves out are stored as null.
        assertEquals("jdoe|S-1-5-21-7-1001|CORP|J. Doe|false|1,svc|S-1-5-21-7-1002|null|null|null|1", text(stored, pc));
    }

    @Test
    @Order(7)
    void j40SetsTheRemediationResultOfEachComputer() throws Exception {
        exec("INSERT INTO DiscoveryAndRemediation (CUSTOMER_ID, TYPE, CREATED_BY, LAST_MODIFIED_BY, LAST_MODIFIED_ON) VALUES (1, 1, 1, 1, 0)");
        long remediated = computer(id(), null, 1), failed = computer(id(), null, 1), noKey = computer(id(), null, 1), unknown = id();
        // All three computers start with one admin account and a mapping row at REMEDIATION_STATUS
        // 1.
        for (long pc : new long[] {remediated, failed, noKey}) {
            exec("INSERT INTO ACPAdminGroupUsers (RESOURCE_ID, SID, ACCOUNT_NAME, DOMAIN, FULL_NAME, BUILTIN_ADMIN_ENABLED) VALUES (?, ?, 'jdoe', 'CORP', 'jdoe', FALSE)",
                    pc, "S-1-5-21-8-" + pc);
            exec("INSERT INTO ACPAdminUserComputerMappingRel (RESOURCE_ID, CUSTOMER_ID, REMEDIATION_STATUS) VALUES (?, 1, 1)", pc);
        }
        // The keys are uppercase here: RESOURCE_ID and STATUS.
        post(STATUS, 558, "discovery-and-remediation-status", remediated, "{\"RESOURCE_ID\":" + remediated + ",\"STATUS\":\"success\"}");
        post(STATUS, 558, "discovery-and-remediation-status", failed, "{\"RESOURCE_ID\":" + failed + ",\"STATUS\":\"failed\"}");
        post(STATUS, 558, "discovery-and-remediation-status", unknown, "{\"RESOURCE_ID\":" + unknown + ",\"STATUS\":\"success\"}");
        post(STATUS, 558, "discovery-and-remediation-status", noKey, "{\"STATUS\":\"success\"}");
        TestHost.settle();

        String result = "SELECT m.RESOURCE_ID, m.REMEDIATION_STATUS, (SELECT COUNT(*) FROM ACPAdminGroupUsers u WHERE u.RESOURCE_ID = m.RESOURCE_ID)"
                + " FROM ACPAdminUserComputerMappingRel m WHERE m.RESOURCE_ID IN (?, ?, ?, ?) ORDER BY m.RESOURCE_ID";
        // "success" sets status 2 and removes the computer's admin accounts, leaving a count of 0.
        // "failed" sets status 3 and keeps the account. noKey stays at 1 with its account. unknown
        // has no mapping row, so it is absent from the result.
        assertEquals(remediated + "|2|0," + failed + "|3|1," + noKey + "|1|1", text(result, remediated, failed, noKey, unknown));
    }

    @Test
    @Order(8)
    void j41StoresTheRequestsOfAComputerUnderAnAppControlPolicy() throws Exception {
        long cg = TestDb.customGroup();
        // pc and noKey are members of the custom group that gets the policy; noPolicy is outside
        // it.
        long pc = computer(id(), cg, 1), noKey = computer(id(), cg, 1), noPolicy = computer(id(), null, 1), unknown = id();
        AppCtrlPolicyBean policy = TestDb.appGroupPolicy(cg);
        // as the deploy controller does after the deploy: the group's computers wait for their agents
        new AppCtrlDBUtil().invokeResourcePolicyUpdate(policy, TestDb.CUSTOMER, 3, policy.getModifiedTime(), "smp.appctrl.policystatus.waitingforagent");
        // The status update above runs through the queues, so it must settle before requests are
        // posted.
        TestHost.settle();
        // the executable was started by the shell seen in J34; the request is for the executable itself
        JSONObject exeRequest = new JSONObject().put("ED", exe("Hooli", "Hooli Chat", "hchat.exe", "c1c1").put("PED", exe("Initech", "Initech Shell", "inishell.exe", "a2a2")))
                .put("RR", "team chat").put("RTI", 1_700_000_000_000L).put("RTY", "0");
        // A store-app request: ASA carries PFAN, DN and PUBDN instead of an executable.
        JSONObject storeRequest = new JSONObject().put("ASA", new JSONObject().put("PFAN", "Hooli.Board_1a2b").put("DN", "Hooli Board")
                .put("PUBDN", "Hooli")).put("RR", "whiteboard").put("RTI", 1_700_000_000_001L).put("RTY", "0");
        // Both requests go into the ARA array of one body.
        JSONObject body = new JSONObject().append("ARA", exeRequest).append("ARA", storeRequest);
        for (long res : new long[] {pc, noPolicy, unknown}) {
            // Each post re-parses body before adding RI, so the shared body stays without RI for
            // the noKey post after the loop.
            post(REQUEST, 579, "appctrl-new-request-access", res, new JSONObject(body.toString()).put("RI", res).toString());
        }
        post(REQUEST, 579, "appctrl-new-request-access", noKey, body.toString());
        TestHost.settle();

        // COALESCE shows the executable's file name for an executable request and the display name
        // for a store-app request.
        String requests = "SELECT r.REQUEST_TYPE, r.REQUEST_REASON, r.REQUESTED_TIME, COALESCE(e.FILE_NAME, s.DISPLAY_NAME) FROM AppCtrlResourceRequest r"
                + " LEFT JOIN ACPReqExeRel x ON x.REQUEST_ID = r.REQUEST_ID LEFT JOIN ACPHashExeProductVendorRel h ON h.HASH_EXE_PROD_VENDOR_ID = x.HASH_EXE_PROD_VENDOR_ID"
                + " LEFT JOIN ACPExeProductVendorRel ep ON ep.EXE_PRODUCT_VENDOR_ID = h.EXE_PRODUCT_VENDOR_ID LEFT JOIN ACPExecutableDetails e"
                + " ON e.EXECUTABLE_ID = ep.EXECUTABLE_ID LEFT JOIN ACPReqStoreAppMapping m ON m.REQUEST_ID = r.REQUEST_ID LEFT JOIN StoreAppRepo s"
                + " ON s.STOREAPP_ID = m.STOREAPP_ID WHERE r.RESOURCE_ID = ? AND r.CUSTOMER_ID = 1 ORDER BY r.REQUESTED_TIME";
        // Both requests are stored for the covered computer, ordered by their times 1700000000000
        // and 1700000000001.
        assertEquals("0|team chat|1700000000000|hchat.exe,0|whiteboard|1700000000001|Hooli Board", text(requests, pc));
        // A computer outside every policy group gets no requests stored.
        assertEquals("", text(requests, noPolicy));
        assertEquals("", text(requests, noKey));
        nothingStoredFor(unknown);
    }

    @Test
    @Order(9)
    void j42StoresTheApplicationsUsersElevatedWithTheUser() throws Exception {
        long pc = computer(id(), null, 1), noUsers = computer(id(), null, 1), noKey = computer(id(), null, 1), unknown = id(), user = id();
        // A user Resource whose NAME and DOMAIN_NETBIOS_NAME equal the UN and DON sent in USERS.
        exec("INSERT INTO Resource (RESOURCE_ID, NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, 'asmith', 'CORP', 2, 1)", user);
        // UID 7 ties the elevated app to the USERS entry. FP is written with four backslashes in
        // Java, giving two in the JSON and one in the stored path "C:\Temp\vsetup.exe".
        String body = "{\"RESOURCE_ID\":%d,\"USERS\":[{\"UID\":7,\"UN\":\"asmith\",\"DU\":1,\"DON\":\"CORP\"}],\"ELEVATEDAPPS\":[{\"UID\":7,"
                + "\"VN\":\"Vandelay\",\"PN\":\"Vandelay Setup\",\"SH\":\"d1d1\",\"FN\":\"vsetup.exe\",\"IV\":1,\"FP\":\"C:\\\\Temp\\\\vsetup.exe\","
                + "\"SN\":\"0A1B2C\",\"ICN\":\"Vandelay CA\",\"TIME\":1700000000000,\"REASON\":\"install printer\"}]}";
        post(REQUEST, 565, "appctrl-elevated-apps", pc, String.format(body, pc));
        // The lazy regex removes only the first object that starts with "UID", which is the USERS
        // entry. That leaves "USERS":[] while the elevated app still refers to UID 7.
        post(REQUEST, 565, "appctrl-elevated-apps", noUsers, String.format(body, noUsers).replaceFirst("\\{\"UID.*?}", ""));
        post(REQUEST, 565, "appctrl-elevated-apps", unknown, String.format(body, unknown));
        post(REQUEST, 565, "appctrl-elevated-apps", noKey, body.replace("\"RESOURCE_ID\":%d,", ""));
        TestHost.settle();

        assertEquals("vsetup.exe|Vandelay Setup|Vandelay|d1d1|1|C:\\Temp\\vsetup.exe", text(REPO, pc));
        String elevated = "SELECT a.ELEVATED_USER, a.ELEVATED_REASON, a.ELEVATED_TIME FROM ElevatedApplications a"
                + " JOIN ACPResourceExecutableList r ON r.RESOURCE_EXE_MAP_ID = a.RESOURCE_EXE_MAP_ID WHERE r.RESOURCE_ID = ?";
        // With the matching user listed, ELEVATED_USER is the id of the Resource row inserted
        // above.
        assertEquals(user + "|install printer|1700000000000", text(elevated, pc));
        // With no user listed, the elevation is still stored, but ELEVATED_USER is null.
        assertEquals("null|install printer|1700000000000", text(elevated, noUsers));
        // SN and ICN go to CertificateRepo under the serial number, with IS_VERIFIED 1.
        assertEquals("Vandelay CA|1", text("SELECT ISSUER_COMMON_NAME, IS_VERIFIED FROM CertificateRepo WHERE SERIAL_NUMBER = ?", "0A1B2C"));
        nothingStoredFor(unknown, noKey);
    }

    @Test
    @Order(10)
    void j43AnswersTheTemporaryAccessPolicyAndRecordsWhetherTheAgentAppliedIt() throws Exception {
        long pc = computer(id(), null, 1);
        // Creates an executable rule so the temporary-access request below can name the file by
        // its repository id.
        host.customRule("{\"appRuleType\":3,\"vendorName\":\"Soylent\",\"productName\":\"Soylent Lab\",\"fileName\":\"lab.exe\",\"platformID\":1,\"isVerified\":true}");
        Object exe = TestDb.rows("SELECT x.EXE_PRODUCT_VENDOR_ID FROM ACPExeProductVendorRel x JOIN ACPExecutableDetails e ON e.EXECUTABLE_ID = x.EXECUTABLE_ID"
                + " WHERE e.FILE_NAME = ?", "lab.exe").get(0).get(0);
        // The allow settings use jitAccessType 2 with one executable rule, and the elevate
        // settings use jitAccessType 1 with no rules, for 60 minutes.
        TestHost.Answer created = host.call("POST", "/appctrl/temporaryaccess", "{\"computerID\":" + pc + ",\"policyName\":\"TA lab\",\"durationType\":1,"
                + "\"durationMinutes\":60,\"accessSettings\":{\"allowAccessSettings\":{\"jitAccessType\":2,\"isAllowBlocklist\":false,\"specificAppGroup\":"
                + "{\"addedRules\":[{\"appRuleType\":3,\"verifiedAppRepoIDs\":[" + exe + "]}]}},\"elevateAccessSettings\":{\"jitAccessType\":1}}}",
                "application/addTemporaryAccessPolicy.v1+json");
        long policy = created.json().getLong("policyID");
        TestHost.settle();
        // The policy's allow group is the one linked to it with GROUP_CATEGORY 3 and GROUP_TYPE 0.
        String allowGroup = text("SELECT g.APP_GROUP_ID FROM ApplicationPolicyToGroupRel r JOIN ApplicationGroupDetails g ON g.APP_GROUP_ID = r.APP_GROUP_ID"
                + " WHERE r.APP_POLICY_ID = ? AND g.GROUP_CATEGORY = 3 AND g.GROUP_TYPE = 0", policy);

        // This call and the status calls below run synchronously, so no settle is needed between
        // them.
        JSONObject ta = new JSONObject(new TemporaryAccessDataProcessor().getTemporaryAccessDetails(policy, TestDb.CUSTOMER));
        // The answer mirrors the request: allow jitAccessType 2 comes back as
        // allow_all_applications 2, isAllowBlocklist false as 0, elevate jitAccessType 1 as
        // allow_self_elevation 1 and 60 minutes as duration_time 60.
        assertEquals(text("SELECT TEMPORARY_ACCESS_ID FROM TemporaryAccess WHERE POLICY_ID = ?", policy) + "|" + policy + "|TA lab|" + pc + "|2|0|1|60",
                ta.get("ta_id") + "|" + ta.get("policy_id") + "|" + ta.get("policy_name") + "|" + ta.get("resource_id") + "|" + ta.get("allow_all_applications")
                + "|" + ta.get("allow_blacklist") + "|" + ta.get("allow_self_elevation") + "|" + ta.get("duration_time"));
        assertEquals(SMPMetaDataUtil.getJsonPathForAppGroups(TestDb.CUSTOMER, Long.valueOf(allowGroup)),
                ta.getJSONArray("allow_AppGroup").getJSONObject(0).getString("appGroupsPath"));
        // The elevate settings carry no rules, so no elevate group appears in the answer.
        assertFalse(ta.has("elevate_AppGroup"), ta.toString());

        String status = "SELECT s.IS_AGENT_DEPLOYED_ACCESS, s.APPLIED_TIME IS NOT NULL, p.STATUS FROM TempAccessStatus s JOIN TemporaryAccess t"
                + " ON t.TEMPORARY_ACCESS_ID = s.TEMPORARY_ACCESS_ID JOIN Policy p ON p.POLICY_ID = t.POLICY_ID WHERE p.POLICY_ID = ?";
        // "success" sets the succeeded label, stamps APPLIED_TIME and moves the Policy to STATUS
        // 6.
        new TemporaryAccessDataProcessor().processTemporaryAccessStatusData(new JSONObject().put("policy_id", policy).put("status", "success"));
        assertEquals("dc.db.config.status.succeeded|true|6", text(status, policy));
        // A later "failed" switches to the failed label and STATUS 7, and APPLIED_TIME stays set.
        new TemporaryAccessDataProcessor().processTemporaryAccessStatusData(new JSONObject().put("policy_id", policy).put("status", "failed"));
        assertEquals("dc.db.config.status.failed|true|7", text(status, policy));
    }

    @Test
    @Order(11)
    void theServletRefusesAnEventPostWhileTheAddOnIsNotEnabled() throws Exception {
        long pc = computer(id(), null, 1);
        String body = new JSONObject().put("RI", pc).append("AER", new JSONObject().put("ED", exe("Wonka", "Wonka Bar", "wonka.exe", "f1f1"))
                .put("ETI", 2).put("ARI", 56)).toString();
        // The request goes through the servlet itself rather than a queue and is refused with 403.
        assertEquals(403, host.request("POST", "/AppCtrlServlet?actionToCall=appctrl-event-data&resourceid=" + pc, body, "application/json").code);
        TestHost.settle();
        nothingStoredFor(pc);
        // Not even the shared executable repository gets the file name, so the body was never
        // processed.
        assertEquals("0", text("SELECT COUNT(*) FROM ACPExecutableDetails WHERE FILE_NAME = ?", "wonka.exe"));
    }
}
