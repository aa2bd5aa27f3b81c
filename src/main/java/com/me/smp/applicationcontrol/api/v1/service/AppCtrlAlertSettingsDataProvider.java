/*
 * Supplies and checks the request-alert mail settings of application control for the shared
 * alert-settings interface. Both methods require the AppCtrl_Admin role and reject other users as
 * unauthorized. getMailSettingsData reads the stored addresses for mail type 2 and wraps them in
 * an AlertSettingsBean. constructMailSettingsData validates the submitted addresses and builds one
 * MailSettingsDetails entry with a localized subject and template.
 */
package com.me.smp.applicationcontrol.api.v1.service;

import com.adventnet.i18n.I18N;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.smp.common.api.v1.model.AlertSettingsBean;
import com.me.smp.common.api.v1.model.MailIdsBean;
import com.me.smp.common.api.v1.model.MailSettingsDetails;
import com.me.smp.common.dataprovider.EmailConfigDataProvider;
import com.me.smp.common.service.AlertSettingsDataProvider;
import com.me.smp.common.util.SMPUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class AppCtrlAlertSettingsDataProvider implements AlertSettingsDataProvider {

	private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
    public AlertSettingsBean getMailSettingsData(Long loginID, Long customerId) throws Exception {
    	AlertSettingsBean alertSettingsBean = new AlertSettingsBean();
    	// A read failure inside is only logged, and the bean is returned without requested apps
    	// set.
    	if (DMUserHandler.isUserInRole(loginID, "AppCtrl_Admin")) {
			try {
				String mailValue = new EmailConfigDataProvider().getAgentRequestMailIds(2, customerId);
				MailIdsBean mailIdsBean = new MailIdsBean();
				// An empty stored string becomes an empty list instead of being passed to the
				// converter; a null string would throw and fall to the catch below.
				mailIdsBean.setMailIds(mailValue.equalsIgnoreCase("")?new ArrayList():SMPUtil.convertStringtoArray(mailValue));
				alertSettingsBean.setRequestedapps(mailIdsBean);
			} catch (Exception e) {
				appCtrlLogger.log(Level.SEVERE, " AppCtrlAlertSettingsDataProvider :: Exception in getMailSettingsData :: {0}", new Object[]{e});
			}
			return alertSettingsBean;
		} else {
			throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UNAUTHORIZED_ACCESS, "User does not have access for this operation");
		}
    }
    
	/**
	 * A single null or blank address rejects the whole list as BAD_REQUEST. Every exception,
	 * including the DCAPIExceptions thrown inside, is caught, logged and rethrown wrapped in a new
	 * DCAPIException.
	 */
	@Override
	public ArrayList<MailSettingsDetails> constructMailSettingsData(AlertSettingsBean alertSettingsBean, Long loginID) throws DCAPIException {
		ArrayList<MailSettingsDetails> mailSettingsDetailsArray = new ArrayList<MailSettingsDetails>();
		try {
			if (DMUserHandler.isUserInRole(loginID, "AppCtrl_Admin")) {
				// A missing requested-apps bean or address list throws NullPointerException here,
				// which is wrapped in the same way.
				for(String mailIds:alertSettingsBean.getRequestedapps().getMailIds()) {
					if(mailIds==null||mailIds.trim().isEmpty()) {
						throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_DATA, "MailIds are empty kindly provide proper data");
					}
				}
				MailSettingsDetails mailSettingsDetails = new MailSettingsDetails();
				mailSettingsDetails.setMailIds(alertSettingsBean.getRequestedapps().getMailIds());
				mailSettingsDetails.setTypeId(2); //Mail Type REQUEST_MAIL_ID
				mailSettingsDetails.setMailSub(I18N.getMsg("acp.request.mail.setting.subject"));
				mailSettingsDetails.setMailTemplate(I18N.getMsg("acp.request.mail.setting.template"));
				mailSettingsDetailsArray.add(mailSettingsDetails);
				// The audit entry is written only after the details are built, and it records the
				// login name and the login ID.
				SecurityOneLineLogger.log("Application Control", "MAIL_SETTINGS_UPDATED", ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName()+" "+loginID,Level.INFO);
			} else {
				throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UNAUTHORIZED_ACCESS, "User does not have access for this operation");
			}
		} catch (Exception e) {
			appCtrlLogger.log(Level.SEVERE, " AppCtrlAlertSettingsDataProvider :: Exception in constructMailSettingsData :: {0}", new Object[]{e});
			throw new DCAPIException(e);
		}

		return mailSettingsDetailsArray;
	}
}
