package com.me.smp.applicationcontrol.core.util;

import java.util.concurrent.TimeUnit;

/**
 * Small time helpers shared by the agent-data and event-report code.
 */
public class AppCtrlCommonUtil {

    /**
     * Returns the time in milliseconds that lies the given number of whole days before fromMillis.
     */
    public static long getCurrentTimeMillisBeforeNDays(int days, long fromMillis) {
        // Example: days 1, fromMillis 100000000 gives 13600000. A negative days value gives a
        // later time.
        return fromMillis - TimeUnit.DAYS.toMillis(days);
    }
}
