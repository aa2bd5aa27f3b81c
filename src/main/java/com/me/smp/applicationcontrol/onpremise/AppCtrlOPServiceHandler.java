/*
 * Runs application-control startup work at the system, organisation and asynchronous stages of the
 * service lifecycle, each stage calling the matching base-class method. Most one-time jobs are
 * driven by parameters read from the database with AppCtrlParamUtil: a job runs when its parameter
 * is present or set to true, and several of these parameters are deleted once the job finishes, so
 * the job does not run again on the next start. Checks that depend on the server edition use
 * CustomerInfoUtil.
 */
package com.me.smp.applicationcontrol.onpremise;

import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.applicationcontrol.api.v1.model.AppGroupBean;
import com.me.smp.applicationcontrol.api.v1.service.AppGroupService;
import com.me.smp.applicationcontrol.core.filehandling.AppCtrlCollnFileHandling;
import com.me.smp.applicationcontrol.core.integration.AppCtrlAddonHandler;
import com.me.smp.applicationcontrol.core.service.AppCtrlService;
import com.me.smp.applicationcontrol.core.service.AppCtrlServiceHandler;
import com.me.smp.applicationcontrol.core.util.AppCtrlAdvDBUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlDBUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlLicenseUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlParamUtil;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppCtrlOPServiceHandler extends AppCtrlService {
    private static String sourceClass = AppCtrlOPServiceHandler.class.getName();
    private static Logger LOGGER = Logger.getLogger("AppCtrlLogger");

    @Override
    public void start() throws Exception{
        super.start();
        }

    @Override
    public void handleSystem(){
        AppCtrlDBUtil util = new AppCtrlDBUtil();
        // The event report cleanup scheduler is added or updated before the base class does its
        // system-level handling.
        util.addOrUpdateEventReportCleanupScheduler();
        super.handleSystem();
    }

    /**
     * Performs Service Actions on Service Startup
     */
    @Override
    public void handleOrg() {
        new AppCtrlLicenseUtil().setAppCtrlStatusInCustomerInfo();
        // performStartupTasks catches its own exceptions, so a failure there still lets
        // super.handleOrg run.
        performStartupTasks();
        super.handleOrg();
    }

    @Override
    public void asynchronousStart() throws Exception{
        // Every step in this block is skipped when isMSPorSAS is true. The MSP branch below is
        // checked separately.
        if(!CustomerInfoUtil.getInstance().isMSPorSAS()){
            String isRegenerateGlobalSettings = AppCtrlParamUtil.getAppCtrlParameterFromDB("regenerateGlobalSettings");
            // The match is exact and case-sensitive, so "TRUE" does not trigger regeneration,
            // while a missing parameter (null) skips it.
            if(isRegenerateGlobalSettings != null && isRegenerateGlobalSettings.equals("true")){
                regenerateGlobalSettings();
            }
            String trashACPPolicies = AppCtrlParamUtil.getAppCtrlParameterFromDB("trashACPPolicies");
            if(trashACPPolicies != null && trashACPPolicies.equals(Boolean.TRUE.toString())) {
                LOGGER.log(Level.INFO,"Trashing ACP policies");
                new AppCtrlAddonHandler().trashAppCtrlPolicies(CustomerInfoUtil.getInstance().getDefaultCustomer());
                // The parameter is deleted only after trashing returns. Nothing here catches an
                // exception, so a failure leaves the parameter in place and also stops the
                // remaining steps of asynchronousStart.
                AppCtrlParamUtil.deleteAppCtrlParameter("trashACPPolicies");
            }
            //data migration
            if(AppCtrlParamUtil.getAppCtrlParameterFromDB("AcpDataMigration") != null){
                new AppCtrlDataMigration().executeTask(new Properties());
            }
            // Templates for the default customer are populated only outside a summary server and
            // only when isFirstStartup finds at most one uptime record.
            if(!CustomerInfoUtil.getInstance().isMSPorSAS() && !SyMUtil.isSummaryServerOP() && isFirstStartup()) {
                new AppCtrlServiceHandler().populateAppGroupTemplate(CustomerInfoUtil.getInstance().getCustomerId());
            }
            if(AppCtrlParamUtil.getAppCtrlParameterFromDB("regenerateAppCrlPolicyFiles") != null){
                Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
                new AppCtrlServiceHandler().regenerateAppCtrlPolicyFiles(customerId);
            }
        }
        if(CustomerInfoUtil.getInstance().isMSP()) {
            Object yetToPopulate = AppCtrlParamUtil.getAppCtrlParameterFromDB("ACP_MSP_PRE_POPULATED_DATA");
            // Boolean.parseBoolean ignores case, so "TRUE" is accepted. Any other value, or a
            // missing parameter, skips population.
            if (yetToPopulate != null && Boolean.parseBoolean(yetToPopulate.toString())) {
                Long[] customerIdArr = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
                // All customer IDs read from the database are populated in one call, and only then
                // is the parameter deleted.
                new AppCtrlServiceHandler().populateAppGroupTemplate(customerIdArr);
                AppCtrlParamUtil.deleteAppCtrlParameter("ACP_MSP_PRE_POPULATED_DATA");
            }
        }
        String macAppGrpRegeneration = AppCtrlParamUtil.getAppCtrlParameterFromDB("macAppGrpRegeneration");
        // Unlike the earlier checks, this comparison ignores case.
        if(macAppGrpRegeneration != null && macAppGrpRegeneration.equalsIgnoreCase("true")){
            new AppGroupService().regenerateACPMacAppGroups();
        }
        }

    private void performStartupTasks() {
        if(!CustomerInfoUtil.getInstance().isMSPorSAS()) {
            try {
                String isRemove = AppCtrlParamUtil.getAppCtrlParameterFromDB("removeSummaryQueueFolder");
                if (isRemove != null && isRemove.equals("true")) {
                    removeSummaryQueueHandling();
                }
                AppCtrlParamUtil appCtrlParamUtil = new AppCtrlParamUtil();
                Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
                // Unknown entries are written to the tables before the same customer's unknown app
                // data is loaded into the cache.
                appCtrlParamUtil.addUnknownEntryInTables(customerID);
                appCtrlParamUtil.addUnknownAppDataToCache(customerID);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occured while performing ACP startup tasks :", e);
            }
        }
    }

    /**
     * Method to remove queue data folder if it has any residue data.
     */
    private void removeSummaryQueueHandling() {
        String sourceMethod ="removeSummaryQueueHandling";
        LOGGER.logp(Level.INFO, sourceClass, sourceMethod, "Entered into ::");
        try {
            // The queue path is the client data parent directory, then "dc-queue", then
            // "acp-summary-listener-queue".
            String qDataFilePath = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "dc-queue" + File.separator + "acp-summary-listener-queue";
            boolean isDirectoryexists = ApiFactoryProvider.getFileAccessAPI().isFileExists(qDataFilePath);
            // If the folder is absent, nothing is removed and the parameter stays set, so the
            // check repeats on every start.
            if (isDirectoryexists) {
                ApiFactory.getFileAccessAPI().deleteDirectory(qDataFilePath);
                // No criteria are set on this query.
                DeleteQuery deleteQuery = new DeleteQueryImpl("ACPSummaryListenerQueueInfo");
                SyMUtil.getPersistenceLite().delete(deleteQuery);
                LOGGER.log(Level.INFO, "Removed acp summary queue folder and queue table data.");
                // The parameter is deleted only after the folder and table deletes succeed. An
                // exception before this point leaves it in place.
                AppCtrlParamUtil.deleteAppCtrlParameter("removeSummaryQueueFolder");
            }
        }catch (Exception ex){
            LOGGER.logp(Level.SEVERE, sourceClass, sourceMethod, "Exception occurred :: ", ex);
        }
    }

    private void regenerateGlobalSettings(){
        String sourceMethod ="regenerateGlobalSettings";
        LOGGER.logp(Level.INFO, sourceClass, sourceMethod, "Entered into ::");
        try{
            Long[] customerIdList = CustomerInfoUtil.getInstance().getCustomers();
            // A null or empty customer list skips the loop, and the parameter is still deleted
            // below.
            if (customerIdList != null && customerIdList.length > 0) {
                AppCtrlCollnFileHandling appCtrlCollnFileHandling = new AppCtrlCollnFileHandling();
                for (Long customerID : customerIdList) {
                    // The same value 6 is passed both to the group lookup and to
                    // generateAndUpdateACPGlobalSettings.
                    Integer[] childProcessType = new Integer[]{6};
                    AppGroupBean appGroupBean = new AppCtrlAdvDBUtil().getAdvanceAppGroupByType(customerID, childProcessType, 0);

                    Long appGroupID = appGroupBean.getGroupID();
                    // A group ID of -1 skips JSON and settings generation for that customer, but
                    // the log line below is still written.
                    if (appGroupID != -1) {
                        appCtrlCollnFileHandling.generateAppGroupJSON(appGroupID, customerID);
                        appCtrlCollnFileHandling.generateAndUpdateACPGlobalSettings(customerID, 6);
                    }

                    LOGGER.log(Level.INFO, "Regenerated Global Settings for Customer ID:{0}", customerID);
                }
            }
            // This is reached only if every customer completes without an exception. Otherwise the
            // exception is logged at INFO level and the parameter remains for the next start.
            AppCtrlParamUtil.deleteAppCtrlParameter("regenerateGlobalSettings");
        }catch (Exception ex){
            LOGGER.log(Level.INFO,"Exception while regenerateGlobalSettings during startup",ex);
        }
    }

    private boolean isFirstStartup() {
        // The default is true, so a failed count is treated as a first startup.
        boolean isFirstStartup = true;
        try {
            int recordCount = DBUtil.getRecordActualCount("DCServerUptimeHistory",
                    "DC_UPTIME_RECORD_ID", null);

            // The first startup is judged by the number of DC_UPTIME_RECORD_ID rows in the uptime
            // history table. For example, 0 or 1 rows gives true, and 2 rows gives false.
            if (recordCount > 1) {
                isFirstStartup = false;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while checking for first time startup", ex);
        }
        return isFirstStartup;
    }
}
