/* Stand-in for the host's REST-side message lookup (the host server is not available).
 * There are no message bundles here, so the key is the message. */
package com.me.dc.common.api.utils;

public class I18N {

    private I18N() {
    }

    public static String getMsg(String key) {
        return key;
    }
}
