/* Stand-in for the host's audit event log: events are only logged (the host server is not available). */
package com.me.devicemanagement.framework.server.eventlog;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DCEventLogUtil {
    private static final Logger LOGGER = Logger.getLogger("DCEventLogger");
    private static final DCEventLogUtil INSTANCE = new DCEventLogUtil();

    public static DCEventLogUtil getInstance() {
        return INSTANCE;
    }

    public void addEvent(int eventId, String loginName, Object remarksMap, String remarksKey, Object remarksArgs, boolean isI18N, Long customerId) {
        String args = remarksArgs instanceof Object[] ? Arrays.toString((Object[]) remarksArgs) : String.valueOf(remarksArgs);
        LOGGER.log(Level.INFO, "Event {0} by {1} for customer {2}: {3} {4}", new Object[] {eventId, loginName, customerId, remarksKey, args});
    }

    public void addEvent(int eventId, String loginName, Object remarksMap, String remarksKey, Object remarksArgs, boolean isI18N) {
        addEvent(eventId, loginName, remarksMap, remarksKey, remarksArgs, isI18N, null);
    }
}
