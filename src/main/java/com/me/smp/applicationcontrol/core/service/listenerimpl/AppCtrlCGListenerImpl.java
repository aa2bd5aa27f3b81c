/*
 * Forwards custom-group add, modify and delete events to the acp-som-listener-queue queue as
 * queueDataType 1, 2 and 3. One shared helper looks up the group's category and copies selected
 * properties into an org.json payload. It then adds the group, category and customer IDs and posts
 * the payload under a file name built from customer, group and posting time. A null event is
 * ignored, and any exception is logged without queuing.
 */
package com.me.smp.applicationcontrol.core.service.listenerimpl;

import com.me.devicemanagement.framework.server.customgroup.CustomGroupEvent;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupListener;
import com.me.devicemanagement.framework.server.queue.DCQueue;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.smp.common.dataprovider.ResourceDataProvider;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AppCtrlCGListenerImpl implements CustomGroupListener
{
	private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
	
	public void customGroupAdded(CustomGroupEvent customGroupEvent)
    {
		addToACPSomListenerQueue(customGroupEvent, 1);
    }

	public void customGroupDeleted(CustomGroupEvent customGroupEvent)
	{
		addToACPSomListenerQueue(customGroupEvent, 3);	    
	}

	public void customGroupModified(CustomGroupEvent customGroupEvent)
	{
		addToACPSomListenerQueue(customGroupEvent, 2);
	}

	private void addToACPSomListenerQueue(CustomGroupEvent customGroupEvent, int operationType) 
	{
		if (customGroupEvent == null) 
		{
			return;
		}
		try 
		{
			Long customerID = customGroupEvent.customerID;
			Long customGroupID = customGroupEvent.customGroupID;
			Integer cgCategory = ResourceDataProvider.getCGCategoryID(customGroupID, customerID);

			Properties cgProps = customGroupEvent.cgProperties;
			// Only the domain, name, resource-change and group-member properties listed in fillCGJSON
			// are copied. Other properties in the event do not reach the queue.
			JSONObject qData = cgProps != null ? fillCGJSON(cgProps) : new JSONObject();

			// If fillCGJSON returned null after an exception, this put throws a
			// NullPointerException, which the catch below logs, so the event is not queued.
			qData.put("customGroupID", customGroupID);
			qData.put("cgCategory", cgCategory);
			qData.put("customer_Id", customerID);

			Long postedTime = System.currentTimeMillis();
			String qFileName = customerID+"-"+customGroupID+"-acp-"+postedTime+".txt";
			DCQueue queue = DCQueueHandler.getQueue("acp-som-listener-queue");
			DCQueueData queueData = new DCQueueData();
			queueData.postTime = postedTime;
			queueData.queueData = qData.toString();
			queueData.queueDataType = operationType;
			queueData.fileName = qFileName;

			queue.addToQueue(queueData);
		}
		catch (Exception ex)
		{
			appCtrlLogger.log(Level.SEVERE, "Exception in addToACPSomListenerQueue", ex);
		}
	}

	/**
	 * With org.json, putting a null value removes the key, so properties absent from the event are
	 * missing from the JSON rather than stored as null. GroupMemberList is nested inside a
	 * cgProperties object. Returns null if a put throws.
	 */
	private JSONObject fillCGJSON(Properties cgProps) {
		JSONObject qData = null;
		try
		{
			if (cgProps != null)
			{
				qData = new JSONObject();

				qData.put("newDomainAdded", cgProps.get("newDomainAdded"));
				qData.put("domainRemoved", cgProps.get("domainRemoved"));
				qData.put("newlyAddedDomains", cgProps.get("newlyAddedDomains"));
				qData.put("removedDomains", cgProps.get("removedDomains"));
				
				qData.put("cgName", cgProps.get("cgName"));
				
				qData.put("newResourceAdded", cgProps.get("newResourceAdded"));
				qData.put("newlyAddedResourcesLongList", cgProps.get("newlyAddedResourcesLongList"));
				qData.put("removedResourcesLongList", cgProps.get("removedResourcesLongList"));
				qData.put("resourcesRemoved", cgProps.get("resourcesRemoved"));	
				qData.put("cgProperties", new JSONObject().put("GroupMemberList", cgProps.get("GroupMemberList")));
			}
		}
		catch (Exception ex)
		{
			appCtrlLogger.log(Level.WARNING, "Acp processData Exception", ex);
			qData = null;
		}
		return qData;
	}
}
