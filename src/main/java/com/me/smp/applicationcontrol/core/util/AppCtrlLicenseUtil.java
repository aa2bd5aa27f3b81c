/*
 * Turns the application-control add-on on or off in the server's database and settings. It records
 * a download URL's SHA-256 checksum, rebuilds or toggles DCUserModuleExtn rows, upserts the
 * APPCTRL row in DMApplication and links it to the "Application Control" user module, and grants
 * or revokes the three AppCtrl roles for admin accounts. It also toggles schedulers listed in two
 * properties files under conf, writes a per-tenant ACP_ADDON_ENABLED parameter, and rewrites agent
 * tray and post-install settings. The public methods share no instance state, and most catch
 * exceptions and only log or print them, so callers get no failure signal.
 */
package com.me.smp.applicationcontrol.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.DCLicenseHandler;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.util.AgentSettingsUtil;
import com.adventnet.sym.server.util.ChecksumUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.manageengine.service.MEAgentHandler;
import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance fields, so any instance behaves the same; every method reads or writes the
 * database, config files or agent settings directly.
 */
public class AppCtrlLicenseUtil {

    /**
     * java.util.logging returns the same logger for the same name, so this output is mixed with
     * that of other code using "AppCtrlLogger".
     */
    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
    /**
     * Prefixed to several severe messages so log lines show which class raised them.
     */
    private static String sourceClass = AppCtrlLicenseUtil.class.getName();

    /**
     * Fetches the ChecksumValues rows matching the given download url.
     *
     * @param downloadURL
     * @throws DataAccessException
     */
    public DataObject getCheckSumDO(String downloadURL) throws DataAccessException {

        // Backslashes become forward slashes, so "a\b\c.exe" and "a/b/c.exe" query the same
        // DOWNLOAD_URL value.
        downloadURL = downloadURL.replace('\\', '/');
        Criteria criteria
                = new Criteria(new Column("ChecksumValues", "DOWNLOAD_URL"), downloadURL, 0, false);
        SelectQuery query = new SelectQueryImpl(Table.getTable("ChecksumValues"));
        query.setCriteria(criteria);
        query.addSelectColumn(new Column("ChecksumValues", "*"));
        // The result can be empty when no row matches; callers test isEmpty rather than null.
        DataObject checksum_DO = DataAccess.get(query);
        return checksum_DO;

    }

