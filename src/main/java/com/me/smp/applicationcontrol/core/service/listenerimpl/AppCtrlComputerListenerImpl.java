/*
 * Turns domain and computer lifecycle callbacks into entries on "acp-som-listener-queue". Each
 * public callback passes its event array and a fixed numeric operation code to one private helper.
 * The helper builds a JSON payload for each event and posts it with that code as the entry's data
 * type, which is how consumers tell the callbacks apart.
 */
package com.me.smp.applicationcontrol.core.service.listenerimpl;

import com.adventnet.sym.server.admin.AbstractSoMListenerImpl;
import com.me.devicemanagement.framework.server.admin.SoMEvent;
import com.me.devicemanagement.framework.server.queue.DCQueue;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AppCtrlComputerListenerImpl extends AbstractSoMListenerImpl {

    private Logger logger = Logger.getLogger("AppCtrlLogger");

    public void domainsAdded(SoMEvent[] domainEvents) {
        addToACPSomListenerQueue(domainEvents, 102);
    }

    public void domainsManaged(SoMEvent[] domainEvents) {
        addToACPSomListenerQueue(domainEvents, 112);
    }

    public void computersAdded(SoMEvent[] somEvents) {
        addToACPSomListenerQueue(somEvents, 100);
    }

    public void computersDeleted(SoMEvent[] somEvents) {
        addToACPSomListenerQueue(somEvents, 101);
    }

    public void computersNotManaged(SoMEvent[] resourceEvents) {
        addToACPSomListenerQueue(resourceEvents, 111);
    }

    /**
     * A null array is ignored. A single try surrounds the whole loop, so if one event fails, the
     * error is logged and the events after it in the array are not queued.
     */
    private void addToACPSomListenerQueue(SoMEvent[] events, int operationType) {
        if (events == null) {
            return;
        }
        try {
            for (SoMEvent evtData : events) {
                Long customerID = evtData.customerID;
                Properties resProps = evtData.resourceProperties;
                // When the event carries no customer ID, the CUSTOMER_ID value from the resource
                // properties is used instead; a null properties object then throws and lands in
                // the catch below.
                if (customerID == null) {
                    customerID = (Long) resProps.get("CUSTOMER_ID");
                }
                JSONObject qData = new JSONObject();
                qData.put("resource_Id", evtData.resourceID);
                qData.put("customer_Id", customerID);
                qData.put("resource_props", resProps);
                Long postedTime = System.currentTimeMillis();
                // Example: customer 5 and resource 42 posted at 1000 ms give "5-42-1000.txt"; with
                // no customer ID found, the name starts with "null".
                String qFileName = customerID + "-" + evtData.resourceID + "-" + postedTime + ".txt";
                DCQueue queue = DCQueueHandler.getQueue("acp-som-listener-queue");
                DCQueueData queueData = new DCQueueData();
                queueData.postTime = postedTime;
                queueData.queueData = qData.toString();
                queueData.queueDataType = operationType;
                queueData.fileName = qFileName;
                queue.addToQueue(queueData);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in addToACPSomListenerQueue", ex);
        }
    }
}
