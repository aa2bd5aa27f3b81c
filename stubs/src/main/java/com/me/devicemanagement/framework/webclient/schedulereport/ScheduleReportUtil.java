/* Stand-in for the host's scheduled-report helper; the host's report views are not available, so no category has views (the host server is not available). */
package com.me.devicemanagement.framework.webclient.schedulereport;

import java.util.HashSet;
import java.util.Set;

public class ScheduleReportUtil {

    public static Set<Long> getViewIdsUnderCategory(int category) {
        return new HashSet<>();
    }
}
