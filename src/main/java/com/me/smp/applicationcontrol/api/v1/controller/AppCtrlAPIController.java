/*
 * Exposes the application-control REST endpoints under the "appctrl" path: listing, reading,
 * adding, updating and deleting app groups, browsing the rule repository and custom groups, saving
 * custom rules, and reading or clearing per-user message and promo flags. Each handler gets the
 * customer, user or login ID from the request or security context and passes the work to a service
 * or DB utility class. Most handlers turn unexpected failures into a DCAPIException with
 * INTERNAL_ERROR and rethrow a DCAPIException they catch unchanged. The handlers that change app
 * groups run their checks in a fixed order: group accessibility, then bean validation, then
 * whether the caller may operate on the group. The only shared state is the static logger and
 * class-name fields, so handlers do not depend on each other's calls.
 */
package com.me.smp.applicationcontrol.api.v1.controller;

import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.annotations.AllRolesMatched;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.ems.framework.summaryscope.utils.SummaryScopeConstants;
import com.me.smp.applicationcontrol.api.v1.model.AppGroupBean;
import com.me.smp.applicationcontrol.api.v1.model.AppRuleBean;
import com.me.smp.applicationcontrol.api.v1.model.AppRuleListBean;
import com.me.smp.applicationcontrol.api.v1.service.AppConfigDeployService;
import com.me.smp.applicationcontrol.api.v1.service.AppGroupService;
import com.me.smp.applicationcontrol.api.v1.service.AppRepoPopulationService;
import com.me.smp.applicationcontrol.core.util.AppCtrlCGResourceUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlDBUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlLogUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlParamUtil;
import com.me.smp.applicationcontrol.core.util.AppGroupDBUtil;
import com.me.smp.common.restapi.annotations.ValidCGUser;
import com.me.smp.common.util.SMPCtrlRequestUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.json.JSONObject;

/**
 * Stateless resource class: every handler builds fresh service and utility objects per call, so no
 * state carries over between requests apart from the two static logging fields.
 */
@Path("appctrl")
public class AppCtrlAPIController {
    // @PathParam - Used to pass url path param and use it under method parameter
    // @QueryParam - use to pass query parameter to a resource
    // @Context - use to get the context variable
    private static String sourceClass = AppCtrlAPIController.class.getName();
    /**
     * All handlers log through this one named logger; sourceClass above supplies the first
     * placeholder in most of its messages.
     */
    private static Logger apiLogger = Logger.getLogger("ApiLogger");

    //This Api will return all AppGroup/ApplicationRules as List<AppGroupBean>

