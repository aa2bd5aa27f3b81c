/*
 * Serves the local-admin discovery and remediation endpoints under "appctrl". It lists local admin
 * users, either all of them or per computer, reads, creates and updates the customer's single
 * discovery-and-remediation record, and deploys remediation to chosen computers. The customer id
 * and user come from the request context through SMPCtrlRequestUtil. The add and deploy handlers
 * first read the stored record through the GET handler and treat a discId of null or -1 as "no
 * record". The add handler turns into an update when a record exists, and the deploy handler
 * creates a type 2 record when none does. After saving, type 1 or any other type decides which
 * policy deploy and cache refresh run.
 */
package com.me.smp.applicationcontrol.api.v1.controller;

import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.admin.CustomGroupDetails;
import com.adventnet.sym.server.admin.CustomGroupFactory;
import com.me.dc.common.api.annotations.AllRolesMatched;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.annotations.ValidResource;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.util.ConfigCollectionUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.smp.applicationcontrol.api.v1.model.DiscoveryAndRemediationBean;
import com.me.smp.applicationcontrol.api.v1.model.LocalAdminUserBean;
import com.me.smp.applicationcontrol.api.v1.service.AppConfigDeployService;
import com.me.smp.applicationcontrol.api.v1.service.DiscoveryAndRemediationService;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.util.DiscoveryAndRemediationDBUtil;
import com.me.smp.applicationcontrol.core.util.DiscoveryAndRemediationPolicyCacheUtil;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import com.me.smp.common.util.SMPCtrlRequestUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import javax.annotation.security.RolesAllowed;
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

@Path("appctrl")
public class DiscoveryRemediationController {
    private static String sourceClass = DiscoveryRemediationController.class.getName();
    private static Logger apiLogger = Logger.getLogger("ApiLogger");
    /**
     * One service object per controller instance, shared by its handlers. The PUT handler also
     * creates a separate one for its existence check.
     */
    DiscoveryAndRemediationService discoveryAndRemediationService = new DiscoveryAndRemediationService();
    
