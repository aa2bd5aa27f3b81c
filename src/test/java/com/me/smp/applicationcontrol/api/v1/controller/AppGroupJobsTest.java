/*
 * Runs the REST jobs against one started host in a fixed order, and later tests depend on the
 * state that earlier ones leave behind. Order 1 creates the repository entries whose ids the
 * static fields carry. Order 4 creates allowGroup, which orders 5 and 6 read and edit and order 7
 * puts into a policy on group 101. Each test calls the API through TestHost, then checks database
 * rows with TestDb and, after TestHost.settle(), the files written for the agents. Running one
 * test alone therefore sees zero ids and missing rows.
 */
package com.me.smp.applicationcontrol.api.v1.controller;

import com.me.smp.applicationcontrol.TestDb;
import com.me.smp.applicationcontrol.TestHost;
import com.me.smp.applicationcontrol.TestHost.Answer;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The REST jobs on the application repository, app groups and the UI flags (J2-J13, J30-J32), as a client calls them. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AppGroupJobsTest {
    /**
     * Media types that choose the add or update handler of the appgroups endpoints; POST takes ADD
     * and PUT takes UPDATE.
     */
    private static final String ADD = "application/addAppGroupRules.v1+json";
    private static final String UPDATE = "application/updateAppGroupRules.v1+json";
    /**
     * One server for the whole class, started in start() and stopped in stop().
     */
    private static TestHost host;
    /**
     * Ids set by the order-1 test and reused as repository ids in later request bodies and URLs;
     * they stay 0 if that test did not run.
     */
    private static long acme;
    private static long globex;
    private static long editor;
    /**
     * Executable-product-vendor relation id of acmeedit.exe, read from the database rather than
     * taken from the create answer.
     */
    private static long editorExe;
    private static long toolHash;
    /**
     * Created in order 4, renamed in order 6, and kept alive by the policy made in order 7, so
     * order 7 expects it to be undeletable.
     */
    private static long allowGroup;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start();
        // Later URLs and scan rows name the fixed ids 101, 102 and 104 (groups) and 201 and 204
        // (computers) directly.
        TestDb.customGroup(101, "Finance PCs", 1);
        TestDb.customGroup(102, "HR PCs", 1);
        // The only category-2 group: j9 expects exDCG=true to drop it, while queries that pair 101
        // with cgCategory=2 are expected to fail.
        TestDb.customGroup(104, "Dyn Laptops", 2);
        // Computer 201 sits in Finance PCs and 204 in HR PCs; the scan rows inserted at the end of
        // j8 tie applications to them.
        TestDb.computer(201, 101L, 1);
        TestDb.computer(204, 102L, 1);
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop();
    }

    @Test
    @Order(1)
    void j8AddsCustomRulesToTheRepositoryAndRefusesDuplicates() throws Exception {
        // Globex is the unverified vendor; later tests use it for isVerified=false and as an
        // unVerifiedAppRepoIDs entry.
        acme = host.customRule("{\"appRuleType\":1,\"vendorName\":\"Acme Corp\",\"isVerified\":true,\"platformID\":1}").getLong("vendorID");
        globex = host.customRule("{\"appRuleType\":1,\"vendorName\":\"Globex Inc\",\"isVerified\":false,\"platformID\":1}").getLong("vendorID");
        // A product rule naming an existing vendor reuses that vendor's id, as the check on the
        // next lines shows.
        JSONObject product = host.customRule("{\"appRuleType\":2,\"vendorName\":\"Acme Corp\",\"productName\":\"Acme Editor\",\"isVerified\":true,\"platformID\":1}");
        // productVendorID is the id that type-2 rules in app group bodies take.
        editor = product.getLong("productVendorID");
        assertEquals(acme, product.getLong("vendorID"));
        JSONObject exe = host.customRule("{\"appRuleType\":3,\"vendorName\":\"Acme Corp\",\"productName\":\"Acme Editor\",\"fileName\":\"acmeedit.exe\",\"isVerified\":true,\"platformID\":1}");
        // A file-hash rule carries no vendor; fileHashID is what type-4 rules take.
        toolHash = host.customRule("{\"appRuleType\":4,\"fileName\":\"tool.exe\",\"sha256Hash\":\"aa11bb22\",\"hashType\":1,\"platformID\":1}").getLong("fileHashID");

        editorExe = (Long) TestDb.rows("SELECT e.EXE_PRODUCT_VENDOR_ID FROM ACPExeProductVendorRel e JOIN ACPExecutableDetails x ON x.EXECUTABLE_ID = e.EXECUTABLE_ID"
                + " WHERE x.FILE_NAME = ? AND e.PRODUCT_VENDOR_ID = ?", "acmeedit.exe", editor).get(0).get(0);
        // Exactly one executable row exists for the file name, and it is the one the answer
        // reported.
        assertEquals(List.of(List.of(exe.getLong("executableID"))), TestDb.rows("SELECT EXECUTABLE_ID FROM ACPExecutableDetails WHERE FILE_NAME = ?", "acmeedit.exe"));
        assertEquals(List.of(List.of("tool.exe")), TestDb.rows("SELECT FILE_NAME FROM ACPFileHashDetails WHERE FILE_HASH_ID = ?", toolHash));
        // One relation row per successful customRule call above (two vendors, one product, one
        // executable, one hash); this assumes the table starts empty.
        assertEquals(5L, TestDb.rows("SELECT COUNT(*) FROM RepoToCustomRulesRel").get(0).get(0));

        // Posting the same vendor again is refused with 409.
        assertEquals(409, host.call("POST", "/appctrl/customrule", "{\"appRuleType\":1,\"vendorName\":\"Acme Corp\",\"isVerified\":true,\"platformID\":1}", "application/json").code);
        // A vendor sent with teamID, bundleID and hashType 2 is refused with 403, and the next
        // line checks that no vendor row was left behind.
        assertEquals(403, host.call("POST", "/appctrl/customrule", "{\"appRuleType\":1,\"vendorName\":\"Initech\",\"teamID\":\"T1\",\"bundleID\":\"B1\",\"hashType\":2,\"platformID\":1}", "application/json").code);
        assertEquals(List.of(), TestDb.rows("SELECT VENDOR_ID FROM ACPVendorDetails WHERE VENDOR_NAME = ?", "Initech"));
        // the agents saw acmeedit.exe on the Finance computer and a Globex binary on the HR computer
        TestDb.exec("INSERT INTO ACPResourceExecutableList (RESOURCE_ID, HASH_EXE_PROD_VENDOR_ID, FILE_PATH, LAST_UPDATED_TIME)"
                + " SELECT 201, HASH_EXE_PROD_VENDOR_ID, 'C:/Acme/acmeedit.exe', 0 FROM ACPHashExeProductVendorRel WHERE EXE_PRODUCT_VENDOR_ID = ?", editorExe);
        // Joins hash → executable-product → product-vendor → vendor so that every binary under
        // Globex is attached to computer 204; INSERT … SELECT adds one row per match.
        TestDb.exec("INSERT INTO ACPResourceExecutableList (RESOURCE_ID, HASH_EXE_PROD_VENDOR_ID, FILE_PATH, LAST_UPDATED_TIME)"
                + " SELECT 204, h.HASH_EXE_PROD_VENDOR_ID, 'C:/Globex/g.exe', 0 FROM ACPHashExeProductVendorRel h JOIN ACPExeProductVendorRel e"
                + " ON e.EXE_PRODUCT_VENDOR_ID = h.EXE_PRODUCT_VENDOR_ID JOIN ACPProductVendorRel p ON p.PRODUCT_VENDOR_ID = e.PRODUCT_VENDOR_ID WHERE p.VENDOR_ID = ?", globex);
    }

    @Test
    @Order(2)
    void j6BrowsesTheRepositoryByRuleTypeSearchVerificationAndCustomGroup() throws Exception {
        // Uses containsAll because the repository may list vendors besides the two added here.
        assertTrue(names(host.get("/appctrl/appruletypes/1?platformID=1&startIndex=0&limit=50"), "vendorName").containsAll(List.of("Acme Corp", "Globex Inc")));
        assertEquals(List.of("Globex Inc"), names(host.get("/appctrl/appruletypes/1?searchStr=Glob&startIndex=0&limit=50"), "vendorName"));
        assertEquals(List.of("Globex Inc"), names(host.get("/appctrl/appruletypes/1?isVerified=false&startIndex=0&limit=50"), "vendorName"));
        // The custom group filter keeps only vendors whose applications were seen on member
        // computers: 101 holds 201, which has the Acme scan row, and 102 holds 204, which has the
        // Globex one.
        assertEquals(List.of("Acme Corp"), names(host.get("/appctrl/appruletypes/1?customGroupID=101&cgCategory=1&startIndex=0&limit=50"), "vendorName"));
        assertEquals(List.of("Globex Inc"), names(host.get("/appctrl/appruletypes/1?customGroupID=102&cgCategory=1&startIndex=0&limit=50"), "vendorName"));
        assertEquals(List.of("tool.exe"), names(host.get("/appctrl/appruletypes/4?startIndex=0&limit=50"), "fileName"));
        assertEquals(List.of("acmeedit.exe"), names(host.get("/appctrl/childProcessTypes/3?startIndex=0&limit=50"), "fileName"));
        // Only "not 200" is pinned for a group queried with the wrong category, not the exact
        // code.
        assertNotEquals(200, host.get("/appctrl/appruletypes/1?customGroupID=101&cgCategory=2&startIndex=0&limit=50").code);
    }

    @Test
    @Order(3)
    void j7ShowsAnApplicationsExecutablesAndTheCustomGroupComputersItWasSeenOn() throws Exception {
        // ruleDetails is a JSON array sent as a string, so it is parsed a second time.
        JSONArray all = new JSONArray(host.get("/appctrl/getAppDetails?ruleType=1&ruleID=" + acme + "&startIndex=0&limit=50&isVerified=1").json().getString("ruleDetails"));
        assertEquals("acmeedit.exe", all.getJSONObject(0).getString("FILE_NAME"));
        assertEquals("Acme Corp", all.getJSONObject(0).getString("VENDOR_NAME"));
        // When customGroupID is given, each row carries the group it was seen in.
        JSONArray inFinance = new JSONArray(host.get("/appctrl/getAppDetails?ruleType=1&ruleID=" + acme + "&customGroupID=101&cgCategory=1&startIndex=0&limit=50&isVerified=1").json().getString("ruleDetails"));
        assertEquals(101, inFinance.getJSONObject(0).getInt("customGroupID"));
        assertEquals(0, new JSONArray(host.get("/appctrl/getAppDetails?ruleType=1&ruleID=" + globex + "&customGroupID=101&cgCategory=1&startIndex=0&limit=50&isVerified=0").json().getString("ruleDetails")).length());
        // An unknown rule id gives an empty list, not an error.
        assertEquals(0, new JSONArray(host.get("/appctrl/getAppDetails?ruleType=1&ruleID=999999&startIndex=0&limit=50").json().getString("ruleDetails")).length());
        // The same category mismatch as in j6, here without paging parameters, is pinned to 400.
        assertEquals(400, host.get("/appctrl/getAppDetails?ruleType=1&ruleID=" + acme + "&customGroupID=101&cgCategory=2").code);
    }

    @Test
    @Order(4)
    void j3CreatesAnAppGroupWithItsRulesAndAgentFileAndLeavesNothingOfARefusedOne() throws Exception {
        // Each repo id becomes one rule, so type 1 gets two (Acme verified, Globex unverified) and
        // the group holds five rules.
        allowGroup = host.appGroup("Dev Tools Allow", 0, 1, "[{\"appRuleType\":1,\"verifiedAppRepoIDs\":[" + acme + "],\"unVerifiedAppRepoIDs\":[" + globex + "]},"
                + "{\"appRuleType\":2,\"verifiedAppRepoIDs\":[" + editor + "]},{\"appRuleType\":3,\"verifiedAppRepoIDs\":[" + editorExe + "]},"
                + "{\"appRuleType\":4,\"unVerifiedAppRepoIDs\":[" + toolHash + "]}]");
        // ruleTypes sorts by type, giving [1, 1, 2, 3, 4].
        assertEquals(List.of(1, 1, 2, 3, 4), ruleTypes(allowGroup));
        // appGroup() sends the name as the description, and type 0 is stored with category 0.
        assertEquals(List.of(List.of(0, 0, "Dev Tools Allow")), TestDb.rows("SELECT GROUP_TYPE, GROUP_CATEGORY, DESCRIPTION FROM ApplicationGroupDetails WHERE APP_GROUP_ID = ?", allowGroup));
        // The agent file is read only after settle(), which waits for the queued and scheduled
        // work behind the last calls.
        TestHost.settle();
        assertEquals(new TreeSet<>(List.of("Acme Corp", "Acme Editor", "Globex Inc", "acmeedit.exe", "tool.exe")), agentFileNames(allowGroup));

        // Snapshot of the row count, so the check after the three refused posts shows that none of
        // them left a group row.
        Object groups = TestDb.rows("SELECT COUNT(*) FROM ApplicationGroupDetails").get(0).get(0);
        // An empty name and an empty rule list are each refused with 406; an unknown repo id only
        // has to fail.
        assertEquals(406, host.call("POST", "/appctrl/appgroups", "{\"appGroupName\":\"\",\"appGroupType\":0,\"platformID\":1,\"addedRules\":[{\"appRuleType\":1,\"verifiedAppRepoIDs\":[" + acme + "]}]}", ADD).code);
        assertEquals(406, host.call("POST", "/appctrl/appgroups", "{\"appGroupName\":\"No rules\",\"appGroupType\":0,\"platformID\":1,\"addedRules\":[]}", ADD).code);
        assertNotEquals(200, host.call("POST", "/appctrl/appgroups", "{\"appGroupName\":\"Unknown app\",\"appGroupType\":0,\"platformID\":1,\"addedRules\":[{\"appRuleType\":1,\"verifiedAppRepoIDs\":[999999]}]}", ADD).code);
        assertEquals(groups, TestDb.rows("SELECT COUNT(*) FROM ApplicationGroupDetails").get(0).get(0));
    }

    @Test
    @Order(5)
    void j2ShowsAnAppGroupsRulesAndItsSummary() throws Exception {
        JSONObject group = host.get("/appctrl/appgroups/" + allowGroup).json();
        assertEquals("Dev Tools Allow", group.getString("appGroupName"));
        assertEquals(List.of("Acme Corp", "Acme Editor", "Globex Inc", "acmeedit.exe", "tool.exe"), sorted(names(group.getJSONArray("applicationRules"), "displayName")));
        // isSummary=true returns counts. The rule count is 4 even though the group holds five rule
        // rows.
        JSONObject summary = host.get("/appctrl/appgroups/" + allowGroup + "?isSummary=true").json();
        assertEquals(4, summary.getInt("applicationRuleCount"));
        // Zero because no policy uses the group until order 7.
        assertEquals(0, summary.getInt("associatedCustomGroupCount"));
        assertEquals(400, host.get("/appctrl/appgroups/999999").code);
    }

    @Test
    @Order(6)
    void j4EditsAnAppGroupsNameAndRulesAndUndoesARefusedEdit() throws Exception {
        // Initech does not exist yet, because its order-1 create was refused, so this makes a
        // fresh vendor.
        long initech = host.customRule("{\"appRuleType\":1,\"vendorName\":\"Initech\",\"isVerified\":true,\"platformID\":1}").getLong("vendorID");
        // One PUT renames the group, adds the Initech rule and removes the tool.exe hash rule by
        // its rule id.
        Answer edit = host.call("PUT", "/appctrl/appgroups/" + allowGroup, "{\"groupID\":" + allowGroup + ",\"appGroupName\":\"Dev Tools Allow v2\",\"description\":\"d\","
                + "\"addedRules\":[{\"appRuleType\":1,\"verifiedAppRepoIDs\":[" + initech + "]}],\"removedRules\":[{\"appRuleType\":4,\"appRuleIDs\":[" + rule(allowGroup, 4) + "]}]}", UPDATE);
        assertTrue(edit.json().getBoolean("status"), edit.toString());
        assertEquals(List.of(1, 1, 1, 2, 3), ruleTypes(allowGroup));
        assertEquals("Dev Tools Allow v2", TestDb.rows("SELECT GROUP_NAME FROM ApplicationGroupDetails WHERE APP_GROUP_ID = ?", allowGroup).get(0).get(0));
        TestHost.settle();
        // After settle() the agent file has gained Initech and lost tool.exe.
        assertEquals(new TreeSet<>(List.of("Acme Corp", "Acme Editor", "Globex Inc", "Initech", "acmeedit.exe")), agentFileNames(allowGroup));

        // A groupID in the body that differs from the path id is refused with 403.
        assertEquals(403, host.call("PUT", "/appctrl/appgroups/" + allowGroup, "{\"groupID\":999999,\"addedRules\":[{\"appRuleType\":1,\"verifiedAppRepoIDs\":[" + acme + "]}]}", UPDATE).code);
        // The same name and description with no rule changes gives 304.
        assertEquals(304, host.call("PUT", "/appctrl/appgroups/" + allowGroup, "{\"groupID\":" + allowGroup + ",\"appGroupName\":\"Dev Tools Allow v2\",\"description\":\"d\"}", UPDATE).code);
        assertEquals(400, host.call("PUT", "/appctrl/appgroups/999999", "{\"groupID\":999999,\"addedRules\":[{\"appRuleType\":1,\"verifiedAppRepoIDs\":[" + acme + "]}]}", UPDATE).code);
        // A refused edit that mixes a rename, an unknown repo id and a removal; the next two
        // checks show that none of it took effect.
        assertNotEquals(200, host.call("PUT", "/appctrl/appgroups/" + allowGroup, "{\"groupID\":" + allowGroup + ",\"appGroupName\":\"Renamed by a refused edit\","
                + "\"addedRules\":[{\"appRuleType\":1,\"verifiedAppRepoIDs\":[999999]}],\"removedRules\":[{\"appRuleType\":2,\"appRuleIDs\":[" + rule(allowGroup, 2) + "]}]}", UPDATE).code);
        assertEquals("Dev Tools Allow v2", TestDb.rows("SELECT GROUP_NAME FROM ApplicationGroupDetails WHERE APP_GROUP_ID = ?", allowGroup).get(0).get(0));
        assertEquals(List.of(1, 1, 1, 2, 3), ruleTypes(allowGroup));
    }

    @Test
    @Order(7)
    void j5DeletesAnAppGroupButNotOneThatAPolicyUses() throws Exception {
        long scratch = host.appGroup("Scratch", 1, 1, "[{\"appRuleType\":1,\"verifiedAppRepoIDs\":[" + globex + "]}]");
        // Settling first makes sure the agent file existed, so the later exists() check shows that
        // deletion removed it.
        TestHost.settle();
        Answer deleted = host.call("PUT", "/appctrl/appgroups/delete/" + scratch, "{}", "application/deleteAppGroup.v1+json");
        assertTrue(deleted.json().getBoolean("status"), deleted.toString());
        assertEquals(List.of(), TestDb.rows("SELECT APP_GROUP_ID FROM ApplicationGroupDetails WHERE APP_GROUP_ID = ?", scratch));
        assertEquals(List.of(), ruleTypes(scratch));
        TestHost.settle();
        // After settle() the group's agent file is gone.
        assertFalse(host.clientData("appcontrol/appgroups/" + scratch + ".json").exists());

        // Deploys allowGroup to Finance PCs. This makes its delete return 403 and also makes j9
        // drop Finance PCs under exACG=true.
        host.policy(101, 1, allowGroup);
        assertEquals(403, host.call("PUT", "/appctrl/appgroups/delete/" + allowGroup, "{}", "application/deleteAppGroup.v1+json").code);
        assertEquals(1, TestDb.rows("SELECT APP_GROUP_ID FROM ApplicationGroupDetails WHERE APP_GROUP_ID = ?", allowGroup).size());
        assertEquals(400, host.call("PUT", "/appctrl/appgroups/delete/999999", "{}", "application/deleteAppGroup.v1+json").code);

        // a technician with write access to all computers may not edit a group that another user made and a policy uses
        TestDb.exec("DELETE FROM AaaAuthorizedRole WHERE ACCOUNT_ID = 1 AND ROLE_ID = 3");
        // Marks the group as made by account 2 while account 1 has lost role 3, which is the case
        // the comment above describes.
        TestDb.exec("UPDATE ApplicationGroupDetails SET CREATED_BY = 2 WHERE APP_GROUP_ID = ?", allowGroup);
        // finally restores the role and the creator so that later tests run as account 1 with full
        // rights again.
        try {
            assertEquals(403, host.call("PUT", "/appctrl/appgroups/" + allowGroup, "{\"groupID\":" + allowGroup + ",\"appGroupName\":\"Renamed\"}", UPDATE).code);
        } finally {
            TestDb.exec("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 3)");
            TestDb.exec("UPDATE ApplicationGroupDetails SET CREATED_BY = 1 WHERE APP_GROUP_ID = ?", allowGroup);
        }
    }

    @Test
    @Order(8)
    void j9ListsTheCustomGroupsThatCanTakeAPolicy() throws Exception {
        // The list is compared exactly, so the endpoint's order is pinned. "All Managed Computers"
        // comes from the host, since start() does not create it.
        assertEquals(List.of("All Managed Computers", "Dyn Laptops", "Finance PCs", "HR PCs"), names(host.get("/appctrl/customgroups").array(), "customGroupName"));
        assertEquals(List.of("All Managed Computers", "Dyn Laptops", "HR PCs"), names(host.get("/appctrl/customgroups?exACG=true").array(), "customGroupName"));
        assertEquals(List.of("All Managed Computers", "Finance PCs", "HR PCs"), names(host.get("/appctrl/customgroups?exDCG=true").array(), "customGroupName"));
        // searchStr matches part of the group name.
        assertEquals(List.of("HR PCs"), names(host.get("/appctrl/customgroups?searchStr=HR").array(), "customGroupName"));
    }

    @Test
    @Order(9)
    void j10ListsTheAllowListedApplicationsOfARuleType() throws Exception {
        // Adds a second type-1 group holding Globex before the allow-listed applications are
        // listed.
        host.appGroup("Block Initech", 1, 1, "[{\"appRuleType\":1,\"verifiedAppRepoIDs\":[" + globex + "]}]");
        // sorted() also removes duplicates, so this check does not show whether a name appears
        // more than once.
        assertEquals(List.of("Acme Corp", "Globex Inc", "Initech"), sorted(names(host.get("/appctrl/allwhitelistapplication?ruleType=1&startIndex=0&limit=50").json().getJSONArray("applicationRules"), "displayName")));
        assertEquals(List.of("Initech"), names(host.get("/appctrl/allwhitelistapplication?ruleType=1&searchStr=Init&startIndex=0&limit=50").json().getJSONArray("applicationRules"), "displayName"));
        // Without ruleType the list is empty.
        assertEquals(0, host.get("/appctrl/allwhitelistapplication?startIndex=0&limit=50").json().getJSONArray("applicationRules").length());
    }

    @Test
    @Order(10)
    void j11KeepsOnePrivilegeGroupAndClearsItsAppsWhenSwitchedToAllAllowListed() throws Exception {
        String type = "application/addUpdatePrivilegeAppGroup.v1+json";
        // groupID is -1 while no privilege group exists.
        assertEquals(-1, host.get("/appctrl/privilegeAppGroup").json().getLong("groupID"));
        // appGroupType 1 is refused with 403, and type 2 is accepted.
        assertEquals(403, host.call("POST", "/appctrl/privilegeAppGroup", "{\"appGroupType\":1,\"configSpecificAppEnabled\":true,\"addedRules\":[{\"appRuleType\":1,\"verifiedAppRepoIDs\":[" + acme + "]}]}", type).code);
        Answer created = host.call("POST", "/appctrl/privilegeAppGroup", "{\"appGroupType\":2,\"configSpecificAppEnabled\":true,\"addedRules\":[{\"appRuleType\":1,\"verifiedAppRepoIDs\":[" + acme + "]}]}", type);
        assertTrue(created.json().getBoolean("status"), created.toString());
        JSONObject group = host.get("/appctrl/privilegeAppGroup").json();
        long id = group.getLong("groupID");
        assertEquals("Default_Privilege_Group", group.getString("appGroupName"));
        assertEquals(List.of("Acme Corp"), names(group.getJSONArray("applicationRules"), "displayName"));
        TestHost.settle();
        assertEquals(new TreeSet<>(List.of("Acme Corp")), agentFileNames(id));

        // A type-3 request with configSpecificAppEnabled false keeps GROUP_TYPE 2, sets
        // MANUAL_ELEVATION, clears every rule and leaves exactly one Default_Privilege_Group row.
        assertEquals(200, host.call("POST", "/appctrl/privilegeAppGroup", "{\"appGroupType\":3,\"configSpecificAppEnabled\":false,\"manualElevationEnabled\":true}", type).code);
        assertEquals(List.of(List.of(2, true)), TestDb.rows("SELECT GROUP_TYPE, MANUAL_ELEVATION FROM ApplicationGroupDetails WHERE APP_GROUP_ID = ?", id));
        assertEquals(List.of(), ruleTypes(id));
        assertEquals(1L, TestDb.rows("SELECT COUNT(*) FROM ApplicationGroupDetails WHERE GROUP_NAME = ?", "Default_Privilege_Group").get(0).get(0));
    }

    @Test
    @Order(11)
    void j12KeepsTheChildProcessGroupAndItsGlobalSettingsUntilItIsDeleted() throws Exception {
        String type = "application/addUpdateChildProcessAppGroup.v1+json";
        // With no child process group yet, a type-1 rule gets 403 and an empty rule list gets 406.
        assertEquals(403, host.call("POST", "/appctrl/childProcessGroup", "{\"addedRules\":[{\"appRuleType\":1,\"verifiedAppRepoIDs\":[" + acme + "]}]}", type).code);
        assertEquals(406, host.call("POST", "/appctrl/childProcessGroup", "{\"addedRules\":[]}", type).code);
        Answer created = host.call("POST", "/appctrl/childProcessGroup", "{\"addedRules\":[{\"appRuleType\":2,\"verifiedAppRepoIDs\":[" + editor + "]},{\"appRuleType\":3,\"verifiedAppRepoIDs\":[" + editorExe + "]}]}", type);
        assertEquals(2, created.json().getJSONArray("applicationRules").length(), created.toString());
        JSONObject group = host.get("/appctrl/childProcessGroup").json();
        long id = group.getLong("groupID");
        // Stored as type 6, which is what the delete check further down looks up.
        assertEquals(6, group.getInt("appGroupType"));
        TestHost.settle();
        JSONObject settings = new JSONObject(Files.readString(host.clientData("appcontrol/globalsettings/acp-global-settings.json").toPath()));
        // The global settings file points at the group's agent file, named after its id plus
        // ".json".
        assertEquals(id + ".json", settings.getJSONObject("acpGlobalSettingsData").getJSONObject("childProcessData").getString("fileName"));

        // The same POST with only removedRules edits the existing group rather than making
        // another.
        assertEquals(200, host.call("POST", "/appctrl/childProcessGroup", "{\"removedRules\":[{\"appRuleType\":2,\"appRuleIDs\":[" + rule(id, 2) + "]}]}", type).code);
        assertEquals(List.of(3), ruleTypes(id));
        // The first delete reports true; the last line shows that a second one, with no group
        // left, reports false.
        assertTrue(host.call("PUT", "/appctrl/deleteChildProcess", null, null).json().getBoolean("status"));
        assertEquals(List.of(), TestDb.rows("SELECT APP_GROUP_ID FROM ApplicationGroupDetails WHERE GROUP_TYPE = 6"));
        TestHost.settle();
        settings = new JSONObject(Files.readString(host.clientData("appcontrol/globalsettings/acp-global-settings.json").toPath()));
        // After settle() the childProcessData key is gone from the global settings.
        assertFalse(settings.getJSONObject("acpGlobalSettingsData").has("childProcessData"));
        assertFalse(host.call("PUT", "/appctrl/deleteChildProcess", null, null).json().getBoolean("status"));
    }

    @Test
    @Order(12)
    void j13SwitchesChildOnChildRestrictionInTheCustomerMetadata() throws Exception {
        // The metadata file is read right away, without settle(), and is expected to reflect the
        // switch already.
        assertEquals(204, host.get("/appctrl/childonchildstatus?isEnabled=true").code);
        assertTrue(new JSONObject(Files.readString(host.clientData("customer-meta-data.json").toPath())).getBoolean("ACPChildOnChild"));
        // Only the file is checked here; the response code is not.
        host.get("/appctrl/childonchildstatus?isEnabled=false");
        assertFalse(new JSONObject(Files.readString(host.clientData("customer-meta-data.json").toPath())).getBoolean("ACPChildOnChild"));
    }

    @Test
    @Order(13)
    void j30ShowsTheRenameNoticeUntilTheUserDismissesIt() throws Exception {
        assertFalse(host.get("/appctrl/appGrpNameChangeMsg").json().getBoolean("showAppGrpNameChangeMsg"));
        // MERGE … KEY upserts the row by PARAM_NAME, turning the host-wide notice on.
        TestDb.exec("MERGE INTO SyMParameter (PARAM_NAME, PARAM_VALUE) KEY (PARAM_NAME) VALUES (?, ?)", "isAppGrpNameChangeMsgNeed", "true");
        assertTrue(host.get("/appctrl/appGrpNameChangeMsg").json().getBoolean("showAppGrpNameChangeMsg"));
        // The dismissal is stored per user in UserParams for account 1. The notice then stays
        // hidden even though the SyMParameter flag is still "true".
        assertTrue(host.call("PUT", "/appctrl/appGrpNameChangeMsg", null, null).json().getBoolean("appGrpNameChangeMsgStatus"));
        assertEquals(List.of(List.of("true")), TestDb.rows("SELECT PARAM_VALUE FROM UserParams WHERE USER_ACCOUNT_ID = 1 AND PARAM_NAME = ?", "isAppGrpNameChangeMsgShowed"));
        assertFalse(host.get("/appctrl/appGrpNameChangeMsg").json().getBoolean("showAppGrpNameChangeMsg"));
    }

    @Test
    @Order(14)
    void j31ShowsTheMacPromotionUntilTheUserDismissesIt() throws Exception {
        // The body is the bare text "false" or "true", not JSON.
        assertEquals("false", host.get("/appctrl/macpromo").body);
        TestDb.exec("MERGE INTO AppCtrlParams (PARAM_NAME, PARAM_VALUE) KEY (PARAM_NAME) VALUES (?, ?)", "ACP_MAC_PROMO", "true");
        assertEquals("true", host.get("/appctrl/macpromo").body);
        // A POST dismisses the promotion for account 1 by storing ACP_MAC_PROMO as "false" in
        // UserParams.
        assertEquals(200, host.call("POST", "/appctrl/macpromo", null, null).code);
        assertEquals(List.of(List.of("false")), TestDb.rows("SELECT PARAM_VALUE FROM UserParams WHERE USER_ACCOUNT_ID = 1 AND PARAM_NAME = ?", "ACP_MAC_PROMO"));
        assertEquals("false", host.get("/appctrl/macpromo").body);
    }

    @Test
    @Order(15)
    void j32TellsWhetherTheModuleRendersDuringMigrationAndThePamStatus() throws Exception {
        assertTrue(host.get("/appctrl/isModuleRenderable?taskID=1").json().getBoolean("isModuleRenderable"));
        // Of the two task ids tried, the migration flag hides only task 1; task 2 still renders.
        TestDb.exec("MERGE INTO AppCtrlParams (PARAM_NAME, PARAM_VALUE) KEY (PARAM_NAME) VALUES (?, ?)", "isAppCtrlMigrationCompleted", "false");
        assertFalse(host.get("/appctrl/isModuleRenderable?taskID=1").json().getBoolean("isModuleRenderable"));
        assertTrue(host.get("/appctrl/isModuleRenderable?taskID=2").json().getBoolean("isModuleRenderable"));
        assertFalse(host.get("/appctrl/integration/status").json().getBoolean("isPam"));
    }

    /** The rule types of the app group's rules, in order. */
    private static List<Object> ruleTypes(long appGroup) throws Exception {
        // Filled from rows sorted by type (ORDER BY 1), so callers compare against ascending
        // lists; it is empty for a deleted group or one with no rules.
        List<Object> types = new ArrayList<>();
        for (List<Object> row : TestDb.rows("SELECT m.APP_RULE_TYPE FROM ACPApplicationGroupToRulesRel r JOIN MasterApplicationRules m ON m.APP_RULE_ID = r.APP_RULE_ID"
                + " WHERE r.APP_GROUP_ID = ? ORDER BY 1", appGroup)) {
            types.add(row.get(0));
        }
        return types;
    }

    /** The id of the app group's first rule of the type. */
    private static Object rule(long appGroup, int type) throws Exception {
        // get(0) throws when the group has no rule of that type; the tests call it only where such
        // a rule exists.
        return TestDb.rows("SELECT m.APP_RULE_ID FROM ACPApplicationGroupToRulesRel r JOIN MasterApplicationRules m ON m.APP_RULE_ID = r.APP_RULE_ID"
                + " WHERE r.APP_GROUP_ID = ? AND m.APP_RULE_TYPE = ?", appGroup, type).get(0).get(0);
    }

    /** The application names in the app group's agent file. */
    private static TreeSet<String> agentFileNames(long appGroup) throws Exception {
        // The TreeSet sorts the names and merges duplicates.
        TreeSet<String> names = new TreeSet<>();
        // The file is read directly and a missing file throws, so callers call settle() first.
        JSONArray rules = new JSONObject(Files.readString(host.clientData("appcontrol/appgroups/" + appGroup + ".json").toPath())).getJSONArray("rules");
        for (int i = 0; i < rules.length(); i++) {
            JSONObject details = rules.getJSONObject(i).getJSONObject("ruleDetails");
            // The first key present wins: an executable or hash rule gives its fileName (for
            // example "acmeedit.exe"), a product rule "Acme Editor", and a vendor rule "Acme
            // Corp"; with none of them the result is "".
            names.add(details.optString("fileName", details.optString("productName", details.optString("vendorName"))));
        }
        return names;
    }

    /** The key's values in the answer's applicationRules (each with a ruleDetails JSON text). */
    private static List<String> names(Answer answer, String key) {
        return names(answer.json().getJSONArray("applicationRules"), key);
    }

    /** The key's values in each item, or in each item's ruleDetails JSON text. */
    private static List<String> names(JSONArray items, String key) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // Uses the item's own key when it has one (as customgroups items do); otherwise it
            // parses the ruleDetails text, and getString throws if the key is in neither.
            names.add(item.has(key) ? item.getString(key) : new JSONObject(item.getString("ruleDetails")).getString(key));
        }
        return names;
    }

    private static List<String> sorted(List<String> names) {
        // Sorted copy with duplicates removed.
        return new ArrayList<>(new TreeSet<>(names));
    }
}
