/* Stand-in for the host's application-agent registry (the host server is not available). The agents are the
 * rows of the host table MEApplicationAgent (APPLICATION_AGENT_ID, AGENT_NAME, STATUS); a host install holds
 * the add-on's agent, disabled (not licensed), and targets no customer. */
package com.manageengine.service;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.SyMUtil;

import org.json.JSONObject;

public class MEAgentHandler {

    private static final Logger LOGGER = Logger.getLogger(MEAgentHandler.class.getName());
    private static final MEAgentHandler INSTANCE = new MEAgentHandler();

    public static MEAgentHandler getInstance() {
        return INSTANCE;
    }

    /** {APPLICATION_AGENT_ID, STATUS} of the agent of that name, or null when none is registered. */
    public JSONObject getMeApplicationAgentByName(String name) {
        try {
            Row row = SyMUtil.getPersistence().get("MEApplicationAgent",
                    new Criteria(Column.getColumn("MEApplicationAgent", "AGENT_NAME"), name, QueryConstants.EQUAL)).getRow("MEApplicationAgent");
            if (row != null) {
                return new JSONObject().put("APPLICATION_AGENT_ID", row.get("APPLICATION_AGENT_ID")).put("STATUS", row.get("STATUS"));
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot read the application agent " + name, e);
        }
        LOGGER.log(Level.FINE, "No application agent is registered for {0}", name);
        return null;
    }
}
