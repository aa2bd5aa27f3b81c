/*
 * Turns app-group events into JSON payloads and posts them to the acp-internal-listener-queue
 * queue, so the work on them happens later, apart from the caller that raised the event. Each
 * handler reads IDs from the event and parses the values it needs from the event's Properties. It
 * stamps a posting time and sets a different queueDataType per kind: 120 create, 121 modify, 122
 * delete and 126 batch delete. Any exception, such as a missing property, is logged and the event
 * is not queued.
 */
package com.me.smp.applicationcontrol.core.service.listenerimpl;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.queue.DCQueue;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.smp.applicationcontrol.core.listeners.appgroup.AppGroupEvent;
import com.me.smp.applicationcontrol.core.listeners.appgroup.AppGroupListener;
import com.me.smp.applicationcontrol.core.util.AppCtrlLogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONObject;

public class AppCtrlAppGroupListenerImpl implements AppGroupListener
{
	private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
	private static String sourceClass = AppCtrlAppGroupListenerImpl.class.getName();

	/**
	 * The payload holds only the group ID, customer ID and group type.
	 */
	@Override
	public void createAppGroup(AppGroupEvent appGroupEvent)
	{
		String sourceMethod = "createAppGroup";
		Long appGroupID = appGroupEvent.getAppGroupID();
		Long customerID = appGroupEvent.getCustomerID();

		try
		{
			Properties appGroupProps = appGroupEvent.getAppGroupProps();

			// appGroupType is required. A missing key makes get return null and toString throw,
			// and a non-numeric value makes parseInt throw; either is caught and nothing is
			// queued.
			Integer appGroupType = Integer.parseInt(appGroupProps.get("appGroupType").toString());

			JSONObject qData = new JSONObject();
			qData.put("appGroupID", appGroupID);
			qData.put("customerID", customerID);
			qData.put("appGroupType", appGroupType);

			//Add to the queue
			Long postedTime = System.currentTimeMillis();
			// The name combines customer, group and posting time. For customer 3, group 42 and
			// time 1000 it is 3-AG-42-acp-1000.txt.
			String qFileName = customerID+"-"+"AG-"+appGroupID+"-acp-"+postedTime+".txt";
			DCQueue queue = DCQueueHandler.getQueue("acp-internal-listener-queue");
			DCQueueData queueData = new DCQueueData();
			queueData.postTime = postedTime;
			queueData.queueData = qData.toString();
			queueData.queueDataType = 120;
			queueData.fileName = qFileName;

			// The same JSON string is set on queueData and also passed as the second argument.
			queue.addToQueue(queueData, qData.toString());
		}
		catch (Exception ex)
		{
			AppCtrlLogUtil.addLog(appCtrlLogger, Level.SEVERE, "{0}:{1}::Exception in createAppGroup Listener", new Object[] { sourceClass, sourceMethod }, ex);
		}
	}

	/**
	 * Besides the type, this requires modifiedTime, modifiedBy and platformType in the properties.
	 * It also adds the current login name, an invokationLabel of invokedByAG and a remarks key.
	 */
	@Override
	public void modifyAppGroup(AppGroupEvent appGroupEvent)
	{
		String sourceMethod = "modifyAppGroup";
		Long appGroupID = appGroupEvent.getAppGroupID();
		Long customerID = appGroupEvent.getCustomerID();

		try
		{
			Properties appGroupProps = appGroupEvent.getAppGroupProps();

			Long modifiedTime = Long.parseLong(appGroupProps.get("modifiedTime").toString());
			Long modifiedBy = Long.parseLong(appGroupProps.get("modifiedBy").toString());
			Integer appGroupType = Integer.parseInt(appGroupProps.get("appGroupType").toString());
			Integer platformType = Integer.parseInt(appGroupProps.get("platformType").toString());
			// The login name comes from the auth API, not from the event.
			String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();

			JSONObject qData = new JSONObject();
			qData.put("appGroupID", appGroupID);
			qData.put("customerID", customerID);
			qData.put("appGroupType", appGroupType);
			qData.put("platformType", platformType);
			qData.put("modifiedTime", modifiedTime);
			qData.put("modifiedBy", modifiedBy);
			qData.put("loginName", loginName);
			qData.put("invokationLabel", "invokedByAG");
			qData.put("remarks", "smp.appctrl.policystatus.appgroupmodified");

			//Add to the queue
			Long postedTime = System.currentTimeMillis();
			String qFileName = customerID + "-" + "AG-" + appGroupID + "-acp-" + postedTime + ".txt";
			DCQueue queue = DCQueueHandler.getQueue("acp-internal-listener-queue");
			DCQueueData queueData = new DCQueueData();
			queueData.postTime = postedTime;
			queueData.queueData = qData.toString();
			queueData.queueDataType = 121;
			queueData.fileName = qFileName;

			queue.addToQueue(queueData, qData.toString());
		}
		catch (Exception ex)
		{
			AppCtrlLogUtil.addLog(appCtrlLogger, Level.SEVERE, "{0}:{1}::Exception while modification of App group from Listener", new Object[] { sourceClass, sourceMethod }, ex);
		}
	}

