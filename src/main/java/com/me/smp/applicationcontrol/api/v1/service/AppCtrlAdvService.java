/*
 * Works on a customer's advanced application groups, such as the privilege group and the
 * child-process group, and their rules. Most methods first look up the customer's group of the
 * wanted types through AppCtrlAdvDBUtil and treat a group ID of -1 as no group found. Only after
 * that do they load, update or delete the full group through AppGroupService. Failures are logged
 * to the shared AppCtrlLogger and usually rethrown as DCAPIException with INTERNAL_ERROR. The
 * child-process lookup and the child-on-child switch only log their failures and carry on.
 */
package com.me.smp.applicationcontrol.api.v1.service;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.smp.applicationcontrol.api.v1.model.AppGroupBean;
import com.me.smp.applicationcontrol.api.v1.model.AppRuleBean;
import com.me.smp.applicationcontrol.api.v1.model.AppRuleListBean;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.util.ACPOneLineLogUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlAdvDBUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlDBUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlLogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AppCtrlAdvService {
	
	private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");

    private static String sourceClass = AppCtrlAdvService.class.getName();

    /**
     * When no privilege group exists (ID -1), returns the lookup result unchanged. Otherwise it
     * reloads the full group and copies the ID, type and manual-elevation flag from the lookup
     * result onto the reloaded bean.
     */
    public AppGroupBean getPrivilegeAppGroupBean(Long customerID) throws DCAPIException {
    	String sourceMethod = "getPrivilegeAppGroupBean";
    	AppGroupBean appGroupBean = null;
        Long appGroupID;
        Integer appGroupType;
        Boolean manualElevationEnabled;

        AppCtrlAdvDBUtil appCtrlAdvDBUtil = new AppCtrlAdvDBUtil();
		// This call sits outside the try, so a failure here, or a null bean used on the next
		// lines, reaches the caller without being wrapped in DCAPIException.
		appGroupBean = appCtrlAdvDBUtil.getAdvanceAppGroupByType(customerID, AppCtrlConstants.PRIVILEGE_TYPES, 0);
        appGroupID = appGroupBean.getGroupID();
        appGroupType = appGroupBean.getAppGroupType();
        manualElevationEnabled = appGroupBean.isManualElevationEnabled();
		
        
		try {
			if (!appGroupID.equals(-1L)) {
			    appGroupBean = new AppGroupService().getAppGroupBean(customerID, appGroupID, null);
			    appGroupBean.setCustomerID(customerID);
				appGroupBean.setGroupID(appGroupID);
				appGroupBean.setAppGroupType(appGroupType);
				appGroupBean.setManualElevationEnabled(manualElevationEnabled);
				// Specific-app configuration counts as off only when the group has no rules,
				// manual elevation is on and the type is 2. For example, 0 rules with elevation on
				// and type 2 gives FALSE, while the same group with one rule gives TRUE.
				appGroupBean.setConfigSpecificAppEnabled(appGroupBean.getApplicationRuleCount() == 0 && appGroupBean.isManualElevationEnabled() && appGroupBean.getAppGroupType() == 2 ? Boolean.FALSE : Boolean.TRUE);
			}
		} catch (Exception ex) {
			AppCtrlLogUtil.addLog(appCtrlLogger, Level.SEVERE, "{0}::{1}:: Exception Occurred While fetch Privilege app group", new Object[]{sourceClass, sourceMethod}, ex);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Error Occurred while fetch Privilege app group");
		}
        return appGroupBean;
    }


    /**
     * Deletes the customer's group that matches the given types and category. Returns false
     * without deleting anything when no group matches; otherwise returns whatever deleteAppGroup
     * reports.
     */
    public boolean deleteAdvanceAppGroup(Long customerID, Long loginID, Long userID, Integer[] appGroupTypes, Integer appGroupCategory) throws DCAPIException {
        String sourceMethod = "deleteAdvanceAppGroup";
        boolean result = false;
        AppGroupBean appGroupBean = null;
        Long appGroupID;
        List<Long> appGroupIds = new ArrayList<Long>();

        AppCtrlAdvDBUtil appCtrlAdvDBUtil = new AppCtrlAdvDBUtil();
		appGroupBean = appCtrlAdvDBUtil.getAdvanceAppGroupByType(customerID, appGroupTypes, appGroupCategory);
        appGroupID = appGroupBean.getGroupID();
		
		try {
			appCtrlLogger.log(Level.INFO, sourceClass + ":" + sourceMethod + "::Going to delete the application group details::" + appGroupID);
			// A value of -1 means the lookup found no matching group.
			if (appGroupID != -1) {
				appGroupIds.add(appGroupID);
			    AppGroupService appCtrlAppGroupServ = new AppGroupService();
			    result = appCtrlAppGroupServ.deleteAppGroup(appGroupIds, customerID, userID);
			}
		} catch (Exception e) {
			appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + "::Exception while deleting the application group details", e);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception while deleting the Advance Group details");

		}
        return result;
    }


    /**
     * Never throws. Any failure is logged, and the method returns the bean reached so far: the
     * empty default, the lookup result, or a reloaded bean whose rules may be only partly
     * rewritten.
     */
    public AppGroupBean getChildProcessAppGroupBean(Long customerID) {
    	String sourceMethod = "getChildProcessAppGroupBean";
		AppGroupBean appGroupBean = new AppGroupBean();

        try {
            // Only group type 6 is looked up here, and the rule rewriting below also requires type
            // 6.
            Integer[] childProcessType = {6};
			AppCtrlAdvDBUtil appCtrlAdvDBUtil = new AppCtrlAdvDBUtil();
			appGroupBean = appCtrlAdvDBUtil.getAdvanceAppGroupByType(customerID, childProcessType, 0);
            Long appGroupID = appGroupBean.getGroupID();            
			Integer appGroupType = appGroupBean.getAppGroupType();
			if (!appGroupID.equals(-1L)) {
                appGroupBean = new AppGroupService().getAppGroupBean(customerID, appGroupID, null);
                appGroupBean.setCustomerID(customerID);
                appGroupBean.setGroupID(appGroupID);
				appGroupBean.setAppGroupType(appGroupType);

				List<AppRuleBean> appRuleBeans = appGroupBean.getApplicationRules();

				if (appGroupType.equals(6) && appRuleBeans != null && appRuleBeans.size() > 0) {
					for (AppRuleBean appRuleBean : appRuleBeans) {
						// Each rule's details are parsed as JSON and given a displayId:
						// productVendorID for rule type 2, otherwise exeProductVendorID. For
						// example, a type 2 rule with productVendorID 15 gets displayId 15. A
						// missing key makes JSONObject.get throw, which ends the loop through the
						// outer catch.
						JSONObject ruleDetails = new JSONObject(appRuleBean.getRuleDetails());
						Boolean isProduct = appRuleBean.getAppRuleType().equals(2);
						ruleDetails.put("displayId", isProduct ? ruleDetails.get("productVendorID") : ruleDetails.get("exeProductVendorID"));
						appRuleBean.setRuleDetails(ruleDetails.toString());
					}
				}
            }

            appCtrlLogger.log(Level.INFO, "Successfully fetched ChildProcessAppGroupBean");
        } catch (Exception ex) {
            AppCtrlLogUtil.addLog(appCtrlLogger, Level.SEVERE, "{0} :: {1} :: Exception while getting Child Process Data", new Object[]{sourceClass, sourceMethod}, ex);
        }

		return appGroupBean;
	}

    
    /**
     * Builds the repository query used for rule creation and turns its result into a rule list.
     * Null inputs take defaults: platform 1, start index 1 and limit 50. exeWithoutProd is added
     * to the filters only when it is given.
     */
    public AppRuleListBean getParentAppRuleList(Long customerId, Integer appRuleTypeID, Long customGroupID, Integer platformID, String searchStr, Integer startIndex, Integer limit, Boolean exeWithoutProd) throws DCAPIException {
    	String sourceMethod = "getParentAppRuleList";

        try {
            Properties filterProps = new Properties();
            
            if (exeWithoutProd != null) {
                filterProps.put("exeWithoutProd", exeWithoutProd);
            }
            
            if(platformID!=null){
           	 filterProps.put("platformID", platformID);
           }else{
           	 filterProps.put("platformID", 1);
           }
           startIndex = (startIndex == null) ? 1 : startIndex;
           limit = (limit == null) ? 50 : limit;

			SelectQuery selectQuery = new AppCtrlDBUtil().getRepositoryDetailsForRuleCreation(customerId, appRuleTypeID, customGroupID, null, searchStr, startIndex, limit, filterProps);
			// platformID is read back from the filter properties, so the default of 1 applies when
			// the caller gave none.
			AppRuleListBean appRuleListBean = new AppGroupService().processDOForRepoRuleTypeList(appRuleTypeID, selectQuery, Long.parseLong(filterProps.get("platformID").toString()));

            return appRuleListBean;
        } catch (Exception e) {
			AppCtrlLogUtil.addLog(appCtrlLogger, Level.SEVERE, "{0}::{1}::Exception while getting Child Process Data", new Object[]{sourceClass, sourceMethod}, e);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Cant Retrieve Child Process Data");
        }
    }


    /**
     * Reads the old group type and the group ID from appGroupProps under GROUP_TYPE and
     * APP_GROUP_ID; a missing key throws and is reported as INTERNAL_ERROR. It clears existing
     * rules when the type change calls for it, then saves the bean. Returns true only when the
     * update returns at least one rule.
     */
    public boolean updatePrivilegeAppGroupDetails(AppGroupBean appGroupBean, Long customerID, Long loginID, Long userID, Properties appGroupProps, Boolean isAdmin) throws DCAPIException {
        Boolean result = false;
        AppGroupService appCtrlAppGroupServ = null;
        AppCtrlDBUtil appCtrlDBUtil = null;
        Integer oldAppGroupType, newAppGroupType;
        Long appGroupID;
        Boolean isConfigSpecificAppEnabled;

        try {
            oldAppGroupType = Integer.valueOf(appGroupProps.get("GROUP_TYPE").toString());
            newAppGroupType = appGroupBean.getAppGroupType();
            appGroupID = Long.parseLong(appGroupProps.get("APP_GROUP_ID").toString());
            isConfigSpecificAppEnabled = appGroupBean.isConfigSpecificAppEnabled();

            // Rules are cleared before the update writes the bean's new details.
            if (isClearExistingPrivilegeGroupRules(oldAppGroupType, newAppGroupType, isConfigSpecificAppEnabled)) {
                appCtrlDBUtil = new AppCtrlDBUtil();
                appCtrlDBUtil.clearExistingRulesForGroupID(Collections.singletonList(appGroupID), customerID);
            }

            appCtrlAppGroupServ = new AppGroupService();
            List<AppRuleBean> appRuleBeans = appCtrlAppGroupServ.updateApplicationGroupDetails(appGroupBean, customerID, loginID, userID, appGroupID);

            if (appRuleBeans != null && !appRuleBeans.isEmpty()) {
                result = true;
            }
        } catch (DCAPIException dcapiException) {
            throw dcapiException;
        } catch (Exception e) {
            appCtrlLogger.log(Level.SEVERE, "AppCtrlAdvService : updatePrivilegeAppGroupDetails :: Exception while updating privilege app group details", e);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception while updating the privilege app group details");
        }
        return result;

    }

    /**
     * True when the type moves between the all-whitelisted privilege types and the specific
     * privilege types, in either direction. Also true when the old type is a specific one and
     * specific-app configuration is off. For example, specific to specific with configuration on
     * gives false. A null flag throws on unboxing once the first two tests fail.
     */
    private Boolean isClearExistingPrivilegeGroupRules(Integer oldAppGroupType, Integer newAppGroupType, Boolean isConfigSpecificAppEnabled) {
        if (Arrays.asList(AppCtrlConstants.PRIVILEGE_ALL_WHITE_LISTED_APPGROUP_TYPES).contains(oldAppGroupType) && Arrays.asList(AppCtrlConstants.PRIVILEGE_SPECIFIC_APPGROUP_TYPES).contains(newAppGroupType)) {
            return true;
        } else if (Arrays.asList(AppCtrlConstants.PRIVILEGE_SPECIFIC_APPGROUP_TYPES).contains(oldAppGroupType) && Arrays.asList(AppCtrlConstants.PRIVILEGE_ALL_WHITE_LISTED_APPGROUP_TYPES).contains(newAppGroupType)) {
            return true;
        } else if (!isConfigSpecificAppEnabled && Arrays.asList(AppCtrlConstants.PRIVILEGE_SPECIFIC_APPGROUP_TYPES).contains(oldAppGroupType)) {
            return true;
        }else{
            return false;
		}
    }

	/**
	 * Stores isEnabled as the string true or false under ACPChildOnChild in the customer metadata,
	 * regenerates that metadata and logs the new status. A null isEnabled throws on unboxing and,
	 * like any other failure here, is only logged at INFO.
	 */
	public void changeChildOnChildStatus(Boolean isEnabled, Long customerID){
		try {
			 String paramValue = "false";
			 if(isEnabled){
			 	paramValue="true";
			 }
			DCMetaDataUtil.getInstance().addOrUpdateCustomerMetaDataParam("ACPChildOnChild", paramValue, customerID);
			// Regeneration runs after the parameter update, so the generated metadata includes the
			// new value.
			DCMetaDataUtil.getInstance().generateCustomerMetaData(  customerID, false);
			 org.json.simple.JSONObject jsonObject = new org.json.simple.JSONObject();
			 jsonObject.put("Status",paramValue);
			new ACPOneLineLogUtil().addLog(jsonObject , "CHILD_ON_CHILD");
		}
		catch (Exception e){
			appCtrlLogger.log(Level.INFO,"Exception while changing child on child status",e);
		}
	}
}
