/* Stand-in for the host's direct agent-request channel (the host server is not available). The server's
 * push channel counts as enabled, but no agent is connected here: a request is logged and answered false
 * (not delivered). */
package com.adventnet.sym.server.agent.request;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.me.devicemanagement.framework.server.exception.SyMException;

public class AgentRequestHandler {

    private static final Logger LOGGER = Logger.getLogger(AgentRequestHandler.class.getName());
    private static final AgentRequestHandler INSTANCE = new AgentRequestHandler();

    public static AgentRequestHandler getInstance() {
        return INSTANCE;
    }

    public boolean isNIOEnabled() {
        return true;
    }

    public boolean sendRequest(Long computerId, int requestType, Properties props, boolean waitForResponse) throws SyMException {
        LOGGER.log(Level.INFO, "Agent request {0} for computer {1} not delivered: no agent is connected (props {2})",
                new Object[]{requestType, computerId, props == null ? null : props.keySet()});
        return false;
    }
}