	/**
	 * Carries the same audit fields as modify, plus the policy and collection IDs from the
	 * properties.
	 */
	@Override
	public void deleteAppGroup(AppGroupEvent appGroupEvent)
	{
		String sourceMethod = "deleteAppGroup";
		Long appGroupID = appGroupEvent.getAppGroupID();
		Long customerID = appGroupEvent.getCustomerID();

		try
		{
			Properties appGroupProps = appGroupEvent.getAppGroupProps();

			Long modifiedTime = Long.parseLong(appGroupProps.get("modifiedTime").toString());
			Long modifiedBy = Long.parseLong(appGroupProps.get("modifiedBy").toString());
			String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();

			Integer appGroupType = Integer.parseInt(appGroupProps.get("appGroupType").toString());
			// An absent policyIDs key gives null, which goes into the payload as is. A value that
			// is not a List fails the cast and is logged.
			List<Long> policyIDs = (List<Long>) appGroupProps.get("policyIDs");
			List<Long> collectionIDs = new ArrayList<>();
			Integer platformType = Integer.parseInt(appGroupProps.get("platformType").toString());
			// collectionIDs falls back to an empty list when the key is absent, so a queued
			// payload always has a list here.
			if (appGroupProps.containsKey("collectionIDs"))
			{
				collectionIDs = (List<Long>) appGroupProps.get("collectionIDs");
			}

			JSONObject qData = new JSONObject();
			qData.put("appGroupID", appGroupID);
			qData.put("customerID", customerID);
			qData.put("appGroupType", appGroupType);
			qData.put("modifiedTime", modifiedTime);
			qData.put("modifiedBy", modifiedBy);
			qData.put("policyIDs", policyIDs);
			qData.put("platformType", platformType);
			qData.put("collectionIDs", collectionIDs);
			qData.put("loginName", loginName);
			qData.put("invokationLabel", "invokedByAG");
			qData.put("remarks", "smp.appctrl.policystatus.appgroupmodified");
			//Add to the queue
			Long postedTime = System.currentTimeMillis();
			String qFileName = customerID + "-" + "AG-" + appGroupID + "-acp-" + postedTime + ".txt";
			DCQueue queue = DCQueueHandler.getQueue("acp-internal-listener-queue");
			DCQueueData queueData = new DCQueueData();
			queueData.postTime = postedTime;
			queueData.queueData = qData.toString();
			queueData.queueDataType = 122;
			queueData.fileName = qFileName;

			queue.addToQueue(queueData, qData.toString());
		}
		catch (Exception e)
		{
			AppCtrlLogUtil.addLog(appCtrlLogger, Level.SEVERE, "{0}:{1}::Exception while deleting App group association from Listener", new Object[] { sourceClass, sourceMethod }, e);
		}
	}
	
	/**
	 * Handles a batch of group IDs. No Properties are read, so this path cannot fail on a missing
	 * property, and the payload holds only the ID list and the customer ID.
	 */
	@Override
	public void deleteTAAppGroup(AppGroupEvent appGroupEvent)
	{
		String sourceMethod = "deleteAppGroup";
		List<Long> appGroupIDs = appGroupEvent.getAppGroupIDs();
		Long customerID = appGroupEvent.getCustomerID();

		try
		{
			JSONObject qData = new JSONObject();
			qData.put("appGroupIDs", appGroupIDs);
			qData.put("customerID", customerID);
			
			//Add to the queue
			Long postedTime = System.currentTimeMillis();
			// The name has no group ID, only customer and posting time, e.g.
			// 3-TAAG-delete-acp-1000.txt.
			String qFileName = customerID + "-" + "TAAG-delete-acp-" + postedTime + ".txt";
			DCQueue queue = DCQueueHandler.getQueue("acp-internal-listener-queue");
			DCQueueData queueData = new DCQueueData();
			queueData.postTime = postedTime;
			queueData.queueData = qData.toString();
			queueData.queueDataType = 126;
			queueData.fileName = qFileName;
			
			queue.addToQueue(queueData, qData.toString());
		}
		catch (Exception e)
		{
			AppCtrlLogUtil.addLog(appCtrlLogger, Level.SEVERE, "{0}:{1}::Exception while deleting TA App group association from Listener", new Object[] { sourceClass, sourceMethod }, e);
		}
	}
}