    /**
     * Adds or updates the SHA-256 checksum value for the download url in the table.
     *
     * @param downloadURL
     */
    public void checkAndSetCheckSumValueTable(String downloadURL) {
        try {
            // The lookup normalizes the URL, but the original downloadURL, with any backslashes,
            // is what gets passed to addOrUpdateSHA256CheckSumValues below.
            DataObject checkSumDo = getCheckSumDO(downloadURL);
            if (!checkSumDo.isEmpty()) {
                Row checkSumRow = checkSumDo.getRow("ChecksumValues");
                // If several rows match, only one is used.
                if (checkSumRow != null) {
                    Long checkSuMID = (Long) checkSumRow.get("CHECKSUM_ID");
                    appCtrlLogger.info(downloadURL + " Updating Check Sum Value with CheckSuMID " + checkSuMID);
                    // The found CHECKSUM_ID is passed so the existing row is targeted; the else
                    // branch passes null because no row was found.
                    checkSumDo = ChecksumUtil.getInstance().addOrUpdateSHA256CheckSumValues(checkSuMID, downloadURL, downloadURL);
                }
            } else {
                appCtrlLogger.info(downloadURL + " Adding Check Sum Value with CheckSuMID ");

                checkSumDo = ChecksumUtil.getInstance().addOrUpdateSHA256CheckSumValues(null, downloadURL, downloadURL);
            }
            // A null or empty result from either branch counts as failure, but it is only logged.
            if (checkSumDo == null || checkSumDo.isEmpty()) {
                appCtrlLogger.severe(downloadURL + " Check sum value updation failed. ");
            }
        } catch (Exception ex) {
            // The exception itself is not logged and is not rethrown.
            appCtrlLogger.severe(downloadURL + " Exception in check sum value updation.");
        }

    }

// ACC USERMODULES TABLE
    public void setACPUserModuleExtn() {

        try {
            appCtrlLogger.log(Level.INFO, "********************Inside setACPUserModuleExtn()****************");
            // Rows matched by this MODULE_ID criterion are deleted before new rows are built, so
            // the rows written below replace earlier content.
            SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("DCUserModuleExtn", "MODULE_ID"), null, 1));
            SelectQuery sq = new SelectQueryImpl(Table.getTable("DMApplication"));
            // These two joins connect each application to its user modules through
            // DMApplnToDCUserModRel.
            sq.addJoin(new Join("DMApplication", "DMApplnToDCUserModRel", new String[]{"DMAPPLICATION_ID"}, new String[]{"DMAPPLICATION_ID"}, 2));
            sq.addJoin(new Join("DMApplnToDCUserModRel", "DCUserModule", new String[]{"DC_MODULE_ID"}, new String[]{"MODULE_ID"}, 2));
            sq.addSelectColumn(Column.getColumn("DCUserModule", "MODULE_ID"));
            // A module qualifies if it belongs to the "Framework" application or its name is one
            // of the five from getAppCtrlModules; for example "Reports" qualifies under any
            // application.
            Criteria criteria = new Criteria(Column.getColumn("DMApplication", "DMAPPLICATION_NAME"), "Framework", 0);
            Criteria acpCriteria = new Criteria(Column.getColumn("DCUserModule", "MODULE_NAME"), getAppCtrlModules().toArray(), 8);
            criteria = criteria.or(acpCriteria);
            sq.setCriteria(criteria);
            DataObject dObj = SyMUtil.getPersistence().get(sq);
            DataObject extObj = SyMUtil.getPersistence().constructDataObject();
            // If nothing matches, nothing is written, so the table stays as the delete above left
            // it.
            if (!dObj.isEmpty()) {
                Iterator rows = dObj.getRows("DCUserModule");
                while (rows.hasNext()) {
                    Row dcRow = (Row) rows.next();
                    Row extRow = new Row("DCUserModuleExtn");
                    extRow.set("MODULE_ID", dcRow.get("MODULE_ID"));
                    extObj.addRow(extRow);
                    appCtrlLogger.log(Level.INFO, dcRow.get("MODULE_ID").toString());
                }
                // All collected rows are written in a single update call.
                SyMUtil.getPersistence().update(extObj);
                appCtrlLogger.log(Level.INFO, "Modules added successfully..");
            }
        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, null, ex);
        }
    }

    public void addOrRemoveACPUserModuleExtn(Boolean remove) {
        appCtrlLogger.log(Level.INFO, "Inside addOrRemoveACPUserModuleExtn(isRemove)");
        try {
            String dcModuleName = "Application Control";
            SelectQuery sq = new SelectQueryImpl(Table.getTable("DMApplication"));
            sq.addJoin(new Join("DMApplication", "DMApplnToDCUserModRel", new String[]{"DMAPPLICATION_ID"}, new String[]{"DMAPPLICATION_ID"}, 2));
            sq.addJoin(new Join("DMApplnToDCUserModRel", "DCUserModule", new String[]{"DC_MODULE_ID"}, new String[]{"MODULE_ID"}, 2));
            sq.addSelectColumn(Column.getColumn("DCUserModule", "MODULE_ID"));

            // Only DMApplication rows with status true that link to the "Application Control"
            // module are considered.
            sq.setCriteria(new Criteria(Column.getColumn("DMApplication", "DMAPPLICATION_STATUS"), true, 0).and(new Criteria(Column.getColumn("DCUserModule", "MODULE_NAME"), dcModuleName, 0)));

            DataObject dObj = DataAccess.get(sq);

            if (!dObj.isEmpty()) {
                // Only one matching module row is used, and its MODULE_ID keys both the add and
                // the remove.
                Row dcUserModule = dObj.getRow("DCUserModule");
                Long dcModuleID = (Long) dcUserModule.get("MODULE_ID");

                Criteria dcUserModuleCriteria = new Criteria(Column.getColumn("DCUserModuleExtn", "MODULE_ID"), dcModuleID, 0);
                appCtrlLogger.log(Level.INFO, "dcModuleId : " + dcModuleID + " for dcModuleName : " + dcModuleName);
                DataObject dcModuleExtenDobj = DataAccess.get("DCUserModuleExtn", dcUserModuleCriteria);
                // A row is added only when none exists and remove is false; an existing row with
                // remove false is left as is.
                if (dcModuleExtenDobj.isEmpty() && !remove) {
                    Row extRow = new Row("DCUserModuleExtn");
                    extRow.set("MODULE_ID", dcModuleID);
                    appCtrlLogger.log(Level.INFO, "adding : " + dcModuleName + "to dcModule Extension");
                    dcModuleExtenDobj.addRow(extRow);
                    DataAccess.add(dcModuleExtenDobj);
                    appCtrlLogger.log(Level.INFO, "added : " + dcModuleName + "to dcModule Extension");
                } else if (remove) {
                    appCtrlLogger.log(Level.INFO, dcModuleName + " already exists in dcModule Extension... Removing");
                    DataAccess.delete(dcUserModuleCriteria);
                    appCtrlLogger.log(Level.INFO, "removed : " + dcModuleName + "to dcModule Extension");
                }
            }

        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, null, ex);
        }

    }

    public void updateDMApplicationForAppCtrl(Boolean enableStatus) {

        String sourceMethod = "addAppCtrlToDMApplication";
        try {
            // The APPCTRL row is found by name, so repeat calls update one row instead of adding
            // more.
            Criteria criteria = new Criteria(Column.getColumn("DMApplication", "DMAPPLICATION_NAME"), "APPCTRL", 0);
            DataObject dataObject = DataAccess.get("DMApplication", criteria);
            if (dataObject.isEmpty()) {
                Row row = new Row("DMApplication");
                row.set("DMAPPLICATION_NAME", "APPCTRL");
                // The status is stored as the text "true" or "false"; a null enableStatus throws
                // here and is caught and logged, so nothing is saved.
                row.set("DMAPPLICATION_STATUS", enableStatus.toString());
                dataObject.addRow(row);
            } else {
                Row row = dataObject.getRow("DMApplication");
                row.set("DMAPPLICATION_NAME", "APPCTRL");
                row.set("DMAPPLICATION_STATUS", enableStatus.toString());
                dataObject.updateRow(row);
            }

            // One update call saves either the new row or the changed row.
            SyMUtil.getPersistence().update(dataObject);
        } catch (Exception ex) {
            // Only a fixed message is logged; the exception details are dropped.
            appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + ". Exception while enabling AppCtrl Module");
        }
    }

    /**
     * Expects dataObject to already hold a DMApplication row with its DMAPPLICATION_ID. The
     * mapping row is only added to that object and is not saved here, so the caller must persist
     * it.
     */
    public DataObject mapAppCtrlModuleToDMApp(DataObject dataObject) {
        String sourceMethod = "mapAppCtrlModuleToDMApp";
        try {
            Criteria criteria = new Criteria(Column.getColumn("DCUserModule", "MODULE_NAME"), "Application Control", 0);
            DataObject moduleDO = DataAccess.get("DCUserModule", criteria);
            // If no "Application Control" module exists, the object is returned unchanged.
            if (!moduleDO.isEmpty()) {
                Row mapRow = new Row("DMApplnToDCUserModRel");
                mapRow.set("DMAPPLICATION_ID", dataObject.getRow("DMApplication").get("DMAPPLICATION_ID"));
                mapRow.set("DC_MODULE_ID", moduleDO.getRow("DCUserModule").get("MODULE_ID"));
                dataObject.addRow(mapRow);
            }

        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + ". Exception while mapping AppCtrl Module to DMAPPLNTODCUSERMODREL ");
        }
        // The same object is returned after an exception too, possibly without the mapping row.
        return dataObject;
    }

