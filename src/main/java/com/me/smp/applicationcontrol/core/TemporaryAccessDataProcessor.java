/*
 * Turns queued temporary-access work into results. A queue item carrying a policy ID becomes a
 * JSON string describing that temporary-access grant, and a status JSON becomes a succeeded or
 * failed status update. processTemporaryAccessData sends type 554 to getTemporaryAccessDetails,
 * which loads the grant through AppCtrlTemporaryAccessUtil. When access is limited to specific
 * apps, it also adds app-group file references built by getAGPathAndVersion. Instances hold no
 * state; only the logger is shared.
 */
package com.me.smp.applicationcontrol.core;

import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.smp.applicationcontrol.api.v1.model.TemporaryAccessBean;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.util.AppCtrlTemporaryAccessUtil;
import com.me.smp.common.collections.SMPMetaDataUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class TemporaryAccessDataProcessor {

	private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");

	public TemporaryAccessDataProcessor() {
	}

	/**
	 * Returns null for any data type other than 554 and whenever parsing or loading fails, because
	 * every exception is logged and swallowed; callers must treat null as no result.
	 */
	public String processTemporaryAccessData(DCQueueData qData) {
		String akey = null;
		try {
			int dataType = qData.queueDataType;
			// The cast runs before the switch, so a non-String payload throws ClassCastException
			// for every data type and ends in the catch.
			String strQData = (String) qData.queueData;
			appCtrlLogger.log(Level.INFO, "Entering to Temporary Access Data Processor ::" + dataType);
			appCtrlLogger.log(Level.FINEST, "Queue Data Type is : " + dataType);
			switch (dataType) {
				// device requested temporary access
				case 554 -> {
					// The payload is the policy ID as decimal text: "1205" becomes 1205L, while
					// non-numeric text throws NumberFormatException.
					akey = getTemporaryAccessDetails(Long.parseLong(strQData), qData.customerID);
				}
			}
		} catch (Exception ex) {
			appCtrlLogger.log(Level.WARNING, "Temporary Access Data Processor Exception", ex);
		}

		return akey;
	}

	/**
	 * A missing policy_id or status key makes getLong or getString throw; the exception is logged
	 * and the status is left unchanged.
	 */
	public void processTemporaryAccessStatusData(JSONObject qData) {
		try {
			AppCtrlTemporaryAccessUtil appCtrlTemporaryAccessUtil = new AppCtrlTemporaryAccessUtil();
			Long policyID = qData.getLong("policy_id");
			String status = qData.getString("status");
			// The match ignores case, so "SUCCESS" counts as succeeded, while any other value,
			// such as "pending", marks the policy failed.
			if (status.equalsIgnoreCase("success")) {
				appCtrlTemporaryAccessUtil.updateTAStatus("dc.db.config.status.succeeded", policyID);
			} else {
				appCtrlTemporaryAccessUtil.updateTAStatus("dc.db.config.status.failed", policyID);
			}
		} catch (Exception ex) {
			appCtrlLogger.log(Level.WARNING, "Exception occurred while updating TempAccess Status", ex);
		}
	}

	/**
	 * Unlike processTemporaryAccessData, this method lets exceptions reach the caller, including
	 * the NullPointerException raised when the util returns no bean or a nested settings object is
	 * null.
	 */
	public String getTemporaryAccessDetails(Long policyID, Long customerID) throws Exception {
		AppCtrlTemporaryAccessUtil appCtrlTemporaryAccessUtil = new AppCtrlTemporaryAccessUtil();
		TemporaryAccessBean temporaryAccessBean = appCtrlTemporaryAccessUtil.getTemporaryAccessDetails(policyID, customerID);
		// putOpt skips null values, so a field whose getter returns null is left out of the JSON
		// rather than written as null.
		JSONObject jsonObject = new JSONObject();
		jsonObject.putOpt("ta_id", temporaryAccessBean.getTempAccessID());
		jsonObject.putOpt("policy_id", temporaryAccessBean.getPolicyID());
		jsonObject.putOpt("policy_name", temporaryAccessBean.getPolicyName());
		jsonObject.putOpt("resource_id", temporaryAccessBean.getComputerID());
		jsonObject.putOpt("platformID", temporaryAccessBean.getPlatformID());
		jsonObject.putOpt("user", temporaryAccessBean.getUserName());
		jsonObject.putOpt("allow_all_applications", temporaryAccessBean.getAccessSettings().getAllowAccessSettings().getJitAccessType());
		Boolean isAllowBlocklist = temporaryAccessBean.getAccessSettings().getAllowAccessSettings().getIsAllowBlocklist();
		// The boolean is sent as a number: true gives 1, and false or null gives 0.
		jsonObject.putOpt("allow_blacklist", isAllowBlocklist != null && !isAllowBlocklist.equals(false) ? 1 : 0);
		jsonObject.putOpt("allow_self_elevation", temporaryAccessBean.getAccessSettings().getElevateAccessSettings().getJitAccessType());
		jsonObject.putOpt("created_time", temporaryAccessBean.getCreatedTime());
		jsonObject.putOpt("duration_from_ts", temporaryAccessBean.getDurationFrom());
		jsonObject.putOpt("duration_to_ts", temporaryAccessBean.getDurationTo());
		jsonObject.putOpt("duration_time", temporaryAccessBean.getDurationMinutes());
		jsonObject.putOpt("duration_type", temporaryAccessBean.getDurationType());
		jsonObject.putOpt("modified_time", temporaryAccessBean.getModifiedTime());
		jsonObject.putOpt("expiry_time", temporaryAccessBean.getExpiryTime());
		// An app-group reference is added only when access is limited to specific apps and the
		// group ID is positive; otherwise the key is absent.
		if (temporaryAccessBean.getAccessSettings().getAllowAccessSettings().getJitAccessType() == AppCtrlConstants.TA_SPECIFIC_APPS && temporaryAccessBean.getAccessSettings().getAllowAccessSettings().getSpecificAppGroup().getGroupID() > 0) {
			jsonObject.putOpt("allow_AppGroup", getAGPathAndVersion(temporaryAccessBean.getAccessSettings().getAllowAccessSettings().getSpecificAppGroup().getGroupID(), temporaryAccessBean.getAccessSettings().getAllowAccessSettings().getSpecificAppGroup().getModifiedTime(), customerID));
		}
		if (temporaryAccessBean.getAccessSettings().getElevateAccessSettings().getJitAccessType() == AppCtrlConstants.TA_SPECIFIC_APPS && temporaryAccessBean.getAccessSettings().getElevateAccessSettings().getSpecificAppGroup().getGroupID() > 0) {
			jsonObject.putOpt("elevate_AppGroup", getAGPathAndVersion(temporaryAccessBean.getAccessSettings().getElevateAccessSettings().getSpecificAppGroup().getGroupID(), temporaryAccessBean.getAccessSettings().getElevateAccessSettings().getSpecificAppGroup().getModifiedTime(), customerID));
		}
		return jsonObject.toString();
	}

	/**
	 * Builds a one-element list that serialises as a JSON array. For example, group 42 yields
	 * appGroupsPath "<folder>/42.json" where / is the separator, with the group's modified time
	 * alongside.
	 */
	private List<JSONObject> getAGPathAndVersion(Long appGroupId, Long modifiedTime, Long customerID) {
		List<JSONObject> appGroupList = new ArrayList<>();
		String appGroupPath = SMPMetaDataUtil.getFolderPathForAppGroups(customerID);
		JSONObject appGroupDetails = new JSONObject();
		appGroupDetails.put("appGroupsPath", appGroupPath + File.separator + appGroupId + ".json");
		appGroupDetails.put("modifiedTime", modifiedTime);
		appGroupList.add(appGroupDetails);
		return appGroupList;
	}

}
