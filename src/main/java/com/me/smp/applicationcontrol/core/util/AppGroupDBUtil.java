/*
 * Checks application-group requests carried in AppGroupBean before they are saved. There is one
 * validator per group kind (default, primary, privilege, child process), and each switches on an
 * integer operation code. Each either throws DCAPIException with an HTTP status or API error code,
 * or calls setValues so the bean carries only the fields that operation uses. Privilege and
 * child-process rules pass through isRuleOnPlatform, which counts matching repository rows in
 * chunks via getAppGroupDeployedRuleData. The permission helpers query relation tables, and the
 * two cleanup methods log failures instead of throwing; the static logger and class name are the
 * only shared state.
 */
package com.me.smp.applicationcontrol.core.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.util.DBUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.common.api.utils.I18N;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.applicationcontrol.api.v1.model.AppGroupBean;
import com.me.smp.applicationcontrol.api.v1.model.AppRulePostBean;
import com.me.smp.applicationcontrol.api.v1.model.TemporaryAccessSettingsBean;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.common.collections.SMPMetaDataUtil;
import com.me.smp.common.collections.SMPPolicyDataProvider;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

/**
 * 
 *  This class has Utilities for App Group Service
 * 
 */
public class AppGroupDBUtil {

	/**
	 * Shared by every method for both logp and log calls; failures in cleanup and lookup methods
	 * end up here rather than reaching the caller.
	 */
	private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
   	/**
   	 * Passed as the source class to logp and into AppCtrlLogUtil messages so log lines name this
   	 * utility.
   	 */
   	private static String sourceClass = AppGroupDBUtil.class.getName();
   	
   	/**
   	 * This method validates the given appgroup bean for default appgroups
	 *
   	 * @param appGroupBean
   	 * @param operationType
   	 * @throws DCAPIException
   	 */
	public void validateBeanForDefaultAppGroup(AppGroupBean appGroupBean, int operationType) throws DCAPIException {
		// Only codes 1 and 2 are handled; any other value falls out of the switch with no check
		// and leaves the bean untouched.
		switch (operationType) {
			case 1:
				// Code 1 needs the default group resource the group will belong to; without it the
				// request is rejected with 406 before any lookup.
				if (appGroupBean.defaultGroupResourceID()==null) {
					throw new DCAPIException(Response.Status.NOT_ACCEPTABLE, Long.valueOf(Response.Status.NOT_ACCEPTABLE.getStatusCode()), "Invalid resource ID");
				}
				// The resource must already have at least one policy linked under the "AppGroup"
				// kind for the bean's customer; an empty list means 403.
				if(new SMPPolicyDataProvider().getPolicyIDAssociatedToGroup(appGroupBean.defaultGroupResourceID(), "AppGroup", appGroupBean.getCustomerID()).isEmpty()){
					throw new DCAPIException(Response.Status.FORBIDDEN, Long.valueOf(Response.Status.FORBIDDEN.getStatusCode()), "You are not allowed to perform this operation");	
				}
				// The null checks come first because comparing a null Integer with != 2 would
				// unbox it and throw NullPointerException; the category must be exactly 2 and the
				// type one of DEFAULT_APPGROUP_TYPES.
				if (appGroupBean.getAppGroupCategory()==null || appGroupBean.getAppGroupCategory() != 2 || appGroupBean.getAppGroupType() == null || !Arrays.asList(AppCtrlConstants.DEFAULT_APPGROUP_TYPES).contains(appGroupBean.getAppGroupType()))
				{
					throw new DCAPIException(Response.Status.FORBIDDEN, Long.valueOf(Response.Status.FORBIDDEN.getStatusCode()), "You are not allowed to perform this operation");
				}
				else if (!appGroupBean.validateAddedRules())
				{
					// Reached when validateAddedRules reports false, which this add path reports
					// as no app selected (406).
					throw new DCAPIException(Response.Status.NOT_ACCEPTABLE, Long.valueOf(Response.Status.NOT_ACCEPTABLE.getStatusCode()), "No app is selected for the Application Group");
				}
				else	
				{
					// A single added rule whose type is outside DEFAULT_APPGROUP_RULE_TYPES
					// rejects the whole request, and this happens before setValues, so the bean is
					// never half rewritten.
					for (AppRulePostBean appRulesBean:appGroupBean.getAddedRules() ){
						if(!Arrays.asList(AppCtrlConstants.DEFAULT_APPGROUP_RULE_TYPES).contains(appRulesBean.getAppRuleType()))
						{
							throw new DCAPIException(Response.Status.FORBIDDEN, Long.valueOf(Response.Status.FORBIDDEN.getStatusCode()), "You are not allowed to perform this operation");	
						}
					}
					// Null goes in every slot except type, category, platform, added rules and the
					// default group resource, so name, description and group ID are not forwarded
					// on this path.
					appGroupBean.setValues(null, null, null, null, appGroupBean.getAppGroupType(), appGroupBean.getAppGroupCategory(), appGroupBean.getPlatformID(), null, null, appGroupBean.getAddedRules(),null, null, null, null,null,null,appGroupBean.getDefaultGroupResource());
				}
				break;
			case 2:
				// Code 2 works on an existing group, so a missing ID or the -1 placeholder gives
				// 400.
				if (appGroupBean.getGroupID()==null || appGroupBean.getGroupID() == -1L) {
					throw new DCAPIException(Response.Status.BAD_REQUEST, Long.valueOf(Response.Status.BAD_REQUEST.getStatusCode()), "Application Group not created");
				}
				else if (appGroupBean.getAppGroupCategory()==null || appGroupBean.getAppGroupCategory() != 2 || appGroupBean.getAppGroupType() == null || !Arrays.asList(AppCtrlConstants.DEFAULT_APPGROUP_TYPES).contains(appGroupBean.getAppGroupType()))
				{
					throw new DCAPIException(Response.Status.FORBIDDEN, Long.valueOf(Response.Status.FORBIDDEN.getStatusCode()), "You are not allowed to perform this operation");
				}
				else if (!appGroupBean.validateRemovedRules()) {
					// Only removed rules count as a change here; a request whose removed list
					// fails validateRemovedRules gets 304 even if it also lists added rules.
					throw new DCAPIException(Response.Status.NOT_MODIFIED, Long.valueOf(Response.Status.NOT_MODIFIED.getStatusCode()), "No change in AppGroup");
				}
				else
				{
					// Removed rules obey the same type whitelist as added rules in code 1.
					for (AppRulePostBean appRulesBean:appGroupBean.getRemovedRules() ){
						if(!Arrays.asList(AppCtrlConstants.DEFAULT_APPGROUP_RULE_TYPES).contains(appRulesBean.getAppRuleType()))
						{
							throw new DCAPIException(Response.Status.FORBIDDEN, Long.valueOf(Response.Status.FORBIDDEN.getStatusCode()), "You are not allowed to perform this operation");	
						}
					}
					// Keeps the group ID and removed rules and passes null for added rules, so
					// this path can only take rules out of a default group.
					appGroupBean.setValues(null, appGroupBean.getGroupID(), null, null, appGroupBean.getAppGroupType(), appGroupBean.getAppGroupCategory(), appGroupBean.getPlatformID(), null, null, null,appGroupBean.getRemovedRules(), null, null, null,null,null,appGroupBean.getDefaultGroupResource());
				}
				break;
		}
	}
	
