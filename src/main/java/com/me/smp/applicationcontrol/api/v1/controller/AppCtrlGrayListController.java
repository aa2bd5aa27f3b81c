package com.me.smp.applicationcontrol.api.v1.controller;

import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.util.ConfigCollectionUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.smp.applicationcontrol.api.v1.model.AppGroupBean;
import com.me.smp.applicationcontrol.api.v1.service.AppConfigDeployService;
import com.me.smp.applicationcontrol.api.v1.service.AppCtrlRequestService;
import com.me.smp.applicationcontrol.api.v1.service.AppGroupService;
import com.me.smp.applicationcontrol.api.v1.service.GrayListService;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.listeners.appgroup.AppGroupEvent;
import com.me.smp.applicationcontrol.core.listeners.appgroup.AppGroupHandler;
import com.me.smp.applicationcontrol.core.util.ACPOneLineLogUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlDBUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlGrayListUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlLogUtil;
import com.me.smp.applicationcontrol.core.util.AppGroupDBUtil;
import com.me.smp.common.api.v1.service.SMPResourceService;
import com.me.smp.common.util.SMPCtrlRequestUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

/**
 * REST endpoints that move gray-listed applications into or out of default and existing
 * application groups; every endpoint needs a customer ID on the request.
 */
@Path("graylist")
public class AppCtrlGrayListController {

	private static String sourceClass = AppCtrlGrayListController.class
			.getName();
	private static Logger apiLogger = Logger.getLogger("ApiLogger");

