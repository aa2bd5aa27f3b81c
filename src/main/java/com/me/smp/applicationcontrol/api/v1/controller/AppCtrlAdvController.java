/*
 * Serves REST endpoints under "appctrl" that manage two per-customer app groups: a
 * privilege-elevation group and a child-process group (type 6). They also list rules for child
 * process types and toggle a child-on-child setting. Each handler reads the customer, user and
 * login IDs from the request context and hands the work to AppCtrlAdvService, AppGroupService and
 * the DB utilities. Before writing, the add/update handlers look up any existing group for the
 * customer: with none they validate in mode 1 and add, otherwise they validate in mode 2 and
 * update the found group.
 */
package com.me.smp.applicationcontrol.api.v1.controller;

import com.me.dc.common.api.annotations.AllRolesMatched;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.smp.applicationcontrol.api.v1.model.AppGroupBean;
import com.me.smp.applicationcontrol.api.v1.model.AppRuleBean;
import com.me.smp.applicationcontrol.api.v1.model.AppRuleListBean;
import com.me.smp.applicationcontrol.api.v1.service.AppCtrlAdvService;
import com.me.smp.applicationcontrol.api.v1.service.AppGroupService;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.util.AppCtrlDBUtil;
import com.me.smp.applicationcontrol.core.util.AppGroupDBUtil;
import com.me.smp.common.restapi.annotations.ValidCGUser;
import com.me.smp.common.util.SMPCtrlRequestUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.security.RolesAllowed;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

@Path(value = "appctrl")
public class AppCtrlAdvController {

    /**
     * One shared logger, named "ApiLogger", is used by the handlers that log.
     */
    private static Logger apiLogger = Logger.getLogger("ApiLogger");

