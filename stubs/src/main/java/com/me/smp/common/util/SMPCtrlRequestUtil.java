/* Stand-in for the host's REST request identity utility (the host server is not available). The user of a
 * request is the DCUser the sign-in filter put in its security context; the customer of a request is the
 * default customer (single customer). */
package com.me.smp.common.util;

import com.me.dc.uac.api.v1.model.DCUser;

import java.security.Principal;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.SecurityContext;

public class SMPCtrlRequestUtil {

    public static DCUser getUser(ContainerRequestContext requestContext) {
        SecurityContext securityContext = requestContext != null ? requestContext.getSecurityContext() : null;
        Principal principal = securityContext != null ? securityContext.getUserPrincipal() : null;
        return principal instanceof DCUser ? (DCUser) principal : null;
    }

    public static Long getUserIdFromReq(ContainerRequestContext requestContext) {
        DCUser user = getUser(requestContext);
        return user != null ? user.getUserID() : null;
    }

    public static Long getLoginIdFromReq(ContainerRequestContext requestContext) {
        DCUser user = getUser(requestContext);
        return user != null ? user.getLoginID() : null;
    }

    public static Long getCustomerIdFromReq(ContainerRequestContext requestContext) {
        return SMPJdbcUtil.getDefaultCustomerId();
    }
}
