/* Stand-in for the host framework's logging helper, on java.util.logging (the host server is not available). */
package com.me.devicemanagement.framework.server.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SyMLogger {

    public static void error(Logger logger, String sourceClass, String sourceMethod, String message, Throwable thrown) {
        logger.logp(Level.SEVERE, sourceClass, sourceMethod, message, thrown);
    }
}
