/*
 * Keeps a policy's application-control settings in step between the database and a JSON file kept
 * for each template. Settings are stored as a template row plus blocked-message and
 * common-settings rows, all tied together by a template ID. Creating or updating writes the
 * template first, then stamps the child beans with its ID, then regenerates the JSON file from the
 * stored data. Deletion removes the template data and then the file, and reads rebuild a
 * PolicySettingBean from the same tables. The change check compares an incoming bean against the
 * stored rows so callers can tell whether anything differs.
 */
package com.me.smp.applicationcontrol.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.me.smp.applicationcontrol.api.v1.model.ACPCommonSettingsBean;
import com.me.smp.applicationcontrol.api.v1.model.MessageSettingBean;
import com.me.smp.applicationcontrol.api.v1.model.PolicySettingBean;
import com.me.smp.applicationcontrol.core.filehandling.AppCtrlCollnFileHandling;
import com.me.smp.applicationcontrol.core.policysettings.CommonSettingImpl;
import com.me.smp.applicationcontrol.core.policysettings.MessageSettingsImpl;
import com.me.smp.applicationcontrol.core.util.AppCtrlLogUtil;
import com.me.smp.applicationcontrol.core.util.PolicySettingsDBUtil;
import com.me.smp.common.collections.SMPMetaDataUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PolicySettingService
{
	/**
	 * Logger that the catch blocks below write to at SEVERE.
	 */
	private static Logger appCtrlLogger=Logger.getLogger( "AppCtrlLogger" );
	/**
	 * Fully qualified class name, used as the leading field of each log message.
	 */
	private static String sourceClass = PolicySettingService.class.getName();

	/**
	 * Returns true when the bean differs from what is stored for the policy, and false when it
	 * matches or the check fails. A policy with no stored settings counts as modified. When the
	 * common-settings table is present its result is final, so the blocked-message check can only
	 * force true.
	 */
	public boolean isPolicySettingsModified(PolicySettingBean policySettingBean,Long policyID)
	{
		// Looked up by policy ID only; the template ID is passed as null and the customer is taken
		// from the bean.
		DataObject policySettingsDO = new PolicySettingsDBUtil().getPolicySettingsDO(policyID, null, policySettingBean.getCustomerID());
		try{
			if(policySettingBean !=null && policySettingsDO.isEmpty()){
				return true;
			}
			if ( policySettingBean != null && policySettingsDO.containsTable( "BlockedMessageSettings" ) )
			{
				//check whether blocked message settings modified
				Integer isEnabled = policySettingBean.getMessageSettingBean().getIsEnabled();
				String message = policySettingBean.getMessageSettingBean().getBlockMsgContent();
				// Filters the stored blocked-message rows by both the bean's message text and its
				// enabled flag, so a change in either column leaves no row.
				Criteria criteria = new Criteria(new Column("BlockedMessageSettings", "BLOCKED_MESSAGE_CONTENT"), message, 0);
				criteria = criteria.and(new Criteria(new Column("BlockedMessageSettings", "IS_ENABLED"), isEnabled, 0));
				Row blockMessageSettingsRow = policySettingsDO.getRow("BlockedMessageSettings", criteria);
				if(blockMessageSettingsRow == null){
					return true;
				}

			}
			if ( policySettingBean != null && policySettingsDO.containsTable( "CommonPolicySettings" ) )
			{
				//check whether app requestable option modified
				Integer isAppRequestable = policySettingBean.getCommonSettingBean().getIsAppRequestable();
				// Only the app-requestable flag is compared; a row found by this criteria means no
				// change, and no row means the flag changed.
				Criteria criteria = new Criteria(new Column("CommonPolicySettings", "IS_APP_REQUESTABLE"), isAppRequestable, 0);
				Row commonPolicySettingsRow = policySettingsDO.getRow("CommonPolicySettings", criteria);
				if(commonPolicySettingsRow !=null){
					return false;
				}else{
					return true;
				}
			}
		}
		catch (Exception e)
		{
			// Any exception is logged and control falls through to false, so a failed check
			// reports the settings as unchanged.
			appCtrlLogger.log( Level.SEVERE,String.format("%s :: Exception while checking if policy settings modified : PolicyID : %o", sourceClass,policyID),e);
		}
		// Reached when the common-settings table is absent and the message check did not already
		// return true.
		return false;
	}

	/**
	 * Creates the template and child settings for a policy (isModify false) or updates them
	 * (isModify true), then regenerates the JSON file. The steps run in this order because each
	 * child row and the file need the template ID returned by the first write.
	 */
	public void addOrUpdatePolicySettings(PolicySettingBean policySettingBean, Long policyId, Boolean isModify, Long customerID, Long userID)
	{
		// One timestamp is reused, so a new template gets identical creation and modification
		// times.
		Long currentTime = System.currentTimeMillis();
		PolicySettingsDBUtil policySettingsDBUtil = new PolicySettingsDBUtil();
		if(isModify){
			policySettingBean.setModifiedBy(userID);
			policySettingBean.setModifiedTime(currentTime);
		}else{
			// New templates get a generated name, e.g. policy ID 42 gives DefaultTemplate_42; this
			// method sets the customer ID on the bean only on creation.
			policySettingBean.setTemplateName("DefaultTemplate_"+policyId);
			policySettingBean.setCustomerID(customerID);
			policySettingBean.setCreatedBy(userID);
			policySettingBean.setModifiedBy(userID);
			policySettingBean.setCreatedTime(currentTime);
			policySettingBean.setModifiedTime(currentTime);
		}
		HashMap<String, Object> policySettingProperty = new HashMap<>();
		// fetchMap fills the empty map from the bean; the returned template ID is then used for
		// the policy mapping, both child settings and the file.
		Long templateId = policySettingsDBUtil.addUpdateAppCtrlPolicySettingsTemplateData(policySettingBean.fetchMap(policySettingProperty), policyId);
		if(!isModify){
			// Only a new template is linked to the policy; an update leaves the existing link in
			// place.
			policySettingsDBUtil.mapPolicyToSetting(policyId, templateId);
		}
		// block message settings
		HashMap<String, Object> msgSettingProperty = new HashMap<>();
		MessageSettingBean messageSettingBean = policySettingBean.getMessageSettingBean();
		// Stamping the template ID ties the message row to the template just written.
		messageSettingBean.setTemplateID(templateId);
		new MessageSettingsImpl().addUpdateMessageSettingData(messageSettingBean.fetchMap(msgSettingProperty), customerID);

		// common policy settings
		HashMap<String, Object> commonSettingsProperty = new HashMap<>();
		ACPCommonSettingsBean commonSettingsBean = policySettingBean.getCommonSettingBean();
		commonSettingsBean.setTemplateID(templateId);
		// Common settings are written after the message settings and, like them, carry the
		// template ID and the customer ID passed in.
		new CommonSettingImpl().addUpdateCommonSettingData(commonSettingsBean.fetchMap(commonSettingsProperty), customerID);

		// Runs last so the JSON reflects all three writes for this template and customer.
		new AppCtrlCollnFileHandling().generatePolicySettingJSON(templateId,customerID);
	}

	/**
	 * Removes the template data and JSON file for a policy; a policy with no stored settings is
	 * left alone, and failures are logged, not thrown.
	 */
	public void deletePolicySetting(Long policyId, Long customerID){
		String sourceMethod = "deletePolicySetting";
		PolicySettingsDBUtil policySettingsDBUtil = new PolicySettingsDBUtil();
		DataObject policySettingsDO = policySettingsDBUtil.getPolicySettingsDO(policyId, null, customerID);
		if(!policySettingsDO.isEmpty()){
			try{
				// Only the first template row is taken, so if several are returned only that
				// template is deleted.
				Row templateRow = policySettingsDO.getFirstRow("AppCtrlPolicySettingsTemplate");
				Long templateId = Long.valueOf(templateRow.get("TEMPLATE_ID").toString());
				policySettingsDBUtil.deletePolicySettingTemplateData(templateId, customerID);
				// The file is removed after the database data, and only if that delete did not
				// throw.
				deletePolicySettingFile(customerID,templateId);
			}
			catch (Exception e){
				AppCtrlLogUtil.addLog(appCtrlLogger, Level.SEVERE, "{0}::{1}::Exception while deleting policy setting", new Object[]{sourceClass, sourceMethod }, e);
			}
		}
	}

	/**
	 * Deletes the template's JSON file if present; a missing file is skipped, and any exception is
	 * logged.
	 */
	public void deletePolicySettingFile(Long customerId, Long templateId){
		String sourceMethod = "deletePolicySettingFile";
		try{
			String policySettingFile = SMPMetaDataUtil.getJsonPathForPolicySettings(customerId, templateId);
			if(ApiFactory.getFileAccessAPI().isFileExists(policySettingFile)){
				ApiFactory.getFileAccessAPI().deleteFile(policySettingFile);
			}
		}
		catch (Exception e){
			appCtrlLogger.log( Level.SEVERE,String.format("%s : %s :: Exception while deleting policy setting file", sourceClass,sourceMethod),e);
		}
	}

	/**
	 * Builds a bean from the stored rows for a template; with no stored data the returned bean is
	 * freshly constructed and unpopulated, never null.
	 */
	public PolicySettingBean getPolicySettingsDetails(Long customerID, Long templateId){
		String sourceMethod = "getPolicySettingsDetails";
		PolicySettingBean policySettingBean = new PolicySettingBean();
		DataObject policySettingDO = new PolicySettingsDBUtil().getPolicySettingsDO(null,templateId, customerID);
		try{
			if(!policySettingDO.isEmpty()){
				// Only a blocked-message row with IS_ENABLED equal to 1 is read, so a disabled
				// message leaves the message bean unset.
				Criteria msgSettingCriteria = new Criteria(new Column("BlockedMessageSettings", "IS_ENABLED"), 1, 0);
				Row messageSettingsRow = policySettingDO.getRow("BlockedMessageSettings", msgSettingCriteria);
				if(messageSettingsRow!=null){
					MessageSettingBean msgSettingBean = new MessageSettingBean();
					msgSettingBean.setMessageID(Long.parseLong(messageSettingsRow.get("CUSTOM_MSG_ID").toString()));
					msgSettingBean.setTemplateID(Long.parseLong(messageSettingsRow.get("TEMPLATE_ID").toString()));
					msgSettingBean.setBlockMsgContent(messageSettingsRow.get("BLOCKED_MESSAGE_CONTENT").toString());
					policySettingBean.setMessageSettingBean(msgSettingBean);
				}
				// Common-settings and template rows come from getFirstRow and every column is read
				// via toString, so a null row or column raises an exception outside the
				// DataAccessException catch, which reaches the caller.
				Row commonPolicySettingRow = policySettingDO.getFirstRow("CommonPolicySettings");
				ACPCommonSettingsBean commonSettingsBean = new ACPCommonSettingsBean();
				commonSettingsBean.setCommonSettingsID(Long.parseLong(commonPolicySettingRow.get("COM_SET_ID").toString()));
				commonSettingsBean.setTemplateID(Long.parseLong(commonPolicySettingRow.get("TEMPLATE_ID").toString()));
				commonSettingsBean.setIsAppRequestable(Integer.parseInt(commonPolicySettingRow.get("IS_APP_REQUESTABLE").toString()));
				policySettingBean.setCommonSettingBean(commonSettingsBean);
				Row templateRow = policySettingDO.getFirstRow("AppCtrlPolicySettingsTemplate");
				policySettingBean.setTemplateID(Long.parseLong(templateRow.get("TEMPLATE_ID").toString()));
				policySettingBean.setTemplateName(templateRow.get("TEMPLATE_NAME").toString());
				policySettingBean.setTemplateDescription(templateRow.get("TEMPLATE_DESCRIPTION").toString());
				policySettingBean.setCreatedBy(Long.parseLong(templateRow.get("CREATED_BY").toString()));
				policySettingBean.setCustomerID(Long.parseLong(templateRow.get("CUSTOMER_ID").toString()));
				policySettingBean.setModifiedBy(Long.parseLong(templateRow.get("MODIFIED_BY").toString()));
				policySettingBean.setCreatedTime(Long.parseLong(templateRow.get("CREATION_TIME").toString()));
				policySettingBean.setModifiedTime(Long.parseLong(templateRow.get("MODIFIED_TIME").toString()));

			}
		} catch (DataAccessException e){
			// Only DataAccessException is caught here; the partly filled bean is still returned.
			appCtrlLogger.log(Level.SEVERE, String.format("%s : %s :: Exception while getting template Id : ", sourceClass, sourceMethod), e);
		}
		return policySettingBean;
	}
}
