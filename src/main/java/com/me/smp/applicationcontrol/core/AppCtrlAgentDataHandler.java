/*
 * Takes queued agent messages whose payload is a JSON string, resolves the resource and customer
 * they belong to, and passes the arrays inside them to the application-control database utilities.
 * The scan handlers record a completed or failed scan status for the resource once the payload is
 * processed or fails. For some queue types, handleAgentScanJsonParams first rewrites the payload
 * keys before any field is read. Elevated-app reports go through a chain of lookups and inserts
 * (vendor, product, executable, hash, their relation rows, the per-resource list and the
 * certificate) built in one DataObject, and then an ElevatedApplications event row is added.
 * Access requests are stored and validated one by one, and valid ones trigger an HTML mail whose
 * agent-supplied values are HTML-escaped.
 */
package com.me.smp.applicationcontrol.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.resource.ResourceDataProvider;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.mailmanager.MailDetails;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.smp.applicationcontrol.api.v1.model.DiscoveryAndRemediationBean;
import com.me.smp.applicationcontrol.api.v1.model.ElevatedAppDataBean;
import com.me.smp.applicationcontrol.api.v1.service.DiscoveryAndRemediationService;
import com.me.smp.applicationcontrol.core.constants.ReplaceAppCtrlJSONKeys;
import com.me.smp.applicationcontrol.core.util.AppCtrlAgentDataUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlDBUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlEventReportUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlPolicyDBUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlReqDBUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlScanUtil;
import com.me.smp.applicationcontrol.core.util.DiscoveryAndRemediationDBUtil;
import com.me.smp.common.dataprovider.EmailConfigDataProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppCtrlAgentDataHandler
{
	/**
	 * Used for per-message processing logs. The customer lookup and the policy deletion log to
	 * appCtrlLogger instead.
	 */
	private static final Logger appCtrlQueueLogger = Logger.getLogger("AppCtrlQueueLogger");
	private static final Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
	private static final String sourceClass = AppCtrlAgentDataHandler.class.getName();
	/**
	 * One instance is shared by every call on this handler. It is used only to record scan success
	 * or failure status.
	 */
	AppCtrlScanUtil appCtrlScanUtil = new AppCtrlScanUtil();

	/**
	 * Parses the payload and picks the running-process array by queue type: "AMRP" for 571
	 * (platform 2), otherwise "ARP" (platform 1). It stores the array against the resource and
	 * then records status 228. Any exception, including a missing "RI" or bad JSON, is caught and
	 * records status 226.
	 */
	public void processResourceScanData(DCQueueData qData)
	{

		// Starts at -1, so a failure before "RI" is parsed records the failed status against
		// resource -1.
		Long resourceID = -1L;
		// Only the 571 queue type switches this to 2. Every other type stores data as platform 1.
		Integer platformType = 1;

		try
		{
			String strqData = (String) qData.queueData;
			appCtrlQueueLogger.log(Level.FINE, "q data - {0}", new Object[]
			{
				strqData
			});
			JSONObject jsonObject = new JSONObject(strqData);

			int actionType = qData.queueDataType;

			// Only type 550 has its keys rewritten. Every other type is read with the short keys
			// as given.
			if (actionType == 550)
			{
				appCtrlQueueLogger.log(Level.FINE,
						"RunningProcess - Going to process handleAgentScanJsonParams method to replace param keys to short version - "
						+ System.currentTimeMillis());
				jsonObject = this.handleAgentScanJsonParams(jsonObject);
				appCtrlQueueLogger.log(Level.FINE,
						"RunningProcess -Completed processing handleAgentScanJsonParams method to replace param keys to short version - "
						+ System.currentTimeMillis());
			}
			JSONArray agentDataArr;

			if (actionType == 571)
			{
				platformType = 2;
				agentDataArr = jsonObject.has("AMRP") ? jsonObject.getJSONArray("AMRP") : new JSONArray();
			}
			else
			{
				agentDataArr = jsonObject.has("ARP") ? jsonObject.getJSONArray("ARP") : new JSONArray();
			}

			// "RI" is read through toString, so both a JSON number and a numeric string work: 1001
			// or "1001" both give 1001L. A non-numeric value throws NumberFormatException, and the
			// catch marks the scan failed.
			resourceID = Long.parseLong(jsonObject.get("RI").toString());

			// The queue's customer ID is used when present. If it is absent, the customer is
			// derived from the resource, as described at getValidCustomerId.
			Long customerID = getValidCustomerId(qData.customerID, resourceID);
			// An empty or absent array skips the database update, but the scan is still marked
			// completed below.
			if (agentDataArr.length() != 0)
			{
				new AppCtrlDBUtil().updateMasterAppData(agentDataArr, resourceID, customerID,platformType);
			}
			// Success is recorded only after the update returns. An exception from
			// updateMasterAppData lands in the catch and records 226 instead.
			appCtrlScanUtil.updateClientScanStatus(resourceID, 228, "dc.patch.util.Scanning_completedsuccessfully", null, 0,
					System.currentTimeMillis());
			appCtrlQueueLogger.log(Level.INFO, "AppCtrl resource scan data processing END");
		}
		catch (Exception ex)
		{
			// resourceID here is whatever was parsed before the failure, which is -1 if "RI" was
			// never reached.
			appCtrlScanUtil.updateClientScanStatus(resourceID, 226, "dc.patch.util.Scanning_failedPlease_Contact_Support_with",
					null, 0, System.currentTimeMillis());
			appCtrlQueueLogger.log(Level.SEVERE, "Exception: AppCtrlAgentDataHandler :: processResourceScanData", ex);
		}
	}

	/**
	 * Same flow as processResourceScanData, for installed applications. Type 559 has its keys
	 * rewritten, and type 573 reads "AMIA" as platform 2. Every other type reads "AIA" as platform
	 * 1.
	 */
	public void processInstalledAppsScanData(DCQueueData qData){
		Long resourceID = -1L;
		Integer platformType = 1;
		try
		{
			String strqData = (String) qData.queueData;
			appCtrlQueueLogger.log(Level.FINE, "q data - {0}", new Object[]
			{
				strqData
			});
			JSONObject jsonObject = new JSONObject(strqData);
			// Always reassigned by the branch below before use.
			JSONArray agentDataArr=null;
			int actionType = qData.queueDataType;
			if(actionType == 559){
				appCtrlQueueLogger.log(Level.FINE,
						"Installed Scan - Going to process handleAgentScanJsonParams method to replace param keys to short version - "
						+ System.currentTimeMillis());
				jsonObject = this.handleAgentScanJsonParams(jsonObject);
				appCtrlQueueLogger.log(Level.FINE,
						"Installed Scan -Completed processing handleAgentScanJsonParams method to replace param keys to short version - "
						+ System.currentTimeMillis());
			}


			if (actionType == 573)
			{
				platformType = 2;
				agentDataArr = jsonObject.has("AMIA") ? jsonObject.getJSONArray("AMIA") : new JSONArray();
			}
			else
			{
				agentDataArr = jsonObject.has("AIA") ? jsonObject.getJSONArray("AIA") : new JSONArray();
			}
			resourceID = Long.parseLong(jsonObject.get("RI").toString());
			Long customerID = getValidCustomerId(qData.customerID, resourceID);
			if (agentDataArr.length() != 0)
			{
				new AppCtrlDBUtil().updateMasterAppData(agentDataArr, resourceID, customerID,platformType);
			}
			appCtrlScanUtil.updateClientScanStatus(resourceID, 228, "dc.patch.util.Scanning_completedsuccessfully", null, 0,
					System.currentTimeMillis());
			appCtrlQueueLogger.log(Level.INFO, "AppCtrl installed apps scan data processing END");
		}
		catch (Exception ex)
		{
			appCtrlScanUtil.updateClientScanStatus(resourceID, 226, "dc.patch.util.Scanning_failedPlease_Contact_Support_with",
					null, 0, System.currentTimeMillis());
			appCtrlQueueLogger.log(Level.SEVERE, "Exception: AppCtrlAgentDataHandler :: processInstalledAppsScanData", ex);
		}
	}

	/**
	 * Same flow as the other scan handlers, for events. Type 560 has its keys rewritten, and 575
	 * reads "AMER" as platform 2; otherwise "AER" is read as platform 1.
	 */
	public void processEventScanData(DCQueueData qData)
	{
		Long resourceID = -1L;
		Integer platformType = 1;
		try
		{
			String strqData = (String) qData.queueData;
			appCtrlQueueLogger.log(Level.FINE, "q data - {0}", new Object[]
			{
				strqData
			});
			JSONObject jsonObject = new JSONObject(strqData);
			int actionType = qData.queueDataType;
			if (actionType == 560)
			{
				appCtrlQueueLogger.log(Level.FINE,
						"Event Scan - Going to process handleAgentScanJsonParams method to replace param keys to short version - "
						+ System.currentTimeMillis());
				jsonObject = this.handleAgentScanJsonParams(jsonObject);
				appCtrlQueueLogger.log(Level.FINE,
						"Event Scan - Completed processing handleAgentScanJsonParams method to replace param keys to short version - "
						+ System.currentTimeMillis());
			}

			JSONArray agentDataArr;

			if (actionType == 575)
			{
				platformType = 2;
				agentDataArr = jsonObject.has("AMER") ? jsonObject.getJSONArray("AMER") : new JSONArray();
			}
			else
			{
				agentDataArr = jsonObject.has("AER") ? jsonObject.getJSONArray("AER") : new JSONArray();
			}

			resourceID = Long.parseLong(jsonObject.get("RI").toString());

			Long customerID = getValidCustomerId(qData.customerID, resourceID);

			// Unlike the other scan handlers, the event array is passed on even when it is empty
			// or absent.
			new AppCtrlEventReportUtil().populateEventData(agentDataArr, resourceID, customerID,platformType);
			appCtrlScanUtil.updateClientScanStatus(resourceID, 228, "dc.patch.util.Scanning_completedsuccessfully", null, 0,
					System.currentTimeMillis());
			appCtrlQueueLogger.log(Level.INFO, "AppCtrl event scan data processing END");
		}
		catch (Exception ex)
		{
			appCtrlScanUtil.updateClientScanStatus(resourceID, 226, "dc.patch.util.Scanning_failedPlease_Contact_Support_with",
					null, 0, System.currentTimeMillis());
			appCtrlQueueLogger.log(Level.SEVERE, "Exception: AppCtrlAgentDataHandler :: processEventScanData", ex);
		}
	}

	/**
	 * Copies selected agent fields into a new object under camelCase names and drops every other
	 * key. Each lookup uses the lowercased form of the constant: "FILE_NAME".toLowerCase() gives
	 * "file_name", whose value is stored as "fileName". A field missing from the input is omitted
	 * from the result rather than set to null. "parent_hash" and "full_path" keep their names
	 * unchanged.
	 */
	private JSONObject modifyAgentJSONKeysToProcess(JSONObject jsonObject) throws Exception
	{
		JSONObject resultObj = new JSONObject();
		if (jsonObject.has("FILE_NAME".toLowerCase()))
		{
			resultObj.put("fileName", jsonObject.get("FILE_NAME".toLowerCase()));
		}
		if (jsonObject.has("FILE_VERSION".toLowerCase()))
		{
			resultObj.put("fileVersion", jsonObject.get("FILE_VERSION".toLowerCase()));
		}
		if (jsonObject.has("COMPANY_NAME".toLowerCase()))
		{
			resultObj.put("companyName", jsonObject.get("COMPANY_NAME".toLowerCase()));
		}
		if (jsonObject.has("FILE_DESCRIPTION".toLowerCase()))
		{
			resultObj.put("description", jsonObject.get("FILE_DESCRIPTION".toLowerCase()));
		}
		if (jsonObject.has("PRODUCT_NAME".toLowerCase()))
		{
			resultObj.put("productName", jsonObject.get("PRODUCT_NAME".toLowerCase()));
		}
		if (jsonObject.has("PRODUCT_VERSION".toLowerCase()))
		{
			resultObj.put("productVersion", jsonObject.get("PRODUCT_VERSION".toLowerCase()));
		}
		if (jsonObject.has("SHA256_HASH".toLowerCase()))
		{
			resultObj.put("sha256Hash", jsonObject.get("SHA256_HASH".toLowerCase()));
		}
		if (jsonObject.has("parent_hash"))
		{
			resultObj.put("parent_hash", jsonObject.get("parent_hash"));
		}

		if (jsonObject.has("VENDOR_NAME".toLowerCase()))
		{
			resultObj.put("vendorName", jsonObject.get("VENDOR_NAME".toLowerCase()));
		}
		if (jsonObject.has("IS_VERIFIED".toLowerCase()))
		{
			resultObj.put("isVerified", jsonObject.get("IS_VERIFIED".toLowerCase()));
		}
		if(jsonObject.has("need_privilege")){
			resultObj.put("is_elevated", jsonObject.get("is_elevated"));
		}
		if (jsonObject.has("full_path"))
		{
			resultObj.put("full_path", jsonObject.get("full_path"));
		}
		return resultObj;
	}



	/**
	 * The JSON is parsed outside the try, so a malformed payload throws JSONException (unchecked)
	 * to the caller. Only failures while storing the status are caught and logged.
	 */
	public void processDriverInstallationStatusData(DCQueueData qData  ){
		String strqData = (String) qData.queueData;
		appCtrlQueueLogger.log(Level.FINE, "q data - {0}", new Object[]
		{
			strqData
		});
		JSONObject driverStatusJO = new JSONObject(strqData);
		if (driverStatusJO != null)
		{
			try
			{
					// The whole parsed object is handed over as is; no field is read here.
					new AppCtrlPolicyDBUtil().addOrUpdateDriverInstallationStatus(driverStatusJO);
					appCtrlQueueLogger.log(Level.INFO, "AppCtrl Driver installation status data processing ended");
					}
				catch (Exception e)
				{
					appCtrlQueueLogger.log(Level.SEVERE, "Exception: AppCtrlAgentDataHandler :: processDriverInstallationStatusData", e);
				}
			}
		}

	/**
	 * Replaces the resource's AppGroup and DiscoveryAndRemediation policy rows with the statuses
	 * the agent reports. Parse errors, a missing "resource_id" and customer lookup failures
	 * propagate to the caller. Only the add step is caught.
	 */
	public void processPolicyStatusData(DCQueueData qData) throws Exception
	{
		appCtrlQueueLogger.log(Level.INFO, "AppCtrl policy status data processing started");
		JSONObject policyListJO = null;
		JSONArray policyArray = null;
		String strqData = (String) qData.queueData;
		appCtrlQueueLogger.log(Level.INFO, "q data - {0}", new Object[]
		{
			strqData
		});
		policyListJO = new JSONObject(strqData);
		// A missing "policies" key becomes an empty array. The existing rows are then still
		// deleted, even though nothing is added.
		policyArray = policyListJO.has("policies") ? policyListJO.getJSONArray("policies") : new JSONArray();
		Long resourceID = policyListJO.getLong("resource_id");
		Long customerID = getValidCustomerId(qData.customerID, resourceID);
		if (policyArray != null)
		{
			// Deletion runs before the add so the report replaces earlier rows rather than adding
			// to them. deleteExistingResourcePolicies logs and swallows its own errors, so the add
			// still runs if the delete failed.
			deleteExistingResourcePolicies(resourceID, customerID);
			try{
				// Every reported policy is stored with status 6 and the success message key.
				new AppCtrlPolicyDBUtil().addAgentPolicyStatus(resourceID, policyArray, 6, "smp.appctrl.policystatus.success");
			}
			catch (Exception e){
				appCtrlQueueLogger.log(Level.SEVERE, "Exception: AppCtrlAgentDataHandler :: processPolicyStatusData", e);
			}
		}
	}

	/**
	 * Applies the agent's result for discovery and remediation to one resource. "RESOURCE_ID" and
	 * "STATUS" are required, and getLong/getString throw if either is missing. Exceptions from the
	 * service or DB calls propagate to the caller.
	 */
	public void processDiscoveryAndRemediationStatus(DCQueueData qData) throws Exception{
		appCtrlQueueLogger.log(Level.INFO, "AppCtrl Discovery And Remediation status data processing started");
		String queueData = (String) qData.queueData;
		appCtrlQueueLogger.log(Level.FINE, "q data - {0}", new Object[]
				{
						queueData
				});
		JSONObject discoveryAndRemediationObj = new JSONObject(queueData);
		// Wrapped in a one-element array because the service and DB utility calls take arrays of
		// resource IDs.
		Long[] resourceIds = {discoveryAndRemediationObj.getLong("RESOURCE_ID")};
		Long customerID = getValidCustomerId(qData.customerID, resourceIds[0]);
		DiscoveryAndRemediationService discoveryAndRemediationService = new DiscoveryAndRemediationService();
		String status = discoveryAndRemediationObj.getString("STATUS");
		DiscoveryAndRemediationBean discoveryAndRemediationBean = discoveryAndRemediationService.getDiscoveryAndRemediationData(customerID);
		// The comparison ignores case, so "SUCCESS" and "Success" both take this branch. Any other
		// value, including an empty one, marks the resource with status 3.
		if(status.equalsIgnoreCase("success")){
			DiscoveryAndRemediationDBUtil discoveryAndRemediationDBUtil = new DiscoveryAndRemediationDBUtil();
			// Scanned admin users stored for the resource are removed once the agent reports
			// success.
			discoveryAndRemediationDBUtil.removeUserForResource(resourceIds, customerID);
			// Type 2 configurations drop the resource from their custom group. Other types instead
			// make sure the resource has an admin-computer mapping.
			if(discoveryAndRemediationBean.getType().equals(2))
			{
				discoveryAndRemediationService.removeMemberFromDiscoveryAndRemediationCG(customerID, resourceIds);
			}
			else
			{
				Criteria criteria = new Criteria(Column.getColumn("ACPAdminUserComputerMappingRel", "RESOURCE_ID"), resourceIds[0], 0);
				criteria = criteria.and(Column.getColumn("ACPAdminUserComputerMappingRel", "CUSTOMER_ID"), customerID, 0);
				DataObject dataObject = DataAccess.get("ACPAdminUserComputerMappingRel",criteria);
				// The mapping is added only when none exists for this resource and customer, so
				// repeated success messages do not create duplicate rows.
				if(dataObject.isEmpty()){
					discoveryAndRemediationDBUtil.addACPAdminComputer(customerID, resourceIds[0]);
				}
			}
			// The status change to 2 runs for both configuration types, after the users and
			// mappings are updated.
			discoveryAndRemediationService.changeResourceStatus(customerID, resourceIds, 2, true);
		}
		else
		{
			discoveryAndRemediationService.changeResourceStatus(customerID,resourceIds,3,true);
		}

	}

	/**
	 * Replaces the scanned admin accounts stored for a resource with those in the "AU" array. Type
	 * 557 has its keys rewritten first. JSON, "RI" and customer lookup errors propagate to the
	 * caller.
	 */
	public void processDiscoveryAndRemediationData(DCQueueData qData) throws Exception
	{
		appCtrlQueueLogger.log(Level.INFO, "AppCtrl Discovery And Remediation data processing started");
		String queueDataStr = (String) qData.queueData;
		JSONObject adminAccountObj = new JSONObject(queueDataStr);
		int actionType = qData.queueDataType;
		if(actionType == 557){
			appCtrlQueueLogger.log(Level.FINE,
					"Discovery and Remediation Data - Going to process handleAgentScanJsonParams method to replace param keys to short version - "
					+ System.currentTimeMillis());
			adminAccountObj = this.handleAgentScanJsonParams(adminAccountObj);
			appCtrlQueueLogger.log(Level.FINE,
					"Discovery and Remediation Data -Completed processing handleAgentScanJsonParams method to replace param keys to short version - "
					+ System.currentTimeMillis());
		}

		Long resourceId = Long.parseLong(adminAccountObj.get("RI").toString());
		Long customerID = getValidCustomerId(qData.customerID, resourceId);
		// A resource of -1, or a payload without "AU", only logs a warning and changes nothing.
		if(resourceId != null && resourceId != -1 && adminAccountObj.has("AU")){
			Long[] resourceIds = {resourceId};
			// Removal runs before the length check, so an empty "AU" array clears the stored
			// accounts and adds none. An exception here is not caught in this method.
			new DiscoveryAndRemediationDBUtil().removeUserForResource(resourceIds, customerID);
			JSONArray jsonArray = adminAccountObj.getJSONArray("AU");
			if(jsonArray.length()>0){
				// Only the insert of new accounts is guarded. If it fails, the earlier removal has
				// already happened.
				try{
					new DiscoveryAndRemediationDBUtil().addScannedAdminAccountDataFromAgent(jsonArray,resourceId,customerID);
				}
				catch(Exception ex){
					appCtrlQueueLogger.log(Level.SEVERE, "Exception: AppCtrlAgentDataHandler :: processDiscoveryAndRemediationData", ex);
				}
			}
		}
		else
		{
			appCtrlQueueLogger.log(Level.WARNING,"Discovery remediation data is null or resource id is null");
		}
	}

	/**
	 * Stores the "ASA" store-app array for the resource; type 556 has its keys rewritten first.
	 * Unlike the other scan handlers, no scan status is recorded, and any exception is only
	 * logged.
	 */
	public void processStoreAppScanData(DCQueueData qData)
	{
		Long resourceId = -1L;
		Long customerId = -1L;
		try
		{
			String strqdata = (String) qData.queueData;
			JSONObject jsonObject = new JSONObject(strqdata);
			int actionType = qData.queueDataType;
			if (actionType == 556)
			{
				appCtrlQueueLogger.log(Level.FINE,
						"StoreApp Scan - Going to process handleAgentScanJsonParams method to replace param keys to short version - "
						+ System.currentTimeMillis());
				jsonObject = this.handleAgentScanJsonParams(jsonObject);
				appCtrlQueueLogger.log(Level.FINE,
						"StoreApp Scan -Completed processing handleAgentScanJsonParams method to replace param keys to short version - "
						+ System.currentTimeMillis());
			}
			resourceId = Long.parseLong(jsonObject.get("RI").toString());
			customerId = getValidCustomerId(qData.customerID, resourceId);
			// A missing or empty "ASA" array leaves stored data untouched and still logs the end
			// message.
			if (jsonObject.has("ASA"))
			{
				JSONArray storeAppRepoArr = jsonObject.getJSONArray("ASA");
				if (storeAppRepoArr.length() != 0)
				{
					AppCtrlAgentDataUtil.addOrUpdateStoreAppData(storeAppRepoArr, resourceId, customerId);
				}
			}
			appCtrlQueueLogger.log(Level.INFO, "AppCtrl store app data processing ended");
		}
		catch (Exception ex)
		{
			appCtrlQueueLogger.log(Level.SEVERE, "Exception: AppCtrlAgentDataHandler :: processStoreAppScanData", ex);
		}
	}

	/**
	 * Returns the queue's customer ID unchanged when it is non-null. When it is null, a
	 * single-tenant setup uses the default customer and an MSP setup looks the customer up by
	 * resource. That lookup can return null, which is then passed on to the callers' DB queries.
	 */
	private Long getValidCustomerId(Long customerId, Long resourceID)
	{
		Long[] resourceIDs =
		{
			resourceID
		};

		if (customerId == null)
		{
			CustomerInfoUtil customerInfoUtil = CustomerInfoUtil.getInstance();
			if (!customerInfoUtil.isMSP()) // single tenant setup, use the default customer
			{
				customerId = customerInfoUtil.getDefaultCustomer();
				appCtrlLogger.log(Level.FINE, "Default customer Id is : " + customerId);
			}
			else
			{
				customerId = getCustomerIDForResID(resourceIDs);
				appCtrlLogger.log(Level.INFO, "Customer Id for MSP  is :" + customerId);
			}
		}
		return customerId;

	}
	
	/**
	 * Looks up the customer that owns the given resources by matching Resource.RESOURCE_ID against
	 * the whole array. A SyMException is logged and yields null rather than propagating.
	 */
	public Long getCustomerIDForResID(Long[] resourceIDs) {
        String sourceMethod = "AppCtrlAgentDataHandler::getCustomerIDForResID";
        Long customerID = null;
        try
        {
            Criteria crit = new Criteria(new Column("Resource", "RESOURCE_ID"), resourceIDs, 8);
            customerID    = CustomerInfoUtil.getInstance().getCustomerIDForResource(crit);
        }
        catch (SyMException ex)
        {
            appCtrlLogger.log(Level.WARNING, sourceMethod + "--> Exception while getting customerID from resourceID", ex);
        }
        return customerID;
    }

	/**
	 * Deletes this resource's ResourcePolicy rows whose policy type is AppGroup or
	 * DiscoveryAndRemediation. Rows of any other policy type, and rows of other resources, are
	 * kept. Failures are logged and swallowed, so callers carry on regardless.
	 */
	private void deleteExistingResourcePolicies(Long resourceID, Long customerId)
	{
		try
		{
			ArrayList policyList = new ArrayList();
			policyList.add("AppGroup");
			policyList.add("DiscoveryAndRemediation");
			appCtrlLogger.info("deleteing ExistingResourcePolicies");
			Criteria criteria = new Criteria(Column.getColumn("ResourcePolicy", "RESOURCE_ID"), resourceID, 0);
			// The customer is matched on both Resource and PolicyToCustomerRel. A row is removed
			// only when the resource and the policy both belong to that customer.
			criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, 0));
			criteria = criteria.and(new Criteria(Column.getColumn("PolicyToCustomerRel", "CUSTOMER_ID"), customerId, 0));
			criteria = criteria.and(new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), policyList.toArray(), 8));
			// The three joins exist because the criteria filter on columns of PolicyToCustomerRel,
			// Policy and Resource, while the delete acts only on ResourcePolicy.
			DeleteQuery deleteQuery = new DeleteQueryImpl("ResourcePolicy");
			deleteQuery.addJoin(new Join("ResourcePolicy", "PolicyToCustomerRel", new String[]
			{
				"POLICY_ID"
			}, new String[]
			{
				"POLICY_ID"
			}, 2));
			deleteQuery.addJoin(new Join("ResourcePolicy", "Policy", new String[]
			{
				"POLICY_ID"
			}, new String[]
			{
				"POLICY_ID"
			}, 2));
			deleteQuery.addJoin(new Join("ResourcePolicy", "Resource", new String[]
			{
				"RESOURCE_ID"
			}, new String[]
			{
				"RESOURCE_ID"
			}, 2));
			deleteQuery.setCriteria(criteria);
			SyMUtil.getPersistence().delete(deleteQuery);
		}
		catch (Exception ex)
		{
			appCtrlLogger.log(Level.SEVERE, "Exception: AppCtrlAgentDataHandler :: deleteExistingResourcePolicies", ex);
		}
	}

	/**
	 * Handles app access requests from a resource. After the optional key rewrite for type 561, it
	 * stops early when no policy is associated with the resource. Otherwise each "ARA" entry is
	 * enriched with stored IDs, validated, persisted and mailed. A missing "RI" or "ARA" throws
	 * and is only logged.
	 */
	public void processRequestAccessData(DCQueueData qData){
		String requestData = (String) qData.queueData;
		try
		{
			JSONObject jsonObject = new JSONObject(requestData);
			int actionType = qData.queueDataType;
			if(actionType== 561)
			{
				appCtrlQueueLogger.log(Level.FINE,
						"Request Data - Going to process handleAgentScanJsonParams method to replace param keys to short version - "
						+ System.currentTimeMillis());
				jsonObject = this.handleAgentScanJsonParams(jsonObject);
				appCtrlQueueLogger.log(Level.FINE,
						"Request Data -Completed processing handleAgentScanJsonParams method to replace param keys to short version - "
						+ System.currentTimeMillis());
			}
			Long resourceID = jsonObject.getLong("RI");
			Long customerID = getValidCustomerId(qData.customerID, resourceID);
			// Requests from a resource without an associated policy are dropped without storing
			// anything.
			if(!new AppCtrlPolicyDBUtil().isPolicyAssociatedForResource(resourceID,true,customerID)){
				appCtrlQueueLogger.log(Level.INFO,"Policy not associated for resource id : {0}.So cannot process the app request.",new Object[]{resourceID});
				return;
			}
			JSONArray requestAppArray = jsonObject.getJSONArray("ARA");
			if(requestAppArray!=null)
			{
				AppCtrlReqDBUtil appCtrlReqDBUtil = new AppCtrlReqDBUtil();

				// An exception on any entry ends the loop through the outer catch, so later
				// entries in the array are not processed.
				for(int itr = 0; itr<requestAppArray.length();itr++){
					Boolean isRequestValid = false;
					JSONObject appJson = requestAppArray.getJSONObject(itr);
					// Must run before validation, because it adds the HASH_EXE_PROD_VENDOR_ID or
					// STOREAPP_ID key read below. If the entry has neither "ED" nor "ASA", or the
					// lookup fails, no ID key is added, isRequestValid stays false and the entry
					// is skipped.
					persistIndividualRequestDataToID(customerID,appJson,resourceID);

					if(appJson.has("HASH_EXE_PROD_VENDOR_ID")){
						// Type 10 matches the RMT value set for executable requests in
						// persistIndividualRequestDataToID. The ID is read back as the Long that
						// method stored.
						isRequestValid =appCtrlReqDBUtil.validateAppRequest(10,(Long) appJson.get("HASH_EXE_PROD_VENDOR_ID"),resourceID,customerID);
						appCtrlQueueLogger.log(Level.INFO,"HASH_EXE_PROD_VENDOR_ID : {0}, isRequestValid : {1}",new Object[]{appJson.get("HASH_EXE_PROD_VENDOR_ID"),isRequestValid});
					}
					else if(appJson.has("STOREAPP_ID")){
						isRequestValid = appCtrlReqDBUtil.validateAppRequest(9,(Long) appJson.get("STOREAPP_ID"),resourceID,customerID);
						appCtrlQueueLogger.log(Level.INFO,"STOREAPP_ID : {0}, isRequestValid : {1}",new Object[]{appJson.get("STOREAPP_ID"),isRequestValid});
					}
					if(isRequestValid){
						// Mail is attempted only after the request is persisted.
						// triggerRequestedAppsMail catches its own errors, so a mail failure does
						// not stop the loop.
						appCtrlReqDBUtil.persistRequestData( customerID,appJson, resourceID);
						triggerRequestedAppsMail(appJson,resourceID,customerID);
					}

				}
			}
			appCtrlQueueLogger.log(Level.INFO, "AppCtrl Request data processing ended with ResourceID : {0}", new Object[]
					{
							resourceID
					});
		}
		catch (Exception e)
		{
			appCtrlQueueLogger.log(Level.SEVERE, "Exception: AppCtrlAgentDataHandler :: processRequestAccessData", e);
		}
	}

	/**
	 * Stores the executable ("ED") or store-app ("ASA") details carried in a request and writes
	 * the resulting ID and request type back into the same object. "ED" is checked first. The
	 * equals(null) test skips JSON null values, since JSONObject.NULL compares equal to null.
	 */
	private void persistIndividualRequestDataToID(Long customerID,JSONObject requestObject,Long resourceID)throws Exception
	{
		if (requestObject.has("ED") && !requestObject.get("ED").equals(null) )
		{
			JSONObject exeDetailsObj = requestObject.getJSONObject("ED");
			long hashExeProdRelID = AppCtrlAgentDataUtil.populateIndividualScanData(exeDetailsObj,resourceID, customerID);
			// -1 means no hash relation ID was produced. The request then gets no ID key and is
			// treated as invalid by the caller.
			if (hashExeProdRelID == -1)
			{
				appCtrlQueueLogger.log(Level.WARNING,"HASH_EXE_PROD_VENDOR_ID is null ");
				return;
			}
			requestObject.put("HASH_EXE_PROD_VENDOR_ID", hashExeProdRelID);
			// RMT 10 marks executable requests and 9 store-app requests, matching the types passed
			// to validateAppRequest.
			requestObject.put("RMT", 10);
		}
		else if (requestObject.has("ASA") && !requestObject.get("ASA").equals(null) )
		{
			JSONObject storeAppDetails = requestObject.getJSONObject("ASA");
			Long storeAppId = AppCtrlAgentDataUtil.addUpdateIndividualStoreAppData(storeAppDetails, resourceID, customerID);
			// Both null and -1 count as failure, and the request object is left without a
			// STOREAPP_ID.
			if (storeAppId==null || storeAppId == -1)
			{
				appCtrlQueueLogger.log(Level.WARNING, "STOREAPP_ID is null");
				return;
			}
			requestObject.put("STOREAPP_ID", storeAppId);
			requestObject.put("RMT", 9);
		}
	}

	/**
	 * Handles a report of elevated applications. It resolves the resource and customer, maps the
	 * agent's user IDs to Resource IDs, then stores each app and an elevation event. Each app is
	 * written separately, so apps processed before a failure stay stored while the rest are
	 * skipped and the exception is logged.
	 */
	public void processAppCtrlElevatedAppData(DCQueueData qData){
		String requestData = (String) qData.queueData;
		try
		{
			JSONObject jsonObject = new JSONObject(requestData);
			// The key read is "RESOURCE_ID", the uppercase form of the literal.
			Long resourceID = jsonObject.getLong("resource_id".toUpperCase());
			Long customerID = getValidCustomerId(qData.customerID, resourceID);
			HashMap userMap = fetchUserResourceID(jsonObject, customerID);
			convertElevatedDataJsonToBean(jsonObject, resourceID, userMap, customerID);
			appCtrlQueueLogger.log(Level.INFO,"Process ended for AppCtrl Elevated App Data");
		}
		catch(Exception e){
			appCtrlQueueLogger.log(Level.SEVERE,"Exception while processing Elevated App Data :: ",e);
		}

	}

	/**
	 * Turns each "ELEVATEDAPPS" entry into a bean and persists it immediately. Missing name,
	 * vendor, product, hash and company fields default to "unknown-acp", and other text fields
	 * default to "". Owner, path and parent name default to null, and the time defaults to now.
	 * "UID" and "REASON" have no default, so an entry lacking either throws and ends the loop.
	 */
	private void convertElevatedDataJsonToBean(JSONObject jsonObject, Long resourceID,
			HashMap<Long, Long> userMap, Long customerID) throws DataAccessException
	{
		JSONArray elevatedDataArray = jsonObject.getJSONArray("ELEVATEDAPPS");
		for (Object object : elevatedDataArray)
		{
			JSONObject elevatedObj = (JSONObject) object;
			ElevatedAppDataBean elevatedAppDataBean = new ElevatedAppDataBean();
			Long agentUserID = elevatedObj.getLong("UID");
			elevatedAppDataBean.setResourceID(resourceID);
			elevatedAppDataBean.setVendorName(elevatedObj.has("VN") ? elevatedObj.getString("VN") : "unknown-acp");
			elevatedAppDataBean.setProductName(elevatedObj.has("PN") ? elevatedObj.getString("PN") : "unknown-acp");
			elevatedAppDataBean.setSha256_Hash(elevatedObj.has("SH") ? elevatedObj.getString("SH") : "unknown-acp");
			elevatedAppDataBean.setFileName(elevatedObj.has("FN") ? elevatedObj.getString("FN") : "unknown-acp");
			elevatedAppDataBean.setCompanyName(elevatedObj.has("CN") ? elevatedObj.getString("CN") : "unknown-acp");
			elevatedAppDataBean.setSerialNumber(elevatedObj.has("SN") ? elevatedObj.getString("SN") : "");
			elevatedAppDataBean.setProductVersion(elevatedObj.has("PV") ? elevatedObj.getString("PV") : "");
			elevatedAppDataBean.setFileVersion(elevatedObj.has("FV") ? elevatedObj.getString("FV") : "");
			elevatedAppDataBean.setFileDescription(elevatedObj.has("FD") ? elevatedObj.getString("FD") : "");
			elevatedAppDataBean.setFileOwner(elevatedObj.has("FO") ? elevatedObj.getString("FO") : null);
			elevatedAppDataBean.setFilePath(elevatedObj.has("FP") ? elevatedObj.getString("FP") : null);
			elevatedAppDataBean.setRequestedTime(elevatedObj.has("TIME") ? elevatedObj.getLong("TIME") : System.currentTimeMillis());
			elevatedAppDataBean.setCounterSerialNumber(elevatedObj.has("CSN") ? elevatedObj.getString("CSN") : "");
			elevatedAppDataBean.setCounterIssuerCommonName(elevatedObj.has("CICN") ? elevatedObj.getString("CICN") : "");
			elevatedAppDataBean.setCounterSubjectCommonName(elevatedObj.has("CSCN") ? elevatedObj.getString("CSCN") : "");
			elevatedAppDataBean.setIssuerCommonName(elevatedObj.has("ICN") ? elevatedObj.getString("ICN") : "");
			// The value is parsed from its string form, so 1 and "1" both give 1. A missing "IV"
			// gives 0, and a non-numeric value throws NumberFormatException.
			elevatedAppDataBean.setIsVerified(elevatedObj.has("IV") ? Integer.parseInt(elevatedObj.get("IV").toString()) : 0);
			elevatedAppDataBean.setParentExeName(elevatedObj.has("PEN") ? elevatedObj.getString("PEN") : null);
			elevatedAppDataBean.setSubjectCommonName(elevatedObj.has("SCN") ? elevatedObj.getString("SCN") : "");
			// The mapped value can itself be null when no matching Resource row was found, which
			// leaves the elevation user empty.
			if(userMap.containsKey(agentUserID))
			{
				elevatedAppDataBean.setUserID(userMap.get(agentUserID));
			}
			String reason = elevatedObj.getString("REASON");
			// An empty reason leaves the requested reason unset, so the event row gets whatever
			// the bean holds by default.
			if (!reason.isEmpty())
			{
				elevatedAppDataBean.setRequestedReason(elevatedObj.getString("REASON"));
			}
			persistElevatedAppDataEvent(elevatedAppDataBean, customerID);
		}
	}

	/**
	 * Maps each agent user ID ("UID") to a Resource ID with a single query. The query ORs one
	 * (NAME, DOMAIN_NETBIOS_NAME) condition per user and ANDs the customer. Each user's own
	 * condition is kept so its RESOURCE_ID can be picked from the shared result.
	 */
	private HashMap fetchUserResourceID(JSONObject jsonObject, Long customerID) throws DataAccessException
	{
		HashMap<Long,Long> userMap = new HashMap<>();
		HashMap map = null;
		Criteria criteria = null, userCriteria, customerCriteria;
		HashMap<Long,Criteria> userCriteriaMap = new HashMap<>();
		Long agentUserID = null, resourceID = null;
		// toList turns each user object into a map, which the HashMap cast below relies on.
		List<Object> userArray = jsonObject.getJSONArray("USERS").toList();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
		for (Object user : userArray)
		{
			map = (HashMap) user;
			agentUserID = Long.parseLong(map.get("UID").toString());
			String userName = map.get("UN").toString();
			Integer domainUser = Integer.parseInt(map.get("DU").toString());
			// DU 0 forces the domain to "WORKGROUP"; any other value requires "DON". For example,
			// {UID:5, UN:"user1", DU:0} matches NAME "user1" in domain "WORKGROUP".
			String domainName = domainUser == 0 ? "WORKGROUP" : map.get("DON").toString();
			userCriteria = new Criteria(Column.getColumn("Resource","NAME"), userName, 0)
					.and(new Criteria(Column.getColumn("Resource","DOMAIN_NETBIOS_NAME"), domainName, 0));
			// With an empty "USERS" array, criteria stays null and an empty map is returned below.
			criteria = criteria!=null ? criteria.or(userCriteria) : userCriteria ;
			// If a UID repeats, the later user's condition replaces the earlier one here, although
			// both stay in the OR query.
			userCriteriaMap.put(agentUserID,userCriteria);
		}
		if (criteria == null)
		{
			return userMap;
		}
		customerCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0);
		criteria = criteria.and(customerCriteria);
		selectQuery.setCriteria(criteria);
		selectQuery.addSelectColumn(Column.getColumn("Resource","RESOURCE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("Resource","NAME"));
		selectQuery.addSelectColumn(Column.getColumn("Resource","DOMAIN_NETBIOS_NAME"));
		DataObject dataObject = DataAccess.get(selectQuery);
		// When the query returns no rows, every UID maps to null. resourceID is declared outside
		// the loop and is only overwritten when rows exist.
		for (Long userID : userCriteriaMap.keySet())
		{
			if(dataObject!=null && !dataObject.isEmpty()){
				resourceID = (Long)dataObject.getValue("Resource", "RESOURCE_ID", userCriteriaMap.get(userID));
			}
			userMap.put(userID,resourceID);
		}
		return userMap;
	}

	/**
	 * Fills in the bean's RESOURCE_EXE_MAP_ID, either from an existing mapping or by creating the
	 * repository rows. The existence check sets the ID itself, so returning early still leaves the
	 * bean ready for the event row.
	 */
	private void checkAndUpdateAppDataInRepo(ElevatedAppDataBean elevatedAppDataBean, Long customerID) throws DataAccessException
	{
		if (checkIfAppDataExists(elevatedAppDataBean, customerID))
		{
			return;
		}
		checkAndUpdateRepoAndRelData(elevatedAppDataBean,customerID);

	}

	/**
	 * Returns true when this resource already has an executable-list entry that matches the
	 * reported hash, vendor, product and file name for this customer on platform 1. Version fields
	 * are not compared, so a version change alone still counts as existing.
	 */
	private Boolean checkIfAppDataExists(ElevatedAppDataBean elevatedAppDataBean, Long customerID) throws DataAccessException
	{
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ACPFileHashDetails"));
		selectQuery.addJoin(new Join("ACPFileHashDetails", "ACPHashExeProductVendorRel", new String[]
				{"FILE_HASH_ID"}, new String[]
				{"FILE_HASH_ID"}, 2));
		selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPResourceExecutableList", new String[]
				{"HASH_EXE_PROD_VENDOR_ID"}, new String[]
				{"HASH_EXE_PROD_VENDOR_ID"}, 2));
		selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPExeProductVendorRel", new String[]
				{"EXE_PRODUCT_VENDOR_ID"}, new String[]
				{"EXE_PRODUCT_VENDOR_ID"}, 2));
		selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel", new String[]
				{"PRODUCT_VENDOR_ID"}, new String[]
				{"PRODUCT_VENDOR_ID"}, 2));
		selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPExecutableDetails", new String[]
				{"EXECUTABLE_ID"}, new String[]
				{"EXECUTABLE_ID"}, 2));
		selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPProductDetails", new String[]
				{"PRODUCT_ID"}, new String[]
				{"PRODUCT_ID"}, 2));
		selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails", new String[]
				{"VENDOR_ID"}, new String[]
				{"VENDOR_ID"}, 2));
		// The customer is matched on both the hash details and the hash relation table, so entries
		// from another customer with the same hash are not reused.
		Criteria criteria = new Criteria(Column.getColumn("ACPFileHashDetails", "SHA256_HASH"), elevatedAppDataBean.getSha256_Hash(), 0)
				.and(new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"), elevatedAppDataBean.getVendorName(), 0))
				.and(new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"), elevatedAppDataBean.getProductName(), 0))
				.and(new Criteria(Column.getColumn("ACPResourceExecutableList", "RESOURCE_ID"), elevatedAppDataBean.getResourceID(), 0))
				.and(new Criteria(Column.getColumn("ACPExecutableDetails", "FILE_NAME"), elevatedAppDataBean.getFileName(), 0))
				.and(new Criteria(Column.getColumn("ACPFileHashDetails", "PLATFORM_ID"), Integer.valueOf(1), 0))
				.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "CUSTOMER_ID"),customerID,0))
				.and(new Criteria(Column.getColumn("ACPFileHashDetails", "CUSTOMER_ID"),customerID,0));
		selectQuery.setCriteria(criteria);
		selectQuery.addSelectColumn(Column.getColumn("ACPResourceExecutableList", "RESOURCE_EXE_MAP_ID"));
		DataObject dataObject = DataAccess.get(selectQuery);
		if (dataObject != null && !dataObject.isEmpty())
		{
			// Only the first matching row's ID is used if more than one matches.
			elevatedAppDataBean.setResExeMapID((Long) dataObject.getFirstValue("ACPResourceExecutableList", "RESOURCE_EXE_MAP_ID"));
			return true;
		}
		return false;
	}

	/**
	 * Looks up or creates each level of the app repository in order: vendor, product, executable,
	 * hash, product-vendor, executable-product-vendor, hash relation, resource list, certificate.
	 * Everything is merged into one DataObject and written by a single update at the end. Each
	 * level's ID is copied to the bean only when an existing row was found. A relation row is
	 * queried only when both parent IDs came from existing rows; otherwise a new relation row is
	 * added that points at the parent rows held in the same DataObject.
	 */
	private void checkAndUpdateRepoAndRelData(ElevatedAppDataBean elevatedAppDataBean, Long customerID) throws DataAccessException
	{
		SelectQuery vendorQuery = new SelectQueryImpl(Table.getTable("ACPVendorDetails"));
		vendorQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_ID"));
		Criteria criteria = new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"), elevatedAppDataBean.getVendorName(), 0);
		criteria = criteria.and(new Criteria(Column.getColumn("ACPVendorDetails", "PLATFORM_ID"), Integer.valueOf(1), 0));
		vendorQuery.setCriteria(criteria);
		DataObject dataObject = DataAccess.get(vendorQuery);
		// The vendor query's DataObject becomes the container for every later query. Results are
		// merged into it, so each getRow below reads the row for its own table.
		Row vendorRow = dataObject.getRow("ACPVendorDetails");
		if(vendorRow==null){
			vendorRow = new Row("ACPVendorDetails");
			vendorRow.set("VENDOR_NAME", elevatedAppDataBean.getVendorName());
			vendorRow.set("PLATFORM_ID",1);
			dataObject.addRow(vendorRow);
		}
		else{
			elevatedAppDataBean.setVendorID((Long)vendorRow.get("VENDOR_ID"));
		}
		SelectQuery prodQuery = new SelectQueryImpl(Table.getTable("ACPProductDetails"));
		prodQuery.addSelectColumn(Column.getColumn("ACPProductDetails", "PRODUCT_ID"));
		// Vendor, product and executable rows are matched by name and platform only, not by
		// customer. The hash row is the first level scoped to the customer.
		criteria = new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"), elevatedAppDataBean.getProductName(), 0);
		criteria = criteria.and(new Criteria(Column.getColumn("ACPProductDetails", "PLATFORM_ID"),Integer.valueOf(1),0));
		prodQuery.setCriteria(criteria);
		dataObject.merge(DataAccess.get(prodQuery));
		Row prodRow = dataObject.getRow("ACPProductDetails");
		if(prodRow==null){
			prodRow = new Row("ACPProductDetails");
			prodRow.set("PRODUCT_NAME", elevatedAppDataBean.getProductName());
			prodRow.set("PLATFORM_ID",1);
			dataObject.addRow(prodRow);
		}
		else
		{
			elevatedAppDataBean.setProductID((Long)prodRow.get("PRODUCT_ID"));
		}
		SelectQuery exeQuery = new SelectQueryImpl(Table.getTable("ACPExecutableDetails"));
		exeQuery.addSelectColumn(Column.getColumn("ACPExecutableDetails", "EXECUTABLE_ID"));
		criteria = new Criteria(Column.getColumn("ACPExecutableDetails", "FILE_NAME"), elevatedAppDataBean.getFileName(), 0);
		criteria = criteria.and(new Criteria(Column.getColumn("ACPExecutableDetails", "PLATFORM_ID"), Integer.valueOf(1), 0));
		exeQuery.setCriteria(criteria);
		dataObject.merge(DataAccess.get(exeQuery));
		Row exeRow = dataObject.getRow("ACPExecutableDetails");
		if (exeRow == null)
		{
			exeRow = new Row("ACPExecutableDetails");
			exeRow.set("FILE_NAME", elevatedAppDataBean.getFileName());
			exeRow.set("FILE_DESCRIPTION",elevatedAppDataBean.getFileDescription());
			exeRow.set("COMPANY_NAME", elevatedAppDataBean.getCompanyName());
			exeRow.set("PLATFORM_ID",1);
			dataObject.addRow(exeRow);
		}
		else
		{
			elevatedAppDataBean.setExecutableID((Long)exeRow.get("EXECUTABLE_ID"));
		}
		SelectQuery hashQuery = new SelectQueryImpl(Table.getTable("ACPFileHashDetails"));
		hashQuery.addSelectColumn(Column.getColumn("ACPFileHashDetails", "FILE_HASH_ID"));
		hashQuery.addSelectColumn(Column.getColumn("ACPFileHashDetails", "FILE_VERSION"));
		hashQuery.addSelectColumn(Column.getColumn("ACPFileHashDetails", "PRODUCT_VERSION"));
		hashQuery.addSelectColumn(Column.getColumn("ACPFileHashDetails", "SHA256_HASH"));
		hashQuery.addSelectColumn(Column.getColumn("ACPFileHashDetails", "FILE_NAME"));
		criteria = new Criteria(Column.getColumn("ACPFileHashDetails", "SHA256_HASH"), elevatedAppDataBean.getSha256_Hash(), 0);
		criteria = criteria.and(new Criteria(Column.getColumn("ACPFileHashDetails", "PLATFORM_ID"), Integer.valueOf(1), 0));
		criteria = criteria.and(new Criteria(Column.getColumn("ACPFileHashDetails", "CUSTOMER_ID"), customerID, 0));
		hashQuery.setCriteria(criteria);
		dataObject.merge(DataAccess.get(hashQuery));

		Row hashRow = dataObject.getRow("ACPFileHashDetails");
		// Because a missing hash defaults to "unknown-acp", all such files for a customer share
		// one hash row.
		if (hashRow == null)
		{
			hashRow = new Row("ACPFileHashDetails");
			hashRow.set("FILE_NAME", elevatedAppDataBean.getFileName());
			hashRow.set("SHA256_HASH", elevatedAppDataBean.getSha256_Hash());
			hashRow.set("FILE_VERSION", elevatedAppDataBean.getFileVersion());
			hashRow.set("PRODUCT_VERSION", elevatedAppDataBean.getProductVersion());
			hashRow.set("PLATFORM_ID", 1);
			hashRow.set("CUSTOMER_ID", customerID);
			dataObject.addRow(hashRow);
		}
		else
		{
			hashRow = dataObject.getRow("ACPFileHashDetails");
			hashRow.set("FILE_VERSION", elevatedAppDataBean.getFileVersion());
			hashRow.set("PRODUCT_VERSION", elevatedAppDataBean.getProductVersion());
			// For that shared "unknown-acp" hash row, FILE_NAME stays "unknown-acp" instead of
			// taking the latest file's name. Real hashes take the reported file name.
			hashRow.set("FILE_NAME",elevatedAppDataBean.getSha256_Hash().equalsIgnoreCase("unknown-acp") ? "unknown-acp" : elevatedAppDataBean.getFileName());
			dataObject.updateRow(hashRow);
			elevatedAppDataBean.setFileHashID((Long) hashRow.get("FILE_HASH_ID"));
		}
		Row proVenRow = null;
		SelectQuery vendProQuery = new SelectQueryImpl(Table.getTable("ACPProductVendorRel"));
		vendProQuery.addSelectColumn(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"));
		criteria = new Criteria(Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), vendorRow.get("VENDOR_ID"), 0)
				.and(new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), prodRow.get("PRODUCT_ID"), 0));
		vendProQuery.setCriteria(criteria);
		// A newly added vendor or product cannot already have a relation row, so the query is
		// skipped and a new relation is added below.
		if (elevatedAppDataBean.getProductID() != null && elevatedAppDataBean.getVendorID() != null)
		{
			dataObject.merge(DataAccess.get(vendProQuery));
			proVenRow = dataObject.getRow("ACPProductVendorRel");
		}
		if (elevatedAppDataBean.getProductID() != null && elevatedAppDataBean.getVendorID() != null && proVenRow != null)
		{
			elevatedAppDataBean.setProdVenID((Long) proVenRow.get("PRODUCT_VENDOR_ID"));
		}
		else
		{
			proVenRow = new Row("ACPProductVendorRel");
			proVenRow.set("PRODUCT_ID", prodRow.get("PRODUCT_ID"));
			proVenRow.set("VENDOR_ID", vendorRow.get("VENDOR_ID"));
			dataObject.addRow(proVenRow);
		}

		Row exeProVenRow = null;
		SelectQuery exeProdVenQuery = new SelectQueryImpl(Table.getTable("ACPExeProductVendorRel"));
		exeProdVenQuery.addSelectColumn(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"));
		criteria = new Criteria(Column.getColumn("ACPExeProductVendorRel", "PRODUCT_VENDOR_ID"), proVenRow.get("PRODUCT_VENDOR_ID"), 0)
				.and(new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID"), exeRow.get("EXECUTABLE_ID"), 0));
		exeProdVenQuery.setCriteria(criteria);
		// getProdVenID is set only when an existing product-vendor row was found above. A new pair
		// therefore always gets a new executable relation.
		if (elevatedAppDataBean.getExecutableID() != null && elevatedAppDataBean.getProdVenID() != null)
		{
			dataObject.merge(DataAccess.get(exeProdVenQuery));
			exeProVenRow = dataObject.getRow("ACPExeProductVendorRel");
		}
		if (elevatedAppDataBean.getExecutableID() != null && elevatedAppDataBean.getProdVenID() != null && exeProVenRow != null)
		{
			elevatedAppDataBean.setExeProVenID((Long) exeProVenRow.get("EXE_PRODUCT_VENDOR_ID"));
		}
		else
		{
			exeProVenRow = new Row("ACPExeProductVendorRel");
			exeProVenRow.set("PRODUCT_VENDOR_ID", proVenRow.get("PRODUCT_VENDOR_ID"));
			exeProVenRow.set("EXECUTABLE_ID", exeRow.get("EXECUTABLE_ID"));
			dataObject.addRow(exeProVenRow);
		}
		Row hashExeRelRow = null;
		SelectQuery hashExeRelQuery = new SelectQueryImpl(Table.getTable("ACPHashExeProductVendorRel"));
		hashExeRelQuery.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID"));
		criteria = new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), exeProVenRow.get("EXE_PRODUCT_VENDOR_ID"), 0)
				.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"), hashRow.get("FILE_HASH_ID"), 0))
				.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "CUSTOMER_ID"), customerID, 0));
		hashExeRelQuery.setCriteria(criteria);
		// FileHashID is set only when an existing hash row was found. A new hash always gets a new
		// hash relation row.
		if (elevatedAppDataBean.getFileHashID() != null && elevatedAppDataBean.getExeProVenID() != null)
		{
			dataObject.merge(DataAccess.get(hashExeRelQuery));
			hashExeRelRow = dataObject.getRow("ACPHashExeProductVendorRel");
		}
		if (elevatedAppDataBean.getFileHashID() != null && elevatedAppDataBean.getExeProVenID() != null && hashExeRelRow != null)
		{
			elevatedAppDataBean.setHashExeProVenID((Long) hashExeRelRow.get("HASH_EXE_PROD_VENDOR_ID"));
		}

			else
			{
				hashExeRelRow = new Row("ACPHashExeProductVendorRel");
				hashExeRelRow.set("EXE_PRODUCT_VENDOR_ID", exeProVenRow.get("EXE_PRODUCT_VENDOR_ID"));
				hashExeRelRow.set("FILE_HASH_ID", hashRow.get("FILE_HASH_ID"));
				// IS_ELEVATED and IS_VERIFIED are written only on newly created relation rows. An
				// existing relation row keeps its stored values.
				hashExeRelRow.set("IS_VERIFIED", elevatedAppDataBean.getIsVerified());
				hashExeRelRow.set("IS_ELEVATED", 1);
				hashExeRelRow.set("LAST_UPDATED_TIME",System.currentTimeMillis());
				hashExeRelRow.set("CUSTOMER_ID", customerID);
				dataObject.addRow(hashExeRelRow);
			}
			Row resExeRow = null;
			SelectQuery resExeQuery = new SelectQueryImpl(Table.getTable("ACPResourceExecutableList"));
			resExeQuery.addSelectColumn(Column.getColumn("ACPResourceExecutableList", "RESOURCE_EXE_MAP_ID"));
			criteria = new Criteria(Column.getColumn("ACPResourceExecutableList", "RESOURCE_ID"), elevatedAppDataBean.getResourceID(), 0)
					.and(new Criteria(Column.getColumn("ACPResourceExecutableList", "HASH_EXE_PROD_VENDOR_ID"), hashExeRelRow.get("HASH_EXE_PROD_VENDOR_ID"), 0));
			resExeQuery.setCriteria(criteria);
			if (elevatedAppDataBean.getHashExeProVenID() != null)
			{
				dataObject.merge(DataAccess.get(resExeQuery));
				resExeRow = dataObject.getRow("ACPResourceExecutableList");
			}
			// A new hash relation has no ID on the bean, so it always gets a new per-resource
			// entry carrying the reported file path.
			if (elevatedAppDataBean.getHashExeProVenID() == null || resExeRow == null)
			{
				resExeRow = new Row("ACPResourceExecutableList");
				resExeRow.set("RESOURCE_ID", elevatedAppDataBean.getResourceID());
				resExeRow.set("HASH_EXE_PROD_VENDOR_ID", hashExeRelRow.get("HASH_EXE_PROD_VENDOR_ID"));
				resExeRow.set("FILE_PATH", elevatedAppDataBean.getFilePath());
				resExeRow.set("LAST_UPDATED_TIME",System.currentTimeMillis());
				dataObject.addRow(resExeRow);
			}

			SelectQuery certQuery = new SelectQueryImpl(Table.getTable("CertificateRepo"));
			certQuery.addSelectColumn(Column.getColumn("CertificateRepo", "CERTIFICATE_ID"));
			certQuery.addSelectColumn(Column.getColumn("CertificateRepo", "SERIAL_NUMBER"));
			certQuery.addSelectColumn(Column.getColumn("CertificateRepo", "CUSTOMER_ID"));
			certQuery.addSelectColumn(Column.getColumn("CertificateRepo", "IS_VERIFIED"));
			certQuery.addSelectColumn(Column.getColumn("CertificateRepo", "ISSUER_COMMON_NAME"));
			certQuery.addSelectColumn(Column.getColumn("CertificateRepo", "SUBJECT_COMMON_NAME"));
			certQuery.addSelectColumn(Column.getColumn("CertificateRepo", "COUNTER_ISSUER_COMMON_NAME"));
			certQuery.addSelectColumn(Column.getColumn("CertificateRepo", "COUNTER_SERIAL_NUMBER"));
			certQuery.addSelectColumn(Column.getColumn("CertificateRepo", "COUNTER_SUBJECT_COMMON_NAME"));
			// Certificates are matched by serial number alone. A new row takes this customer's ID,
			// but an existing row is reused regardless of its customer.
			criteria = new Criteria(Column.getColumn("CertificateRepo", "SERIAL_NUMBER"), elevatedAppDataBean.getSerialNumber(), 0);
			certQuery.setCriteria(criteria);
			dataObject.merge(DataAccess.get(certQuery));
			Row certRow = dataObject.getRow("CertificateRepo");
			if (certRow == null)
			{
				certRow = new Row("CertificateRepo");
				certRow.set("SERIAL_NUMBER", elevatedAppDataBean.getSerialNumber());
				certRow.set("CUSTOMER_ID", customerID);
				certRow.set("IS_VERIFIED", elevatedAppDataBean.getIsVerified());
				certRow.set("ISSUER_COMMON_NAME", elevatedAppDataBean.getIssuerCommonName());
				certRow.set("SUBJECT_COMMON_NAME", elevatedAppDataBean.getSubjectCommonName());
				certRow.set("COUNTER_ISSUER_COMMON_NAME", elevatedAppDataBean.getCounterIssuerCommonName());
				certRow.set("COUNTER_SERIAL_NUMBER", elevatedAppDataBean.getCounterSerialNumber());
				certRow.set("COUNTER_SUBJECT_COMMON_NAME", elevatedAppDataBean.getCounterSubjectCommonName());
				dataObject.addRow(certRow);
			}
			else
			{
				// An existing certificate is updated only for the fields the agent actually sent,
				// as described at updateCertData.
				dataObject.updateRow(updateCertData(elevatedAppDataBean,certRow));

			}
			// This single call writes every row added or updated above.
			DataAccess.update(dataObject);
			// The map ID is read from the row after the write, whether that row was fetched or
			// newly added.
			elevatedAppDataBean.setResExeMapID((Long) resExeRow.get("RESOURCE_EXE_MAP_ID"));
	}

	/**
	 * Copies only non-empty certificate fields onto the stored row, so fields the agent left out
	 * (defaulted to "") never blank out stored values. Serial number, IS_VERIFIED and CUSTOMER_ID
	 * are not changed here.
	 */
	private Row updateCertData(ElevatedAppDataBean elevatedAppDataBean, Row certRow)
	{

			if(!elevatedAppDataBean.getIssuerCommonName().isEmpty()){
				certRow.set("ISSUER_COMMON_NAME", elevatedAppDataBean.getIssuerCommonName());
			}
			if(!elevatedAppDataBean.getSubjectCommonName().isEmpty()){
				certRow.set("SUBJECT_COMMON_NAME", elevatedAppDataBean.getSubjectCommonName());
			}
			if(!elevatedAppDataBean.getCounterIssuerCommonName().isEmpty()){
				certRow.set("COUNTER_ISSUER_COMMON_NAME", elevatedAppDataBean.getCounterIssuerCommonName());
			}
			if(!elevatedAppDataBean.getCounterSerialNumber().isEmpty()){
				certRow.set("COUNTER_SERIAL_NUMBER", elevatedAppDataBean.getCounterSerialNumber());
			}
			if(!elevatedAppDataBean.getCounterSubjectCommonName().isEmpty()){
				certRow.set("COUNTER_SUBJECT_COMMON_NAME", elevatedAppDataBean.getCounterSubjectCommonName());
			}
		return certRow;
	}

	/**
	 * The repository step must run first, because it sets the RESOURCE_EXE_MAP_ID used by the
	 * event row. One ElevatedApplications row is added per call with no duplicate check, so every
	 * report adds a new event.
	 */
	private void persistElevatedAppDataEvent(ElevatedAppDataBean elevatedAppDataBean, Long customerID) throws DataAccessException
	{
		DataObject dataObject = new WritableDataObject();
		checkAndUpdateAppDataInRepo(elevatedAppDataBean,customerID);
		Row elevatedAppRow = new Row("ElevatedApplications");
		elevatedAppRow.set("RESOURCE_EXE_MAP_ID", elevatedAppDataBean.getResExeMapID());
		elevatedAppRow.set("ELEVATED_REASON", elevatedAppDataBean.getRequestedReason());
		elevatedAppRow.set("ELEVATED_USER", elevatedAppDataBean.getUserID());
		elevatedAppRow.set("ELEVATED_TIME", elevatedAppDataBean.getRequestedTime());
		dataObject.addRow(elevatedAppRow);
		DataAccess.add(dataObject);
	}

	/**
	 * Delegates the key rewrite to ReplaceAppCtrlJSONKeys and casts its result. Callers replace
	 * their own reference with the returned object and read the short keys from it.
	 */
	public JSONObject handleAgentScanJsonParams(JSONObject jsonObject) {
		ReplaceAppCtrlJSONKeys modifyKeysObj = new ReplaceAppCtrlJSONKeys();
		jsonObject = (JSONObject) modifyKeysObj.replaceJsonKeys(jsonObject);

		return jsonObject;
	}

	/**
	 * Sends the request notification mail when a mail configuration exists for the customer and
	 * its EMAIL_IDS is not blank. The sender address and display name come from the configured
	 * mail server properties. Any exception, including a missing subject or template, is logged
	 * and not rethrown.
	 */
	public void triggerRequestedAppsMail(JSONObject appJson,Long resourceID,Long customerId){
		MailDetails mailDetails = null;
		try{
			HashMap<String,String> requestMap = constructRequestMap(appJson,resourceID);
			DataObject dataObject = new EmailConfigDataProvider().getAgentRequestMailDO(2, customerId);
			if(dataObject!=null && !dataObject.isEmpty())
			{
				Row mailRow = dataObject.getFirstRow("ConfiguredEmail");
				Properties smtpProps = ApiFactoryProvider.getMailSettingAPI().getMailServerDetailsProps();
				// A blank or null recipient list skips sending, but the log line below is still
				// written when a configuration row exists.
				if (mailRow.get("EMAIL_IDS") != null && !mailRow.get("EMAIL_IDS").toString().trim().equals("")) {
					mailDetails = new MailDetails(smtpProps.getProperty("mail.fromAddress"),
							mailRow.get("EMAIL_IDS").toString());
					mailDetails.senderDisplayName = smtpProps
							.getProperty("mail.fromName");
					mailDetails.subject = mailRow.get("MAIL_SUBJECT")
							.toString();
					// The stored template is filled with the request values; a failure while
					// filling yields the body "--".
					mailDetails.bodyContent 		= this.fillDetailsInTemplate(mailRow.get("MAIL_TEMPLATE").toString(), requestMap);
					mailDetails.fromAddress =smtpProps.getProperty("mail.fromAddress");
					ApiFactoryProvider.getMailSettingAPI().sendMail(mailDetails);

				}
				appCtrlQueueLogger.log(Level.INFO,"Requested apps mail sent from computer : {0}",new Object[]{requestMap.get("resourceName")!=null?requestMap.get("resourceName"):""});
			}
		}
		catch(Exception e){
			appCtrlQueueLogger.log(Level.SEVERE,"Exception while triggerRequestedAppsMail method :",e);
		}
	}
	/**
	 * Builds the placeholder values for the mail. "RR" defaults to "--", and "RTI" defaults to the
	 * current time before formatting. For an executable request carrying ED {FN:"a.exe", IV:"1"}
	 * and no "PN", ruleType becomes "Executable request", Application becomes "a.exe" and
	 * isVerified becomes "Verified".
	 */
	private HashMap<String,String> constructRequestMap(JSONObject appJson,Long resourceID) throws SyMException{
		HashMap<String,String> requestMap = new HashMap<>();
		requestMap.put("requestReason",appJson.optString("RR","--"));
		requestMap.put("requestedTime",SyMUtil.getDate(appJson.has("RTI") ? (Long)appJson.get("RTI") : System.currentTimeMillis()));
		requestMap.put("resourceName", ResourceDataProvider.getResourceName(resourceID));

		// "ASA" is used when present and not JSON null; otherwise "ED" is used if present. With
		// neither, the map keeps only reason, time and resource name.
		JSONObject exeDetails = appJson.has("ASA") && !appJson.get("ASA").equals(null) ? (JSONObject)appJson.get("ASA") : appJson.has("ED")?appJson.getJSONObject("ED"):null;
		if(exeDetails!=null){
			if(appJson.has("HASH_EXE_PROD_VENDOR_ID"))
			{
				// "PN" wins over "IV". optString returns the string form, so a numeric IV of 1
				// also compares equal to "1".
				requestMap.put("ruleType",exeDetails.has("PN")? "Product request" : exeDetails.optString("IV","--").equalsIgnoreCase("1") ? "Executable request" : "File Hash request");
				requestMap.put("Application",exeDetails.has("PN") ? exeDetails.optString("PN","--") : exeDetails.optString("FN","--"));
				requestMap.put("vendorName",exeDetails.optString("VN","--"));
				requestMap.put("productName",exeDetails.optString("PN","--"));
				requestMap.put("fileName",exeDetails.optString("FN","--"));
				requestMap.put("fileHash",exeDetails.optString("SH","--"));
				requestMap.put("isVerified",exeDetails.optString("IV","--").equalsIgnoreCase("1") ? "Verified" : "UnVerified");
			}
			else
			{
				// Store-app requests set no fileHash or isVerified, so the template falls back to
				// "--" for those placeholders.
				requestMap.put("ruleType","Store App request");
				requestMap.put("Application",exeDetails.optString("DN","--"));
				requestMap.put("vendorName",exeDetails.optString("PUBDN","--"));
				requestMap.put("productName",exeDetails.optString("DN","--"));
				requestMap.put("fileName",exeDetails.optString("EN","--"));
			}
		}
		else{
			appCtrlQueueLogger.log(Level.SEVERE,"Executable details for request json is empty");
		}
		return requestMap;
	}

	/**
	 * Inlines a fixed head and style block at $Head$, then substitutes each placeholder.
	 * Agent-supplied values are HTML-escaped. String.replace throws on a null replacement, so a
	 * missing value such as resourceName or vendorName is caught, logged and turns the whole body
	 * into "--".
	 */
	private String fillDetailsInTemplate(String mailTemplate, HashMap<String, String> map) {
		String mailContent="--";
		try{
			mailTemplate = mailTemplate.replace("$Head$",
					"<head> "
							+ "<meta charset=\"UTF-8\"> "
							+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"> "
							+ "<title>Email Template</title> "
							+ "<style> "
							+ "body { "
							+ "margin: 0; "
							+ "padding: 0; "
							+ "font-family: Arial, sans-serif; "
							+ "background-color: #f4f4f4; "
							+ "color: #333; "
							+ "} "

							+ ".email-container { "
							+ "max-width: 600px; "
							+ "margin: 0 auto; "
							+ "background-color: #ffffff; "
							+ "border: 1px solid #ddd; "
							+ "border-radius: 4px; "
							+ "overflow: hidden; "
							+ "box-shadow: 0 2px 10px rgba(0, 0, 0, 0.1); "
							+ "} "

							+ ".email-header { "
							+ "background-color: #2c3644; "
							+ "color: #ffffff; "
							+ "padding: 20px; "
							+ "text-align: center; "
							+ "} "

							+ ".email-body { "
							+ "padding: 20px; "
							+ "color: #000000; "
							+ "} "

							+ ".email-body table { "
							+ "width: 100%; "
							+ "border-collapse: collapse; "
							+ "margin-bottom: 20px; "
							+ "table-layout: fixed; /* Ensures that columns are of equal width */ "
							+ "} "

							+ ".email-body th, .email-body td { "
							+ "padding: 10px; "
							+ "text-align: left; "
							+ "border: 1px solid #ddd; "
							+ "background-color: rgba(255, 255, 255, 0.8); " // Light background with some opacity for content
							+ "color: #333; " // Ensure text color is readable
							+ "overflow-wrap: break-word; /* Ensures long words break */ "
							+ "word-wrap: break-word; /* Older support for word wrapping */ "
							+ "white-space: normal; /* Ensure normal line breaks */ "
							+ "} "

							+ ".email-body th { "
							+ "background-color: rgba(240, 240, 240, 0.8); " // Light background for header row
							+ "} "

							+ ".email-footer { "
							+ "background-color: #f1f1f1; "
							+ "padding: 10px; "
							+ "text-align: center; "
							+ "font-size: 12px; "
							+ "color: #777; "
							+ "} "

							+ "a { "
							+ "color: #007bff; "
							+ "text-decoration: none; "
							+ "} "

							+ ".btn-primary { "
							+ "background: #007bff; "
							+ "font-size: 15px; "
							+ "padding: 10px 15px; "
							+ "border: 1px solid #007bff; "
							+ "color: #ffffff; "
							+ "cursor: pointer; "
							+ "display: inline-block; "
							+ "margin-top: 10px; "
							+ "box-sizing: border-box; "
							+ "} "

							+ ".btn-primary:hover { "
							+ "background: #0056b3; "
							+ "} "
							+ "@media (max-width: 600px) { "
							+ ".email-container { "
							+ "width: 100% !important; "
							+ "padding: 10px; "
							+ "} "
							+ ".email-body { "
							+ "padding: 10px; "
							+ "} "
							+ ".email-body th, .email-body td { "
							+ "padding: 8px; "
							+ "} "
							+ "} "
							+ "</style> "
							+ "</head> "
			);


			// Every replacement builds on mailContent, so the head inserted above carries through
			// to the final body.
			mailContent = mailTemplate.replace("$ComputerName$",escapeHtml(map.get("resourceName")));
			mailContent = mailContent.replace("$VendorName$",escapeHtml(map.get("vendorName")));
			mailContent = mailContent.replace("$ProductName$",escapeHtml(map.get("productName")));
			mailContent = mailContent.replace("$ExecutableName$",map.get("fileName")!=null ? escapeHtml(map.get("fileName")) : "--");
			mailContent = mailContent.replace("$FileHash$",map.get("fileHash")!=null ? escapeHtml(map.get("fileHash")) : "--");
			// Status, time and rule type are inserted unescaped. They hold the fixed strings or
			// the formatted date built in constructRequestMap.
			mailContent = mailContent.replace("$VendorStatus$",map.get("isVerified")!=null ? map.get("isVerified") : "--");
			mailContent = mailContent.replace("$RequestedTime$",map.get("requestedTime"));
			mailContent = mailContent.replace("$RuleType$",map.get("ruleType"));
			mailContent = mailContent.replace("$Application$",escapeHtml(map.get("Application")));
			mailContent = mailContent.replace("$Reason$",escapeHtml(map.get("requestReason")));
			mailContent = mailContent.replace("$Regards$", ProductUrlLoader.getInstance().getValue("productname"));
			// The link points at the application control policy page under the server's base URL.
			mailContent = mailContent.replace("$ProductLink$", ApiFactoryProvider.getUtilAccessAPI().getServerURL()+"/webclient#/uems/appcontrol/deployment/policy");
			// The pattern is a literal backslash followed by "n" in the stored text, not a newline
			// character. Each occurrence becomes an HTML line break.
			mailContent = mailContent.replace("\\n","<br/>");

		}
		catch(Exception ex){
			appCtrlQueueLogger.log(Level.SEVERE,"Exception caught in fillDetailsInTemplate : ",ex);
		}
		return mailContent;
	}

	// Agent-supplied values are placed into the HTML mail body, so markup characters are escaped
	private String escapeHtml(String value) {
		// Null passes through unchanged, which leaves the caller's replace call to fail.
		if (value == null) {
			return null;
		}
		// "&" is replaced first so the entities added afterwards are not escaped again. For
		// example, "<a&b>" becomes "&lt;a&amp;b&gt;".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

}
