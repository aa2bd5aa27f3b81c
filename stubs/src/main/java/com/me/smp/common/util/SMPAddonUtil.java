/* Stand-in for the host's SMP add-on utility (the host server is not available). The application control
 * add-on is never enabled here, so there is no distribution-server meta data to regenerate for it. */
package com.me.smp.common.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SMPAddonUtil {

    private static final Logger LOGGER = Logger.getLogger(SMPAddonUtil.class.getName());

    /** False: the add-on is not enabled, so no distribution-server meta data files are updated. */
    public boolean updatedDSMetaDataFiles(Long customerId) {
        LOGGER.log(Level.INFO, "Add-on not enabled; distribution-server meta data of customer {0} not updated", customerId);
        return false;
    }
}
