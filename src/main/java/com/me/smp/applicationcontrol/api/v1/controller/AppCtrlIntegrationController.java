package com.me.smp.applicationcontrol.api.v1.controller;

import com.me.devicemanagement.framework.webclient.factory.WebclientAPIFactoryProvider;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;

/**
 * Reports which integrations are enabled for the caller's web session.
 */
@Path("appctrl")
public class AppCtrlIntegrationController {

	private static String sourceClass = AppCtrlIntegrationController.class.getName();
	private static Logger apiLogger = Logger.getLogger("ApiLogger");

	@GET
	@Path("/integration/status")
	@Produces("application/json")
	public HashMap<String, Boolean> acpIntegrationStatus(
			@Context HttpServletRequest servletRequest) {
		String sourceMethod = "acpIntegrationStatus";
		HashMap<String, Boolean> integrationStatus = new HashMap<String, Boolean>();
		try {
			// A missing session attribute gives null, and parseBoolean(null) is false.
			String isPam = (String) WebclientAPIFactoryProvider
					.getSessionAPI().getSessionAttribute(servletRequest,
							"isPam");
			integrationStatus.put("isPam", Boolean.parseBoolean(isPam));
		} catch (Exception ex) {
			apiLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod
					+ "::Unable to fetch IntegrationStatus:: Exception:::::",
					ex);
		}
		return integrationStatus;
	}
}
