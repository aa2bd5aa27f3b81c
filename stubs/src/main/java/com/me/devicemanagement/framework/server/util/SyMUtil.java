/* Stand-in for the host framework's general utility class: the persistence handle, JSON parsing, string check and current time (the host server is not available). */
package com.me.devicemanagement.framework.server.util;

import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SyMUtil {
    private static final Logger LOGGER = Logger.getLogger(SyMUtil.class.getName());

    public static Persistence getPersistence() {
        return PersistenceImpl.getInstance();
    }

    /** The parsed object, or null when the text is not a JSON object. */
    public static JSONObject convertStringToJSONObject(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Not a JSON object: {0}", text);
            return null;
        }
    }

    public static boolean isStringValid(String value) {
        return value != null && !value.trim().isEmpty();
    }

    public static Long getCurrentTime() {
        return System.currentTimeMillis();
    }

    public static Long getCurrentTimeInMillis() {
        return System.currentTimeMillis();
    }
}