    /**
     * Creates or updates the customer's default privilege group and answers {"status":
     * true|false}. On the add path the status is true when the saved bean carries a group ID. On
     * the update path it is whatever the service returns.
     */
    @POST
    @Path("/privilegeAppGroup")
    @CustomerSegmented(requireCustomerID = true)
    @AllRolesMatched({@RolesAllowed({"AppCtrl_Admin","All_Managed_Computer"})})
    @Consumes(value = {"application/addUpdatePrivilegeAppGroup.v1+json"})
    @Produces(value = {"application/addUpdatePrivilegeAppGroup.v1+json"})
    public HashMap addUpdatePrivilegeAppGroup(AppGroupBean appGroupBean, @Context ContainerRequestContext requestContext) throws DCAPIException {
        HashMap response = new HashMap();
        boolean result = false;
        try{
            Long customerID = SMPCtrlRequestUtil.getCustomerIdFromReq(requestContext);
            Long userID = SMPCtrlRequestUtil.getUserIdFromReq(requestContext);
            Long loginID = SMPCtrlRequestUtil.getLoginIdFromReq(requestContext);
            // Category, name, platform and customer are overwritten here, so values sent in the
            // request body for these fields are ignored.
            appGroupBean.setAppGroupCategory(0);
            appGroupBean.setAppGroupName("Default_Privilege_Group");
            appGroupBean.setPlatformID(1);
            appGroupBean.setCustomerID(customerID);
            // Manual elevation without specific apps configured uses group type 2
            if(!appGroupBean.isConfigSpecificAppEnabled() && appGroupBean.isManualElevationEnabled()){
                // In every other case the group type sent by the client is kept unchanged.
                appGroupBean.setAppGroupType(2);
            }
            AppGroupDBUtil appGroupDBUtil = new AppGroupDBUtil();
            AppCtrlAdvService appCtrlAdvService = new AppCtrlAdvService();
            AppCtrlDBUtil appCtrlDBUtil = new AppCtrlDBUtil();
            // The lookup matches any type in PRIVILEGE_TYPES, not the bean's own type. An existing
            // group is therefore found whatever type this request sets.
            Properties appGroupProps = appCtrlDBUtil.getAppGroupProps(customerID,null, Arrays.asList(AppCtrlConstants.PRIVILEGE_TYPES),0);
            // No existing privilege group: add (action 1), otherwise update (action 2)
            if(appGroupProps == null){
                appGroupDBUtil.validateBeanForPrivilegeAppGroup(appGroupBean, 1, null);
                // The bean is reassigned to the service's result so that getGroupID reflects the
                // stored group.
                appGroupBean = new AppGroupService().addApplicationGroupDetails(appGroupBean, customerID,userID);
                result = appGroupBean.getGroupID()!=null;
            }
            else{
                // The stored group's properties go to both validation and update, so the update
                // works on the existing record.
                appGroupDBUtil.validateBeanForPrivilegeAppGroup(appGroupBean, 2,appGroupProps);
                result = appCtrlAdvService.updatePrivilegeAppGroupDetails(appGroupBean, customerID, loginID,userID, appGroupProps, true);
            }
        }
        catch (DCAPIException dcEx){
            apiLogger.log(Level.SEVERE,"AppCtrlAdvService : addUpdatePrivilegeAppGroup :: DCAPIException while validating bean for privilege app group",dcEx);
            // Rethrown unchanged so the client receives the original error code rather than a
            // generic one.
            throw dcEx;
        }
        catch (Exception ex){
            apiLogger.logp(Level.INFO, AppCtrlAdvController.class.getName(), "addUpdatePrivilegeAppGroup", "Exception Occurred While add or update privilege app group");
            // Any non-API failure, including runtime errors from the lookup or service calls,
            // reaches the client only as a generic INTERNAL_ERROR.
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Error Occurred while add or update privilege app group");
        }
        // Reached only when no exception was thrown, so a false status means the add or update ran
        // but did not succeed.
        response.put("status",result);
        return response;
    }
    /**
     * Creates or updates the customer's child process group, fixed to type 6, and returns
     * {"applicationRules": list}. When adding, the rules come from the saved bean. When updating,
     * they are the list returned by updateApplicationGroupDetails.
     */
    @POST
    @Path("/childProcessGroup")
    @CustomerSegmented(requireCustomerID = true)
    @AllRolesMatched({@RolesAllowed({"AppCtrl_Admin", "All_Managed_Computer"})})
    @Consumes(value = {"application/addUpdateChildProcessAppGroup.v1+json"})
    @Produces(value = {"application/addUpdateChildProcessAppGroup.v1+json"})
    public HashMap addUpdateChildProcessAppGroup(AppGroupBean appGroupBean, @Context ContainerRequestContext requestContext,@Context HttpServletRequest httpServletRequest) throws DCAPIException {
        HashMap newlyAddedRules = new HashMap();
        List<AppRuleBean> appRuleBeans = new ArrayList<>();
        try {
            Long customerID = SMPCtrlRequestUtil.getCustomerIdFromReq(requestContext);
            Long userID = SMPCtrlRequestUtil.getUserIdFromReq(requestContext);
            Long loginID = SMPCtrlRequestUtil.getLoginIdFromReq(requestContext);
            appGroupBean.setAppGroupCategory(0);
            // Group type 6 is the child process group
            appGroupBean.setAppGroupType(6);
            appGroupBean.setAppGroupName("Default_Child_Process_Group");
            appGroupBean.setPlatformID(1);
            appGroupBean.setCustomerID(customerID);
            AppCtrlDBUtil appCtrlDBUtil = new AppCtrlDBUtil();
            // Unlike the privilege lookup, only group type 6 is searched here.
            Integer[] groupTypes = {6};
            Properties appGroupProps = appCtrlDBUtil.getAppGroupProps(customerID, null, Arrays.asList(groupTypes), 0);
            AppGroupDBUtil appGroupDBUtil = new AppGroupDBUtil();
            if (appGroupProps == null) {
                appGroupDBUtil.validateBeanForChildProcessAppGroup(appGroupBean, 1);
                appGroupBean = new AppGroupService().addApplicationGroupDetails(appGroupBean, customerID,userID);
                appRuleBeans = appGroupBean.getApplicationRules();
            }
            else{
                appGroupDBUtil.validateBeanForChildProcessAppGroup(appGroupBean,2);
                // The stored ID is read as text and parsed. A non-numeric value throws
                // NumberFormatException, which the generic catch turns into INTERNAL_ERROR.
                Long appGroupID = Long.parseLong(appGroupProps.get("APP_GROUP_ID").toString());
                appRuleBeans = new AppGroupService().updateApplicationGroupDetails(appGroupBean, customerID, loginID, userID, appGroupID);
            }
        }
        catch (DCAPIException dcEx) {
            apiLogger.log(Level.SEVERE,"AppCtrlAdvService : addUpdateChildProcessAppGroup :: DCAPIException while validating bean for child process app group",dcEx);
            throw dcEx;
        }
        catch (Exception ex) {
            apiLogger.logp(Level.INFO, AppCtrlAdvController.class.getName(), "addUpdateChildProcessAppGroup", "Exception Occurred While add or update Child process app group");
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Error Occurred while add or update Child process app group");
        }
        // A null or empty list is replaced by an empty one, so "applicationRules" is always
        // present in the response.
        if(appRuleBeans!=null && !appRuleBeans.isEmpty()) {
            newlyAddedRules.put("applicationRules", appRuleBeans);
        }
        else {
            newlyAddedRules.put("applicationRules", new ArrayList<AppRuleBean>());
        }
        return newlyAddedRules;
    }
    /**
     * Returns the privilege group bean built by the service for the request's customer. An API
     * exception is logged and rethrown; other exceptions are not caught here.
     */
    @GET
    @Path("/privilegeAppGroup")
    @CustomerSegmented(requireCustomerID = true)
    @Produces(value = {"application/getPrivilegeAppGroup.v1+json"})
    public AppGroupBean getPrivilegeAppGroup(@Context ContainerRequestContext requestContext) throws DCAPIException {
        Long customerID = SMPCtrlRequestUtil.getCustomerIdFromReq(requestContext);
        AppGroupBean appGroupBean;
        try {
            appGroupBean = new AppCtrlAdvService().getPrivilegeAppGroupBean(customerID);
        }
        catch (DCAPIException dcEx){
            apiLogger.log(Level.SEVERE, "AppCtrlAdvService : getPrivilegeAppGroup :: DCAPIException while fetching  Privilege app group",dcEx);
            throw dcEx;
        }
        return appGroupBean;
    }
    /**
     * Delegates straight to the service with no logging or exception translation.
     */
    @GET
    @Path("/childProcessGroup")
    @CustomerSegmented(requireCustomerID = true)
    @Produces(value = {"application/childProcessGroup.v1+json"})
    public AppGroupBean getChildProcessGroup(@Context ContainerRequestContext requestContext) {
        Long customerID = SMPCtrlRequestUtil.getCustomerIdFromReq(requestContext);
       return new AppCtrlAdvService().getChildProcessAppGroupBean(customerID);
    }

