/*
 * Dispatches application-control agent posts from the queue by their queueDataType to
 * AppCtrlAgentDataHandler. The resource id is validated first, under a key chosen by post type.
 * Scan-type posts pass through batchProcessQueue, which cuts large scan arrays into several queue
 * items of at most 250 entries; each item is handed to the handler separately. Any exception
 * during dispatch is logged as a warning and the post is dropped. getScanDataJsonKey returns the
 * same type-to-key mapping that the switch in processData writes inline.
 */
package com.me.smp.applicationcontrol.core;

import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.applicationcontrol.core.constants.AppCtrlAgentJSONConstants;
import com.me.smp.common.util.SMPUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AppCtrlDataProcessor extends DCQueueDataProcessor {
	
	private Logger queueLogger = Logger.getLogger("AppCtrlQueueLogger");
	
	@Override
	public void processData(DCQueueData qData) {
		List<DCQueueData> list=null;
		try {
			String scanDataJsonKey=null;
			int dataType = qData.queueDataType;
			// Types listed in APP_CTRL_NEW_AGENT_POSTS use "RI", type 565 uses "RESOURCE_ID" and
			// every other type uses "resource_id". A post that fails validation is dropped without
			// a log here.
			String jsonKey = (Arrays.asList(AppCtrlAgentJSONConstants.APP_CTRL_NEW_AGENT_POSTS).contains(dataType)) ? "RI" : (dataType==565)?"RESOURCE_ID":"resource_id";
			if(!SMPUtil.validateQueueResourceID(qData,jsonKey)){
				return;
			}			
			String strBuf = (String) qData.queueData;
			this.queueLogger.log(Level.INFO, "Entering AppCtrl Queue ProcessData :: {0}", dataType);
			AppCtrlAgentDataHandler appCtrlAgentDataHandler = new AppCtrlAgentDataHandler();
			switch (dataType) {
			// Each paired case sends an older type with a long JSON key and a newer type with a
			// short key to the same handler method.
			case 550:
			case 570:
				scanDataJsonKey=(dataType==550)? "resourcetorunningprocess" : "ARP";
				list = batchProcessQueue(qData,strBuf,scanDataJsonKey); //No I18N
				for(DCQueueData qData1 : list){
					appCtrlAgentDataHandler.processResourceScanData(qData1);
				}
				break;
			case 556:
			case 577:
				scanDataJsonKey=(dataType==556)? "resourcetostoreapps": "ASA";
				list = batchProcessQueue(qData,strBuf,scanDataJsonKey); //No I18N
				for(DCQueueData qData1 : list){
					appCtrlAgentDataHandler.processStoreAppScanData(qData1);
				}
				break;
			case 559:
			case 572:
				scanDataJsonKey= (dataType == 559)? "resourcetoinstalledapplication": "AIA";
				list = batchProcessQueue(qData,strBuf,scanDataJsonKey); //No I18N
				for(DCQueueData qData1 : list){
					appCtrlAgentDataHandler.processInstalledAppsScanData(qData1);
				}
				break;
			case 560:
			case 574:
				scanDataJsonKey=(dataType==560)? "appctrleventreport": "AER";
				list = batchProcessQueue(qData,strBuf,scanDataJsonKey); //No I18N
				for(DCQueueData qData1 : list){
					appCtrlAgentDataHandler.processEventScanData(qData1);
				}
				break;	
			// Request-access, elevated-app and driver-status posts go to the handler whole,
			// without batching.
			case 561:
			case 579:
				appCtrlAgentDataHandler.processRequestAccessData(qData);
				break;
			case 565:
				appCtrlAgentDataHandler.processAppCtrlElevatedAppData(qData);
				break;
			case 576:
				appCtrlAgentDataHandler.processDriverInstallationStatusData(qData);
				break;
			// These three types have only short keys and reuse the running-process, installed-app
			// and event handlers.
			case 571:
				list = batchProcessQueue(qData, strBuf, "AMRP");
				for(DCQueueData qData1 : list){
					appCtrlAgentDataHandler.processResourceScanData(qData1);
				}
				break;
				
			case 573:
				list = batchProcessQueue(qData, strBuf, "AMIA");
				for(DCQueueData qData1 : list){
					appCtrlAgentDataHandler.processInstalledAppsScanData(qData1);
				}
				break;
			case 575:
				list = batchProcessQueue(qData, strBuf, "AMER");
				for(DCQueueData qData1 : list){
					appCtrlAgentDataHandler.processEventScanData(qData1);
				}
				break;
			}
		}catch (final Exception ex) {
			this.queueLogger.log(Level.WARNING, "App Ctrl processData Exception", ex);
		}
	}
	
	/**
	 * Logs the resource id under "RI" and then under "resource_id" when each is present, so a post
	 * with both logs twice, and it always logs the raw queue data at the end.
	 */
	public void processSecurityValidationFailure(DCQueueData qData) {
		Long resourceID =null;
		String queueData = (String) qData.queueData;
					if (queueData != null) {
						JSONObject jsonObject = SyMUtil.convertStringToJSONObject(queueData);
						if (jsonObject.has("RI")){
							resourceID = jsonObject.getLong("RI");
							this.logger.log(Level.SEVERE, "Error response from ACP Queue ProcessData: {0}", resourceID);
						}
						if (jsonObject.has("resource_id")){
							resourceID = jsonObject.getLong("resource_id");
							this.logger.log(Level.SEVERE, "Error response from ACP Queue ProcessData: {0}", resourceID);
						}
					}
				this.logger.log(Level.SEVERE, "Error response from ACP Queue ProcessData: {0}", (Object) qData.queueData);
		}
	
	// Splits scan data with more than 250 entries into queue items of at most 250 entries each
	private List<DCQueueData> batchProcessQueue(DCQueueData qData , String strBuffer , String scanDataJsonKey) throws Exception{
		List<DCQueueData> queueList =  new ArrayList<DCQueueData>();
		JSONObject receivedData = new JSONObject(strBuffer);
		String queueData = (String) qData.queueData;
		int queueDataType=qData.queueDataType;
		// Defaults to "RI" and switches to "resource_id" only when the payload contains that key.
		String resourceId = "RI";
					if(queueData!=null) {
						JSONObject jsonObject = SyMUtil.convertStringToJSONObject(queueData);
					 	if (jsonObject.has("resource_id")){
					 	resourceId = "resource_id";
					}
				}
		
		// Throws if the chosen key is missing; processData catches the error, so the whole post is
		// skipped.
		Long resource_id =receivedData.getLong(resourceId) ;
		List receivedDataList = receivedData.getJSONArray(scanDataJsonKey).toList();
		// Up to 250 entries, the original queue item is passed on unchanged.
		if(receivedDataList.size()<=250){
			queueList.add(qData);
			return queueList;
		}
		// The same JSONObject is reused but serialized on each pass, so each batch string holds
		// only its own slice. Only the resource id and the scan array go into it; other top-level
		// fields of the post are not copied.
		JSONObject newDataJSON = new JSONObject();
		newDataJSON.put(resourceId, resource_id);
		int startIndex=0,endIndex=0,i=0;
		int offset= 250;
		DCQueueData qData1 = null;
		// For 600 entries the slices are [0,250), [250,500) and [500,600), giving three items that
		// each carry the original type and customerID.
		while(startIndex<receivedDataList.size()){
			qData1 = new DCQueueData();
			endIndex = endIndex + offset;
			endIndex=Math.min(endIndex, receivedDataList.size());
			newDataJSON.put(scanDataJsonKey, receivedDataList.subList(startIndex, endIndex));
			qData1.queueData = newDataJSON.toString();
			qData1.queueDataType = queueDataType;
			qData1.customerID = qData.customerID;
			startIndex=endIndex;
			queueList.add(qData1);
		}
		return queueList;
	}
	
	/**
	 * Returns null for types without a scan array, such as 561, 565 or 576.
	 */
	private String getScanDataJsonKey(int dataType) {
		String jsonKey = null;
		try {
			switch (dataType) {
			case 550:
				jsonKey= "resourcetorunningprocess";
				break;
			case 556:
				jsonKey= "resourcetostoreapps";
				break;
			case 559:
				jsonKey= "resourcetoinstalledapplication";
				break;
			case 570:
				jsonKey= "ARP";
				break;
			case 577:
				jsonKey= "ASA";
				break;
			case 572:
				jsonKey= "AIA";
				break;
			case 560:
				jsonKey= "appctrleventreport";
				break;
			case 574:
				jsonKey= "AER";
				break;
			case 573:
				jsonKey= "AMIA";
				break;
			case 575:
				jsonKey= "AMER";
				break;
			case 571:
				jsonKey= "AMRP";
				break;
			default:
				break;
			}
		}catch (Exception ex) {
			this.queueLogger.log(Level.WARNING, "App Ctrl getScanDataJsonKey Exception", ex);
		}
		return jsonKey;
	}

}
