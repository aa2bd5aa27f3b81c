/*
 * Runs the cleanup task once against seeded rows and checks which of them survive. The first test
 * seeds events aged 120 and 10 days, elevations aged 91 and 89 days, and two identical default app
 * groups, of which only one gets a resource mapping and only the other gets a JSON file on disk.
 * It expects the older event, the older elevation, the unmapped group and that group's file to be
 * gone, and the rest kept. The second test sets an event-retention row in AppCtrlParams and
 * removes it in a finally block. Every row uses a fresh TestDb.id() and every check filters on
 * those ids, so rows left by other tests do not change the results.
 */
package com.me.smp.applicationcontrol.core.task;

import com.me.smp.applicationcontrol.TestDb;
import com.me.smp.common.collections.SMPMetaDataUtil;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** J56: the daily "EventFeedCleanupTask" purges old events, unmapped default app groups and old elevations. */
class AppCtrlEventFeedCleanerTest {

    /**
     * Milliseconds in one day (24 × 60 × 60 × 1000), used to place each timestamp a whole number
     * of days before now.
     */
    private static final long DAY = 86_400_000L;

    @Test
    void purgesOldEventsOrphanDefaultGroupsAndOldElevationsAndKeepsTheRest() throws Exception {
        // now is read before the task runs, so each row is slightly older at run time than its day
        // count; the pairs of rows are days apart, which absorbs that drift.
        long now = System.currentTimeMillis();
        long oldEvent = TestDb.id(), newEvent = TestDb.id(), oldElevation = TestDb.id(), newElevation = TestDb.id();
        // The 120-day row is expected to be purged and the 10-day row kept, so the default event
        // cutoff must fall somewhere between them.
        TestDb.exec("INSERT INTO ACPEventReport (RESOURCE_EXE_MAP_ID, APP_RULE_ID, EVENT_TYPE_ID, EVENT_TIME, PLATFORM_ID) VALUES (?, 1, 0, ?, 1)", oldEvent, now - 120 * DAY);
        TestDb.exec("INSERT INTO ACPEventReport (RESOURCE_EXE_MAP_ID, APP_RULE_ID, EVENT_TYPE_ID, EVENT_TIME, PLATFORM_ID) VALUES (?, 1, 0, ?, 1)", newEvent, now - 10 * DAY);
        // The elevation rows are only two days apart (91 and 89), so the test expects the
        // elevation cutoff to fall between those two ages.
        TestDb.exec("INSERT INTO ElevatedApplications (RESOURCE_EXE_MAP_ID, ELEVATED_USER, ELEVATED_TIME) VALUES (?, 1, ?)", oldElevation, now - 91 * DAY);
        TestDb.exec("INSERT INTO ElevatedApplications (RESOURCE_EXE_MAP_ID, ELEVATED_USER, ELEVATED_TIME) VALUES (?, 1, ?)", newElevation, now - 89 * DAY);
        // Both groups are built the same way; the mapping row inserted next for mapped is the only
        // difference, so the only reason to expect orphan removed is its missing resource mapping.
        long orphan = defaultGroup(), mapped = defaultGroup();
        TestDb.exec("INSERT INTO DefaultAppGroupToResourceRel (APP_GROUP_ID, RESOURCE_ID) VALUES (?, ?)", mapped, TestDb.id());
        // Files.writeString fails if the parent directory is absent, so it is created first; "{}"
        // only makes the file exist so that its deletion can be observed.
        Path orphanFile = Path.of(SMPMetaDataUtil.getJsonPathForAppGroups(TestDb.CUSTOMER, orphan));
        Files.createDirectories(orphanFile.getParent());
        Files.writeString(orphanFile, "{}");

        // An empty Properties object runs the task with no arguments.
        new AppCtrlEventFeedCleaner().executeTask(new Properties());

        assertEquals(List.of(newEvent), ids("SELECT RESOURCE_EXE_MAP_ID FROM ACPEventReport WHERE RESOURCE_EXE_MAP_ID IN (?, ?)", oldEvent, newEvent));
        assertEquals(List.of(newElevation), ids("SELECT RESOURCE_EXE_MAP_ID FROM ElevatedApplications WHERE RESOURCE_EXE_MAP_ID IN (?, ?)", oldElevation, newElevation));
        assertEquals(List.of(mapped), ids("SELECT APP_GROUP_ID FROM ApplicationGroupDetails WHERE APP_GROUP_ID IN (?, ?)", orphan, mapped));
        assertFalse(Files.exists(orphanFile), "the orphan group's JSON is deleted");
    }

    /**
     * A 40-day-old and a 20-day-old event with a 30-day setting between them: if exactly the older
     * row is deleted, the task must have read the setting.
     */
    @Test
    void eventLogCleanupDaysInAppCtrlParamsOverridesTheDefault() throws Exception {
        long now = System.currentTimeMillis();
        long older = TestDb.id(), newer = TestDb.id();
        TestDb.exec("INSERT INTO ACPEventReport (RESOURCE_EXE_MAP_ID, APP_RULE_ID, EVENT_TYPE_ID, EVENT_TIME, PLATFORM_ID) VALUES (?, 1, 0, ?, 1)", older, now - 40 * DAY);
        TestDb.exec("INSERT INTO ACPEventReport (RESOURCE_EXE_MAP_ID, APP_RULE_ID, EVENT_TYPE_ID, EVENT_TIME, PLATFORM_ID) VALUES (?, 1, 0, ?, 1)", newer, now - 20 * DAY);
        TestDb.exec("INSERT INTO AppCtrlParams (PARAM_NAME, PARAM_VALUE) VALUES ('EVENT_LOG_CLEANUP_DAYS', '30')");
        // The finally block removes the parameter even if the task throws, so later tests that
        // share this database run with the default retention.
        try {
            new AppCtrlEventFeedCleaner().executeTask(new Properties());
        } finally {
            TestDb.exec("DELETE FROM AppCtrlParams WHERE PARAM_NAME = 'EVENT_LOG_CLEANUP_DAYS'");
        }
        assertEquals(List.of(newer), ids("SELECT RESOURCE_EXE_MAP_ID FROM ACPEventReport WHERE RESOURCE_EXE_MAP_ID IN (?, ?)", older, newer));
    }

    /** A default (category 2) Windows block-list app group of the customer. */
    private static long defaultGroup() throws Exception {
        // The name is built from the id, so each call gets a distinct group name; type 1, category
        // 2 and platform 1 are fixed for every group it makes.
        long id = TestDb.id();
        TestDb.exec("INSERT INTO ApplicationGroupDetails (APP_GROUP_ID, GROUP_NAME, GROUP_TYPE, GROUP_CATEGORY, PLATFORM_ID, CUSTOMER_ID) VALUES (?, ?, 1, 2, 1, ?)",
                id, "default-" + id, TestDb.CUSTOMER);
        return id;
    }

    private static List<Long> ids(String sql, Object... params) throws Exception {
        // Each row's first column is read through Number, so the helper accepts whichever numeric
        // boxed type the row returns; values keep the query's row order.
        return TestDb.rows(sql, params).stream().map(r -> ((Number) r.get(0)).longValue()).toList();
    }
}
