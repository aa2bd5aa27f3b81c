/* Stand-in for the host's SMP constants (the host server is not available). */
package com.me.smp.common.constants;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class SMPConstants {

    /** Module name to the role of that module's administrators. */
    public static final Map<String, String> SMP_MODULE_ADMINS;

    static {
        Map<String, String> admins = new LinkedHashMap<>();
        admins.put("ApplicationControl", "AppCtrl_Admin");
        SMP_MODULE_ADMINS = Collections.unmodifiableMap(admins);
    }
}
