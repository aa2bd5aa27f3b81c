/* Stand-in for the host's SMP resource service: which custom groups a login may use, and role checks (the
 * host server is not available). A login with the all-computers role sees every custom group of the
 * customer; any other login the groups that have a computer mapped to it (UserResourceMapping). */
package com.me.smp.common.api.v1.service;

import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.smp.common.util.SMPJdbcUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.ws.rs.core.Response;

public class SMPResourceService {

    private static final Logger LOGGER = Logger.getLogger(SMPResourceService.class.getName());

    /**
     * True when the login may use the custom group (one of the default customer's groups visible to it).
     * Otherwise an UNAUTHORIZED DCAPIException, or false when returnFalseWhenDenied is set.
     */
    public boolean isCGAccessible(Long loginId, Long customGroupId, String moduleName, boolean returnFalseWhenDenied) throws DCAPIException {
        if (customGroupId != null && getLoginIdBasedCGList(loginId, moduleName).contains(customGroupId)) {
            return true;
        }
        LOGGER.log(Level.WARNING, "Custom group {0} is not accessible to login {1} ({2})", new Object[]{customGroupId, loginId, moduleName});
        if (returnFalseWhenDenied) {
            return false;
        }
        throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[]{});
    }

    /** The default customer's custom groups the login may use. */
    public List<Long> getLoginIdBasedCGList(Long loginId, String moduleName) {
        return SMPJdbcUtil.getVisibleCustomGroupIds(loginId, SMPJdbcUtil.getDefaultCustomerId());
    }

    /** True when the login holds at least one of the roles. */
    public boolean isUserInRoleList(Long loginId, ArrayList<String> roles) {
        if (roles != null) {
            for (String role : roles) {
                if (SMPJdbcUtil.isUserInRole(loginId, role)) {
                    return true;
                }
            }
        }
        return false;
    }
}
