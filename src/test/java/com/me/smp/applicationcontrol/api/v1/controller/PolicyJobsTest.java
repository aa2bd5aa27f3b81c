/*
 * Exercises, in a fixed order, the HTTP endpoints that deploy, show, modify and remove App Control
 * policies for custom groups, and those that approve or decline stored application requests. A
 * single TestHost started in start() serves every test, and start also seeds groups, computers,
 * custom rules, app groups, a policy for group 302 and agent requests, keeping the resulting IDs
 * in static fields. Each test calls an endpoint, waits with TestHost.settle, then checks database
 * rows through TestDb.rows and the agent-facing files through host.clientText and host.clientData.
 * Later tests rely on state left by earlier ones, such as salesPolicy from order 1 and requests
 * removed in order 5, so the @Order values must be kept.
 */
package com.me.smp.applicationcontrol.api.v1.controller;

import com.me.smp.applicationcontrol.TestHost;
import com.me.smp.applicationcontrol.TestHost.Answer;

import java.util.List;
import java.util.Map;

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
import static com.me.smp.applicationcontrol.TestDb.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** App Control policies of custom groups, grey list approvals and app requests (J14-J21), as a client calls them. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PolicyJobsTest {
    /**
     * Media type string passed as the last argument of host.call for every deploy and modify
     * request in this class.
     */
    private static final String DEPLOY = "application/deployAppCtrlConfig.v1+json";
    private static final String EXISTING_GROUP = "application/approveApplicationToExistingAppGroup.v1+json";
    private static TestHost host;
    /**
     * EXE_PRODUCT_VENDOR_ID of each custom rule's executable, looked up in start and sent as
     * verifiedAppRepoIDs in exe rules (appRuleType 3).
     */
    private static long epvAcme;
    private static long epvGlobex;
    /**
     * PRODUCT_VENDOR_ID of the Globex product, used where a rule of appRuleType 2 is sent in order
     * 6.
     */
    private static long pvGlobex;
    /**
     * App group IDs returned by host.appGroup; allow and extra are created with second argument 0,
     * block with 1.
     */
    private static long allow;
    private static long block;
    private static long extra;
    /**
     * salesPolicy is assigned by the first ordered test and read by every later test on group 301;
     * opsPolicy is deployed in start for group 302.
     */
    private static long salesPolicy;
    private static long opsPolicy;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start();
        // custom groups 301 (PC-401..403), 302 (PC-404, 405) and 303 (no members) of managed Windows computers
        customGroup(301, "Sales CG", 1);
        customGroup(302, "Ops CG", 1);
        // Group 303 keeps no members and no policy, so order 2 can see a policy-less answer and
        // order 3 can send it as a resource that does not own the policy.
        customGroup(303, "Lab CG", 1);
        for (long pc = 401; pc <= 405; pc++) {
            computer(pc, pc < 404 ? 301L : 302L, 1);
        }
        // Template for a verified Windows exe custom rule, filled with vendor, product and file
        // name.
        String exe = "{\"appRuleType\":3,\"vendorName\":\"%s\",\"productName\":\"%s\",\"fileName\":\"%s\",\"platformID\":1,\"isVerified\":true}";
        host.customRule(String.format(exe, "Acme Corp", "Acme Tool", "acmetool.exe"));
        host.customRule(String.format(exe, "Globex Inc", "Globex Suite", "globex.exe"));
        String exeOf = "SELECT x.EXE_PRODUCT_VENDOR_ID, r.PRODUCT_VENDOR_ID FROM ACPExeProductVendorRel x JOIN ACPProductVendorRel r"
                + " ON r.PRODUCT_VENDOR_ID = x.PRODUCT_VENDOR_ID JOIN ACPProductDetails p ON p.PRODUCT_ID = r.PRODUCT_ID WHERE p.PRODUCT_NAME = ?";
        epvAcme = num(one(exeOf, "Acme Tool"));
        epvGlobex = num(one(exeOf, "Globex Suite"));
        pvGlobex = num(rows(exeOf, "Globex Suite").get(0).get(1));
        // Each group holds a single exe rule pointing at one product; extra repeats Globex under
        // the same second argument as allow, to swap with block in order 3.
        allow = host.appGroup("Allow Acme", 0, 1, "[{appRuleType:3,verifiedAppRepoIDs:[" + epvAcme + "]}]");
        block = host.appGroup("Block Globex", 1, 1, "[{appRuleType:3,verifiedAppRepoIDs:[" + epvGlobex + "]}]");
        extra = host.appGroup("Allow Globex Exe", 0, 1, "[{appRuleType:3,verifiedAppRepoIDs:[" + epvGlobex + "]}]");
        // CG 302 has a policy; then its computers ran and requested Globex (901, 902) and Acme (903, 904), as the agents store it
        opsPolicy = Long.parseLong(host.call("POST", "/appconfig/deployAppCtrlConfig", policy(302, "Blocked", block), DEPLOY).body);
        TestHost.settle();
        // Hash 901 describes globex.exe and hash 902 acmetool.exe.
        exec("INSERT INTO ACPFileHashDetails (FILE_HASH_ID, SHA256_HASH, HASH_TYPE, FILE_NAME, FILE_VERSION, PRODUCT_VERSION, ARCH_TYPE, PLATFORM_ID,"
                + " CUSTOMER_ID) VALUES (901, '9a1f00aa', 1, 'globex.exe', '1.0', '1.0', 1, 1, 1), (902, '9a1f00bb', 1, 'acmetool.exe', '2.0', '2.0', 1, 1, 1)");
        // The two parameters bind in order, linking hash row 901 to epvGlobex and 902 to epvAcme.
        exec("INSERT INTO ACPHashExeProductVendorRel (HASH_EXE_PROD_VENDOR_ID, EXE_PRODUCT_VENDOR_ID, FILE_HASH_ID, IS_VERIFIED, IS_ELEVATED,"
                + " LAST_UPDATED_TIME, CUSTOMER_ID) VALUES (901, ?, 901, 1, 0, 1000, 1), (902, ?, 902, 1, 0, 1000, 1)", epvGlobex, epvAcme);
        // Both computers of group 302 ran both executables.
        exec("INSERT INTO ACPResourceExecutableList (RESOURCE_ID, HASH_EXE_PROD_VENDOR_ID, FILE_PATH, LAST_UPDATED_TIME) VALUES"
                + " (404, 901, 'C:/Globex/globex.exe', 1000), (405, 901, 'C:/Globex/globex.exe', 1000),"
                + " (404, 902, 'C:/Acme/acmetool.exe', 1000), (405, 902, 'C:/Acme/acmetool.exe', 1000)");
        // Requests 901 and 902 ask for Globex and 903 and 904 for Acme through ACPReqExeRel below;
        // their REQUESTED_TIME and REQUEST_REASON values are what order 4 reads back.
        exec("INSERT INTO AppCtrlResourceRequest (REQUEST_ID, CUSTOMER_ID, RESOURCE_ID, REQUEST_TYPE, REQUEST_REASON, REQUESTED_TIME) VALUES"
                + " (901, 1, 404, 0, 'need globex', 1000), (902, 1, 405, 0, 'globex for reports', 2000),"
                + " (903, 1, 404, 0, 'need acme', 3000), (904, 1, 405, 0, 'acme too', 4000)");
        exec("INSERT INTO ACPReqExeRel (REQUEST_ID, HASH_EXE_PROD_VENDOR_ID) VALUES (901, 901), (902, 901), (903, 902), (904, 902)");
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop();
    }

    @Test
    @Order(1)
    void j14DeploysAPolicyToACustomGroupWithItsCollectionAndSettings() throws Exception {
        // Deploys allow and block to group 301 with a custom block message.
        Answer answer = host.call("POST", "/appconfig/deployAppCtrlConfig", policy(301, "Blocked by IT", allow, block), DEPLOY);
        TestHost.settle();
        assertEquals(200, answer.code, answer.body);
        salesPolicy = Long.parseLong(answer.body);
        assertEquals(List.of("AppGroup", "Default_AppPolicy_CustomGroup_301"),
                rows("SELECT POLICY_TYPE, POLICY_NAME FROM Policy WHERE POLICY_ID = ?", salesPolicy).get(0));
        assertEquals(List.of(allow, block), groups(salesPolicy));
        // Only rows with STATUS_ID 3 are counted, and they must be exactly the three members 401
        // to 403.
        assertEquals(List.of(401L, 402L, 403L), column("SELECT RESOURCE_ID FROM ResourcePolicy WHERE POLICY_ID = ? AND STATUS_ID = 3 ORDER BY 1", salesPolicy));
        // Each app group appears in the policy JSON as a file named after its ID.
        assertEquals(List.of(allow + ".json", block + ".json"), appGroupFiles(salesPolicy));
        // The collection is named after the custom group's name, and its config 2000 XML embeds
        // the policy ID.
        assertEquals("AppCtrlConfig_Sales CG", one("SELECT COLLECTION_NAME FROM Collection WHERE COLLECTION_ID = ?", collection(301)));
        assertTrue(host.clientText("collections/" + collection(301) + "/config-2000.xml").contains("\"policyID\":" + salesPolicy));
        long template = template(salesPolicy);
        // The template keeps the body's message and isAppRequestable 1.
        assertEquals(List.of("Blocked by IT", 1), settings(template));
        assertTrue(host.clientText("appcontrol/policysettings/" + template + ".json").contains("\"blockMsgContent\":\"Blocked by IT\""));

        // An unknown group, 999, is refused with 401; a second deploy to 301 fails with 500 and
        // the count that follows stays 1.
        assertEquals(401, host.call("POST", "/appconfig/deployAppCtrlConfig", policy(999, "x", allow), DEPLOY).code);
        assertEquals(500, host.call("POST", "/appconfig/deployAppCtrlConfig", policy(301, "x", allow), DEPLOY).code);
        assertEquals(1L, one("SELECT COUNT(*) FROM Policy WHERE POLICY_NAME = ?", "Default_AppPolicy_CustomGroup_301"));
    }

    @Test
    @Order(2)
    void j16ShowsTheCustomGroupsPolicyAndItsSummaryCard() throws Exception {
        JSONObject bean = host.get("/appconfig/getAppGroup/301").json();
        // Compares ID, name and group IDs in one list; group IDs are turned into longs by num
        // because the JSON may hold them as Integer.
        assertEquals(List.of(salesPolicy, "Sales CG", List.of(allow, block)), List.of(bean.getLong("policyID"), bean.getString("name"),
                bean.getJSONArray("appGroupIds").toList().stream().map(PolicyJobsTest::num).toList()));
        assertEquals("Blocked by IT", bean.getJSONObject("policySettingBean").getJSONObject("messageSettingBean").getString("blockMsgContent"));
        JSONObject card = host.get("/appconfig/summaryCard/301").json();
        // appGroupCount 2 matches allow and block, and flexibility 0 comes from the body built by
        // policy().
        assertEquals(List.of("Sales CG", 2, 0, "admin"),
                List.of(card.get("customGroupName"), card.get("appGroupCount"), card.get("flexibility"), card.get("modifiedBy")));

        // A group without a policy still answers 200, only without a policyID key.
        Answer none = host.get("/appconfig/getAppGroup/303");
        assertEquals(200, none.code);
        assertFalse(none.json().has("policyID"));
    }

    @Test
    @Order(3)
    void j15ModifiesThePolicyAndUpdatesItsSettingsTemplateInPlace() throws Exception {
        // The template ID is captured first to prove the update reuses it rather than creating a
        // new one.
        long template = template(salesPolicy);
        // Reuses the GET answer as the PUT body, replacing block with extra and changing
        // flexibility and actionType.
        JSONObject bean = host.get("/appconfig/getAppGroup/301").json().put("appGroupIds", new JSONArray(List.of(allow, extra)))
                .put("flexibility", 1).put("actionType", 2);
        bean.getJSONObject("policySettingBean").getJSONObject("messageSettingBean").put("blockMsgContent", "Ask IT first");
        bean.getJSONObject("policySettingBean").getJSONObject("commonSettingBean").put("isAppRequestable", 0);
        // The path carries the policy ID and the answer body echoes it.
        Answer answer = host.call("PUT", "/appconfig/deployAppCtrlConfig/" + salesPolicy, bean.toString(), DEPLOY);
        TestHost.settle();
        assertEquals(String.valueOf(salesPolicy), answer.body);
        assertEquals(List.of(allow, extra), groups(salesPolicy));
        assertEquals(1, one("SELECT FLEXIBILITY FROM ApplicationPolicyDetails WHERE APP_POLICY_ID = ?", salesPolicy));
        assertEquals(List.of(allow + ".json", extra + ".json"), appGroupFiles(salesPolicy));
        Object modified = one("SELECT MODIFIED_TIME FROM Policy WHERE POLICY_ID = ?", salesPolicy);
        // After modification the collection config carries MODIFIED_TIME as its version.
        assertTrue(host.clientText("collections/" + collection(301) + "/config-2000.xml").contains("\"version\":" + modified));
        assertEquals(template, template(salesPolicy));
        assertEquals(List.of("Ask IT first", 0), settings(template));
        assertTrue(host.clientText("appcontrol/policysettings/" + template + ".json").contains("\"blockMsgContent\":\"Ask IT first\""));

        // A policyID in the body that differs from the path gives 403.
        assertEquals(403, host.call("PUT", "/appconfig/deployAppCtrlConfig/" + salesPolicy, bean.put("policyID", 999).toString(), DEPLOY).code);
        // Restoring the ID but naming group 303 instead of 301 gives 400.
        bean.put("policyID", salesPolicy).put("resourceID", 303);
        assertEquals(400, host.call("PUT", "/appconfig/deployAppCtrlConfig/" + salesPolicy, bean.toString(), DEPLOY).code);
    }

    @Test
    @Order(4)
    void j20ListsTheComputersThatRequestedAnApplication() throws Exception {
        // The application ID is appended last, so the same query serves a real and an unknown ID.
        String query = "/appctrl/getRequestedComputers?customGroupID=302&appruletype=3&requestType=0&isVerified=1&applicationID=";
        JSONArray computers = host.get(query + epvGlobex).json().getJSONArray("computers");
        // Each computer is reduced to "ID time reason"; the expected order follows requests 901
        // then 902.
        assertEquals(List.of("404 1000 need globex", "405 2000 globex for reports"), computers.toList().stream().map(c -> (Map<?, ?>) c)
                .map(c -> c.get("computerID") + " " + c.get("requestedTime") + " " + c.get("requestReason")).toList());

        // An application nobody requested yields an empty computers array, not an error.
        assertEquals("{\"computers\":[]}", host.get(query + 999).body);
    }

    @Test
    @Order(5)
    void j21DeclinesTheRequestsForAnApplication() throws Exception {
        // resourceID and the verified exe ID are filled in by String.format.
        String body = "{\"defaultGroupResource\":{\"resourceID\":%d,\"cgCategory\":1},\"addedRules\":[{\"appRuleType\":3,\"verifiedAppRepoIDs\":[%d]}]}";
        // Declines the Acme requests of group 302.
        Answer answer = host.call("PUT", "/appctrl/declineAppRequest?requestType=0", String.format(body, 302, epvAcme), "application/application.v1+json");
        assertEquals("{\"status\":{\"verifiedAppIDs\":true}}", answer.body);
        // Only the Acme requests 903 and 904 are deleted; the Globex ones stay for order 6.
        assertEquals(List.of(901L, 902L), column("SELECT REQUEST_ID FROM AppCtrlResourceRequest ORDER BY 1"));

        // An unknown group, 999, gives 401.
        assertEquals(401, host.call("PUT", "/appctrl/declineAppRequest?requestType=0", String.format(body, 999, epvGlobex), "application/application.v1+json").code);
    }

    @Test
    @Order(6)
    void j18ApprovesRequestedApplicationsIntoAnExistingGroupAndIntoTheDefaultAllowList() throws Exception {
        // Uses appRuleType 2, so the verified ID is the product-level pvGlobex rather than an exe
        // ID.
        String existing = "{\"groupID\":%d,\"defaultGroupResource\":{\"resourceID\":302,\"cgCategory\":1},"
                + "\"addedRules\":[{\"appRuleType\":2,\"verifiedAppRepoIDs\":[%d]}]}";
        // Approves Globex into the existing block group with isFromReq=true.
        Answer answer = host.call("POST", "/graylist/appgroups/existingappgroup?isFromReq=true", String.format(existing, block, pvGlobex), EXISTING_GROUP);
        TestHost.settle();
        assertEquals("{\"status\":true}", answer.body);
        // Exactly one product rule for Globex must now belong to block, and the group file must
        // list the product.
        assertEquals(1L, one("SELECT COUNT(*) FROM ACPApplicationGroupToRulesRel g JOIN ACPProductRules p ON p.APP_RULE_ID = g.APP_RULE_ID"
                + " WHERE g.APP_GROUP_ID = ? AND p.PRODUCT_VENDOR_ID = ?", block, pvGlobex));
        assertTrue(host.clientText("appcontrol/appgroups/" + block + ".json").contains("\"productName\":\"Globex Suite\""));
        // The count covers the whole table: approval removed the remaining Globex requests 901 and
        // 902.
        assertEquals(0L, one("SELECT COUNT(*) FROM AppCtrlResourceRequest"));
        // The same approval with allow as target and isFromReq=false is refused with 403.
        assertEquals(403, host.call("POST", "/graylist/appgroups/existingappgroup?isFromReq=false", String.format(existing, allow, pvGlobex), EXISTING_GROUP).code);

        // Approves both exes into group 302's default allow list, which does not exist yet.
        answer = host.call("POST", "/graylist/appgroups/defaultappgroup?isFromReq=false", "{\"defaultGroupResource\":{\"resourceID\":302,\"cgCategory\":1},"
                + "\"appGroupType\":0,\"platformID\":1,\"addedRules\":[{\"appRuleType\":3,\"verifiedAppRepoIDs\":[" + epvGlobex + "," + epvAcme + "]}]}",
                "application/approveApplicationToDefaultAppGroup.v1+json");
        TestHost.settle();
        assertEquals(200, answer.code, answer.body);
        long group = answer.json().getLong("appGroupId");
        // The created group is named after resource 302, has GROUP_CATEGORY 2 and GROUP_TYPE 0,
        // and is linked to 302.
        assertEquals(List.of("Default_Allowlist_CG_302", 2, 0, 302L), rows("SELECT g.GROUP_NAME, g.GROUP_CATEGORY, g.GROUP_TYPE, r.RESOURCE_ID"
                + " FROM ApplicationGroupDetails g JOIN DefaultAppGroupToResourceRel r ON r.APP_GROUP_ID = g.APP_GROUP_ID WHERE g.APP_GROUP_ID = ?", group).get(0));
        // The new default group joins opsPolicy next to block, both in the database and in the
        // policy file.
        assertEquals(List.of(block, group), groups(opsPolicy));
        assertTrue(host.clientText("appcontrol/appgroups/" + group + ".json").contains("acmetool.exe"));
        assertEquals(List.of(block + ".json", group + ".json"), appGroupFiles(opsPolicy));
    }

    @Test
    @Order(7)
    void j19RemovesApplicationsFromTheDefaultAllowListAndDeletesItWhenEmpty() throws Exception {
        // Finds the default allow list created in order 6 through its resource link.
        long group = num(one("SELECT APP_GROUP_ID FROM DefaultAppGroupToResourceRel WHERE RESOURCE_ID = ?", 302));
        // Maps a group and an exe vendor ID to the rule ID that removal requests take.
        String rule = "SELECT g.APP_RULE_ID FROM ACPApplicationGroupToRulesRel g JOIN ACPExecutableRuleList e ON e.APP_RULE_ID = g.APP_RULE_ID"
                + " WHERE g.APP_GROUP_ID = ? AND e.EXE_PRODUCT_VENDOR_ID = ?";
        long globexRule = num(one(rule, group, epvGlobex));
        long acmeRule = num(one(rule, group, epvAcme));
        // Removing the Globex rule leaves only the Acme rule and drops globex.exe from the group
        // file.
        assertEquals("{\"status\":true}", removeFromDefaultAllowList(globexRule).body);
        TestHost.settle();
        assertEquals(List.of(acmeRule), column("SELECT APP_RULE_ID FROM ACPApplicationGroupToRulesRel WHERE APP_GROUP_ID = ?", group));
        assertFalse(host.clientText("appcontrol/appgroups/" + group + ".json").contains("globex.exe"));

        // Removing the last rule deletes the group itself, its resource link, its place in
        // opsPolicy and its file.
        assertEquals("{\"status\":true}", removeFromDefaultAllowList(acmeRule).body);
        TestHost.settle();
        assertEquals(List.of(0L, 0L), rows("SELECT (SELECT COUNT(*) FROM ApplicationGroupDetails WHERE APP_GROUP_ID = ?),"
                + " (SELECT COUNT(*) FROM DefaultAppGroupToResourceRel)", group).get(0));
        assertEquals(List.of(block), groups(opsPolicy));
        assertFalse(host.clientData("appcontrol/appgroups/" + group + ".json").exists());
        assertEquals(List.of(block + ".json"), appGroupFiles(opsPolicy));

        // Removing an already removed rule gives 400.
        assertEquals(400, removeFromDefaultAllowList(acmeRule).code);
    }

    @Test
    @Order(8)
    void j17RemovesThePolicyItsCollectionAndSettingsFromTheCustomGroup() throws Exception {
        // IDs are read before the delete because both lookups depend on rows that the delete
        // removes, and one() would then fail.
        long collection = collection(301);
        long template = template(salesPolicy);
        Answer answer = host.call("PUT", "/appconfig/deleteCollection/301", "", "application/deleteCollection.v1+json");
        TestHost.settle();
        assertEquals("{\"status\":true}", answer.body);
        // All five counts must be zero: policy, group links, resource links, collection and
        // settings template.
        assertEquals(List.of(0L, 0L, 0L, 0L, 0L), rows("SELECT (SELECT COUNT(*) FROM Policy WHERE POLICY_ID = ?), (SELECT COUNT(*) FROM"
                + " ApplicationPolicyToGroupRel WHERE APP_POLICY_ID = ?), (SELECT COUNT(*) FROM ResourcePolicy WHERE POLICY_ID = ?), (SELECT COUNT(*)"
                + " FROM Collection WHERE COLLECTION_ID = ?), (SELECT COUNT(*) FROM AppCtrlPolicySettingsTemplate WHERE TEMPLATE_ID = ?)",
                salesPolicy, salesPolicy, salesPolicy, collection, template).get(0));
        assertFalse(host.clientData("appcontrol/policies/" + salesPolicy + ".json").exists());
        assertFalse(host.clientData("collections/" + collection).exists());
        assertFalse(host.clientData("appcontrol/policysettings/" + template + ".json").exists());

        // Deleting again for the same group gives 500.
        assertEquals(500, host.call("PUT", "/appconfig/deleteCollection/301", "", "application/deleteCollection.v1+json").code);
    }

    /** The body a client deploys a Windows policy of the app groups to the custom group with (deploy now). */
    private static String policy(long cg, String message, long... appGroupIds) {
        // The message is inserted without escaping, so callers pass text with no quote or
        // backslash; cgCategory, platformID and the other settings are fixed.
        return "{\"resourceID\":" + cg + ",\"cgCategory\":1,\"appGroupIds\":" + new JSONArray(appGroupIds) + ",\"actionType\":2,\"flexibility\":0,"
                + "\"needPrivilege\":false,\"platformID\":1,\"policySettingBean\":{\"templateDescription\":\"\",\"messageSettingBean\":"
                + "{\"isEnabled\":1,\"blockMsgContent\":\"" + message + "\"},\"commonSettingBean\":{\"isAppRequestable\":1}}}";
    }

    private static Answer removeFromDefaultAllowList(long ruleId) throws Exception {
        // Sends one exe rule ID to remove from group 302's default allow list.
        return host.call("PUT", "/graylist/appgroups/defaultappgroup", "{\"defaultGroupResource\":{\"resourceID\":302,\"cgCategory\":1},\"appGroupType\":0,"
                + "\"platformID\":1,\"removedRules\":[{\"appRuleType\":3,\"appRuleIDs\":[" + ruleId + "]}]}", "application/removeApplicationFromDefaultAppGroup.v1+json");
    }

    private static List<Long> groups(long policy) throws Exception {
        // Sorted by ID, so expected lists are written in ascending ID order.
        return column("SELECT APP_GROUP_ID FROM ApplicationPolicyToGroupRel WHERE APP_POLICY_ID = ? ORDER BY 1", policy);
    }

    /** The app group files the policy's JSON lists for the agents. */
    private static List<String> appGroupFiles(long policy) throws Exception {
        // Reads appGroupsData.appGroups from the policy file and keeps each entry's fileName in
        // document order.
        return new JSONObject(host.clientText("appcontrol/policies/" + policy + ".json")).getJSONObject("appGroupsData").getJSONArray("appGroups")
                .toList().stream().map(group -> String.valueOf(((Map<?, ?>) group).get("fileName"))).toList();
    }

    private static long collection(long cg) throws Exception {
        // Joins the custom group to its collection through the filter tables; CONFIG_ID 2000
        // matches the config-2000.xml path read by the tests.
        return num(one("SELECT c.COLLECTION_ID FROM Collection c JOIN FilterToCollection f ON f.COLLECTION_ID = c.COLLECTION_ID JOIN FilterToCustomGroupRel g"
                + " ON g.FILTER_ID = f.FILTER_ID WHERE g.GROUP_RESOURCE_ID = ? AND c.CONFIG_ID = 2000", cg));
    }

    private static long template(long policy) throws Exception {
        // Reads the one settings template linked to the policy; fails if there is none.
        return num(one("SELECT TEMPLATE_ID FROM AppCtrlPolicyToSettingsRel WHERE APP_POLICY_ID = ?", policy));
    }

    /** The template's block message and whether apps may be requested. */
    private static List<Object> settings(long template) throws Exception {
        // Returns the first matching row only.
        return rows("SELECT m.BLOCKED_MESSAGE_CONTENT, c.IS_APP_REQUESTABLE FROM AppCtrlPolicySettingsTemplate t JOIN BlockedMessageSettings m"
                + " ON m.TEMPLATE_ID = t.TEMPLATE_ID JOIN CommonPolicySettings c ON c.TEMPLATE_ID = t.TEMPLATE_ID WHERE t.TEMPLATE_ID = ?", template).get(0);
    }

    private static Object one(String sql, Object... params) throws Exception {
        // First column of the first row; throws when the query returns no rows.
        return rows(sql, params).get(0).get(0);
    }

    private static List<Long> column(String sql, Object... params) throws Exception {
        // First column of each row, converted through num.
        return rows(sql, params).stream().map(row -> num(row.get(0))).toList();
    }

    private static long num(Object value) {
        // Casting to Number lets Integer and Long column values both compare as long; a
        // non-numeric value throws ClassCastException.
        return ((Number) value).longValue();
    }
}
