/*
 * Reacts to lifecycle callbacks for the application control add-on and to computer changes. For a
 * customer being enabled or disabled, the pre-handler records the enabled flag both as a customer
 * parameter and in CustomerInfoUtil. The post-handler then regenerates the data-store metadata
 * files and seeds unknown-app entries in tables and cache. Setup handling switches the scheduled
 * tasks and the add-on cache on or off, and dependent-addon pre-handling can move the customer's
 * AppGroup and DiscoveryAndRemediation policies to trash. A resolved customer id of -1 (an MSP
 * setup whose payload lacks customer_id) makes both per-customer handlers skip their customer
 * work. regenerateGlobalSettings runs once per stored request flag, which it deletes after use.
 */
package com.me.smp.applicationcontrol.core.integration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.dc.server.addons.listener.FreeAddOnsComputerListener;
import com.me.dc.server.addons.utils.AddOnsCacheUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.addons.AddOnsApplicationHandler;
import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.schedulereport.ScheduleReportUtil;
import com.me.ems.framework.featureflags.SecurityAddOnFlags;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.filehandling.AppCtrlCollnFileHandling;
import com.me.smp.applicationcontrol.core.util.AppCtrlAdvDBUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlLicenseUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlParamUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlPolicyCollectionUtil;
import com.me.smp.common.util.SMPAddonUtil;
import com.me.smp.common.util.SMPPolicyUtil;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AppCtrlAddonHandler implements AddOnsApplicationHandler,FreeAddOnsComputerListener {
    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
    private static String sourceClass = AppCtrlAddonHandler.class.getName();

    public boolean addOnStatusUpdated(int status, JSONObject jsonObject) {
        return true;
    }

    /**
     * Issues one scheduler call per task name; an exception from any call stops the remaining
     * tasks and propagates to the caller.
     */
    private void changeDailyScheduleState(String[] taskList, Boolean state) {
        for (String task : taskList){
            DCApiFactoryProvider.getSchedulerAPI().setSchedulerState(state,task);
        }
    }

    public boolean addOnPreHandlingForCustomer(int status, JSONObject jsonObject) {
        try{
            appCtrlLogger.log(Level.INFO, "Invoked addOnPreHandlingForCustomer :: AppCtrlAddOnHandler ");
            Boolean val = false;
            // Status 1 or 2 records "true"; every other status records "false".
            if (status == 1 || status ==2){
                val = true;
            }
        appCtrlLogger.log(Level.INFO, "Regenerated ACP meta Json");
        // When the payload has no usable customer_id, falls back to -1 for MSP setups or to the
        // session customer otherwise.
        Long customerID = jsonObject.optLong("customer_id", CustomerInfoUtil.getInstance().isMSP() ? -1 : CustomerInfoUtil.getInstance().getCustomerId());
        if((customerID != null) && (customerID > -1)) {
                // The flag is stored as the string "true" or "false", first per customer and then
                // in the in-memory property, which takes no customer id.
                CustomerParamsHandler.getInstance().addOrUpdateParameter("ACP_ADDON_ENABLED", val + "", customerID);
                CustomerInfoUtil.setIsACPAddonEnabledProperty(val+"");
        }
        appCtrlLogger.log(Level.INFO, "Updated ACP addon Enabled Status :: " + status);
          return true;
        }catch(Exception exception) {
            // Any failure is reported to the framework as false rather than rethrown.
            appCtrlLogger.log(Level.SEVERE, "Exception occurred while enabling addon", exception);
            return false;
        }
    }

    public boolean addOnPostHandlingForCustomer(int status, JSONObject jsonObject) {
        Long customerId = jsonObject.optLong("customer_id", CustomerInfoUtil.getInstance().isMSP() ? -1 : CustomerInfoUtil.getInstance().getCustomerId());
        appCtrlLogger.log(Level.INFO, "Invoked addOnPostHandlingForCustomer :: AppCtrlAddOnHandler ");
        boolean dsMetaUpdateStatus = true;
        // With -1 nothing is regenerated and true is returned. Otherwise only the metadata result
        // decides the return value, and the two unknown-entry steps do not affect it.
        if (customerId > -1){
            AppCtrlParamUtil appCtrlParamUtil = new AppCtrlParamUtil();
            dsMetaUpdateStatus = new SMPAddonUtil().updatedDSMetaDataFiles(customerId);
            appCtrlParamUtil.addUnknownEntryInTables(customerId);
            appCtrlParamUtil.addUnknownAppDataToCache(customerId);
        }
        appCtrlLogger.log(Level.INFO, "Updated DS meta Data Status for AppCtrl :: " + dsMetaUpdateStatus);
        return dsMetaUpdateStatus;
    }

    public void addOnPreHandlingForSetup(JSONObject jsonObject) {
    }

    public void addOnPostHandlingForSetup(JSONObject jsonObject) {
        appCtrlLogger.log(Level.INFO, "Invoked addOnPostHandlingForSetup :: AppCtrlAddOnHandler ");
        // getInt throws when "status" is missing or not numeric, and nothing here catches it.
        int status = jsonObject.getInt("status");
        // ENABLE or 2 turns the tasks on and adds the add-on to the cache, DISABLE reverses both,
        // and any other status only logs.
        if (status == AppCtrlConstants.ENABLE || status == 2) {
            changeDailyScheduleState(AppCtrlConstants.SCHEDULE_TASKS, Boolean.TRUE);
            AddOnsCacheUtil.addOrUpdateAddOnsParamsCache("ApplicationControl");
        } else if (status == AppCtrlConstants.DISABLE) {
            changeDailyScheduleState(AppCtrlConstants.SCHEDULE_TASKS, Boolean.FALSE);
            AddOnsCacheUtil.removeAddOnInCache("ApplicationControl");
        }
        appCtrlLogger.log(Level.INFO, "Changed Daily Scheduler State for AppCtrl :: " + status);
    }

    public void addOnPreHandlingRevert(int status, JSONObject jsonObject) {
    }

    public void addOnPostHandlingRevert(int status, JSONObject jsonObject) {
    }

    public boolean dependentAddOnPreHandling(int agentStatus, JSONObject jsonObject) {
        appCtrlLogger.log(Level.INFO, "Invoked dependentAddOnPreHandling :: AppCtrlAddOnHandler ");
        try {
            // Trashing needs both a status of 1 or 2 and a true "trashPolicies" flag. A missing
            // customer_id throws and yields false, while failures inside trashAppCtrlPolicies are
            // caught there and still yield true.
            if((agentStatus == 1 || agentStatus == 2) && jsonObject.optBoolean("trashPolicies", Boolean.FALSE)) {
                trashAppCtrlPolicies(jsonObject.getLong("customer_id"));
            }
            return true;
        } catch (Exception exception) {
            appCtrlLogger.log(Level.SEVERE, "Exception occurred, Method : dependentAddOnPreHandling", exception);
            return false;
        }
    }

    public boolean dependentAddOnPostHandling(int agentStatus, JSONObject jsonObject) {
        appCtrlLogger.log(Level.INFO, "Invoked dependentAddOnPostHandling :: AppCtrlAddOnHandler ");
        try {
            // Unlike the per-customer handlers, a resolved -1 is passed on to the metadata update
            // unchecked.
            Long customerId = jsonObject.optLong("customer_id", CustomerInfoUtil.getInstance().isMSP() ? -1 : CustomerInfoUtil.getInstance().getCustomerId());
            return new SMPAddonUtil().updatedDSMetaDataFiles(customerId);
        } catch (Exception exception) {
            appCtrlLogger.log(Level.SEVERE, "Exception occurred, Method : dependentAddOnPostHandling", exception);
            return false;
        }
    }

    public void addOrModifyAddonsForBulkResources(JSONObject jsonObject) {
    }

    public boolean isResourceApplicableForAddon(Long resourceId) {
        return true;
    }

    public boolean isGroupApplicableForAddon(Long groupId) {
        return true;
    }

    public void addAddonForResource(Long resourceId) {
    }

    public void removeAddonForResource(Long resourceId) {
    }

    /**
     * Returns a fixed count rather than reading a license.
     */
    public int getLicensedResourceCountForAddon() {
    	int maxCount = 64000;
        return maxCount;
    }

    public void addOnResourceLimitExceedHandling() {
    }

    public String getAddonApplicationName() {
        return "APPCTRL";
    }

    public String[] getListOfApplicationRolesToBeHandled() {
        List<String> appCtrlRoles = new AppCtrlLicenseUtil().getAppCtrlRoles();
        // An empty role list gives an empty array.
        return appCtrlRoles.toArray(new String[0]);
    }

    public void generateAddonMetaFile() {
        String sourceMethod = "generateAddonMetaFile";

    }

    public void rolesUpdated() {

    }

    public Set<Long> getViewIdListToBeHandled() {
        return ScheduleReportUtil.getViewIdsUnderCategory(16000);
    }

    /**
     * Acts only when the add-on applies and the free edition is active. Only the first resource id
     * decides the customer, and an empty array throws an index exception that the catch below
     * logs.
     */
    public void computersModified(Long[] resourceIds) {
        try {
                    SecurityAddOnFlags securityAddOnFlags = SecurityAddOnFlags.getInstance();
                    boolean addonState = securityAddOnFlags.isAddonApplicable("ApplicationControl");
                    if (addonState) {
                        appCtrlLogger.log(Level.INFO, "ACP Addon is in Active State");
                        if (securityAddOnFlags.isSecurityFreeEdition()) {
                            appCtrlLogger.log(Level.INFO, "ACP Addon license state in free edition");
                            Long customerId = CustomerInfoUtil.getInstance().getCustomerIDForResID(resourceIds[0]);
                            new SMPPolicyUtil().clearAllCollectionWithoutFreeEditionCGTarget(2000,customerId); //sending COLLECTION_TYPE as 2000 (ACP COLLECTION)
                        }
                    }
                } catch (Exception ex) {
                    appCtrlLogger.log(Level.SEVERE," *** Exception in computerModified Method of AppCtrlAddonHandler *** ", ex);
                }
        
    }

    /**
     * Fetches, in one query, this customer's policies whose type is AppGroup or
     * DiscoveryAndRemediation. It then splits the result by type and deletes each group under the
     * system user, passing the matching type name.
     */
    public void trashAppCtrlPolicies(Long customerID) {
        try {
            List policyIDs = null;
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Policy"));
            selectQuery.addJoin(new Join("Policy", "PolicyToCustomerRel", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2));
            selectQuery.addSelectColumn(Column.getColumn("Policy", "POLICY_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Policy", "POLICY_TYPE"));
            Criteria criteria = new Criteria(Column.getColumn("PolicyToCustomerRel", "CUSTOMER_ID"), customerID , 0);
            Criteria acpPolicyCriteria = new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), "AppGroup", 0);
            Criteria acpDiscoveryPolicyCriteria = new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), "DiscoveryAndRemediation", 0);
            selectQuery.setCriteria(criteria.and(acpPolicyCriteria.or(acpDiscoveryPolicyCriteria)));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            // With no matching policies it logs and returns without deleting anything.
            if(dataObject == null || dataObject.isEmpty()) {
                appCtrlLogger.log(Level.INFO, "*** Application control policies are empty. In trashAppCtrlPolicies Method of AppCtrlAddonHandler *** ");
                return;
            }
            // Reuses the fetched DataObject, filtering its Policy rows by the AppGroup criterion,
            // so no second query is issued.
            policyIDs = DBUtil.getColumnValuesAsList(dataObject.getRows("Policy", acpPolicyCriteria), "POLICY_ID");
            if (policyIDs != null && !policyIDs.isEmpty()) {
                new AppCtrlPolicyCollectionUtil().deleteAppCtrlPolicy(policyIDs, customerID, "AppGroup" ,ApiFactoryProvider.getAuthUtilAccessAPI().getSystemUserName());
            }
            // Same split for DiscoveryAndRemediation; either group may be empty, in which case its
            // delete call is skipped.
            policyIDs = DBUtil.getColumnValuesAsList(dataObject.getRows("Policy", acpDiscoveryPolicyCriteria), "POLICY_ID");
            if (policyIDs != null && !policyIDs.isEmpty()) {
                new AppCtrlPolicyCollectionUtil().deleteAppCtrlPolicy(policyIDs, customerID, "DiscoveryAndRemediation", ApiFactoryProvider.getAuthUtilAccessAPI().getSystemUserName());
            }
            appCtrlLogger.log(Level.INFO, "*** Application control policies are trashed successfully in trashAppCtrlPolicies Method of AppCtrlAddonHandler *** ");
        }
        catch (Exception ex) {
            // Exceptions are logged and swallowed, so callers cannot tell whether trashing failed.
            appCtrlLogger.log(Level.SEVERE, " *** Exception in trashAppCtrlPolicies Method of AppCtrlAddonHandler *** ", ex);
        }
    }

	public void regenerateGlobalSettings() {
		try {
		String isRegenerateGlobalSettings = AppCtrlParamUtil.getAppCtrlParameterFromDB("regenerateGlobalSettings");
		// Runs only when the stored parameter is exactly "true"; absent or any other value does
		// nothing.
		if(isRegenerateGlobalSettings != null && isRegenerateGlobalSettings.equals("true")) {
			Long[] customerIdList = CustomerInfoUtil.getInstance().getCustomers();
	        if (customerIdList != null && customerIdList.length > 0) {
	        	Integer[] childProcessType = new Integer[]{6};
        		DataObject appGroupDO = new AppCtrlAdvDBUtil().getAdvAppGroupDO(Arrays.asList(customerIdList),childProcessType,0);
        		if (appGroupDO != null) {
        			Iterator itr = appGroupDO.getRows("ApplicationGroupDetails");
        			AppCtrlCollnFileHandling appCtrlCollnFileHandling = new AppCtrlCollnFileHandling();
        			while (itr.hasNext()) {
                        Row appGroupRow = (Row) itr.next();
                        Long appGroupID = appGroupRow.getLong("APP_GROUP_ID");
                        Long customerID = appGroupRow.getLong("CUSTOMER_ID");
                        // For each group row, the group JSON is regenerated before the global
                        // settings of its customer. A customer with several groups therefore has
                        // its global settings regenerated once per group.
                        appCtrlCollnFileHandling.generateAppGroupJSON(appGroupID,customerID);
                        appCtrlCollnFileHandling.generateAndUpdateACPGlobalSettings(customerID,6);
        			}
        			appCtrlLogger.log(Level.INFO, "Regenerated Global Settings for Customer ID:{0}", new Object[]{Arrays.toString(customerIdList)});
        		}
	        }
	        // The flag is deleted whenever it was "true", even if no customers or groups were
	        // found, so the work happens once. If an exception occurs earlier, the flag stays and
	        // the next call retries.
	        AppCtrlParamUtil.deleteAppCtrlParameter("regenerateGlobalSettings");
		   }
		} catch (Exception ex) {
			// Failures are logged at INFO level and not rethrown.
			appCtrlLogger.log(Level.INFO,"Exception while regenerateGlobalSettings during startup", ex);
		}
		
	}

}
