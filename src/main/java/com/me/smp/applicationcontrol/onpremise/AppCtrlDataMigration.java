package com.me.smp.applicationcontrol.onpremise;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DataAccess;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.smp.applicationcontrol.core.integration.AppCtrlAddonHandler;
import com.me.smp.applicationcontrol.core.util.AppCtrlParamUtil;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * Scheduled task that runs the application control data migration. Each step is
 * guarded by its own key so that completed steps are skipped on a rerun.
 */
public class AppCtrlDataMigration implements SchedulerExecutionInterface
{
	private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
	private static String sourceClass = AppCtrlDataMigration.class.getName();

	@Override
	public void executeTask(Properties oProps)
	{

		/*
		 * Invalid exe cleanup
		 */
		String exeCleanUpParam = AppCtrlParamUtil.getAppCtrlParameter("invalidExeCleanUp");
		if (exeCleanUpParam != null && exeCleanUpParam.equalsIgnoreCase("true"))
		{
			removeInvalidexe();
		}

		// The stored value is parsed with Integer.parseInt, so a missing AcpDataMigration
		// parameter or a non-numeric value throws before any step runs; the null check below can
		// never be false.
		Integer isMigrate = Integer.parseInt(AppCtrlParamUtil.getAppCtrlParameterFromDB("AcpDataMigration").toString());
		boolean isMsp = CustomerInfoUtil.getInstance().isMSP();
		// Migration runs only when the flag is exactly 1 and the server is not MSP; MSP setups
		// skip every step, including removal of the migration keys.
		if (isMigrate != null && isMigrate == 1 && !isMsp)
		{
			Long start = System.currentTimeMillis();
			appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: Data Migration starts, Time" + start);
			Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
			AppCtrlParamUtil appCtrlParamUtil = new AppCtrlParamUtil();
			// One cache lookup of unknown app IDs for this customer is shared by every later step,
			// so all steps see the same snapshot.
			HashMap unknownApps = appCtrlParamUtil.getUnknownAppIDsFromCache(1, customerID);

			String invalidExeRulesRemoved = "invalidExeRulesRemoved";
			String customRuleCompleted = "customrulepopulated";
			String agRulesRelPopulated = "agrulesrelpopulated";
			String reqFlowDataPopulated = "reqdatapopulated";
			String vendorRepoRulesPopulated = "vendorrulespopulated";
			String productRepoRulesPopulated = "productrulespopulated";
			String exeRepoRulesPopulated = "exerulespopulated";
			String hashRepoRulesPopulated = "hashrulespopulated";
			String boundaryProductPopulated = "boundaryproductpopulated";
			String resPolicyProductPopulated = "respolicyproductpopulated";
			String customVendorMigrated = "customvendormigrated";
			String customProductMigrated = "customproductmigrated";
			String customExeMigrated = "customexemigrated";
			String customHashMigrated = "customhashmigrated";

			// Holds every per-step guard key plus AcpDataMigration itself, so that
			// removeMigrationKeys clears them all once the steps have run.
			String[] migrationKeys = { invalidExeRulesRemoved, customRuleCompleted, agRulesRelPopulated, reqFlowDataPopulated, vendorRepoRulesPopulated, productRepoRulesPopulated, exeRepoRulesPopulated,
					hashRepoRulesPopulated, boundaryProductPopulated, resPolicyProductPopulated, customVendorMigrated, customProductMigrated, customExeMigrated, customHashMigrated,
					"AcpDataMigration" };

			//Remove Invalid Exe rules.
			removeinvalidExeRules(invalidExeRulesRemoved);
			//populate new ids for custom rules
			populateNewIDsforCustomRuleTable(customRuleCompleted, unknownApps);
			//populate application group to rules relation
			populateACPApplicationGroupToRulesRel(agRulesRelPopulated);
			//populate request flow data
			populateReqFlowData(reqFlowDataPopulated, unknownApps, customerID);

			//populate vendor,product,exe,hash level repository rules
			//vendor
			populateAcpVendorRepoRules(vendorRepoRulesPopulated, unknownApps, customerID);
			//product
			populateAcpProductRepoRules(productRepoRulesPopulated, unknownApps, customerID);
			//exe
			populateAcpExeRepoRules(exeRepoRulesPopulated, unknownApps, customerID);
			//hash
			populateAcpHashRepoRules(hashRepoRulesPopulated, unknownApps, customerID);

			// The custom rule vendor, product, exe and hash steps run after the repository rules
			// of the same levels.
			populateACPCustomRuleVendorData(customVendorMigrated, unknownApps, customerID);
			populateACPCustomRuleProductData(customProductMigrated, unknownApps, customerID);
			populateACPCustomRuleExeData(customExeMigrated, unknownApps, customerID);
			populateACPCustomRuleHashData(customHashMigrated, unknownApps, customerID);

			//populate boundary to product level relation
			populateBoundaryProductRel(boundaryProductPopulated, unknownApps, customerID);

			//populate resource policy to product level relation
			populateResPolicyProductRel(resPolicyProductPopulated, unknownApps, customerID);

			// Keys are removed even if a step only logged an exception, so a failed step will not
			// be skipped on a later run.
			removeMigrationKeys(migrationKeys);

			// Mark the migration completed and regenerate the global settings
			updateMigrationCompletedKey();
			// Global settings are regenerated only after the completed key is written, so they
			// reflect the migrated data.
			new AppCtrlAddonHandler().regenerateGlobalSettings();

			Long end = System.currentTimeMillis();
			appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: Data Migration Completed, Time " + end);

			appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: Data Migration time taken: " + (end - start));
		}
	}

	/**
	 * Skips the whole delete when its key already exists in the DB, which keeps a rerun from
	 * repeating it.
	 */
	private static void removeinvalidExeRules(String key)
	{
		Object vendorMigrationCompleted = AppCtrlParamUtil.getAppCtrlParameterFromDB(key);
		if (vendorMigrationCompleted != null)
		{
			// The message says vendorRules, but this key guards the invalid exe rule removal.
			appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: vendorRules data populated key exists so skipping");
			return;
		}
		try
		{
			// Delete rules whose executables have no product details
			DeleteQuery deleteQuery = new DeleteQueryImpl("MasterApplicationRules");
			// Join type 2 is used for each link in the chain MasterApplicationRules ->
			// ApplicationGroupToRulesRel -> ExecutableRuleList -> ExecutableMasterList via
			// APP_RULE_ID and EXECUTABLE_ID.
			deleteQuery.addJoin(new Join("MasterApplicationRules", "ApplicationGroupToRulesRel", new String[] { "APP_RULE_ID" }, new String[] { "APP_RULE_ID" }, 2));
			deleteQuery.addJoin(new Join("ApplicationGroupToRulesRel", "ExecutableRuleList", new String[] { "APP_RULE_ID" }, new String[] { "APP_RULE_ID" }, 2));
			deleteQuery.addJoin(new Join("ExecutableRuleList", "ExecutableMasterList", new String[] { "EXECUTABLE_ID" }, new String[] { "EXECUTABLE_ID" }, 2));
			// Comparator 0 against null selects executables whose PRODUCT_DETAILS_ID is null.
			deleteQuery.setCriteria(new Criteria(Column.getColumn("ExecutableMasterList", "PRODUCT_DETAILS_ID"), null, 0));
			DataAccess.delete(deleteQuery);
			appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: Removal of invalid exe rules completed");
		}
		catch (Exception e)
		{
			// Exceptions are logged and swallowed, so the remaining steps still run and the key
			// stays unset.
			appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: Exception occurred while removing invalid exe rules: ", e);
		}
	}
}
