/*
 * JAX-RS resource under "appconfig" that creates, updates, reads and deletes application-control
 * policies bound to a custom group, and returns a deployment summary card for a group. Create and
 * update follow the same path: access and category checks, then the policy is saved through
 * AppConfigDeployService, its configuration collection is deployed, metadata is generated for the
 * collection's OS type, target computers are resolved, and for immediate actions the agents are
 * triggered. After that, each targeted resource is marked as waiting for the agent. Failures
 * inside each handler's try block are logged and rethrown as a generic INTERNAL_ERROR
 * DCAPIException.
 */
package com.me.smp.applicationcontrol.api.v1.controller;

import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.response.DCAPIResponse;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.util.ConfigCollectionUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.smp.applicationcontrol.api.v1.model.AppCtrlPolicyBean;
import com.me.smp.applicationcontrol.api.v1.model.SummaryCardBean;
import com.me.smp.applicationcontrol.api.v1.service.AppConfigDeployService;
import com.me.smp.applicationcontrol.api.v1.service.AppGroupService;
import com.me.smp.applicationcontrol.api.v1.service.PolicySettingService;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.filehandling.AppCtrlCollnFileHandling;
import com.me.smp.applicationcontrol.core.util.AppCtrlDBUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlPolicyCollectionUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlPolicyDBUtil;
import com.me.smp.applicationcontrol.core.util.dataprovider.ACPDataProvider;
import com.me.smp.common.api.v1.service.SMPResourceService;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import com.me.smp.common.dataprovider.ResourceDataProvider;
import com.me.smp.common.restapi.annotations.ValidCGUser;
import com.me.smp.common.restapi.annotations.ValidScopeCGUser;
import com.me.smp.common.util.SMPCtrlRequestUtil;
import com.me.smp.common.util.SMPDataProviderUtil;
import com.me.smp.common.util.SMPResourceUtil;
import com.me.smp.common.util.SMPUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("appconfig")
public class AppConfigDeployController 
{
	/**
	 * Logger shared by every handler in this resource; each handler logs its failures at SEVERE
	 * before wrapping them.
	 */
	private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
	/**
	 * Singleton helper, held per controller instance, that addPolicyDetails uses to read the MIME
	 * version from the request's content type.
	 */
	private ConfigCollectionUtil cfgUtil = ConfigCollectionUtil.getInstance();
    /**
     * Prebuilt 401 response carrying the UAC_UNAUTHORIZED code and the authentication message key,
     * created once per controller instance.
     */
    private Response accessDenied = DCAPIResponse.dcErrorResponse(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]);

	/**
	 * Creates a policy for the bean's custom group, deploys it as a new collection and returns the
	 * new policy ID. The access checks run before the try block, so exceptions they throw reach
	 * the caller unchanged. Anything thrown after that point, including DCAPIException, comes back
	 * as INTERNAL_ERROR.
	 */
	@POST
	@Path("deployAppCtrlConfig")
	@CustomerSegmented(requireCustomerID = true)
	@RolesAllowed({"AppCtrl_Admin","AppCtrl_Write"})
	@Consumes("application/deployAppCtrlConfig.v1+json")
	@Produces("application/deployAppCtrlConfig.v1+json")
	public Long addPolicyDetails(AppCtrlPolicyBean policyBean, @Context ContainerRequestContext requestContext) throws DCAPIException 
	{
		// Configuration ID handed unchanged to deployConfiguration for the new collection.
		int configId = 2000;
        Long collectionID=0L;
        int currentOSType=-1;
        String configType = "Computer";
        // Only an action type of exactly 2 makes the deployment immediate; for example, 1 yields
        // FALSE. A null action type throws NullPointerException here, outside the try block.
        Boolean isImmediate=policyBean.getActionType().equals(Integer.valueOf(2))?Boolean.TRUE:Boolean.FALSE;
		Long customerID = SMPCtrlRequestUtil.getCustomerIdFromReq(requestContext);
		DCUser dcUser   = SMPCtrlRequestUtil.getUser(requestContext);
        Long userId     = dcUser.getUserID();
        String mimeVersion = cfgUtil.getMimeVersionFromContentType(requestContext);

       	// Group access, group-category validity and app-group access are all checked for the
       	// customer before anything is written.
       	new SMPResourceService().isCGAccessible(dcUser.getLoginID(), policyBean.getResourceID(), "ApplicationControl", false);
        AppConfigDeployService appConfigDeployService = new AppConfigDeployService();
        AppCtrlPolicyDBUtil appCtrlPolicyDBUtil = new AppCtrlPolicyDBUtil();
		appConfigDeployService.isCgCategoryValid(policyBean.getResourceID(), policyBean.getCgCategory(), customerID);
        new AppGroupService().isAppGrpAccessible(customerID, policyBean.getAppGroupIds());
		try 
		{
            // Policy name, display name and description are derived from the group's resource ID
            // and overwrite whatever values the client sent.
            policyBean.setPolicyName(appCtrlPolicyDBUtil.getDefaultPolicyName(policyBean.getResourceID(),0));
            policyBean.setName(ResourceDataProvider.getGroupName(policyBean.getResourceID()));
            policyBean.setDescription(appCtrlPolicyDBUtil.getDefaultPolicyDescription(policyBean.getResourceID(),0));
            // The service returns the saved bean, and the new policy ID is read from it; later
            // steps use this returned instance.
            policyBean = appConfigDeployService.addAppCtrlPolicy(policyBean, customerID, userId);
            Long policyID= policyBean.getPolicyID();

            // Builds the configuration fields for the "Computer" config type from the saved
            // policy. The cast requires a HashMap, and a ClassCastException here is reported as
            // INTERNAL_ERROR.
            HashMap configFieldsMap = (HashMap) appConfigDeployService.createMapFields(policyBean, configType,true);
            Hashtable collProps = appConfigDeployService.deployConfiguration(configId, isImmediate, configFieldsMap, customerID, dcUser, mimeVersion);
            // The deployed collection's ID comes back in the result table under "collectionId" and
            // must be a Long.
            collectionID = (Long) collProps.get("collectionId");
            // The OS platform found in the new collection selects which metadata
            // generateACMetaData writes.
            currentOSType = new ACPDataProvider().osPlatformCollectionContains(collectionID, true, customerID);
            new AppCtrlCollnFileHandling().generateACMetaData(collectionID, customerID, currentOSType);
            // Listeners are told of the association before the target computers are resolved,
            // unlike in the update path, where they are notified last.
            appConfigDeployService.invokeAppPolicyListener(policyBean,AppCtrlConstants.APP_POLICY_ASSOCIATE, null, customerID);
            
            // When the client sends no resource list, the group's computers on the supported
            // platforms are looked up.
            if(policyBean.getResourceList() == null){
                policyBean.setResourceList(new SMPResourceUtil().getComputersForCG(policyBean.getResourceID(), policyBean.getCgCategory(), Arrays.asList(AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS), customerID));
            }

            if(isImmediate){
                // Secondary lookup, used only if the platform lookup above also produced null.
                if(policyBean.getResourceList() == null){
                    policyBean.setResourceList(new SMPDataProviderUtil().getNonDSResources(policyBean.getResourceID(), policyBean.getCgCategory(), 1, customerID, dcUser.getLoginID()));
                }
                // Copies the list before the scope check; if it is still null, the
                // NullPointerException is reported as INTERNAL_ERROR.
                List<Long> computerList = new ArrayList<>(policyBean.getResourceList());
                // Agents are triggered only when every resource passes the scope check for the
                // supported platforms. Otherwise only a warning is logged, and the status update
                // below still runs.
                if(SMPUtil.isAuthorizedResource(computerList, Arrays.asList(AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS))){
                    // Records each computer against the policy with status 3 and the "waiting for
                    // agent" message key, stamped with the bean's modified time.
                    appCtrlPolicyDBUtil.addOrUpdateResourceAssociatedToPolicy(computerList,policyID,3,policyBean.getModifiedTime(),"smp.appctrl.policystatus.waitingforagent",customerID);
                    // Queues the on-demand apply task in the application-control pool for the
                    // resource list.
                    new SMPUtil().invokeAgentOnDemandRequest("AppCtrlApplyPolicyTask", "appCtrlPool", 552, policyBean.getResourceList());
                }else{
                    appCtrlLogger.log(Level.WARNING, "addPolicyDetails :: resourceList is not in user scope {0}", new Object[]{computerList});
                }
            }
            // Runs for both immediate and scheduled actions, so every policy ends up with a
            // resource status update.
            new AppCtrlDBUtil().invokeResourcePolicyUpdate(policyBean, customerID, 3, policyBean.getModifiedTime(),"smp.appctrl.policystatus.waitingforagent");
            return policyID;
        }
		catch(Exception e) 
		{
            appCtrlLogger.log(Level.SEVERE, "addPolicyDetails :: Exception ", e);
            // The cause is only logged; the client sees a generic message.
            throw new DCAPIException( DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While Creating AppCtrlPolicy :: ", new String[0]);
		}
	}

	/**
	 * Updates an existing policy and redeploys its collection. The path ID must match the body's
	 * policy ID. The method returns the policy ID even when the service reports that nothing
	 * changed.
	 */
	@PUT
	@Path("deployAppCtrlConfig/{policyId}")
	@CustomerSegmented(requireCustomerID = true)
	@RolesAllowed({"AppCtrl_Admin","AppCtrl_Write"})
	@Consumes("application/deployAppCtrlConfig.v1+json")
	@Produces("application/deployAppCtrlConfig.v1+json")
	public Long updatePolicyDetails(@PathParam("policyId") Long policyID, AppCtrlPolicyBean policyBean, @Context ContainerRequestContext requestContext) throws DCAPIException 
	{
        int osType = -1;
		int currentOSType = -1;
        // A null policy ID in the body throws NullPointerException here; a mismatch is rejected
        // with UAC_UNAUTHORIZED rather than a bad-request code.
        if(!policyBean.getPolicyID().equals(policyID)){
            appCtrlLogger.log(Level.INFO, "updatePolicyDetails :: policy bean id {0} and path policy id {1} not equals", new Object[]{policyBean.getPolicyID(),policyID});
            throw new DCAPIException( DCAPIErrorCodes.UAC_UNAUTHORIZED, "Policy ID not matched", new String[0]);    
        }
        Boolean isImmediate= policyBean.getActionType().equals(Integer.valueOf(2))?Boolean.TRUE:Boolean.FALSE;
        // The server sets the modified time before any work is done, and the same value is reused
        // for the resource status records below.
        policyBean.setModifiedTime(SyMUtil.getCurrentTime());
		Long customerID = SMPCtrlRequestUtil.getCustomerIdFromReq(requestContext);
		// The user is taken from the security principal, and the cast requires it to be a DCUser.
		DCUser dcUser   = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        Long userId     = SMPCtrlRequestUtil.getUserIdFromReq(requestContext);
        // The MIME version here is read from the Accept header, whereas creation reads it from the
        // content type.
        String version  = ConfigCollectionUtil.getInstance().getMimeVersionFromAccept(requestContext);
        new SMPResourceService().isCGAccessible(dcUser.getLoginID(), policyBean.getResourceID(), "ApplicationControl", false);
        AppConfigDeployService appConfigDeployService = new AppConfigDeployService();
        appConfigDeployService.isCgCategoryValid(policyBean.getResourceID(), policyBean.getCgCategory(), customerID);
        new AppGroupService().isAppGrpAccessible(customerID, policyBean.getAppGroupIds());
		// An update needs an existing collection for the group; a null ID or an ID below 1 is
		// rejected as BAD_REQUEST.
		Long collectionId = new SMPPolicyDataProvider().getCollectionIDAssociatedToGroup(policyBean.getResourceID(), customerID,"AppGroup");	
		if(collectionId!=null && collectionId >= 1){
            // Runs outside the try block, so its exceptions reach the caller unchanged.
            appConfigDeployService.isPolicyAccessibleByUser(dcUser.getLoginID(), policyID);
            policyBean.setPolicyID(policyID);		
            try {
                ACPDataProvider acpDataProvider = new ACPDataProvider();
                // Records the collection's platform before the update so that a change can be
                // detected after redeployment.
                osType = acpDataProvider.osPlatformCollectionContains(collectionId, true, customerID);

                // When the service reports no change, deployment, metadata, agent triggering and
                // listeners are all skipped.
                Boolean updated = appConfigDeployService.updateAppCtrlPolicy(policyBean, customerID, userId);
                if(updated){
                    appConfigDeployService.deployModifiedConfiguration(customerID, dcUser, version, collectionId, isImmediate);
                    
                    currentOSType = acpDataProvider.osPlatformCollectionContains(collectionId, true, customerID);
                    // If redeployment changed the platform, metadata is generated with type 4; for
                    // example, a change from 1 to 2 passes 4, while 2 before and after passes 2.
                    if(currentOSType != osType){
                        osType = 4;
                    }
                    new AppCtrlCollnFileHandling().generateACMetaData(collectionId, customerID, osType);

                    if(policyBean.getResourceList() == null){
                        policyBean.setResourceList(new SMPResourceUtil().getComputersForCG(policyBean.getResourceID(), policyBean.getCgCategory(), Arrays.asList(AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS), customerID));
                    }
                    if(isImmediate){
                        if(policyBean.getResourceList() == null){
                            policyBean.setResourceList(new SMPDataProviderUtil().getNonDSResources(policyBean.getResourceID(), policyBean.getCgCategory(), 1, customerID, dcUser.getLoginID()));
                        }
                        List<Long> computerList = new ArrayList<>(policyBean.getResourceList());
                        if(SMPUtil.isAuthorizedResource(computerList, Arrays.asList(AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS))){
                            new AppCtrlPolicyDBUtil().addOrUpdateResourceAssociatedToPolicy(computerList,policyID,3,policyBean.getModifiedTime(),"smp.appctrl.policystatus.waitingforagent",customerID);
                            new SMPUtil().invokeAgentOnDemandRequest("AppCtrlApplyPolicyTask", "appCtrlPool", 552, policyBean.getResourceList());
                        }else{
                            appCtrlLogger.log(Level.WARNING, "updatePolicyDetails :: resourceList is not in user scope {0}", new Object[]{computerList});
                        }
                    }
                    new AppCtrlDBUtil().invokeResourcePolicyUpdate(policyBean, customerID, 3, policyBean.getModifiedTime(),"smp.appctrl.policystatus.waitingforagent");
                    // The modify event fires only after the resource statuses have been written.
                    appConfigDeployService.invokeAppPolicyListener(policyBean, AppCtrlConstants.APP_POLICY_MODIFY,null, customerID);
                }
            }
            catch(Exception e) {
                appCtrlLogger.log(Level.SEVERE, "updatePolicyDetails :: Exception ", e);
    			throw new DCAPIException( DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While Updating AppCtrlPolicy :: ", new String[0]);
            }
			
		}else{
			// Reached when no collection is mapped to the group, which means no policy is deployed
			// for it.
			appCtrlLogger.log(Level.WARNING, "{0} : {1} :: Group: {2} not mapped with collection", new Object[]{"AppConfigDeployController", "updatePolicyDetails", policyBean.getResourceID()});
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INCORRECT_REQUEST_DATA, "GroupID has no polices mapped.", new String[0]);
		}  
        // Equals the path ID, because the bean's ID was set from it at the start of the update
        // branch.
        return policyBean.getPolicyID();
	}

	/**
	 * Returns the policy details for a group; the scope annotation checks groupID for the user and
	 * customer before the service is called.
	 */
	@GET
	@Path("getAppGroup/{groupID}")
	@CustomerSegmented(requireCustomerID = true)
	@ValidScopeCGUser(checkCustomerRel = true, paramKey = "groupID", moduleName = "ApplicationControl")
	@RolesAllowed({"AppCtrl_Read","AppCtrl_Write","AppCtrl_Admin"})
	@Consumes("application/getAppGroup.v1+json")
	@Produces("application/getAppGroup.v1+json")
    public AppCtrlPolicyBean getAppGroupAssociatedToCG(@PathParam ("groupID") Long groupID, @Context ContainerRequestContext requestContext) throws DCAPIException 
    {
        AppCtrlPolicyBean appCtrlPolicyBean = null;
            
        try {
			Long customerID = SMPCtrlRequestUtil.getCustomerIdFromReq(requestContext);
			appCtrlPolicyBean= new AppConfigDeployService().getAppPolicyDetails(groupID, customerID);

            return appCtrlPolicyBean;
		} catch (Exception e) {
			appCtrlLogger.log(Level.SEVERE, "getAppGroupAssociatedToCG :: Exception ", e);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,"Exception Occurred While getting AppGroups :: ", new String[0]);
		}
	}
   
    /**
     * Deletes the policy collection bound to a group and returns a map {"status": result}, where
     * result is the outcome reported by deleteAppCtrlPolicy.
     */
    @PUT
	@Path("deleteCollection/{groupID}")
	@CustomerSegmented(requireCustomerID = true)
	@ValidScopeCGUser(checkCustomerRel = true, paramKey = "groupID", moduleName = "ApplicationControl")
	@RolesAllowed({"AppCtrl_Admin","AppCtrl_Write"})
	@Consumes("application/deleteCollection.v1+json")
	@Produces("application/deleteCollection.v1+json")
    public HashMap deleteCollectionDetails(@PathParam("groupID") Long groupID,@Context ContainerRequestContext requestContext) throws DCAPIException{
        
		HashMap response = new HashMap();
        boolean result = false;
        try{
			Long customerID = SMPCtrlRequestUtil.getCustomerIdFromReq(requestContext);
            List<Long> policyIDs=new SMPPolicyDataProvider().getPolicyIDAssociatedToGroup(groupID, "AppGroup", customerID);
            // Only the first policy's settings are deleted, while every ID in the list is passed
            // to deleteAppCtrlPolicy.
            if(!policyIDs.isEmpty()) {
                new PolicySettingService().deletePolicySetting(policyIDs.get(0),customerID);
                result = new AppCtrlPolicyCollectionUtil().deleteAppCtrlPolicy(policyIDs,customerID,"AppGroup");
            }
            else {
                // Thrown inside the try block, so the catch below replaces this message with the
                // generic deletion error.
                throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,"No App groups are associated for particular GroupID.So cant delete collection", new String[0]);
            }
        }
        catch(Exception e) {
            appCtrlLogger.log(Level.SEVERE, "deleteCollectionDetails :: Exception ", e);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,"Exception Occurred While deleting Collection :: ", new String[0]);
        }
		response.put("status", result);
        return response;
    }

    /**
     * Returns the deployment summary card for a custom group; the customer ID is read before the
     * try block, so a failure there is not wrapped.
     */
    @GET
	@Path("summaryCard/{customGroupID}")
	@CustomerSegmented(requireCustomerID = true)
	@ValidCGUser(checkCustomerRel = true, moduleName = "APP_CTRL")
	@RolesAllowed({"AppCtrl_Read","AppCtrl_Write","AppCtrl_Admin"})
	@Consumes("application/getAppGroupAssociatedToCG.v1+json")
	@Produces("application/getAppGroupAssociatedToCG.v1+json")
    public SummaryCardBean getDeploymentCardDetailsOfCG(@PathParam ("customGroupID") Long customGroupID, @Context ContainerRequestContext requestContext) throws DCAPIException 
    {
		Long customerID = SMPCtrlRequestUtil.getCustomerIdFromReq(requestContext);
        SummaryCardBean summaryCardBean = null;

		try {
			
			summaryCardBean = new AppConfigDeployService().getDeploymentCardDetailsByCG(customerID, customGroupID);

            return summaryCardBean;
		} catch (Exception e) {
			appCtrlLogger.log(Level.SEVERE, "getDeploymentCardDetailsOfCG :: Exception ", e);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,"Exception Occurred While Fetching Deployment Summary Card Details:: ", new String[0]);
		}
	}

}
