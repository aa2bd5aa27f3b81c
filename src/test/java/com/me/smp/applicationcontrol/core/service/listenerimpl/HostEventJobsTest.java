/*
 * Drives the module's listeners through the host's SoMHandler and CustomGroupFactory and through
 * its REST jobs, then checks ResourcePolicy rows, user requests, remediation statuses, client
 * files and the audit events caught from the "DCEventLog" logger. The tests run in @Order sequence
 * and share the host, two verified executables, the "Allow Acme" app group, and the discovery
 * configuration that j48 saves and j50 edits. j50 hands remediatedGroup and sharedMember to j51.
 * Most computers and groups are created with fresh ids from TestDb.id() so rows of one test don't
 * match another's queries. Each check follows TestHost.settle() after the event or call.
 */
package com.me.smp.applicationcontrol.core.service.listenerimpl;

import com.adventnet.sym.server.admin.AbstractSoMListenerImpl;
import com.adventnet.sym.server.admin.CustomGroupDetails;
import com.adventnet.sym.server.admin.CustomGroupFactory;
import com.adventnet.sym.server.admin.SoMHandler;
import com.me.devicemanagement.framework.server.admin.SoMEvent;
import com.me.smp.applicationcontrol.TestDb;
import com.me.smp.applicationcontrol.TestHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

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
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The listeners' jobs: the host's computer, domain and custom-group events (J48-J51), raised through the stand-in
 * hubs as the host raises them, and the module's own app-group and policy events (J52-J54), raised by its REST jobs.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HostEventJobsTest {
    /**
     * Content type for the deployAppCtrlConfig call in j53.
     */
    private static final String DEPLOY = "application/deployAppCtrlConfig.v1+json";
    private static final String DR_CONF = "application/localadminusers.v1+json";
    /**
     * A computer's policy rows with status and remarks, ordered by policy id so several rows
     * compare as one string.
     */
    private static final String ROWS = "SELECT POLICY_ID, STATUS_ID, REMARKS FROM ResourcePolicy WHERE RESOURCE_ID = ? ORDER BY POLICY_ID";
    /**
     * Takes exactly three ids; j51 repeats one id to fill the third placeholder.
     */
    private static final String STATUSES = "SELECT RESOURCE_ID, REMEDIATION_STATUS FROM ACPAdminUserComputerMappingRel WHERE RESOURCE_ID IN (?, ?, ?) ORDER BY RESOURCE_ID";
    /** The host's audit events, as the stand-in event log records them. */
    private static final List<String> EVENTS = new ArrayList<>();
    /**
     * Tests assert on what this logger receives, through the handler added in start.
     */
    private static final Logger EVENT_LOG = Logger.getLogger("DCEventLog");
    private static TestHost host;
    private static long allComputers;
    private static long acme;
    private static long globex;
    private static long allowAcme;
    private static long discId;
    /** A custom group under automatic remediation, and its member that the other remediated group also holds. */
    private static long remediatedGroup;
    /**
     * Set in j50 and read in j51.
     */
    private static long sharedMember;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start();
        // Builds each event from parameters 0, 1 and 4; the assertions compare strings such as
        // "30002 admin cg-<group>". publish may run on whichever thread logs, so it and events()
        // both lock the list.
        EVENT_LOG.addHandler(new Handler() {
            public void publish(LogRecord r) {
                synchronized (EVENTS) {
                    EVENTS.add(r.getParameters()[0] + " " + r.getParameters()[1] + " " + r.getParameters()[4]);
                }
            }
            public void flush() {
            }
            public void close() {
            }
        });
        // the host's all-managed-computers group of its first rows
        allComputers = 2L;
        // Template for a verified rule on platform 1, filled with vendor, product and file name.
        String exe = "{\"appRuleType\":3,\"vendorName\":\"%s\",\"productName\":\"%s\",\"fileName\":\"%s\",\"platformID\":1,\"isVerified\":true}";
        host.customRule(String.format(exe, "Acme Corp", "Acme Tool", "acmetool.exe"));
        host.customRule(String.format(exe, "Globex Inc", "Globex Suite", "globex.exe"));
        String exeOf = "SELECT x.EXE_PRODUCT_VENDOR_ID FROM ACPExeProductVendorRel x JOIN ACPProductVendorRel r ON r.PRODUCT_VENDOR_ID = x.PRODUCT_VENDOR_ID"
                + " JOIN ACPProductDetails p ON p.PRODUCT_ID = r.PRODUCT_ID WHERE p.PRODUCT_NAME = ?";
        // Resolves each product's EXE_PRODUCT_VENDOR_ID; get(0) throws if customRule wrote no row.
        acme = (Long) TestDb.rows(exeOf, "Acme Tool").get(0).get(0);
        globex = (Long) TestDb.rows(exeOf, "Globex Suite").get(0).get(0);
        // binaries the agents saw, which users' requests name: 902 globex.exe and 903 other.exe of the unknown product
        exec("INSERT INTO ACPFileHashDetails (FILE_HASH_ID, SHA256_HASH, HASH_TYPE, FILE_NAME, PLATFORM_ID, CUSTOMER_ID) VALUES"
                + " (902, 'bb02', 1, 'globex.exe', 1, 1), (903, 'cc03', 1, 'other.exe', 1, 1)");
        // Binary 902 is tied to the Globex executable and 903 to the row with id 1, so j52 can
        // tell a request the edited group now covers from one it does not.
        exec("INSERT INTO ACPHashExeProductVendorRel (HASH_EXE_PROD_VENDOR_ID, EXE_PRODUCT_VENDOR_ID, FILE_HASH_ID, IS_VERIFIED, IS_ELEVATED,"
                + " LAST_UPDATED_TIME, CUSTOMER_ID) VALUES (902, ?, 902, 1, 0, 1, 1), (903, 1, 903, 1, 0, 1, 1)", globex);
        // Used as the app group of most policies below.
        allowAcme = host.appGroup("Allow Acme", 0, 1, "[{appRuleType:3,verifiedAppRepoIDs:[" + acme + "]}]");
        TestHost.settle();
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop();
    }

    @Test
    @Order(1)
    void j48KeepsPolicyRowsAndRequestsInStepWithTheHostsComputers() throws Exception {
        // Three computers in no custom group; core is a policy on the all-computers group.
        long deleted = pc(null);
        long unmanaged = pc(null);
        long other = pc(null);
        long core = host.policy(allComputers, 10, allowAcme);
        // Automatic remediation over the all-computers group; its discId is kept for j50.
        TestHost.Answer dr = host.call("POST", "/appctrl/discovery/exclusionconf", "{\"type\":1,\"customGroupIds\":[" + allComputers + "],\"localAdminUsers\":[]}", DR_CONF);
        assertEquals(200, dr.code, dr.toString());
        discId = dr.json().getLong("discId");
        request(unmanaged, 902);
        request(other, 902);
        TestHost.settle();
        long remediation = (Long) TestDb.rows("SELECT POLICY_ID FROM Policy WHERE POLICY_TYPE = ?", "DiscoveryAndRemediation").get(0).get(0);
        // Before any event, deleted holds only the core policy's row, waiting for the agent.
        assertEquals(core + "|3|smp.appctrl.policystatus.waitingforagent", text(ROWS, deleted));

        // the host has a new computer (its rows come first), raises one it has no rows of, deletes one and stops managing one
        long added = pc(null);
        long unknown = id();
        // unknown has no computer row, so the listeners must skip it rather than write rows for
        // it.
        SoMHandler.getInstance().invokeListeners(AbstractSoMListenerImpl::computersAdded, ev(added, "CORP"), ev(unknown, "CORP"));
        SoMHandler.getInstance().invokeListeners(AbstractSoMListenerImpl::computersDeleted, ev(deleted, "CORP"));
        SoMHandler.getInstance().invokeListeners(AbstractSoMListenerImpl::computersNotManaged, ev(unmanaged, "CORP"));
        TestHost.settle();
        // The new computer gets rows for both the core and the remediation policy, marked as newly
        // added.
        assertEquals(core + "|3|smp.appctrl.policystatus.newlyaddeddevice," + remediation + "|3|smp.appctrl.policystatus.newlyaddeddevice", text(ROWS, added));
        // The unknown computer gets no rows, and the deleted computer's rows are gone.
        assertEquals("", text(ROWS, unknown));
        assertEquals("", text(ROWS, deleted));
        // The unmanaged computer's request is removed and the other computer's request stays.
        assertEquals("" + other, text("SELECT RESOURCE_ID FROM AppCtrlResourceRequest WHERE RESOURCE_ID IN (?, ?)", unmanaged, other));
    }

    @Test
    @Order(2)
    void j49WritesTheMetadataOfANewOrNewlyManagedDomain() throws Exception {
        // A custom group with 2 as its last argument; the collection of the policy on it must
        // appear in each new domain's metadata.
        long dynamic = customGroup(id(), "Dyn laptops", 2);
        host.policy(dynamic, 2, allowAcme);
        TestHost.settle();
        long collection = (Long) TestDb.rows("SELECT c.COLLECTION_ID FROM Collection c JOIN FilterToCollection f ON f.COLLECTION_ID = c.COLLECTION_ID"
                + " JOIN FilterToCustomGroupRel g ON g.FILTER_ID = f.FILTER_ID WHERE g.GROUP_RESOURCE_ID = ?", dynamic).get(0).get(0);
        // Domain folders present before the events, compared after them.
        TreeSet<String> before = domains();

        // a new domain and one raised without its name, then a domain newly managed
        SoMHandler.getInstance().invokeListeners(AbstractSoMListenerImpl::domainsAdded, ev(null, "NEWDOM"), ev(null, null));
        SoMHandler.getInstance().invokeListeners(AbstractSoMListenerImpl::domainsManaged, ev(null, "MGDOM"));
        TestHost.settle();
        for (String domain : List.of("NEWDOM", "MGDOM")) {
            assertTrue(host.clientText("domain-data/" + domain + "/acm-computer-meta-data.xml").contains("COLLECTION_ID=\"" + collection + "\""), domain);
            assertTrue(host.clientText("domain-data/" + domain + "/meta-data.json").contains("ACMComputerMetaData"), domain);
        }
        // Only the newly managed domain is checked for acp-global-settings.
        assertTrue(host.clientText("domain-data/MGDOM/meta-data.json").contains("acp-global-settings"));
        before.addAll(List.of("MGDOM", "NEWDOM"));
        assertEquals(before, domains());
    }

    @Test
    @Order(3)
    void j50FollowsACustomGroupsMembersWithPolicyRowsRequestsAndRemediation() throws Exception {
        // stays and leaves start in sales and joins starts outside; leaves also has a pending
        // request.
        long sales = customGroup();
        long stays = pc(sales);
        long leaves = pc(sales);
        long joins = pc(null);
        long policy = host.policy(sales, 1, allowAcme);
        request(leaves, 902);
        // both sits in dr1 and dr2, drLeaves only in dr2, and drJoins in neither; all three start
        // with status 0.
        long dr1 = customGroup();
        long dr2 = customGroup();
        long both = pc(dr1);
        exec("INSERT INTO CustomGroupMemberRel (GROUP_RESOURCE_ID, MEMBER_RESOURCE_ID) VALUES (?, ?)", dr2, both);
        long drLeaves = pc(dr2);
        long drJoins = pc(null);
        for (long pc : new long[] {both, drLeaves, drJoins}) {
            exec("MERGE INTO ACPAdminUserComputerMappingRel (RESOURCE_ID, CUSTOMER_ID, REMEDIATION_STATUS) KEY (RESOURCE_ID) VALUES (?, 1, 0)", pc);
        }
        // Repoints the configuration saved in j48 at dr1 and dr2, which marks both and drLeaves
        // but not drJoins.
        TestHost.Answer dr = host.call("PUT", "/appctrl/discovery/exclusionconf/" + discId, "{\"discId\":" + discId + ",\"type\":1,\"customGroupIds\":["
                + dr1 + "," + dr2 + "],\"localAdminUsers\":[]}", DR_CONF);
        assertEquals(200, dr.code, dr.toString());
        TestHost.settle();
        assertEquals(both + "|1," + drLeaves + "|1," + drJoins + "|0", text(STATUSES, both, drLeaves, drJoins));

        // sales now holds stays and joins, dropping leaves; dr2 now holds both and drJoins,
        // dropping drLeaves.
        update(sales, stays, joins);
        update(dr2, both, drJoins);
        TestHost.settle();
        // The joining computer gets the policy row as newly added, while the staying computer
        // keeps its waiting-for-agent row.
        assertEquals(policy + "|3|smp.appctrl.policystatus.newlyaddeddevice", text(ROWS, joins));
        assertEquals(policy + "|3|smp.appctrl.policystatus.waitingforagent", text(ROWS, stays));
        // The leaving computer loses both its policy row and its request.
        assertEquals("", text(ROWS, leaves));
        assertEquals("", text("SELECT REQUEST_ID FROM AppCtrlResourceRequest WHERE RESOURCE_ID = ?", leaves));
        // drLeaves drops to 0 and drJoins rises to 1; both stays 1 because it is still in dr1 and
        // dr2.
        assertEquals(both + "|1," + drLeaves + "|0," + drJoins + "|1", text(STATUSES, both, drLeaves, drJoins));
        remediatedGroup = dr1;
        sharedMember = both;
    }

    @Test
    @Order(4)
    void j51ReleasesTheMembersOfADeletedGroupThatNoOtherRemediatedGroupHolds() throws Exception {
        // A member only dr1 holds, already marked as remediated.
        long only = pc(remediatedGroup);
        exec("MERGE INTO ACPAdminUserComputerMappingRel (RESOURCE_ID, CUSTOMER_ID, REMEDIATION_STATUS) KEY (RESOURCE_ID) VALUES (?, 1, 1)", only);

        CustomGroupFactory.getCGObject().removeGroup(remediatedGroup);
        TestHost.settle();
        // After dr1 is removed, sharedMember keeps status 1 through dr2 and only is released to 0.
        assertEquals(sharedMember + "|1," + only + "|0", text(STATUSES, sharedMember, only, only));
    }

    @Test
    @Order(5)
    void j52CarriesAnAppGroupChangeToItsPoliciesFilesAndComputers() throws Exception {
        long shop = customGroup();
        long till = pc(shop);
        long office = pc(shop);
        long tools = host.appGroup("Shop tools", 0, 1, "[{appRuleType:3,verifiedAppRepoIDs:[" + acme + "]}]");
        long policy = host.policy(shop, 1, tools);
        TestHost.settle();
        // Requests for globex.exe (902) and other.exe (903) from the till.
        long wantsGlobex = request(till, 902);
        long wantsOther = request(till, 903);

        // Adds the Globex executable to the group the policy uses.
        TestHost.Answer edit = host.call("PUT", "/appctrl/appgroups/" + tools, "{\"groupID\":" + tools + ",\"addedRules\":[{\"appRuleType\":3,\"verifiedAppRepoIDs\":["
                + globex + "]}]}", "application/updateAppGroupRules.v1+json");
        assertEquals(200, edit.code, edit.toString());
        TestHost.settle();
        // The group's LAST_UPDATED_TIME must be the version the policy file gives for the group
        // file.
        Object version = TestDb.rows("SELECT LAST_UPDATED_TIME FROM ApplicationGroupDetails WHERE APP_GROUP_ID = ?", tools).get(0).get(0);
        JSONArray files = new JSONObject(host.clientText("appcontrol/policies/" + policy + ".json")).getJSONObject("appGroupsData").getJSONArray("appGroups");
        assertEquals(tools + ".json " + version, files.getJSONObject(0).get("fileName") + " " + files.getJSONObject(0).get("version"));
        assertTrue(host.clientText("appcontrol/appgroups/" + tools + ".json").contains("globex.exe"));
        String modified = policy + "|3|smp.appctrl.policystatus.appgroupmodified";
        // Both members of shop get the appgroupmodified status.
        assertEquals(modified + "," + modified, text(ROWS, till) + "," + text(ROWS, office));
        assertTrue(events().contains("30002 admin cg-" + shop), events().toString());
        // Only the request for other.exe remains, since the edited group now covers globex.exe.
        assertEquals("" + wantsOther, text("SELECT REQUEST_ID FROM AppCtrlResourceRequest WHERE REQUEST_ID IN (?, ?)", wantsGlobex, wantsOther));
    }

    @Test
    @Order(6)
    void j53DeletesAnEmptiedDefaultAppGroupsFileAndThePolicyItLeavesEmpty() throws Exception {
        long desk = customGroup();
        long policy = host.policy(desk, 1, allowAcme);
        // Approves Globex into desk's default allow list (type 0).
        long group = approve(desk, 0, globex);
        // Takes the group's current configuration and sets the default group as its only app
        // group, with actionType 2; the deploy answers with the policy id as its body.
        JSONObject bean = host.get("/appconfig/getAppGroup/" + desk).json().put("appGroupIds", new JSONArray(List.of(group))).put("actionType", 2);
        assertEquals(String.valueOf(policy), host.call("PUT", "/appconfig/deployAppCtrlConfig/" + policy, bean.toString(), DEPLOY).body);
        TestHost.settle();
        assertTrue(host.clientData("appcontrol/policies/" + policy + ".json").exists());
        // The rule of the approved executable, named in the removal below.
        Object rule = TestDb.rows("SELECT APP_RULE_ID FROM ACPApplicationGroupToRulesRel WHERE APP_GROUP_ID = ?", group).get(0).get(0);

        // Removing the only rule empties the default group, which deletes its file, the policy
        // that depended on it and the policy's file.
        TestHost.Answer removed = host.call("PUT", "/graylist/appgroups/defaultappgroup", "{\"defaultGroupResource\":{\"resourceID\":" + desk + ",\"cgCategory\":1},"
                + "\"appGroupType\":0,\"platformID\":1,\"removedRules\":[{\"appRuleType\":3,\"appRuleIDs\":[" + rule + "]}]}",
                "application/removeApplicationFromDefaultAppGroup.v1+json");
        assertEquals(200, removed.code, removed.toString());
        TestHost.settle();
        assertFalse(host.clientData("appcontrol/appgroups/" + group + ".json").exists());
        assertEquals(List.of(), TestDb.rows("SELECT POLICY_ID FROM Policy WHERE POLICY_ID = ?", policy));
        assertFalse(host.clientData("appcontrol/policies/" + policy + ".json").exists());
    }

    @Test
    @Order(7)
    void j54AuditsAPolicysCreationAndRemovalWithItsComputersRowsAndDefaultAppGroups() throws Exception {
        long lab = customGroup();
        long bench = pc(lab);
        long policy = host.policy(lab, 1, allowAcme);
        TestHost.settle();
        // Creating the policy logs an event for the lab group.
        assertTrue(events().contains("30000 admin cg-" + lab), events().toString());
        // Approves Globex into lab's default block list (type 1).
        long group = approve(lab, 1, globex);
        TestHost.settle();
        assertTrue(host.clientData("appcontrol/appgroups/" + group + ".json").exists());
        assertEquals(policy + "|3", text("SELECT POLICY_ID, STATUS_ID FROM ResourcePolicy WHERE RESOURCE_ID = ?", bench));

        // Deleting the collection by group id answers {"status":true}, then clears the computer's
        // rows, the default group, its link to lab and its file, and logs an event.
        TestHost.Answer answer = host.call("PUT", "/appconfig/deleteCollection/" + lab, "", "application/deleteCollection.v1+json");
        assertEquals("{\"status\":true}", answer.body);
        TestHost.settle();
        assertEquals("", text(ROWS, bench));
        assertEquals("0|0", text("SELECT (SELECT COUNT(*) FROM ApplicationGroupDetails WHERE APP_GROUP_ID = ?), (SELECT COUNT(*) FROM DefaultAppGroupToResourceRel"
                + " WHERE RESOURCE_ID = ?)", group, lab));
        assertFalse(host.clientData("appcontrol/appgroups/" + group + ".json").exists());
        assertTrue(events().contains("30004 admin cg-" + lab), events().toString());
    }

    /** J18: the app approved into the custom group's default allow (0) or block (1) list, which its policy takes; returns the list's id. */
    private static long approve(long group, int type, long exe) throws Exception {
        // isFromReq=false is sent in the query; the answer's appGroupId identifies the default
        // list the app went into.
        TestHost.Answer answer = host.call("POST", "/graylist/appgroups/defaultappgroup?isFromReq=false", "{\"defaultGroupResource\":{\"resourceID\":" + group
                + ",\"cgCategory\":1},\"appGroupType\":" + type + ",\"platformID\":1,\"addedRules\":[{\"appRuleType\":3,\"verifiedAppRepoIDs\":[" + exe + "]}]}",
                "application/approveApplicationToDefaultAppGroup.v1+json");
        assertEquals(200, answer.code, answer.toString());
        return answer.json().getLong("appGroupId");
    }

    /** A SoM event of the default customer as the host raises it: the resource (null for a domain) and its domain, if any. */
    private static SoMEvent ev(Long resource, String domain) {
        SoMEvent event = new SoMEvent();
        // Customer id is set both on the event and in its properties.
        event.customerID = TestDb.CUSTOMER;
        event.resourceID = resource;
        Properties props = new Properties();
        // Domain events pass a null resource, so they carry no RESOURCE_ID or NAME.
        if (resource != null) {
            props.put("RESOURCE_ID", resource);
            props.put("NAME", "PC-" + resource);
        }
        if (domain != null) {
            props.put("DOMAIN_NETBIOS_NAME", domain);
        }
        props.put("CUSTOMER_ID", TestDb.CUSTOMER);
        event.resourceProperties = props;
        return event;
    }

    /** A managed Windows computer, member of the custom group unless it is null. */
    private static long pc(Long group) throws Exception {
        // A fresh id each call.
        return computer(id(), group, 1);
    }

    /** The administrator edits the custom group in the host: these become its members. */
    private static void update(long group, Long... members) throws Exception {
        // Stands in for an administrator's save: updateGroup gets the full member list, so members
        // not listed leave the group.
        CustomGroupDetails details = new CustomGroupDetails();
        details.resourceIdStr = String.valueOf(group);
        details.groupName = "cg-" + group;
        details.domainName = "CORP";
        details.customerId = TestDb.CUSTOMER;
        details.groupType = 1;
        // The varargs array is used as the new member set; passing none would leave the group
        // empty.
        details.resourceIds = members;
        CustomGroupFactory.getCGObject().updateGroup(details);
    }

    /** A user's request, as the agent stores it, to run the binary on the computer; returns its id. */
    private static long request(long computer, long binary) throws Exception {
        long request = id();
        // A request row with type 0, plus a link to the binary's HASH_EXE_PROD_VENDOR_ID, as the
        // listeners look them up.
        exec("INSERT INTO AppCtrlResourceRequest (REQUEST_ID, CUSTOMER_ID, RESOURCE_ID, REQUEST_TYPE, REQUEST_REASON, REQUESTED_TIME) VALUES (?, 1, ?, 0, 'please', 1)",
                request, computer);
        exec("INSERT INTO ACPReqExeRel (REQUEST_ID, HASH_EXE_PROD_VENDOR_ID) VALUES (?, ?)", request, binary);
        return request;
    }

    private static List<String> events() {
        synchronized (EVENTS) {
            // Copies under the lock so callers can read while the handler keeps adding.
            return new ArrayList<>(EVENTS);
        }
    }

    private static TreeSet<String> domains() {
        String[] names = host.clientData("domain-data").list();
        // A null listing, as when the folder does not exist yet, gives an empty set.
        return new TreeSet<>(names == null ? List.of() : Arrays.asList(names));
    }
}
