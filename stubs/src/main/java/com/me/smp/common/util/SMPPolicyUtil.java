/* Stand-in for the host's SMP policy utility (the host server is not available). The free edition of the
 * add-on is never active here, so no collection is outside its targets and nothing is cleared. */
package com.me.smp.common.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SMPPolicyUtil {

    private static final Logger LOGGER = Logger.getLogger(SMPPolicyUtil.class.getName());

    public void clearAllCollectionWithoutFreeEditionCGTarget(int collectionType, Long customerId) {
        LOGGER.log(Level.INFO, "Free edition not active; collections of type {0} of customer {1} left unchanged",
                new Object[]{collectionType, customerId});
    }
}
