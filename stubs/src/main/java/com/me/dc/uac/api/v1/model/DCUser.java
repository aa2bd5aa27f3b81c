/* Stand-in for the host's authenticated REST user (the host server is not available).
 * The launcher's sign-in filter builds one with new DCUser(userId, loginId, name). */
package com.me.dc.uac.api.v1.model;

import java.security.Principal;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class DCUser implements Principal {

    private final Long userID;
    private final Long loginID;
    private final String name;
    private final Set<String> roles;

    public DCUser(Long userID, Long loginID, String name) {
        this(userID, loginID, name, null);
    }

    public DCUser(Long userID, Long loginID, String name, Collection<String> roles) {
        this.userID = userID;
        this.loginID = loginID;
        this.name = name;
        this.roles = roles == null ? new LinkedHashSet<>() : new LinkedHashSet<>(roles);
    }

    public Long getUserID() {
        return userID;
    }

    public Long getLoginID() {
        return loginID;
    }

    /** The login name. */
    @Override
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "DCUser[" + name + ", userID=" + userID + ", loginID=" + loginID + "]";
    }
}
