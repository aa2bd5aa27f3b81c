/* Stand-in for the host's security add-on agent check (the host server is not available).
 * The add-on is not licensed here, so its agent is always disabled. */
package com.me.dc.server.addons.utils;

public class SecurityAddonHandlerUtil {

    public boolean isAddonAgentDisabled(String addon) {
        return true;
    }
}