    /**
     * Lists rules for the rule type given in the path, with the platform fixed at 1. Missing query
     * parameters arrive as null and are passed through unchanged, so defaults for paging and
     * filtering are left to the service.
     */
    @GET
    @Path("/childProcessTypes/{appRuleTypeID}")
    @CustomerSegmented(requireCustomerID = true)
    @ValidCGUser(checkCustomerRel = true,paramType = "query", moduleName = "APP_CTRL")
    @AllRolesMatched({@RolesAllowed({"AppCtrl_Admin","All_Managed_Computer"})})
    @Produces(value = {"application/getParentProcessGroup.v1+json","application/json"})
    public AppRuleListBean getParentProcessGroup(@PathParam("appRuleTypeID") Integer appRuleTypeID,
                                                 @QueryParam("customGroupID") Long customGroupID,
                                                 @QueryParam("searchStr") String searchStr,
                                                 @QueryParam("startIndex") Integer startIndex,
                                                 @QueryParam("limit") Integer limit,
                                                 @QueryParam("exeWithoutProd") Boolean exeWithoutProd,
                                                 @Context ContainerRequestContext requestContext) throws DCAPIException {
        Integer platformID = 1;
        Long customerID = SMPCtrlRequestUtil.getCustomerIdFromReq(requestContext);
        return new AppCtrlAdvService().getParentAppRuleList(customerID,appRuleTypeID,customGroupID, platformID,searchStr, startIndex,limit,exeWithoutProd);
    }
    /**
     * Deletes the customer's type 6 group, using the same trailing 0 as the lookups, and returns
     * {"status": result}. There is no try block, so any exception propagates as thrown.
     */
    @PUT
    @Path("/deleteChildProcess")
    @CustomerSegmented(requireCustomerID = true)
    @AllRolesMatched({@RolesAllowed({"AppCtrl_Admin", "All_Managed_Computer"})})
    @Consumes(value = {"application/deleteChildProcessGroup.v1+json"})
    @Produces(value = {"application/deleteChildProcessGroup.v1+json"})
    public HashMap deleteChildProcessGroup(@Context ContainerRequestContext requestContext) throws DCAPIException {
            HashMap response = new HashMap();
            Long customerID = SMPCtrlRequestUtil.getCustomerIdFromReq(requestContext);
            Long userID = SMPCtrlRequestUtil.getUserIdFromReq(requestContext);
            Long loginID = SMPCtrlRequestUtil.getLoginIdFromReq(requestContext);
            Integer[] childProcessType = {6};
            boolean result = new AppCtrlAdvService().deleteAdvanceAppGroup(customerID,loginID,userID,childProcessType,0);
            response.put("status", result);
            return response;
    }

    /**
     * Passes the isEnabled query value, possibly null, to the service and sends back no body.
     * Access is limited to AppCtrl_Admin through RolesAllowed alone.
     */
    @GET
    @Path("/childonchildstatus")
    @CustomerSegmented(requireCustomerID = true)
    @RolesAllowed({"AppCtrl_Admin"})
    public void childOnChildStatusUpdation(@QueryParam("isEnabled") Boolean isEnabled, @Context HttpServletRequest httpServletRequest, @Context ContainerRequestContext requestContext) {
        Long customerID = SMPCtrlRequestUtil.getCustomerIdFromReq(requestContext);
            new AppCtrlAdvService().changeChildOnChildStatus(isEnabled,customerID);
    }
}
