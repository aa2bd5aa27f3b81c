/*
 * Exercises the module's REST endpoints for temporary access and for local-administrator discovery
 * and remediation against one TestHost started for the whole class, checking each answer and the
 * rows and client files it leaves behind. The tests run in @Order sequence and share static state.
 * start seeds two custom groups, computers 401-408, admin accounts and two verified executables.
 * The temporary access policy created in j24 (taPolicy) is read by j23 and deleted by j25. The
 * remediation configuration that j28 saves and switches to manual is read by j27 and deployed by
 * j29. Checks of written data follow TestHost.settle(), and the expected strings show TestDb.text
 * joining columns with "|" and rows with ",".
 */
package com.me.smp.applicationcontrol.api.v1.controller;

import com.me.smp.applicationcontrol.TestDb;
import com.me.smp.applicationcontrol.TestHost;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.me.smp.applicationcontrol.TestDb.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** J22-J29 over HTTP: temporary access to one computer, then local administrators and their remediation. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TemporaryAccessAndDiscoveryJobsTest {
    /**
     * Content types passed as the last argument of host.call; each endpoint below is called with
     * its own one.
     */
    private static final String ADD_TA = "application/addTemporaryAccessPolicy.v1+json";
    private static final String UPDATE_TA = "application/updateTemporaryAccessPolicy.v1+json";
    private static final String DR_CONF = "application/localadminusers.v1+json";
    private static final String REMEDIATE = "application/deployremediation.v1+json";
    /**
     * App groups of category 3 linked to a policy, filtered by GROUP_TYPE; j24 reads type 0 after
     * the allow settings name globex.exe and type 2 after the elevate settings name acmetool.exe.
     */
    private static final String TA_GROUPS = "SELECT g.APP_GROUP_ID FROM ApplicationPolicyToGroupRel r JOIN ApplicationGroupDetails g"
            + " ON g.APP_GROUP_ID = r.APP_GROUP_ID WHERE r.APP_POLICY_ID = ? AND g.GROUP_CATEGORY = 3 AND g.GROUP_TYPE = ?";
    /**
     * Follows each policy of the given type through its config data, collection and filter to the
     * custom group it targets; ordering by group makes the (group, policy) rows comparable as
     * lists across tests.
     */
    private static final String DR_POLICIES = "SELECT g.GROUP_RESOURCE_ID, p.POLICY_ID FROM Policy p JOIN CFGDataToPolicy d ON d.POLICY_ID = p.POLICY_ID"
            + " JOIN CfgDataToCollection c ON c.CONFIG_DATA_ID = d.CONFIG_DATA_ID JOIN FilterToCollection f ON f.COLLECTION_ID = c.COLLECTION_ID"
            + " JOIN FilterToCustomGroupRel g ON g.FILTER_ID = f.FILTER_ID WHERE p.POLICY_TYPE = ? ORDER BY g.GROUP_RESOURCE_ID";
    /**
     * Only 401, 402 and 404 get mapping rows in start, so the result reads like
     * "401|0,402|0,404|1".
     */
    private static final String STATUSES = "SELECT RESOURCE_ID, REMEDIATION_STATUS FROM ACPAdminUserComputerMappingRel ORDER BY RESOURCE_ID";
    private static TestHost host;
    private static long acmeExe;
    private static long globexExe;
    /**
     * Set by j24 (Order 2) and read by j23 (Order 3) and j25 (Order 4), so those tests depend on
     * the method order.
     */
    private static long taPolicy;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start();
        TestDb.customGroup(301, "CG 301", 1);
        TestDb.customGroup(302, "CG 302", 1);
        // managed Windows computers 401-407 (401-403 in CG 301, 404-405 in CG 302) and a Mac, 408
        for (long pc = 401; pc <= 408; pc++) {
            // 401-403 join CG 301, 404-405 join CG 302, 406-408 join none, and 408 gets 2 as its
            // last argument. Boxing both constants keeps the nested conditional a reference
            // expression; with plain long literals the outer branch would unbox the inner null and
            // throw NullPointerException.
            TestDb.computer(pc, pc <= 403 ? Long.valueOf(301) : pc <= 405 ? Long.valueOf(302) : null, pc == 408 ? 2 : 1);
        }
        // local administrator accounts (computer, account, built-in) as the agents' discovery data stores them
        Object[][] admins = {{401, "Administrator", true}, {401, "jdoe", false}, {402, "Administrator", true}, {402, "asmith", false}, {404, "jdoe", false}};
        for (Object[] a : admins) {
            boolean builtIn = (Boolean) a[2];
            // Built-in accounts get a SID and domain made from the computer id. Other accounts get
            // a SID made from the account name and the domain CORP, so jdoe has the same SID on
            // 401 and 404.
            TestDb.exec("INSERT INTO ACPAdminGroupUsers (RESOURCE_ID, SID, ACCOUNT_NAME, DOMAIN, FULL_NAME, BUILTIN_ADMIN_ENABLED) VALUES (?, ?, ?, ?, ?, ?)",
                    a[0], builtIn ? "S-1-5-21-" + a[0] + "-500" : "S-1-5-21-9-" + a[1], a[1], builtIn ? "PC-" + a[0] : "CORP", a[1], builtIn);
            // MERGE keyed on RESOURCE_ID keeps one row per computer although 401 and 402 appear
            // twice, leaving three rows with status 0.
            TestDb.exec("MERGE INTO ACPAdminUserComputerMappingRel (RESOURCE_ID, CUSTOMER_ID, REMEDIATION_STATUS) KEY (RESOURCE_ID) VALUES (?, 1, 0)", a[0]);
        }
        acmeExe = executable("Acme Corp", "Acme Tool", "acmetool.exe");
        globexExe = executable("Globex Inc", "Globex Suite", "globex.exe");
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop();
    }

    /** J8: a verified Windows executable in the repository; returns its EXE_PRODUCT_VENDOR_ID. */
    private static long executable(String vendor, String product, String file) throws Exception {
        // Creates the rule through the host, then finds its id by joining the exe, product-vendor
        // and product tables on the product name. get(0).get(0) throws if no row was written.
        host.customRule(new JSONObject().put("appRuleType", 3).put("vendorName", vendor).put("productName", product).put("fileName", file)
                .put("platformID", 1).put("isVerified", true).toString());
        return (Long) TestDb.rows("SELECT x.EXE_PRODUCT_VENDOR_ID FROM ACPExeProductVendorRel x JOIN ACPProductVendorRel r ON r.PRODUCT_VENDOR_ID = x.PRODUCT_VENDOR_ID"
                + " JOIN ACPProductDetails p ON p.PRODUCT_ID = r.PRODUCT_ID WHERE p.PRODUCT_NAME = ?", product).get(0).get(0);
    }

    /** A one-hour temporary access to the computer: allow the executable, elevate every application. */
    private static String oneHour(long computer, long exe) {
        // Duration type 1 with 60 minutes. The allow settings use jitAccessType 2 with a specific
        // app group holding the executable, and the elevate settings use jitAccessType 1; j24 sees
        // these as IS_ALLOW_ALL_APPS 2 and IS_SELF_ELEVATION 1.
        return "{\"computerID\":" + computer + ",\"policyName\":\"TA PC-" + computer + "\",\"durationType\":1,\"durationMinutes\":60,\"accessSettings\":"
                + "{\"allowAccessSettings\":{\"jitAccessType\":2,\"isAllowBlocklist\":false,\"specificAppGroup\":{\"addedRules\":[{\"appRuleType\":3,"
                + "\"verifiedAppRepoIDs\":[" + exe + "]}]}},\"elevateAccessSettings\":{\"jitAccessType\":1}}}";
    }

    /** Whether the DiscoveryAndRemediation view renders its row checkbox (J78). */
    private static boolean drCheckbox() throws Exception {
        // A plain text search of the serialized columns, which relies on JSONArray.toString
        // writing "alias":"checkbox" with no spaces.
        return host.get("/views/DiscoveryAndRemediation").json().getJSONArray("columns").toString().contains("\"alias\":\"checkbox\"");
    }

    private static String names(String query) throws Exception {
        TestHost.Answer answer = host.get("/appctrl/computerresources" + query);
        assertEquals(200, answer.code, answer.toString());
        JSONArray computers = answer.json().getJSONArray("computers");
        // The names are joined with commas in the order returned; an empty computers array gives
        // "".
        return IntStream.range(0, computers.length()).mapToObj(i -> computers.getJSONObject(i).getString("computerName")).collect(Collectors.joining(","));
    }

    private static String accounts(String path, String countKey) throws Exception {
        JSONArray users = host.get(path).array();
        // Each account becomes "userName:value", where the value is read from countKey, so the
        // same helper checks counts on the list and resource ids on the per-computer path.
        return IntStream.range(0, users.length()).mapToObj(users::getJSONObject).map(u -> u.get("userName") + ":" + u.get(countKey)).collect(Collectors.joining(","));
    }

    @Test
    @Order(1)
    void j22ListsTheManagedWindowsComputersByPageAndName() throws Exception {
        // With no paging parameters only the first five come back. With limit 10 all seven Windows
        // computers come back, and the Mac 408 is absent in both cases.
        assertEquals("PC-401,PC-402,PC-403,PC-404,PC-405", names(""));
        assertEquals("PC-401,PC-402,PC-403,PC-404,PC-405,PC-406,PC-407", names("?startIndex=0&limit=10"));
        assertEquals("PC-406", names("?searchStr=406&startIndex=0&limit=10"));
        // A non-numeric limit still answers 200, with an empty list.
        assertEquals("", names("?startIndex=0&limit=ten"));
    }

    @Test
    @Order(2)
    void j24CreatesAndModifiesATemporaryAccessPolicyWithItsOwnAppGroups() throws Exception {
        // Taken before the call so the expiry can be bounded from below.
        long before = System.currentTimeMillis();
        TestHost.Answer created = host.call("POST", "/appctrl/temporaryaccess", oneHour(401, globexExe), ADD_TA);
        assertEquals("AgentNotAvailable", created.json().optString("deploymentType"), created.toString());
        // Kept for the following tests.
        taPolicy = created.json().getLong("policyID");
        TestHost.settle();
        assertEquals("ACPTemporaryAccess|TA PC-401", text("SELECT POLICY_TYPE, POLICY_NAME FROM Policy WHERE POLICY_ID = ?", taPolicy));
        assertEquals("1|60|401|1|dc.db.config.status.in_progress", text("SELECT t.DURATION_TYPE, t.DURATION, r.RESOURCE_ID, u.USER_RESOURCE_ID, s.IS_AGENT_DEPLOYED_ACCESS"
                + " FROM TemporaryAccess t JOIN TempAccessToResource r ON r.TEMPORARY_ACCESS_ID = t.TEMPORARY_ACCESS_ID JOIN TempAccessToUser u"
                + " ON u.TEMPORARY_ACCESS_ID = t.TEMPORARY_ACCESS_ID JOIN TempAccessStatus s ON s.TEMPORARY_ACCESS_ID = t.TEMPORARY_ACCESS_ID WHERE t.POLICY_ID = ?", taPolicy));
        long expiry = (Long) TestDb.rows("SELECT EXPIRY_TIME FROM TemporaryAccess WHERE POLICY_ID = ?", taPolicy).get(0).get(0);
        // 60 minutes is 3,600,000 ms. The expiry must fall between the request start plus an hour
        // and now plus an hour, which tolerates the time the call took.
        assertTrue(expiry >= before + 3_600_000 && expiry <= System.currentTimeMillis() + 3_600_000, "expires in an hour: " + expiry);
        // Maps allow jitAccessType 2, elevate jitAccessType 1 and isAllowBlocklist false from
        // oneHour.
        assertEquals("2|1|0", text("SELECT IS_ALLOW_ALL_APPS, IS_SELF_ELEVATION, IS_ALLOW_BLOCKLIST FROM ApplicationAccessDetails WHERE POLICY_ID = ?", taPolicy));
        assertTrue(host.clientText("appcontrol/appgroups/" + text(TA_GROUPS, taPolicy, 0) + ".json").contains("globex.exe"));

        // The update switches to duration type 2 with a from/to window, makes allow type 1 and
        // moves the specific app group to elevation with the Acme executable.
        TestHost.Answer updated = host.call("PUT", "/appctrl/temporaryaccess/" + taPolicy, "{\"computerID\":401,\"policyName\":\"TA PC-401 window\","
                + "\"durationType\":2,\"durationFrom\":\"2031-01-01 10:00:00\",\"durationTo\":\"2031-01-01 12:00:00\",\"accessSettings\":{\"allowAccessSettings\":"
                + "{\"jitAccessType\":1},\"elevateAccessSettings\":{\"jitAccessType\":2,\"specificAppGroup\":{\"addedRules\":[{\"appRuleType\":3,"
                + "\"verifiedAppRepoIDs\":[" + acmeExe + "]}]}}}}", UPDATE_TA);
        assertEquals(taPolicy, updated.json().getLong("policyID"), updated.toString());
        TestHost.settle();
        // The CAST renders the stored timestamp so it matches durationTo exactly.
        assertEquals("TA PC-401 window|2|2031-01-01 12:00:00", text("SELECT p.POLICY_NAME, t.DURATION_TYPE, CAST(t.DURATION_TO_TS AS VARCHAR) FROM Policy p"
                + " JOIN TemporaryAccess t ON t.POLICY_ID = p.POLICY_ID WHERE p.POLICY_ID = ?", taPolicy));
        assertEquals("1|2", text("SELECT IS_ALLOW_ALL_APPS, IS_SELF_ELEVATION FROM ApplicationAccessDetails WHERE POLICY_ID = ?", taPolicy));
        assertTrue(host.clientText("appcontrol/appgroups/" + text(TA_GROUPS, taPolicy, 2) + ".json").contains("acmetool.exe"));

        // A computer id with no row (999) is refused with 401.
        assertEquals(401, host.call("POST", "/appctrl/temporaryaccess", oneHour(999, globexExe), ADD_TA).code);
        // Updating the policy with a different computer (402) is refused with 400.
        assertEquals(400, host.call("PUT", "/appctrl/temporaryaccess/" + taPolicy, oneHour(402, globexExe), UPDATE_TA).code);
    }

    @Test
    @Order(3)
    void j23ShowsTheTemporaryAccessPolicyAsLastSaved() throws Exception {
        TestHost.Answer view = host.get("/appctrl/temporaryaccess/" + taPolicy);
        assertEquals(200, view.code, view.toString());
        JSONObject ta = view.json();
        JSONObject settings = ta.getJSONObject("accessSettings");
        // Reflects the state j24 left after its update; the user shown is All Users Group.
        assertEquals("TA PC-401 window|PC-401|All Users Group|2|1|2|dc.db.config.status.in_progress", ta.get("policyName") + "|" + ta.get("computerName")
                + "|" + ta.get("userName") + "|" + ta.get("durationType") + "|" + settings.getJSONObject("allowAccessSettings").get("jitAccessType")
                + "|" + settings.getJSONObject("elevateAccessSettings").get("jitAccessType") + "|" + ta.get("agentStatus"));
        assertTrue(settings.getJSONObject("elevateAccessSettings").getJSONObject("specificAppGroup").toString().contains("acmetool.exe"));

        // A non-numeric policy id in the path ends in 500.
        assertEquals(500, host.get("/appctrl/temporaryaccess/abc").code);
    }

    @Test
    @Order(4)
    void j25DeletesTemporaryAccessPoliciesWithTheirAppGroups() throws Exception {
        // A second policy, so the delete below removes two at once.
        long second = host.call("POST", "/appctrl/temporaryaccess", oneHour(402, acmeExe), ADD_TA).json().getLong("policyID");
        // Every category 3 app group at this point, which belongs to one of the two policies; each
        // must have a client JSON file before the delete.
        List<List<Object>> groups = TestDb.rows("SELECT APP_GROUP_ID FROM ApplicationGroupDetails WHERE GROUP_CATEGORY = 3");
        assertTrue(groups.stream().allMatch(g -> host.clientData("appcontrol/appgroups/" + g.get(0) + ".json").exists()), groups.toString());

        TestHost.Answer deleted = host.call("PUT", "/appctrl/temporaryaccess/delete", "{\"policyIDs\":[" + taPolicy + "," + second + "]}", "application/json");
        TestHost.settle();
        assertEquals("success", deleted.json().optString("status"), deleted.toString());
        // Every count must be zero, since these two were the only temporary access policies left.
        assertEquals("0|0|0|0|0|0|0", text("SELECT (SELECT COUNT(*) FROM Policy WHERE POLICY_ID IN (?, ?)), (SELECT COUNT(*) FROM TemporaryAccess),"
                + " (SELECT COUNT(*) FROM TempAccessToResource), (SELECT COUNT(*) FROM TempAccessToUser), (SELECT COUNT(*) FROM TempAccessStatus),"
                + " (SELECT COUNT(*) FROM ApplicationAccessDetails), (SELECT COUNT(*) FROM ApplicationGroupDetails WHERE GROUP_CATEGORY = 3)", taPolicy, second));
        for (List<Object> group : groups) {
            assertFalse(host.clientData("appcontrol/appgroups/" + group.get(0) + ".json").exists(), "JSON of TA app group " + group.get(0));
        }

        // An unknown id yields status "failed" rather than an HTTP error.
        assertEquals("failed", host.call("PUT", "/appctrl/temporaryaccess/delete", "{\"policyIDs\":[999999]}", "application/json").json().optString("status"));
    }

    @Test
    @Order(5)
    void j26ListsLocalAdministratorAccountsOfAllComputersAndOfOne() throws Exception {
        // Sorted by account name, with the number of computers each account is on.
        assertEquals("Administrator:2,asmith:1,jdoe:2", accounts("/appctrl/localadminusers?startIndex=0&limit=10", "resourceCount"));
        // The search "JD" matches jdoe, so the match ignores case.
        assertEquals("jdoe:2", accounts("/appctrl/localadminusers?searchStr=JD&startIndex=0&limit=10", "resourceCount"));
        assertEquals("Administrator:2", accounts("/appctrl/localadminusers?isForBuildAdmin=true&startIndex=0&limit=10", "resourceCount"));
        // The per-computer path lists only 401's two accounts.
        assertEquals("Administrator:401,jdoe:401", accounts("/appctrl/localadminusers/401", "resourceId"));

        // An unknown computer gives an empty array.
        assertEquals("[]", host.get("/appctrl/localadminusers/999").body);
    }

    @Test
    @Order(6)
    void j28SavesAutomaticRemediationAsAPolicyPerCustomGroupThenSwitchesToManual() throws Exception {
        // Type 1 covering both custom groups, excluding Administrator and jdoe.
        TestHost.Answer saved = host.call("POST", "/appctrl/discovery/exclusionconf", "{\"type\":1,\"customGroupIds\":[301,302],\"localAdminUsers\":"
                + "[{\"userName\":\"Administrator\",\"buildInAdminUser\":true},{\"userName\":\"jdoe\",\"buildInAdminUser\":false}]}", DR_CONF);
        TestHost.settle();
        assertEquals(200, saved.code, saved.toString());
        long disc = saved.json().getLong("discId");
        assertEquals("1|Administrator,1|jdoe", text("SELECT d.TYPE, e.ACCOUNT_NAME FROM DiscoveryAndRemediation d JOIN LocalAdminExcludeUser e"
                + " ON e.DISCOVERY_ID = d.DISCOVERY_ID WHERE d.DISCOVERY_ID = ? ORDER BY e.ACCOUNT_NAME", disc));
        List<List<Object>> policies = TestDb.rows(DR_POLICIES, "DiscoveryAndRemediation");
        // One policy per custom group, 301 then 302.
        assertEquals(List.of(301L, 302L), policies.stream().map(p -> p.get(0)).toList());
        // Index 1 is CG 302's policy; its file is read again after the update.
        String policyJson = "appcontrol/discovery/" + policies.get(1).get(1) + ".json";
        assertTrue(host.clientText(policyJson).contains("\"userName\":\"jdoe\""), host.clientText(policyJson));
        // 401 and 402 (CG 301) and 404 (CG 302) are all marked as remediated.
        assertEquals("401|1,402|1,404|1", text(STATUSES));
        assertFalse(drCheckbox());

        // Keeps the same discId but narrows the configuration to CG 302 and the Administrator
        // exclusion.
        String retain302 = "{\"discId\":" + disc + ",\"type\":1,\"customGroupIds\":[302],\"localAdminUsers\":[{\"userName\":\"Administrator\",\"buildInAdminUser\":true}]}";
        TestHost.Answer updated = host.call("PUT", "/appctrl/discovery/exclusionconf/" + disc, retain302, DR_CONF);
        TestHost.settle();
        assertEquals(200, updated.code, updated.toString());
        // Only CG 302's policy remains, with its id unchanged.
        assertEquals(List.of(policies.get(1)), TestDb.rows(DR_POLICIES, "DiscoveryAndRemediation"));
        // 401 and 402 drop back to 0 because CG 301 left the configuration, while 404 stays 1.
        assertEquals("401|0,402|0,404|1", text(STATUSES));
        assertTrue(host.clientText(policyJson).contains("\"userName\":\"Administrator\"") && !host.clientText(policyJson).contains("jdoe"), host.clientText(policyJson));
        // A discId in the body that differs from the path (-1) is answered with 500.
        assertEquals(500, host.call("PUT", "/appctrl/discovery/exclusionconf/" + disc, retain302.replace("\"discId\":" + disc, "\"discId\":-1"), DR_CONF).code);

        // Switching to type 2 with no custom groups.
        String manual = retain302.replace("\"type\":1,\"customGroupIds\":[302]", "\"type\":2,\"customGroupIds\":[]");
        assertEquals(200, host.call("PUT", "/appctrl/discovery/exclusionconf/" + disc, manual, DR_CONF).code);
        TestHost.settle();
        // No remediation policies are left, the configuration type is 2, and the statuses sum to
        // zero.
        assertEquals("0|2|0", text("SELECT (SELECT COUNT(*) FROM Policy WHERE POLICY_TYPE = ?), (SELECT TYPE FROM DiscoveryAndRemediation),"
                + " (SELECT SUM(REMEDIATION_STATUS) FROM ACPAdminUserComputerMappingRel)", "DiscoveryAndRemediation"));
        // The row checkbox appears only in manual mode, as the earlier assertFalse shows.
        assertTrue(drCheckbox());
    }

    @Test
    @Order(7)
    void j27ShowsTheSavedRemediationConfiguration() throws Exception {
        JSONObject conf = host.get("/appctrl/discovery/exclusionconf").json();
        // The single configuration row saved in j28.
        assertEquals(text("SELECT DISCOVERY_ID FROM DiscoveryAndRemediation"), String.valueOf(conf.getLong("discId")));
        assertEquals(2, conf.getInt("type"));
        assertEquals("Administrator", conf.getJSONArray("localAdminUsers").getJSONObject(0).getString("userName"));
    }

    @Test
    @Order(8)
    void j29DeploysManualRemediationToTheChosenComputersThenRedeploysIt() throws Exception {
        // Manual deployment to 401 and 402 answers 204 with no body.
        TestHost.Answer first = host.call("POST", "/appctrl/deployremediation", "{\"resourceIds\":[401,402]}", REMEDIATE);
        TestHost.settle();
        assertEquals(204, first.code, first.toString());
        // The deployment creates a custom group with this name to hold the chosen computers.
        long group = (Long) TestDb.rows("SELECT r.RESOURCE_ID FROM Resource r JOIN CustomGroup c ON c.RESOURCE_ID = r.RESOURCE_ID WHERE r.NAME = ?",
                "Discovery And Remediation CG").get(0).get(0);
        String members = "SELECT MEMBER_RESOURCE_ID FROM CustomGroupMemberRel WHERE GROUP_RESOURCE_ID = ? ORDER BY MEMBER_RESOURCE_ID";
        assertEquals("401,402", text(members, group));
        List<List<Object>> policies = TestDb.rows(DR_POLICIES, "DiscoveryAndRemediation");
        // One remediation policy, targeting that group.
        assertEquals(List.of(group), policies.stream().map(p -> p.get(0)).toList());
        assertTrue(host.clientText("appcontrol/discovery/" + policies.get(0).get(1) + ".json").contains("\"type\":2"));
        assertEquals("401|1,402|1,404|0", text(STATUSES));

        // Redeploying to 404 keeps the same policy rows but replaces the group's members, so 401
        // and 402 return to 0 and 404 becomes 1.
        assertEquals(204, host.call("POST", "/appctrl/deployremediation", "{\"resourceIds\":[404]}", REMEDIATE).code);
        TestHost.settle();
        assertEquals(policies, TestDb.rows(DR_POLICIES, "DiscoveryAndRemediation"));
        assertEquals("404", text(members, group));
        assertEquals("401|0,402|0,404|1", text(STATUSES));

        // An unknown computer id is refused with 401.
        assertEquals(401, host.call("POST", "/appctrl/deployremediation", "{\"resourceIds\":[999]}", REMEDIATE).code);
    }
}