	@POST
	@Path("/appgroups/defaultappgroup")
	@CustomerSegmented(requireCustomerID = true)
	@Consumes("application/approveApplicationToDefaultAppGroup.v1+json")
	@Produces("application/approveApplicationToDefaultAppGroup.v1+json")
	public HashMap approveApplicationToDefaultAppGroup(AppGroupBean greyListAppGroupBean,
			@Context ContainerRequestContext requestContext,
			@QueryParam("isFromReq") Boolean isFromReq) throws DCAPIException {

		// Used only to tag log lines; keep it in step with the method name.
		String sourceMethod = "approveApplicationToDefaultAppGroup";
		HashMap response = new HashMap();
		// Stays -1 unless updateDefaultAppGroupFromGreyList returns, but any failure throws, so
		// callers never see -1 in a response.
		Long appGroupID = -1L;
		try {
			AppGroupDBUtil appGroupDBUtil = new AppGroupDBUtil();
			AppCtrlDBUtil appCtrlDBUtil = new AppCtrlDBUtil();
			Long customerID = SMPCtrlRequestUtil.getCustomerIdFromReq(requestContext);
			// The category is forced to 2 before validation, so whatever the client sent for it is
			// ignored.
			greyListAppGroupBean.setAppGroupCategory(2);
			greyListAppGroupBean.setCustomerID(customerID);
			// Mode 1 here is the approve/add path; the remove endpoint validates the same bean
			// with mode 2.
			appGroupDBUtil.validateBeanForDefaultAppGroup(greyListAppGroupBean, 1);
			DCUser dcUser = SMPCtrlRequestUtil.getUser(requestContext);
			// This dereferences getDefaultGroupResource() with no null check; a body without it
			// surfaces as INTERNAL_ERROR through the generic catch.
			new AppConfigDeployService().isCgCategoryValid(greyListAppGroupBean.getDefaultGroupResource().getResourceID(), greyListAppGroupBean.getDefaultGroupResource().getCgCategory(),customerID);
			//Check for modification permission
			SMPResourceService smpResourceService = new SMPResourceService();
			// Permission is checked after validation, so a malformed bean is rejected before
			// access is looked up.
			smpResourceService.isCGAccessible(dcUser.getLoginID(), greyListAppGroupBean.getDefaultGroupResource().getResourceID(), "ApplicationControl",false);
			
			// Rejects the call when any added rule does not belong to the bean's platform, before
			// anything is written.
			if (!appGroupDBUtil.isRuleOnPlatform(greyListAppGroupBean.getAddedRules(),
					greyListAppGroupBean.getPlatformID(), customerID)) {
				throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,
						"Platform Type and Given rules are mismatched",new String[]{});
			}
			String mimeVersion = ConfigCollectionUtil.getInstance().getMimeVersionFromContentType(requestContext);
			// The name and description come from the target resource, group type and platform,
			// overwriting client values so the default group keeps its generated identity.
			greyListAppGroupBean.setAppGroupName(appCtrlDBUtil.getDefaultGroupName(greyListAppGroupBean.getDefaultGroupResource().getResourceID(),
					greyListAppGroupBean.getAppGroupType(), greyListAppGroupBean.getPlatformID()));

			greyListAppGroupBean.setDescription(appCtrlDBUtil.getDefaultGroupDescription(
					greyListAppGroupBean.getDefaultGroupResource().getResourceID(), greyListAppGroupBean.getAppGroupType()));
			// The group is written before the request cleanup below, so requests are only cleared
			// once the approval is stored.
			appGroupID = new GrayListService().updateDefaultAppGroupFromGreyList(
					greyListAppGroupBean.getDefaultGroupResource(), greyListAppGroupBean, customerID,
					dcUser, mimeVersion);
			
			/*
			 * Delete the corresponding request details and add an event.
			 */
			if (isFromReq != null && isFromReq) {
				// A null isFromReq is treated as false. The 0 request type and true flag differ
				// from the decline endpoint, which passes the caller's type and false.
				new AppCtrlRequestService().deleteRequestedAppsAndAddEvent(customerID,greyListAppGroupBean,0, true);
			}
			// This runs after the optional request cleanup and uses category 2 as set above.
			new AppCtrlGrayListUtil().invokeGreylistActionDrivenRepoUpdation(
					greyListAppGroupBean.getAppGroupType(),
					greyListAppGroupBean.getAppGroupCategory(),
					greyListAppGroupBean.fetchAddedRuleCount(), greyListAppGroupBean.getPlatformID());
		} catch (DCAPIException dcEx) {
			// The DCAPIException is rethrown unchanged, so its own error code reaches the client;
			// the message says validation though it may come from any step.
			AppCtrlLogUtil
					.addLog(apiLogger, Level.SEVERE,
							"{0}:{1}::DCAPIException while validating bean for default app group",
							new Object[] { sourceClass, sourceMethod }, dcEx);
			throw dcEx;
		} catch (Exception ex) {
			// Any other failure is logged and replaced with a generic INTERNAL_ERROR, and the
			// cause is not passed to the client.
			AppCtrlLogUtil
					.addLog(apiLogger, Level.SEVERE,
							"{0}:{1}::Exception while updating the application group details and their corresponding rule details",
							new Object[] { sourceClass, sourceMethod }, ex);
			throw new DCAPIException(
					DCAPIErrorCodes.INTERNAL_ERROR,
					"Exception while updating the application group details and their corresponding rule details",new String[]{});
		}
		response.put("appGroupId", appGroupID);
		return response;

	}

	@PUT
	@Path("/appgroups/defaultappgroup")
	@CustomerSegmented(requireCustomerID = true)
	@Consumes("application/removeApplicationFromDefaultAppGroup.v1+json")
	@Produces("application/removeApplicationFromDefaultAppGroup.v1+json")
	public HashMap removeApplicationFromDefaultAppGroup(
			AppGroupBean greyListAppGroupBean,
			@Context ContainerRequestContext requestContext)
			throws DCAPIException {
		// Removes rules from the default group of the given resource, group type and platform.
		String sourceMethod = "removeApplicationFromDefaultAppGroup";
		HashMap response = new HashMap();
		boolean result = false;
		try {
			Long customerID = SMPCtrlRequestUtil.getCustomerIdFromReq(requestContext);
			AppCtrlDBUtil appCtrlDBUtil = new AppCtrlDBUtil();
			List platform = new ArrayList();
			Long appGroupID = null;
			platform.add(greyListAppGroupBean.getPlatformID());
			// The lookup takes a list of platforms; a one-element list is built from the bean's
			// platform.
			List appGroupIDList = appCtrlDBUtil.getDefaultAppGroupID(greyListAppGroupBean.getDefaultGroupResource().getResourceID(),
					greyListAppGroupBean.getAppGroupType(), platform,customerID);
			// With several matches only the first is used. With none the group ID stays null, and
			// validation in mode 2 is left to reject that.
			if (appGroupIDList != null && !appGroupIDList.isEmpty()) {
				appGroupID = (Long) appGroupIDList.get(0);
			}
			greyListAppGroupBean.setGroupID(appGroupID);
			// The category is set after the group ID, before validation, as in the approve path.
			greyListAppGroupBean.setAppGroupCategory(2);
			new AppGroupDBUtil().validateBeanForDefaultAppGroup(
					greyListAppGroupBean, 2);
			DCUser dcUser = SMPCtrlRequestUtil.getUser(requestContext);
			//Check for modification permission
			new SMPResourceService().isCGAccessible(dcUser.getLoginID(), greyListAppGroupBean.getDefaultGroupResource().getResourceID(), "ApplicationControl",false);
			// Here the category check follows the permission check, the reverse of the approve
			// path.
			new AppConfigDeployService().isCgCategoryValid(greyListAppGroupBean.getDefaultGroupResource().getResourceID(), greyListAppGroupBean.getDefaultGroupResource().getCgCategory(),customerID);
			greyListAppGroupBean.setModifiedBy(dcUser.getUserID());
			greyListAppGroupBean.setModifiedTime(System
					.currentTimeMillis());
			greyListAppGroupBean.setCustomerID(customerID);
			greyListAppGroupBean.setDescription(appCtrlDBUtil.getDefaultGroupDescription(
					greyListAppGroupBean.getDefaultGroupResource().getResourceID(), greyListAppGroupBean.getAppGroupType()));
			// The status is whatever the service reports; false is returned without an error.
			result = new AppGroupService().removeApplicationFromDefaultGroup(greyListAppGroupBean,customerID);
		} catch (DCAPIException dcEx) {
			AppCtrlLogUtil
					.addLog(apiLogger, Level.SEVERE,
							"{0}:{1}::DCAPIException while validating bean for default app group",
							new Object[] { sourceClass, sourceMethod }, dcEx);
			throw dcEx;
		} catch (Exception ex) {
			AppCtrlLogUtil
					.addLog(apiLogger, Level.SEVERE,
							"{0}:{1}::Exception while removing rules from default app group",
							new Object[] { sourceClass, sourceMethod }, ex);
			throw new DCAPIException(
					DCAPIErrorCodes.INTERNAL_ERROR,
					"Exception while removing rules from default app group and their corresponding rule details",new String[]{});
		}
		response.put("status", result);
		return response;
	}

	@POST
	@Path("/appgroups/existingappgroup")
	@CustomerSegmented(requireCustomerID = true)
	@Consumes("application/approveApplicationToExistingAppGroup.v1+json")
	@Produces("application/approveApplicationToExistingAppGroup.v1+json")
	public HashMap approveApplicationToExistingAppGroup(
			AppGroupBean greyListAppGroupBean,
			@Context ContainerRequestContext requestContext,
			@QueryParam("isFromReq") Boolean isFromReq) throws DCAPIException {
		
		// Adds rules to a group chosen by ID, then takes the group's stored type, platform, name
		// and description instead of the client's.
		String sourceMethod = "approveApplicationToExistingAppGroup";
		HashMap response = new HashMap();
		boolean result = false;
		// Declared outside try so the failure log in the generic catch can use it; it is still
		// null if reading the request failed.
		Long customerID =null;
		ACPOneLineLogUtil acpOneLineLogUtil = new ACPOneLineLogUtil();
		try {
			AppGroupDBUtil appGroupDBUtil = new AppGroupDBUtil();
			customerID = SMPCtrlRequestUtil.getCustomerIdFromReq(requestContext);
			Long userID = SMPCtrlRequestUtil.getUserIdFromReq(requestContext);
			Long loginID = SMPCtrlRequestUtil.getLoginIdFromReq(requestContext);
			Long appGroupID = greyListAppGroupBean.getGroupID(); 
			// Access checks run before the properties are read, so an inaccessible group ID is
			// rejected first.
			new AppGroupService().isAppGrpAccessible(customerID, appGroupID);
			appGroupDBUtil.isAppgroupOperationsAllowed(appGroupID, userID,loginID,customerID);
			Properties appGroupProps = new AppCtrlDBUtil().getAppGroupProps(customerID, appGroupID,null, null);

			appGroupDBUtil.validateBeanForPrimaryAppGroup(
					greyListAppGroupBean, 2,
					appGroupProps);
			new AppConfigDeployService().isCgCategoryValid(greyListAppGroupBean.getDefaultGroupResource().getResourceID(), greyListAppGroupBean.getDefaultGroupResource().getCgCategory(),customerID);
			new SMPResourceService().isCGAccessible(loginID, greyListAppGroupBean.getDefaultGroupResource().getResourceID(), "ApplicationControl",false);
			apiLogger.log(Level.INFO,
					sourceClass
							+ ":"
							+ sourceMethod
							+ "::Going to update the application group details::"
							+ greyListAppGroupBean.getGroupID());

			// The properties must hold GROUP_TYPE, PLATFORM_ID, GROUP_NAME and DESCRIPTION; a
			// missing key gives a NullPointerException that the generic catch turns into
			// INTERNAL_ERROR.
			Integer appGroupType = Integer.valueOf(appGroupProps.get(
					"GROUP_TYPE").toString());
			Integer platformID = Integer.valueOf(appGroupProps.get(
					"PLATFORM_ID").toString());
			String appGroupName = appGroupProps.get("GROUP_NAME")
					.toString();
			// An existing group is always recorded with category 0, unlike the 2 used for default
			// groups.
			Integer appGroupCategory = 0;
			String description = appGroupProps.get("DESCRIPTION")
					.toString();

			greyListAppGroupBean.setAppGroupType(appGroupType);
			greyListAppGroupBean.setPlatformID(platformID);
			greyListAppGroupBean.setAppGroupName(appGroupName);
			greyListAppGroupBean.setDescription(description);
			greyListAppGroupBean.setAppGroupCategory(appGroupCategory);
			greyListAppGroupBean.setCustomerID(customerID);
			greyListAppGroupBean.setModifiedBy(userID);
			greyListAppGroupBean.setModifiedTime(System.currentTimeMillis());
			AppGroupBean appGroupBean = new AppGroupService().addUpdateAppGroupAndRules(greyListAppGroupBean,customerID);
			// Success means only that the returned bean carries a group ID.
			result = appGroupBean.getGroupID() != null;
			new AppCtrlGrayListUtil().invokeGreylistActionDrivenRepoUpdation(
					appGroupType, appGroupCategory,
					greyListAppGroupBean.fetchAddedRuleCount(), platformID);

			apiLogger.log(Level.INFO,
					"Updated the Application Group Type: " + appGroupType
							+ " and Group Name " + appGroupName
							+ " and App Group Category::" + appGroupCategory);

			// Listeners are told of the change only after the store and the repo update succeed.
			AppGroupEvent appGroupEvent = new AppGroupEvent(appGroupID,customerID, greyListAppGroupBean.fetchProperties());
			new AppGroupHandler().invokeAppGroupListeners(appGroupEvent,AppCtrlConstants.APP_GROUP_MODIFIED);

			//Delete the corresponding request details and add an event.
			if (isFromReq != null && isFromReq) {
				new AppCtrlRequestService().deleteRequestedAppsAndAddEvent(customerID,greyListAppGroupBean,0, true);
			}
			// Logs the success through ACPOneLineLogUtil after every other step has finished.
			acpOneLineLogUtil.appGroupLog(appGroupID, appGroupType,
					platformID, greyListAppGroupBean.getAppGroupCategory(), greyListAppGroupBean.getModifiedBy(), 
					greyListAppGroupBean.getModifiedTime(), "APP_GROUP_MODIFICATION_SUCCESS",customerID);

		} catch (DCAPIException dcEx) {
			apiLogger.log(
					Level.SEVERE,
					sourceClass
							+ ":"
							+ sourceMethod
							+ "::DCAPIException while validating bean for primary app group",
					dcEx);
			throw dcEx;
		} catch (Exception ex) {
			// The failure path logs the same APP_GROUP_MODIFICATION_SUCCESS status as the success
			// path. Bean fields may still hold client values if the failure came before they were
			// overwritten.
			acpOneLineLogUtil.appGroupLog(greyListAppGroupBean.getGroupID(), greyListAppGroupBean.getAppGroupType(), 
					greyListAppGroupBean.getPlatformID(), greyListAppGroupBean.getAppGroupCategory(), 
					greyListAppGroupBean.getModifiedBy(), greyListAppGroupBean.getModifiedTime(),
					"APP_GROUP_MODIFICATION_SUCCESS",customerID);
			apiLogger.log(
					Level.SEVERE,
					sourceClass
							+ ":"
							+ sourceMethod
							+ "::Exception while updating the application group details and their corresponding rule details",
					ex);
			throw new DCAPIException(
					DCAPIErrorCodes.INTERNAL_ERROR,
					"Exception while updating the application group details and their corresponding rule details",new String[]{});
		}
		response.put("status", result);
		return response;
	}
}
