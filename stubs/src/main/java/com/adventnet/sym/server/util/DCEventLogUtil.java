/* Stand-in for the host's audit event log (the host server is not available): events are written to the
 * java.util.logging logger "DCEventLog" (event id, user, i18n key, remarks arguments, customer). */
package com.adventnet.sym.server.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DCEventLogUtil {

    private static final Logger LOGGER = Logger.getLogger("DCEventLog");
    private static final DCEventLogUtil INSTANCE = new DCEventLogUtil();

    public static DCEventLogUtil getInstance() {
        return INSTANCE;
    }

    public void addEvent(int eventId, String userName, Object eventData, String remarksKey, Object remarksArgs, boolean showInUI, Long customerId) {
        LOGGER.log(Level.INFO, "Event {0} by {1} for customer {2}: {3} {4}",
                new Object[]{eventId, userName, customerId, remarksKey, remarksArgs});
    }
}
