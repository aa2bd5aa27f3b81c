/* Stand-in for the host's service locator of web client APIs (the host server is not available). */
package com.me.devicemanagement.framework.webclient.factory;

public class WebclientAPIFactoryProvider {
    private static final SessionAPI SESSION_API = new SessionAPI();

    public static SessionAPI getSessionAPI() {
        return SESSION_API;
    }
}
