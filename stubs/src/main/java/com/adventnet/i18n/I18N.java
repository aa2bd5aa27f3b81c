/* Stand-in for the host's message-key lookup (the host server is not available): no message bundles are
 * shipped, so a key is answered with itself, with any {n} placeholders in it filled from the arguments. */
package com.adventnet.i18n;

import java.text.MessageFormat;

public class I18N {

    public static String getMsg(String key) {
        return key;
    }

    public static String getMsg(String key, Object[] args) {
        if (key == null || args == null || args.length == 0) {
            return key;
        }
        try {
            return MessageFormat.format(key, args);
        } catch (IllegalArgumentException e) {
            return key;
        }
    }
}
