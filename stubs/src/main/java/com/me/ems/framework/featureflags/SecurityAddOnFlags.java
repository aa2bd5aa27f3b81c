/* Stand-in for the host's security add-on flags: no add-on is applicable and this is not the free edition; nothing changes that (the host server is not available). */
package com.me.ems.framework.featureflags;

public class SecurityAddOnFlags {
    private static final SecurityAddOnFlags INSTANCE = new SecurityAddOnFlags();

    public static SecurityAddOnFlags getInstance() {
        return INSTANCE;
    }

    public boolean isAddonApplicable(String addonName) {
        return false;
    }

    public boolean isSecurityFreeEdition() {
        return false;
    }
}
