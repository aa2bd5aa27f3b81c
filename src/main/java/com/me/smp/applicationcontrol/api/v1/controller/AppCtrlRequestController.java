package com.me.smp.applicationcontrol.api.v1.controller;

import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.smp.applicationcontrol.api.v1.model.AppGroupBean;
import com.me.smp.applicationcontrol.api.v1.model.RequestComputerListBean;
import com.me.smp.applicationcontrol.api.v1.service.AppCtrlRequestService;
import com.me.smp.common.api.v1.service.SMPResourceService;
import com.me.smp.common.restapi.annotations.ValidCGUser;
import com.me.smp.common.util.SMPCtrlRequestUtil;

import java.util.HashMap;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

/**
 * Lists pending application requests and declines them.
 */
@Path("appctrl")
public class AppCtrlRequestController {

	/**
	 * Access to the custom group in the query is checked by ValidCGUser before the method runs. A
	 * null filter is passed on to the service as null.
	 */
	@GET
	@Path("/getRequestedComputers")
	@CustomerSegmented(requireCustomerID = true)
	@ValidCGUser(checkCustomerRel = true, paramType = "query", moduleName = "APP_CTRL")
	@Produces("application/getRequestedComputers.v1+json")
	public RequestComputerListBean getRequestedComputers(@QueryParam("customGroupID") Long customGrpID, @QueryParam("appruletype") Integer appruletype, @QueryParam("applicationID") Long applicationID, @QueryParam("requestType") Integer requestType, @QueryParam("isVerified") Integer isVerified, @Context ContainerRequestContext requestContext) {
		Long customerID = SMPCtrlRequestUtil.getCustomerIdFromReq(requestContext);
		return new AppCtrlRequestService().getRequestedComputers(customerID,customGrpID,appruletype,applicationID,requestType,isVerified);
	}
	
	@PUT
	@Path("/declineAppRequest")
	@CustomerSegmented(requireCustomerID = true)
	@Consumes("application/application.v1+json")
	@Produces("application/declineRequestedApplication.v1+json")
	public HashMap declineRequestedApplication(AppGroupBean appGroupBean,@QueryParam("requestType") Integer requestType, @Context ContainerRequestContext requestContext) throws DCAPIException {
		HashMap response = new HashMap();
		Long customerID = SMPCtrlRequestUtil.getCustomerIdFromReq(requestContext);
		// Unlike the gray-list endpoints, nothing here is wrapped in try, so a missing default
		// group resource escapes as an unchecked exception.
		DCUser dcUser = SMPCtrlRequestUtil.getUser(requestContext);
		SMPResourceService smpResourceService = new SMPResourceService();
		smpResourceService.isCGAccessible(dcUser.getLoginID(), appGroupBean.getDefaultGroupResource().getResourceID(), "ApplicationControl",false);
		// The false flag and the caller's requestType set this apart from the approve paths, which
		// pass 0 and true. The service's map is nested under "status".
		HashMap result = new AppCtrlRequestService().deleteRequestedAppsAndAddEvent(customerID,appGroupBean,requestType, false);
		response.put("status", result);
		return response;
	}

}
