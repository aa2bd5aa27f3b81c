/*
 * Builds a custom group with one computer on each of platforms 1, 2 and 3, creates a policy for
 * the group, and calls invokeResourcePolicyUpdate with status 3, a future applied time and a
 * remarks key. After waiting for the scheduler, it expects ResourcePolicy rows only for the
 * platform-1 and platform-2 computers, both with status 3 and that applied time. It also expects
 * the remarks key to be stored unchanged.
 */
package com.me.smp.applicationcontrol.core.task;

import com.me.devicemanagement.framework.server.factory.SchedulerAPI;
import com.me.smp.applicationcontrol.TestDb;
import com.me.smp.applicationcontrol.api.v1.model.AppCtrlPolicyBean;
import com.me.smp.applicationcontrol.core.util.AppCtrlDBUtil;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** J58: after a deploy, "ResourcePolicyUpdate" records the policy status of the custom group's supported computers. */
class AppCtrlOnDemandTaskTest {

    @Test
    void resourcePolicyUpdateWritesStatusForTheGroupsWindowsAndMacComputersOnly() throws Exception {
        long cg = TestDb.customGroup();
        long windows = TestDb.computer(cg, 1), mac = TestDb.computer(cg, 2), linux = TestDb.computer(cg, 3);
        AppCtrlPolicyBean policy = TestDb.appGroupPolicy(cg);
        // One second ahead of now, so this time differs from any time written when the policy was
        // created, and a match must come from the update.
        long applied = System.currentTimeMillis() + 1000;

        new AppCtrlDBUtil().invokeResourcePolicyUpdate(policy, TestDb.CUSTOMER, 3, applied, "smp.appctrl.policystatus.waitingforagent");
        assertTrue(SchedulerAPI.awaitTasks(20_000));

        List<List<Object>> rows = TestDb.rows("SELECT RESOURCE_ID, STATUS_ID, APPLIED_TIME FROM ResourcePolicy"
                + " WHERE POLICY_ID = ? AND RESOURCE_ID IN (?, ?, ?) ORDER BY RESOURCE_ID", policy.getPolicyID(), windows, mac, linux);
        // List equality compares the boxed values with equals, so the row must return Long,
        // Integer, Long for these to match; the expected order also assumes the Windows computer's
        // id sorts before the Mac one's.
        assertEquals(List.of(List.of(windows, 3, applied), List.of(mac, 3, applied)), rows);
        assertEquals(List.of(List.of("smp.appctrl.policystatus.waitingforagent")),
                TestDb.rows("SELECT REMARKS FROM ResourcePolicy WHERE POLICY_ID = ? AND RESOURCE_ID = ?", policy.getPolicyID(), windows));
    }
}
