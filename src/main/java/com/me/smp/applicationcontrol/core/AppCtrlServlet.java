/*
 * Receives Application Control agent posts, applies addon and parameter checks, resolves the
 * target resource, and turns the request body into a DCQueueData record handed to DCQueueHandler.
 * Every request, whatever its HTTP method, goes through service into doPost, which reads the body
 * with readRequestData only after all rejection checks pass. The actionToCall parameter selects a
 * numeric queueDataType and one of three queue names, while the two temporary-access actions are
 * answered inline instead of queued. Rejections answer 403 with "Request Refused"; other
 * exceptions are only logged and the client gets no error.
 */
package com.me.smp.applicationcontrol.core;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMCoreUtil;
import com.me.dc.server.addons.utils.SecurityAddonHandlerUtil;
import com.me.dc.som.core.Computer;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.devicemanagement.framework.server.util.SecurityUtil;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.devicemanagement.framework.webclient.common.FileUploadUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Servlet implementation class AppCtrlServlet
 */
public class AppCtrlServlet extends HttpServlet {
	/**
	 * Same logger name as AppCtrlStatusDataProcessor uses, so servlet and queue-processing
	 * messages share one logger.
	 */
	private static Logger appCtrlLogger = Logger.getLogger("AppCtrlQueueLogger");
	private static String sourceClass = "AppCtrlServlet";
	/**
	 * Appends the whole reader content to strBuilder in 500-char chunks and closes the reader;
	 * read errors are logged, not thrown, so the caller can get a partial or empty body, and a
	 * null reader leaves strBuilder unchanged.
	 */
	private void readRequestData(Reader requestDataReader, StringBuilder strBuilder) throws ServletException, IOException {
		int iReadlen = 0;
		try {
			if(requestDataReader != null) {
				char[] chBuf = new char[500];
				// read returns -1 at end of stream, which ends the loop.
				while((iReadlen = requestDataReader.read(chBuf)) > -1) {
					strBuilder.append(chBuf, 0, iReadlen);
				}
			}
		}
		catch(Exception ex) {
			appCtrlLogger.log(Level.SEVERE, "[readRequestData] : Exception occured while converting InputSource to DataObject. ", ex );
		}
		finally {
			try {
				if(requestDataReader != null) {
					requestDataReader.close();
				}
			} catch (Exception ex) {
				appCtrlLogger.log(Level.SEVERE, "[readRequestData] : finally Exception occured while converting InputSource to DataObject. ", ex );
			}
		}
	}