	/**
	 * This method validates the given appgroup bean for primary appgroups
	 *
	 * @param appGroupBean
	 * @param operationType
	 * @param customerID
	 * @throws DCAPIException
	 */
	
	public void validateBeanForPrimaryAppGroup(AppGroupBean appGroupBean, int operationType, Long customerID) throws DCAPIException {
		// Looks up the stored row for the bean's group ID and customer, then delegates; code 1
		// never reads the result, and codes 2 to 4 reject a null one.
		AppCtrlDBUtil appCtrlDBUtil = new AppCtrlDBUtil();
		Properties appGroupProps = appCtrlDBUtil.getAppGroupProps(customerID, appGroupBean.getGroupID(), null, null);
		validateBeanForPrimaryAppGroup(appGroupBean, operationType,appGroupProps);
	}
	
	/**
	 * This method validates the given appgroup bean for primary appgroups
	 *
	 * @param appGroupBean
	 * @param operationType
	 * @param appGroupProps
	 * @throws DCAPIException
	 */
	
	public void validateBeanForPrimaryAppGroup(AppGroupBean appGroupBean, int operationType,Properties appGroupProps) throws DCAPIException {
		// Codes 1 and 2 validate the request body; code 3 falls through into code 4, and both
		// check only the stored group; other codes do nothing.
		switch (operationType) {
			case 1:
				// A name that SyMUtil.isStringValid rejects stops the add with 406 before any type
				// checks.
				if (!SyMUtil.isStringValid(appGroupBean.getAppGroupName())){
					throw new DCAPIException(Response.Status.NOT_ACCEPTABLE, Long.valueOf(Response.Status.NOT_ACCEPTABLE.getStatusCode()), "Name should not be empty");
				}
				else if (appGroupBean.getAppGroupCategory()==null || appGroupBean.getAppGroupCategory() != 0 || appGroupBean.getAppGroupType() == null || !Arrays.asList(AppCtrlConstants.PRIMARY_APPGROUPS).contains(appGroupBean.getAppGroupType()) || appGroupBean.getPlatformID() == null || !Arrays.asList(AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS).contains(appGroupBean.getPlatformID()))
				{
					// Thrown unless the category is 0, the type is in PRIMARY_APPGROUPS and the
					// platform ID is in APPCTRL_SUPPORTED_PLATFORMS; each null is caught before
					// its unboxed comparison.
					throw new DCAPIException(Response.Status.FORBIDDEN, Long.valueOf(Response.Status.FORBIDDEN.getStatusCode()), "You are not allowed to perform this operation");
				}
				else if (!appGroupBean.validateAddedRules())
				{
					throw new DCAPIException(Response.Status.NOT_ACCEPTABLE, Long.valueOf(Response.Status.NOT_ACCEPTABLE.getStatusCode()), "No app is selected for the Application Group");
				}
				else	
				{
					// Unlike the other add paths, the description and name both go through; group
					// ID and removed rules are passed as null.
					appGroupBean.setValues(null, null, null, null, appGroupBean.getAppGroupType(), appGroupBean.getAppGroupCategory(), appGroupBean.getPlatformID(), appGroupBean.getDescription(), null, appGroupBean.getAddedRules(),null, null, null, appGroupBean.getAppGroupName(),null,null,null);
				}
				break;
			case 2:
				// A null result means no stored group matched the ID and customer, reported as
				// 400.
				if (appGroupProps == null) {
					throw new DCAPIException(Response.Status.BAD_REQUEST, Long.valueOf(Response.Status.BAD_REQUEST.getStatusCode()), "Invalid Application Group ID");
				}
				// Type and category come from the stored properties, not from the request, so a
				// modify cannot change them; only the platform is taken from the bean.
				Integer appGroupType=Integer.parseInt(appGroupProps.get("GROUP_TYPE").toString());
				Integer appGroupCategory=Integer.parseInt(appGroupProps.get("GROUP_CATEGORY").toString());
				Integer platformType= appGroupBean.getPlatformID();

				// The stored group must be category 0 with a primary type; groups that only pass
				// the 0-or-2 category check in code 4 are refused here.
				if (appGroupCategory==null || appGroupCategory != 0 || appGroupType == null || !Arrays.asList(AppCtrlConstants.PRIMARY_APPGROUPS).contains(appGroupType))
				{
					throw new DCAPIException(Response.Status.FORBIDDEN, Long.valueOf(Response.Status.FORBIDDEN.getStatusCode()), "You are not allowed to perform this operation");
				}

				// When a default group resource ID is present, only rule additions scoped to that
				// custom group are accepted: the group must reach it through a policy, at least
				// one added rule must validate, every rule type must be a default-group type, and
				// the break skips the name and description checks below.
				if(appGroupBean.defaultGroupResourceID()!=null){ /*check if app group is associated to CG */
					
					if(!isAppgroupAssociatedToCG(appGroupBean.defaultGroupResourceID(),appGroupBean.getGroupID())){
						throw new DCAPIException(Response.Status.FORBIDDEN, Long.valueOf(Response.Status.FORBIDDEN.getStatusCode()), "You are not allowed to perform this operation");	
					}	
					// Here an empty added list means no change (304) rather than 406, since the
					// group already exists.
					if (!appGroupBean.validateAddedRules()){
						throw new DCAPIException(Response.Status.NOT_MODIFIED, Long.valueOf(Response.Status.NOT_MODIFIED.getStatusCode()), "No change in AppGroup");
					}
					for (AppRulePostBean appRulesBean:appGroupBean.getAddedRules() ){
						if(!Arrays.asList(AppCtrlConstants.DEFAULT_APPGROUP_RULE_TYPES).contains(appRulesBean.getAppRuleType()))
						{
							throw new DCAPIException(Response.Status.FORBIDDEN, Long.valueOf(Response.Status.FORBIDDEN.getStatusCode()), "You are not allowed to perform this operation");	
						}
					}
					// Name, description and removed rules are passed as null, so this branch can
					// only add rules for the custom group.
					appGroupBean.setValues(null, appGroupBean.getGroupID(), null, null, appGroupType, appGroupCategory, platformType, null, null, appGroupBean.getAddedRules(),null, null, null, null,null,null,appGroupBean.getDefaultGroupResource());
					break;
				} 
				
				// Stored name and description are read so that a request that changes nothing can
				// be told apart from a rename or a new description.
				String appGroupName=appGroupProps.get("GROUP_NAME").toString();
				String desc=appGroupProps.get("DESCRIPTION").toString();
				// 304 only when all four are unchanged; for example a request with no rule lists
				// but a new name passes and is saved.
				if (!appGroupBean.validateAddedRules() && !appGroupBean.validateRemovedRules() && appGroupBean.getAppGroupName().equals(appGroupName) && appGroupBean.getDescription().equals(desc)) {
					throw new DCAPIException(Response.Status.NOT_MODIFIED, Long.valueOf(Response.Status.NOT_MODIFIED.getStatusCode()), "No change in AppGroup");
				}
				else	
				{
					// Keeps both rule lists, the new name and description, and the stored type and
					// category, overwriting whatever type or category the request sent.
					appGroupBean.setValues(null, appGroupBean.getGroupID(), null, null, appGroupType, appGroupCategory, platformType, appGroupBean.getDescription(), null, appGroupBean.getAddedRules(), appGroupBean.getRemovedRules(), null, null, appGroupBean.getAppGroupName(),null,null,null);
				}
				break;
				
			case 3:
				// Deletion is refused while any policy still links to the group; with no break, a
				// group that passes falls into code 4's checks on its stored row.
				if(!isAppGroupDeleteAllowed(appGroupBean.getGroupID())) {
					throw new DCAPIException(DCAPIErrorCodes.UAC_UNAUTHORIZED, "acp.appgroup.delete.block_assoc_appgroup", new String[]{});
				}
			case 4:
				// Codes 3 and 4 share this check; neither rewrites the bean.
				if (appGroupProps == null) {
					throw new DCAPIException(Response.Status.BAD_REQUEST, Long.valueOf(Response.Status.BAD_REQUEST.getStatusCode()), "Invalid Application Group ID");
				}
				appGroupType=Integer.parseInt(appGroupProps.get("GROUP_TYPE").toString());
				appGroupCategory=Integer.parseInt(appGroupProps.get("GROUP_CATEGORY").toString());
			
				// Unlike code 2, category 2 is also accepted here, so default-category groups pass
				// as long as their type is in PRIMARY_APPGROUPS.
				if (appGroupCategory==null || (!Arrays.asList(0, 2).contains(appGroupCategory)) || appGroupType == null || !Arrays.asList(AppCtrlConstants.PRIMARY_APPGROUPS).contains(appGroupType))
				{
					throw new DCAPIException(Response.Status.FORBIDDEN, Long.valueOf(Response.Status.FORBIDDEN.getStatusCode()), "You are not allowed to perform this operation");
				}
				break;
		}
	}
	
	
	/**
	 * This method validates the given appgroup bean for privilege appgroups
	 *
	 * @param appGroupBean
	 * @param operationType
	 * @param appGroupProps
	 * @throws DCAPIException
	 */
	
