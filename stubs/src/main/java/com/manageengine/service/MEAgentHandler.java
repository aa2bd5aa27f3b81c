/* Stand-in for the host's application-agent registry (the host server is not available). No
 * application agent is installed or licensed here, so every lookup by name finds none (null). */
package com.manageengine.service;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MEAgentHandler {

    private static final Logger LOGGER = Logger.getLogger(MEAgentHandler.class.getName());
    private static final MEAgentHandler INSTANCE = new MEAgentHandler();

    public static MEAgentHandler getInstance() {
        return INSTANCE;
    }

    public JSONObject getMeApplicationAgentByName(String name) {
        LOGGER.log(Level.FINE, "No application agent is registered for {0}", name);
        return null;
    }
}
