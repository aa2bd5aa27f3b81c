/* Stand-in for the host framework's display helpers (the host server is not available). */
package com.me.devicemanagement.framework.server.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {

    /** Display form of an epoch-millisecond time, "--" for none. */
    public static String getEventTime(Long millis) {
        if (millis == null || millis <= 0) {
            return "--";
        }
        return new SimpleDateFormat("MMM dd, yyyy hh:mm a").format(new Date(millis));
    }
}
