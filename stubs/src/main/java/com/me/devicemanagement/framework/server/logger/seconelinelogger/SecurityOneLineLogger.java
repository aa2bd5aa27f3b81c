/* Stand-in for the host's one-line security audit logger, on java.util.logging (the host server is not available). */
package com.me.devicemanagement.framework.server.logger.seconelinelogger;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SecurityOneLineLogger {
    private static final Logger LOGGER = Logger.getLogger("SecurityOneLineLogger");

    public static void log(String module, String operation, Object message, Level level) {
        LOGGER.log(level, "[{0}] [{1}] {2}", new Object[] {module, operation, String.valueOf(message)});
    }

    public static void log(String module, String operation, String pattern, Object[] args, Level level) {
        log(module, operation, args == null ? pattern : MessageFormat.format(pattern, args), level);
    }
}
