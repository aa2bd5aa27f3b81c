/*
 * Creates an app-group policy through TestDb, deletes the policy JSON that creation wrote, and
 * sets a new LAST_UPDATED_TIME on the group. It then asks AppCtrlPolicyCollectionUtil to
 * regenerate that group's files asynchronously and waits for the scheduler. The rewritten file
 * must name the policy, list exactly one group entry with file name "<groupId>.json", and carry
 * the new timestamp as that entry's version.
 */
package com.me.smp.applicationcontrol.core.task;

import com.me.devicemanagement.framework.server.factory.SchedulerAPI;
import com.me.smp.applicationcontrol.TestDb;
import com.me.smp.applicationcontrol.api.v1.model.AppCtrlPolicyBean;
import com.me.smp.applicationcontrol.core.util.AppCtrlPolicyCollectionUtil;
import com.me.smp.common.collections.SMPMetaDataUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** J57: regenerating the files of an app group rewrites the JSON of each policy holding it. */
class AppCtrlFilesUpdatorTest {

    @Test
    void rewritesThePolicyJsonOfTheAppGroupsPolicyWithTheGroupsCurrentVersion() throws Exception {
        AppCtrlPolicyBean policy = TestDb.appGroupPolicy(TestDb.customGroup());
        long appGroup = policy.getAppGroupIds().get(0);
        Path policyFile = Path.of(SMPMetaDataUtil.getJsonPathForAppCtrlPolicy(TestDb.CUSTOMER, policy.getPolicyID()));
        // This precondition, together with the delete that follows, means any file found later was
        // written by the regeneration.
        assertTrue(Files.exists(policyFile), "the policy JSON is written when the policy is created");
        Files.delete(policyFile);
        // Now plus 12,345 ms differs from the time recorded when the group was created, so a
        // matching version in the file can only come from this update.
        long version = System.currentTimeMillis() + 12_345;
        TestDb.exec("UPDATE ApplicationGroupDetails SET LAST_UPDATED_TIME = ? WHERE APP_GROUP_ID = ?", version, appGroup);

        new AppCtrlPolicyCollectionUtil().invokeCollnFileUpdationAsync(appGroup, TestDb.CUSTOMER, 1);
        // The test fails here, instead of reading a missing or stale file, if the scheduled work
        // does not finish within the 20,000 ms wait.
        assertTrue(SchedulerAPI.awaitTasks(20_000));

        JSONObject json = new JSONObject(Files.readString(policyFile));
        assertEquals(policy.getPolicyID().longValue(), json.getLong("policyID"));
        JSONArray groups = json.getJSONObject("appGroupsData").getJSONArray("appGroups");
        assertEquals(1, groups.length());
        assertEquals(appGroup + ".json", groups.getJSONObject(0).getString("fileName"));
        assertEquals(version, groups.getJSONObject(0).getLong("version"));
    }
}
