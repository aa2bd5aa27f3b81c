/*
 * Calls the module's host-facing classes directly, the way the host calls them, and checks the
 * database rows, client-data files or returned beans. All tests share one TestHost. start seeds a
 * technician without a role plus a vendor rule, an executable rule and the app group allow, which
 * several tests deploy to fresh custom groups through deploy. Tests run in @Order and leave their
 * rows behind, so the counting tests compare counts taken before and after. Tests that switch the
 * add-on flag or the cleanup schedule put them back in finally blocks, so later tests see the
 * starting state.
 */
package com.me.smp.applicationcontrol.core;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.model.ConfigCollection;
import com.me.dc.server.factory.ConfigAPIFactory;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.smp.applicationcontrol.TestDb;
import com.me.smp.applicationcontrol.TestHost;
import com.me.smp.applicationcontrol.api.v1.controller.AppCtrlInternalController;
import com.me.smp.applicationcontrol.api.v1.service.AppCtrlAlertSettingsDataProvider;
import com.me.smp.applicationcontrol.api.v1.service.AppCtrlLiteFilterFetchValueImpl;
import com.me.smp.applicationcontrol.core.dashboard.AppCtrlChartJSONGeneratorImpl;
import com.me.smp.applicationcontrol.core.dashboard.AppCtrlCountDataProducerImpl;
import com.me.smp.applicationcontrol.core.dashboard.AppCtrlGraphDataProducerImpl;
import com.me.smp.applicationcontrol.core.integration.AppCtrlAddonHandler;
import com.me.smp.applicationcontrol.core.messages.AppCtrlMessageHandler;
import com.me.smp.applicationcontrol.core.service.ACPCGDeploymentService;
import com.me.smp.applicationcontrol.core.service.AppCtrlSpecificQueryProvider;
import com.me.smp.applicationcontrol.core.service.populator.MacCustomerIDPrePopulator;
import com.me.smp.applicationcontrol.core.util.AppCtrlLicenseUtil;
import com.me.smp.applicationcontrol.metracker.ACPMETrackerSQUtil;
import com.me.smp.applicationcontrol.onpremise.AppCtrlDataMigration;
import com.me.smp.common.api.v1.model.AlertSettingsBean;
import com.me.smp.common.api.v1.model.MailIdsBean;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.ws.rs.core.MultivaluedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.me.smp.applicationcontrol.TestDb.computer;
import static com.me.smp.applicationcontrol.TestDb.customGroup;
import static com.me.smp.applicationcontrol.TestDb.exec;
import static com.me.smp.applicationcontrol.TestDb.id;
import static com.me.smp.applicationcontrol.TestDb.text;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * J60-J65, J79-J84 and J86-J92: the parts the host calls by class name (legacy migration, add-on handler, dashboard
 * producers and chart builder, collection handler, internal API, filter, message, mail-settings, custom-group usage, query-provider and
 * data-population plug-ins, usage-tracker queries), called as the host calls them. The add-on gate stays closed: only J61
 * sets the add-on state, with the module's own call, and puts it back.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HostCalledJobsTest {
    /**
     * Whether the cleanup schedule is on; it starts as "false", and J62 and J84 switch it and read
     * it.
     */
    private static final String CLEANUP_ENABLED = "SELECT ENABLED FROM Schedule WHERE SCHEDULE_NAME = 'EventFeedCleanupTask'";
    /**
     * A policy's collection, reached through CFGDataToPolicy and then CfgDataToCollection.
     */
    private static final String COLLECTION = "SELECT c.COLLECTION_ID FROM CFGDataToPolicy d JOIN CfgDataToCollection c ON c.CONFIG_DATA_ID = d.CONFIG_DATA_ID"
            + " WHERE d.POLICY_ID = ?";
    /**
     * Serializes by fields of any visibility, so beans are read in full whether or not they have
     * getters.
     */
    private static final ObjectMapper FIELDS = new ObjectMapper().setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
    /** A technician without any role. */
    private static final long NO_ROLE = 4L;
    private static TestHost host;
    /**
     * Set in start and reused by the tests that build or deploy app groups.
     */
    private static long vendor;
    private static long exe;
    /**
     * The app group holding the vendor rule and the executable rule; it is deployed again and
     * again to new custom groups.
     */
    private static long allow;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start();
        // The AaaUser, AaaLogin and AaaAccount rows give NO_ROLE a login but no role. Tests set it
        // as the current user to check refusals: null answers and HTTP 401.
        exec("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (?, 'norole')", NO_ROLE);
        exec("INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME) VALUES (?, ?, 'norole')", NO_ROLE, NO_ROLE);
        exec("INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (?, ?)", NO_ROLE, NO_ROLE);
        // customRule answers with JSON, and its vendorID is used as the repository id of the
        // vendor rule.
        vendor = host.customRule("{\"appRuleType\":1,\"vendorName\":\"Initech\",\"isVerified\":true,\"platformID\":1}").getLong("vendorID");
        host.customRule("{\"appRuleType\":3,\"vendorName\":\"Initech\",\"productName\":\"Initech Tool\",\"fileName\":\"initool.exe\",\"platformID\":1,\"isVerified\":true}");
        // The executable's id is read back by file name, because the second customRule's answer is
        // not kept.
        exe = (Long) TestDb.rows("SELECT x.EXE_PRODUCT_VENDOR_ID FROM ACPExeProductVendorRel x JOIN ACPExecutableDetails e ON e.EXECUTABLE_ID = x.EXECUTABLE_ID"
                + " WHERE e.FILE_NAME = ?", "initool.exe").get(0).get(0);
        // Rule type 1 is Vendor and 3 is Executable, as the J86 filter lists them. The second
        // argument is 0 here and 1 for the groups named as blocked further down.
        allow = host.appGroup("Initech allowed", 0, 1, "[{appRuleType:1,verifiedAppRepoIDs:[" + vendor + "]},{appRuleType:3,verifiedAppRepoIDs:[" + exe + "]}]");
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop();
    }

    /** J14: the policy of the app groups deployed now to the custom group; returns its id. */
    private static long deploy(long cg, long... appGroups) throws Exception {
        // Settling lets the queued deployment finish, so the policy's collection and client file
        // exist when the caller looks.
        long policy = host.policy(cg, 1, appGroups);
        TestHost.settle();
        return policy;
    }

    /** J34: the computer's scan of running executables (vendor, product, file, hash, verified), as AppCtrlServlet queues it. */
    private static void scan(long pc, String[]... exes) {
        // The body keeps the J34 form: RI plus an ARP array with one entry per executable.
        JSONObject body = new JSONObject().put("RI", pc);
        for (String[] e : exes) {
            // e[4] is the verified flag as text, parsed to the IV integer, e.g. "0" for an
            // unverified executable.
            body.append("ARP", new JSONObject().put("VN", e[0]).put("PN", e[1]).put("FN", e[2]).put("SH", e[3]).put("IV", Integer.parseInt(e[4])));
        }
        DCQueueData data = new DCQueueData();
        data.queueDataType = 570;
        data.customerID = TestDb.CUSTOMER;
        data.resourceId = pc;
        data.queueData = body.toString();
        data.operationValue = "appctrl-new-scan-data";
        // Unlike the J34 post, this item sets no fileName, postTime or content type.
        DCQueueHandler.addToQueue("appctrl-scan-data", data, body.toString());
    }

    /** The bean's fields as JSON, as the host's REST layer writes it. */
    private static JSONObject fields(Object bean) throws Exception {
        return new JSONObject(FIELDS.writeValueAsString(bean));
    }

    /** The chart the dashboard builds with the module's generator from the chart properties. */
    private static JSONObject chart(String type, String name, Map<String, String> params) {
        // The generator finds the producer by generatorClass and reads the chart type, name, axis
        // labels and parameters from the same properties.
        Properties props = new Properties();
        props.setProperty("generatorClass", AppCtrlGraphDataProducerImpl.class.getName());
        props.setProperty("graphType", type);
        props.setProperty("chartName", name);
        props.setProperty("xaxislabel", "Product");
        props.setProperty("yaxislabel", "Computers");
        // parameterMap is stored with put, not setProperty, because its value is a map rather than
        // a string.
        props.put("parameterMap", new HashMap<>(params));
        AppCtrlChartJSONGeneratorImpl generator = new AppCtrlChartJSONGeneratorImpl();
        // Must run before constructChartData, which builds from the properties set here.
        generator.initialiseZohoChartJSONGenerator(props);
        return new JSONObject(generator.constructChartData().toJSONString());
    }

    @Test
    @Order(1)
    void j80GraphsAndChartsShowTheProductsSeenOnTheNetworkAndTheRulesOfAnAppGroup() throws Exception {
        // Four computers but only three are scanned; the fourth still counts in the percentages.
        long[] pcs = {computer(id(), null, 1), computer(id(), null, 1), computer(id(), null, 1), computer(id(), null, 1)};
        String[] zoom = {"Zoom Video", "Zoom", "zoom.exe", "a0a0", "1"};
        // The second executable is unverified, so it appears only in the unverified chart.
        scan(pcs[0], zoom, new String[]{"Telegram FZ", "Telegram Desktop", "telegram.exe", "c2c2", "0"});
        scan(pcs[1], zoom);
        scan(pcs[2], zoom);
        TestHost.settle();

        JSONObject bar = chart("bar", "top_verified_products", Map.of());
        JSONObject axes = bar.getJSONObject("chart").getJSONObject("axes");
        // The axis labels come from the properties; the bar chart comes back rotated, and both
        // labels are shown.
        assertEquals("Product|false|true|Computers|false", axes.getJSONObject("xaxis").getJSONObject("label").get("text") + "|"
                + axes.getJSONObject("xaxis").getJSONObject("label").get("show") + "|" + axes.get("rotated") + "|"
                + axes.getJSONArray("yaxis").getJSONObject(0).getJSONObject("label").get("text") + "|" + axes.getJSONArray("yaxis").getJSONObject(0).get("show"));
        JSONObject percent = bar.getJSONObject("metadata").getJSONArray("columns").getJSONObject(1);
        // Column 1 points at data index 3 of each row and adds a "%" suffix; that index holds the
        // percentage.
        assertEquals("3|%", percent.get("dataindex") + "|" + percent.getJSONObject("numeric").getJSONObject("format").get("suffix"));
        JSONObject series = bar.getJSONObject("seriesdata").getJSONArray("chartdata").getJSONObject(0);
        // Each data row is name, computer count, null and percent: 3 of the 4 computers gives 75.
        assertEquals("#00c6e4|[[[\"Zoom\",3,null,75]]]", series.get("color") + "|" + series.get("data"));
        JSONObject unverified = chart("bar", "top_unverified_products", Map.of()).getJSONObject("seriesdata").getJSONArray("chartdata").getJSONObject(0);
        // The unverified product is on 1 of 4 computers, giving 25, in its own color.
        assertEquals("#EFC449|[[[\"Telegram Desktop\",1,null,25]]]", unverified.get("color") + "|" + unverified.get("data"));

        // Given an app group id as resourceId, the pie counts that group's rules by type: one
        // vendor rule and one executable rule.
        JSONObject pie = chart("pie", "app_rule_usage", Map.of("resourceId", String.valueOf(allow)));
        assertEquals("[[[\"Vendor\",1],[\"Product\",0],[\"Executable\",1],[\"File Hash\",0],[\"Approved Folder\",0],[\"Custom Rule\",0],[\"Store App\",0]]]",
                pie.getJSONObject("seriesdata").getJSONArray("chartdata").getJSONObject(0).get("data").toString());
        assertFalse(pie.getJSONObject("chart").getJSONObject("axes").getJSONArray("yaxis").getJSONObject(0).getJSONObject("axisline").getBoolean("show"));
    }

    @Test
    @Order(2)
    void j79CountCardCountsUnmonitoredComputersJitPoliciesExpiringTodayAndGroupsWithRequests() throws Exception {
        // Earlier tests leave computers, policies and requests behind, so only the changes are
        // checked.
        long[] before = card();
        long cg = customGroup();
        // covered is the only computer in the group that gets a policy.
        long covered = computer(cg, 1);
        deploy(cg, allow);
        long today = computer(id(), null, 1), tomorrow = computer(id(), null, 1);
        // A platform-3 computer with no group, added to the same count as the other new computers.
        computer(id(), null, 3);
        LocalDate date = LocalDate.now();
        for (Object[] ta : new Object[][]{{today, date.atTime(23, 59)}, {tomorrow, date.plusDays(1).atTime(12, 0)}}) {
            // LocalDateTime prints like "...T00:00"; swapping T for a space and adding ":00" gives
            // the "date HH:mm:ss" form the API takes. One policy ends at 23:59 today and the other
            // at noon tomorrow.
            TestHost.Answer created = host.call("POST", "/appctrl/temporaryaccess", "{\"computerID\":" + ta[0] + ",\"policyName\":\"TA " + ta[0]
                    + "\",\"durationType\":2,\"durationFrom\":\"" + date.atStartOfDay().toString().replace('T', ' ') + ":00\",\"durationTo\":\""
                    + ta[1].toString().replace('T', ' ') + ":00\",\"accessSettings\":{\"allowAccessSettings\":{\"jitAccessType\":1,\"isAllowBlocklist\":false},"
                    + "\"elevateAccessSettings\":{\"jitAccessType\":1}}}", "application/addTemporaryAccessPolicy.v1+json");
            // Reporting success marks each policy as applied by the agent.
            new TemporaryAccessDataProcessor().processTemporaryAccessStatusData(new JSONObject().put("policy_id", created.json().getLong("policyID"))
                    .put("status", "success"));
        }
        // A request from the covered computer, which puts its group among the groups with
        // requests.
        exec("INSERT INTO AppCtrlResourceRequest (REQUEST_ID, CUSTOMER_ID, RESOURCE_ID, REQUEST_TYPE, REQUEST_REASON, REQUESTED_TIME) VALUES (?, 1, ?, 0, 'need it', 1000)",
                id(), covered);
        TestHost.settle();

        long[] after = card();
        // The first count rises by 2, expiring-today rises by 1 because only the 23:59 policy
        // qualifies, and groups-with-requests rises by 1.
        assertArrayEquals(new long[]{2, 1, 1}, IntStream.range(0, 3).mapToLong(i -> after[i] - before[i]).toArray());
        // Given empty properties, without the two flags, the producer returns no counts at all.
        assertTrue(new AppCtrlCountDataProducerImpl().getCountDataArray("app_ctrl_status_multi_count", new Properties()).isEmpty());
    }

    /** The counts of the "App Control status" card of the dashboard. */
    private static long[] card() {
        Properties props = new Properties();
        props.put("isResourceDashboard", false);
        props.put("isCardFilterApplied", false);
        // The producer's JSON array has one object per card entry, read back here in order by its
        // "count" value.
        JSONArray card = new JSONArray(new AppCtrlCountDataProducerImpl().getCountDataArray("app_ctrl_status_multi_count", props).toJSONString());
        return IntStream.range(0, card.length()).mapToLong(i -> card.getJSONObject(i).getLong("count")).toArray();
    }

    @Test
    @Order(3)
    void j60MigrationMovesLegacyRulesAndDropsTheRuleOfAnInvalidExecutable() throws Exception {
        long group = id(), vendorRule = id(), exeRule = id(), invalidRule = id();
        exec("INSERT INTO ApplicationGroupDetails (APP_GROUP_ID, GROUP_NAME, GROUP_TYPE, GROUP_CATEGORY, PLATFORM_ID, CUSTOMER_ID) VALUES (?, 'Legacy allow list', 0, 0, 1, 1)", group);
        exec("INSERT INTO VendorRepo (VENDOR_ID, VENDOR_NAME, IS_VERIFIED) VALUES (901, 'Legacy Vendor', 1)");
        exec("INSERT INTO ProductDetailsRepo (PRODUCT_DETAILS_ID, PRODUCT_NAME, VENDOR_ID) VALUES (911, 'Legacy Product', 901)");
        exec("INSERT INTO FileHashRepo (FILE_HASH_ID, SHA256_HASH, FILE_NAME) VALUES (931, ?, 'legacy.exe')", "1".repeat(64));
        // Executable 922 has no product, vendor or hash; its rule is the one the cleanup drops.
        exec("INSERT INTO ExecutableMasterList (EXECUTABLE_ID, FILE_NAME, FILE_DESCRIPTION, COMPANY_NAME, PRODUCT_DETAILS_ID, FILE_HASH_ID) VALUES"
                + " (921, 'legacy.exe', 'Legacy', 'Legacy Vendor', 911, 931), (922, 'orphan.exe', 'Orphan', NULL, NULL, NULL)");
        exec("INSERT INTO MasterApplicationRules (APP_RULE_ID, APP_RULE_TYPE, CUSTOMER_ID) VALUES (?, 1, 1), (?, 3, 1), (?, 3, 1)", vendorRule, exeRule, invalidRule);
        exec("INSERT INTO ApplicationGroupToRulesRel (APP_GROUP_ID, APP_RULE_ID) VALUES (?, ?), (?, ?), (?, ?)", group, vendorRule, group, exeRule, group, invalidRule);
        exec("INSERT INTO VendorRules (APP_RULE_ID, VENDOR_ID) VALUES (?, 901)", vendorRule);
        exec("INSERT INTO ExecutableRuleList (APP_RULE_ID, EXECUTABLE_ID) VALUES (?, 921), (?, 922)", exeRule, invalidRule);
        // MERGE upserts the three parameters that ask for a migration with invalid-executable
        // cleanup and mark it as not yet done.
        exec("MERGE INTO AppCtrlParams (PARAM_NAME, PARAM_VALUE) KEY (PARAM_NAME) VALUES ('AcpDataMigration', '1'), ('invalidExeCleanUp', 'true'),"
                + " ('isAppCtrlMigrationCompleted', 'false')");

        new AppCtrlDataMigration().executeTask(new Properties());

        // Only the vendor rule and the valid executable rule reach the new group-to-rule table.
        assertEquals(vendorRule + "," + exeRule, text("SELECT APP_RULE_ID FROM ACPApplicationGroupToRulesRel WHERE APP_GROUP_ID = ? ORDER BY 1", group));
        // The invalid rule, its executable link and the orphan executable are all deleted.
        assertEquals("0|0|0", text("SELECT (SELECT COUNT(*) FROM MasterApplicationRules WHERE APP_RULE_ID = ?), (SELECT COUNT(*) FROM ExecutableRuleList"
                + " WHERE APP_RULE_ID = ?), (SELECT COUNT(*) FROM ExecutableMasterList WHERE EXECUTABLE_ID = 922)", invalidRule, invalidRule));
        // The legacy vendor row is carried over into ACPVendorDetails and linked to the same rule
        // id.
        assertEquals("Legacy Vendor", text("SELECT v.VENDOR_NAME FROM ACPVendorRules r JOIN ACPVendorDetails v ON v.VENDOR_ID = r.VENDOR_ID WHERE r.APP_RULE_ID = ?", vendorRule));
        assertEquals("legacy.exe", text("SELECT e.FILE_NAME FROM ACPExecutableRuleList r JOIN ACPExeProductVendorRel x ON x.EXE_PRODUCT_VENDOR_ID = r.EXE_PRODUCT_VENDOR_ID"
                + " JOIN ACPExecutableDetails e ON e.EXECUTABLE_ID = x.EXECUTABLE_ID WHERE r.APP_RULE_ID = ?", exeRule));
        // Of the three parameters, only the completion flag remains, now set to 1.
        assertEquals("isAppCtrlMigrationCompleted|1", text("SELECT PARAM_NAME, PARAM_VALUE FROM AppCtrlParams WHERE PARAM_NAME IN"
                + " ('AcpDataMigration', 'invalidExeCleanUp', 'isAppCtrlMigrationCompleted')"));

        // a legacy link to a deleted app group fails its step: the migration stays pending, and runs again once the link is gone
        long orphanRule = id();
        exec("INSERT INTO MasterApplicationRules (APP_RULE_ID, APP_RULE_TYPE, CUSTOMER_ID) VALUES (?, 1, 1)", orphanRule);
        // The link points at a group id that has no ApplicationGroupDetails row.
        exec("INSERT INTO ApplicationGroupToRulesRel (APP_GROUP_ID, APP_RULE_ID) VALUES (?, ?)", id(), orphanRule);
        exec("MERGE INTO AppCtrlParams (PARAM_NAME, PARAM_VALUE) KEY (PARAM_NAME) VALUES ('AcpDataMigration', '1'), ('isAppCtrlMigrationCompleted', 'false')");
        new AppCtrlDataMigration().executeTask(new Properties());
        String state = "SELECT PARAM_NAME, PARAM_VALUE FROM AppCtrlParams WHERE PARAM_NAME IN ('AcpDataMigration', 'agrulesrelpopulated', 'isAppCtrlMigrationCompleted') ORDER BY 1";
        // After the failed step, AcpDataMigration stays at 1, the completion flag stays false and
        // no agrulesrelpopulated parameter is present.
        assertEquals("AcpDataMigration|1,isAppCtrlMigrationCompleted|false", text(state));
        exec("DELETE FROM ApplicationGroupToRulesRel WHERE APP_RULE_ID = ?", orphanRule);
        exec("DELETE FROM MasterApplicationRules WHERE APP_RULE_ID = ?", orphanRule);
        new AppCtrlDataMigration().executeTask(new Properties());
        // Once the broken link is removed, the same task runs through and sets the completion flag
        // to 1.
        assertEquals("isAppCtrlMigrationCompleted|1", text(state));
    }

    @Test
    @Order(4)
    void j61EnablingTheAddOnForACustomerSetsItsFlagAndPlaceholdersAndDisablingPutsItBack() throws Exception {
        AppCtrlAddonHandler addon = new AppCtrlAddonHandler();
        String flag = "SELECT PARAM_VALUE FROM CustomerParams WHERE CUSTOMER_ID = 1 AND PARAM_NAME = 'ACP_ADDON_ENABLED'";
        // A second customer, so the post-handling below can be checked for a customer other than
        // the one being enabled.
        exec("INSERT INTO CustomerInfo (CUSTOMER_ID, CUSTOMER_NAME) VALUES (2, 'Second customer')");
        try {
            // Status 1 for customer 1 sets the ACP_ADDON_ENABLED parameter to "true", and
            // CustomerInfoUtil reports the add-on as enabled.
            assertTrue(addon.addOnPreHandlingForCustomer(1, new JSONObject().put("customer_id", 1)));
            assertEquals("true|true", text(flag) + "|" + CustomerInfoUtil.isACPAddonEnabled());
            addon.addOnPostHandlingForCustomer(1, new JSONObject().put("customer_id", 2));
            // Post-handling for customer 2 adds an 'unknown-acp' file-hash row for each of
            // platforms 1 and 2.
            assertEquals("1,2", text("SELECT PLATFORM_ID FROM ACPFileHashDetails WHERE FILE_NAME = 'unknown-acp' AND CUSTOMER_ID = 2 ORDER BY 1"));
        } finally {
            // Status 0 in finally switches the add-on off again even if an assertion above fails,
            // keeping the gate closed for later tests.
            assertTrue(addon.addOnPreHandlingForCustomer(0, new JSONObject().put("customer_id", 1)));
        }
        assertEquals("false|false", text(flag) + "|" + CustomerInfoUtil.isACPAddonEnabled());
        // customer_id -1 still returns true but changes neither the parameter nor the enabled
        // state.
        assertTrue(addon.addOnPreHandlingForCustomer(1, new JSONObject().put("customer_id", -1)));
        assertEquals("false|false", text(flag) + "|" + CustomerInfoUtil.isACPAddonEnabled());
    }

    @Test
    @Order(5)
    void j62EnablingTheAddOnForTheSetupSwitchesTheCleanupScheduleOnAndDisablingOff() throws Exception {
        AppCtrlAddonHandler addon = new AppCtrlAddonHandler();
        // The schedule starts off, which the finally block below restores.
        assertEquals("false", text(CLEANUP_ENABLED));
        try {
            addon.addOnPostHandlingForSetup(new JSONObject().put("status", 1));
            assertEquals("true", text(CLEANUP_ENABLED));
            // Status 7 leaves the schedule on.
            addon.addOnPostHandlingForSetup(new JSONObject().put("status", 7));
            assertEquals("true", text(CLEANUP_ENABLED));
        } finally {
            // Status 0 switches it off in finally, whatever the assertions above did.
            addon.addOnPostHandlingForSetup(new JSONObject().put("status", 0));
        }
        assertEquals("false", text(CLEANUP_ENABLED));
    }

    @Test
    @Order(6)
    void j64ModifiedComputersStopAtTheGateOfTheFreeEdition() throws Exception {
        long cg = customGroup();
        long pc = computer(cg, 1);
        long policy = deploy(cg, allow);
        List<String> logged = new ArrayList<>();
        Thread caller = Thread.currentThread();
        // Keeps only records from the test's own thread, so logs from the host's background
        // processors do not count.
        Handler handler = new StreamHandler() {
            @Override
            public synchronized void publish(LogRecord record) {
                if (Thread.currentThread() == caller) {
                    logged.add(record.getMessage());
                }
            }
        };
        Logger logger = Logger.getLogger("AppCtrlLogger");
        logger.addHandler(handler);
        try {
            new AppCtrlAddonHandler().computersModified(new Long[]{pc});
        } finally {
            logger.removeHandler(handler);
        }
        // With the add-on gate closed, computersModified logs nothing on this thread.
        assertEquals(List.of(), logged);
        // The deployed policy's collection is still there: handing the modified computer to the
        // module left it alone.
        assertEquals("1", text("SELECT COUNT(*) FROM Collection WHERE COLLECTION_ID = (" + COLLECTION + ")", policy));
    }

    @Test
    @Order(7)
    void j65DescribesTheAddOnAndTheServerInfo() throws Exception {
        AppCtrlAddonHandler addon = new AppCtrlAddonHandler();
        // The roles are joined in the order the handler returns them, and 64000 is the licensed
        // count it reports.
        assertEquals("APPCTRL|AppCtrl_Write,AppCtrl_Read,AppCtrl_Admin|64000", addon.getAddonApplicationName() + "|"
                + String.join(",", addon.getListOfApplicationRolesToBeHandled()) + "|" + addon.getLicensedResourceCountForAddon());
        // Applicability is true for ids with no rows behind them, and an empty status update
        // returns true.
        assertTrue(addon.isResourceApplicableForAddon(id()) && addon.isGroupApplicableForAddon(id()) && addon.addOnStatusUpdated(1, new JSONObject()));
        assertEquals("application-control/help", new AppCtrlInternalController().getServerInfo().getProperty("help.url"));
    }

    @Test
    @Order(8)
    void j82InternalApiDeletesAPolicyWithItsCollectionAndFile() throws Exception {
        long cg = customGroup();
        computer(cg, 1);
        long policy = deploy(cg, allow);
        long collection = (Long) TestDb.rows(COLLECTION, policy).get(0).get(0);
        // Deploying writes the policy's JSON file under the host's client data.
        assertTrue(host.clientData("appcontrol/policies/" + policy + ".json").exists());

        // Settling after the delete lets its queued steps finish before the counts are taken.
        assertTrue(new AppCtrlInternalController().deleteAppCtrlPolicy(new ArrayList<>(List.of(policy)), TestDb.CUSTOMER, "AppGroup"));
        TestHost.settle();
        // The policy row, its app-group links and its collection are all gone.
        assertEquals("0|0|0", text("SELECT (SELECT COUNT(*) FROM Policy WHERE POLICY_ID = ?), (SELECT COUNT(*) FROM ApplicationPolicyToGroupRel"
                + " WHERE APP_POLICY_ID = ?), (SELECT COUNT(*) FROM Collection WHERE COLLECTION_ID = ?)", policy, policy, collection));
        assertFalse(host.clientData("appcontrol/policies/" + policy + ".json").exists());
        // A null list of policies is refused with false.
        assertFalse(new AppCtrlInternalController().deleteAppCtrlPolicy(null, TestDb.CUSTOMER, "AppGroup"));
    }

    @Test
    @Order(9)
    void j83InternalApiWritesTheAgentMetadataOfACustomGroupCollection() throws Exception {
        long cg = customGroup();
        computer(cg, 1);
        long collection = (Long) TestDb.rows(COLLECTION, deploy(cg, allow)).get(0).get(0);
        File domain = host.clientData("domain-data/CORP");
        try (var files = Files.walk(domain.toPath())) {
            // Reverse path order deletes children before their directories, so the whole domain
            // folder goes; the test then knows any file found was written by this call.
            files.sorted((a, b) -> b.compareTo(a)).map(Path::toFile).forEach(File::delete);
        }
        HashMap<String, List<Long>> domains = new HashMap<>(Map.of("CORP", List.of(cg)));
        AppCtrlInternalController api = new AppCtrlInternalController();
        // With 1 as the last argument nothing is written, and the domain folder stays absent.
        api.generateACMetaData(TestDb.CUSTOMER, collection, 1, domains, 1, 2, 1, 2000, 1);
        assertFalse(domain.exists());

        // With 101 the call writes both files for the domain.
        api.generateACMetaData(TestDb.CUSTOMER, collection, 1, domains, 1, 2, 1, 2000, 101);
        // meta-data.json holds a single key, ACMComputerMetaData.
        assertEquals(List.of("ACMComputerMetaData"), new ArrayList<>(new JSONObject(Files.readString(new File(domain, "meta-data.json").toPath())).keySet()));
        // The XML names the collection that was deployed to the custom group.
        assertTrue(Files.readString(new File(domain, "acm-computer-meta-data.xml").toPath()).contains("COLLECTION_ID=\"" + collection + "\""));
    }

    @Test
    @Order(10)
    void j84LicenceSwitchTurnsTheCleanupScheduleOnAndOff() throws Exception {
        AppCtrlInternalController api = new AppCtrlInternalController();
        AppCtrlLicenseUtil licence = new AppCtrlLicenseUtil();
        // The licence switch reads its property files from conf under the host's home, which is
        // created if missing.
        Path conf = Files.createDirectories(host.home.toPath().resolve("conf"));
        try {
            // The controller switches the schedule directly.
            api.changeAppCtrlSchedulerState(true);
            assertEquals("true", text(CLEANUP_ENABLED));
            api.changeAppCtrlSchedulerState(false);
            assertEquals("false", text(CLEANUP_ENABLED));

            // Without the Scheduletasks properties file in conf, the licence switch leaves the
            // schedule off.
            licence.changeSchedulerStatusForACP(true);
            assertEquals("false", text(CLEANUP_ENABLED));
            // With the Scheduletasks properties file present, switching on takes effect.
            Files.copy(Path.of("server/conf/acp_Unused_Scheduletasks.properties"), conf.resolve("acp_Unused_Scheduletasks.properties"));
            licence.changeSchedulerStatusForACP(true);
            assertEquals("true", text(CLEANUP_ENABLED));
            Files.copy(Path.of("server/conf/acp_Unused_Schedules.properties"), conf.resolve("acp_Unused_Schedules.properties"));
            // With the Schedules properties file also present, switching off takes effect.
            licence.changeSchedulerStatusForACP(false);
            assertEquals("false", text(CLEANUP_ENABLED));
        } finally {
            // Always leaves the schedule off for later tests.
            api.changeAppCtrlSchedulerState(false);
        }
    }

    @Test
    @Order(11)
    void j86FilterValuesListTheRuleTypesAndTheCustomGroupsWithAPolicy() throws Exception {
        // Only alpha and beta get a policy; gamma must not be listed.
        long alpha = customGroup(id(), "J86 Alpha", 1), beta = customGroup(id(), "J86 Beta", 1), gamma = customGroup(id(), "J86 Gamma", 1);
        deploy(beta, allow);
        // beta is deployed first, yet the filter lists alpha before beta.
        deploy(alpha, allow);
        AppCtrlLiteFilterFetchValueImpl filters = new AppCtrlLiteFilterFetchValueImpl();
        DCUser admin = new DCUser(TestDb.ADMIN, TestDb.ADMIN, "admin");
        MultivaluedHashMap<String, Object> params = new MultivaluedHashMap<>();
        params.add("customerID", TestDb.CUSTOMER);

        String groups = values(fields(filters.fetchValuesForFilter("associatedCGFilter", admin, params)));
        assertTrue(groups.contains(alpha + "=J86 Alpha," + beta + "=J86 Beta") && !groups.contains("J86 Gamma") && !groups.contains(String.valueOf(gamma)), groups);
        // Rule types are listed with their ids, which skip 6 and 7.
        assertEquals("1=Vendor,2=Product,3=Executable,4=File Hash,5=Approved Folder,8=Custom Rule,9=Store App",
                values(fields(filters.fetchValuesForFilter("ruleTypeFilter", admin, params))));
        // An unknown filter name still returns a bean, with an empty values list.
        assertEquals("", values(fields(filters.fetchValuesForFilter("noSuchFilter", admin, params))));
    }

    /** The values of a filter: value=label, in order. */
    private static String values(JSONObject filter) {
        JSONArray values = filter.getJSONArray("values");
        // Joins entries as "value=label" in their given order, e.g. "1=Vendor,2=Product".
        return IntStream.range(0, values.length()).mapToObj(values::getJSONObject).map(v -> v.get("value") + "=" + v.get("label"))
                .collect(Collectors.joining(","));
    }

    @Test
    @Order(12)
    void j87InstallFailureMessageShowsOnlyForAFailedProvisioningOfTheApplicationAgent() throws Exception {
        AppCtrlMessageHandler handler = new AppCtrlMessageHandler();
        Row failed = message("ACP_ADDON_COMPONENT_INSTALLATION_FAILED", "{0} component installation failed", "acp.addon.install.failed {0}");
        Row other = message("SOME_OTHER_MESSAGE", "title", "content");
        ArrayList<Long> customers = new ArrayList<>(List.of(TestDb.CUSTOMER));
        MultivaluedHashMap<String, String> attrs = new MultivaluedHashMap<>();

        // With no provisioning-status parameter stored, the message is hidden (null).
        assertNull(handler.modifyMessageContent(failed, TestDb.ADMIN, customers, attrs));
        // Status 412 for the parameter makes the message show.
        exec("INSERT INTO UESParameter (PARAM_NAME, PARAM_VALUE) VALUES ('meagent_prov_status_1', '412')");
        Map shown = handler.modifyMessageContent(failed, TestDb.ADMIN, customers, attrs);
        // {0} is filled with ApplicationControl in both the title and the content.
        assertEquals("ApplicationControl component installation failed|acp.addon.install.failed ApplicationControl", shown.get("title") + "|" + shown.get("content"));
        // The handler checks the current user's role, so the role-less technician is made current
        // and reset in finally.
        ApiFactoryProvider.setCurrentUserID(NO_ROLE);
        try {
            assertNull(handler.modifyMessageContent(failed, NO_ROLE, customers, attrs));
        } finally {
            ApiFactoryProvider.setCurrentUserID(null);
        }
        // Status 200 hides the message again.
        exec("UPDATE UESParameter SET PARAM_VALUE = '200' WHERE PARAM_NAME = 'meagent_prov_status_1'");
        assertNull(handler.modifyMessageContent(failed, TestDb.ADMIN, customers, attrs));
        Map passed = handler.modifyMessageContent(other, TestDb.ADMIN, customers, attrs);
        // Any other message comes back with its title and content unchanged.
        assertEquals("title|content", passed.get("title") + "|" + passed.get("content"));
    }

    /** A row of the host's Message table as the message framework hands it over. */
    private static Row message(String name, String title, String content) {
        // Only the three columns the handler reads are set.
        Row row = new Row("Message");
        row.set("MSG_NAME", name);
        row.set("MSG_TITLE", title);
        row.set("MSG_CONTENT", content);
        return row;
    }

    @Test
    @Order(13)
    void j88MailSettingsReadAndBuildTheRequestMailIdsForAdministratorsOnly() throws Exception {
        // Type 2 holds the requested-apps addresses; the type 1 row must not appear in them.
        exec("INSERT INTO ConfiguredEmail (CUSTOMER_ID, EMAIL_TYPE, EMAIL_IDS) VALUES (1, 2, 'sec@corp.test,it@corp.test'), (1, 1, 'other@corp.test')");
        AppCtrlAlertSettingsDataProvider provider = new AppCtrlAlertSettingsDataProvider();
        // The comma-separated EMAIL_IDS comes back as a list in stored order.
        assertEquals(List.of("sec@corp.test", "it@corp.test"), provider.getMailSettingsData(TestDb.ADMIN, TestDb.CUSTOMER).getRequestedapps().getMailIds());
        assertEquals(401, assertThrows(DCAPIException.class, () -> provider.getMailSettingsData(NO_ROLE, TestDb.CUSTOMER)).getHttpStatus());

        JSONObject built = fields(provider.constructMailSettingsData(mailIds("a@corp.test", "b@corp.test"), TestDb.ADMIN).get(0));
        // A built entry carries typeId 2 with fixed subject and template keys.
        assertEquals("[\"a@corp.test\",\"b@corp.test\"]|2|acp.request.mail.setting.subject|acp.request.mail.setting.template",
                built.get("mailIds") + "|" + built.get("typeId") + "|" + built.get("mailSub") + "|" + built.get("mailTemplate"));
        // A blank address makes the whole request fail with 400.
        assertEquals(400, assertThrows(DCAPIException.class, () -> provider.constructMailSettingsData(mailIds("a@corp.test", " "), TestDb.ADMIN)).getHttpStatus());
        // A technician without a role gets 401 both when reading and when building.
        assertEquals(401, assertThrows(DCAPIException.class, () -> provider.constructMailSettingsData(mailIds("a@corp.test"), NO_ROLE)).getHttpStatus());
    }

    private static AlertSettingsBean mailIds(String... ids) {
        MailIdsBean mails = new MailIdsBean();
        mails.setMailIds(List.of(ids));
        AlertSettingsBean settings = new AlertSettingsBean();
        settings.setRequestedapps(mails);
        return settings;
    }

    @Test
    @Order(14)
    void j89CustomGroupUsageCountsTheAppGroupsOfItsPolicy() throws Exception {
        long used = customGroup(), unused = customGroup();
        // A second app group, named as blocked, holding only the executable rule.
        long block = host.appGroup("Initech blocked " + used, 1, 1, "[{appRuleType:3,verifiedAppRepoIDs:[" + exe + "]}]");
        deploy(used, allow, block);
        ACPCGDeploymentService service = new ACPCGDeploymentService();
        JSONObject usage = fields(service.getCGUsageInModuleDetails(used));
        // Deploying two app groups gives a count of 2, shown as "(2)" after the product name.
        assertEquals("2|common.productName.ACP (2)|ACPPolicySummary", usage.get("count") + "|" + usage.get("displayName") + "|" + usage.get("viewName"));
        JSONObject none = fields(service.getCGUsageInModuleDetails(unused));
        // A group without a policy counts 0, and the name has no suffix.
        assertEquals("0|common.productName.ACP", none.get("count") + "|" + none.get("displayName"));
        ApiFactoryProvider.setCurrentUserID(NO_ROLE);
        try {
            // Without a role the service returns null.
            assertNull(service.getCGUsageInModuleDetails(used));
        } finally {
            ApiFactoryProvider.setCurrentUserID(null);
        }
    }

    @Test
    @Order(15)
    void j90QueryProviderKeepsTheSecurityManagedComputersOfTheAskedPlatforms() throws Exception {
        long windows = computer(id(), null, 1), mac = computer(id(), null, 2), linux = computer(id(), null, 3), unsecured = computer(id(), null, 1);
        // Removing the SecurityManagedResource row takes unsecured out of what the provider keeps.
        exec("DELETE FROM SecurityManagedResource WHERE RESOURCE_ID = ?", unsecured);
        AppCtrlSpecificQueryProvider provider = new AppCtrlSpecificQueryProvider();
        // Platform 1 keeps only the Windows computer. A null platform keeps Windows and Mac, while
        // the platform-3 computer and the unsecured one are left out in both cases.
        Object[][] cases = {{1, List.of(windows)}, {null, List.of(windows, mac)}};
        for (Object[] c : cases) {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
            query.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
            // Limits the base query to the four new computers, so rows from earlier tests cannot
            // appear.
            query.setCriteria(new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), new Long[]{windows, mac, linux, unsecured}, QueryConstants.IN));
            List<Long> found = new ArrayList<>();
            Iterator rows = DataAccess.get(provider.getResourceQuery(query, (Integer) c[0])).getRows("ManagedComputer");
            rows.forEachRemaining(r -> found.add((Long) ((Row) r).get("RESOURCE_ID")));
            // Sorted because the row order of DataAccess.get is not fixed; the ids are then
            // compared as lists.
            found.sort(null);
            assertEquals(c[1], found, "platform " + c[0]);
        }
        SelectQuery resources = new SelectQueryImpl(Table.getTable("Resource"));
        // A query on Resource instead of ManagedComputer comes back still holding only its
        // Resource table.
        assertEquals(List.of(Table.getTable("Resource")), provider.getResourceQuery(resources, 1).getTableList());
    }

    @Test
    @Order(16)
    void j91PrePopulatorStampsTheCustomerOnAFileHashRowWithout() throws Exception {
        long blank = id(), stamped = id();
        // One row without a customer and one already stamped with customer 7.
        exec("INSERT INTO ACPFileHashDetails (FILE_HASH_ID, SHA256_HASH, FILE_NAME, PLATFORM_ID, CUSTOMER_ID) VALUES (?, ?, 'MacApp1', 2, NULL), (?, ?, 'MacApp2', 2, 7)",
                blank, "mac-" + blank, stamped, "mac-" + stamped);
        for (long hash : new long[]{blank, stamped}) {
            // Each row is loaded on its own and handed to the populator, as the host does before a
            // write.
            new MacCustomerIDPrePopulator().populate(DataAccess.get("ACPFileHashDetails",
                    new Criteria(Column.getColumn("ACPFileHashDetails", "FILE_HASH_ID"), hash, QueryConstants.EQUAL)));
        }
        // An empty data object is accepted without error.
        new MacCustomerIDPrePopulator().populate(new WritableDataObject());
        // The null customer becomes 1, and the existing 7 is kept.
        assertEquals(blank + "|1," + stamped + "|7", text("SELECT FILE_HASH_ID, CUSTOMER_ID FROM ACPFileHashDetails WHERE FILE_HASH_ID IN (?, ?) ORDER BY 1", blank, stamped));
    }

    @Test
    @Order(17)
    void j92TrackerQueriesCountAppGroupsAndRulesByTypeAndCategory() throws Exception {
        ACPMETrackerSQUtil tracker = new ACPMETrackerSQUtil();
        // Three app-group counts and three rule counts, each reading its value under the alias
        // CNT.
        List<SelectQuery> queries = List.of(tracker.getAppGroupCountSQ(0, 0, false, "CNT"), tracker.getAppGroupCountSQ(0, 0, true, "CNT"),
                tracker.getAppGroupCountSQ(1, null, false, "CNT"), tracker.getAppRulesCountSQ(0, 0, "ACPVendorRules", "CNT"),
                tracker.getAppRulesCountSQ(null, null, "ACPExecutableRuleList", "CNT"), tracker.getAppRulesCountSQ(1, 0, "StoreAppRuleList", "CNT"));
        long[] before = counts(queries);
        long cg = customGroup();
        long allowed = host.appGroup("Tracked allow", 0, 1, "[{appRuleType:1,verifiedAppRepoIDs:[" + vendor + "]},{appRuleType:3,verifiedAppRepoIDs:[" + exe + "]}]");
        host.appGroup("Tracked allow 2", 0, 1, "[{appRuleType:1,verifiedAppRepoIDs:[" + vendor + "]}]");
        host.appGroup("Tracked block", 1, 1, "[{appRuleType:3,verifiedAppRepoIDs:[" + exe + "]}]");
        deploy(cg, allowed);
        long[] after = counts(queries);
        // The first count rises by 2 for the two new groups of type 0, while the same call with
        // true rises by 1, matching the one allow group deployed. The type-1 count rises by 1.
        // Vendor and executable rules rise by 2 each, and store-app rules stay unchanged.
        assertArrayEquals(new long[]{2, 1, 1, 2, 2, 0}, IntStream.range(0, after.length).mapToLong(i -> after[i] - before[i]).toArray());
    }

    /** Each query's count, read by its alias as the tracker reads it. */
    private static long[] counts(List<SelectQuery> queries) throws Exception {
        long[] counts = new long[queries.size()];
        for (int i = 0; i < counts.length; i++) {
            try (Connection conn = RelationalAPI.getInstance().getConnection(); DataSet ds = RelationalAPI.getInstance().executeQuery(queries.get(i), conn)) {
                // A query that returns no row counts as 0.
                counts[i] = ds.next() ? ((Number) ds.getValue("CNT")).longValue() : 0;
            }
        }
        return counts;
    }

    @Test
    @Order(18)
    void j63DependentAddOnRemovalTrashesTheCustomersAppGroupAndDiscoveryPolicies() throws Exception {
        long cg = customGroup();
        computer(cg, 1);
        long policy = deploy(cg, allow);
        // A discovery exclusion for the group adds a discovery policy next to the app-group
        // policy.
        assertEquals(200, host.call("POST", "/appctrl/discovery/exclusionconf", "{\"type\":1,\"customGroupIds\":[" + cg + "],\"localAdminUsers\":[]}",
                "application/localadminusers.v1+json").code);
        TestHost.settle();
        String policies = "SELECT POLICY_TYPE, COUNT(*) FROM Policy p JOIN PolicyToCustomerRel c ON c.POLICY_ID = p.POLICY_ID WHERE c.CUSTOMER_ID = 1"
                + " GROUP BY POLICY_TYPE ORDER BY POLICY_TYPE";
        String all = text(policies);
        AppCtrlAddonHandler addon = new AppCtrlAddonHandler();
        // Without a customer_id the call returns false.
        assertFalse(addon.dependentAddOnPreHandling(1, new JSONObject().put("trashPolicies", true)));
        assertTrue(addon.dependentAddOnPreHandling(0, new JSONObject().put("customer_id", 1).put("trashPolicies", true)));
        assertTrue(addon.dependentAddOnPreHandling(1, new JSONObject().put("customer_id", 1)));
        assertEquals(all, text(policies));

        // Status 1 with both customer_id and trashPolicies trashes the customer's policies.
        assertTrue(addon.dependentAddOnPreHandling(1, new JSONObject().put("customer_id", 1).put("trashPolicies", true)));
        TestHost.settle();
        // Only the customer's ACPTemporaryAccess policies are left.
        assertEquals("ACPTemporaryAccess|2", text(policies), "before: " + all);
        // Trashing also removes the app-group policy's client file.
        assertFalse(host.clientData("appcontrol/policies/" + policy + ".json").exists());
    }

    @Test
    @Order(19)
    void j81CollectionHandlerPassesOnAFailedStepToTheHost() {
        // The same config type that J83 passes to generateACMetaData.
        ConfigAPIFactory handler = DCApiFactoryProvider.getConfigAPIFactory(2000);
        ConfigCollection collection = new ConfigCollection();
        collection.platform = 1;
        collection.targetData = "{}";
        // Empty target data makes the props step fail with DCAPIException instead of returning
        // props.
        assertThrows(DCAPIException.class, () -> handler.constructSingleConfigProps(collection, "deploy", null));
        // props without the collection's configuration type
        assertThrows(RuntimeException.class, () -> handler.deployCollection(new Properties()));
        assertThrows(RuntimeException.class, () -> handler.persistAndDeployCollection(new Properties()));
        assertThrows(RuntimeException.class, () -> handler.persistAndDeployModifiedCollection(new Properties()));
    }
}
