/* Stand-in for the host's server utility API (reached through ApiFactoryProvider.getUtilAccessAPI()): server home and URL of this process (the host server is not available). */
package com.me.devicemanagement.framework.server.factory;

import java.io.File;

public class UtilAccessAPI {
    UtilAccessAPI() {
    }

    public String getServerHome() {
        return new File(System.getProperty("server.home", "server")).getAbsolutePath();
    }

    public String getServerURL() {
        return "http://127.0.0.1:" + System.getProperty("port", "8080");
    }
}
