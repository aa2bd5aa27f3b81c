/* Stand-in for the host's unified-endpoint-security parameter store (the host server is not available).
 * No add-on agent is ever provisioned here, so there is no provisioning status (or other parameter) to
 * return. */
package com.me.smp.common.util;

public class UESParamUtil {

    /** Null: no parameter is stored. */
    public static String getUESParameterFromDB(String key) {
        return null;
    }
}
