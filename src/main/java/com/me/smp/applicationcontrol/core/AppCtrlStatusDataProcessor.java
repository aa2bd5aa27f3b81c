/*
 * Queue processor for Application Control policy-status records: checks the record's resource id
 * through SMPUtil.validateQueueResourceID, then routes deployment (553) and
 * discovery-and-remediation (557, 578, 558) types to AppCtrlAgentDataHandler.
 */
package com.me.smp.applicationcontrol.core;

import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.smp.common.util.SMPUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AppCtrlStatusDataProcessor extends DCQueueDataProcessor {

	private Logger queueLogger = Logger.getLogger("AppCtrlQueueLogger");

	@Override
	public void processData(DCQueueData qData) {
		try {

			int dataType = qData.queueDataType;
			// The resource id key depends on type: 558 uses RESOURCE_ID, 578 uses RI, all others
			// resource_id; records failing validation get no further processing.
			String jsonKey = dataType == 558 ? "RESOURCE_ID" : dataType == 578 ? "RI" : "resource_id";
			if(!SMPUtil.validateQueueResourceID(qData, jsonKey)){
				return;
			}
			queueLogger.log(Level.INFO, "Entering to App Ctrl Queue ProcessData::" + dataType);
			AppCtrlAgentDataHandler appCtrlAgentDataHandler = new AppCtrlAgentDataHandler();
			switch (dataType) {
				case 553:
					appCtrlAgentDataHandler.processPolicyStatusData(qData);
					break;
				case 557:
				case 578:
					appCtrlAgentDataHandler.processDiscoveryAndRemediationData(qData);
					break;
				case 558:
					appCtrlAgentDataHandler.processDiscoveryAndRemediationStatus(qData);
					break;
			}
		} catch (Exception ex) {
			queueLogger.log(Level.WARNING, "App Ctrl processData Exception", ex);
		}

	}

}
