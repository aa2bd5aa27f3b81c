/* Stand-in for the host's web session API (reached through WebclientAPIFactoryProvider.getSessionAPI()) (the host server is not available). */
package com.me.devicemanagement.framework.webclient.factory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class SessionAPI {
    SessionAPI() {
    }

    /** The attribute of the request's existing session, null without a session. */
    public Object getSessionAttribute(HttpServletRequest request, String name) {
        HttpSession session = request == null ? null : request.getSession(false);
        return session == null ? null : session.getAttribute(name);
    }
}