	/**
	 * Overrides HttpServlet's method dispatch so GET, POST and every other method are handled by
	 * doPost alike; the casts require an HTTP container.
	 */
	public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {
		this.doPost((HttpServletRequest) req, (HttpServletResponse) res);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String actionToCall = null;
		String computer = null;
		String domain = null;
		String customerIdStr = null;
		StringBuilder strBuffer = null;
		String resourceIdStr = null;
		String queueName = null;
		Long customerId = null;
		String osPlatFormStr = null;
		String uniqueValue = null;
		Long postTime = null;
		boolean isDataNeedsToBeQueued = true;
		Reader reader = null;
		try {
			// The reader is obtained before any check so the finally block can close it on every
			// path.
			reader = SYMClientUtil.getInstance().getProperEncodedReader(request, reader);
			String status = request.getParameter("status");
			// With the ACP addon off, a disabled ApplicationControl addon agent refuses the
			// request outright; with the addon on, this gate is skipped.
			if (!CustomerInfoUtil.isACPAddonEnabled()) {
				 SecurityAddonHandlerUtil securityAddonhandler = new SecurityAddonHandlerUtil();
				 if(securityAddonhandler.isAddonAgentDisabled("ApplicationControl")){
					appCtrlLogger.log(Level.WARNING, "AppCtrlServlet : Going to reject the request: AppCtrlModule is Not Enabled");
				    response.sendError(HttpServletResponse.SC_FORBIDDEN, "Request Refused");
				    return;
				 }
			}
			// Agents reporting status=failed get an empty response: no body is read and nothing is
			// queued.
			if (status != null && status.trim().equalsIgnoreCase("failed")) {
				appCtrlLogger.log(Level.INFO, "Failure data Received");
				appCtrlLogger.log(Level.FINE, "[doPost] : END ");
				return;
			}
			actionToCall = request.getParameter("actionToCall");
			computer = request.getParameter("computer");
			domain = request.getParameter("domain");
			customerIdStr = request.getParameter("customerId");
			// Accepts both the resourceid and ResourceID spellings, the lowercase one taking
			// precedence.
			resourceIdStr = request.getParameter("resourceid") != null ? request.getParameter("resourceid") : request.getParameter("ResourceID");
			uniqueValue = request.getParameter("uniqueValue");
			osPlatFormStr = request.getParameter("osPlatform"); 
			String servletContext = request.getServletContext().getRealPath("");
			String requestURI = SecurityUtil.getNormalizedRequestURI(request);
			String contentType = request.getContentType();
			// Actions still accepted when the addon is not enabled
			List<String> monitorModeActionCalls = new ArrayList<String>();
			monitorModeActionCalls.add("appctrl-scan-data");
			monitorModeActionCalls.add("appctrl-storeapp-scan-data");
			monitorModeActionCalls.add("appctrl-installedapps-data");
			monitorModeActionCalls.add("appctrl-new-scan-data");
			monitorModeActionCalls.add("appctrl-new-storeapp-scan-data");
			monitorModeActionCalls.add("appctrl-new-installedapps-data");
	        // Second addon gate: without ACP only the six actions listed above pass; the list
	        // match is case-sensitive and a null action is refused.
	        if (!CustomerInfoUtil.isACPAddonEnabled()) {
	        	if(!monitorModeActionCalls.contains(actionToCall)) {
	        		appCtrlLogger.log(Level.WARNING, "AppCtrlServlet : Going to reject the request: AppCtrlModule is Not Enabled");
	        		response.sendError(HttpServletResponse.SC_FORBIDDEN, "Request Refused");
	        	  return;
	        	}
	        }
			// computer and domain become part of qData.fileName, so they are screened along with
			// uniqueValue; null values skip the screen.
			if ((computer != null && FileUploadUtil.hasVulnerabilityInFileName(computer)) || (domain != null && FileUploadUtil.hasVulnerabilityInFileName(domain)) || (uniqueValue != null && FileUploadUtil.hasVulnerabilityInFileName(uniqueValue))) {
				appCtrlLogger.log(Level.WARNING, "{0} : Going to reject the request: computer: {1} domain: {2} uniqueValue: {3}", new Object[]{sourceClass, computer, domain, uniqueValue});
				response.sendError(HttpServletResponse.SC_FORBIDDEN, "Request Refused");
				return;
			}
			if ((customerIdStr != null && FileUploadUtil.hasVulnerabilityInFileName(customerIdStr)) || (resourceIdStr != null && FileUploadUtil.hasVulnerabilityInFileName(resourceIdStr))) {
				appCtrlLogger.log(Level.WARNING, "{2} : Going to reject the request: customerIdStr: {0} & resourceIdStr : {1} ", new Object[]{customerIdStr, resourceIdStr, sourceClass});
				response.sendError(HttpServletResponse.SC_FORBIDDEN, "Request Refused");
				return;
			}
			// A missing customerId falls back to the default customer, except on MSP
			// installations, where it is refused.
			if (customerIdStr == null) {
				// Fall back to the default customer when no customer id is sent
				appCtrlLogger.log(Level.INFO, "CustomerId received is NULL !! Hence appending default customerId. ");
				CustomerInfoUtil customerInfoUtil = CustomerInfoUtil.getInstance();
				if (customerInfoUtil.isMSP()) {
					appCtrlLogger.log(Level.WARNING, "AppCtrlServlet : This is DC MSP installation : Going to reject the request: CustomerId received is NULL");
					response.sendError(HttpServletResponse.SC_FORBIDDEN, "Request Refused");
					return;
				}
				customerId = customerInfoUtil.getDefaultCustomer();
				appCtrlLogger.log(Level.INFO, "Default customer Id is : " + customerId);
			} else {
				// A non-numeric customerId throws NumberFormatException, which the outer catch
				// only logs, so no error status is sent.
				customerId = Long.parseLong(customerIdStr);
			}
			// Captured once and reused both as the record's postTime and as the file-name suffix.
			postTime = System.currentTimeMillis();
			final DCQueueData qData = new DCQueueData();
			qData.postTime = System.currentTimeMillis();
			qData.customerID = customerId;
			if (actionToCall != null) {
				Long resourceId = 0L;
				// With no resource id supplied, it is looked up from computer and domain, plus
				// uniqueValue when getUniqueIDStatus is true for the customer; any missing part
				// refuses the request.
				if (resourceIdStr == null || resourceIdStr.trim().equalsIgnoreCase("")) {
					if (computer == null || computer.trim().equalsIgnoreCase("") || domain == null || domain.trim().equalsIgnoreCase("")
							|| (SoMADUtil.getInstance().getUniqueIDStatus(customerId) && (uniqueValue == null || uniqueValue.trim().equalsIgnoreCase("")))
							) {
						appCtrlLogger.log(Level.SEVERE, "{0} Computer name or domain name or unqiue value is empty", sourceClass);
						response.sendError(HttpServletResponse.SC_FORBIDDEN, "Request Refused");
						return;
					}
					Computer computerObj = new Computer(computer, domain, customerId, uniqueValue);
					if(osPlatFormStr !=null && !osPlatFormStr.isEmpty()){
						// A non-numeric osPlatform throws here and is only logged by the outer
						// catch.
						computerObj.setOsPlatForm(Integer.parseInt(osPlatFormStr));
					}
					resourceId = SoMCoreUtil.getInstance().getManagedCompResourceId(computerObj);
					resourceIdStr = resourceId + "";
				}
				appCtrlLogger.log(Level.INFO, "actionToCall={0}, resourceID={1} ", new Object[]{actionToCall, resourceIdStr});
				strBuffer = new StringBuilder();
				// The body is consumed only here, after every rejection check.
				readRequestData(reader, strBuffer);
				qData.queueData = strBuffer.toString();
				// Completed later with postTime and ".txt": customer 5, computer PC1, domain CORP
				// and postTime 123456 give 5-PC1-CORP-123456.txt.
				qData.fileName = customerId + "-" + computer + "-" + domain+ "-";
				qData.operationValue = actionToCall;
				// Scan, installed-apps, event, driver-status and store-app actions go to
				// appctrl-scan-data; deployment and discovery-and-remediation actions go to
				// appctrl-policy-status with the types 553, 557, 578 and 558 that
				// AppCtrlStatusDataProcessor dispatches; request-access and elevated-apps go to
				// appctrl-request-access. Most matches ignore case, but the temporary-access and
				// storeapp ones are case-sensitive.
				if ("appctrl-scan-data".equalsIgnoreCase(actionToCall)) {
					qData.queueDataType = 550;
					queueName = "appctrl-scan-data";
				} else if ("appctrl-installedapps-data".equalsIgnoreCase(actionToCall)) {
					qData.queueDataType = 559;
					queueName = "appctrl-scan-data";
				} else if ("appctrl-event-data".equalsIgnoreCase(actionToCall)) {
					qData.queueDataType = 560;
					queueName = "appctrl-scan-data";
				} else if("appctrl-new-scan-data".equalsIgnoreCase(actionToCall)) {
					qData.queueDataType = 570;
					queueName = "appctrl-scan-data";
				} else if ("appctrl-new-installedapps-data".equalsIgnoreCase(actionToCall)) {
					qData.queueDataType = 572;
					queueName = "appctrl-scan-data";
				} else if ("appctrl-new-event-data".equalsIgnoreCase(actionToCall)) {
					qData.queueDataType = 574;
					queueName = "appctrl-scan-data";
				} else if ("appctrl-mac-scan-data".equalsIgnoreCase(actionToCall)) {
					qData.queueDataType = 571;
					queueName = "appctrl-scan-data";
				} else if ("appctrl-mac-installedapps-data".equalsIgnoreCase(actionToCall)) {
					qData.queueDataType = 573;
					queueName = "appctrl-scan-data";
				} else if ("appctrl-mac-event-data".equalsIgnoreCase(actionToCall)) {
					qData.queueDataType = 575;
					queueName = "appctrl-scan-data";
				} else if ("appctrl-driver-status".equalsIgnoreCase(actionToCall)) {
					qData.queueDataType = 576;
					queueName = "appctrl-scan-data";
				} else if ("appctrl-deployment-data".equalsIgnoreCase(actionToCall)) {
					qData.queueDataType = 553;
					queueName = "appctrl-policy-status";
				} else if ("appctrl-temporary-access".equals(actionToCall)) {
					appCtrlLogger.log(Level.INFO, "Going to fetch App Ctrl Temporary Access Data");
					Long policyId = Long.valueOf(request.getParameter("policyId"));
					qData.queueDataType = 554;
					isDataNeedsToBeQueued = false;
					PrintWriter printWriter = response.getWriter();
					printWriter.write(new TemporaryAccessDataProcessor().getTemporaryAccessDetails(policyId, qData.customerID));
					printWriter.close();
				} else if ("appctrl-temporary-access-status".equals(actionToCall)) {
					appCtrlLogger.log(Level.INFO, "Going to process App Ctrl Temporary Access Status Data");
					isDataNeedsToBeQueued = false;
					// Parses the body already read into qData.queueData as JSON and processes it
					// at once; invalid JSON throws and is only logged.
					new TemporaryAccessDataProcessor().processTemporaryAccessStatusData(new JSONObject(qData.queueData.toString()));
				} else if("appctrl-storeapp-scan-data".equals(actionToCall)){
					qData.queueDataType = 556;
					queueName = "appctrl-scan-data";
				} else if("appctrl-new-storeapp-scan-data".equals(actionToCall)){
					qData.queueDataType = 577;
					queueName = "appctrl-scan-data";
				} else if ("discovery-and-remediation".equalsIgnoreCase(actionToCall)) {
					qData.queueDataType = 557;
					queueName = "appctrl-policy-status";
				} else if ("discovery-and-remediation-data".equalsIgnoreCase(actionToCall)) {
					qData.queueDataType = 578;
					queueName = "appctrl-policy-status";
				} else if ("discovery-and-remediation-status".equalsIgnoreCase(actionToCall)) {
					qData.queueDataType = 558;
					queueName = "appctrl-policy-status";
				} else if ("appctrl-request-access".equalsIgnoreCase(actionToCall)) { 
					qData.queueDataType = 561;
					queueName = "appctrl-request-access";
				}else if ("appctrl-new-request-access".equalsIgnoreCase(actionToCall)) { 
					qData.queueDataType = 579;
					queueName = "appctrl-request-access";
				}
				else if ("appctrl-elevated-apps".equalsIgnoreCase(actionToCall)) { 
					qData.queueDataType = 565;
					queueName = "appctrl-request-access";
				}
				 
			}
			if(isDataNeedsToBeQueued) {
				// Both supplied and looked-up ids arrive here as strings, so this parse sets the
				// numeric id for either path.
				qData.resourceId = Long.parseLong(resourceIdStr);
				qData.isAgentQueue = true;
				// Overwrites the timestamp set when qData was created so the record time matches
				// the file-name suffix.
				qData.postTime = postTime;
				qData.servletContextPath = servletContext;
				qData.requestURI = requestURI;
				// A missing or empty content type defaults to application/json.
				qData.contentType = ((contentType == null || contentType.isEmpty()) ? "application/json" : contentType);
				qData.fileName = qData.fileName + postTime + ".txt";
				// The body travels both inside qData.queueData and as the separate third argument.
				DCQueueHandler.addToQueue(queueName, qData, strBuffer.toString());
			}
			appCtrlLogger.log(Level.FINE, "[doPost] : END ");
		} catch(Exception ex) {
			appCtrlLogger.log(Level.SEVERE, "[doPost] : Exception occurred while updating ", ex );
		} finally {
			try {			
				// Runs after readRequestData has already closed the reader, and also on early
				// returns where the body was never read; close failures are only logged.
				reader.close();
			} catch (Exception ex) {
				appCtrlLogger.log(Level.SEVERE, "[doPost] : Exception occurred while closing reader ", ex );
			}
		}
	}
}