    @GET
    @Path("localadminusers")
    @CustomerSegmented(requireCustomerID = true)
    @AllRolesMatched(@RolesAllowed({"AppCtrl_Admin","All_Managed_Computer"}))
    @Produces("application/localadminusers.v1+json")
    public List getAllLocalAdminUserDetails(@Context ContainerRequestContext requestContext, @QueryParam("searchStr") String searchStr,
            @QueryParam("isForBuildAdmin") Boolean isForBuildAdmin, @QueryParam("startIndex") Integer startIndex, @QueryParam("limit") Integer limit)
            throws DCAPIException {
        String sourceMethod = "getAllLocalAdminUserDetails";
        Long customerId = SMPCtrlRequestUtil.getCustomerIdFromReq(requestContext);
        try {
            // Filter, paging and build-admin flag are passed through unchanged. Each is null when
            // its query parameter is absent.
            List responseList = discoveryAndRemediationService.getAllLocalAdminUsers(searchStr, startIndex, limit,
                    isForBuildAdmin, customerId);
            return responseList;
        } catch (Exception ex) {
            SyMLogger.error(apiLogger, sourceClass, sourceMethod, "Exception while fetching data", ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Unable to fetch discovery and remediation data");
        }
        
    }
    
    @GET
    @Path("localadminusers/{resourceID}")
    @CustomerSegmented(requireCustomerID = true)
    @ValidResource(checkCustomerRel = true, validateType = true)
    @Produces("application/localadminusers.v1+json")
    public List<LocalAdminUserBean> getLocalAdminUserBasedOnResource(@PathParam("resourceID") Long resourceId,@Context ContainerRequestContext requestContext)
            {
        Long customerId = SMPCtrlRequestUtil.getCustomerIdFromReq(requestContext);
        // The ValidResource annotation covers the resource check. There is no try/catch, so
        // service exceptions reach the client unwrapped.
        List<LocalAdminUserBean> localAdminUserBeans = discoveryAndRemediationService.getLocalAdminUserBasedOnResource(resourceId,customerId);
        return localAdminUserBeans;
        
    }
    
    
    @POST
    @Path("discovery/exclusionconf")
    @CustomerSegmented(requireCustomerID = true)
    @RolesAllowed({"All_Managed_Computer"})
    @Consumes("application/localadminusers.v1+json")
    @Produces("application/localadminusers.v1+json")
    public DiscoveryAndRemediationBean addDiscoveryAndRemediationData(DiscoveryAndRemediationBean discoveryAndRemediationBean,@Context ContainerRequestContext requestContext)
            throws Exception {
        String sourceMethod = "addDiscoveryAndRemediationData";
        DCUser dcUser = SMPCtrlRequestUtil.getUser(requestContext);
        Long userID =  SMPCtrlRequestUtil.getUserIdFromReq(requestContext);
        Long customerId = SMPCtrlRequestUtil.getCustomerIdFromReq(requestContext);
        String mimeVersion = ConfigCollectionUtil.getInstance().getMimeVersionFromContentType(requestContext);
     // To check whether user has access to resource
        AppConfigDeployService appConfigDeployService = new AppConfigDeployService();
        // The custom group access check runs before the try, so an exception from it reaches the
        // client as thrown, not as the generic save error.
        appConfigDeployService.isResourceAccessible(dcUser.getLoginID(),discoveryAndRemediationBean.getCustomGroupIds());
        try {
            discoveryAndRemediationBean.setCustomerId(customerId);
            // Calls the GET handler directly with the same request context to load the customer's
            // stored record.
            DiscoveryAndRemediationBean persistedBean = getDiscoveryAndRemediationData(requestContext);
            // Example: a stored discId of 5 copies 5 into the body, runs the PUT handler and
            // returns the stored bean. A null or -1 discId falls through to create a new record.
            if(persistedBean.getDiscId() != null && persistedBean.getDiscId().longValue() != -1){
                discoveryAndRemediationBean.setDiscId(persistedBean.getDiscId());
                // The PUT handler repeats the access checks and compares its path id with the
                // body's discId. The discId copied just above makes those two equal.
                updateDiscoveryAndRemediationData(persistedBean.getDiscId(), discoveryAndRemediationBean, requestContext);
                return persistedBean;
            }
            discoveryAndRemediationService.addOrUpdateDiscoveryAndRemediationData(discoveryAndRemediationBean,userID);
            // A new type 1 record also gets its automatic discovery policy deployed. Other types
            // are only saved.
            if(discoveryAndRemediationBean.getType() == 1){
                discoveryAndRemediationService.deployAutomaticDiscoveryPolicy(discoveryAndRemediationBean,dcUser,mimeVersion,true);                
            }
            DiscoveryAndRemediationPolicyCacheUtil policyCacheUtil = new DiscoveryAndRemediationPolicyCacheUtil();
            // The cache is refreshed with true for a type 1 record and false for any other type.
            policyCacheUtil.addOrUpdateDiscoveryAndRemediationCache(discoveryAndRemediationBean.getType() == 1, customerId);
            return discoveryAndRemediationBean;
        } catch (Exception ex) {
            SyMLogger.error(apiLogger, sourceClass, sourceMethod, "Exception while saving data", ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Unable to save discovery and remediation data");
        }
        
    } 
    
    @PUT
    @Path("discovery/exclusionconf/{discoveryId}")
    @CustomerSegmented(requireCustomerID = true)
    @RolesAllowed({"All_Managed_Computer"})
    @Consumes("application/localadminusers.v1+json")
    @Produces("application/localadminusers.v1+json")
    public DiscoveryAndRemediationBean updateDiscoveryAndRemediationData(@PathParam("discoveryId") Long discoveryId ,DiscoveryAndRemediationBean discoveryAndRemediationBean,@Context ContainerRequestContext requestContext)
            throws DCAPIException {
        String sourceMethod = "addDiscoveryAndRemediationData";
        DCUser dcUser = SMPCtrlRequestUtil.getUser(requestContext);
        Long userID =  SMPCtrlRequestUtil.getUserIdFromReq(requestContext);
        Long customerId = SMPCtrlRequestUtil.getCustomerIdFromReq(requestContext);
        discoveryAndRemediationBean.setCustomerId(customerId);
        String mimeVersion = ConfigCollectionUtil.getInstance().getMimeVersionFromContentType(requestContext);
        
        // The discId in the body must name the record in the path; a missing or other id is
        // refused.
        if(!discoveryId.equals(discoveryAndRemediationBean.getDiscId()) || discoveryId == -1L ){
            // A path id of -1, the value that stands for "no record", is refused even when the
            // body carries -1 too.
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Null UVH key found while on updating discovery and remediation data");
        }
     // To check whether user has access to resource
        AppConfigDeployService appConfigDeployService = new AppConfigDeployService();
        appConfigDeployService.isResourceAccessible(dcUser.getLoginID(),discoveryAndRemediationBean.getCustomGroupIds());
        //Check whether discoveryandremediation exists for the customer
        new DiscoveryAndRemediationService().isDiscoveryAndRemediationAccessible(discoveryAndRemediationBean.getDiscId(), customerId);
        
        // The checks above sit outside the try, so their exceptions skip the generic "Unable to
        // save" wrapping.
        try {
            DiscoveryAndRemediationBean persistedDisAndRemediationBean = getDiscoveryAndRemediationData(requestContext);
            // The stored record's type, not the body's, picks automatic or manual handling. Both
            // branches get the new and the stored bean.
            if(persistedDisAndRemediationBean.getType().equals(1)){
                discoveryAndRemediationService.checkAndUpdateAutomaticDiscAndRemePolicy(discoveryAndRemediationBean, persistedDisAndRemediationBean, userID,dcUser,mimeVersion);
            }
            else {
                discoveryAndRemediationService.checkManualDiscAndRemePolicy(discoveryAndRemediationBean, persistedDisAndRemediationBean, userID, dcUser, mimeVersion);
            }
            DiscoveryAndRemediationPolicyCacheUtil policyCacheUtil = new DiscoveryAndRemediationPolicyCacheUtil();
            // The cache flag follows the body's type. Example: a stored type 1 record updated to
            // type 2 goes through the automatic branch, and the cache is then refreshed with
            // false.
            policyCacheUtil.addOrUpdateDiscoveryAndRemediationCache(discoveryAndRemediationBean.getType() == 1, customerId);
            return discoveryAndRemediationBean;
        } catch (Exception ex) {
            SyMLogger.error(apiLogger, sourceClass, sourceMethod, "Exception while saving data", ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Unable to save discovery and remediation data");
        }
    }
    
    
    @GET
    @Path("discovery/exclusionconf")
    @CustomerSegmented(requireCustomerID = true)
    @Produces("application/discoveryandremediation.v1+json")
    public DiscoveryAndRemediationBean getDiscoveryAndRemediationData
    (@Context ContainerRequestContext requestContext) throws DCAPIException
    {
        // Only a label for the error log.
        String sourceMethod = "getAllLocalAdminUserDetails";
        Long customerId = SMPCtrlRequestUtil.getCustomerIdFromReq(requestContext);
        try {
            // Callers dereference the result and test its discId for null or -1, so "no record"
            // comes back as a bean, not as null.
            DiscoveryAndRemediationBean discoveryAndRemediationBean = discoveryAndRemediationService.getDiscoveryAndRemediationData(customerId);
            return discoveryAndRemediationBean;
        } catch (Exception ex) {
            SyMLogger.error(apiLogger, sourceClass, sourceMethod, "Exception while fetching data", ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Unable to fetch discovery and remediation data");
        }
        
    }
    
    /**
     * Deploys remediation to the given computers and returns no body.
     */
    @POST
    @Path("/deployremediation")
    @CustomerSegmented(requireCustomerID = true)
    @AllRolesMatched(@RolesAllowed({"AppCtrl_Admin","All_Managed_Computer"}))
    @Consumes("application/deployremediation.v1+json")
    public void config(CustomGroupDetails customGroupDetails, @Context ContainerRequestContext requestContext) throws Exception{
        Long customerId = SMPCtrlRequestUtil.getCustomerIdFromReq(requestContext);
        DCUser dcUser = SMPCtrlRequestUtil.getUser(requestContext);
        Long userID =  SMPCtrlRequestUtil.getUserIdFromReq(requestContext);
        String mimeVersion = ConfigCollectionUtil.getInstance().getMimeVersionFromContentType(requestContext);
        SMPPolicyDataProvider smpPolicyDataProvider = new SMPPolicyDataProvider();
        // If the provider does not accept the listed resources as security-managed on a supported
        // platform, the request ends with 401.
        if (!smpPolicyDataProvider.isSecurityManagedResource(Arrays.asList(customGroupDetails.resourceIds), Arrays.asList(AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORM))) {
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "You don't have access to the selected computer/Computer is not managed");
        }
        DiscoveryAndRemediationBean discoveryAndRemediationBean = getDiscoveryAndRemediationData(requestContext);
        // With no stored record, a type 2 record is created for the customer, so there is always a
        // discId before any policy is deployed.
        if (discoveryAndRemediationBean.getDiscId() == null || discoveryAndRemediationBean.getDiscId() == -1) {
            discoveryAndRemediationBean.setCustomerId(customerId);
            discoveryAndRemediationBean.setType(2);
            discoveryAndRemediationService.addOrUpdateDiscoveryAndRemediationData(discoveryAndRemediationBean, userID);
        }

        // Get and Update policy configuration in Policy File
        Long discoveryAndRemediationCgId = CustomGroupFactory.getCGObject().getGroupResourceId("Discovery And Remediation CG", customerId, "MULTIDOMAIN");
        // This lookup runs before the custom group is updated, so it shows which policies were
        // associated before this call. Only the first map is used, which matches the single group
        // id passed.
        List<HashMap<Long,Set<Long>>> cgCollnAndPolicyMap = smpPolicyDataProvider.getPolicyIdAndCollnIdAssociatedToGroup(Arrays.asList(discoveryAndRemediationCgId),"DiscoveryAndRemediation");
        discoveryAndRemediationService.addOrUpdateDiscoveryAndRemediationData(discoveryAndRemediationBean,userID);
        Long customGroupId = discoveryAndRemediationService.addOrUpdateDiscoveryAndRemediationCG(customGroupDetails, customerId);
        // Example: {10: []} leads to a fresh deploy to the group, while {10: [4]} redeploys the
        // already associated policy with the changes.
        if(cgCollnAndPolicyMap.get(0).values().stream().anyMatch(set -> !set.isEmpty())) {
            discoveryAndRemediationService.deployModifiedPolicy(customerId,  discoveryAndRemediationBean, dcUser, mimeVersion, true, cgCollnAndPolicyMap);
        }else{
            discoveryAndRemediationService.deployDiscoveryRemediationPolicy(customGroupId, discoveryAndRemediationBean, dcUser, mimeVersion, false);
        }
        // Every resource status for the customer is reset first, and only then are the selected
        // resources set to 1. In the reverse order, the reset would erase the new statuses.
        new DiscoveryAndRemediationDBUtil().changeResourceStatusToDefault(customerId);
        discoveryAndRemediationService.changeResourceStatus(customerId, customGroupDetails.resourceIds, 1, false);
    }
    }