// RBAC ROLES
    public List<String> getAppCtrlRoles() {
        // A new list is built on each call, so callers can change it freely; the same three names
        // drive both granting and revoking.
        List<String> appCtrlRoles = new ArrayList<>();

        appCtrlRoles.add("AppCtrl_Write");
        appCtrlRoles.add("AppCtrl_Read");
        appCtrlRoles.add("AppCtrl_Admin");

        return appCtrlRoles;
    }

    private static List<String> getAppCtrlModules() {
        // These five module names feed the name filter in setACPUserModuleExtn.
        List<String> pmpModules = new ArrayList<String>();
        pmpModules.add("Application Control");
        pmpModules.add("SOM");
        pmpModules.add("Settings");
        pmpModules.add("Reports");
        pmpModules.add("Integration");
        return pmpModules;
    }

    public void mapAppCtrlRolesToAdmin() {
        String sourceMethod = "mapAppCtrlRolesToAdmin";
        try {
            List<Long> adminUserIds = DCCoreUserHandler.getAdminRoleUserIds();
            List<String> appCtrlRoles = getAppCtrlRoles();
            SelectQuery query = new SelectQueryImpl(Table.getTable("AaaRole"));
            Join join = new Join("AaaRole", "AaaAuthorizedRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 2);
            // Looks for any existing grant of an AppCtrl role to any admin account.
            Criteria criteria = new Criteria(Column.getColumn("AaaRole", "NAME"), appCtrlRoles.toArray(), 8);
            criteria = criteria.and(new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), adminUserIds.toArray(), 8));
            query.addJoin(join);
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("AaaRole", "*"));
            DataObject aaaroleDO = SyMUtil.getPersistence().get(query);
            DataObject resultDO = SyMUtil.getPersistence().constructDataObject();

            // Grants are added only when no such grant exists at all; if one admin already holds
            // one AppCtrl role, no rows are added for anyone.
            if (aaaroleDO.isEmpty()) {
                List<Long> aaaRoleIDs = DCCoreUserHandler.getRoleIdsFromRoleName(appCtrlRoles);
                for (Long adminID : adminUserIds) {
                    // Every admin gets every role: 2 admins and 3 role IDs make 6
                    // AaaAuthorizedRole rows.
                    for (Long aaaRoleID : aaaRoleIDs) {
                        Row aaaauthorizedRow = new Row("AaaAuthorizedRole");
                        aaaauthorizedRow.set("ROLE_ID", aaaRoleID);
                        aaaauthorizedRow.set("ACCOUNT_ID", adminID);
                        resultDO.addRow(aaaauthorizedRow);
                    }
                }
            }
            // The write is skipped when there is nothing to add.
            if (!resultDO.isEmpty()) {
                SyMUtil.getPersistence().update(resultDO);
            }
        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + ". Exception while mapping AppCtrl roles to AAAAUTHORIZEDROLES");
        }
    }

    public void removeAppCtrlRolesFromAdmin() {
        String sourceMethod = "mapAppCtrlRolesToAdmin";
        try {
            List<String> appCtrlRoles = getAppCtrlRoles();
            // Role names are turned into IDs here; grants of these roles are then removed from
            // every account, not just admins.
            List<Long> aaaRoleIDs = DCCoreUserHandler.getRoleIdsFromRoleName(appCtrlRoles);
            // If none of the role names resolve to IDs, nothing is deleted.
            if (!aaaRoleIDs.isEmpty()) {
                Criteria delCrit = new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"), aaaRoleIDs.toArray(), 8);
                DeleteQuery deleteQuery = new DeleteQueryImpl("AaaAuthorizedRole");
                deleteQuery.setCriteria(delCrit);
                SyMUtil.getPersistence().delete(deleteQuery);
            }
        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + ". Exception while deleting AppCtrl roles from AAAAUTHORIZEDROLES");
        }
    }

    /**
     * Changes the Scheduler Status for ACP
     *
     */
    public void changeSchedulerStatusForACP(boolean dcStatus) {
        // One Properties object holds the first file's keys and then, after clearing, the second
        // file's keys.
        Properties tasksList = new Properties();
        try {
            String taskFilePath = new File(ApiFactoryProvider.getUtilAccessAPI().getServerHome()).getCanonicalPath();
            // The first file sits under the server home's conf folder and lists task names; only
            // its keys are used, never its values.
            taskFilePath = taskFilePath + File.separator + "conf" + File.separator + "acp_Unused_Scheduletasks.properties";
            File f = new File(taskFilePath);
            if (!f.exists()) {
                appCtrlLogger.log(Level.INFO, "File does not exist at path : {0}\n SCHEDULER STATUS NOT CHANGED", taskFilePath);
                // A missing first file ends the method, so the second file is not processed
                // either.
                return;
            }
            tasksList.load(new FileInputStream(taskFilePath));
            for (String key : tasksList.stringPropertyNames()) {
                // Each task name expands into its schedulers in changeSchedulerState.
                changeSchedulerState(key, dcStatus);
            }

            //Getting schedules that need to be enabled/disabled -Start
            taskFilePath = new File(ApiFactoryProvider.getUtilAccessAPI().getServerHome()).getCanonicalPath();
            // The second file lists scheduler names, which are set directly without expansion.
            taskFilePath = taskFilePath + File.separator + "conf" + File.separator + "acp_Unused_Schedules.properties";
            f = new File(taskFilePath);
            if (!f.exists()) {
                appCtrlLogger.log(Level.INFO, "File does not exist at path : {0}\n SCHEDULER STATUS NOT CHANGED", taskFilePath);
                return;
            }
            // Clearing keeps keys from the first file from being treated as scheduler names in the
            // loop below.
            tasksList.clear();//Clean the Map , to hold the Schedules list
            tasksList.load(new FileInputStream(taskFilePath));
            for (String key : tasksList.stringPropertyNames()) {
                ApiFactoryProvider.getSchedulerAPI().setSchedulerState(dcStatus, key);
            }

            //Getting schedules that need to be enabled/disabled -End
        } catch (Exception ex) {

            // Exceptions go to standard error, not appCtrlLogger.
            ex.printStackTrace();
        }
    }

    private void changeSchedulerState(String taskName, boolean dcStatus) {
        // DCLicenseHandler maps a task name to its schedulers, and each one is set to dcStatus.
        List schedulerList = DCLicenseHandler.getSchedulerList(taskName);
        appCtrlLogger.log(Level.SEVERE, "SuspendScheduler invoked.. taskName->{0}, scheduler list-{1} ", new Object[]{taskName, schedulerList});
        Iterator list = schedulerList.iterator();
        while (list.hasNext()) {
            // String.valueOf lets entries that are not strings still be used as scheduler names.
            String schedulerName = String.valueOf(list.next());
            ApiFactoryProvider.getSchedulerAPI().setSchedulerState(dcStatus, schedulerName);
        }
    }

    public void setAppCtrlStatusInCustomerInfo() {
        // This lookup runs outside the try block, so an exception here reaches the caller.
        JSONObject meAgent = MEAgentHandler.getInstance().getMeApplicationAgentByName("ApplicationControl");
        try {
            appCtrlLogger.log(Level.INFO, "{0} :: setAppCtrlStatusInCustomerInfo invoked -  meAgent{1} ", new Object[]{sourceClass, meAgent});
            if (meAgent != null) {
                // TARGET is optional; a missing array skips the loop and no parameter is written.
                JSONArray targetArray = meAgent.optJSONArray("TARGET");
                // STATUS must be a boxed Integer or the cast throws; one status value applies to
                // every target.
                int agentStatus = (int) meAgent.get("STATUS");
                for (int t = 0; targetArray != null && t < targetArray.length(); t++) {
                    JSONObject target = targetArray.getJSONObject(t);
                    // TENANT_REF_ID must be a boxed Long; any other type throws, which stops the
                    // loop and leaves the remaining tenants unchanged.
                    Long targetId = (long) target.get("TENANT_REF_ID");
                    //status 2 also counts as enabled
                    Boolean val = (agentStatus == AppCtrlConstants.ENABLE || agentStatus == 2) ? Boolean.TRUE : Boolean.FALSE;
                    // The flag is stored per tenant as the text "true" or "false".
                    CustomerParamsHandler.getInstance().addOrUpdateParameter("ACP_ADDON_ENABLED", val + "", targetId);
                }
            }
        } catch (Exception e) {
            appCtrlLogger.log(Level.SEVERE, " Exception while setting .", e);
        }

    }

    public void modifyAgentSettings(String mode) {
        // Agent settings are written first; postAgentSettings then writes the scan settings and
        // regenerates the settings XML, so the XML reflects both. Only "reset" sets the mode flags
        // to true; any other mode, including null, sets them to false.
        AppCtrlLicenseUtil.agentSettings(mode);
        AppCtrlLicenseUtil.postAgentSettings(mode);
    }

    private static void agentSettings(String mode) {
        try {
            Properties agentProps = new Properties();
            // These four display flags are always true, whatever the mode.
            agentProps.setProperty("SHOW_AGENT_TRAYICON", "true");
            agentProps.setProperty("SHOW_WELCOME_MESSAGE", "true");
            agentProps.setProperty("SHOW_BALLOON", "true");
            agentProps.setProperty("SHOW_CONFIG_MENU", "true");
            // Calling equals on the literal keeps a null mode from throwing.
            String status = "reset".equals(mode) ? "true" : "false";
            agentProps.setProperty("SHOW_PATCH_MENU", status);
            agentProps.setProperty("LAUNCH_SDP", status);
            agentProps.setProperty("SHOW_INV_MENU", status);
            agentProps.setProperty("SHOW_USER_LOGON_MENU", status);
            agentProps.setProperty("SHOW_PROHIBITED_SW_MENU", status);
            agentProps.setProperty("SHOW_SSP_MENU", status);
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            // put is used instead of setProperty because the customer ID is a Long, not a String.
            agentProps.put("CUSTOMER_ID", customerId);
            AgentSettingsUtil.addOrUpdateAgentSettings(agentProps);
        } catch (SyMException ex) {
            // A SyMException is logged at INFO without details; any other exception is logged at
            // SEVERE.
            appCtrlLogger.log(Level.INFO, "Exception while modifying the AgentSettings");
        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, null, ex);
        }
    }

    private static void postAgentSettings(String mode) {
        try {
            String status = "reset".equals(mode) ? "true" : "false";
            Properties postInstallProps = new Properties();
            postInstallProps.setProperty("INVENTORY_SCAN", status);
            postInstallProps.setProperty("PATCH_SCAN", status);
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            postInstallProps.put("CUSTOMER_ID", customerId);
            // The post-install scan flags follow the same reset rule as the menu flags in
            // agentSettings.
            AgentSettingsUtil.addOrUpdateAgentPostInstSettings(postInstallProps);
            // The agent settings XML for this customer is rebuilt after the properties are saved.
            DCMetaDataUtil.getInstance().generateAgentSettingsXML(customerId);
        } catch (SyMException ex) {
            appCtrlLogger.log(Level.INFO, "Exception while modifying the PostAgentSettings");
        }
    }
}