    @GET
    @Path("/appgroups")
    @CustomerSegmented(requireCustomerID = true)
    @RolesAllowed({"AppCtrl_Read","AppCtrl_Write","AppCtrl_Admin"})
    @Consumes("application/getAllAppGroups.v1+json")
    @Produces("application/getAllAppGroups.v1+json")
    public List<AppGroupBean> getAllAppGroups(@Context ContainerRequestContext requestContext) throws DCAPIException {
        // The customer ID is read before the try block, so a failure while reading it is not
        // turned into the INTERNAL_ERROR thrown below.
        Long customerID = SMPCtrlRequestUtil.getCustomerIdFromReq(requestContext);
        try{
           List<AppGroupBean> appGroupMap = (new AppConfigDeployService()).getAppGroupList(customerID);
            return appGroupMap;
        }
        catch (Exception e){
            // Any failure inside the service call, checked or unchecked, becomes a generic
            // INTERNAL_ERROR for the client.
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,"Exception Occurred While getting AppGroups :: ");
        }
    }

    /**
     * Same flow as getAllAppGroups, but the list is narrowed to one custom group; the ValidCGUser
     * annotation is applied to the customGroupID path parameter before the method runs.
     */
    @GET
    @Path("/appgroups/customgroup/{customGroupID}")
    @CustomerSegmented(requireCustomerID = true)
    @ValidCGUser(checkCustomerRel=true,moduleName = "APP_CTRL")
    @RolesAllowed({"AppCtrl_Read","AppCtrl_Write","AppCtrl_Admin"})
    @Consumes("application/getAppGroupsForCG.v1+json")
    @Produces("application/getAppGroupsForCG.v1+json")
    public List<AppGroupBean> getAppGroupsForCG(@PathParam("customGroupID") Long customGroupID, @Context ContainerRequestContext requestContext) throws DCAPIException {
        Long customerID = SMPCtrlRequestUtil.getCustomerIdFromReq(requestContext);
        try{
            // Uses the two-argument overload of getAppGroupList, so the custom group ID is passed
            // through with the customer ID.
            List<AppGroupBean> appGroupMap = (new AppConfigDeployService()).getAppGroupList(customerID,customGroupID);
            return appGroupMap;
        }
        catch (Exception e){
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,"Exception Occurred While getting AppGroups :: ");
        }
    }

    /**
     * This api is get the details of a app group
     * @param appGroupID
     * @param requestContext
     * @param isSummary
     * @return AppGroupBean
     * @throws DCAPIException
     */
    @GET
    @Path("/appgroups/{appGroupID}")
    @CustomerSegmented(requireCustomerID = true)
    @RolesAllowed({"AppCtrl_Read","AppCtrl_Write","AppCtrl_Admin"})
    @Produces("application/getAppGroupRules.v1+json")
    public AppGroupBean getAppGroupRules(@PathParam("appGroupID") Long appGroupID, @Context ContainerRequestContext requestContext, @QueryParam("isSummary") Boolean isSummary, @Context HttpServletRequest httpServletRequest) throws DCAPIException {
        String sourceMethod = "getAppGroupRules";
        // A bean holding only the group ID is built so the validator has something to check; it is
        // replaced by the service result further down.
        AppGroupBean appGroupBean = new AppGroupBean();
        try{
            Long customerID = SMPCtrlRequestUtil.getCustomerIdFromReq(requestContext);
            // The group ID has to be on the bean before validateBeanForPrimaryAppGroup runs,
            // because that bean is what gets validated.
            appGroupBean.setGroupID(appGroupID);
            //To check whether app group is accessible by current restricted user
            new AppGroupService().isAppGrpAccessible(customerID, appGroupID);

            // validate bean
            new AppGroupDBUtil().validateBeanForPrimaryAppGroup(appGroupBean, 4,customerID);
            apiLogger.log(Level.INFO, "{0}:{1}::Going to fetch the details of a application group::{2}", new Object[]{sourceClass, sourceMethod, appGroupID});
            // isSummary comes straight from the query string and may be null when the parameter is
            // omitted; it is passed on unchanged.
            appGroupBean = new AppGroupService().getAppGroupBean(customerID, appGroupID, isSummary);
            // The customer ID is stamped on the returned bean after the fetch, so the response
            // always carries the caller's customer.
            appGroupBean.setCustomerID(customerID);

        } catch (DCAPIException dcEx) {
            AppCtrlLogUtil.addLog(apiLogger, Level.SEVERE, "{0}:{1} ::DCAPIException while validating bean for primary app group", new Object[]{sourceClass, sourceMethod}, dcEx);
            // Rethrown unchanged so a validation or access error keeps its own status and code;
            // only other exceptions become INTERNAL_ERROR below.
            throw dcEx;
        } catch (Exception ex) {
            AppCtrlLogUtil.addLog(apiLogger, Level.SEVERE, "{0}:{1}::Exception while fetching the details of an application group", new Object[]{sourceClass, sourceMethod}, ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception while fetching the details of an application group::");
        }
        return appGroupBean;
    }

    @PUT
    @Path("/appgroups/{appGroupID}")
    @CustomerSegmented(requireCustomerID = true)
    @RolesAllowed({"AppCtrl_Admin","AppCtrl_Write"})
    @Consumes("application/updateAppGroupRules.v1+json")
    @Produces("application/updateAppGroupRules.v1+json")
    public HashMap updateAppGroupRules(AppGroupBean appGroupBean, @PathParam("appGroupID") Long appGroupID, @QueryParam("isUpdate") Boolean isUpdate, @Context ContainerRequestContext requestContext) throws DCAPIException {

        String sourceMethod = "updateAppGroupRules";
        HashMap responseJSON = new HashMap();
        try {
            Long customerID = SMPCtrlRequestUtil.getCustomerIdFromReq(requestContext);
            // The group ID in the body must equal the one in the path, or the request is refused
            // with 403. For example, path 5 with a body groupID of 7 fails here before any
            // database work. This stops a body from updating a different group than the URL names.
            if (!appGroupID.equals(appGroupBean.getGroupID())) {
                apiLogger.log(Level.WARNING,"{0} :: {1} :: Path {2} != Bean {3}",new Object[]{sourceClass,sourceMethod,appGroupID,appGroupBean.getGroupID()});
                throw new DCAPIException(Response.Status.FORBIDDEN, 403L, "Selected App Group is not accessible");
            }
            //To check whether app group is accessible by current restricted user
            new AppGroupService().isAppGrpAccessible(customerID, appGroupID);
            // The stored group properties are loaded once and reused: first to validate the bean,
            // then to fill in the name, category and type.
            Properties appGroupProps = (new AppCtrlDBUtil()).getAppGroupProps(customerID, appGroupID, null, null);
            AppGroupDBUtil appGroupDBUtil = new AppGroupDBUtil();
            // This overload validates against the stored properties instead of a customer ID,
            // unlike the add, read and delete handlers.
            appGroupDBUtil.validateBeanForPrimaryAppGroup(appGroupBean, 2, appGroupProps);
            Long userID = SMPCtrlRequestUtil.getUserIdFromReq(requestContext);
            Long loginID = SMPCtrlRequestUtil.getLoginIdFromReq(requestContext);
            // A separate permission check that runs after validation and uses both user ID and
            // login ID; a false result ends the request with 403.
            boolean isAGoperationsAllowed = appGroupDBUtil.isAppgroupOperationsAllowed(appGroupID, userID, loginID, customerID);
            if(!isAGoperationsAllowed){
                throw new DCAPIException(Response.Status.FORBIDDEN, 403L, "You don't have access to perform the action");
            }
            // If the request gives no valid name, the stored GROUP_NAME is used, which may itself
            // be null.
            String appGroupName = (appGroupProps.get("GROUP_NAME") != null) ? appGroupProps.get("GROUP_NAME").toString() : null;
            // GROUP_CATEGORY and GROUP_TYPE must be present in the stored properties; a missing
            // one makes toString() throw a NullPointerException.
            Integer appGroupCategory = Integer.valueOf(appGroupProps.get("GROUP_CATEGORY").toString());
            Integer appGroupType = Integer.valueOf(appGroupProps.get("GROUP_TYPE").toString());
            if (!SyMUtil.isStringValid(appGroupBean.getAppGroupName())) {
                appGroupBean.setAppGroupName(appGroupName);
            }
            // Category and type always take the stored values, whatever the client sent, so an
            // update cannot change them.
            appGroupBean.setAppGroupCategory(appGroupCategory);
            appGroupBean.setAppGroupType(appGroupType);
            List<AppRuleBean> appRuleBeans = new AppGroupService().updateApplicationGroupDetails(appGroupBean, customerID, loginID, userID, appGroupID);
            // Status is true when the service returns at least one rule bean and false for an
            // empty list.
            responseJSON.put("status", !appRuleBeans.isEmpty());
            return responseJSON;
        } catch (DCAPIException dcEx) {
            AppCtrlLogUtil.addLog(apiLogger, Level.SEVERE, "{0}:{1}::DCAPIException while validating bean for primary app group", new Object[]{sourceClass, sourceMethod}, dcEx);
            throw dcEx;
        }

    }



    @POST
    @Path("/appgroups")
    @CustomerSegmented(requireCustomerID = true)
    @RolesAllowed({"AppCtrl_Admin","AppCtrl_Write"})
    @Consumes("application/addAppGroupRules.v1+json")
    @Produces("application/addAppGroupRules.v1+json")
    public HashMap addAppGroupRules(AppGroupBean appGroupBean, @Context ContainerRequestContext requestContext, @Context HttpServletRequest httpServletRequest ) throws DCAPIException {

        String sourceMethod = "addAppGroupRules";
        try {
            HashMap responseJSON = new HashMap();
            Long customerID = SMPCtrlRequestUtil.getCustomerIdFromReq(requestContext);
            // The category is forced to 0 before validation, so any category in the request body
            // is ignored when adding a group.
            appGroupBean.setAppGroupCategory(0);
            new AppGroupDBUtil().validateBeanForPrimaryAppGroup(appGroupBean, 1, customerID);

            Long userID = SMPCtrlRequestUtil.getUserIdFromReq(requestContext);
            // The service returns the saved bean, and its group ID is sent back as "appGrpId" so
            // the client can refer to the new group.
            appGroupBean = new AppGroupService().addApplicationGroupDetails(appGroupBean, customerID, userID);
            responseJSON.put("appGrpId", appGroupBean.getGroupID());
            return responseJSON;
        } catch (DCAPIException dcEx) {
            AppCtrlLogUtil.addLog(apiLogger, Level.SEVERE, "{0}:{1}::DCAPIException while validating bean for primary app group", new Object[]{sourceClass, sourceMethod}, dcEx);
            throw dcEx;
        }
    }

    @PUT
    @Path("/appgroups/delete/{appGroupID}")
    @CustomerSegmented(requireCustomerID = true)
    @RolesAllowed({"AppCtrl_Admin", "AppCtrl_Write"})
    @Consumes("application/deleteAppGroup.v1+json")
    @Produces("application/deleteAppGroup.v1+json")
    public HashMap deleteAppGroup(@PathParam("appGroupID") Long appGroupID,@Context ContainerRequestContext requestContext) throws DCAPIException {
        String sourceMethod = "deleteAppGroup";
        HashMap responseJSON = new HashMap();
        // Stays false unless the delete service call completes and returns true.
        boolean result = false;
        try{
            Long customerID = SMPCtrlRequestUtil.getCustomerIdFromReq(requestContext);
            //To check whether app group is accessible by current restricted user
            new AppGroupService().isAppGrpAccessible(customerID, appGroupID);
            // A bean carrying only the group ID exists just for the validation step below; the
            // delete itself uses the ID list.
            AppGroupBean appGroupBean = new AppGroupBean();
            appGroupBean.setGroupID(appGroupID);

            Long userID = SMPCtrlRequestUtil.getUserIdFromReq(requestContext);
            Long loginID =  SMPCtrlRequestUtil.getLoginIdFromReq(requestContext);
            AppGroupDBUtil appGroupDBUtil = new AppGroupDBUtil();
            boolean isAGoperationsAllowed = appGroupDBUtil.isAppgroupOperationsAllowed(appGroupID, userID, loginID, customerID);
            if(!isAGoperationsAllowed){
                throw new DCAPIException(Response.Status.FORBIDDEN, 403L, "You don't have access to perform the action");
            }
            // Unlike the update handler, deletion checks operation permission before validating
            // the bean.
            appGroupDBUtil.validateBeanForPrimaryAppGroup(appGroupBean, 3, customerID);

            apiLogger.log(Level.INFO,"{0}:{1}::Going to delete the application group::{2}",new Object[]{sourceClass,sourceMethod,appGroupID});

            // The delete service takes a list of IDs, so the single path ID is wrapped in a
            // one-element list.
            List<Long> appGroupIds = new ArrayList<>();
            appGroupIds.add(appGroupID);
            result = new AppGroupService().deleteAppGroup(appGroupIds,customerID,userID);
        }
        catch (DCAPIException dcEx) {
            AppCtrlLogUtil.addLog(apiLogger, Level.SEVERE, "{0}:{1}::DCAPIException while validating bean for primary app group", new Object[]{sourceClass, sourceMethod}, dcEx);
            throw dcEx;
        }
        catch (Exception ex) {
            apiLogger.log(Level.INFO,"{0}:{1}::Exception Occurred While Getting Login Name",new Object[]{sourceClass,sourceMethod});
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,"Error Occurred while Deleting Application Group");
        }
        // Reached only when no exception was thrown; the boolean is returned under "status".
        responseJSON.put("status",result);
        return responseJSON;
    }


    /**
     * The ValidCGUser annotation with paramType "query" applies the custom-group check to the
     * customGroupID query parameter rather than a path parameter.
     */
    @GET
    @Path("/appruletypes/{appRuleTypeID}")
    @CustomerSegmented(requireCustomerID = true)
    @ValidCGUser(checkCustomerRel=true,paramType = "query",moduleName = "APP_CTRL")
    @RolesAllowed({"AppCtrl_Read","AppCtrl_Write","AppCtrl_Admin"})
    @Produces({"application/rulerepository.v1+json","application/json"})
    public AppRuleListBean getRuleRepository(@PathParam("appRuleTypeID") Integer appRuleTypeID,
                               @QueryParam("platformID") Integer platformID,
                               @QueryParam("customGroupID") Long customGroupID,
                               @QueryParam("cgCategory") Integer cgCategory,
                               @QueryParam("technicianID") Long technicianID,
                               @QueryParam("isAssociated") Boolean isAssociated,
                               @QueryParam("isVerified") Boolean isVerified,
                               @QueryParam("isElevated") Boolean isElevated,
                               @QueryParam("exeWithoutProd") Boolean exeWithoutProd,
                               @QueryParam("searchStr") String searchStr,
                               @QueryParam("startIndex") Integer startIndex,
                               @QueryParam("limit") Integer limit,
                               @Context ContainerRequestContext requestContext) throws DCAPIException {

        String sourceMethod = "getRuleRepository";
        apiLogger.log(Level.INFO, "{0}:{1}::Going to fetch all the details of the app Rule Type::{2}", new Object[]{sourceClass, sourceMethod, appRuleTypeID});
        try{
            // Three property sets go to the service: scope (custom group or technician), search
            // (text and paging) and filters (flags and platform).
            Properties scopeProps = new Properties();
            Properties searchProps = new Properties();
            Properties filterProps = new Properties();
            Long customerID = SMPCtrlRequestUtil.getCustomerIdFromReq(requestContext);
            // When customGroupID is given, cgCategory is also stored. Properties is a Hashtable,
            // which rejects null values, so omitting cgCategory here throws and ends in
            // INTERNAL_ERROR.
            if(customGroupID != null) {
                scopeProps.put("summaryScopeValueTypeID", customGroupID);
                scopeProps.put("cgCategory", cgCategory);
                // The custom group and category are checked against the customer before the scope
                // type is recorded.
                new AppConfigDeployService().isCgCategoryValid(customGroupID, cgCategory, customerID);
                scopeProps.put("summaryScopeTypeID", SummaryScopeConstants.CUSTOM_GROUP);
            }
            // When both customGroupID and technicianID are sent, these puts overwrite the value ID
            // and scope type, so the technician scope wins. For example, customGroupID 10 with
            // technicianID 20 leaves summaryScopeValueTypeID 20 with the TECHNICIAN type, while
            // cgCategory stays in the set.
            if(technicianID != null) {
                scopeProps.put("summaryScopeValueTypeID", technicianID);
                scopeProps.put("summaryScopeTypeID", SummaryScopeConstants.TECHNICIAN);
            }
            if (searchStr != null) {
                searchProps.put("searchStr", searchStr);
            }
            // startIndex and limit are put without a null check, and Hashtable rejects null
            // values, so both query parameters must be supplied or the request ends in
            // INTERNAL_ERROR.
            searchProps.put("startIndex",startIndex);
            searchProps.put("limit",limit);
            // Each filter flag is added only when sent, so the service can tell "not filtered"
            // apart from an explicit false.
            if(isAssociated != null){
                filterProps.put("isAssociated", isAssociated);
            }
            if(isVerified != null){
                filterProps.put("isVerified", isVerified);
            }
            if(isElevated != null){
                filterProps.put("isElevated", isElevated);
            }
            if(exeWithoutProd != null){
                filterProps.put("exeWithoutProd", exeWithoutProd);
            }
            if(platformID != null){
                filterProps.put("platformID", platformID);
            } else {
                // With no platformID the filter falls back to 1, so the platform filter is always
                // present.
                filterProps.put("platformID", 1);
            }

            AppRuleListBean appRuleListBean = new AppGroupService().getApplicationRepositoryRuleTypeList(customerID, appRuleTypeID, scopeProps, searchProps, filterProps);
            return appRuleListBean;
        }
        catch (Exception ex){
            AppCtrlLogUtil.addLog(apiLogger, Level.SEVERE, "{0} :: {1} :: Exception while fetching the rule details of app rule Type:: {2} ", new Object[]{sourceClass, sourceMethod, appRuleTypeID}, ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception while fetching the rule details::");
        }
    }

    @GET
    @Path("/customgroups")
    @CustomerSegmented(requireCustomerID = true)
    @RolesAllowed({"AppCtrl_Read","AppCtrl_Write","AppCtrl_Admin"})
    @Produces("application/getCustomGroups.v1+json")
    public List getCustomGroups(@QueryParam("searchStr") String searchString,
                                                @QueryParam("startIndex") Integer startIndex,
                                                @QueryParam("limit") Integer limit,
                                                @QueryParam("exACG") Boolean isNeglectAssociatedGroups,
                                                @QueryParam("exDCG") Boolean isNeglectDynamicCG) throws DCAPIException {

        String sourceMethod = "getCustomGroups";
        SyMLogger.info(apiLogger, sourceClass, sourceMethod, "Fetch the Custom groups");
        try {
            // Unlike most handlers, the customer ID comes from CustomerInfoUtil and the login ID
            // from the auth API, not from the request context.
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            Long techId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            // Missing paging and exclusion parameters get defaults: limit and startIndex become 0,
            // and both exclusion flags become false.
            if (limit == null) {
                limit = 0;
            }
            if (startIndex == null) {
                startIndex = 0;
            }
            if (isNeglectAssociatedGroups == null) {
                isNeglectAssociatedGroups = false;
            }
            if (isNeglectDynamicCG == null) {
                isNeglectDynamicCG = false;
            }
            // The login ID is passed as the technician, so the list is scoped to the calling user.
            List listCG = (new AppCtrlCGResourceUtil()).getCustomGroupForUser(searchString,techId, startIndex, limit, isNeglectAssociatedGroups, isNeglectDynamicCG, customerID);
            return listCG;
        }
        catch(Exception ex){
            SyMLogger.error(apiLogger, sourceClass, sourceMethod, "Exception while forming response", ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,"Exception while fetching custom groups");
        }
    }

    @POST
    @Path("/customrule")
    @CustomerSegmented(requireCustomerID = true)
    @RolesAllowed({"AppCtrl_Admin","AppCtrl_Write"})
    @Produces("application/customrules.v1+json")
    public AppRuleBean addOrUpdateCustomRule(@Context ContainerRequestContext requestContext, String ruleDataStr) throws Exception {
        // Starts as null and stays null only if the null check below fails.
        AppRuleBean appRuleBean = null;
        Long customerID = SMPCtrlRequestUtil.getCustomerIdFromReq(requestContext);
        Long techId = SMPCtrlRequestUtil.getUserIdFromReq(requestContext);
        // A body that is not valid JSON makes this constructor throw JSONException. There is no
        // try block, so it leaves the method unwrapped, along with any other exception here.
        JSONObject ruleData = new JSONObject(ruleDataStr);
        // A JSONObject built by its constructor is never null, so this branch runs whenever
        // parsing succeeds.
        if (ruleData != null) {
            appRuleBean = new AppRepoPopulationService().addOrUpdateRuleData(customerID, techId, ruleData);
            // appRuleType is read only after addOrUpdateRuleData has run, so a body without that
            // key throws JSONException after the service call is already done.
            appRuleBean.setAppRuleType(ruleData.getInt("appRuleType"));
        }
        return appRuleBean;
    }

    @GET
    @Path("/allwhitelistapplication")
    @CustomerSegmented(requireCustomerID = true)
    @AllRolesMatched({
            // The RolesAllowed set sits inside AllRolesMatched, which names both AppCtrl_Admin and
            // All_Managed_Computer.
            @RolesAllowed({"AppCtrl_Admin",
                    "All_Managed_Computer"})
    })
    @Produces({"application/appruletypelist.v1+json","application/json"})
    public AppGroupBean getAllWhiteListedApplication(@Context ContainerRequestContext requestContext,
                                                     @QueryParam("searchStr") String searchStr,
                                                     @QueryParam("limit") Integer limit,
                                                     @QueryParam("ruleType") Integer appRuleType,
                                                     @QueryParam("startIndex") Integer index) throws DCAPIException {

        String sourceMethod = "getAllWhiteListedApplication";
        apiLogger.log(Level.INFO, "{0}:{1}::Going to fetch all the whitelisted rules from DB", new Object[]{sourceClass, sourceMethod});
        // An empty bean is returned as-is when no ruleType is given.
        AppGroupBean appGroupBean = new AppGroupBean();
        try{
            // The returned login ID is not used; only the call itself, and any exception it
            // throws, affect this handler.
            SMPCtrlRequestUtil.getLoginIdFromReq(requestContext);
            if(appRuleType != null) {
                Properties requestProps = new Properties();
                // Results are always asked for in ascending order; only the search string is
                // optional.
                requestProps.put("isAscending", true);
                requestProps.put("appRuleType", appRuleType);
                if(SyMUtil.isStringValid(searchStr)) {
                    requestProps.put("searchStr", searchStr);
                }
                // limit and startIndex go into a Properties (Hashtable) without null checks, so
                // leaving either out throws and ends in INTERNAL_ERROR when ruleType is present.
                requestProps.put("limit", limit);
                requestProps.put("startIndex", index);
                Long customerID = SMPCtrlRequestUtil.getCustomerIdFromReq(requestContext);
                appGroupBean = new AppGroupService().getAllWhiteListedApplicationForPrivilege(customerID, requestProps);
            }
        }
        catch(Exception ex){
            AppCtrlLogUtil.addLog(apiLogger, Level.SEVERE, "{0}:{1} ::Exception while fetching the app rule type list", new Object[]{sourceClass, sourceMethod}, ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception while fetching the rule details of app rule type list::");
        }

        return  appGroupBean;
    }

    @GET
    @Path("/getAppDetails")
    @CustomerSegmented(requireCustomerID = true)
    @RolesAllowed({"AppCtrl_Read","AppCtrl_Write","AppCtrl_Admin"})
    @Produces({"application/getAppRuleDetails.v1+json","application/json"})
    public AppRuleBean getAppRuleDetails(@Context ContainerRequestContext requestContext,
                                            @QueryParam("ruleType") Integer ruleType,
                                            @QueryParam("ruleID") Long ruleID,
                                            @QueryParam("customGroupID") Long customGroupID,
                                            @QueryParam("cgCategory") Integer cgCategory,
                                            @QueryParam("startIndex") Integer start,
                                            @QueryParam("limit") Integer limit,
                                            @QueryParam("isVerified") Integer isVerified) throws Exception {
        String sourceMethod = "getAppRuleDetails";
        apiLogger.log(Level.INFO, "{0}:{1}::Going to fetch app details for the given rule type from DB", new Object[]{sourceClass, sourceMethod});
        // This handler has no try block, so any exception from validation or the service,
        // including DCAPIException, leaves the method unwrapped.
        Long customerID = SMPCtrlRequestUtil.getCustomerIdFromReq(requestContext);
        if (customGroupID != null) {
            // The category check runs only when a custom group is named; without one, cgCategory
            // is passed to the service unchecked.
            new AppConfigDeployService().isCgCategoryValid(customGroupID, cgCategory, customerID);
        }
        AppRuleBean appRuleBean = (new AppGroupService()).getApplicationRepositoryDetails(customerID, ruleType, ruleID, customGroupID, cgCategory, start, limit, isVerified);
        return appRuleBean;
    }

    @GET
    @Path("appGrpNameChangeMsg")
    @CustomerSegmented(requireCustomerID = true)
    @Produces("application/appGrpNameChangeMsgStatus.v1+json")
    public Map getAppGrpNameChangeMsgStatus(@Context SecurityContext securityContext) throws DCAPIException {
        // The principal is cast to DCUser, so this handler expects the security context to carry
        // that type.
        DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        Long userID = dcUser.getUserID();
        Map msgStatus = new HashMap();
        boolean status;
        try{
            // Boolean.parseBoolean returns false for null or any text other than "true" in any
            // case, so a missing parameter counts as false.
            boolean isUEMRebrandMsgNeed = Boolean.parseBoolean(SyMUtil.getSyMParameter("isAppGrpNameChangeMsgNeed"));
            // Shown only when the system flag is on and this user's "shown" flag is not true. For
            // example, system "true" and user flag null gives true; system "true" and user "true"
            // gives false; system null always gives false.
            status = (isUEMRebrandMsgNeed && !Boolean.parseBoolean(SyMUtil.getUserParameter(userID, "isAppGrpNameChangeMsgShowed")));
        }
        catch (Exception e){
            apiLogger.log(Level.WARNING, "Exception occurred while get the AppGroup Name Change Message status", e);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,"Exception occurred while getting AppGroup name change status");
        }
        msgStatus.put("showAppGrpNameChangeMsg",status);
        return msgStatus;
    }

    @PUT
    @Path("appGrpNameChangeMsg")
    @CustomerSegmented(requireCustomerID = true)
    @Produces("application/appGrpNameChangeMsgStatus.v1+json")
    public Map closeAppGrpNameChangeMsg(@Context SecurityContext securityContext) throws DCAPIException, SyMException {
        DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        Long userID = dcUser.getUserID();
        Map msgCloseStatus = new HashMap();
        // Sets the per-user flag that getAppGrpNameChangeMsgStatus reads, so after this call that
        // GET returns false for the user.
        SyMUtil.updateUserParameter(userID,"isAppGrpNameChangeMsgShowed",String.valueOf(true));
        // The response is always true when the update does not throw; a SyMException from the
        // update goes straight to the caller.
        msgCloseStatus.put("appGrpNameChangeMsgStatus",true);
        return msgCloseStatus;
    }

    @GET
    @Path("isModuleRenderable")
    @Produces("application/isModuleRenderable.v1+json")
    public Map isModuleRenderable(@Context SecurityContext securityContext,@QueryParam("taskID") Integer taskID) throws DCAPIException {
        Boolean isRenderable = true;
        Map response = new HashMap();
        // Only taskID 1 is checked; any other value, or none, returns true without reading the
        // database.
        if (taskID != null && taskID == 1) {
            String isMigrationCompleted = AppCtrlParamUtil.getAppCtrlParameterFromDB("isAppCtrlMigrationCompleted");
            // Renderable unless the stored value equals "false", ignoring case. For example, null
            // gives true, "FALSE" gives false, and "no" gives true.
            isRenderable = isMigrationCompleted == null || !isMigrationCompleted.equalsIgnoreCase(String.valueOf(false));
        }
        response.put("isModuleRenderable", isRenderable);
        return response;
    }

    @POST
    @Path("/macpromo")
    @Produces({"application/json", "text/plain"})
    public Boolean updateMacPromo(@Context SecurityContext securityContext) throws DCAPIException {
        String sourceMethod = "updateMacPromo";
        boolean value = false;
        try {
            DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
            Long userId = dcUser.getUserID();
            // Always stores FALSE for the calling user; the response is whatever boolean the
            // utility returns for that write.
            value = new AppCtrlParamUtil().addOrUpdateMacPromoStatus(userId,Boolean.FALSE);
        } catch (Exception exp) {
            apiLogger.logp(Level.SEVERE, sourceClass, sourceMethod, "Exception while forming response", exp);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal Server Error!");
        }
        return value;
    }

    @GET
    @Path("/macpromo")
    @Produces({"application/json", "text/plain"})
    public Boolean getMacPromo(@Context SecurityContext securityContext) throws DCAPIException {
        String sourceMethod = "getMacPromo";
        boolean status = false;
        try {
            DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
            Long userId = dcUser.getUserID();

            // getAppCtrlParameterFromDB returns a String (see isModuleRenderable); here it is held
            // as an Object and turned into text before parsing.
            Object acpMacPromo = AppCtrlParamUtil.getAppCtrlParameterFromDB("ACP_MAC_PROMO");
            // A missing ACP_MAC_PROMO parameter counts as false, and the per-user lookup is
            // skipped.
            boolean acpMacPromoApplicable = acpMacPromo != null ? Boolean.parseBoolean(acpMacPromo.toString()) : false;
            if(acpMacPromoApplicable) {
                // When the global parameter is true, the per-user status decides the result;
                // otherwise status stays false.
                status = new AppCtrlParamUtil().getMacPromoStatus(userId);
            }
        } catch (Exception exp) {
            apiLogger.logp(Level.SEVERE, sourceClass, sourceMethod, "Exception while forming response", exp);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal Server Error!");
        }
        return status;
    }
}
