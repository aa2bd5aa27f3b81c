/*
 * Logs a parameterized message, then the given exception, both at one level through the caller's
 * logger.
 */
package com.me.smp.applicationcontrol.core.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AppCtrlLogUtil {

    public static void addLog(Logger logger, Level level, String message, Object[] parameters, Exception e) {
        logger.log(level, message, parameters);
        logger.log(level, "Exception : ", e);

    }
}
