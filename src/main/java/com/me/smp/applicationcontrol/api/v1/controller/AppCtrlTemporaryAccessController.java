/*
 * Serves the temporary access endpoints under "appctrl": it lists the current customer's managed
 * computers, reads one temporary access policy, creates or updates a policy, and deletes several
 * policies at once. Every handler takes the customer id from CustomerInfoUtil. Reads go through
 * AppCtrlTemporaryAccessUtil and wrap any failure as an INTERNAL_ERROR DCAPIException. Writes go
 * through AppCtrlTempAccessService and let its exceptions pass through. Create and update run the
 * same validate-then-save pair of service calls and differ only by the Boolean flag they pass:
 * FALSE to add, TRUE to update.
 */
package com.me.smp.applicationcontrol.api.v1.controller;

import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.smp.applicationcontrol.api.v1.model.ComputerNameListBean;
import com.me.smp.applicationcontrol.api.v1.model.TACreatedBean;
import com.me.smp.applicationcontrol.api.v1.model.TemporaryAccessBean;
import com.me.smp.applicationcontrol.api.v1.service.AppCtrlTempAccessService;
import com.me.smp.applicationcontrol.core.util.AppCtrlTemporaryAccessUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import javax.ws.rs.QueryParam;

@Path("appctrl")
public class AppCtrlTemporaryAccessController
{
    private static String sourceClass = AppCtrlAPIController.class.getName();
    /**
     * The logger is shared by name ("ApiLogger") with the other API controllers, so all of their
     * messages go to one log.
     */
    private static Logger apiLogger = Logger.getLogger("ApiLogger");


    /**
     * Method to fetch the managed computers of the current customer.
     * 
     * @return {@link ComputerNameListBean}
     */

    @GET
    @Path("/computerresources")
    @CustomerSegmented(requireCustomerID = true)
    @RolesAllowed({ "AppCtrl_Admin", "AppCtrl_Write", "AppCtrl_Read" })
    @Produces("application/getManagedComputers.v1+json")
    public ComputerNameListBean getManagedComputers(@QueryParam("searchStr") String computerStr, @QueryParam("startIndex") String startIndex,
            @QueryParam("limit") String limit) throws DCAPIException
    {
        // Used only to tag the log lines of this method.
        String sourceMethod = "getManagedComputers";
        apiLogger.log(Level.INFO, "Invoked API : " + sourceMethod);
        try
        {
            AppCtrlTemporaryAccessUtil appCtrlTemporaryAccessUtil = new AppCtrlTemporaryAccessUtil();
            // startIndex and limit are passed on as raw query strings, and any parsing happens in
            // the util. Each of the three values is null when its query parameter is absent.
            ComputerNameListBean computerNameListBean = appCtrlTemporaryAccessUtil.getManagedComputers(computerStr, CustomerInfoUtil.getInstance().getCustomerId(), startIndex, limit);
            return computerNameListBean;
        }
        catch (Exception ex)
        {
            // Any failure, including bad paging values, is logged with its stack trace and
            // reported to the caller only as a generic internal error.
            apiLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + ":: Exception while getting Managed Computer List::", ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception while getting Managed Computer List");
        }
    }

    /**
     * Returns one policy of the current customer, but only after an access check on the computer
     * that the policy targets.
     */
    @GET
    @CustomerSegmented(requireCustomerID = true)
    @Path("/temporaryaccess/{policyID}")
    @RolesAllowed({ "AppCtrl_Admin", "AppCtrl_Write", "AppCtrl_Read" })
    @Produces("application/getTemporaryAccessDetails.v1+json")
    public TemporaryAccessBean getTemporaryAccessDetails(@PathParam("policyID") String policyID) throws DCAPIException
    {
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        try
        {
            apiLogger.log(Level.INFO, "Invoked getPolicyDetails  API  with policyID: " + policyID);
            // matches() needs the whole string to be digits: "42" passes, while "-1", "4a" and ""
            // fail. A digit string past the Long range still passes here, and parseLong then
            // throws, which the catch below turns into an internal error.
            String regex = "\\d+";
            if (policyID == null || !policyID.matches(regex))
            {
                apiLogger.log(Level.WARNING, "Provided policyId is not a valid digit");
                throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Temporary Access Policy ID should be a digit");
            }
            AppCtrlTemporaryAccessUtil appCtrlTemporaryAccessUtil = new AppCtrlTemporaryAccessUtil();
            // The policy's resource id is looked up first so that the login access check runs
            // before any details are read. An exception from either call ends the request through
            // the catch below.
            Long resourceId = appCtrlTemporaryAccessUtil.getTAPolicyResource(Long.parseLong(policyID), customerID);
            AppCtrlTemporaryAccessUtil.isComputerAccessibleByLoginId (Collections.singletonList(resourceId), customerID);
            TemporaryAccessBean temporaryAccessBean = appCtrlTemporaryAccessUtil.getTemporaryAccessDetails(Long.parseLong(policyID), customerID);
            apiLogger.log(Level.FINEST, "Temporary access policy details fetched.");
            return temporaryAccessBean;
        }
        catch (Exception ex)
        {
            apiLogger.log(Level.SEVERE, "Exception while forming getTemporaryAccessDetails response", ex);
            ex.printStackTrace();
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception while forming getTemporaryAccessDetails response");
        }
    }

