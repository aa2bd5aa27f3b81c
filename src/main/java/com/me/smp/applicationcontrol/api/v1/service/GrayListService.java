/*
 * Moves a resource into its default application group for a platform, creating the group if none
 * exists, and then refreshes the default policy for that resource. The group is saved through
 * AppGroupService and listeners are notified. A newly created group is then linked to the
 * resource, and AppConfigDeployService updates the policy. Success or failure is written to the
 * one-line log.
 */
package com.me.smp.applicationcontrol.api.v1.service;

import com.me.dc.uac.api.v1.model.DCUser;
import com.me.smp.applicationcontrol.api.v1.model.AppGroupBean;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.listeners.appgroup.AppGroupEvent;
import com.me.smp.applicationcontrol.core.listeners.appgroup.AppGroupHandler;
import com.me.smp.applicationcontrol.core.util.ACPOneLineLogUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlDBUtil;
import com.me.smp.common.api.v1.model.CustomGroupBean;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GrayListService
{

	private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
	private static String sourceClass = GrayListService.class.getName();

	/**
	 * Returns the saved group's ID. On any exception, the failure is logged with -1 as the group
	 * ID if the lookup had not found or saved one, and the same exception is rethrown.
	 */
	public Long updateDefaultAppGroupFromGreyList(CustomGroupBean resourceDetails, AppGroupBean appGroupBean, Long customerID, DCUser dcUser, String mimeVersion) throws Exception
	{

		String sourceMethod = "updateAppGroupAndGreyListStatus";
		// One timestamp is used for both created and modified times, so a newly created group has
		// the two equal.
		Long currentTime = System.currentTimeMillis();
		Long appGroupID = -1L;
		ACPOneLineLogUtil acpOneLineLogUtil = new ACPOneLineLogUtil();
		AppCtrlDBUtil appCtrlDBUtil = new AppCtrlDBUtil();
		try
		{
			List platform = new ArrayList<>();
			platform.add(appGroupBean.getPlatformID());
			List appGroupIDList = appCtrlDBUtil.getDefaultAppGroupID(appGroupBean.getDefaultGroupResource().getResourceID(), appGroupBean.getAppGroupType(), platform, customerID);

			// Only the first ID is used. Example: a lookup result of [42] makes this an update of
			// group 42, while an empty or null list, or a null first entry, leads to a create.
			if (appGroupIDList != null && !appGroupIDList.isEmpty())
			{
				appGroupID = (Long) appGroupIDList.get(0);
			}
			Boolean isUpdate;
			if (appGroupID != null && appGroupID != -1)
			{
				isUpdate = true;
				appGroupBean.setGroupID(appGroupID);
			}
			else
			{
				isUpdate = false;
				appGroupBean.setCreatedBy(dcUser.getUserID());
				appGroupBean.setCreatedTime(currentTime);
			}
			appGroupBean.setModifiedBy(dcUser.getUserID());
			appGroupBean.setModifiedTime(currentTime);
			appGroupBean.setCustomerID(customerID);
			Long resourceId = resourceDetails.getResourceID();
			appCtrlLogger.log(Level.INFO, "{0}:{1}::Going to create Default Application Group::{2}", new Object[]
			{
					sourceClass, sourceMethod, appGroupBean.getAppGroupName()
			});
			appGroupID = new AppGroupService().addUpdateAppGroupAndRules(appGroupBean, customerID).getGroupID();
			AppGroupEvent appGroupEvent = new AppGroupEvent(appGroupID, customerID, appGroupBean.fetchProperties());
			// APP_GROUP_ADDED is fired for both new and updated groups.
			new AppGroupHandler().invokeAppGroupListeners(appGroupEvent, AppCtrlConstants.APP_GROUP_ADDED);
			appGroupBean.setGroupID(appGroupID);
			// The resource-to-group link is written only when the group was created by this call.
			if (!isUpdate)
			{
				appCtrlDBUtil.addDefaultGroupToResourceDB(appGroupID, resourceId);
			}
			new AppConfigDeployService().addUpdateDefaultPolicy(resourceId, resourceDetails.getCgCategory(), appGroupBean, customerID, dcUser, appGroupBean.getPlatformID(), mimeVersion);
			acpOneLineLogUtil.appGroupLog(appGroupID, appGroupBean.getAppGroupType(), appGroupBean.getPlatformID(), appGroupBean.getAppGroupCategory(), appGroupBean.getModifiedBy(),
					appGroupBean.getModifiedTime(), "DEFAULT_APP_GROUP_MOVEMENT_SUCCESS", customerID);
			return appGroupID;
		}
		catch (Exception ex)
		{
			appCtrlLogger.log(Level.SEVERE, "Exception occurred while moving to default appgroup: ", ex);
			acpOneLineLogUtil.appGroupLog(appGroupID, appGroupBean.getAppGroupType(), appGroupBean.getPlatformID(), appGroupBean.getAppGroupCategory(), appGroupBean.getModifiedBy(),
					appGroupBean.getModifiedTime(), "DEFAULT_APP_GROUP_MOVEMENT_FAILED", customerID);
			throw ex;
		}
	}
}
