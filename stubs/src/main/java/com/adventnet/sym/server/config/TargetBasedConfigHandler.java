/* Stand-in for the host's target-based collection handler (the host server is not available): collection
 * target metadata and target versions are host-side agent bookkeeping; the requests are logged. */
package com.adventnet.sym.server.config;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TargetBasedConfigHandler {

    private static final Logger LOGGER = Logger.getLogger(TargetBasedConfigHandler.class.getName());
    private static final TargetBasedConfigHandler INSTANCE = new TargetBasedConfigHandler();

    public static TargetBasedConfigHandler getInstance() {
        return INSTANCE;
    }

    public void updateCollectionMetaDataDuringCGModify(Long collectionId, Long customerId, Properties cgProperties) {
        LOGGER.log(Level.INFO, "Collection {0} of customer {1}: target metadata updated for custom group change {2}",
                new Object[]{collectionId, customerId, cgProperties});
    }

    public void updateTargetVersion(Long collectionId, Boolean increaseVersion, Boolean regenerate) {
        LOGGER.log(Level.INFO, "Collection {0}: target version update ({1}, {2})", new Object[]{collectionId, increaseVersion, regenerate});
    }
}
