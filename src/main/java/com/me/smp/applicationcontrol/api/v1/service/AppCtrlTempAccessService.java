/*
 * Creates, updates and deletes temporary access policies for a single computer, and notifies that
 * computer's agent. validateAndSetTempAccessBean checks scope, platform, configuration and
 * ownership, then fills in the fixed fields that the save path relies on.
 * addUpdateTemporaryAccessPolicy stores the policy through AppCtrlTemporaryAccessUtil and, for
 * action type 2, sends it to the agent. deleteTemporaryAccessPolicy tells agents about each
 * removable policy, deletes the accepted ones in one batch and fires app group listeners. Each
 * outcome is recorded both as an event log entry and in the one-line log, with success and failure
 * keys chosen per branch.
 */
package com.me.smp.applicationcontrol.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.agent.request.AgentRequestHandler;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.common.api.utils.I18N;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.applicationcontrol.api.v1.model.TACreatedBean;
import com.me.smp.applicationcontrol.api.v1.model.TemporaryAccessBean;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.listeners.appgroup.AppGroupEvent;
import com.me.smp.applicationcontrol.core.listeners.appgroup.AppGroupHandler;
import com.me.smp.applicationcontrol.core.util.ACPOneLineLogUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlPolicyDBUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlTemporaryAccessUtil;
import com.me.smp.applicationcontrol.core.util.AppGroupDBUtil;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import com.me.smp.common.dataprovider.ResourceDataProvider;
import com.me.smp.common.util.SMPUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class AppCtrlTempAccessService
{

	private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
	private static String sourceClass = AppCtrlTempAccessService.class.getName();

	/**
	 * Returns a bean holding the new or updated policy ID and whether the agent accepted the
	 * immediate deployment. Any failure, including the invalid-ID check below, lands in the outer
	 * catch. That catch logs the failure events and rethrows a generic INTERNAL_ERROR, so callers
	 * never see the original message.
	 */
	public TACreatedBean addUpdateTemporaryAccessPolicy(TemporaryAccessBean temporaryAccessBean, Boolean isModify, Long customerID) throws DCAPIException
	{
		// The i18n key and event ID pair switches on isModify, and the catch block swaps both to
		// the matching failure pair.
		String i18nkey = isModify ? "smp.appctrl.eventlog.TA_UPDATION_SUCCESS" : "smp.appctrl.eventlog.TA_CREATION_SUCCESS";
		int eventID = isModify ? 30202 : 30200;
		// These are declared outside the try so the failure path can still log them. If the
		// exception comes before they are read, the event records an empty user and null remarks.
		String loginUser = "";
		Object remarksArgs = null;
		Long computerID = temporaryAccessBean.getComputerID();
		TACreatedBean createdBean = new TACreatedBean();
		DCEventLogUtil eventlogUtil = DCEventLogUtil.getInstance();
		ACPOneLineLogUtil oneLineLog = new ACPOneLineLogUtil();
		try
		{
			Integer actionType = temporaryAccessBean.getActionType();
			loginUser = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
			remarksArgs = temporaryAccessBean.getPolicyName();
			appCtrlLogger.log(Level.INFO, "JITACCESS:: Invoked addUpdateTemporaryAccessPolicy method");
			AppCtrlTemporaryAccessUtil appCtrlTemporaryAccessUtil = new AppCtrlTemporaryAccessUtil();
			Long policyID = appCtrlTemporaryAccessUtil.addOrUpdateTemporaryAccess(temporaryAccessBean.fetchProperties(), isModify, customerID);
			// A null ID would fail unboxing here and reach the same catch as a non-positive one.
			if (policyID <= 0)
			{
				throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Invalid PolicyID");
			}
			appCtrlLogger.log(Level.FINEST, "JITACCESS:: Temporary Access policy created in DB.");
			// This stays false unless a request is actually sent and sendRequest returns true. It
			// drives the deployment type reported below.
			boolean state = false;
			// action type 2: deploy the policy to the agent immediately
			if (actionType != null && temporaryAccessBean.getActionType() == 2)
			{
				try
				{
					// The status is marked in progress before contacting the agent, and the inner
					// catch overwrites it with failed. When NIO is disabled, no request is sent
					// and this status is left unchanged.
					appCtrlTemporaryAccessUtil.updateTAStatus("dc.db.config.status.in_progress", policyID);
					appCtrlLogger.log(Level.FINEST, "JITACCESS:: Temporary Access policy data DEPLOY_ENTITY_IMMEDIATELY.");
					AgentRequestHandler agentRequestHandler = AgentRequestHandler.getInstance();
					if (agentRequestHandler.isNIOEnabled())
					{
						// The agent payload is a one-row AgentParams data object carrying only the
						// policy ID, as a string, under the TA_DO key.
						DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
						Row row = new Row("AgentParams");
						row.set("PARAM_NAME", "policyID");
						row.set("PARAM_VALUE", policyID.toString());
						dataObject.addRow(row);
						Properties agentProperties = new Properties();
						agentProperties.put("TA_DO", dataObject);
						state = agentRequestHandler.sendRequest(temporaryAccessBean.getComputerID(), 554, agentProperties, false);
					}
				}
				catch (Exception e)
				{
					// Agent errors are absorbed here: the policy stays saved, the call still
					// succeeds, and the result reports AgentNotAvailable.
					appCtrlTemporaryAccessUtil.updateTAStatus("dc.db.config.status.failed", policyID);
					appCtrlLogger.log(Level.SEVERE, "JITACCESS:: Unable to contact agent directly. Exception while forming addUpdateTemporaryAccessPolicy response", temporaryAccessBean.getComputerID());
				}
			}
			appCtrlLogger.log(Level.FINEST, "JITACCESS:: Temporary Access policy data DEPLOY_ENTITY.");

			createdBean.setPolicyID(policyID);
			createdBean.setAccessCode(null);
			createdBean.setDeploymentType(state ? "DeployedToAgent" : "AgentNotAvailable");

			// Success is logged only after the save and the optional deployment attempt both
			// finish without an escaping exception.
			eventlogUtil.addEvent(eventID, loginUser, null, i18nkey, remarksArgs, true, customerID);
			oneLineLog.tempPolicyLog(computerID, isModify ? "TEMPORARY_ACCESS_MODIFICATION_SUCCESS" : "TEMPORARY_ACCESS_CREATION_SUCCESS", customerID);
			return createdBean;
		}
		catch (Exception ex)
		{
			appCtrlLogger.log(Level.SEVERE, "JITACCESS:: Exception while forming addUpdateTemporaryAccessPolicy response", ex);
			i18nkey = isModify ? "smp.appctrl.eventlog.TEMPORARY_ACCESS_UPDATION_FAILED" : "smp.appctrl.eventlog.TEMPORARY_ACCESS_CREATION_FAILED";
			eventID = isModify ? 30203 : 30201;
			eventlogUtil.addEvent(eventID, loginUser, null, i18nkey, remarksArgs, true, customerID);
			oneLineLog.tempPolicyLog(computerID, isModify ? "TEMPORARY_ACCESS_MODIFICATION_FAILED" : "TEMPORARY_ACCESS_CREATION_FAILED", customerID);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception while forming response");
		}
	}
	
	/**
	 * Returns a map whose status is "failed" when none of the IDs match a policy for the customer.
	 * It becomes "success" once at least one policy is queued for deletion. It becomes "agent not
	 * online", with a message, whenever any agent request could not be made, even if other
	 * policies were deleted. Example: for IDs [5, 6], where 5 is deletable and the request for 6
	 * throws SyMException, the status is "agent not online" and only 5 is deleted.
	 */
	public HashMap<String, String> deleteTemporaryAccessPolicy(List<Long> policyIDs, Long customerId) throws DCAPIException
	{
		String i18nkey = "smp.appctrl.eventlog.TA_DELETE_SUCCESS";
		int eventID = 30204;
		Boolean agentCommunicationError = false;
		String loginUser = "";
		HashMap<String, String> statusMap = new HashMap<>();
		statusMap.put("status", "failed");
		Object remarksArgs = null;
		appCtrlLogger.log(Level.INFO, "JITACCESS:: Invoked deleteTemporaryAccessPolicy  Method ");
		Long computerId = -1L;
		List<Long> appGroupsToBeDeleted;
		new SMPPolicyDataProvider();
		AppCtrlTemporaryAccessUtil appCtrlTemporaryAccessUtil = new AppCtrlTemporaryAccessUtil();
		// The Policy and TempAccessToResource rows read in the loop both come from this single
		// data object.
		DataObject policyResourceDO = appCtrlTemporaryAccessUtil.getTAPolicyResourceDO(policyIDs, customerId);
		if (!policyResourceDO.isEmpty())
		{
			DCEventLogUtil eventlogUtil = DCEventLogUtil.getInstance();
			ACPOneLineLogUtil oneLineLog = new ACPOneLineLogUtil();
			appCtrlTemporaryAccessUtil.isComputerAccessibleByTempPolicyDO(policyResourceDO, customerId);
			List<Long> policiesToBeDeleted = new ArrayList<>();
			try
			{
				loginUser = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
			}
			catch (Exception e)
			{
				appCtrlLogger.log(Level.SEVERE, "JITACCESS:: Exception while getting login user", e);
			}
			// IDs without a Policy row are skipped and do not change the status.
			for (Long policyID : policyIDs)
			{
				try
				{
					Row policyRow = policyResourceDO.getRow("Policy", new Criteria(Column.getColumn("Policy", "POLICY_ID"), policyID, 0));
					if (policyRow == null)
					{
						continue;
					}
					else
					{
						remarksArgs = policyRow.get("POLICY_NAME").toString();
					}
					// When the helper reports the policy as deletable, no agent request is sent
					// and the policy is queued directly. Otherwise its computer's agent must
					// accept a request first; if it cannot, the policy is left in place and the
					// communication error flag is set.
					Boolean isExpiredPolicy = appCtrlTemporaryAccessUtil.isTempAccessPolicyDeletable(policyResourceDO, policyID);
					if (!isExpiredPolicy)
					{
						Criteria criteria = new Criteria(new Column("TemporaryAccess", "POLICY_ID"), policyID, 0);
						computerId = (Long) policyResourceDO.getRow("TempAccessToResource", criteria).get("RESOURCE_ID");
						appCtrlLogger.log(Level.FINEST, "JITACCESS:: Going to Delete TA Policy Data for Id ::" + policyID);
						if (!AgentRequestHandler.getInstance().isNIOEnabled())
						{
							agentCommunicationError = true;
							continue;
						}
						else
						{
							DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
							Row row = new Row("AgentParams");
							row.set("PARAM_NAME", "policyID");
							row.set("PARAM_VALUE", policyID.toString());
							dataObject.addRow(row);
							Properties agentProperties = new Properties();
							agentProperties.put("TA_DO", dataObject);
							try
							{
								AgentRequestHandler.getInstance().sendRequest(computerId, 555, agentProperties, false);
							}
							catch (SyMException e)
							{
								agentCommunicationError = true;
								continue;
							}
						}
					}
					// Each queued policy gets its own success event, while the actual removal
					// happens in one batch after the loop.
					policiesToBeDeleted.add(policyID);
					eventlogUtil.addEvent(eventID, loginUser, null, i18nkey, remarksArgs, true, customerId);
					oneLineLog.tempPolicyLog(computerId, "TEMPORARY_ACCESS_DELETE_SUCCESS", customerId);
				}
				catch (Exception ex)
				{
					appCtrlLogger.log(Level.SEVERE, "JITACCESS:: Exception while deleting Temporary Access Policy", ex);
					i18nkey = "smp.appctrl.eventlog.TEMPORARY_ACCESS_DELETE_FAILED";
					eventID = 30205;
					eventlogUtil.addEvent(eventID, loginUser, null, i18nkey, remarksArgs, true, customerId);
					oneLineLog.tempPolicyLog(computerId, "TEMPORARY_ACCESS_DELETE_FAILED", customerId);
					// Any other exception aborts the whole call, so policies already queued in
					// this call are not deleted and no listener runs.
					throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception while forming response");
				}
				statusMap.put("status", "success");
			}
			// App groups are looked up from the queued policies before deletePolicy runs, then
			// passed to listeners as a TA app group deletion event.
			appGroupsToBeDeleted = new AppCtrlPolicyDBUtil().getAppGroupsAssociatedToPolicies(policiesToBeDeleted, Collections.singletonList(3));
			new SMPPolicyDataProvider().deletePolicy(policiesToBeDeleted, customerId);
			AppGroupEvent appGroupEvent = new AppGroupEvent(appGroupsToBeDeleted, customerId);
			new AppGroupHandler().invokeAppGroupListeners(appGroupEvent, AppCtrlConstants.TA_APP_GROUP_DELETED);
		}
		if (agentCommunicationError)
		{
			statusMap.put("status", "agent not online");
			statusMap.put("message", I18N.getMsg("acp.temporaryaccess.communication.failure.errmsg"));
		}
		return statusMap;
	}

	/**
	 * Validates a request and fills in server-side fields before saving. The checks run in order:
	 * the caller's scope over the computer, the computer being on platform 1, temporary access
	 * settings being configured, and retrieval of the logged-in user ID. Each failed check throws
	 * with its own HTTP status.
	 */
	public void validateAndSetTempAccessBean(TemporaryAccessBean temporaryAccessBean, final Boolean isModify, Long customerID) throws DCAPIException
	{
		Long resourceId = temporaryAccessBean.getComputerID();
		AppCtrlTemporaryAccessUtil appCtrlTemporaryAccessUtil = new AppCtrlTemporaryAccessUtil();
		if (!SMPUtil.isAuthorizedResource(resourceId, Arrays.asList(AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORM)))
		{
			throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, I18N.getMsg("acp.common.computer.no_scope"));
		}
		if (!appCtrlTemporaryAccessUtil.isResourceInPlatform(resourceId, 1))
		{
			throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_RESOURCE_ID, I18N.getMsg("acp.common.computer.no_windows"));
		}

		if (!temporaryAccessBean.getAccessSettings().tempAccessSettingsAvailable())
		{
			throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.INVALID_DATA, I18N.getMsg("acp.temporaryaccess.not_configured"));
		}

		Long techId = null;
		try
		{
			techId = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
		}
		catch (Exception e)
		{
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_SERVER_ERROR, "Error occurred while getting Logged user ID");
		}

		// On modify, the computer in the request must match the one stored for the policy, while
		// creation records the creator instead. Both paths set the modifier to the current user.
		if (isModify)
		{
			Long oldResourceID = appCtrlTemporaryAccessUtil.getTAPolicyResource(temporaryAccessBean.getPolicyID(), customerID);
			if (!oldResourceID.equals(resourceId))
			{
				throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_RESOURCE_ID, I18N.getMsg("acp.temporaryaccess.wrong_computer"));
			}
		}
		else
		{
			temporaryAccessBean.setCreatedUserID(techId);
		}
		temporaryAccessBean.setModifiedUserID(techId);

		AppGroupDBUtil appGroupDBUtil = new AppGroupDBUtil();

		// Allow and elevate settings are handled the same way, passing 0 and 2 respectively to
		// setBeanForTAAppGroup. Either is validated only when its access type is specific apps,
		// and then every added rule must be on platform 1.
		if (temporaryAccessBean.getAccessSettings().getAllowAccessSettings().getJitAccessType() == AppCtrlConstants.TA_SPECIFIC_APPS)
		{
			Boolean isOnCurrentPlatform = appGroupDBUtil.isRuleOnPlatform(temporaryAccessBean.getAccessSettings().getAllowAccessSettings().getSpecificAppGroup().getAddedRules(), 1, customerID);
			if (!isOnCurrentPlatform)
			{
				throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, I18N.getMsg("acp.appgroup.rule.platform_mismatch"));
			}
			appGroupDBUtil.setBeanForTAAppGroup(temporaryAccessBean.getAccessSettings().getAllowAccessSettings(), resourceId, 0, customerID, techId);
		}
		if (temporaryAccessBean.getAccessSettings().getElevateAccessSettings().getJitAccessType() == AppCtrlConstants.TA_SPECIFIC_APPS)
		{
			Boolean isOnCurrentPlatform = appGroupDBUtil.isRuleOnPlatform(temporaryAccessBean.getAccessSettings().getElevateAccessSettings().getSpecificAppGroup().getAddedRules(), 1, customerID);
			if (!isOnCurrentPlatform)
			{
				throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, I18N.getMsg("acp.appgroup.rule.platform_mismatch"));
			}
			appGroupDBUtil.setBeanForTAAppGroup(temporaryAccessBean.getAccessSettings().getElevateAccessSettings(), resourceId, 2, customerID, techId);
		}
		// These fixed values overwrite whatever the client sent. Action type 2 makes
		// addUpdateTemporaryAccessPolicy take its immediate-deploy branch, and the policy targets
		// the customer's All Users Group resource.
		temporaryAccessBean.setPlatformID(1);
		temporaryAccessBean.setPolicyType("ACPTemporaryAccess");
		temporaryAccessBean.setActionType(2);
		temporaryAccessBean.setTempAccessType(2);
		temporaryAccessBean.setUserID(ResourceDataProvider.getResourceID("All Users Group", customerID));
	}

}
