/* Stand-in for the host's add-on parameter cache (the host server is not available).
 * Only logs: the add-on state is not kept or turned on here. */
package com.me.dc.server.addons.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AddOnsCacheUtil {

    private static final Logger LOGGER = Logger.getLogger(AddOnsCacheUtil.class.getName());

    private AddOnsCacheUtil() {
    }

    public static void addOrUpdateAddOnsParamsCache(String addon) {
        LOGGER.log(Level.INFO, "Add-on params cache refresh requested for {0}", addon);
    }

    public static void removeAddOnInCache(String addon) {
        LOGGER.log(Level.INFO, "Add-on cache removal requested for {0}", addon);
    }
}
