/* Stand-in for the host framework's request security helper (the host server is not available). */
package com.me.devicemanagement.framework.server.util;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;

public class SecurityUtil {

    /** The request URI with "." and ".." segments and duplicate slashes removed. */
    public static String getNormalizedRequestURI(HttpServletRequest request) {
        String uri = request.getRequestURI();
        if (uri == null) {
            return null;
        }
        String collapsed = uri.replaceAll("/{2,}", "/");
        try {
            return new URI(null, null, collapsed, null).normalize().getPath();
        } catch (Exception e) {
            return collapsed;
        }
    }
}
