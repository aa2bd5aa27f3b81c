/* Stand-in for the host's agent-settings store (the host server is not available). No agent receives
 * settings here; the requested settings are logged. */
package com.adventnet.sym.server.util;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.me.devicemanagement.framework.server.exception.SyMException;

public class AgentSettingsUtil {

    private static final Logger LOGGER = Logger.getLogger(AgentSettingsUtil.class.getName());

    public static void addOrUpdateAgentSettings(Properties agentProps) throws SyMException {
        LOGGER.log(Level.INFO, "Agent settings requested: {0}", agentProps);
    }

    public static void addOrUpdateAgentPostInstSettings(Properties postInstallProps) throws SyMException {
        LOGGER.log(Level.INFO, "Agent post-install settings requested: {0}", postInstallProps);
    }
}
