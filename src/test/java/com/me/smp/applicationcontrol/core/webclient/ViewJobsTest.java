/*
 * Starts one TestHost for the whole class, seeds a scenario through the host's API and direct
 * inserts, and then checks many table views. Each view is fetched with GET /views/... and
 * flattened by view() into one "a|b|c" string per row. The tests run in @Order sequence over
 * shared state; the temporary-access test creates a policy, so any later test sees it. The static
 * ids captured during setup are placed into the query strings. "-" means the view sent no cell for
 * an alias, while "null" means it sent a cell whose value is null.
 */
package com.me.smp.applicationcontrol.core.webclient;

import com.me.smp.applicationcontrol.TestHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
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

import static com.me.smp.applicationcontrol.TestDb.computer;
import static com.me.smp.applicationcontrol.TestDb.customGroup;
import static com.me.smp.applicationcontrol.TestDb.exec;
import static com.me.smp.applicationcontrol.TestDb.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * J66-J78: the table views as GET /api/v1/views/{view} renders them, with their cells transformed (J78), on a custom group
 * "Sales CG" (PC-601, PC-602 on Windows, PC-603 a Mac) with a policy of two app groups, PC-604 outside it, and what the
 * agents reported: acmetool.exe on 601 and 602, globex.exe on 601 and 604 (blocked there), initrode.exe (no certificate)
 * on 602, store apps, requests, an elevation, a child process, a scan and local administrators.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ViewJobsTest {
    /**
     * The rendered platform value for Windows; every assertion that expects it also requests
     * isExport=true, and the same column shows "-" without it.
     */
    private static final String WIN = "dc.common.WINDOWS";
    /**
     * The rendered verification status of verified entries; entries with IS_VERIFIED 0 render as
     * smp.appctrl.vendor.uncertified instead.
     */
    private static final String CERTIFIED = "smp.appctrl.vendor.certified";
    private static TestHost host;
    private static long acmeExe;
    private static long globexProduct;
    private static long allow;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start();
        customGroup(501, "Sales CG", 1);
        computer(601, 501L, 1);
        computer(602, 501L, 1);
        computer(603, 501L, 2);
        computer(604, null, 1);
        // the repository (J8) and the store apps the agents found
        long acmeVendor = host.customRule("{\"appRuleType\":1,\"vendorName\":\"Acme Corp\",\"isVerified\":true,\"platformID\":1}").getLong("vendorID");
        long acmeProduct = host.customRule("{\"appRuleType\":2,\"vendorName\":\"Acme Corp\",\"productName\":\"Acme Tool\",\"isVerified\":true,\"platformID\":1}")
                .getLong("productVendorID");
        // The format arguments go in the order vendor, product, file.
        String exe = "{\"appRuleType\":3,\"vendorName\":\"%s\",\"productName\":\"%s\",\"fileName\":\"%s\",\"platformID\":1,\"isVerified\":true}";
        host.customRule(String.format(exe, "Acme Corp", "Acme Tool", "acmetool.exe"));
        globexProduct = host.customRule(String.format(exe, "Globex Inc", "Globex Suite", "globex.exe")).getLong("productVendorID");
        // This rule has no product and no isVerified, so later views show "--" for its product and
        // the uncertified status.
        host.customRule("{\"appRuleType\":3,\"vendorName\":\"Initech\",\"fileName\":\"initrode.exe\",\"platformID\":1}");
        long toolHash = host.customRule("{\"appRuleType\":4,\"fileName\":\"tool.exe\",\"sha256Hash\":\"aa11bb22\",\"hashType\":1,\"platformID\":1}")
                .getLong("fileHashID");
        // Only store app 751 is placed in an app group (rule type 9 below), so 752 is the one
        // expected in the unmanaged, requested and unassociated store-app views.
        exec("INSERT INTO StoreAppRepo (STOREAPP_ID, CUSTOMER_ID, PACKAGE_FAMILY_NAME, DISPLAY_NAME, NAME, PUBLISHER_DISPLAY_NAME) VALUES"
                + " (751, 1, 'Contoso.Notes_8w', 'Contoso Notes', 'Contoso.Notes', 'Contoso'),"
                + " (752, 1, 'Fabrikam.Chat_8w', 'Fabrikam Chat', 'Fabrikam.Chat', 'Fabrikam')");
        // Looked up only after the executable rule above has created the row.
        acmeExe = epv("acmetool.exe");
        // J3 app groups, J14 their policy on Sales CG (medium flexibility)
        allow = host.appGroup("Allow Acme", 0, 1, "[{appRuleType:1,verifiedAppRepoIDs:[" + acmeVendor + "]},{appRuleType:2,verifiedAppRepoIDs:[" + acmeProduct
                + "]},{appRuleType:3,verifiedAppRepoIDs:[" + acmeExe + "]},{appRuleType:4,unVerifiedAppRepoIDs:[" + toolHash + "]},"
                + "{appRuleType:5,folderPaths:['C:/Tools']},{appRuleType:9,verifiedAppRepoIDs:[751]}]");
        long block = host.appGroup("Block Globex", 1, 1, "[{appRuleType:3,verifiedAppRepoIDs:[" + epv("globex.exe") + "]}]");
        // The response body is the new policy id; flexibility 1 is what the managed-group view
        // renders as the medium-flexibility key.
        long policy = Long.parseLong(host.call("POST", "/appconfig/deployAppCtrlConfig", "{\"resourceID\":501,\"cgCategory\":1,\"appGroupIds\":[" + allow + ","
                + block + "],\"actionType\":2,\"flexibility\":1,\"needPrivilege\":false,\"platformID\":1,\"policySettingBean\":{\"templateDescription\":\"\","
                + "\"messageSettingBean\":{\"isEnabled\":1,\"blockMsgContent\":\"No\"},\"commonSettingBean\":{\"isAppRequestable\":1}}}",
                "application/deployAppCtrlConfig.v1+json").body);
        // Lets work started by the deploy finish, so the status update below finds the group's
        // ResourcePolicy rows.
        TestHost.settle();
        // what the agents report
        exec("UPDATE ResourcePolicy SET STATUS_ID = 6, REMARKS = 'applied' WHERE RESOURCE_ID = 601 AND POLICY_ID = ?", policy);
        // Hash row 703 (initrode.exe) is stored with IS_VERIFIED 0, which drives the
        // no-certificate and uncertified views.
        exec("INSERT INTO ACPFileHashDetails (FILE_HASH_ID, SHA256_HASH, HASH_TYPE, FILE_NAME, PLATFORM_ID, CUSTOMER_ID) VALUES"
                + " (701, 'acac01', 1, 'acmetool.exe', 1, 1), (702, 'glgl02', 1, 'globex.exe', 1, 1), (703, 'inin03', 1, 'initrode.exe', 1, 1)");
        exec("INSERT INTO ACPHashExeProductVendorRel (HASH_EXE_PROD_VENDOR_ID, EXE_PRODUCT_VENDOR_ID, FILE_HASH_ID, IS_VERIFIED, IS_ELEVATED, LAST_UPDATED_TIME,"
                + " CUSTOMER_ID) VALUES (701, ?, 701, 1, 0, 1000, 1), (702, ?, 702, 1, 0, 1000, 1), (703, ?, 703, 0, 0, 1000, 1)",
                acmeExe, epv("globex.exe"), epv("initrode.exe"));
        // Rows 801–805 link computers to hashed executables with their paths; 603 has none, so it
        // never appears in the application views.
        exec("INSERT INTO ACPResourceExecutableList (RESOURCE_EXE_MAP_ID, RESOURCE_ID, HASH_EXE_PROD_VENDOR_ID, FILE_PATH, LAST_UPDATED_TIME) VALUES"
                + " (801, 601, 701, 'C:/Acme/acmetool.exe', 1000), (802, 601, 702, 'C:/Globex/globex.exe', 1000), (803, 602, 701, 'D:/acmetool.exe', 1000),"
                + " (804, 602, 703, 'C:/Initech/initrode.exe', 1000), (805, 604, 702, 'E:/globex.exe', 1000)");
        // blocked on 601 and 604 (Nov 15, 2023 noon UTC and an hour later), elevated on 602
        exec("INSERT INTO ACPEventReport (RESOURCE_EXE_MAP_ID, APP_RULE_ID, EVENT_TYPE_ID, EVENT_TIME, PLATFORM_ID) VALUES"
                + " (802, 1, 0, 1700049600000, 1), (805, 1, 0, 1700053200000, 1), (803, 1, 4, 1700049600000, 1)");
        // A NULL ELEVATED_USER renders as dc.common.UNKNOWN in the elevated-applications view.
        exec("INSERT INTO ElevatedApplications (RESOURCE_EXE_MAP_ID, ELEVATED_USER, ELEVATED_REASON, ELEVATED_TIME) VALUES (803, NULL, 'update', 1700049600000)");
        // Hash 702 (globex.exe) is recorded as a child of 701 (acmetool.exe), which
        // ChildProcessRepository shows as a parent|child pair.
        exec("INSERT INTO ACPChildProcessApplications (CHILD_HASH_EXE_PROD_VENDOR_ID, PARENT_HASH_EXE_PROD_VENDOR_ID, LAST_UPDATED_TIME) VALUES (702, 701, 1000)");
        exec("INSERT INTO ResourceStoreAppList (RESOURCE_ID, STOREAPP_ID, LAST_UPDATED_ON) VALUES (601, 751, 1000), (601, 752, 1000), (602, 752, 1000)");
        // The three requests come from computers in Sales CG, which gives the REQUESTCOUNT of 3 in
        // the managed-group view; the next two inserts tie 901 and 902 to hashes and 903 to store
        // app 752.
        exec("INSERT INTO AppCtrlResourceRequest (REQUEST_ID, CUSTOMER_ID, RESOURCE_ID, REQUEST_TYPE, REQUEST_REASON, REQUESTED_TIME) VALUES"
                + " (901, 1, 601, 0, 'globex please', 1000), (902, 1, 602, 0, 'initrode please', 2000), (903, 1, 602, 0, 'chat please', 3000)");
        exec("INSERT INTO ACPReqExeRel (REQUEST_ID, HASH_EXE_PROD_VENDOR_ID) VALUES (901, 702), (902, 703)");
        exec("INSERT INTO ACPReqStoreAppMapping (REQUEST_ID, STOREAPP_ID) VALUES (903, 752)");
        // Only 601 has a scan status, so the scan view shows null in that column for every other
        // computer.
        exec("INSERT INTO AppCtrlClientScanStatus (RESOURCE_ID, SCAN_STATUS_ID, LAST_SCAN_TIME) VALUES (601, 1, 1700049600000)");
        // Only 601 gets a branch office, so 604's branch cell renders null in the blocked-on view.
        exec("INSERT INTO BranchOfficeDetails (BRANCH_OFFICE_ID, BRANCH_OFFICE_NAME) VALUES (1, 'Pune')");
        exec("INSERT INTO BranchMemberResourceRel (RESOURCE_ID, BRANCH_OFFICE_ID) VALUES (601, 1)");
        // The two accounts on 601 give LOCAL_ADMIN_USER_COUNT 2; 602 has a mapping row with
        // REMEDIATION_STATUS 2 but no accounts, so its count is null and its checkbox is disabled.
        exec("INSERT INTO ACPAdminGroupUsers (RESOURCE_ID, SID, ACCOUNT_NAME, DOMAIN, FULL_NAME, BUILTIN_ADMIN_ENABLED) VALUES"
                + " (601, 'S-1-5-21-9-1', 'jdoe', 'CORP', 'jdoe', FALSE), (601, 'S-1-5-21-9-2', 'asmith', 'CORP', 'asmith', FALSE)");
        exec("INSERT INTO ACPAdminUserComputerMappingRel (RESOURCE_ID, CUSTOMER_ID, REMEDIATION_STATUS) VALUES (601, 1, 0), (602, 1, 2)");
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop();
    }

    private static long epv(String file) throws Exception {
        // Takes the first matching row, so each file name is expected to belong to one executable;
        // the cast needs the column to come back as a Long.
        return (Long) rows("SELECT x.EXE_PRODUCT_VENDOR_ID FROM ACPExeProductVendorRel x JOIN ACPExecutableDetails e ON e.EXECUTABLE_ID = x.EXECUTABLE_ID"
                + " WHERE e.FILE_NAME = ?", file).get(0).get(0);
    }

    /** The rendered rows of the view: per row the cells of the aliases joined by "|", a cell being its PAYLOAD if it has one, else its VALUE. */
    private static List<String> view(String pathAndQuery, String... aliases) throws Exception {
        TestHost.Answer answer = host.get("/views/" + pathAndQuery);
        // The response itself is the failure message, so a non-200 answer shows its body.
        assertEquals(200, answer.code, answer.toString());
        JSONArray rows = answer.json().getJSONArray("rows");
        // Cells follow the order of the aliases passed; a missing cell gives "-", and a present
        // cell gives PAYLOAD when it has one, else VALUE, so a JSON null value prints as "null".
        return IntStream.range(0, rows.length()).mapToObj(rows::getJSONObject).map(row -> Arrays.stream(aliases).map(alias -> {
            JSONObject cell = row.optJSONObject(alias);
            return cell == null ? "-" : String.valueOf(cell.has("PAYLOAD") ? cell.get("PAYLOAD") : cell.get("VALUE"));
        }).collect(Collectors.joining("|"))).toList();
    }

    @Test
    @Order(1)
    void j66ListsTheAppGroupsAndTheCustomGroupsUsingOne() throws Exception {
        // _SB and _SO sort by group name descending, which puts Block Globex first; without
        // isExport the PLATFORM_ID cell is absent.
        assertEquals(List.of("Block Globex|1|1|admin|-", "Allow Acme|0|1|admin|-"), view("ApplicationGroups?_SB=ApplicationGroupDetails.GROUP_NAME&_SO=D",
                "ApplicationGroupDetails.GROUP_NAME", "ApplicationGroupDetails.GROUP_TYPE", "COUNT", "CREATED_USER", "ApplicationGroupDetails.PLATFORM_ID"));
        assertEquals(List.of("Block Globex|" + WIN), view("ApplicationGroups?appGroupFilter=1&isExport=true", "ApplicationGroupDetails.GROUP_NAME",
                "ApplicationGroupDetails.PLATFORM_ID"));
        assertEquals(List.of("Sales CG|Default_AppPolicy_CustomGroup_501|admin"), view("AppGroupSpecificCGs?appGroupID=" + allow, "Resource.NAME",
                "Policy.POLICY_NAME", "CREATED_USER"));
        // An unknown app group gives no rows; no aliases are passed because only the row count
        // matters.
        assertEquals(List.of(), view("AppGroupSpecificCGs?appGroupID=999"));
    }

    @Test
    @Order(2)
    void j67ShowsTheDeployedGroupsTheirAppGroupsAndTheStatusOfTheirComputers() throws Exception {
        String[] managed = {"Resource.NAME", "CustomGroup.GROUP_TYPE", "CustomGroup.GROUP_CATEGORY", "COMPUTERCOUNT", "COMPLETEDCOUNT", "COUNT", "FLEX",
            "REQUESTCOUNT", "Action"};
        // The cells are 2 computers (601 and 602), 1 completed (601 with status 6), 2 app groups
        // and 3 requests; Action is present with a null value, while the export version omits it
        // and FLEX.
        assertEquals(List.of("Sales CG|Computer|dc.admin.cg.group_static|2|1|2|smp.appctrl.apppolicy.medium_flexibility|3|null"),
                view("AppCtrlManagedCGs?cgWithApplication=request", managed));
        assertEquals(List.of("Sales CG|Computer|dc.admin.cg.group_static|2|1|2|-|3|-"), view("AppCtrlManagedCGs?isExport=true", managed));
        assertEquals(List.of("Sales CG|Allow Acme|2|1", "Sales CG|Block Globex|2|1"), view("ACPPolicySummary?customGroupId=501", "Resource.NAME",
                "ApplicationGroupDetails.GROUP_NAME", "COMPUTERCOUNT", "COMPLETEDCOUNT"));
        assertEquals(List.of("Sales CG|Allow Acme", "Sales CG|Block Globex"), view("ACPPolicySummary?customGroupId=501&flexibilityFilter=1", "Resource.NAME",
                "ApplicationGroupDetails.GROUP_NAME"));
        assertEquals(List.of("Block Globex|admin"), view("AppCtrlCGAppGroupSummary?customGroupID=501&appGroupFilter=1", "ApplicationGroupDetails.GROUP_NAME",
                "MODIFIED_USER"));
        String[] status = {"Resource.NAME", "STATUS", "REMARKS"};
        // platformFilter=1 leaves out the Mac PC-603.
        assertEquals(List.of("PC-601|dc.db.config.status.succeeded|applied", "PC-602|dc.db.config.status.in_progress|smp.appctrl.policystatus.waitingforagent"),
                view("AppCtrlCGComputerSummary?customGroupID=501&cgCategory=1&platformFilter=1", status));
        // Status filter 6 keeps only PC-601, the one row moved to that status.
        assertEquals(List.of("PC-601|dc.db.config.status.succeeded|applied"), view("AppCtrlCGComputerSummary?customGroupID=501&cgCategory=1&deploymentStatusFilter=6",
                status));
    }

    @Test
    @Order(3)
    void j68ShowsWhatTheGroupsPolicyAndAnAppGroupAllowAndBlock() throws Exception {
        // "--" is a rendered placeholder for an empty TEAM_ID, unlike "-", which means the view
        // sent no cell.
        assertEquals(List.of("Allow Acme|Acme Corp|--|" + CERTIFIED), view("CGDeployedVendorDetails?customGroupID=501", "ApplicationGroupDetails.GROUP_NAME",
                "VENDOR_NAME", "TEAM_ID", "VERIFICATION_STATUS"));
        assertEquals(List.of("Block Globex|globex.exe|Globex Inc|-", "Allow Acme|acmetool.exe|Acme Corp|-"),
                view("CGDeployedExecutableDetails?customGroupID=501&platformID=1&_SB=FILE_NAME&_SO=D", "ApplicationGroupDetails.GROUP_NAME", "FILE_NAME",
                        "VENDOR_NAME", "TEAM_ID"));
        // The hash rule's hashType 1 renders as SHA-256.
        assertEquals(List.of("{\"isDisabled\":false}|tool.exe|aa11bb22|SHA-256"), view("CGDeployedDefaultFileHashDetails?appGroupID=" + allow, "checkbox",
                "FILE_NAME", "SHA256_HASH", "ACPFileHashDetails.HASH_TYPE"));
        assertEquals(List.of("Acme Tool|--"), view("CGDeployedDefaultProductDetails?appGroupID=" + allow, "PRODUCT_NAME", "BUNDLE_ID"));
        assertEquals(List.of("C:/Tools"), view("CGDeployedFolderPathDetails?customGroupID=501", "FOLDER_PATH"));
        assertEquals(List.of("Contoso Notes|Contoso"), view("CGDeployedStoreAppDetails?appGroupID=" + allow, "DISPLAY_NAME", "PUBLISHER_DISPLAY_NAME"));
    }

    @Test
    @Order(4)
    void j69ShowsTheGreyListOfTheGroupAndOfAllManagedComputers() throws Exception {
        // COUNT is 1 because within Sales CG only 601 reported globex.exe; 604 is outside the
        // group.
        assertEquals(List.of("{\"isDisabled\":false}|Globex Suite|Globex Inc|" + CERTIFIED + "|-|1"),
                view("UnmanagedProducts?customGroupID=501&cgCategory=1&platformID=1", "checkbox", "ACPProductDetails.PRODUCT_NAME",
                        "ACPVendorDetails.VENDOR_NAME", "IS_VERIFIED", "TEAM_ID", "COUNT"));
        assertEquals(List.of("Globex Suite|1"), view("UnmanagedProducts?customGroupID=501&cgCategory=1&platformID=all", "ACPProductDetails.PRODUCT_NAME", "COUNT"));
        // This query is not limited to Sales CG, and its counts cover 604 too: Globex Suite counts
        // 601 and 604, and Acme Tool counts 601 and 602.
        assertEquals(List.of("Acme Tool|2|" + WIN, "Globex Suite|2|" + WIN), view("UnmanagedProducts?customGroupID=2&cgCategory=10&platformID=1&isExport=true",
                "ACPProductDetails.PRODUCT_NAME", "COUNT", "PLATFORM_ID"));
        assertEquals(List.of("initrode.exe|inin03|1"), view("UnmanagedFileHash?customGroupID=501&cgCategory=1&platformID=1", "ACPFileHashDetails.FILE_NAME",
                "ACPFileHashDetails.SHA256_HASH", "COUNT"));
        // Fabrikam Chat is on 601 and 602 and in no app group; Contoso Notes, which Allow Acme
        // holds, is not listed.
        assertEquals(List.of("Fabrikam Chat|2"), view("UnmanagedStoreApps?customGroupID=501&cgCategory=1", "StoreAppRepo.DISPLAY_NAME", "COUNT"));
    }

    @Test
    @Order(5)
    void j70ShowsTheApplicationsTheGroupsUsersRequested() throws Exception {
        // Request 901 points at the globex.exe hash, so it is counted under the Globex Suite
        // product.
        assertEquals(List.of("Globex Suite|Globex Inc|" + CERTIFIED + "|1"), view("RequestedProducts?customGroupID=501", "ACPProductDetails.PRODUCT_NAME",
                "ACPVendorDetails.VENDOR_NAME", "IS_VERIFIED", "COUNT"));
        assertEquals(List.of("initrode.exe|Initech|1"), view("RequestedExecutables?customGroupID=501", "ACPExecutableDetails.FILE_NAME",
                "ACPVendorDetails.VENDOR_NAME", "COUNT"));
        assertEquals(List.of("initrode.exe|inin03"), view("RequestedFileHash?customGroupID=501", "ACPFileHashDetails.FILE_NAME", "ACPFileHashDetails.SHA256_HASH"));
        // In export the checkbox cell is absent.
        assertEquals(List.of("-|Fabrikam Chat|1"), view("RequestedStoreApps?customGroupID=501&isExport=true", "checkbox", "StoreAppRepo.DISPLAY_NAME", "COUNT"));
    }

    @Test
    @Order(6)
    void j71ShowsTheInventoryReports() throws Exception {
        assertEquals(List.of("Acme Tool|Acme Corp|" + CERTIFIED, "Globex Suite|Globex Inc|" + CERTIFIED), view("NetworkProductRepository",
                "ACPProductDetails.PRODUCT_NAME", "ACPVendorDetails.VENDOR_NAME", "IS_VERIFIED"));
        // The association filter keeps only the product that Allow Acme references.
        assertEquals(List.of("Acme Tool"), view("NetworkProductRepository?associationFilter=associated", "ACPProductDetails.PRODUCT_NAME"));
        // The lower-case search "fab" is expected to match "Fabrikam Chat".
        assertEquals(List.of("Fabrikam Chat|PC-601", "Fabrikam Chat|PC-602"), view("DiscoveredStoreApp?SEARCH_COLUMN=StoreAppRepo.DISPLAY_NAME&SEARCH_VALUE=fab",
                "StoreAppRepo.DISPLAY_NAME", "Resource.NAME"));
        assertEquals(List.of("acmetool.exe|globex.exe"), view("ChildProcessRepository", "PARENT_FILE_NAME", "CHILD_FILE_NAME"));
        // "--" is shown for the product because the initrode.exe rule had none.
        assertEquals(List.of("initrode.exe|--|Initech|inin03"), view("ExecutableWithoutValidCertificateReport", "ACPExecutableDetails.FILE_NAME",
                "ACPProductDetails.PRODUCT_NAME", "ACPVendorDetails.VENDOR_NAME", "ACPFileHashDetails.SHA256_HASH"));
    }

    @Test
    @Order(7)
    void j72ShowsTheApplicationsInNoAppGroup() throws Exception {
        // Globex Suite is in no app group's product list and is seen on 601 and 604, so its count
        // is 2.
        assertEquals(List.of("Globex Suite|Globex Inc|--|" + CERTIFIED + "|2"), view("UnassociatedProduct", "ACPProductDetails.PRODUCT_NAME",
                "ACPVendorDetails.VENDOR_NAME", "ACPProductDetails.BUNDLE_ID", "IS_VERIFIED", "COUNT"));
        assertEquals(List.of("initrode.exe|Initech|smp.appctrl.vendor.uncertified|1"), view("UnassociatedExecutable", "ACPFileHashDetails.FILE_NAME",
                "ACPVendorDetails.VENDOR_NAME", "IS_VERIFIED", "COUNT"));
        assertEquals(List.of("Fabrikam Chat|2"), view("UnassociatedStoreApp", "StoreAppRepo.DISPLAY_NAME", "COUNT"));
    }

    @Test
    @Order(8)
    void j73ShowsTheBlockedAndElevatedApplicationsAndTheirComputers() throws Exception {
        // Both Globex rows count 2, one per blocked computer (601 and 604).
        assertEquals(List.of("Globex Suite|Globex Inc|--|2", "Globex Suite|Globex Inc|globex.exe|2"), view("BlockListApplications", "ACPProductDetails.PRODUCT_NAME",
                "ACPVendorDetails.VENDOR_NAME", "ACPFileHashDetails.FILE_NAME", "COUNT"));
        // EVENT_TIME is matched by its start only, so the time-of-day part of the rendered value
        // is not checked.
        List<String> blockedOn = view("ResourceBlockListApplications?isVerified=1&productVendorID=" + globexProduct, "Resource.NAME",
                "BranchOfficeDetails.BRANCH_OFFICE_NAME", "EVENT_TIME");
        assertEquals(2, blockedOn.size(), blockedOn.toString());
        assertTrue(blockedOn.get(0).startsWith("PC-601|Pune|Nov 15, 2023") && blockedOn.get(1).startsWith("PC-604|null|Nov 15, 2023"), blockedOn.toString());
        assertEquals(List.of("PC-601|1", "PC-604|1"), view("TopBlackListSystems", "Resource.NAME", "COUNT"));
        // The only elevation event is on 803 (acmetool.exe on 602), so Acme Tool counts 1.
        assertEquals(List.of("Acme Tool|Acme Corp|" + CERTIFIED + "|1"), view("PrivilegeApplicationDetails", "ACPProductDetails.PRODUCT_NAME",
                "ACPVendorDetails.VENDOR_NAME", "IS_VERIFIED", "COUNT"));
        assertEquals(List.of("acmetool.exe|D:/acmetool.exe|PC-602|dc.common.UNKNOWN|update|" + WIN), view("ElevatedApplications?isExport=true",
                "ACPExecutableDetails.FILE_NAME", "ACPResourceExecutableList.FILE_PATH", "COMPUTER_NAME", "USER_NAME", "ElevatedApplications.ELEVATED_REASON",
                "Computer.OS_PLATFORM"));
    }

    @Test
    @Order(9)
    void j74ShowsTheComputersAnApplicationWasSeenOn() throws Exception {
        // With rule type 3 the executable id selects every computer that reported it, in any
        // group.
        assertEquals(List.of("PC-601|C:/Acme/acmetool.exe", "PC-602|D:/acmetool.exe"), view("ApplicationComputers?appRuleType=3&appRuleID=" + acmeExe,
                "Resource.NAME", "FILE_PATH"));
        // The group filter drops 604, so only 601's Globex path remains.
        assertEquals(List.of("PC-601|C:/Globex/globex.exe"), view("ApplicationComputers?appRuleType=2&isVerified=1&customGroupID=501&cgCategory=1&appRuleID="
                + globexProduct, "Resource.NAME", "FILE_PATH"));
    }

    @Test
    @Order(10)
    void j75ShowsTheScannedComputersWithTheirAppControlStatus() throws Exception {
        String[] scan = {"NAME", "AppCtrlClientScanStatus.SCAN_STATUS_ID", "COUNT", "ASSOCIATED_POLICY_COUNT", "Computer.OS_PLATFORM"};
        // PC-604, which belongs to no custom group, is the only row with every count null, and it
        // is the row the unmonitored filter keeps.
        assertEquals(List.of("PC-601|1|2|1|-", "PC-602|null|2|1|-", "PC-603|null|2|null|-", "PC-604|null|null|null|-"), view("AppCtrlScanSystems", scan));
        assertEquals(List.of("PC-604|null|null|null|" + WIN), view("AppCtrlScanSystems?policyStatusFilter=unmonitored&platformFilter=1&isExport=true", scan));
    }

    @Test
    @Order(11)
    void j76ShowsTheTemporaryAccessPoliciesAndTheComputersLocalAdministrators() throws Exception {
        // Creates a 60-minute fixed-duration temporary access policy for 604 through the API, then
        // waits before querying the view.
        TestHost.Answer created = host.call("POST", "/appctrl/temporaryaccess", "{\"computerID\":604,\"policyName\":\"TA PC-604\",\"durationType\":1,"
                + "\"durationMinutes\":60,\"accessSettings\":{\"allowAccessSettings\":{\"jitAccessType\":1},\"elevateAccessSettings\":{\"jitAccessType\":1}}}",
                "application/addTemporaryAccessPolicy.v1+json");
        assertEquals(200, created.code, created.toString());
        TestHost.settle();
        String[] ta = {"checkbox", "Policy.POLICY_NAME", "Resource.NAME", "UR.NAME", "TemporaryAccess.DURATION_TYPE", "Policy.STATUS", "STATUS_ACTION"};
        assertEquals(List.of("{\"isDisabled\":false}|TA PC-604|PC-604|All users|acp.temporaryaccess.duration.type.fixed|dc.db.config.status.in_progress|--"),
                view("ACPTemporaryAccessPolicyListView?tempAccessExpiryFilter=2", ta));
        // With expiry filter 0 the same policy is not listed.
        assertEquals(List.of(), view("ACPTemporaryAccessPolicyListView?tempAccessExpiryFilter=0", ta));

        String[] admins = {"checkbox", "Resource.NAME", "ACPAdminUserComputerMappingRel.REMEDIATION_STATUS", "LOCAL_ADMIN_USER_COUNT"};
        assertEquals(List.of("{\"isDisabled\":false}|PC-601|0|2", "{\"isDisabled\":true}|PC-602|2|null"), view("DiscoveryAndRemediation", admins));
        // The removed-local-admins filter keeps only 602, whose remediation status is 2.
        assertEquals(List.of("{\"isDisabled\":true}|PC-602|2|null"), view("DiscoveryAndRemediation?discoveryRemediationFilter=removedLocalAdmins", admins));
    }

    @Test
    @Order(12)
    void j77SummarisesTheCustomersAppControlCoverageAndLogsItsExport() throws Exception {
        List<Object> events = new ArrayList<>();
        // The handler records the first parameter of each record logged to "DCEventLogger" while
        // the export view is fetched.
        Handler eventLog = new Handler() {
            public void publish(LogRecord record) {
                events.add(record.getParameters()[0]);
            }

            public void flush() {
            }

            public void close() {
            }
        };
        Logger.getLogger("DCEventLogger").addHandler(eventLog);
        assertEquals(List.of("Default Customer|4|1|1"), view("CustomerAppCtrlSummaryView?isExport=true", "CustomerInfo.CUSTOMER_NAME", "MANAGED_COMPUTER",
                "UNMANAGED_COMPUTER", "CG_WITH_APP_REQ"));
        // The handler is detached before the captured list is checked, so only the export
        // request's event is counted; exactly one event with the value 30214 is expected.
        Logger.getLogger("DCEventLogger").removeHandler(eventLog);
        assertEquals(List.of(30214), events);
    }
}
