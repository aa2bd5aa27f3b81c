/* Stand-in for the host's configuration request dispatcher (the host server is not available). Request
 * type 6 deletes the collection named by the "collectionId" property through the collection handler
 * (ConfigAPIFactory) of the collection's configuration id; other types are logged. */
package com.adventnet.sym.server.config;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.me.dc.server.factory.ConfigAPIFactory;
import com.me.dc.server.factory.DCApiFactoryProvider;

public class ConfigRequestHandler {

    private static final Logger LOGGER = Logger.getLogger(ConfigRequestHandler.class.getName());
    private static final int DELETE_COLLECTION = 6;

    public void handleRequest(int requestType, Properties props) throws Exception {
        Long collectionId = props == null ? null : (Long) props.get("collectionId");
        if (requestType != DELETE_COLLECTION || collectionId == null) {
            LOGGER.log(Level.INFO, "Configuration request {0} logged: {1}", new Object[]{requestType, props});
            return;
        }
        Integer configId = CollectionUtil.getConfigIdForCollectionId(collectionId);
        ConfigAPIFactory factory = configId == null ? null : DCApiFactoryProvider.getConfigAPIFactory(configId);
        if (factory != null) {
            factory.deleteCollection(collectionId);
        } else {
            ConfigHandler.getInstance().deleteCollection(collectionId);
        }
        LOGGER.log(Level.INFO, "Collection {0} (configuration {1}) deleted", new Object[]{collectionId, configId});
    }
}
