/*
 * Boots the host server once on a free port, then checks what startup left behind: registered
 * controllers and listeners, database rows, cached ids, a written JSON file and a REST listing.
 * All tests share that one server and its database, so the order annotations matter. The last test
 * plants one-shot flags and a policy, then starts and stops a second server on the same database
 * to see them acted on. The column helper returns the first column of a query as strings for
 * comparison.
 */
package standin;

import com.adventnet.db.api.RelationalAPI;
import com.me.ems.framework.common.core.JerseyControllerLoader;
import com.me.smp.applicationcontrol.api.v1.controller.AppCtrlAPIController;
import com.me.smp.applicationcontrol.api.v1.controller.DiscoveryRemediationController;
import com.me.smp.applicationcontrol.core.listeners.appgroup.AppGroupHandler;
import com.me.smp.applicationcontrol.core.service.listenerimpl.AppCtrlAppGroupListenerImpl;
import com.me.smp.applicationcontrol.core.util.AppCtrlParamUtil;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.json.JSONArray;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The start as the host does it: first start, then a second start on the same database. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HostServerTest {
    /**
     * Relative to the server home; boot expects it there, so it is copied in from the project's
     * server folder first.
     */
    private static final String TEMPLATE = "conf/ApplicationControl/PrePopulation/windows-blocklist-storeapp-appgroup-template.xml";
    private static Server server;

    @BeforeAll
    static void firstStart() throws Exception {
        // Requires the server.home system property; without it Path.of gets null and the setup
        // fails.
        Path home = Path.of(System.getProperty("server.home"));
        Files.createDirectories(home.resolve(TEMPLATE).getParent());
        // REPLACE_EXISTING lets a rerun overwrite a copy left by an earlier run.
        Files.copy(Path.of("server", TEMPLATE), home.resolve(TEMPLATE), StandardCopyOption.REPLACE_EXISTING);
        // Port 0 lets Jetty pick a free port; the REST test reads the real one back from
        // server.getURI().
        server = HostServer.start(0);
    }

    @AfterAll
    static void stop() throws Exception {
        // Stops only the first server; the second one is stopped inside its own test.
        server.stop();
    }

    /** Subclass view of the module's shared listener list. */
    static class AppGroupListeners extends AppGroupHandler {
        /**
         * The list is read through a subclass, which is how this test class reaches that inherited
         * static field.
         */
        static List<?> registered() {
            return appGroupListenerList;
        }
    }

    @Test
    @Order(1)
    void j44BootPublishesControllersRegistersListenersAndCreatesTheCleanupScheduleDisabled() throws Exception {
        assertTrue(JerseyControllerLoader.getInstance().getControllerClasses().containsAll(
                List.of(AppCtrlAPIController.class, DiscoveryRemediationController.class)));
        assertTrue(AppGroupListeners.registered().stream().anyMatch(l -> l instanceof AppCtrlAppGroupListenerImpl));
        // Exactly one schedule row must exist, and its ENABLED value read as text must be "FALSE".
        assertEquals(List.of("FALSE"), column("SELECT ENABLED FROM Schedule WHERE SCHEDULE_NAME = ?", "EventFeedCleanupTask"));
    }

    @Test
    @Order(2)
    void j45StartupAddsTheUnknownPlaceholdersAndCachesTheirIds() throws Exception {
        List<String> vendorIds = column("SELECT VENDOR_ID FROM ACPVendorDetails WHERE VENDOR_NAME = ? ORDER BY PLATFORM_ID", "unknown-acp");
        assertEquals(2, vendorIds.size());
        // Raw map; its values go through String::valueOf because column returns the vendor ids as
        // strings.
        HashMap ids = new AppCtrlParamUtil().getUnknownAppIDsFromCache(null, 1L);
        assertTrue(ids.values().stream().map(String::valueOf).toList().containsAll(vendorIds));
    }

    @Test
    @Order(3)
    void j47FirstStartSeedsTheBlockListTemplateAndWritesItsJson() throws Exception {
        // Only the group name is bound; customer 1 and creator 2 are fixed in the SQL.
        List<String> groups = column("SELECT APP_GROUP_ID FROM ApplicationGroupDetails WHERE GROUP_NAME = ? AND CUSTOMER_ID = 1 AND CREATED_BY = 2", "Blocked Store Apps");
        assertEquals(1, groups.size());
        // COUNT(*) comes back through getString, so three linked store-app rules read as "3".
        assertEquals(List.of("3"), column("SELECT COUNT(*) FROM ACPApplicationGroupToRulesRel r JOIN StoreAppRuleList s ON s.APP_RULE_ID = r.APP_RULE_ID WHERE r.APP_GROUP_ID = ?", groups.get(0)));
        File json = new File(System.getProperty("server.home"), "client-data/1/appcontrol/appgroups/" + groups.get(0) + ".json");
        assertTrue(Files.readString(json.toPath()).contains("Epic Games Inc."));
    }

    @Test
    @Order(4)
    void j1ListsTheAppGroupsOverRest() throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getURI().getPort() + "/api/v1/appctrl/appgroups").openConnection();
        assertEquals(200, conn.getResponseCode());
        JSONArray groups = new JSONArray(new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        // JSONArray.toList turns each JSON object into a Map, hence the cast before reading
        // appGroupName.
        assertTrue(groups.toList().stream().anyMatch(g -> ((java.util.Map<?, ?>) g).get("appGroupName").equals("Blocked Store Apps")));
    }

    @Test
    @Order(5)
    void j46SecondStartActsOnTheOneShotFlagsAndDoesNotSeedAgain() throws Exception {
        File summaryQueue = new File(System.getProperty("server.home"), "client-data/dc-queue/acp-summary-listener-queue");
        // mkdirs returns false when the folder already exists, so this needs a server home without
        // it.
        assertTrue(summaryQueue.mkdirs());
        Long policyId;
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            // Asks for POLICY_ID as the generated key so the new id can be checked after the
            // restart.
            PreparedStatement ps = conn.prepareStatement("INSERT INTO Policy (POLICY_NAME, POLICY_TYPE) VALUES (?, ?)", new String[]{"POLICY_ID"});
            ps.setString(1, "to be trashed");
            ps.setString(2, "AppGroup");
            ps.executeUpdate();
            ResultSet keys = ps.getGeneratedKeys();
            keys.next();
            policyId = keys.getLong(1);
            update(conn, "INSERT INTO PolicyToCustomerRel (POLICY_ID, CUSTOMER_ID) VALUES (?, 1)", policyId);
            for (String flag : new String[]{"trashACPPolicies", "removeSummaryQueueFolder", "regenerateGlobalSettings"}) {
                // H2 MERGE with KEY upserts, so each flag ends up 'true' whether or not its row
                // already existed.
                update(conn, "MERGE INTO AppCtrlParams (PARAM_NAME, PARAM_VALUE) KEY (PARAM_NAME) VALUES (?, 'true')", flag);
            }
        }
        // Stopped at once, because the assertions only look at what this second startup did to the
        // database and disk.
        Server second = HostServer.start(0);
        second.stop();
        assertEquals(List.of(), column("SELECT POLICY_ID FROM Policy WHERE POLICY_ID = ?", policyId));
        assertFalse(summaryQueue.exists());
        for (String flag : new String[]{"trashACPPolicies", "removeSummaryQueueFolder", "regenerateGlobalSettings"}) {
            assertNull(AppCtrlParamUtil.getAppCtrlParameterFromDB(flag), flag);
        }
        // A count of one shows the second start did not seed the template again.
        assertEquals(List.of("1"), column("SELECT COUNT(*) FROM ApplicationGroupDetails WHERE GROUP_NAME = ?", "Blocked Store Apps"));
    }

    /**
     * Binds one parameter and closes the statement; the connection stays with the caller.
     */
    private static void update(Connection conn, String sql, Object value) throws Exception {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setObject(1, value);
            ps.executeUpdate();
        }
    }

    /**
     * Opens and closes its own connection per call; a query with no rows gives an empty list.
     */
    private static List<String> column(String sql, Object value) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setObject(1, value);
            ResultSet rs = ps.executeQuery();
            List<String> values = new java.util.ArrayList<>();
            while (rs.next()) {
                values.add(rs.getString(1));
            }
            return values;
        }
    }
}
