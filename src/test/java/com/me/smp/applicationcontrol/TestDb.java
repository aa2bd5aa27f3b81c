package com.me.smp.applicationcontrol;

import com.adventnet.db.api.RelationalAPI;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.smp.applicationcontrol.api.v1.model.ACPCommonSettingsBean;
import com.me.smp.applicationcontrol.api.v1.model.AppCtrlPolicyBean;
import com.me.smp.applicationcontrol.api.v1.model.AppGroupBean;
import com.me.smp.applicationcontrol.api.v1.model.MessageSettingBean;
import com.me.smp.applicationcontrol.api.v1.model.PolicySettingBean;
import com.me.smp.applicationcontrol.api.v1.service.AppConfigDeployService;
import com.me.smp.applicationcontrol.api.v1.service.AppGroupService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/** Test rows in the shared database: plain JDBC, fresh ids, and an app group policy made with the module's own calls. */
public final class TestDb {
    public static final long CUSTOMER = 1L;
    public static final long ADMIN = 1L;
    /**
     * Starts in a random block of 1000 between 7e9 and 8e9. This keeps fresh ids far above the
     * fixed ids the tests use, such as 101 or 201, and makes it unlikely that runs sharing one
     * database collide. Example: a random value of 42 starts at 7000042000, and the first id() is
     * 7000042001.
     */
    private static final AtomicLong IDS = new AtomicLong(7_000_000_000L + ThreadLocalRandom.current().nextLong(1_000_000) * 1000);

    private TestDb() {
    }

    public static long id() {
        // Atomic, so concurrent callers in one JVM never get the same id.
        return IDS.incrementAndGet();
    }

    public static void exec(String sql, Object... params) throws Exception {
        // Each call opens and closes its own connection and statement.
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = prepare(c, sql, params)) {
            ps.executeUpdate();
        }
    }

    /** Every row of the result, each as its list of values. */
    public static List<List<Object>> rows(String sql, Object... params) throws Exception {
        List<List<Object>> rows = new ArrayList<>();
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = prepare(c, sql, params);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                List<Object> row = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    // Values keep the driver's Java types. That is why tests compare COUNT(*) with
                    // a Long such as 5L.
                    row.add(rs.getObject(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** The result as text: each row's values joined by "|", the rows by ",". */
    public static String text(String sql, Object... params) throws Exception {
        // String.valueOf writes null as "null". Example: rows [1, "a"] and [2, null] give
        // "1|a,2|null". No rows give "".
        return rows(sql, params).stream().map(r -> r.stream().map(String::valueOf).collect(Collectors.joining("|")))
                .collect(Collectors.joining(","));
    }

    private static PreparedStatement prepare(Connection c, String sql, Object... params) throws Exception {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            // JDBC parameters are 1-based, the array is 0-based.
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }

    /** A computer custom group of the customer (host rows Resource + CustomGroup). */
    public static long customGroup() throws Exception {
        long cg = id();
        // The name is derived from the id, e.g. "cg-7000042001". The category is always 1.
        return customGroup(cg, "cg-" + cg, 1);
    }

    /** The computer custom group of the id, name and category, in the customer's domain CORP, made by the administrator. */
    public static long customGroup(long cg, String name, int category) throws Exception {
        // The Resource row goes in first. The CustomGroup and CustomGroupExtn rows reuse its
        // RESOURCE_ID.
        exec("INSERT INTO Resource (RESOURCE_ID, NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, ?, 'CORP', 101, ?)", cg, name, CUSTOMER);
        exec("INSERT INTO CustomGroup (RESOURCE_ID, GROUP_TYPE, GROUP_CATEGORY, IS_EDITABLE) VALUES (?, 1, ?, TRUE)", cg, category);
        exec("INSERT INTO CustomGroupExtn (RESOURCE_ID, CREATED_BY, LAST_MODIFIED_BY, LAST_MODIFIED_TIME) VALUES (?, ?, ?, 0)", cg, ADMIN, ADMIN);
        return cg;
    }

    /** A managed (61), security-managed computer of the customer on the platform, member of the custom group. */
    public static long computer(long cg, int platform) throws Exception {
        return computer(id(), cg, platform);
    }

    /** The managed (61), security-managed computer PC-<id> of the customer in domain CORP on the platform, member of the custom group unless it is null. */
    public static long computer(long res, Long cg, int platform) throws Exception {
        exec("INSERT INTO Resource (RESOURCE_ID, NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, ?, 'CORP', 1, ?)", res, "PC-" + res, CUSTOMER);
        exec("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS, FRIENDLY_NAME) VALUES (?, 61, ?)", res, "PC-" + res);
        exec("INSERT INTO Computer (RESOURCE_ID, OS_PLATFORM, OS_VERSION) VALUES (?, ?, '14.0')", res, platform);
        exec("INSERT INTO SecurityManagedResource (RESOURCE_ID) VALUES (?)", res);
        // With a null group, the computer exists but belongs to no custom group.
        if (cg != null) {
            exec("INSERT INTO CustomGroupMemberRel (GROUP_RESOURCE_ID, MEMBER_RESOURCE_ID) VALUES (?, ?)", cg, res);
        }
        return res;
    }

    /**
     * As the REST controllers do it: a Windows allow-list app group (POST appctrl/appgroups), then a policy
     * with it deployed to the custom group (POST appconfig/deployAppCtrlConfig, its store and deploy steps).
     */
    public static AppCtrlPolicyBean appGroupPolicy(long cg) throws Exception {
        AppGroupBean group = new AppGroupBean();
        group.setAppGroupName("ag-" + id());
        group.setAppGroupType(0);
        group.setAppGroupCategory(0);
        group.setPlatformID(1);
        // The returned bean replaces the local one, because getGroupID below has to read the
        // stored id.
        group = new AppGroupService().addApplicationGroupDetails(group, CUSTOMER, ADMIN);

        MessageSettingBean message = new MessageSettingBean();
        message.setIsEnabled(0);
        message.setBlockMsgContent("blocked");
        ACPCommonSettingsBean common = new ACPCommonSettingsBean();
        common.setIsAppRequestable(0);
        PolicySettingBean settings = new PolicySettingBean();
        settings.setTemplateDescription("");
        settings.setMessageSettingBean(message);
        settings.setCommonSettingBean(common);

        AppCtrlPolicyBean policy = new AppCtrlPolicyBean();
        policy.setResourceID(cg);
        policy.setCgCategory(1);
        policy.setPlatformID(1);
        policy.setName("cg-" + cg);
        policy.setPolicyName("policy-" + cg);
        // Copied into an ArrayList because List.of is immutable, so the receiver can change the
        // list.
        policy.setAppGroupIds(new ArrayList<>(List.of(group.getGroupID())));
        policy.setPolicySettingBean(settings);
        AppConfigDeployService service = new AppConfigDeployService();
        // Again the returned bean is kept. createMapFields and deployConfiguration work on the
        // policy as stored.
        policy = service.addAppCtrlPolicy(policy, CUSTOMER, ADMIN);
        Map fields = service.createMapFields(policy, "Computer", true);
        // Storing the policy alone does not deploy it. This step is what the controller's deploy
        // adds.
        service.deployConfiguration(2000, false, fields, CUSTOMER, new DCUser(ADMIN, ADMIN, "admin"), "v1");
        return policy;
    }
}