	public void validateBeanForPrivilegeAppGroup(AppGroupBean appGroupBean, int operationType, Properties appGroupProps) throws DCAPIException {
		// Only codes 1 and 2 are handled; appGroupProps is read only by code 2.
		switch (operationType) {
		case 1:
			// Code 1 needs category 0 and a type from PRIVILEGE_TYPES; nulls are rejected before
			// unboxing.
			if (appGroupBean.getAppGroupCategory()==null || appGroupBean.getAppGroupCategory() != 0 ||  appGroupBean.getAppGroupType()==null || !Arrays.asList(AppCtrlConstants.PRIVILEGE_TYPES).contains(appGroupBean.getAppGroupType())){
				throw new DCAPIException(Response.Status.FORBIDDEN, Long.valueOf(Response.Status.FORBIDDEN.getStatusCode()), "You are not allowed to perform this operation");	
			}
			else if (!Arrays.asList(AppCtrlConstants.PRIVILEGE_ALL_WHITE_LISTED_APPGROUP_TYPES).contains(appGroupBean.getAppGroupType()) && !appGroupBean.validateAddedRules() && !appGroupBean.isManualElevationEnabled()) {
                // An empty added list is tolerated for all-whitelisted types and when manual
                // elevation is on; every other privilege group must list at least one app.
                throw new DCAPIException(Response.Status.NOT_ACCEPTABLE, Long.valueOf(Response.Status.NOT_ACCEPTABLE.getStatusCode()), "No app is selected for the Application Group");
            }
			else if(!isRuleOnPlatform(appGroupBean.getAddedRules(), appGroupBean.getPlatformID(), appGroupBean.getCustomerID())){
				 // An empty added list makes isRuleOnPlatform return true, so groups allowed to
				 // have no rules pass straight to the per-rule checks.
				 throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, I18N.getMsg("acp.appgroup.rule.platform_mismatch"));	
			}
			else
			{
				// Each rule must be a privilege rule type, and when the group type is
				// all-whitelisted it must also be in the narrower all-whitelisted rule set; both
				// lists are tested per rule.
				for (AppRulePostBean appRulesBean:appGroupBean.getAddedRules() ){
					if(!Arrays.asList(AppCtrlConstants.PRIVILEGE_APPGROUP_RULE_TYPES).contains(appRulesBean.getAppRuleType()))
					{
						throw new DCAPIException(Response.Status.FORBIDDEN, Long.valueOf(Response.Status.FORBIDDEN.getStatusCode()), "You are not allowed to perform this operation");	
					}
					if(Arrays.asList(AppCtrlConstants.PRIVILEGE_ALL_WHITE_LISTED_APPGROUP_TYPES).contains(appGroupBean.getAppGroupType()) && !Arrays.asList(AppCtrlConstants.PRIVILEGE_ALL_WHITE_LISTED_APPGROUP_RULE_TYPES).contains(appRulesBean.getAppRuleType())){
						throw new DCAPIException(Response.Status.FORBIDDEN, Long.valueOf(Response.Status.FORBIDDEN.getStatusCode()), "You are not allowed to perform this operation");	
					}
				}
				// Description, group ID and removed rules go in as null; name, type, category,
				// platform and added rules are forwarded.
				appGroupBean.setValues(null, null, null, null, appGroupBean.getAppGroupType(), appGroupBean.getAppGroupCategory(), appGroupBean.getPlatformID(), null, null, appGroupBean.getAddedRules(),null, null, null, appGroupBean.getAppGroupName(),null,null,null);
			}
			break;
			case 2:
				// With manual elevation enabled the category and type checks are skipped entirely,
				// so such a request passes this gate whatever its category and type.
				if (!appGroupBean.isManualElevationEnabled() && (appGroupBean.getAppGroupCategory()==null || appGroupBean.getAppGroupCategory() != 0 || appGroupBean.getAppGroupType() == null || !Arrays.asList(AppCtrlConstants.PRIVILEGE_TYPES).contains(appGroupBean.getAppGroupType()))){
					throw new DCAPIException(Response.Status.FORBIDDEN, Long.valueOf(Response.Status.FORBIDDEN.getStatusCode()), "You are not allowed to perform this operation");	
				}
				// appGroupProps must hold the stored GROUP_TYPE and MANUAL_ELEVATION values, since
				// both are read here without a null check.
				Integer oldAppGroupType = Integer.valueOf(appGroupProps.get("GROUP_TYPE").toString());
				Integer newAppGroupType = appGroupBean.getAppGroupType();
                // The stored flag is parsed from its string form and compared with the request, so
                // true means the request toggles manual elevation.
                Boolean isManualElevationModified = Boolean.parseBoolean(appGroupProps.get("MANUAL_ELEVATION").toString()) != appGroupBean.isManualElevationEnabled();
                // Rule changes are required only when config-specific apps are enabled and either
                // the type and elevation flag are both unchanged, or the type moves from an
                // all-whitelisted to a specific one; for example a pure type change with the flag
                // off needs no rule edits.
                Boolean isValidateAddOrRemovedRules = (oldAppGroupType == newAppGroupType && ! isManualElevationModified && appGroupBean.isConfigSpecificAppEnabled()) || ((Arrays.asList(AppCtrlConstants.PRIVILEGE_ALL_WHITE_LISTED_APPGROUP_TYPES).contains(oldAppGroupType) && Arrays.asList(AppCtrlConstants.PRIVILEGE_SPECIFIC_APPGROUP_TYPES).contains(newAppGroupType)) && appGroupBean.isConfigSpecificAppEnabled());
                // When rule changes are required but neither list validates, the request is a
                // no-op and gets 304.
                if(isValidateAddOrRemovedRules && !appGroupBean.validateAddedRules() && !appGroupBean.validateRemovedRules()) {
                    throw new DCAPIException(Response.Status.NOT_MODIFIED, Long.valueOf(Response.Status.NOT_MODIFIED.getStatusCode()), "No change in AppGroup");
                }
				else if(!isRuleOnPlatform(appGroupBean.getAddedRules(), appGroupBean.getPlatformID(), appGroupBean.getCustomerID())){
					 throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, I18N.getMsg("acp.appgroup.rule.platform_mismatch"));
				}
				else
				{
					// Added rules get the same two-level type check as in code 1.
					for (AppRulePostBean appRulesBean:appGroupBean.getAddedRules() ){
						if(!Arrays.asList(AppCtrlConstants.PRIVILEGE_APPGROUP_RULE_TYPES).contains(appRulesBean.getAppRuleType()))
						{
							throw new DCAPIException(Response.Status.FORBIDDEN, Long.valueOf(Response.Status.FORBIDDEN.getStatusCode()), "You are not allowed to perform this operation");
						}
						if(Arrays.asList(AppCtrlConstants.PRIVILEGE_ALL_WHITE_LISTED_APPGROUP_TYPES).contains(appGroupBean.getAppGroupType()) && !Arrays.asList(AppCtrlConstants.PRIVILEGE_ALL_WHITE_LISTED_APPGROUP_RULE_TYPES).contains(appRulesBean.getAppRuleType())){
							throw new DCAPIException(Response.Status.FORBIDDEN, Long.valueOf(Response.Status.FORBIDDEN.getStatusCode()), "You are not allowed to perform this operation");	
						}
					}
					// Removed rules are held to the same type rules, judged against the requested
					// group type rather than the stored one.
					for (AppRulePostBean appRulesBean:appGroupBean.getRemovedRules() ){
						if(!Arrays.asList(AppCtrlConstants.PRIVILEGE_APPGROUP_RULE_TYPES).contains(appRulesBean.getAppRuleType()))
						{
							throw new DCAPIException(Response.Status.FORBIDDEN, Long.valueOf(Response.Status.FORBIDDEN.getStatusCode()), "You are not allowed to perform this operation");
						}
						if(Arrays.asList(AppCtrlConstants.PRIVILEGE_ALL_WHITE_LISTED_APPGROUP_TYPES).contains(appGroupBean.getAppGroupType()) && !Arrays.asList(AppCtrlConstants.PRIVILEGE_ALL_WHITE_LISTED_APPGROUP_RULE_TYPES).contains(appRulesBean.getAppRuleType())){
							throw new DCAPIException(Response.Status.FORBIDDEN, Long.valueOf(Response.Status.FORBIDDEN.getStatusCode()), "You are not allowed to perform this operation");	
					    }
					}
					// The group ID slot is null here, unlike primary-group modify; both rule lists
					// and the name are forwarded.
					appGroupBean.setValues(null, null, null, null, appGroupBean.getAppGroupType(), appGroupBean.getAppGroupCategory(), appGroupBean.getPlatformID(), null, null, appGroupBean.getAddedRules(), appGroupBean.getRemovedRules(),null, null, appGroupBean.getAppGroupName(),null,null,null);
				}
				break;
		}
	}
	
	/**
	 * This method validates the given appgroup bean for child process appgroups
	 *
	 * @param appGroupBean
	 * @param operationType
	 * @throws DCAPIException
	 */
	
	public void validateBeanForChildProcessAppGroup(AppGroupBean appGroupBean, int operationType) throws DCAPIException {
		// Child-process groups are identified only by category 0 and type 6; codes other than 1
		// and 2 do nothing.
		switch (operationType) {
			case 1:
				// Same identity test in both branches; nulls are rejected before the unboxed
				// comparisons.
				if (appGroupBean.getAppGroupCategory()==null || appGroupBean.getAppGroupCategory() != 0 ||  appGroupBean.getAppGroupType()==null || appGroupBean.getAppGroupType() != 6)
				{
					throw new DCAPIException(Response.Status.FORBIDDEN, Long.valueOf(Response.Status.FORBIDDEN.getStatusCode()), "You are not allowed to perform this operation");	
				}
				else if (!appGroupBean.validateAddedRules())
				{
					// Adding a child-process group with no valid added rules is refused with 406.
					throw new DCAPIException(Response.Status.NOT_ACCEPTABLE, Long.valueOf(Response.Status.NOT_ACCEPTABLE.getStatusCode()), "No app is selected for the Application Group");
				}
				else if(!isRuleOnPlatform(appGroupBean.getAddedRules(), appGroupBean.getPlatformID(), appGroupBean.getCustomerID())){	
					 // Any added app that is missing on the target platform fails the whole add
					 // with the platform mismatch message.
					 throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, I18N.getMsg("acp.appgroup.rule.platform_mismatch"));
				}
				else
				{
					// Every added rule type must be in CHILD_PROCESS_APPRGOUP_RULE_TYPES.
					for (AppRulePostBean appRulesBean:appGroupBean.getAddedRules() ){
						if(!Arrays.asList(AppCtrlConstants.CHILD_PROCESS_APPRGOUP_RULE_TYPES).contains(appRulesBean.getAppRuleType()))
						{
							throw new DCAPIException(Response.Status.FORBIDDEN, Long.valueOf(Response.Status.FORBIDDEN.getStatusCode()), "You are not allowed to perform this operation");	
						}
					}
					// Forwards name, type, category, platform and added rules; group ID,
					// description and removed rules are passed as null.
					appGroupBean.setValues(null, null, null, null, appGroupBean.getAppGroupType(), appGroupBean.getAppGroupCategory(), appGroupBean.getPlatformID(), null, null, appGroupBean.getAddedRules(),null,null, null, appGroupBean.getAppGroupName(),null,null,null);
				}
				break;
			case 2:
				if (appGroupBean.getAppGroupCategory()==null || appGroupBean.getAppGroupCategory() != 0 ||  appGroupBean.getAppGroupType()==null || appGroupBean.getAppGroupType() != 6)
				{
					throw new DCAPIException(Response.Status.FORBIDDEN, Long.valueOf(Response.Status.FORBIDDEN.getStatusCode()), "You are not allowed to perform this operation");	
				}
				else if (!appGroupBean.validateAddedRules() && !appGroupBean.validateRemovedRules()) {
					// Modify needs at least one added or removed rule; otherwise 304.
					throw new DCAPIException(Response.Status.NOT_MODIFIED, Long.valueOf(Response.Status.NOT_MODIFIED.getStatusCode()), "No change in AppGroup");
				}
				else if(!isRuleOnPlatform(appGroupBean.getAddedRules(), appGroupBean.getPlatformID(), appGroupBean.getCustomerID())){	
					 // Only added rules are checked against the platform; removed rules are
					 // type-checked below.
					 throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, I18N.getMsg("acp.appgroup.rule.platform_mismatch"));
				}
				else
				{
					// Added and removed rules share one whitelist, checked in two passes; the
					// first bad rule stops the request.
					for (AppRulePostBean appRulesBean:appGroupBean.getAddedRules() ){
						if(!Arrays.asList(AppCtrlConstants.CHILD_PROCESS_APPRGOUP_RULE_TYPES).contains(appRulesBean.getAppRuleType()))
						{
							throw new DCAPIException(Response.Status.FORBIDDEN, Long.valueOf(Response.Status.FORBIDDEN.getStatusCode()), "You are not allowed to perform this operation");
						}
					}
					for (AppRulePostBean appRulesBean:appGroupBean.getRemovedRules() ){
						if(!Arrays.asList(AppCtrlConstants.CHILD_PROCESS_APPRGOUP_RULE_TYPES).contains(appRulesBean.getAppRuleType()))
						{
							throw new DCAPIException(Response.Status.FORBIDDEN, Long.valueOf(Response.Status.FORBIDDEN.getStatusCode()), "You are not allowed to perform this operation");
						}
					}
					// Both rule lists are forwarded, with group ID and description passed as null.
					appGroupBean.setValues(null, null, null, null, appGroupBean.getAppGroupType(), appGroupBean.getAppGroupCategory(), appGroupBean.getPlatformID(), null, null, appGroupBean.getAddedRules(), appGroupBean.getRemovedRules(), null, null, appGroupBean.getAppGroupName(),null,null,null);
				}
				break;
		}
	}
	
	/**
     * This function sets TAAppGroup values in beans to appgroup bean 
     * 
     * @param temporaryAccessSettingsBean holding the Temporary access specific appgroup
     * @param resourceID
     * @param appGroupType
     * @param customerID
     * @param userID
     */		
	public void setBeanForTAAppGroup(TemporaryAccessSettingsBean temporaryAccessSettingsBean, Long resourceID, int appGroupType, Long customerID, Long userID)
    {
		// The bean inside the settings object is read for its values, then replaced by a new bean
		// at the end; the caller's original bean object is not modified.
		AppGroupBean appGroupBean=temporaryAccessSettingsBean.getSpecificAppGroup();
		AppGroupBean specificAppgroupBean = new AppGroupBean();
		Long currentTime=SyMUtil.getCurrentTimeInMillis();
		// A blank or invalid name is replaced by a generated one; for example resource 501, type 4
		// and time 1000 give "TA_APPGROUP_501_4_1000".
		String appGroupName = (SyMUtil.isStringValid(appGroupBean.getAppGroupName())) ? appGroupBean.getAppGroupName() : "TA_APPGROUP_"+resourceID+"_"+appGroupType+"_"+currentTime;
		// Creator, creation time and group ID are kept only when positive, otherwise replaced by
		// the caller, now and -1; all three must be non-null because longValue is called on them.
		Long createdBy =  (appGroupBean.getCreatedBy().longValue()>0)?appGroupBean.getCreatedBy() : userID;
		Long createdTime =  (appGroupBean.getCreatedTime().longValue()>0)?appGroupBean.getCreatedTime() : currentTime;
		Long appGroupID =  (appGroupBean.getGroupID().longValue()>0)?appGroupBean.getGroupID() : -1L;
		specificAppgroupBean.setGroupID(appGroupID);
		specificAppgroupBean.setAppGroupType(appGroupType);
		// Category is always set to 3 and platform to 1, whatever the incoming bean held; the
		// modifier is always this caller at the current time.
		specificAppgroupBean.setAppGroupCategory(3);
		specificAppgroupBean.setCustomerID(customerID);
		specificAppgroupBean.setAppGroupName(appGroupName);
		specificAppgroupBean.setCreatedBy(createdBy);
		specificAppgroupBean.setCreatedTime(createdTime);
		specificAppgroupBean.setModifiedBy(userID);
		specificAppgroupBean.setModifiedTime(currentTime);
		specificAppgroupBean.setAddedRules(appGroupBean.getAddedRules());
		specificAppgroupBean.setRemovedRules(appGroupBean.getRemovedRules());
		specificAppgroupBean.setPlatformID(1);
		temporaryAccessSettingsBean.setSpecificAppGroup(specificAppgroupBean);
    }
	
	
   /**
    * This function cleans up Undeleted DefaultAppGroups
    */
	public void cleanUpDefaultAppGroups()
	{
		final String sourceMethod = "cleanUpDefaultAppGroups";
		try
		{
			// Maps each group ID to its customer, because the JSON path built later needs both.
			HashMap<Long,Long> defaultAppGroupIdMap = new HashMap<Long, Long>();

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ApplicationGroupDetails"));
			// The code's own convention elsewhere treats join type 1 as a left join; together with
			// the null check on APP_GROUP_ID, this selects category-2 groups with no resource
			// link.
			selectQuery.addJoin(new Join("ApplicationGroupDetails", "DefaultAppGroupToResourceRel", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, 1));
			Criteria criteria = new Criteria(Column.getColumn("DefaultAppGroupToResourceRel", "APP_GROUP_ID"), null, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("ApplicationGroupDetails", "GROUP_CATEGORY" ), 2, 0));
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ApplicationGroupDetails", "CUSTOMER_ID"));
			DataObject dataObject = DataAccess.get(selectQuery);
			if(dataObject != null && !dataObject.isEmpty())
			{
				Iterator iterator = dataObject.getRows("ApplicationGroupDetails");
				while(iterator.hasNext())
				{
					Row row = (Row) iterator.next();
					Long appGroupID = (Long) row.get("APP_GROUP_ID");
					Long customerId = (Long) row.get("CUSTOMER_ID");
					defaultAppGroupIdMap.put(appGroupID, customerId);
				}
				// All orphan rows are deleted in one call keyed by the collected IDs; the files
				// are removed only after that succeeds.
				DataAccess.delete(new Criteria(Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"), defaultAppGroupIdMap.keySet().toArray(), 8));
				//Delete the associated JSON file in File Store
				for(Long defaultAppGroupId : defaultAppGroupIdMap.keySet())
				{
					// If deleting one file throws, the loop stops and the remaining files stay in
					// the store, with the exception logged below.
					String appGroupFileName = SMPMetaDataUtil.getJsonPathForAppGroups(defaultAppGroupIdMap.get(defaultAppGroupId),defaultAppGroupId);
					// The existence check avoids calling deleteFile for groups whose JSON was
					// never written.
					if(ApiFactory.getFileAccessAPI().isFileExists(appGroupFileName))
					{
						ApiFactory.getFileAccessAPI().deleteFile(appGroupFileName);
					}
				}
			}
			appCtrlLogger.logp(Level.INFO, sourceClass, sourceMethod, "Cleaning up Undeleted DefaultAppGroups completed successfully");

		} 
		catch (Exception e) 
		{
			// Every failure is logged at INFO and swallowed, so callers never see an exception
			// from this cleanup.
			appCtrlLogger.logp(Level.INFO, sourceClass, sourceMethod, "Exception Occurred while cleaning up Undeleted DefaultAppGroups",e);
		}
	}
	
	/**
	 * Clearing elevated applications Report data that are 90 days old or older
	 */
	public void cleanUpElevatedAppsData() {
		final String sourceMethod = "cleanUpElevatedAppsData";
		try {
			// Threshold in whole days; the criteria below compares each row's age in days against
			// it.
			Integer numberOfDays= 90;
			Long currentTime = System.currentTimeMillis();
			Long oneDayPeriod = 24 * 60 * 60 * 1000L;
			// Elapsed milliseconds are computed in the query as now minus ELEVATED_TIME, then
			// divided by 86,400,000; for example a row elevated 7,776,000,000 ms ago has an age of
			// 90 days.
			Column column1 = Column.createOperation(Operation.operationType.SUBTRACT, currentTime,  Column.getColumn("ElevatedApplications", "ELEVATED_TIME"));
			column1.setType(-5);
			Column column2 = Column.createOperation(Operation.operationType.DIVIDE, column1,  oneDayPeriod);
			column2.setType(4);
			Criteria deleteCriteria = new Criteria(column2, numberOfDays, 4);
			DeleteQuery deleteQuery = new DeleteQueryImpl("ElevatedApplications");
			deleteQuery.setCriteria(deleteCriteria);
			// One delete query removes every matching row; failures are logged as SEVERE and not
			// rethrown.
			SyMUtil.getPersistence().delete(deleteQuery);
			appCtrlLogger.logp(Level.INFO, sourceClass, sourceMethod, " Cleaning up Old Elevated apps report data completed successfully");
		}
		catch (Exception ex) {
			appCtrlLogger.logp(Level.SEVERE, sourceClass, sourceMethod, "Exception while deleting Old Elevated apps report data", ex);
		}	
	}
	
	/**
	 * To validate if the app rules are ready for deployment in the specified platform
	 * @param appRuleBeans
	 * @param platformID
	 * @param customerID
	 * @return
	 */
	public boolean isRuleOnPlatform(List<AppRulePostBean> appRuleBeans,Integer platformID, Long customerID) {
		// count holds only the last chunk's result; totalSize is the running sum that is compared
		// with each list's size.
		long count = 0;
		int totalSize = 0;
		// Rules are checked one at a time, unverified IDs before verified ones, and the first list
		// whose counted rows differ from its size returns false; an empty rule list returns true.
		for (AppRulePostBean appRulesBean : appRuleBeans) {
			// The rule type is converted through its string form so it can select the dependency
			// tables.
			Integer ruleType =Integer.parseInt(appRulesBean.getAppRuleType().toString());
			List appRuleUnverifiedRepoIDs = appRulesBean.getUnVerifiedAppRepoIDs();
			
			int size = appRuleUnverifiedRepoIDs.size();
			// Reset per list so unverified and verified counts are compared separately.
			totalSize = 0;
			if(!appRuleUnverifiedRepoIDs.isEmpty()){
				// the repo IDs are counted in batches of 2000
				for (int i = 0; i < size; i = i + 2000) {
		            // Chunks are at most 2000 IDs; for 4500 IDs the ranges are 0-2000, 2000-4000
		            // and 4000-4500, and their counts must sum to 4500.
		            int endRowCount = i + 2000;
		            if ((i + 2000) > size || size < 2000) {
		                endRowCount = size;
		            }
		            
		            // A null or -1 platform, or a failed query, yields 0, so any non-empty list
		            // then makes this method return false.
		            count = (long) getAppGroupDeployedRuleData(platformID, ruleType,  appRuleUnverifiedRepoIDs.subList(i, endRowCount), customerID);
		           		
		            totalSize = totalSize + (int) count;
				}
				
				if (totalSize != size) {
					return false;
				}
		 	}
			
			// Verified IDs are counted the same way as the unverified ones above.
			List appRuleVerifiedRepoIDs = appRulesBean.getVerifiedAppRepoIDs();
				
			size = appRuleVerifiedRepoIDs.size();
			totalSize = 0;
			if(!appRuleVerifiedRepoIDs.isEmpty()){
				for (int i = 0; i < size; i = i + 2000) {
		            int endRowCount = i + 2000;
		            if ((i + 2000) > size || size < 2000) {
		                endRowCount = size;
		            }
		            
		            count = (long) getAppGroupDeployedRuleData(platformID, ruleType,  appRuleVerifiedRepoIDs.subList(i, endRowCount), customerID);
		           		
		            totalSize = totalSize + (int) count;
				}
				if (totalSize != size) {
					return false;	
				}
			}
		}
		return true;
	}
	
	/**
	 * Fetch data for deploying the app group in specific platform based on the app rule type
	 * @param platformID
	 * @param appRuleType
	 * @param appRules
	 * @param customerID
	 * @return Count of available apps
	 */
	public int getAppGroupDeployedRuleData(Integer platformID, Integer appRuleType, List appRules, Long customerID) {
		final String sourceMethod = "getAppGroupDeployedRuleData";
		List retVal = new ArrayList();
		int recordCnt = 0;
		SelectQuery selectQuery = null;
	// Without a real platform there is nothing to match, so 0 is returned before any query is
	// built.
	if(platformID == null || platformID == -1) {
			return recordCnt;
		}
	
		RelationalAPI.getInstance();
		DataSet dataSet = null;
		Connection connection=null;
		Criteria recordCountCriteria = null;
		
		// The returned table holds the repo table, mapping table and the column names used to join
		// and match.
		Hashtable ruleDependencyTables = new AppCtrlRulesHandler().getAppRulesDependencyTables(appRuleType);
		selectQuery = new SelectQueryImpl(Table.getTable((String)ruleDependencyTables.get("repoTableName")));
	
		// For rule type 9 there is no platform filter and no join, so only the ID match applies;
		// types 2 and 3 also join the repo table to its mapping table.
		if(appRuleType!=9) {
		if(appRuleType == 2 || appRuleType ==3) {
			selectQuery.addJoin(new Join((String)ruleDependencyTables.get("repoTableName"), (String)ruleDependencyTables.get("repoMappingTableName"), new String[] {(String)ruleDependencyTables.get("repomappingColumnName")}, new String[] {(String)ruleDependencyTables.get("repomappingColumnName")}, 2));
			}
			recordCountCriteria = new Criteria(Column.getColumn((String)ruleDependencyTables.get("repoTableName"), "PLATFORM_ID"), platformID, 0);
		}
		// Matches the mapping table's join column against this chunk of IDs, combined with the
		// platform filter when one was built.
		Criteria appRulesCriteria = new Criteria(Column.getColumn((String)ruleDependencyTables.get("repoMappingTableName"), (String)ruleDependencyTables.get("joinColumnName")), appRules.toArray(), 8);
		recordCountCriteria = recordCountCriteria==null?appRulesCriteria:recordCountCriteria.and(appRulesCriteria);
		selectQuery.setCriteria(recordCountCriteria);
		try {				
			// The count is taken on the mapping table's join column; any exception is logged and
			// leaves recordCnt at 0.
			recordCnt =  DBUtil.getRecordCount(selectQuery,(String)ruleDependencyTables.get("repoMappingTableName"), (String)ruleDependencyTables.get("joinColumnName"));				
		} catch (Exception ex) {
			AppCtrlLogUtil.addLog(appCtrlLogger, Level.SEVERE, "{0}:: {1} :: Exception occurred while getting rule specific Appgroup deployed data: ", new Object[] { sourceClass, sourceMethod }, ex);
		} finally {
			try {
				if (dataSet != null) {
					dataSet.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (Exception exception){
		    	appCtrlLogger.log(Level.WARNING,"class : AppGroupService , method : getAssociatedCustomGroupCountById",exception);
		    }
		}
		return recordCnt;
	}


/**
 * To check whether an appgroup is associated with any policy before appgroup deleting
 * 
 * @param appGroupID
 * @return - true if not associated to any policy, else false.
 */
	public boolean isAppGroupDeleteAllowed(Long appGroupID) {
		int appAssocCount = 0;
		try {
			// Counts policy links for the group; any link, or a query failure, makes deletion
			// disallowed.
			Criteria cri = new Criteria(Column.getColumn("ApplicationPolicyToGroupRel", "APP_GROUP_ID"), appGroupID,
					0);
			appAssocCount = DBUtil.getRecordCount("ApplicationPolicyToGroupRel", "POLICY_GROUP_MAP_ID", cri);
		} catch (Exception e) {
			appCtrlLogger.log(Level.SEVERE, "Exception occurred while checking if an appgroup is unassociated: ", e);
			return false;
		}
		return (appAssocCount == 0);
	}
	
	/**
	 * 
	 * This method checks if the user is allowed to modify the appgroup. Users with the AppCtrl_Admin role are allowed
	 * if they have privileges over all managed computers or created the appgroup. Users with the AppCtrl_Write role
	 * are allowed under the same conditions, but only if the appgroup is not associated to any policy.
	 * 
	 *  
	 *    @param appGroupID
	 * 	  @param userID
	 * 	  @param loginID
	 * 	  @param customerID
	 * 	  @return
	 * 
	 */
	public boolean isAppgroupOperationsAllowed(Long appGroupID, Long userID, Long loginID,
			Long customerID) throws DCAPIException {
		final String sourceMethod = "isAppgroupOperationsAllowed";
		Connection connection = null;
		DataSet dataSet = null;
		boolean allowed = false;
		try {
			boolean isAppctrlWriteRole = false;
			boolean isAppctrlAdminRole = false;
			boolean hasAllManagedComputerRole = false;
			int associatedPolicyCount = 0;
			boolean isCreatedUser = false;
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
			// Restricts the login join to the given login ID so that only this user's accounts and
			// roles are read.
			Criteria loginCri1 = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"),
					Column.getColumn("AaaAccount", "LOGIN_ID"), 0)
							.and(new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginID, 0));
			selectQuery.addJoin(new Join("AaaLogin", "AaaAccount", loginCri1, 2));
			selectQuery.addJoin(
					new Join("AaaAccount", "AaaAuthorizedRole", new String[] { "ACCOUNT_ID" },
							new String[] { "ACCOUNT_ID" }, 2));
			// Only the three role names that the decision below uses are joined; other roles
			// produce no rows.
			Criteria roleCri2 = new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"),
					Column.getColumn("AaaRole", "ROLE_ID"), 0).and(
							new Criteria(Column.getColumn("AaaRole", "NAME"),
									new String[] { "AppCtrl_Write", "AppCtrl_Admin", "All_Managed_Computer" }, 8));
			selectQuery.addJoin(new Join("AaaAuthorizedRole", "AaaRole", roleCri2, 2));
			// The group is matched by both ID and customer, so a group from another customer
			// leaves its columns null and the creator check fails.
			Criteria loginCri3 = new Criteria(Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"), appGroupID,
									0)
							.and(new Criteria(Column.getColumn("ApplicationGroupDetails", "CUSTOMER_ID"), customerID,
									0));
			// Left join on the group ID and customer. The group and its policy links are read
			// whether or not the user created it, and the creator is compared below.
			selectQuery.addJoin(new Join("AaaLogin", "ApplicationGroupDetails", loginCri3, 1));
			selectQuery.addJoin(new Join("ApplicationGroupDetails", "ApplicationPolicyToGroupRel",
					new String[] { "APP_GROUP_ID" }, new String[] { "APP_GROUP_ID" }, 1));
			selectQuery.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("AaaRole", "NAME"));
			selectQuery.addSelectColumn(Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ApplicationGroupDetails", "CREATED_BY"));

			// Grouping by role and group columns, taken before the count column is added, yields
			// one row per role with that role's policy-link count.
			GroupByClause groupBy = new GroupByClause(selectQuery.getSelectColumns());
			selectQuery.setGroupByClause(groupBy);
			Column ASSOCITED_POLICY_NAME_COUNT = Column.getColumn("ApplicationPolicyToGroupRel", "POLICY_GROUP_MAP_ID")
					.count();
			ASSOCITED_POLICY_NAME_COUNT.setColumnAlias("AssociatedPolicyCount");
			selectQuery.addSelectColumn(ASSOCITED_POLICY_NAME_COUNT);

			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
			if (dataSet != null)
				while (dataSet.next()) {
					// Each flag latches once true, since the rows differ only by role and the
					// earlier findings must survive later rows.
					if (!isAppctrlWriteRole) {
						isAppctrlWriteRole = dataSet.getValue("NAME") != null
								&& dataSet.getValue("NAME").equals("AppCtrl_Write");
					}
					if (!isAppctrlAdminRole) {
						isAppctrlAdminRole = dataSet.getValue("NAME") != null
								&& dataSet.getValue("NAME").equals("AppCtrl_Admin");
					}
					if (!hasAllManagedComputerRole) {
						hasAllManagedComputerRole = dataSet.getValue("NAME") != null
								&& dataSet.getValue("NAME").equals("All_Managed_Computer");
					}
					if (!isCreatedUser) {
						isCreatedUser = dataSet.getValue("CREATED_BY") != null
								&& Long.parseLong(dataSet.getValue("CREATED_BY").toString()) == userID;
					}

					// The first non-zero policy count is kept; rows for different roles carry the
					// same group, so any one of them is enough.
					if (associatedPolicyCount == 0) {
						associatedPolicyCount = (dataSet.getValue("AssociatedPolicyCount") != null
								&& ((Integer) dataSet.getValue("AssociatedPolicyCount")) != 0)
										? ((Integer) dataSet.getValue("AssociatedPolicyCount")) : 0;
					}
				}
			// Admin is tested before write, so a user holding both roles is judged by the admin
			// rules and never by the policy-count rule.
			if (isAppctrlAdminRole) {
				if (hasAllManagedComputerRole) {
					allowed = true;
				} else if (isCreatedUser) {
					allowed = true;
				} else {
					throw new DCAPIException(DCAPIErrorCodes.UAC_UNAUTHORIZED,
							"acp.appgroup.modify.block_low_priv_access");
				}
			} else if (isAppctrlWriteRole) {
				if (hasAllManagedComputerRole) {
					if (associatedPolicyCount == 0) {
						allowed = true;
					} else {
						throw new DCAPIException(DCAPIErrorCodes.UAC_UNAUTHORIZED,
								"acp.appgroup.modify.block_assoc_appgroup_access");
					}
				} else {
					if (isCreatedUser) {
						if (associatedPolicyCount == 0) {
							allowed = true;
						} else {
							throw new DCAPIException(DCAPIErrorCodes.UAC_UNAUTHORIZED,
									"acp.appgroup.modify.block_assoc_appgroup_access");
						}
					} else
						throw new DCAPIException(DCAPIErrorCodes.UAC_UNAUTHORIZED,
								"acp.appgroup.modify.block_low_priv_access");
				}
			}
		} catch (DCAPIException dcex) {
			// Denials are rethrown so the caller sees the error key; a user with neither role gets
			// false without an exception.
			throw dcex;
		} catch (Exception e) {
			appCtrlLogger.log(Level.SEVERE,
					"Exception occurred while checking whether appgroup operations are allowed for a particular user: ",
					e);
			// Any other failure means no permission.
			return false;
		} finally {
			try {
				if (dataSet != null)
					dataSet.close();
				if (connection != null)
					connection.close();

			} catch (Exception e) {
				appCtrlLogger.log(Level.SEVERE, "Exception while closing connection", e);
			}

		}
		return allowed;
	}
	
	
	/**
	* This method is used to check whether an appgroup is associated, through a policy, to the given CG. If yes then return true else false.
	* 
	* @param cgID
	* @param appGroupID
	* @return
	*/
	public boolean isAppgroupAssociatedToCG(Long cgID,Long appGroupID){
		boolean isAssociated=false;
		try {
		SelectQuery customWlAsscoiatedCount = new SelectQueryImpl(Table.getTable("FilterToCustomGroupRel"));
		// The filter join is limited to the given custom group, and the chain then follows
		// collection, config data and policy down to the group's policy links.
		Criteria fltrToCGcri1= new Criteria(Column.getColumn("FilterToCustomGroupRel", "FILTER_ID"), Column.getColumn("FilterToCollection", "FILTER_ID"),0).and(Column.getColumn("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"), cgID,0);
		customWlAsscoiatedCount.addJoin(new Join("FilterToCustomGroupRel", "FilterToCollection", fltrToCGcri1,2));
		customWlAsscoiatedCount.addJoin(new Join("FilterToCollection", "CfgDataToCollection", new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, 2));
		customWlAsscoiatedCount.addJoin(new Join("CfgDataToCollection", "CFGDataToPolicy", new String[] {"CONFIG_DATA_ID"}, new String[] {"CONFIG_DATA_ID"}, 2));
		customWlAsscoiatedCount.addJoin(new Join("CFGDataToPolicy", "ApplicationPolicyToGroupRel", new String[] {"POLICY_ID"}, new String[] {"APP_POLICY_ID"}, 2));
		customWlAsscoiatedCount.setCriteria(new Criteria(Column.getColumn("ApplicationPolicyToGroupRel", "APP_GROUP_ID"), appGroupID, 0));
		customWlAsscoiatedCount.addSelectColumn(Column.getColumn("FilterToCustomGroupRel", "GROUP_RESOURCE_ID").count());
		// A count above 0 means at least one policy links the group to the custom group; a failed
		// query leaves the result false.
		int count=DBUtil.getRecordCount(customWlAsscoiatedCount);
		if(count>0)
			isAssociated=true;
		}catch (Exception e) {
			appCtrlLogger.log(Level.SEVERE, "Exception occurred while checking if an appgroup is associated to a CG: ", e);
		}
		return isAssociated;
	}
}
