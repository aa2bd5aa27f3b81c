/*
 * Accepts a multipart upload at "repodata/uploadExe" from callers holding the admin or write role.
 * It reads the part named "exeFile" and resolves the customer id from the request context. It
 * returns the rule bean only when both a customer id and an executable file are present. With no
 * customer id it answers 401, and otherwise it raises an internal error saying that no file was
 * sent.
 */
package com.me.smp.applicationcontrol.api.v1.controller;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.sym.server.SyMLogger;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.smp.applicationcontrol.api.v1.model.CustomRuleBean;
import com.me.smp.common.util.SMPCtrlRequestUtil;

import java.io.File;
import java.util.logging.Logger;

import javax.annotation.security.RolesAllowed;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("repodata")
public class AppRepoAPIController
{
    private static String sourceClass = AppRepoAPIController.class.getName();
    private static Logger apiLogger = Logger.getLogger("ApiLogger");

    @POST
    @Path("/uploadExe")
    @RolesAllowed({ "AppCtrl_Admin", "AppCtrl_Write" })
    @Consumes("multipart/form-data")
    @Produces("application/addExecutableDataToRepo.v1+json")
    public CustomRuleBean addExecutableDataToRepo(@Context HttpServletRequest request, @Context ContainerRequestContext requestContext) throws DCAPIException 
    {
        String sourceMethod = "addfileHashData";
        UploadedFileItem uploadedFileItem = null;
        // The part is fetched only when the container hands over a SecurityRequestWrapper. For any
        // other request type the item stays null.
        if(request !=null && request instanceof SecurityRequestWrapper)
        {
            uploadedFileItem = ((SecurityRequestWrapper)request).getMultipartParameter("exeFile");
        }
        uploadedFileItem.getFileName();
        File uploadedexe =null;
        SyMLogger.info(apiLogger, sourceClass, sourceMethod, "Going to add fileMeta details");
        // This controller has no CustomerSegmented annotation, so the customer id comes straight
        // from the request context and can be null.
        Long customerID = SMPCtrlRequestUtil.getCustomerIdFromReq(requestContext);
        Long loggedinUserID = -1L;
        CustomRuleBean customRuleBean = null;
        if ((customerID != null) && (uploadedexe != null))
        {	
        	return customRuleBean;
		}
        if(customerID == null)
        {
           // A request with no resolvable customer gets 401, with a message key and no arguments.
           throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized",new String[]{}); 
        }
        throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "No File is Present in the Request");
    }

}
