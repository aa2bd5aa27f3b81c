/*
 * Runs AppCtrlMeTrackTask twice with two property sets, one naming a report view and one
 * describing a grey-list action on three apps. After each run it checks two counters. The view's
 * counter is an AppCtrlParams row keyed by the view name and must read "1" and then "2". The
 * block-list counter must rise by AppCount per run.
 */
package com.me.smp.applicationcontrol.core.task;

import com.me.smp.applicationcontrol.TestDb;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** J59: usage counters for opened report views and grey-list actions. */
class AppCtrlMeTrackTaskTest {

    @Test
    void countsReportViewsAndGreylistActions() throws Exception {
        // A fresh id makes the view name unique, so its counter row starts absent and its expected
        // value equals the run number.
        String view = "TestReportView" + TestDb.id();
        Properties viewed = new Properties();
        viewed.setProperty("taskName", "AppCtrlMeTrackTask");
        viewed.setProperty("ViewName", view);
        Properties greylisted = new Properties();
        greylisted.setProperty("taskName", "GreylistActionTask");
        greylisted.setProperty("AppGroupType", "1");
        greylisted.setProperty("AppGroupCategory", "0");
        greylisted.setProperty("AppCount", "3");
        // The block-list counter row is shared with other tests, so the test compares against the
        // value read here; for example, with before = 5 the expected values are 8 and then 11.
        long before = blacklistCount();

        for (int run = 1; run <= 2; run++) {
            new AppCtrlMeTrackTask().executeTask(viewed);
            new AppCtrlMeTrackTask().executeTask(greylisted);
            assertEquals(List.of(List.of(String.valueOf(run))), TestDb.rows("SELECT PARAM_VALUE FROM AppCtrlParams WHERE PARAM_NAME = ?", view));
            assertEquals(before + 3L * run, blacklistCount());
        }
    }

    /** The counter of group type 1 (block list, any non-default category); 0 before its first action. */
    private static long blacklistCount() throws Exception {
        // Only the first row is read; no row at all counts as 0.
        List<List<Object>> rows = TestDb.rows("SELECT APPLICATION_COUNT FROM GreyListActionDrivenDetailRepo WHERE GROUP_TYPE = 1 AND GROUP_TYPE_NAME = 'BLACKLIST'");
        return rows.isEmpty() ? 0 : ((Number) rows.get(0).get(0)).longValue();
    }
}
