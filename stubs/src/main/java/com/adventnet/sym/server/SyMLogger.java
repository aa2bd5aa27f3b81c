/* Stand-in for the host's logging helpers (the host server is not available): every call logs through
 * java.util.logging on the logger it is given. */
package com.adventnet.sym.server;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SyMLogger {

    public static void info(Logger logger, String sourceClass, String sourceMethod, String message) {
        logger.logp(Level.INFO, sourceClass, sourceMethod, message);
    }

    public static void info(Logger logger, String sourceClass, String sourceMethod, String message, Object[] params) {
        logger.logp(Level.INFO, sourceClass, sourceMethod, message, params);
    }

    public static void info(Logger logger, String sourceClass, String sourceMethod, String message, Exception ex) {
        logger.logp(Level.INFO, sourceClass, sourceMethod, message, ex);
    }

    public static void error(Logger logger, String sourceClass, String sourceMethod, String message, Throwable thrown) {
        logger.logp(Level.SEVERE, sourceClass, sourceMethod, message, thrown);
    }

    public static void debug(Logger logger, String sourceClass, String sourceMethod, String message) {
        logger.logp(Level.FINE, sourceClass, sourceMethod, message);
    }

    public static void warning(Logger logger, String sourceClass, String sourceMethod, String message) {
        logger.logp(Level.WARNING, sourceClass, sourceMethod, message);
    }

    public static void warning(Logger logger, String sourceClass, String sourceMethod, String message, Throwable thrown) {
        logger.logp(Level.WARNING, sourceClass, sourceMethod, message, thrown);
    }
}
