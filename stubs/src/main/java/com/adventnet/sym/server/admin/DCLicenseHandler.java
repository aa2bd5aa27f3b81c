/* Stand-in for the host's licence handler (the host server is not available). Licence state stays closed:
 * no scheduler is tied to a licensed task here, so every task has an empty scheduler list. */
package com.adventnet.sym.server.admin;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DCLicenseHandler {

    private static final Logger LOGGER = Logger.getLogger(DCLicenseHandler.class.getName());

    public static List getSchedulerList(String taskName) {
        LOGGER.log(Level.FINE, "No licensed schedulers for task {0}", taskName);
        return new ArrayList<String>();
    }
}