    /**
     * Creates a policy. Validation works on the same bean object that the save call then receives,
     * so the save sees whatever validation set on it.
     */
    @POST
    @CustomerSegmented(requireCustomerID = true)
    @Path("/temporaryaccess")
    @RolesAllowed({ "AppCtrl_Admin", "AppCtrl_Write" })
    @Produces("application/addTemporaryAccessPolicy.v1+json")
    @Consumes("application/addTemporaryAccessPolicy.v1+json")
    public TACreatedBean addTemporaryAccessPolicy(TemporaryAccessBean temporaryAccessBean) throws DCAPIException
    {
        apiLogger.log(Level.INFO, "Invoked addTemporaryAccessPolicy API");
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        AppCtrlTempAccessService appCtrlTempAccessService = new AppCtrlTempAccessService();
        // Unlike the GET handlers, there is no try/catch here, so service exceptions reach the
        // client as thrown.
        appCtrlTempAccessService.validateAndSetTempAccessBean(temporaryAccessBean, Boolean.FALSE, customerId);
        TACreatedBean taCreatedBean = appCtrlTempAccessService.addUpdateTemporaryAccessPolicy(temporaryAccessBean, Boolean.FALSE, customerId);
        return taCreatedBean;
    }

    @PUT
    @CustomerSegmented(requireCustomerID = true)
    @Path("/temporaryaccess/{policyID}")
    @RolesAllowed({ "AppCtrl_Admin", "AppCtrl_Write" })
    @Produces("application/updateTemporaryAccessPolicy.v1+json")
    @Consumes("application/updateTemporaryAccessPolicy.v1+json")
    public TACreatedBean updateTemporaryAccessPolicy(@PathParam("policyID") String policyID, TemporaryAccessBean temporaryAccessBean) throws DCAPIException
    {
        apiLogger.log(Level.INFO, "Invoked updateTemporaryAccessPolicy API");
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        // The path id overwrites any policyID in the body before validation, so the path always
        // picks the record. A non-numeric path makes parseLong throw, and nothing here catches it.
        temporaryAccessBean.setPolicyID(Long.parseLong(policyID));
        AppCtrlTempAccessService appCtrlTempAccessService = new AppCtrlTempAccessService();
        appCtrlTempAccessService.validateAndSetTempAccessBean(temporaryAccessBean, Boolean.TRUE, customerId);
        TACreatedBean taCreatedBean = appCtrlTempAccessService.addUpdateTemporaryAccessPolicy(temporaryAccessBean, Boolean.TRUE, customerId);
        return taCreatedBean;
    }

    /**
     * Deletion uses PUT with a JSON body such as {"policyIDs":[3,"7"]}. Each element goes through
     * toString and parseLong, so numbers and numeric strings both become the ids [3, 7].
     */
    @PUT
    @CustomerSegmented(requireCustomerID = true)
    @Path("/temporaryaccess/delete")
    @RolesAllowed({ "AppCtrl_Admin", "AppCtrl_Write" })
    @Produces("application/deleteMultipleTemporaryAccess.v1+json")
    public HashMap<String, String> deleteMultipleTemporaryAccess(Map temporaryAccessMap) throws DCAPIException
    {
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        // The list must deserialize as an ArrayList, or this cast fails. If the "policyIDs" key is
        // missing, the value is null and the loop below throws a NullPointerException.
        List policyIDs = (ArrayList) temporaryAccessMap.get("policyIDs");
        List<Long> policyList = new ArrayList<>();
        for (Object policyId : policyIDs)
        {
            policyList.add(Long.valueOf(Long.parseLong(policyId.toString())));
        }

        // The service's result map is returned to the client unchanged.
        return new AppCtrlTempAccessService().deleteTemporaryAccessPolicy(policyList, customerId);
    }
}
