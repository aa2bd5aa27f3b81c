/*
 * Runs as a scheduled task that moves application control data from the older repository tables
 * (vendor, product, executable, file hash and their rules) into the ACP detail and relation
 * tables. executeTask may first run a cleanup of invalid executables. It then calls each
 * population step in a fixed order when the AcpDataMigration parameter is 1 and the install is not
 * MSP, passing one shared map of fallback ids. Each step checks and stores its own parameter key,
 * and most steps read their source in pages of 2500 rows and insert only the rows still missing.
 * When every key is present, the keys are deleted, the completion flag is updated and the global
 * settings are regenerated.
 */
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
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.smp.applicationcontrol.core.util.AppCtrlDBUtil;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SortColumn;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.sym.server.util.DBUtil;

/*
 * Scheduled task that runs the application control data migration. Each step is
 * guarded by its own key so that completed steps are skipped on a rerun.
 */
public class AppCtrlDataMigration implements SchedulerExecutionInterface
{
	/**
	 * Logger shared by every method in the class. Progress notices such as skips and completions
	 * are logged at SEVERE, the same level as failures, so a log filtered to SEVERE still shows
	 * the outcome of each step. Close failures in some steps are logged at WARNING, and
	 * removeInvalidexe logs at INFO.
	 */
	private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
	private static String sourceClass = AppCtrlDataMigration.class.getName();

	/**
	 * Entry point called by the scheduler; oProps is never read. It has two independent phases,
	 * the cleanup controlled by invalidExeCleanUp and the migration controlled by
	 * AcpDataMigration. Each step catches its own exceptions and returns nothing, so a failing
	 * step never stops the later steps in the same pass. The key check after the steps decides
	 * whether the pass counts as complete.
	 */
	@Override
	public void executeTask(Properties oProps)
	{

		/*
		 * Invalid exe cleanup
		 */
		String exeCleanUpParam = AppCtrlParamUtil.getAppCtrlParameter("invalidExeCleanUp");
		// equalsIgnoreCase means "TRUE" or "True" also start the cleanup. A missing parameter or
		// any other value skips it. This flag is read with getAppCtrlParameter, while the
		// migration flags below are read with getAppCtrlParameterFromDB.
		if (exeCleanUpParam != null && exeCleanUpParam.equalsIgnoreCase("true"))
		{
			// removeInvalidexe deletes the invalidExeCleanUp parameter only after both of its
			// deletes have succeeded, so a cleanup that throws is tried again on the next
			// scheduled run.
			removeInvalidexe();
		}

		// A missing AcpDataMigration parameter leaves isMigrate null, so no step runs; a
		// non-numeric value still throws before any step runs.
		String migrateParam = AppCtrlParamUtil.getAppCtrlParameterFromDB("AcpDataMigration");
		Integer isMigrate = migrateParam != null ? Integer.valueOf(migrateParam) : null;
		// An MSP install never runs the migration steps, whatever AcpDataMigration holds; only the
		// cleanup above can still run there.
		boolean isMsp = CustomerInfoUtil.getInstance().isMSP();
		// Only the exact value 1 starts the steps. A value such as 0 or 2 leaves every table
		// untouched, and nothing is logged. The isMigrate == 1 test unboxes the Integer, which is
		// why the null check has to come first.
		if (isMigrate != null && isMigrate == 1 && !isMsp)
		{
			// start is taken before any step runs, so the last log line reports the whole pass in
			// milliseconds, including steps that only logged a skip.
			Long start = System.currentTimeMillis();
			appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: Data Migration starts, Time" + start);
			// This customer id is written into the CUSTOMER_ID column of every new file hash row
			// and hash relation row that the steps below create.
			Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
			AppCtrlParamUtil appCtrlParamUtil = new AppCtrlParamUtil();
			// unknownApps supplies the fallback ids under the keys VENDOR_ID, PRODUCT_ID,
			// EXECUTABLE_ID, FILE_HASH_ID, PRODUCT_VENDOR_ID and EXE_PRODUCT_VENDOR_ID. Steps use
			// these where the old data has no such level, for example a vendor rule with no
			// product. Where a step calls Long.parseLong on an entry, a missing entry throws
			// inside that step. The step logs the exception and its key stays unset.
			HashMap unknownApps = appCtrlParamUtil.getUnknownAppIDsFromCache(1, customerID);

			// Each name below is a parameter key. The matching step stores "1" under it once it
			// finishes, and the check at the end of the pass needs every one of them to be
			// present.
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

			// The array holds the fourteen step keys plus AcpDataMigration itself. Because
			// AcpDataMigration is included, removeMigrationKeys also deletes the trigger. The next
			// executeTask then reads null and never enters the migration block again.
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

			// The four custom rule steps run after populateNewIDsforCustomRuleTable. That step
			// already rewrote the matching custom rules to REPO_TYPE 11 to 14, so these steps only
			// see the custom rules still at REPO_TYPE 1 to 4. For each of those they create the
			// missing ACP rows and then add a custom rule row of the new type. This call handles
			// vendor rules, REPO_TYPE 1, and adds rows of type 11.
			populateACPCustomRuleVendorData(customVendorMigrated, unknownApps, customerID);
			// Handles product custom rules, REPO_TYPE 2, in two passes: products that have an old
			// vendor and products that have none. The rows it adds are of type 12.
			populateACPCustomRuleProductData(customProductMigrated, unknownApps, customerID);
			// Handles executable custom rules, REPO_TYPE 3, but only for executables whose product
			// has a certified vendor. The hash relations it creates are certified, and the rule
			// rows it adds are of type 13.
			populateACPCustomRuleExeData(customExeMigrated, unknownApps, customerID);
			// Handles hash custom rules, REPO_TYPE 4. New hash relations point at the fallback
			// EXE_PRODUCT_VENDOR_ID with uncertified status, and the rule rows it adds are of type
			// 14.
			populateACPCustomRuleHashData(customHashMigrated, unknownApps, customerID);

			//populate boundary to product level relation
			populateBoundaryProductRel(boundaryProductPopulated, unknownApps, customerID);

			//populate resource policy to product level relation
			populateResPolicyProductRel(resPolicyProductPopulated, unknownApps, customerID);

			// A step that only logged an exception left its key unset. The keys then stay, so the
			// next run retries that step and skips the completed ones.
			for (String key : migrationKeys) {
				// The step methods report nothing back, so their outcome is read again from the
				// stored keys. AcpDataMigration is in the list too and is present here, because
				// reaching this block required it.
				if (AppCtrlParamUtil.getAppCtrlParameterFromDB(key) == null) {
					appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: " + key + " step not completed, so the migration is retried on the next run");
					// Returning here skips the key removal, the completion flag and the settings
					// regeneration, so nothing is marked done while any step is still unfinished.
					return;
				}
			}
			// Reached only when every key was found. If this delete fails it is only logged and
			// the keys stay. On the next run every step then skips, the check passes again, and
			// the removal, completion update and regeneration are attempted once more.
			removeMigrationKeys(migrationKeys);

			// Mark the migration completed and regenerate the global settings
			updateMigrationCompletedKey();
			// Runs even when the completion update before it failed, since
			// updateMigrationCompletedKey catches and logs its own exceptions.
			new AppCtrlAddonHandler().regenerateGlobalSettings();

			Long end = System.currentTimeMillis();
			appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: Data Migration Completed, Time " + end);

			// The difference is wall-clock milliseconds. For example, a start of 1,000 and an end
			// of 61,000 logs 60000.
			appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: Data Migration time taken: " + (end - start));
		}
	}

	/**
	 * First migration step. It deletes MasterApplicationRules rows that reach, through
	 * ApplicationGroupToRulesRel and ExecutableRuleList, an ExecutableMasterList row with no
	 * PRODUCT_DETAILS_ID. It runs before populateACPApplicationGroupToRulesRel, which copies only
	 * rules that still exist in MasterApplicationRules, so the removed rules are never copied. The
	 * key is stored only after the delete returns, so a failed delete is retried on the next pass.
	 */
	private static void removeinvalidExeRules(String key)
	{
		Object vendorMigrationCompleted = AppCtrlParamUtil.getAppCtrlParameterFromDB(key);
		// Any stored value counts as done, not only "1"; only a missing key lets the delete run.
		if (vendorMigrationCompleted != null)
		{
			appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: vendorRules data populated key exists so skipping");
			return;
		}
		try
		{
			// Delete rules whose executables have no product details
			DeleteQuery deleteQuery = new DeleteQueryImpl("MasterApplicationRules");
			// The three joins chain each rule to its group relation, its executable rule entry and
			// the executable itself. The criteria can then test a column of ExecutableMasterList
			// while the delete still removes rows only from MasterApplicationRules.
			deleteQuery.addJoin(new Join("MasterApplicationRules", "ApplicationGroupToRulesRel", new String[] { "APP_RULE_ID" }, new String[] { "APP_RULE_ID" }, 2));
			deleteQuery.addJoin(new Join("ApplicationGroupToRulesRel", "ExecutableRuleList", new String[] { "APP_RULE_ID" }, new String[] { "APP_RULE_ID" }, 2));
			deleteQuery.addJoin(new Join("ExecutableRuleList", "ExecutableMasterList", new String[] { "EXECUTABLE_ID" }, new String[] { "EXECUTABLE_ID" }, 2));
			// Only rules whose executable has a null PRODUCT_DETAILS_ID are removed; an executable
			// with any product details keeps its rules.
			deleteQuery.setCriteria(new Criteria(Column.getColumn("ExecutableMasterList", "PRODUCT_DETAILS_ID"), null, 0));
			DataAccess.delete(deleteQuery);
			// String.valueOf(1) stores the text "1". The other code here only tests whether the
			// key is present, so the value itself is never compared.
			AppCtrlParamUtil.updateAppCtrlParameter(key, String.valueOf(1));
			appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: Removal of invalid exe rules completed");
		}
		catch (Exception e)
		{
			// The exception is logged and the key stays unset, so the next pass runs the same
			// delete again before the other steps.
			appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: Exception occurred while removing invalid exe rules: ", e);
		}
	}



    /**
     * Rewrites existing RepoToCustomRulesRel rows from the old repository types 1 to 4 to the new
     * types 11 to 14, and points their REPO_ID at an ACPHashExeProductVendorRel row. Four queries,
     * one per old type, follow inner joins from the old repository record to a hash relation that
     * already exists, and fill the levels the old type lacks with unknownApps ids. Rules that have
     * no complete chain are left as they are; the custom rule data steps later in executeTask pick
     * them up.
     */
    private static void populateNewIDsforCustomRuleTable(String keyName, HashMap unknownApps) {

        String methodName = "populateNewIDsforCustomRuleTable";
        DataSet d1 = null;
        Connection conn = null;
        List queryList;
        try {
            if (AppCtrlParamUtil.getAppCtrlParameterFromDB(keyName) != null) {
                appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: customRule populated key exists so skipping");
                return;
            } else {
                queryList = new ArrayList();
            }
            // The same column list becomes the select list of all four queries. Every result row
            // therefore carries the rule's own columns plus the target HASH_EXE_PROD_VENDOR_ID,
            // and one loop below reads all four results by the same names.
            List list = new ArrayList();
            list.add(Column.getColumn("RepoToCustomRulesRel", "CUSTOM_RULE_ID"));
            list.add(Column.getColumn("RepoToCustomRulesRel", "CUSTOMER_ID"));
            list.add(Column.getColumn("RepoToCustomRulesRel", "REPO_TYPE"));
            list.add(Column.getColumn("RepoToCustomRulesRel", "REPO_ID"));
            list.add(Column.getColumn("RepoToCustomRulesRel", "CREATED_BY"));
            list.add(Column.getColumn("RepoToCustomRulesRel", "CREATED_ON"));
            list.add(Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID"));
            list.add(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"));
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RepoToCustomRulesRel"));
            // A type 1 rule stores a VendorRepo VENDOR_ID in REPO_ID. The REPO_TYPE test is part
            // of the join condition, so rules of other types find no VendorRepo row in this query.
            Criteria cri1_1 = new Criteria(Column.getColumn("RepoToCustomRulesRel", "REPO_TYPE"), 1, QueryConstants.EQUAL);
            Criteria cri1_2 = new Criteria(Column.getColumn("RepoToCustomRulesRel", "REPO_ID"), Column.getColumn("VendorRepo", "VENDOR_ID"), QueryConstants.EQUAL);
            cri1_1 = cri1_1.and(cri1_2);
            // The old vendor is then matched to its ACP vendor by VENDOR_NAME in the unnumbered
            // join that follows.
            selectQuery.addJoin(new Join("RepoToCustomRulesRel", "VendorRepo", cri1_1, Join.INNER_JOIN));
            // VendorRepo -> ACPVendorDetails
            selectQuery.addJoin(new Join("VendorRepo", "ACPVendorDetails", new String[]{"VENDOR_NAME"}, new String[]{"VENDOR_NAME"}, Join.INNER_JOIN));
            // ACPVendorDetails -> ACPProductVendorRel
            Criteria cri1_3 = new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), unknownApps.get("PRODUCT_ID"), QueryConstants.EQUAL);
            // A vendor rule names no product, so the product side of the relation is the fallback
            // PRODUCT_ID. The chain therefore ends at the one hash relation that links this vendor
            // to the fallback product, executable and file hash.
            Criteria cri1_4 = new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_ID"), Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), QueryConstants.EQUAL);
            cri1_3 = cri1_3.and(cri1_4);
            selectQuery.addJoin(new Join("ACPVendorDetails", "ACPProductVendorRel", cri1_3, Join.INNER_JOIN));
            // ACPProductVendorRel -> ACPExeProductVendorRel
            Criteria cri1_5 = new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"), Column.getColumn("ACPExeProductVendorRel", "PRODUCT_VENDOR_ID"), QueryConstants.EQUAL);
            // The executable and the file hash are fixed to the fallback ids in the same way, so
            // each vendor rule resolves to at most one hash relation.
            Criteria cri1_6 = new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID"), unknownApps.get("EXECUTABLE_ID"), QueryConstants.EQUAL);
            cri1_5 = cri1_5.and(cri1_6);
            selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPExeProductVendorRel", cri1_5, Join.INNER_JOIN));
            // ACPExeProductVendorRel -> ACPHashExeProductVendorRel
            Criteria cri1_7 = new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), QueryConstants.EQUAL);
            Criteria cri1_8 = new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"), unknownApps.get("FILE_HASH_ID"), QueryConstants.EQUAL);
            cri1_7 = cri1_7.and(cri1_8);
            selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPHashExeProductVendorRel", cri1_7, Join.INNER_JOIN));

            selectQuery.addSelectColumns(list);
            // Grouping by every selected column folds duplicate join results into one row. Each
            // rule is then written once per distinct target hash relation rather than once per
            // joined path.
            GroupByClause groupByClause = new GroupByClause(selectQuery.getSelectColumns());
            selectQuery.setGroupByClause(groupByClause);
            queryList.add(selectQuery);

            SelectQuery selectQuery1 = new SelectQueryImpl(Table.getTable("RepoToCustomRulesRel"));
            Criteria cri2_1 = new Criteria(Column.getColumn("RepoToCustomRulesRel", "REPO_TYPE"), 2, QueryConstants.EQUAL);
            // A type 2 rule stores a ProductDetailsRepo PRODUCT_DETAILS_ID, which is matched to
            // ACPProductDetails by PRODUCT_NAME.
            Criteria cri2_2 = new Criteria(Column.getColumn("RepoToCustomRulesRel", "REPO_ID"), Column.getColumn("ProductDetailsRepo", "PRODUCT_DETAILS_ID"), QueryConstants.EQUAL); //Table -> ProductDetailsRepo
            cri2_1 = cri2_1.and(cri2_2);
            selectQuery1.addJoin(new Join("RepoToCustomRulesRel", "ProductDetailsRepo", cri2_1, Join.INNER_JOIN));
            // ProductDetailsRepo -> ACPProductDetails
            selectQuery1.addJoin(new Join("ProductDetailsRepo", "ACPProductDetails", new String[]{"PRODUCT_NAME"}, new String[]{"PRODUCT_NAME"}, Join.INNER_JOIN));
            // ACPProductDetails -> ACPProductVendorRel
            Criteria cri2_3 = new Criteria(Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), unknownApps.get("VENDOR_ID"), QueryConstants.EQUAL);
            // The vendor side comes from the fallback VENDOR_ID, not from the product's real
            // vendor. A product rule therefore maps to the relation of that product with the
            // fallback vendor, executable and hash.
            Criteria cri2_4 = new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_ID"), Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), QueryConstants.EQUAL);
            cri2_3 = cri2_3.and(cri2_4);
            selectQuery1.addJoin(new Join("ACPProductDetails", "ACPProductVendorRel", cri2_3, Join.INNER_JOIN));
            // ACPProductVendorRel -> ACPExeProductVendorRel
            Criteria cri2_5 = new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"), Column.getColumn("ACPExeProductVendorRel", "PRODUCT_VENDOR_ID"), QueryConstants.EQUAL);
            Criteria cri2_6 = new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID"), unknownApps.get("EXECUTABLE_ID"), QueryConstants.EQUAL);
            cri2_5 = cri2_5.and(cri2_6);
            selectQuery1.addJoin(new Join("ACPProductVendorRel", "ACPExeProductVendorRel", cri2_5, Join.INNER_JOIN));
            // ACPExeProductVendorRel -> ACPHashExeProductVendorRel
            Criteria cri2_7 = new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), QueryConstants.EQUAL);
            Criteria cri2_8 = new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"), unknownApps.get("FILE_HASH_ID"), QueryConstants.EQUAL);
            cri2_7 = cri2_7.and(cri2_8);
            selectQuery1.addJoin(new Join("ACPExeProductVendorRel", "ACPHashExeProductVendorRel", cri2_7, Join.INNER_JOIN));

            selectQuery1.addSelectColumns(list);
            GroupByClause groupByClause1 = new GroupByClause(selectQuery1.getSelectColumns());
            selectQuery1.setGroupByClause(groupByClause1);
            queryList.add(selectQuery1);

            //Exe - List
            SelectQuery selectQuery2 = new SelectQueryImpl(Table.getTable("RepoToCustomRulesRel"));
            // A type 3 rule stores an ExecutableMasterList EXECUTABLE_ID.
            Criteria cri3_1 = new Criteria(Column.getColumn("RepoToCustomRulesRel", "REPO_TYPE"), 3, QueryConstants.EQUAL);
            Criteria cri3_2 = new Criteria(Column.getColumn("RepoToCustomRulesRel", "REPO_ID"), Column.getColumn("ExecutableMasterList", "EXECUTABLE_ID"), QueryConstants.EQUAL);
            cri3_1 = cri3_1.and(cri3_2);
            selectQuery2.addJoin(new Join("RepoToCustomRulesRel", "ExecutableMasterList", cri3_1, Join.INNER_JOIN));
            // ExecutableMasterList -> ACPExecutableDetails
            Criteria cri3_3 = new Criteria(Column.getColumn("ExecutableMasterList", "FILE_NAME"), Column.getColumn("ACPExecutableDetails", "FILE_NAME"), QueryConstants.EQUAL);
            // The description must be equal, or null on both sides. A plain column equality would
            // fail when both values are null, because an SQL comparison with null is never true.
            Criteria decCriteria1 = new Criteria(Column.getColumn("ExecutableMasterList", "FILE_DESCRIPTION"), Column.getColumn("ACPExecutableDetails", "FILE_DESCRIPTION"), QueryConstants.EQUAL);
            Criteria decCriteria2 = new Criteria(Column.getColumn("ExecutableMasterList", "FILE_DESCRIPTION"), null, QueryConstants.EQUAL).and((new Criteria(Column.getColumn("ACPExecutableDetails", "FILE_DESCRIPTION"), null, QueryConstants.EQUAL))); //Both null
            cri3_3 = cri3_3.and(decCriteria1.or(decCriteria2));
            // Company name gets the same equal-or-both-null test, so an executable is matched on
            // file name, description and company together.
            Criteria decCriteria3 = new Criteria(Column.getColumn("ExecutableMasterList", "COMPANY_NAME"), Column.getColumn("ACPExecutableDetails", "COMPANY_NAME"), QueryConstants.EQUAL);
            Criteria decCriteria4 = new Criteria(Column.getColumn("ExecutableMasterList", "COMPANY_NAME"), null, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ACPExecutableDetails", "COMPANY_NAME"), null, QueryConstants.EQUAL));
            cri3_3 = cri3_3.and(decCriteria3.or(decCriteria4));
            selectQuery2.addJoin(new Join("ExecutableMasterList", "ACPExecutableDetails", cri3_3, Join.INNER_JOIN));
            // ACPExecutableDetails -> ACPExeProductVendorRel
            Criteria cri3_5 = new Criteria(Column.getColumn("ACPExeProductVendorRel", "PRODUCT_VENDOR_ID"), unknownApps.get("PRODUCT_VENDOR_ID"), QueryConstants.EQUAL);
            // An executable rule keeps no product or vendor, so the relation is looked up under
            // the fallback PRODUCT_VENDOR_ID.
            Criteria cri3_6 = new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID"), Column.getColumn("ACPExecutableDetails", "EXECUTABLE_ID"), QueryConstants.EQUAL);
            cri3_5 = cri3_5.and(cri3_6);
            selectQuery2.addJoin(new Join("ACPExecutableDetails", "ACPExeProductVendorRel", cri3_5, Join.INNER_JOIN));
            // ACPExeProductVendorRel -> ACPHashExeProductVendorRel
            Criteria cri3_7 = new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), QueryConstants.EQUAL);
            // The hash level uses the fallback FILE_HASH_ID, so an executable rule maps to the
            // hash relation of its ACP executable with that fallback hash.
            Criteria cri3_8 = new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"), unknownApps.get("FILE_HASH_ID"), QueryConstants.EQUAL);
            cri3_7 = cri3_7.and(cri3_8);
            selectQuery2.addJoin(new Join("ACPExeProductVendorRel", "ACPHashExeProductVendorRel", cri3_7, Join.INNER_JOIN));

            selectQuery2.addSelectColumns(list);
            GroupByClause groupByClause2 = new GroupByClause(selectQuery2.getSelectColumns());
            selectQuery2.setGroupByClause(groupByClause2);
            queryList.add(selectQuery2);

            //File Hash - Exe
            SelectQuery selectQuery3 = new SelectQueryImpl(Table.getTable("RepoToCustomRulesRel"));
            Criteria cri4_1 = new Criteria(Column.getColumn("RepoToCustomRulesRel", "REPO_TYPE"), 4, QueryConstants.EQUAL);
            // A type 4 rule stores a FileHashRepo FILE_HASH_ID.
            Criteria cri4_2 = new Criteria(Column.getColumn("RepoToCustomRulesRel", "REPO_ID"), Column.getColumn("FileHashRepo", "FILE_HASH_ID"), QueryConstants.EQUAL);
            cri4_1 = cri4_1.and(cri4_2);
            selectQuery3.addJoin(new Join("RepoToCustomRulesRel", "FileHashRepo", cri4_1, Join.INNER_JOIN));
            // FileHashRepo -> ACPFileHashDetails
            Criteria cri4_3 = new Criteria(Column.getColumn("FileHashRepo", "SHA256_HASH"), Column.getColumn("ACPFileHashDetails", "SHA256_HASH"), QueryConstants.EQUAL);
            // Adding FILE_NAME to the SHA256_HASH match means one hash recorded under two file
            // names maps to two different ACP hash rows.
            cri4_3 = cri4_3.and(new Criteria(Column.getColumn("FileHashRepo", "FILE_NAME"), Column.getColumn("ACPFileHashDetails", "FILE_NAME"), QueryConstants.EQUAL));
            selectQuery3.addJoin(new Join("FileHashRepo", "ACPFileHashDetails", cri4_3, Join.INNER_JOIN));
            // ACPFileHashDetails -> ACPHashExeProductVendorRel
            Criteria cri4_4 = new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), unknownApps.get("EXE_PRODUCT_VENDOR_ID"), QueryConstants.EQUAL);
            // A hash rule has no executable, product or vendor, so its relation is looked up under
            // the fallback EXE_PRODUCT_VENDOR_ID.
            Criteria cri4_5 = new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"), Column.getColumn("ACPFileHashDetails", "FILE_HASH_ID"), QueryConstants.EQUAL);
            cri4_4 = cri4_4.and(cri4_5);
            selectQuery3.addJoin(new Join("ACPFileHashDetails", "ACPHashExeProductVendorRel", cri4_4, Join.INNER_JOIN));

            selectQuery3.addSelectColumns(list);
            GroupByClause groupByClause3 = new GroupByClause(selectQuery3.getSelectColumns());
            selectQuery3.setGroupByClause(groupByClause3);
            queryList.add(selectQuery3);

            // Updates are written in batches of up to 5000 rows per DataObject. For example,
            // 12,000 matching rules are written as 5000, 5000 and a final 2000.
            int batchSize = 5000;
            for (Object aQueryList : queryList) {
                SelectQuery query = (SelectQuery) aQueryList;
                // A new connection is opened for each of the four queries and closed at the end of
                // that iteration, so at most one is open at a time.
                conn = RelationalAPI.getInstance().getConnection();
                d1 = RelationalAPI.getInstance().executeQuery(query, conn);
                DataObject dataObject = DataAccess.constructDataObject();
                int noOfRows = 0;
                if (d1 != null) {
                    while (d1.next()) {
                        // REPO_TYPE goes through toString and parseInt, so the conversion works
                        // whatever numeric type the data set returns for the column.
                        Integer repoType = Integer.parseInt(d1.getValue("REPO_TYPE").toString());
                        // The row carries the existing CUSTOM_RULE_ID. It is queued with
                        // updateBlindly and written with DataAccess.update instead of
                        // DataAccess.add, so the rule already stored is changed and no second rule
                        // is inserted.
                        Row row = new Row("RepoToCustomRulesRel");
                        row.set("CUSTOM_RULE_ID", d1.getValue("CUSTOM_RULE_ID"));
                        row.set("CUSTOMER_ID", d1.getValue("CUSTOMER_ID"));
                        // map the old repository types to their new counterparts
                        switch (repoType) {
                            case 1:
                                repoType = 11;
                                break;
                            case 2:
                                repoType = 12;
                                break;
                            case 3:
                                repoType = 13;
                                break;
                            case 4:
                                repoType = 14;
                                break;
                            default:
                                //do nothing
                        }
                        row.set("REPO_TYPE", repoType);
                        // REPO_ID changes from the old repository id to the hash relation id.
                        // After the update every rewritten rule refers to
                        // ACPHashExeProductVendorRel, whatever its original level was.
                        row.set("REPO_ID", d1.getValue("HASH_EXE_PROD_VENDOR_ID"));
                        row.set("CREATED_BY", d1.getValue("CREATED_BY"));
                        row.set("CREATED_ON", d1.getValue("CREATED_ON"));
                        dataObject.updateBlindly(row);
                        noOfRows = noOfRows + 1;
                        // The batch is flushed when the counter reaches exactly batchSize, and a
                        // new DataObject is started so that one object never holds more than 5000
                        // rows.
                        if (noOfRows == batchSize) {
                            DataAccess.update(dataObject);
                            dataObject = DataAccess.constructDataObject();
                            noOfRows = 0;
                        }
                    }
                    // Writes the last partial batch. With no matching rows nothing is written, and
                    // the key is still stored after all four queries.
                    if (noOfRows > 0) {
                        DataAccess.update(dataObject);
                    }
                }
                // Closing inside the loop frees this query's data set and connection before the
                // next query opens its own. A failure to close is logged and the next query still
                // runs.
                try {
                    if (d1 != null) {
                        d1.close();
                    }
                    if (conn != null) {
                        conn.close();
                    }
                } catch (Exception e) {

                    appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: Exception while closing connection", e);
                }
            }
            // Stored only after all four queries succeed. An exception jumps to the catch and
            // leaves the key unset. Updates already written remain, and because a rewritten rule
            // no longer has REPO_TYPE 1 to 4, a rerun does not select it again.
            AppCtrlParamUtil.updateAppCtrlParameter(keyName, String.valueOf(1));
            appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: CustomRule Population completed");

        } catch (Exception e) {
            appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: Exception occurred while populating custom rules: ", e);
        } finally {
            // Receives the last data set and connection, which the loop may already have closed.
            new AppCtrlDBUtil().safelyClosingConnection(d1, conn, methodName);
        }
    }

    /**
     * Copies each application group to rule pair from ApplicationGroupToRulesRel into
     * ACPApplicationGroupToRulesRel. The inner join on MasterApplicationRules keeps only pairs
     * whose rule still exists. The left join with a null test on the target keeps only rules that
     * have no copy yet, so a rerun after a partial failure inserts just the rest. The whole result
     * is read with one query instead of in pages, and inserts are sent in batches of 2500.
     */
    private static void populateACPApplicationGroupToRulesRel(String keyName) {
        Connection conn = null;
        String methodName = "populateACPApplicationGroupToRulesRel";
        DataSet d1 = null;
        try {
            if (AppCtrlParamUtil.getAppCtrlParameterFromDB(keyName) != null) {
                appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: ACPApplicationGroupToRulesRel population key exists so skipping");
                return;
            }
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ApplicationGroupToRulesRel"));

            selectQuery.addJoin(new Join("ApplicationGroupToRulesRel", "MasterApplicationRules", new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, Join.INNER_JOIN));
            // The left join brings in any ACP copy of the rule, so the criteria below can tell
            // copied and uncopied rules apart.
            selectQuery.addJoin(new Join("ApplicationGroupToRulesRel", "ACPApplicationGroupToRulesRel", new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, Join.LEFT_JOIN));

            selectQuery.addSelectColumn(Column.getColumn("ApplicationGroupToRulesRel", "APP_GROUP_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ApplicationGroupToRulesRel", "APP_RULE_ID"));
            // A null APP_RULE_ID on the left-joined table means no ACP row exists for this rule.
            // The join and the test use the rule id alone, so once a rule has a copy for one
            // group, its pairs with other groups are also left out.
            Criteria cri= new Criteria(Column.getColumn("ACPApplicationGroupToRulesRel", "APP_RULE_ID"), null, QueryConstants.EQUAL);
            selectQuery.setCriteria(cri);

            // Grouping by both selected columns removes duplicate pairs that the joins could
            // produce, so no pair is added twice.
            GroupByClause groupByClause = new GroupByClause(selectQuery.getSelectColumns());
            selectQuery.setGroupByClause(groupByClause);

            DataObject dataObject = DataAccess.constructDataObject();
            conn = RelationalAPI.getInstance().getConnection();
            d1 = RelationalAPI.getInstance().executeQuery(selectQuery, conn);
            int count=0;
            // Rows are inserted 2500 at a time. For example, 6,000 pairs are added as 2500, 2500
            // and a final 1000.
            int insertNoOfRows = 2500;

            if (d1 != null) {
                while (d1.next()) {
                    // The ids are cast straight to Long, so the data set must return these columns
                    // as Long values.
                    Long appGroupID = (Long) d1.getValue("APP_GROUP_ID");
                    Long appRuleID = (Long) d1.getValue("APP_RULE_ID");
                    Row row = new Row("ACPApplicationGroupToRulesRel");
                    row.set("APP_GROUP_ID", appGroupID);
                    row.set("APP_RULE_ID", appRuleID);
                    dataObject.addRow(row);
                    count++;
                    if (count >= insertNoOfRows) {
                        DataAccess.add(dataObject);
                        dataObject = DataAccess.constructDataObject();
                        count = 0;
                    }
                }
                // Adds the leftover rows. If the query returned nothing, no add is made, but the
                // key below is still stored.
                if (count > 0) {
                    DataAccess.add(dataObject);
                }
            }
            // Stored after the final add, so a failure in any batch leaves the key unset. Batches
            // that were already added drop out of the rerun through the null test above.
            AppCtrlParamUtil.updateAppCtrlParameter(keyName, String.valueOf(1));
            appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: ACPApplicationGroupToRulesRel population Completed");

        } catch (Exception e) {
            appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: Exception occurred while populating ACPApplicationGroupToRulesRel table: ", e);
        } finally {
            new AppCtrlDBUtil().safelyClosingConnection(d1, conn, methodName);
        }
    }

	
	// Migrates request flow data: joins the legacy request tables and copies the
	// missing vendor, product, executable and hash rows into the new tables, page by page.
	private static void populateReqFlowData(String dmKey, HashMap dmDetails, Long customerId)
	{
		String dmMethodName = "populateReqFlowData";
		DataSet ds = null;
		Connection con = null;
		try{

			String dmVendorTable = "ACPVendorDetails";
			String dmProductTable = "ACPProductDetails";
			String dmExecutableTable = "ACPExecutableDetails";
			String dmHashTable = "ACPFileHashDetails";
			String dmReqExeMappingTable = "ACPReqExeMapping";
			String dmProdVendorRelTable = "ACPProductVendorRel";
			String dmExeProdVendorRelTable = "ACPExeProductVendorRel";
			String dmHashExeProdVendorRelTable = "ACPHashExeProductVendorRel";
			String dmReqExeRel = "ACPReqExeRel";

			// The check is inside the try, so an exception while reading the key is logged like
			// any other failure, and the step runs again next pass.
			if (AppCtrlParamUtil.getAppCtrlParameterFromDB(dmKey) != null) {
				appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: req flow data migration key exists so skipping");
				return;
			}

			// One timestamp for the whole step: every hash relation row created here gets the same
			// LAST_UPDATED_TIME.
			Long uniqueId = System.currentTimeMillis();
			// Holds the new rows of the current page. The duplicate checks below search this same
			// object, so a vendor, product, executable or hash first seen earlier in the page is
			// reused instead of created a second time.
			DataObject dmReqFlowDOObj = DataAccess.constructDataObject();
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AppCtrlResourceRequest"));
			// Only requests that have an executable and file hash mapping, with both the
			// executable and the hash row present, come through these inner joins; other requests
			// are not migrated by this step.
			selectQuery.addJoin(new Join("AppCtrlResourceRequest","ACPReqExeMapping", new String[]{"REQUEST_ID"}, new String[]{"REQUEST_ID"}, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("ACPReqExeMapping","ExecutableFilehashRel", new String[]{"EXECUTABLE_FILEHASH_MAP_ID"}, new String[]{"EXECUTABLE_FILEHASH_MAP_ID"}, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("ExecutableFilehashRel", "ExecutableMasterList", new String[]{"EXECUTABLE_ID"}, new String[]{"EXECUTABLE_ID"}, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("ExecutableFilehashRel", "FileHashRepo", new String[]{"FILE_HASH_ID"}, new String[]{"FILE_HASH_ID"}, Join.INNER_JOIN));
			// Product and vendor are left joins. An executable without product details, or a
			// product without a vendor, still gives a row with nulls there, and the criteria below
			// map those nulls to the fallback ids.
			selectQuery.addJoin(new Join("ExecutableMasterList", "ProductDetailsRepo", new String[]{"PRODUCT_DETAILS_ID"}, new String[]{"PRODUCT_DETAILS_ID"}, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("ProductDetailsRepo", "VendorRepo", new String[]{"VENDOR_ID"}, new String[]{"VENDOR_ID"}, Join.LEFT_JOIN));
			
			// Unknown vendors and products fall back to the ids passed in dmDetails
			Criteria vendorCrit = new Criteria(Column.getColumn("VendorRepo", "VENDOR_NAME"),Column.getColumn(dmVendorTable, "VENDOR_NAME"),QueryConstants.EQUAL,true);
			// When the old vendor has no name, the ACP vendor chosen is the one whose VENDOR_ID
			// equals the dmDetails VENDOR_ID. Such rows then see the fallback vendor as existing,
			// and no nameless vendor is created.
			vendorCrit = vendorCrit.or(new Criteria(Column.getColumn("VendorRepo", "VENDOR_NAME"),null,QueryConstants.EQUAL).and(new Criteria(Column.getColumn(dmVendorTable, "VENDOR_ID"), dmDetails.get("VENDOR_ID"), QueryConstants.EQUAL)));
			selectQuery.addJoin(new Join("VendorRepo", dmVendorTable, vendorCrit, Join.LEFT_JOIN));

			Criteria prodCrit = new Criteria(Column.getColumn("ProductDetailsRepo", "PRODUCT_NAME"),Column.getColumn(dmProductTable, "PRODUCT_NAME"),QueryConstants.EQUAL,true);
			// Products fall back when PRODUCT_DETAILS_ID is null, not when the name is null. For
			// example, an executable with no product details maps to the ACP product whose id is
			// the dmDetails PRODUCT_ID.
			prodCrit = prodCrit.or(new Criteria(Column.getColumn("ProductDetailsRepo", "PRODUCT_DETAILS_ID"),null,QueryConstants.EQUAL).and(new Criteria(Column.getColumn(dmProductTable, "PRODUCT_ID"), dmDetails.get("PRODUCT_ID"), QueryConstants.EQUAL)));
			selectQuery.addJoin(new Join("ProductDetailsRepo", dmProductTable, prodCrit, Join.LEFT_JOIN));

			// The relation must match both the ACP product and the ACP vendor found above. If
			// either one is missing, the relation columns come back null and a new relation is
			// built.
			Criteria prodVendorCrit = new Criteria(Column.getColumn(dmProductTable, "PRODUCT_ID"),Column.getColumn(dmProdVendorRelTable, "PRODUCT_ID"),QueryConstants.EQUAL);
			prodVendorCrit = prodVendorCrit.and(new Criteria(Column.getColumn(dmVendorTable, "VENDOR_ID"),Column.getColumn(dmProdVendorRelTable, "VENDOR_ID"),QueryConstants.EQUAL));
			selectQuery.addJoin(new Join(dmProductTable, dmProdVendorRelTable, prodVendorCrit, Join.LEFT_JOIN));

			// Executables are matched to ACPExecutableDetails by FILE_NAME only, while
			// populateNewIDsforCustomRuleTable also compares description and company.
			Criteria exeCrit = new Criteria(Column.getColumn("ExecutableMasterList", "FILE_NAME"),Column.getColumn(dmExecutableTable, "FILE_NAME"),QueryConstants.EQUAL,true);
			selectQuery.addJoin(new Join("ExecutableMasterList", dmExecutableTable, exeCrit, Join.LEFT_JOIN));

			// Hashes are matched by SHA256_HASH only; some later steps also compare FILE_NAME when
			// they look for pending rows.
			Criteria hashCrit = new Criteria(Column.getColumn("FileHashRepo", "SHA256_HASH"),Column.getColumn(dmHashTable, "SHA256_HASH"),QueryConstants.EQUAL,true);
			selectQuery.addJoin(new Join("FileHashRepo", dmHashTable, hashCrit, Join.LEFT_JOIN));

			Criteria exeProdVendorCrit = new Criteria(Column.getColumn(dmProdVendorRelTable, "PRODUCT_VENDOR_ID"),Column.getColumn(dmExeProdVendorRelTable, "PRODUCT_VENDOR_ID"),QueryConstants.EQUAL);
			exeProdVendorCrit = exeProdVendorCrit.and(new Criteria(Column.getColumn(dmExecutableTable, "EXECUTABLE_ID"),Column.getColumn(dmExeProdVendorRelTable, "EXECUTABLE_ID"),QueryConstants.EQUAL));
			selectQuery.addJoin(new Join(dmProdVendorRelTable, dmExeProdVendorRelTable, exeProdVendorCrit, Join.LEFT_JOIN));

			Criteria hashExeProdVendorCrit = new Criteria(Column.getColumn(dmExeProdVendorRelTable, "EXE_PRODUCT_VENDOR_ID"),Column.getColumn(dmHashExeProdVendorRelTable, "EXE_PRODUCT_VENDOR_ID"),QueryConstants.EQUAL);
			hashExeProdVendorCrit = hashExeProdVendorCrit.and(new Criteria(Column.getColumn(dmHashTable, "FILE_HASH_ID"),Column.getColumn(dmHashExeProdVendorRelTable, "FILE_HASH_ID"),QueryConstants.EQUAL));
			// The hash relation must carry the old vendor's IS_VERIFIED value, or
			// UNCERTIFIED_VENDOR when there is no old vendor. isVerified below is chosen the same
			// way, so a relation built on one run is found by this join on the next.
			hashExeProdVendorCrit = hashExeProdVendorCrit.and(new Criteria(Column.getColumn("VendorRepo", "IS_VERIFIED"),Column.getColumn(dmHashExeProdVendorRelTable, "IS_VERIFIED"),QueryConstants.EQUAL).or(new Criteria(Column.getColumn("VendorRepo", "VENDOR_ID"),null,QueryConstants.EQUAL).and(new Criteria(Column.getColumn(dmHashExeProdVendorRelTable, "IS_VERIFIED"), AppCtrlConstants.UNCERTIFIED_VENDOR, QueryConstants.EQUAL))));
			selectQuery.addJoin(new Join(dmExeProdVendorRelTable, dmHashExeProdVendorRelTable, hashExeProdVendorCrit, Join.LEFT_JOIN));

			// ACPReqExeRel is joined by REQUEST_ID alone and read back as NEW_REQUEST_ID. A
			// non-null value means the request already has a link, and no relation row is added
			// for it.
			selectQuery.addJoin(new Join(dmReqExeMappingTable, dmReqExeRel, new String[]{"REQUEST_ID"}, new String[]{"REQUEST_ID"}, Join.LEFT_JOIN));
			selectQuery.addSelectColumn(Column.getColumn(dmReqExeMappingTable, "REQUEST_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ExecutableMasterList", "FILE_NAME"));
			// The hash file name is aliased as HASH_FILE_NAME so that it does not clash with the
			// executable FILE_NAME selected in the same row.
			selectQuery.addSelectColumn(Column.getColumn("FileHashRepo", "FILE_NAME","HASH_FILE_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("FileHashRepo", "SHA256_HASH"));
			selectQuery.addSelectColumn(Column.getColumn("ProductDetailsRepo", "PRODUCT_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("VendorRepo", "VENDOR_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("VendorRepo", "IS_VERIFIED"));
			selectQuery.addSelectColumn(Column.getColumn(dmVendorTable, "VENDOR_ID"));
			selectQuery.addSelectColumn(Column.getColumn(dmProductTable, "PRODUCT_ID"));
			selectQuery.addSelectColumn(Column.getColumn(dmExecutableTable, "EXECUTABLE_ID"));
			selectQuery.addSelectColumn(Column.getColumn(dmHashTable, "FILE_HASH_ID"));
			selectQuery.addSelectColumn(Column.getColumn(dmProdVendorRelTable, "PRODUCT_VENDOR_ID"));
			selectQuery.addSelectColumn(Column.getColumn(dmExeProdVendorRelTable, "EXE_PRODUCT_VENDOR_ID"));
			selectQuery.addSelectColumn(Column.getColumn(dmHashExeProdVendorRelTable, "HASH_EXE_PROD_VENDOR_ID"));
			selectQuery.addSelectColumn(Column.getColumn(dmReqExeRel, "REQUEST_ID", "NEW_REQUEST_ID"));
			// Sorting by REQUEST_ID fixes the order that the Range windows below step through.
			selectQuery.addSortColumn(new SortColumn(Column.getColumn(dmReqExeMappingTable, "REQUEST_ID"), true));

			// index counts the rows of the current page, startIndex is the offset of the page and
			// counter is its length of 2500.
			int index = 0;
			int startIndex = 0;
			int counter = 2500;
			Row dmVendorRow = null;
			Row dmProductRow = null;
			Row dmExecutableRow = null;
			Row dmHashRow = null;
			Row dmProductVendorRow = null;
			Row dmExecProductVendorRow = null;
			Row dmHashExecProductVendorRow = null;
			Row dmReqExeRelRow = null;

			// For the current row, each flag tells whether the joins found that ACP record or
			// relation; a false flag means a row has to be built.
			Boolean vendorExists = false;
        	Boolean productExists = false;
        	Boolean executableExists = null;
			Boolean hashFileExists = null;
			Boolean prodVenExists = false;
			Boolean exeProVenExists = false;
			Boolean hashExeProVenExists = false;
			Boolean exeReqRelExists = false;
			
			while(true)
			{
				index = 0;
				// Reads 2500 rows starting at startIndex, so the pages start at 0, 2500, 5000 and
				// so on.
				selectQuery.setRange(new Range(startIndex, counter));

				// Each page gets its own connection, which is closed at the end of the page.
				con = RelationalAPI.getInstance().getConnection();
				ds = RelationalAPI.getInstance().executeQuery(selectQuery, con);
				if(ds != null)
				{
					while(ds.next())
					{
						// Read by plain column name: VENDOR_ID, PRODUCT_ID, EXECUTABLE_ID and
						// FILE_HASH_ID here are the ACP ids, because the old repository ids are
						// not in the select list.
						vendorExists = ds.getValue("VENDOR_ID") != null;
						productExists = ds.getValue("PRODUCT_ID") != null;
						executableExists = ds.getValue("EXECUTABLE_ID") != null;
						hashFileExists = ds.getValue("FILE_HASH_ID") != null;
						prodVenExists = ds.getValue("PRODUCT_VENDOR_ID") != null;
						exeProVenExists = ds.getValue("EXE_PRODUCT_VENDOR_ID") != null;
						hashExeProVenExists = ds.getValue("HASH_EXE_PROD_VENDOR_ID") != null;
						exeReqRelExists = ds.getValue("NEW_REQUEST_ID") != null;

						// IS_VERIFIED comes from VendorRepo. A row with no old vendor uses
						// UNCERTIFIED_VENDOR, the same fallback the hash relation join uses.
						Integer isVerified = ds.getValue("IS_VERIFIED") != null ? Integer.parseInt(ds.getValue("IS_VERIFIED").toString()) : AppCtrlConstants.UNCERTIFIED_VENDOR.intValue();

						// A missing ACP vendor is built from the old VENDOR_NAME. If a vendor with
						// that name is already pending in this page, the pending row is used
						// instead, so every row built below refers to one VENDOR_ID.
						if(!vendorExists){
							dmVendorRow = new Row(dmVendorTable);
							dmVendorRow.set("VENDOR_NAME", ds.getValue("VENDOR_NAME"));
							Criteria vendorRowCriteria = new Criteria(Column.getColumn(dmVendorTable,"VENDOR_NAME"),dmVendorRow.get("VENDOR_NAME"),QueryConstants.EQUAL, true);
							if(dmReqFlowDOObj.getRow(dmVendorTable,vendorRowCriteria) == null){
								dmReqFlowDOObj.addRow(dmVendorRow);
							}else{
								dmVendorRow = dmReqFlowDOObj.getRow(dmVendorTable,vendorRowCriteria);
							}
						}
						// Same pattern for products: a new product carries only its name, and a
						// pending product with the same name is reused.
						if(!productExists){
							dmProductRow = new Row(dmProductTable);
							dmProductRow.set("PRODUCT_NAME", ds.getValue("PRODUCT_NAME"));
							Criteria prodRowCriteria = new Criteria(Column.getColumn(dmProductTable,"PRODUCT_NAME"),dmProductRow.get("PRODUCT_NAME"),QueryConstants.EQUAL, true);
							if(dmReqFlowDOObj.getRow(dmProductTable,prodRowCriteria) == null){
								dmReqFlowDOObj.addRow(dmProductRow);
							}else{
								dmProductRow = dmReqFlowDOObj.getRow(dmProductTable,prodRowCriteria);
							}
						}
						// The relation takes each id from the join when the record existed, and
						// otherwise from the row built or reused just above. This is why the
						// vendor and product blocks must run first.
						if(!prodVenExists){
							dmProductVendorRow = new Row(dmProdVendorRelTable);
							dmProductVendorRow.set("PRODUCT_ID", productExists ? ds.getValue("PRODUCT_ID") : dmProductRow.get("PRODUCT_ID"));
							dmProductVendorRow.set("VENDOR_ID", vendorExists ? ds.getValue("VENDOR_ID") : dmVendorRow.get("VENDOR_ID"));
							Criteria prodVendorRowCriteria = new Criteria(Column.getColumn(dmProdVendorRelTable,"VENDOR_ID"),dmProductVendorRow.get("VENDOR_ID"),QueryConstants.EQUAL);
							prodVendorRowCriteria = prodVendorRowCriteria.and(new Criteria(Column.getColumn(dmProdVendorRelTable,"PRODUCT_ID"),dmProductVendorRow.get("PRODUCT_ID"),QueryConstants.EQUAL));
							if(dmReqFlowDOObj.getRow(dmProdVendorRelTable,prodVendorRowCriteria) == null){
								dmReqFlowDOObj.addRow(dmProductVendorRow);
							}else{
								dmProductVendorRow = dmReqFlowDOObj.getRow(dmProdVendorRelTable,prodVendorRowCriteria);
							}
						}
						// A new executable carries only FILE_NAME, the one column the join
						// compared, and a pending executable with the same name is reused.
						if(!executableExists){
							dmExecutableRow = new Row(dmExecutableTable);
							dmExecutableRow.set("FILE_NAME", ds.getValue("FILE_NAME"));
							Criteria exeRowCriteria = new Criteria(Column.getColumn(dmExecutableTable,"FILE_NAME"),dmExecutableRow.get("FILE_NAME"),QueryConstants.EQUAL, true);
							if(dmReqFlowDOObj.getRow(dmExecutableTable,exeRowCriteria) == null){
								dmReqFlowDOObj.addRow(dmExecutableRow);
							}else{
								dmExecutableRow = dmReqFlowDOObj.getRow(dmExecutableTable,exeRowCriteria);
							}
						}
						// Built after both the product-vendor block and the executable block,
						// because it needs PRODUCT_VENDOR_ID and EXECUTABLE_ID from the join or
						// from those rows.
						if(!exeProVenExists){
							dmExecProductVendorRow = new Row(dmExeProdVendorRelTable);
							dmExecProductVendorRow.set("PRODUCT_VENDOR_ID", prodVenExists ? ds.getValue("PRODUCT_VENDOR_ID") : dmProductVendorRow.get("PRODUCT_VENDOR_ID"));
							dmExecProductVendorRow.set("EXECUTABLE_ID", executableExists ? ds.getValue("EXECUTABLE_ID") : dmExecutableRow.get("EXECUTABLE_ID"));
							Criteria exeProdVendorRowCriteria = new Criteria(Column.getColumn(dmExeProdVendorRelTable,"PRODUCT_VENDOR_ID"),dmExecProductVendorRow.get("PRODUCT_VENDOR_ID"),QueryConstants.EQUAL);
							exeProdVendorRowCriteria = exeProdVendorRowCriteria.and(new Criteria(Column.getColumn(dmExeProdVendorRelTable,"EXECUTABLE_ID"),dmExecProductVendorRow.get("EXECUTABLE_ID"),QueryConstants.EQUAL));
							if(dmReqFlowDOObj.getRow(dmExeProdVendorRelTable,exeProdVendorRowCriteria) == null){
								dmReqFlowDOObj.addRow(dmExecProductVendorRow);
							}else{
								dmExecProductVendorRow = dmReqFlowDOObj.getRow(dmExeProdVendorRelTable,exeProdVendorRowCriteria);
							}
						}
						// A new hash row takes the hash file name, the SHA256 value and the
						// customer id. Pending duplicates are found by SHA256_HASH, the same
						// column the join uses.
						if(!hashFileExists){
							dmHashRow = new Row(dmHashTable);
							dmHashRow.set("FILE_NAME", ds.getValue("HASH_FILE_NAME"));
							dmHashRow.set("SHA256_HASH", ds.getValue("SHA256_HASH"));
							dmHashRow.set("CUSTOMER_ID", customerId); 
							Criteria hashRowCriteria = new Criteria(Column.getColumn(dmHashTable,"SHA256_HASH"),dmHashRow.get("SHA256_HASH"),QueryConstants.EQUAL, true);
							if(dmReqFlowDOObj.getRow(dmHashTable,hashRowCriteria) == null){
								dmReqFlowDOObj.addRow(dmHashRow);
							}else{
								dmHashRow = dmReqFlowDOObj.getRow(dmHashTable,hashRowCriteria);
							}
						}
						// The pending check includes IS_VERIFIED, so the same executable relation
						// and hash under two statuses gives two separate relation rows.
						if(!hashExeProVenExists){
							dmHashExecProductVendorRow = new Row(dmHashExeProdVendorRelTable);
							dmHashExecProductVendorRow.set("EXE_PRODUCT_VENDOR_ID", exeProVenExists ? ds.getValue("EXE_PRODUCT_VENDOR_ID") : dmExecProductVendorRow.get("EXE_PRODUCT_VENDOR_ID"));
							dmHashExecProductVendorRow.set("FILE_HASH_ID", hashFileExists ? ds.getValue("FILE_HASH_ID") : dmHashRow.get("FILE_HASH_ID"));
							dmHashExecProductVendorRow.set("IS_VERIFIED", isVerified);
							dmHashExecProductVendorRow.set("LAST_UPDATED_TIME", uniqueId);
							dmHashExecProductVendorRow.set("CUSTOMER_ID", customerId);
							Criteria hashExeProdVendorRowCriteria = new Criteria(Column.getColumn(dmHashExeProdVendorRelTable,"EXE_PRODUCT_VENDOR_ID"),dmHashExecProductVendorRow.get("EXE_PRODUCT_VENDOR_ID"),QueryConstants.EQUAL);
							hashExeProdVendorRowCriteria = hashExeProdVendorRowCriteria.and(new Criteria(Column.getColumn(dmHashExeProdVendorRelTable,"FILE_HASH_ID"),dmHashExecProductVendorRow.get("FILE_HASH_ID"),QueryConstants.EQUAL));
							hashExeProdVendorRowCriteria = hashExeProdVendorRowCriteria.and(new Criteria(Column.getColumn(dmHashExeProdVendorRelTable,"IS_VERIFIED"),dmHashExecProductVendorRow.get("IS_VERIFIED"),QueryConstants.EQUAL));
							if(dmReqFlowDOObj.getRow(dmHashExeProdVendorRelTable,hashExeProdVendorRowCriteria) == null){
								dmReqFlowDOObj.addRow(dmHashExecProductVendorRow);
							}else{
								dmHashExecProductVendorRow = dmReqFlowDOObj.getRow(dmHashExeProdVendorRelTable,hashExeProdVendorRowCriteria);
							}
						}

						// Links the request to the hash relation, using the id from the join when
						// the relation existed and otherwise the one from the row built or reused
						// above. A request that already has a link is skipped.
						if(!exeReqRelExists && (hashExeProVenExists || dmHashExecProductVendorRow != null)){
							dmReqExeRelRow = new Row(dmReqExeRel);
							dmReqExeRelRow.set("REQUEST_ID", ds.getValue("REQUEST_ID"));
							dmReqExeRelRow.set("HASH_EXE_PROD_VENDOR_ID", hashExeProVenExists ? ds.getValue("HASH_EXE_PROD_VENDOR_ID") : dmHashExecProductVendorRow.get("HASH_EXE_PROD_VENDOR_ID"));
							Criteria reqRowCriteria = new Criteria(Column.getColumn(dmReqExeRel,"HASH_EXE_PROD_VENDOR_ID"),dmReqExeRelRow.get("HASH_EXE_PROD_VENDOR_ID"),QueryConstants.EQUAL);
							reqRowCriteria = reqRowCriteria.and(new Criteria(Column.getColumn(dmReqExeRel,"REQUEST_ID"),dmReqExeRelRow.get("REQUEST_ID"),QueryConstants.EQUAL));
							// Checked on both REQUEST_ID and HASH_EXE_PROD_VENDOR_ID, so a request
							// reached through several mapping rows in one page is linked once for
							// each distinct hash relation.
							if(dmReqFlowDOObj.getRow(dmReqExeRel,reqRowCriteria) == null){
								dmReqFlowDOObj.addRow(dmReqExeRelRow);
							}
						}

						index += 1;
						// The rows are cleared after each source row so the next row cannot pick
						// up an old Row; each block sets its row before any later block reads it.
						dmVendorRow = null;
						dmProductRow = null;
						dmExecutableRow = null;
						dmHashRow = null;
						dmProductVendorRow = null;
						dmExecProductVendorRow = null;
						dmHashExecProductVendorRow = null;
						dmReqExeRelRow = null;
					}
					// All rows built for the page go in with one DataAccess.add, and a new
					// DataObject is started. The duplicate checks above therefore only look within
					// one page.
					if(index > 0)
					{
						DataAccess.add(dmReqFlowDOObj);
						dmReqFlowDOObj = DataAccess.constructDataObject();
					}
				}
				// The window moves on by the page length before the page's resources are closed.
				startIndex = startIndex + counter;
				// A close failure is only logged, and the loop still decides on the next page from
				// index.
				try{
					if(ds!=null)
					{
						ds.close();
					}
					if(con!=null)
					{
						con.close();
					}
				}
				catch(Exception ex)
				{
					appCtrlLogger.log(Level.SEVERE,
							"ACPDataMigration: Exception while closing connection",ex);
				}
				// A short page means there are no more rows to migrate
				if(index < counter)
				{
					// Example: 6,000 source rows are read as 2500, 2500 and 1000, and the page of
					// 1000 ends the loop. Exactly 5,000 rows need a third, empty read before the
					// loop stops.
					break;
				}
			}
			// Stored only after the last page. An exception on a later page leaves the earlier
			// pages inserted and the key unset. The joins report what already exists, so the rerun
			// builds rows only for what is still missing.
			AppCtrlParamUtil.updateAppCtrlParameter(dmKey, String.valueOf(1));
			appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: Req flow data migration completed");
        }
        catch(Exception ex){
            appCtrlLogger.log(Level.SEVERE,dmMethodName+"ACPDataMigration: Exception occurred while populating request flow data :",ex);
        }finally{           
            AppCtrlDBUtil ctrlDBUtil = new AppCtrlDBUtil();
            ctrlDBUtil.safelyClosingConnection(ds, con, dmMethodName);
        }
	}



	/**
	 * Deletes, in one call, the AppCtrlParams rows whose PARAM_NAME is among the given keys.
	 * executeTask calls it only after every key was found. Because the list includes
	 * AcpDataMigration, a successful delete both clears the step markers and keeps later runs from
	 * starting the migration again.
	 */
	private static void removeMigrationKeys(String[] keys) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("AppCtrlParams", "PARAM_NAME"), keys, 8);
			DataAccess.delete("AppCtrlParams", criteria);
			appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: Migration keys removed successfully");
		}
		catch (Exception e) {
			// A failure leaves all keys in place; the next run then skips every step and reaches
			// this delete again.
			appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: Exception occurred while removing migration keys", e);
		}
	}
	
	/**
	 * Moves product to boundary links. For each ProductToBoundaryRel row it finds or creates the
	 * ACP vendor, the ACP product and their product-vendor relation, then adds a
	 * ProductsToBoundaryRel row with the same BOUNDARY_ID and that PRODUCT_VENDOR_ID. It also
	 * makes sure the relation is linked to the fallback executable and file hash. It reads in
	 * pages of 2500 and closes its own data set and connection without AppCtrlDBUtil.
	 */
	private void populateBoundaryProductRel(String key, HashMap unknownApps, Long customerID) {
			String sourceMethod = "populateBoundaryProductRel";
			Connection connection = null;
			DataSet dataSet = null;
			try {

				Object paramValue = AppCtrlParamUtil.getAppCtrlParameterFromDB(key);

				if(paramValue != null) {
					appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: productToBoundaryRel data populated key exists so skipping");
					return;
				}
				
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ProductToBoundaryRel"));
				// Each old link is joined to its product details row, and that product to its old
				// vendor through VENDOR_ID.
				Join prodRepoToProdBoundaryJoin = new Join("ProductToBoundaryRel", "ProductDetailsRepo", new String[] { "PRODUCT_DETAILS_ID" }, new String[] { "PRODUCT_DETAILS_ID" }, 2);
				selectQuery.addJoin(prodRepoToProdBoundaryJoin);

				Join vendorRepoToProdRepoJoin = new Join("ProductDetailsRepo", "VendorRepo", new String[] { "VENDOR_ID" }, new String[] { "VENDOR_ID" }, 1);
				selectQuery.addJoin(vendorRepoToProdRepoJoin);
				
				// The ACP product is found by PRODUCT_NAME. A null PRODUCT_ID in the result is
				// what makes the loop build a new product row.
				Criteria prodCriteria = new Criteria(Column.getColumn("ProductDetailsRepo", "PRODUCT_NAME"), Column.getColumn("ACPProductDetails", "PRODUCT_NAME"), 0, true);
				Join productRepoToProdJoin = new Join("ProductDetailsRepo", "ACPProductDetails", prodCriteria, 1);
				selectQuery.addJoin(productRepoToProdJoin);
				
				
				Criteria vendorCriteria = new Criteria(Column.getColumn("VendorRepo", "VENDOR_NAME"), Column.getColumn("ACPVendorDetails", "VENDOR_NAME"), 0, true);

				// Vendors without a name fall back to the unknown-apps vendor
				vendorCriteria = vendorCriteria
					   .or(new Criteria(Column.getColumn("VendorRepo", "VENDOR_NAME"), null, 0)
						   .and(new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_ID"), unknownApps.get("VENDOR_ID"), 0)));
				
				Join vendorRepoToVendorJoin = new Join("VendorRepo", "ACPVendorDetails", vendorCriteria, 1);
				selectQuery.addJoin(vendorRepoToVendorJoin);
				
				// The relation must match both the ACP vendor and the ACP product found for this
				// row.
				Criteria prodVendorCrit = new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_ID"), Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), 0)
										 .and(new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_ID"), Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), 0));

				Join productVendorJoin = new Join("ACPProductDetails", "ACPProductVendorRel", prodVendorCrit, 1);
				selectQuery.addJoin(productVendorJoin);

				Criteria exeProdVendorCriteria = new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"), Column.getColumn("ACPExeProductVendorRel", "PRODUCT_VENDOR_ID"), 0);
				// The executable level is fixed to the fallback EXECUTABLE_ID, because a boundary
				// link names a product and not an executable.
				exeProdVendorCriteria = exeProdVendorCriteria.and(new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID"), unknownApps.get("EXECUTABLE_ID"), 0));
				Join exeProdVendorJoin = new Join("ACPProductVendorRel", "ACPExeProductVendorRel", exeProdVendorCriteria, 1);
				selectQuery.addJoin(exeProdVendorJoin);

				Criteria hashExeProdVendorCriteria = new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), 0);
				// The hash level is fixed to the fallback FILE_HASH_ID in the same way.
				hashExeProdVendorCriteria = hashExeProdVendorCriteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"), unknownApps.get("FILE_HASH_ID"), 0));
				Join hashExeProdVendorJoin = new Join("ACPExeProductVendorRel", "ACPHashExeProductVendorRel", hashExeProdVendorCriteria, 1);
				selectQuery.addJoin(hashExeProdVendorJoin);

				// NEW_BOUNDARY_ID is non-null when ProductsToBoundaryRel already has this
				// BOUNDARY_ID with the matching PRODUCT_VENDOR_ID, so a link that was already
				// moved is not added again on a rerun.
				Criteria boundaryCriteria = new Criteria(Column.getColumn("ProductToBoundaryRel", "BOUNDARY_ID"), Column.getColumn("ProductsToBoundaryRel", "BOUNDARY_ID"), 0)
					.and(new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"), Column.getColumn("ProductsToBoundaryRel", "PRODUCT_VENDOR_ID"), 0));
				Join productsToBoundaryJoin = new Join("ACPProductVendorRel", "ProductsToBoundaryRel", boundaryCriteria, 1);
				selectQuery.addJoin(productsToBoundaryJoin);

				selectQuery.addSelectColumn(Column.getColumn("ProductToBoundaryRel", "BOUNDARY_ID"));
				selectQuery.addSelectColumn(Column.getColumn("ProductsToBoundaryRel", "BOUNDARY_ID", "NEW_BOUNDARY_ID"));
				selectQuery.addSelectColumn(Column.getColumn("ProductDetailsRepo", "PRODUCT_NAME"));
				selectQuery.addSelectColumn(Column.getColumn("VendorRepo", "VENDOR_NAME"));
				selectQuery.addSelectColumn(Column.getColumn("VendorRepo", "IS_VERIFIED"));
				selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_ID"));
				selectQuery.addSelectColumn(Column.getColumn("ACPProductDetails", "PRODUCT_ID"));
				selectQuery.addSelectColumn(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"));
				selectQuery.addSelectColumn(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"));
				selectQuery.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID"));

				// Sorting by PRODUCT_NAME gives the Range windows an order to step through.
				selectQuery.addSortColumn(new SortColumn(Column.getColumn("ProductDetailsRepo", "PRODUCT_NAME"), true));

				// Grouping by every selected column folds repeated joined rows into one before
				// paging.
				selectQuery.setGroupByClause(new GroupByClause(selectQuery.getSelectColumns()));
				
				int index = 0;
				int start = 0;
				int offset = 2500;
				DataObject dataObject = DataAccess.constructDataObject();
				// Becomes LAST_UPDATED_TIME for every hash relation this step creates.
				Long currentTime = System.currentTimeMillis();

				// The first page is always read, and the loop goes on only while a page comes back
				// full. Example: 5,100 links are read as 2500, 2500 and 100, and the loop ends
				// after the third read.
				do {
					selectQuery.setRange(new Range(start, offset)); // Update Range
					connection = RelationalAPI.getInstance().getConnection();

					dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
					if (dataSet != null) {
						// index counts the rows of this page and is compared with offset in the
						// loop condition.
						index = 0; 

						Boolean isVendorExists = false;
						Boolean isProdExists = false;
						Boolean isProdVendorExists = false;
						Boolean isExeProdVendorExists = false;
						Boolean isHashExeProdVendorExists = false;
						Boolean isProdBoundaryExists = false;
						Row vendorRow = null;
						Row prodRow = null;
						Row prodVendorRow = null;
						Row exeProdVendorRow = null;
						Row hashExeProdVendorRow = null;
						Row prodBoundaryRow = null;
						while (dataSet.next()) {
							isVendorExists = dataSet.getValue("VENDOR_ID") != null;
							isProdExists = dataSet.getValue("PRODUCT_ID") != null;
							isProdVendorExists = dataSet.getValue("PRODUCT_VENDOR_ID") != null;
							isExeProdVendorExists = dataSet.getValue("EXE_PRODUCT_VENDOR_ID") != null;
							isHashExeProdVendorExists = dataSet.getValue("HASH_EXE_PROD_VENDOR_ID") != null;
							isProdBoundaryExists = dataSet.getValue("NEW_BOUNDARY_ID") != null;
							// IS_VERIFIED from VendorRepo, or UNCERTIFIED_VENDOR when the product
							// has no old vendor; it becomes the status of any new hash relation
							// for this row.
							Integer verificationStatus = dataSet.getValue("IS_VERIFIED") != null ? Integer.parseInt(dataSet.getValue("IS_VERIFIED").toString()) : AppCtrlConstants.UNCERTIFIED_VENDOR.intValue();
							// Builds a vendor from the old VENDOR_NAME when no ACP vendor matched,
							// or reuses a pending vendor of the same name so the later relations
							// share one VENDOR_ID.
							if (!isVendorExists) {
								vendorRow = new Row("ACPVendorDetails");
								vendorRow.set("VENDOR_NAME", dataSet.getValue("VENDOR_NAME"));
								Criteria vendorRowCrit = new Criteria(
								                    Column.getColumn("ACPVendorDetails", "VENDOR_NAME"),
								                    vendorRow.get("VENDOR_NAME"), 0, true);
								if(dataObject.getRow("ACPVendorDetails", vendorRowCrit) == null){
									dataObject.addRow(vendorRow);
								}else{
									vendorRow = dataObject.getRow("ACPVendorDetails", vendorRowCrit);
								}
							}
							// A missing product is built from the old PRODUCT_NAME, or a pending
							// product of that name is reused.
							if (!isProdExists) {
								prodRow = new Row("ACPProductDetails");
								prodRow.set("PRODUCT_NAME", dataSet.getValue("PRODUCT_NAME"));
									
								Criteria prodRowCriteria = new Criteria(
								                    Column.getColumn("ACPProductDetails", "PRODUCT_NAME"),
								                    prodRow.get("PRODUCT_NAME"), 0, true);
								if(dataObject.getRow("ACPProductDetails", prodRowCriteria) == null){
									dataObject.addRow(prodRow);
								}
								else{
									prodRow = dataObject.getRow("ACPProductDetails", prodRowCriteria);
								}
							}

							// The relation takes each id from the join when present, and otherwise
							// from the vendor or product row just built or reused; the vendor and
							// product blocks must therefore come first.
							if (!isProdVendorExists) {
								prodVendorRow = new Row("ACPProductVendorRel");
								prodVendorRow.set("VENDOR_ID", (isVendorExists) ? dataSet.getValue("VENDOR_ID") : vendorRow.get("VENDOR_ID"));
								prodVendorRow.set("PRODUCT_ID", (isProdExists) ? dataSet.getValue("PRODUCT_ID") : prodRow.get("PRODUCT_ID"));
								Criteria prodVendorRowCrit = new Criteria(
								                    Column.getColumn("ACPProductVendorRel", "VENDOR_ID"),
								                    prodVendorRow.get("VENDOR_ID"), 0);
								prodVendorRowCrit = prodVendorRowCrit.and(new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"),prodVendorRow.get("PRODUCT_ID"), 0));
								
								if(dataObject.getRow("ACPProductVendorRel", prodVendorRowCrit) == null){
									dataObject.addRow(prodVendorRow);
								}
								else{
									prodVendorRow = dataObject.getRow("ACPProductVendorRel", prodVendorRowCrit);
								}
							}

							// The new boundary link needs the PRODUCT_VENDOR_ID, so this block
							// follows the product-vendor block. findRow checks whether an equal
							// row is already pending, so one page does not add the same link
							// twice.
							if (!isProdBoundaryExists) {
								prodBoundaryRow = new Row("ProductsToBoundaryRel");
								prodBoundaryRow.set("BOUNDARY_ID", dataSet.getValue("BOUNDARY_ID"));
								prodBoundaryRow.set("PRODUCT_VENDOR_ID", (isProdVendorExists) ? dataSet.getValue("PRODUCT_VENDOR_ID") : prodVendorRow.get("PRODUCT_VENDOR_ID"));
								if(dataObject.findRow(prodBoundaryRow) == null){
									dataObject.addRow(prodBoundaryRow);
								}
								
							}

							// Attaches the fallback executable to the product-vendor relation.
							// Long.parseLong over toString turns the map entry into a Long and
							// throws if the entry is missing.
							if (!isExeProdVendorExists) {
								exeProdVendorRow = new Row("ACPExeProductVendorRel");
								exeProdVendorRow.set("PRODUCT_VENDOR_ID", (isProdVendorExists) ? dataSet.getValue("PRODUCT_VENDOR_ID") : prodVendorRow.get("PRODUCT_VENDOR_ID"));
								exeProdVendorRow.set("EXECUTABLE_ID", Long.parseLong(unknownApps.get("EXECUTABLE_ID").toString()));	
								Criteria exeProdVendorRowCrit = new Criteria(
								                    Column.getColumn("ACPExeProductVendorRel", "PRODUCT_VENDOR_ID"),
								                    exeProdVendorRow.get("PRODUCT_VENDOR_ID"), 0);
								exeProdVendorRowCrit = exeProdVendorRowCrit.and(new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID"),exeProdVendorRow.get("EXECUTABLE_ID"), 0));
								
								if(dataObject.getRow("ACPExeProductVendorRel", exeProdVendorRowCrit) == null){
									dataObject.addRow(exeProdVendorRow);
								}
								else{
									exeProdVendorRow = dataObject.getRow("ACPExeProductVendorRel", exeProdVendorRowCrit);
								}
							}

							// The pending check compares EXE_PRODUCT_VENDOR_ID, FILE_HASH_ID and
							// IS_VERIFIED, so one executable relation under two statuses gets two
							// hash relation rows.
							if (!isHashExeProdVendorExists) {
								hashExeProdVendorRow = new Row("ACPHashExeProductVendorRel");
								hashExeProdVendorRow.set("EXE_PRODUCT_VENDOR_ID", (isExeProdVendorExists) ? dataSet.getValue("EXE_PRODUCT_VENDOR_ID") : exeProdVendorRow.get("EXE_PRODUCT_VENDOR_ID"));
								hashExeProdVendorRow.set("FILE_HASH_ID", Long.parseLong(unknownApps.get("FILE_HASH_ID").toString()));
								hashExeProdVendorRow.set("IS_VERIFIED", verificationStatus);
								hashExeProdVendorRow.set("LAST_UPDATED_TIME", currentTime);
								hashExeProdVendorRow.set("CUSTOMER_ID", customerID);
								Criteria hashelCrit = new Criteria(
													Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"),
													hashExeProdVendorRow.get("EXE_PRODUCT_VENDOR_ID"), 0);
								hashelCrit = hashelCrit.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"),hashExeProdVendorRow.get("FILE_HASH_ID"), 0));
								hashelCrit = hashelCrit.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"),hashExeProdVendorRow.get("IS_VERIFIED"), 0));
								
								if(dataObject.getRow("ACPHashExeProductVendorRel", hashelCrit) == null){
									dataObject.addRow(hashExeProdVendorRow);
								}
							}

							// Counted for every source row read, including rows that needed
							// nothing new, so a full page of links that were already moved still
							// keeps the loop going.
							index++;

							vendorRow = null;
							prodRow = null;
							prodVendorRow = null;
							exeProdVendorRow = null;
							hashExeProdVendorRow = null;
							prodBoundaryRow = null;
						}
						// Skips the add when the page built no new rows; the empty DataObject is
						// kept for the next page.
						if(index > 0 && !dataObject.isEmpty()){
							DataAccess.add(dataObject);	
							dataObject = DataAccess.constructDataObject();
						}
					}
					// The next window starts 2500 rows further on.
					start += offset;
					
					//Closing resources
					try {
						if (dataSet != null) {
							dataSet.close();
						}
						if (connection != null) {
							connection.close();
						}
					} catch (Exception e) {
						appCtrlLogger.log(Level.WARNING, "ACPDataMigration: Exception in closing Data Set & Connection", e);
					}
				} while (index == offset);
				// Stored only after the last page. An exception leaves it unset, and on the rerun
				// the rows from earlier pages are found through the joins.
				AppCtrlParamUtil.updateAppCtrlParameter(key, String.valueOf(1));
				appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: BoundaryToProductRel data migration completed");

			} catch(Exception ex) {
				appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: Exception occurred while populating boundary to product rel: ", ex);
			}
			finally {
				// The finally block closes the last data set and connection again, which the loop
				// may already have closed.
				try {
					if (dataSet != null) {
						dataSet.close();
					}
					if (connection != null) {
						connection.close();
					}
				} catch (Exception e) {
					appCtrlLogger.log(Level.WARNING, "ACPDataMigration: Exception in closing Data Set & Connection", e);
				}
			}
			
		}

	/*
	 * Copies the resource policy to product relations into the ACP vendor, product and
	 * executable tables page by page, and sets the given flag once done so it runs only once.
	 */
	private void populateResPolicyProductRel(String flag_status,HashMap unknownApps, Long customerId)
	{
		String methodName = "populateResPolicyProductRel";
		Connection conn = null;
		DataSet ds = null;
		try {
			if(AppCtrlParamUtil.getAppCtrlParameterFromDB(flag_status) != null){
				appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: resPolicyToProductRel data populated key exists so skipping");
				return;
			}
			// Starts from ResPolicyToProductRel, the old resource policy to product links,
			// inner-joined to their product details. The vendor is a left join, so a product
			// without a vendor still comes through with null vendor columns.
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ResPolicyToProductRel"));
			Join productJoin = new Join("ResPolicyToProductRel", "ProductDetailsRepo", new String[]{"PRODUCT_DETAILS_ID"},
					new String[]{"PRODUCT_DETAILS_ID"},Join.INNER_JOIN);
			sq.addJoin(productJoin);
			Join vendorJoin = new Join("ProductDetailsRepo", "VendorRepo", new String[]{"VENDOR_ID"},
					new String[]{"VENDOR_ID"},Join.LEFT_JOIN);
			sq.addJoin(vendorJoin);

			// The ACP product is matched by PRODUCT_NAME; a null PRODUCT_ID in the result leads to
			// a new product row.
			Criteria acpProductCri = new Criteria(Column.getColumn("ProductDetailsRepo", "PRODUCT_NAME"), Column.getColumn("ACPProductDetails", "PRODUCT_NAME"),QueryConstants.EQUAL, true);
			Join acpProductJoin = new Join("ProductDetailsRepo", "ACPProductDetails", acpProductCri, Join.LEFT_JOIN);
			sq.addJoin(acpProductJoin);

			Criteria acpVendorCri = new Criteria(Column.getColumn("VendorRepo", "VENDOR_NAME"), Column.getColumn("ACPVendorDetails", "VENDOR_NAME"),QueryConstants.EQUAL,true);
			// A product whose old vendor has no name is matched to the ACP vendor with the
			// fallback VENDOR_ID, so its links use that vendor and no nameless vendor is created.
			acpVendorCri= acpVendorCri.or(new Criteria(Column.getColumn("VendorRepo", "VENDOR_NAME"),null, QueryConstants.EQUAL) .and(new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_ID"), unknownApps.get("VENDOR_ID"), QueryConstants.EQUAL)));//Unknown External Application Vendor
			Join acpVendorJoin = new Join("VendorRepo", "ACPVendorDetails", acpVendorCri, Join.LEFT_JOIN);
			sq.addJoin(acpVendorJoin);

			// The relation must match both the ACP vendor and the ACP product of the row.
			Criteria acpProductVenderCri = new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_ID"), Column.getColumn("ACPProductVendorRel", "VENDOR_ID"),QueryConstants.EQUAL)
						.and(new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_ID"),Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"),QueryConstants.EQUAL));
			Join acpProductVenderJoin = new Join("ACPProductDetails", "ACPProductVendorRel", acpProductVenderCri, Join.LEFT_JOIN);
			sq.addJoin(acpProductVenderJoin);

			Criteria acpExeProdVenderCri = new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"), Column.getColumn("ACPExeProductVendorRel", "PRODUCT_VENDOR_ID"),
					QueryConstants.EQUAL);
			// The executable and hash levels are fixed to the fallback ids, because a policy link
			// names only a product.
			acpExeProdVenderCri = acpExeProdVenderCri.and(new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID"), unknownApps.get("EXECUTABLE_ID"), QueryConstants.EQUAL));//Unknown External Application Executable
			Join acpExeProdvenderJoin = new Join("ACPProductVendorRel", "ACPExeProductVendorRel", acpExeProdVenderCri, Join.LEFT_JOIN);
			sq.addJoin(acpExeProdvenderJoin);

			Criteria acpHashExeprodVenderCri = new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), QueryConstants.EQUAL);
			acpHashExeprodVenderCri = acpHashExeprodVenderCri.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"), unknownApps.get("FILE_HASH_ID"), QueryConstants.EQUAL));//Unknown External Application Executable file hash
			Join acpHashExeProdVenderJoin = new Join("ACPExeProductVendorRel", "ACPHashExeProductVendorRel", acpHashExeprodVenderCri, Join.LEFT_JOIN);
			sq.addJoin(acpHashExeProdVenderJoin);

			// NEW_RES_ID is non-null when ResPolicyToProductsRel already links this RESOURCE_ID to
			// the matching PRODUCT_VENDOR_ID, so a rerun skips links that were already moved.
			Criteria acpResPolicyProdRel = new Criteria(Column.getColumn("ResPolicyToProductRel", "RESOURCE_ID"), Column.getColumn("ResPolicyToProductsRel", "RESOURCE_ID"), QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"), Column.getColumn("ResPolicyToProductsRel", "PRODUCT_VENDOR_ID"), QueryConstants.EQUAL));
			Join acpResPolicyProdrelJoin = new Join("ACPProductVendorRel", "ResPolicyToProductsRel", acpResPolicyProdRel, Join.LEFT_JOIN);
			sq.addJoin(acpResPolicyProdrelJoin);


			sq.addSelectColumn(Column.getColumn("ResPolicyToProductRel", "RESOURCE_ID"));
			sq.addSelectColumn(Column.getColumn("ResPolicyToProductsRel", "RESOURCE_ID","NEW_RES_ID"));
			sq.addSelectColumn(Column.getColumn("ProductDetailsRepo", "PRODUCT_NAME"));
			sq.addSelectColumn(Column.getColumn("VendorRepo", "VENDOR_NAME"));
			sq.addSelectColumn(Column.getColumn("VendorRepo", "IS_VERIFIED"));
			sq.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_ID"));
			sq.addSelectColumn(Column.getColumn("ACPProductDetails", "PRODUCT_ID"));
			sq.addSelectColumn(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"));
			sq.addSelectColumn(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"));
			sq.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID"));

			// No group by is set here, unlike the boundary step, so repeated joined rows are all
			// read. The getRow and findRow checks in the loop keep them from being added twice
			// within a page.
			sq.addSortColumn(new SortColumn(Column.getColumn("ProductDetailsRepo", "PRODUCT_NAME"), true));

			// result counts the rows of the current page. range_end is the page length of 2500
			// rather than an end index, since range_start moves on by it after each page.
			int result = 0;
			int range_start = 0;
			int range_end = 2500;
			DataObject modifyDO = DataAccess.constructDataObject();
			// Shared LAST_UPDATED_TIME for every hash relation created in this step.
			Long lastUpdatedTime = System.currentTimeMillis();
			// The loop ends when a page has fewer than 2500 rows. Example: 2,600 links are read as
			// 2500 and 100.
			do {
				sq.setRange(new Range(range_start, range_end));
				conn = RelationalAPI.getInstance().getConnection();
				ds = RelationalAPI.getInstance().executeQuery(sq, conn);
				if (ds != null) {
					result = 0;
					Boolean isVendorIdExists = false;
					Boolean isProdIdExists = false;
					Boolean isProdVendorExists = false;
					Boolean isExeProdVendorExists = false;
					Boolean isHashExeProdVendorExists = false;
					Boolean isResPolicyProdExists = false;
					Row vendorRow = null;
					Row prodRow = null;
					Row prodVendorRow = null;
					Row exeProdVendorRow = null;
					Row hashExeProdVendorRow = null;
					Row resProdVendorRow = null;
					while (ds.next()) {
						isVendorIdExists = ds.getValue("VENDOR_ID")!= null;
						isProdIdExists = ds.getValue("PRODUCT_ID")!= null;
						isProdVendorExists = ds.getValue("PRODUCT_VENDOR_ID") != null;
						// NEW_RES_ID is the alias of the new table's RESOURCE_ID, so it can be
						// read separately from the old RESOURCE_ID.
						isResPolicyProdExists = ds.getValue("NEW_RES_ID") != null;
						isExeProdVendorExists = ds.getValue("EXE_PRODUCT_VENDOR_ID") != null;
						isHashExeProdVendorExists = ds.getValue("HASH_EXE_PROD_VENDOR_ID") != null;

						// Falls back to UNCERTIFIED_VENDOR when there is no old vendor. The value
						// is stored as the IS_VERIFIED of any new hash relation built for this
						// row.
						Integer isVerified = (ds.getValue("IS_VERIFIED") != null) ? Integer.parseInt(ds.getValue("IS_VERIFIED").toString()) : AppCtrlConstants.UNCERTIFIED_VENDOR ;

						if(!isVendorIdExists){
							vendorRow = new Row("ACPVendorDetails");
							vendorRow.set("VENDOR_NAME", ds.getValue("VENDOR_NAME"));
							Criteria acpVenderRowNamecri = new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"), vendorRow.get("VENDOR_NAME"),QueryConstants.EQUAL,true);
							// Names are compared ignoring case.
							// When a pending row already exists, it is reused so the rows built
							// below point at that same row's VENDOR_ID.
							if(modifyDO.getRow("ACPVendorDetails", acpVenderRowNamecri) == null){
								modifyDO.addRow(vendorRow);
							}else{
								vendorRow =modifyDO.getRow("ACPVendorDetails", acpVenderRowNamecri);
							}
						}

						// A new product carries only PRODUCT_NAME, and a pending product with the
						// same name is reused so that its PRODUCT_ID links the relations below.
						if(!isProdIdExists){
							prodRow = new Row("ACPProductDetails");
							prodRow.set("PRODUCT_NAME", ds.getValue("PRODUCT_NAME"));
							Criteria acpProductRowNamecri = new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"), prodRow.get("PRODUCT_NAME"),QueryConstants.EQUAL,true);
							if(modifyDO.getRow("ACPProductDetails", acpProductRowNamecri) == null){
								modifyDO.addRow(prodRow);
							}else{
								prodRow = modifyDO.getRow("ACPProductDetails", acpProductRowNamecri);
							}
						}

						// Needs the vendor and product ids resolved above, either from the join or
						// from the pending rows.
						if(!isProdVendorExists){
							prodVendorRow = new Row("ACPProductVendorRel");
							prodVendorRow.set("VENDOR_ID", (isVendorIdExists) ? ds.getValue("VENDOR_ID") : vendorRow.get("VENDOR_ID"));
							prodVendorRow.set("PRODUCT_ID", (isProdIdExists) ? ds.getValue("PRODUCT_ID") : prodRow.get("PRODUCT_ID"));
							Criteria acpProdVendorRowcri = new Criteria(Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), prodVendorRow.get("VENDOR_ID"),QueryConstants.EQUAL);
							acpProdVendorRowcri = acpProdVendorRowcri.and(new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), prodVendorRow.get("PRODUCT_ID"),QueryConstants.EQUAL));
							if(modifyDO.getRow("ACPProductVendorRel", acpProdVendorRowcri) == null){
								modifyDO.addRow(prodVendorRow);
							}else{
								prodVendorRow = modifyDO.getRow("ACPProductVendorRel", acpProdVendorRowcri);
							}
						}

						// The new policy link is built from the old RESOURCE_ID and the resolved
						// PRODUCT_VENDOR_ID; findRow stops two equal links from being added in one
						// page.
						if(!isResPolicyProdExists) {
							resProdVendorRow = new Row("ResPolicyToProductsRel");
							resProdVendorRow.set("RESOURCE_ID", ds.getValue("RESOURCE_ID"));
							resProdVendorRow.set("PRODUCT_VENDOR_ID",(isProdVendorExists) ? ds.getValue("PRODUCT_VENDOR_ID") : prodVendorRow.get("PRODUCT_VENDOR_ID"));
							if(modifyDO.findRow(resProdVendorRow)==null) {
								modifyDO.addRow(resProdVendorRow);
							}
						}

						// The fallback executable is attached to the product-vendor relation
						// unless the join already found that link.
						if(!isExeProdVendorExists){
							exeProdVendorRow = new Row("ACPExeProductVendorRel");
							exeProdVendorRow.set("PRODUCT_VENDOR_ID", (isProdVendorExists) ? ds.getValue("PRODUCT_VENDOR_ID") : prodVendorRow.get("PRODUCT_VENDOR_ID"));
							exeProdVendorRow.set("EXECUTABLE_ID", Long.parseLong(unknownApps.get("EXECUTABLE_ID").toString()));
							Criteria acpExeProdvenderRowcri = new Criteria(Column.getColumn("ACPExeProductVendorRel", "PRODUCT_VENDOR_ID"), exeProdVendorRow.get("PRODUCT_VENDOR_ID"),QueryConstants.EQUAL);
							acpExeProdvenderRowcri = acpExeProdvenderRowcri.and(new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID"), exeProdVendorRow.get("EXECUTABLE_ID"),QueryConstants.EQUAL));
							if(modifyDO.getRow("ACPExeProductVendorRel", acpExeProdvenderRowcri) == null){
								modifyDO.addRow(exeProdVendorRow);
							}else{
								exeProdVendorRow = modifyDO.getRow("ACPExeProductVendorRel", acpExeProdvenderRowcri);
							}
						}

						// The hash relation uses the fallback FILE_HASH_ID and this row's vendor
						// status. It is added only when no pending row has the same three values.
						if(!isHashExeProdVendorExists){
							hashExeProdVendorRow = new Row("ACPHashExeProductVendorRel");
							hashExeProdVendorRow.set("EXE_PRODUCT_VENDOR_ID", (isExeProdVendorExists) ? ds.getValue("EXE_PRODUCT_VENDOR_ID") : exeProdVendorRow.get("EXE_PRODUCT_VENDOR_ID"));
							hashExeProdVendorRow.set("FILE_HASH_ID", Long.parseLong(unknownApps.get("FILE_HASH_ID").toString()));
							hashExeProdVendorRow.set("IS_VERIFIED", isVerified);
							hashExeProdVendorRow.set("LAST_UPDATED_TIME", lastUpdatedTime);
							hashExeProdVendorRow.set("CUSTOMER_ID", customerId);
							Criteria acpHashExeProdriderRowcri = new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), hashExeProdVendorRow.get("EXE_PRODUCT_VENDOR_ID"),QueryConstants.EQUAL);
							acpHashExeProdriderRowcri = acpHashExeProdriderRowcri.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"), hashExeProdVendorRow.get("FILE_HASH_ID"),QueryConstants.EQUAL));
							acpHashExeProdriderRowcri = acpHashExeProdriderRowcri.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), hashExeProdVendorRow.get("IS_VERIFIED"),QueryConstants.EQUAL));
							if(modifyDO.getRow("ACPHashExeProductVendorRel", acpHashExeProdriderRowcri) == null){
								modifyDO.addRow(hashExeProdVendorRow);
							}
						}
						// Every source row is counted, so a full page keeps the loop going even
						// when it produced nothing new.
						result++;
						vendorRow = null;
						prodRow = null;
						prodVendorRow = null;
						exeProdVendorRow = null;
						hashExeProdVendorRow = null;
						resProdVendorRow = null;
						
					}
					// All pending rows of the page go in with one add; nothing is written for a
					// page that built no rows.
					if((result > 0) && !modifyDO.isEmpty()){
						DataAccess.add(modifyDO);
						modifyDO = DataAccess.constructDataObject();
					}
				}

				// Example: after the pages at 0 and 2500, the next read starts at 5000.
				range_start = range_start + range_end;

				try {
					if (ds != null) { ds.close(); }
					if (conn != null) { conn.close(); }
				}catch (Exception e) {
					appCtrlLogger.log(Level.WARNING,"ACPDataMigration: Exception in closing Data Set & Connection", e);
				}

			} while (result == range_end);
			//Setting flag status to 1 as data migration completed
			AppCtrlParamUtil.updateAppCtrlParameter(flag_status, String.valueOf(1));
			appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: ResPolicyToProductRel migration completed");
		} catch (Exception ex) {
			appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: Exception occurred while populating Res Policy to product rel: ", ex);
		} finally {
			// Closes the last data set and connection again when an exception cut the loop short.
			try {
				if (ds != null) { ds.close(); }
				if (conn != null) { conn.close(); }
			}catch (Exception e) {
				appCtrlLogger.log(Level.WARNING,"ACPDataMigration: Exception in closing Data Set & Connection", e);
			}
		}
	}

    /**
     * Copies vendor, product, executable and hash rule data into the repository tables
     * for deployed product rules, reading the vendor rules in pages.
     */
    private void populateAcpVendorRepoRules(String populatedRuleKey, HashMap unknownApps, Long customerId) {
        String sMethodName = "populateAcpVendorRepoRules";
        Connection con = null;
        DataSet ds = null;
        try {
            // The whole body runs only when the key is absent; otherwise the else branch at the
            // end logs the skip.
            if (AppCtrlParamUtil.getAppCtrlParameterFromDB(populatedRuleKey)==null) {
                Long currentTime = System.currentTimeMillis();
                List<SelectQuery> queries = new ArrayList();
                DataObject dataObj = DataAccess.constructDataObject(); 
                // Two queries share the same joins and columns. The first selects the vendor rules
                // of certified vendors, the second those of uncertified vendors, and both are
                // paged the same way with one shared DataObject.
                SelectQuery selectQueryVerified = new SelectQueryImpl(Table.getTable("VendorRules"));
                selectQueryVerified.addJoin(new Join("VendorRules", "VendorRepo", new String[]{"VENDOR_ID"}, new String[]{"VENDOR_ID"}, Join.INNER_JOIN));
                // The ACP vendor is matched by VENDOR_NAME.
                Criteria vendorCrietria = new Criteria(Column.getColumn("VendorRepo", "VENDOR_NAME"), Column.getColumn("ACPVendorDetails", "VENDOR_NAME"),0,true);
                selectQueryVerified.addJoin(new Join("VendorRepo", "ACPVendorDetails", vendorCrietria, Join.LEFT_JOIN));

                // A vendor rule covers no single product, so the relation is looked up with the
                // fallback PRODUCT_ID.
                Criteria productVendorCrieteria = new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_ID"),Column.getColumn("ACPProductVendorRel", "VENDOR_ID"),0)
                        .and(new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"),unknownApps.get("PRODUCT_ID"),0));
                selectQueryVerified.addJoin(new Join("ACPVendorDetails", "ACPProductVendorRel",productVendorCrieteria, Join.LEFT_JOIN));

                // NEW_RULE_ID comes from ACPVendorRules through APP_RULE_ID. A non-null value
                // means the rule was already moved, and no rule row is built.
                selectQueryVerified.addJoin(new Join("VendorRules", "ACPVendorRules", new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, Join.LEFT_JOIN)); //NO I18N

                // The executable level is fixed to the fallback EXECUTABLE_ID.
                Criteria exeProductVendorCrieteria = new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"),Column.getColumn("ACPExeProductVendorRel", "PRODUCT_VENDOR_ID"),0)
                        .and(new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID"),unknownApps.get("EXECUTABLE_ID"),0));
                selectQueryVerified.addJoin(new Join("ACPProductVendorRel", "ACPExeProductVendorRel",exeProductVendorCrieteria, Join.LEFT_JOIN)); 
                
                // The hash relation must have the fallback FILE_HASH_ID and the old vendor's
                // IS_VERIFIED value, so each of the two queries finds the relation that matches
                // its own status.
                Criteria hashExePdtVendorCrs = new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"),Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"),0)
                        .and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"),unknownApps.get("FILE_HASH_ID"),0))
                        .and(new Criteria(Column.getColumn("VendorRepo", "IS_VERIFIED"),Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"),0));
                selectQueryVerified.addJoin(new Join("ACPExeProductVendorRel", "ACPHashExeProductVendorRel",hashExePdtVendorCrs, Join.LEFT_JOIN));


                selectQueryVerified.addSelectColumn(Column.getColumn("VendorRepo", "VENDOR_NAME"));
                selectQueryVerified.addSelectColumn(Column.getColumn("VendorRules", "APP_RULE_ID"));
                selectQueryVerified.addSelectColumn(Column.getColumn("VendorRepo", "IS_VERIFIED"));
                selectQueryVerified.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_ID"));
                selectQueryVerified.addSelectColumn(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"));
                selectQueryVerified.addSelectColumn(Column.getColumn("ACPVendorRules", "APP_RULE_ID","NEW_RULE_ID"));
                selectQueryVerified.addSelectColumn(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"));
                selectQueryVerified.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID"));
                // The criteria keeps this query to certified vendors.
                selectQueryVerified.setCriteria(new Criteria(Column.getColumn("VendorRepo", "IS_VERIFIED"),AppCtrlConstants.CERTIFIED_VENDOR,0));
                // The grouping folds repeated joined rows into one, and the sort by VENDOR_NAME
                // orders the pages.
                selectQueryVerified.setGroupByClause(new GroupByClause(selectQueryVerified.getSelectColumns()));
                selectQueryVerified.addSortColumn(new SortColumn(Column.getColumn("VendorRepo", "VENDOR_NAME"), true));
                queries.add(selectQueryVerified);

                SelectQuery selectQueryUnVerified = new SelectQueryImpl(Table.getTable("VendorRules"));
                selectQueryUnVerified.addJoin(new Join("VendorRules", "VendorRepo", new String[]{"VENDOR_ID"}, new String[]{"VENDOR_ID"}, Join.INNER_JOIN));
                Criteria vendorUnVeriCrs = new Criteria(Column.getColumn("VendorRepo", "VENDOR_NAME"), Column.getColumn("ACPVendorDetails", "VENDOR_NAME"),0,true);
                selectQueryUnVerified.addJoin(new Join("VendorRepo", "ACPVendorDetails", vendorUnVeriCrs, Join.LEFT_JOIN));

                Criteria productVenUnVeriCrs = new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_ID"),Column.getColumn("ACPProductVendorRel", "VENDOR_ID"),0)
                        .and(new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"),unknownApps.get("PRODUCT_ID"),0));
                selectQueryUnVerified.addJoin(new Join("ACPVendorDetails", "ACPProductVendorRel",productVenUnVeriCrs, Join.LEFT_JOIN));

                selectQueryUnVerified.addJoin(new Join("VendorRules", "ACPVendorRules", new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, Join.LEFT_JOIN)); //NO I18N

                Criteria exePrdVenUnVeriCrs = new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"),Column.getColumn("ACPExeProductVendorRel", "PRODUCT_VENDOR_ID"),0)
                        .and(new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID"),unknownApps.get("EXECUTABLE_ID"),0));
                selectQueryUnVerified.addJoin(new Join("ACPProductVendorRel", "ACPExeProductVendorRel",exePrdVenUnVeriCrs, Join.LEFT_JOIN));

                Criteria hashExePrdVenUnVeriCrs = new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"),Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"),0)
                        .and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"),unknownApps.get("FILE_HASH_ID"),0))
                        .and(new Criteria(Column.getColumn("VendorRepo", "IS_VERIFIED"),Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"),0));
                selectQueryUnVerified.addJoin(new Join("ACPExeProductVendorRel", "ACPHashExeProductVendorRel",hashExePrdVenUnVeriCrs, Join.LEFT_JOIN));

                selectQueryUnVerified.addSelectColumn(Column.getColumn("VendorRepo", "VENDOR_NAME"));
                selectQueryUnVerified.addSelectColumn(Column.getColumn("VendorRepo", "IS_VERIFIED"));
                selectQueryUnVerified.addSelectColumn(Column.getColumn("VendorRules", "APP_RULE_ID"));
                selectQueryUnVerified.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_ID"));
                selectQueryUnVerified.addSelectColumn(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"));
                selectQueryUnVerified.addSelectColumn(Column.getColumn("ACPVendorRules", "APP_RULE_ID","NEW_RULE_ID"));
                selectQueryUnVerified.addSelectColumn(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"));
                selectQueryUnVerified.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID"));
                // Identical to the first query except that only uncertified vendors pass.
                selectQueryUnVerified.setCriteria(new Criteria(Column.getColumn("VendorRepo", "IS_VERIFIED"),AppCtrlConstants.UNCERTIFIED_VENDOR,0));
                selectQueryUnVerified.setGroupByClause(new GroupByClause(selectQueryUnVerified.getSelectColumns()));
                selectQueryUnVerified.addSortColumn(new SortColumn(Column.getColumn("VendorRepo", "VENDOR_NAME"), true));
                queries.add(selectQueryUnVerified);

                for(SelectQuery query : queries) {
                    // Paging starts over for each query, so each one begins at offset 0.
                    int counter=0;
                    int startIndex=0;
                    int limit=2500;
                    do {
                        counter=0;
                        query.setRange(new Range(startIndex, limit));
                        con = RelationalAPI.getInstance().getConnection();
                        ds = RelationalAPI.getInstance().executeQuery(query,con);
                        Row vendorRow=null, prodvendorRow=null, exeProdVendorRow=null, hashExeProdVendorRow=null, ruleRow=null;
                        Boolean isVendorExists = Boolean.FALSE, isProdVendorExists = Boolean.FALSE,isVendorRuleExists = Boolean.FALSE, isExeProdVendorExists = Boolean.FALSE, isHashExeProdVendorExists = Boolean.FALSE;
                        if (ds != null) {
                            while (ds.next()) {
                                // Each flag is true only when its column is in this query's select
                                // list and the row's value is non-null. A column missing from the
                                // list counts as absent, and the row would be built.
                                isVendorExists = query.getSelectColumns().contains(Column.getColumn("ACPVendorDetails", "VENDOR_ID")) && ds.getValue("VENDOR_ID")!=null;
                                isProdVendorExists = query.getSelectColumns().contains(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID")) && ds.getValue("PRODUCT_VENDOR_ID")!=null;
                                isExeProdVendorExists = query.getSelectColumns().contains(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID")) && ds.getValue("EXE_PRODUCT_VENDOR_ID")!=null;
                                isVendorRuleExists = query.getSelectColumns().contains(Column.getColumn("ACPVendorRules", "APP_RULE_ID","NEW_RULE_ID")) && ds.getValue("NEW_RULE_ID")!=null; //NO I18N
                                isHashExeProdVendorExists = query.getSelectColumns().contains(Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID")) && ds.getValue("HASH_EXE_PROD_VENDOR_ID")!=null;
                                // The status comes from VendorRepo IS_VERIFIED, parsed through
                                // toString, or is UNCERTIFIED_VENDOR when absent. It is used for
                                // both the vendor rule and the hash relation.
                                Integer isVerified = (query.getSelectColumns().contains(Column.getColumn("VendorRepo", "IS_VERIFIED")) && ds.getValue("IS_VERIFIED")!=null) ? Integer.parseInt(ds.getValue("IS_VERIFIED").toString()) : AppCtrlConstants.UNCERTIFIED_VENDOR.intValue();

                                // A missing ACP vendor is built from the old name, or a pending
                                // vendor with the same name is reused.
                                if(!isVendorExists) {
                                    vendorRow = new Row("ACPVendorDetails");
                                    vendorRow.set("VENDOR_NAME", ds.getValue("VENDOR_NAME"));
                                    Criteria vendorCrs = new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"), vendorRow.get("VENDOR_NAME"),0,true);
                                    if(dataObj.getRow("ACPVendorDetails", vendorCrs) == null) {
                                        dataObj.addRow(vendorRow);
                                    }else {
                                        vendorRow = dataObj.getRow("ACPVendorDetails", vendorCrs);
                                    }
                                }
                                // A rule row is added only when a vendor id is available, from the
                                // join or from the vendor row just built, and only when the rule
                                // was not already moved. findRow keeps an identical rule to one
                                // row per page.
                                if(!isVendorRuleExists && (isVendorExists || vendorRow!=null)) {
                                    ruleRow = new Row("ACPVendorRules");
                                    ruleRow.set("APP_RULE_ID", ds.getValue("APP_RULE_ID"));
                                    ruleRow.set("VENDOR_ID", isVendorExists ? ds.getValue("VENDOR_ID") : vendorRow.get("VENDOR_ID"));
                                    ruleRow.set("VERIFICATION_STATUS", isVerified);
                                    if(dataObj.findRow(ruleRow) == null) {
                                        dataObj.addRow(ruleRow);
                                    }
                                }
                                // The product side of the new relation is the fallback PRODUCT_ID,
                                // parsed from the map entry.
                                if(!isProdVendorExists) {
                                    prodvendorRow = new Row("ACPProductVendorRel");
                                    prodvendorRow.set("VENDOR_ID", isVendorExists ? ds.getValue("VENDOR_ID") : vendorRow.get("VENDOR_ID"));
                                    prodvendorRow.set("PRODUCT_ID", Long.parseLong(unknownApps.get("PRODUCT_ID").toString()));
                                    Criteria prodVendorRowCrs = new Criteria( Column.getColumn("ACPProductVendorRel", "VENDOR_ID"),prodvendorRow.get("VENDOR_ID"),0);
                                    prodVendorRowCrs = prodVendorRowCrs.and(new Criteria( Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"),prodvendorRow.get("PRODUCT_ID"),0));
                                    if(dataObj.getRow("ACPProductVendorRel", prodVendorRowCrs) == null) {
                                        dataObj.addRow(prodvendorRow);
                                    }else {
                                        prodvendorRow = dataObj.getRow("ACPProductVendorRel", prodVendorRowCrs);
                                    }
                                }
                                // Links the fallback executable to the relation, taking
                                // PRODUCT_VENDOR_ID from the join when found and otherwise from
                                // the relation row above.
                                if(!isExeProdVendorExists) {
                                    exeProdVendorRow = new Row("ACPExeProductVendorRel");
                                    exeProdVendorRow.set("PRODUCT_VENDOR_ID", isProdVendorExists ? ds.getValue("PRODUCT_VENDOR_ID") : prodvendorRow.get("PRODUCT_VENDOR_ID"));
                                    exeProdVendorRow.set("EXECUTABLE_ID", Long.parseLong(unknownApps.get("EXECUTABLE_ID").toString()));
                                    Criteria exeProdVendorRowCrs = new Criteria(Column.getColumn("ACPExeProductVendorRel", "PRODUCT_VENDOR_ID"), exeProdVendorRow.get("PRODUCT_VENDOR_ID"),0);
                                    exeProdVendorRowCrs = exeProdVendorRowCrs.and(new Criteria( Column.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID"),exeProdVendorRow.get("EXECUTABLE_ID"),0));
                                    if(dataObj.getRow("ACPExeProductVendorRel", exeProdVendorRowCrs) == null) {
                                        dataObj.addRow(exeProdVendorRow);
                                    }else {
                                        exeProdVendorRow = dataObj.getRow("ACPExeProductVendorRel", exeProdVendorRowCrs);
                                    }
                                }
                                // The pending check covers EXE_PRODUCT_VENDOR_ID, FILE_HASH_ID and
                                // IS_VERIFIED, so certified and uncertified vendors get separate
                                // relations.
                                if(!isHashExeProdVendorExists) {
                                    hashExeProdVendorRow = new Row("ACPHashExeProductVendorRel");
                                    hashExeProdVendorRow.set("EXE_PRODUCT_VENDOR_ID", isExeProdVendorExists ? ds.getValue("EXE_PRODUCT_VENDOR_ID") : exeProdVendorRow.get("EXE_PRODUCT_VENDOR_ID"));
                                    hashExeProdVendorRow.set("FILE_HASH_ID", Long.parseLong(unknownApps.get("FILE_HASH_ID").toString()));
                                    hashExeProdVendorRow.set("IS_VERIFIED", isVerified);
                                    hashExeProdVendorRow.set("LAST_UPDATED_TIME", currentTime);
                                    hashExeProdVendorRow.set("CUSTOMER_ID", customerId);
                                    Criteria hashelCrs = new Criteria( Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), hashExeProdVendorRow.get("EXE_PRODUCT_VENDOR_ID"),0);
                                    hashelCrs = hashelCrs.and(new Criteria( Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"),hashExeProdVendorRow.get("FILE_HASH_ID"),0));
                                    hashelCrs = hashelCrs.and(new Criteria( Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"),hashExeProdVendorRow.get("IS_VERIFIED"),0));
                                    if(dataObj.getRow("ACPHashExeProductVendorRel", hashelCrs) == null) {
                                        dataObj.addRow(hashExeProdVendorRow);
                                    }
                                }
                                // Counts every row read, including rows that needed nothing new.
                                counter++;
                            }
                            // Adds only when the page built rows, then starts a new DataObject for
                            // the next page.
                            if(counter > 0 && !dataObj.isEmpty()) {
                                DataAccess.add(dataObj);
                                dataObj = DataAccess.constructDataObject();
                            }
                            try {
                                if (ds != null) {
                                    ds.close();
                                }
                                if (con != null) {
                                    con.close();
                                }
                            } catch (Exception e) {
                                appCtrlLogger.log(Level.SEVERE,"Exception while closing connection",e);
                            }
                        }
                        // The loop goes on while a page is full; for example, a first page of
                        // 1,200 rows ends the query after one read.
                        startIndex+=limit;
                    }while(counter==limit);
                    AppCtrlParamUtil.updateAppCtrlParameter(populatedRuleKey, String.valueOf(1));
                }
            } else {
                appCtrlLogger.log(Level.SEVERE,"ACPDataMigration: vendorRules data populated key exists so skipping");
            }
        }catch (Exception e) {
            appCtrlLogger.log(Level.SEVERE,sMethodName+": Exception occurred while populating repo data for deployed product rules: ",e);
        }finally{
            new AppCtrlDBUtil().safelyClosingConnection(ds, con, sMethodName);
        }
    }

	
	
	/**
	 * Migrates product rule data into the application control tables; runs once,
	 * guarded by the stored parameter named by the given key.
	 */
	private void populateAcpProductRepoRules(String key, HashMap unknownApps, Long customerID) {
		String sourceMethod = "populateAcpProductRepoRules";
		Connection connection = null;
		DataSet dataSet = null;
		List<SelectQuery> queries = new ArrayList<SelectQuery>();
		try {
			// Any stored value for the key makes the step skip.
			if (AppCtrlParamUtil.getAppCtrlParameterFromDB(key) != null) {
	            appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: productRules data populated key exists so skipping");
	            return;
	        }
	        Long currentTime = System.currentTimeMillis();
	        // One DataObject is shared by the three queries and is replaced after every page that
	        // built rows.
	        DataObject dataObject = DataAccess.constructDataObject();
	        // All the Productdetails tables added with ProductDetailsRules query      
        	// query to get the Certified vendor product details 
        	SelectQuery selectQuery1 = new SelectQueryImpl(Table.getTable("ProductDetailsRules"));
        	selectQuery1.addJoin(new Join("ProductDetailsRules", "ProductDetailsRepo", new String[]{"PRODUCT_DETAILS_ID"}, new String[]{"PRODUCT_DETAILS_ID"}, Join.INNER_JOIN)); 
        	// The first query keeps product rules whose product has a certified vendor. Both the
        	// vendor test and the product join are inner joins, so products without a vendor are
        	// left to the third query.
        	Criteria oldVendorCrit1 = new Criteria(Column.getColumn("ProductDetailsRepo", "VENDOR_ID"),
        			Column.getColumn("VendorRepo", "VENDOR_ID"), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("VendorRepo", "IS_VERIFIED"), AppCtrlConstants.CERTIFIED_VENDOR, QueryConstants.EQUAL));
        	selectQuery1.addJoin(new Join("ProductDetailsRepo", "VendorRepo", oldVendorCrit1, Join.INNER_JOIN));
        	// The ACP product and vendor are matched by name; a null id in the result means that
        	// row must be created.
        	Criteria prodCrit1 = new Criteria(Column.getColumn("ProductDetailsRepo", "PRODUCT_NAME"), Column.getColumn("ACPProductDetails", "PRODUCT_NAME"), QueryConstants.EQUAL, true);
            selectQuery1.addJoin(new Join("ProductDetailsRepo", "ACPProductDetails", prodCrit1, Join.LEFT_JOIN));
            Criteria vendorCrit1 = new Criteria(Column.getColumn("VendorRepo", "VENDOR_NAME"), Column.getColumn("ACPVendorDetails", "VENDOR_NAME"), QueryConstants.EQUAL, true);
            selectQuery1.addJoin(new Join("VendorRepo", "ACPVendorDetails", vendorCrit1, Join.LEFT_JOIN));
            // The relation must match both the ACP vendor and the ACP product found for the row.
            Criteria prodVendorCrit1 = new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_ID"), Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_ID"), Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), QueryConstants.EQUAL));
            selectQuery1.addJoin(new Join("ACPProductDetails", "ACPProductVendorRel", prodVendorCrit1, Join.LEFT_JOIN));
        	// NEW_RULE_ID from ACPProductRules shows whether the rule was already moved.
        	selectQuery1.addJoin(new Join("ProductDetailsRules", "ACPProductRules", new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, Join.LEFT_JOIN)); 	
        	// The executable and hash levels use the fallback ids, and the hash relation must also
        	// carry the old vendor's IS_VERIFIED.
        	Criteria exeProdVendorCrit1 = new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"), Column.getColumn("ACPExeProductVendorRel", "PRODUCT_VENDOR_ID"), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID"),unknownApps.get("EXECUTABLE_ID"), QueryConstants.EQUAL));
        	selectQuery1.addJoin(new Join("ACPProductVendorRel", "ACPExeProductVendorRel", exeProdVendorCrit1, Join.LEFT_JOIN));
        	Criteria hashExeProdVendorCrit1 = new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"), unknownApps.get("FILE_HASH_ID"), QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("VendorRepo", "IS_VERIFIED"), Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), QueryConstants.EQUAL));
        	selectQuery1.addJoin(new Join("ACPExeProductVendorRel", "ACPHashExeProductVendorRel", hashExeProdVendorCrit1, Join.LEFT_JOIN));
        	selectQuery1.addSelectColumn(Column.getColumn("VendorRepo", "VENDOR_NAME"));
        	selectQuery1.addSelectColumn(Column.getColumn("VendorRepo", "IS_VERIFIED"));
        	selectQuery1.addSelectColumn(Column.getColumn("ProductDetailsRepo", "PRODUCT_NAME"));
        	selectQuery1.addSelectColumn(Column.getColumn("ProductDetailsRules", "APP_RULE_ID"));
        	selectQuery1.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_ID"));
        	selectQuery1.addSelectColumn(Column.getColumn("ACPProductDetails", "PRODUCT_ID"));
        	selectQuery1.addSelectColumn(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"));
        	selectQuery1.addSelectColumn(Column.getColumn("ACPProductRules", "APP_RULE_ID", "NEW_RULE_ID"));
        	selectQuery1.addSelectColumn(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"));
        	selectQuery1.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID"));
        	selectQuery1.addSortColumn(new SortColumn(Column.getColumn("ProductDetailsRepo", "PRODUCT_NAME"), true));
            GroupByClause memberGroupBy = new GroupByClause(selectQuery1.getSelectColumns());
            selectQuery1.setGroupByClause(memberGroupBy);
            queries.add(selectQuery1);
            // query to get the UnCertified vendor product details 
            SelectQuery selectQuery2 = new SelectQueryImpl(Table.getTable("ProductDetailsRules"));            
  		    selectQuery2.addJoin(new Join("ProductDetailsRules", "ProductDetailsRepo", new String[] {"PRODUCT_DETAILS_ID" }, new String[] {"PRODUCT_DETAILS_ID" }, Join.INNER_JOIN));
  		    // The second query is the same as the first except that only uncertified vendors pass
  		    // the inner join.
  		    Criteria oldVendorCrit2 = new Criteria(Column.getColumn("ProductDetailsRepo", "VENDOR_ID"),
  		    		Column.getColumn("VendorRepo", "VENDOR_ID"), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("VendorRepo", "IS_VERIFIED"),  AppCtrlConstants.UNCERTIFIED_VENDOR, QueryConstants.EQUAL));
  		    selectQuery2.addJoin(new Join("ProductDetailsRepo", "VendorRepo", oldVendorCrit2, Join.INNER_JOIN));
  		    Criteria prodCrit2 = new Criteria(Column.getColumn("ProductDetailsRepo", "PRODUCT_NAME"), Column.getColumn("ACPProductDetails", "PRODUCT_NAME"), QueryConstants.EQUAL, true);
		    selectQuery2.addJoin(new Join("ProductDetailsRepo", "ACPProductDetails", prodCrit2, Join.LEFT_JOIN));
		    Criteria vendorCrit2 = new Criteria(Column.getColumn("VendorRepo", "VENDOR_NAME"), Column.getColumn("ACPVendorDetails", "VENDOR_NAME"), QueryConstants.EQUAL, true);
		    selectQuery2.addJoin(new Join("VendorRepo", "ACPVendorDetails", vendorCrit2, Join.LEFT_JOIN));	
		    Criteria prodVendorCrit2 = new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_ID"), Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_ID"), Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), QueryConstants.EQUAL));
		    selectQuery2.addJoin(new Join("ACPProductDetails", "ACPProductVendorRel", prodVendorCrit2, Join.LEFT_JOIN));
		    selectQuery2.addJoin(new Join("ProductDetailsRules", "ACPProductRules", new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, Join.LEFT_JOIN)); 
		    Criteria exeProdVendorCrit2 = new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"), Column.getColumn("ACPExeProductVendorRel", "PRODUCT_VENDOR_ID"), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID"),
          		  unknownApps.get("EXECUTABLE_ID"), QueryConstants.EQUAL));
		    selectQuery2.addJoin(new Join("ACPProductVendorRel", "ACPExeProductVendorRel", exeProdVendorCrit2, Join.LEFT_JOIN));
		    Criteria hashExeProdVendorCrit2 = new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"), unknownApps.get("FILE_HASH_ID"), QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("VendorRepo", "IS_VERIFIED"), Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), QueryConstants.EQUAL));
		    selectQuery2.addJoin(new Join("ACPExeProductVendorRel", "ACPHashExeProductVendorRel", hashExeProdVendorCrit2, Join.LEFT_JOIN));  		    
		    Column productCol2 = Column.getColumn("ProductDetailsRepo", "PRODUCT_NAME");
		    selectQuery2.addSelectColumn(productCol2);
		    selectQuery2.addSelectColumn(Column.getColumn("VendorRepo", "VENDOR_NAME"));
		    selectQuery2.addSelectColumn(Column.getColumn("VendorRepo", "IS_VERIFIED"));
		    selectQuery2.addSelectColumn(Column.getColumn("ProductDetailsRules", "APP_RULE_ID"));
		    selectQuery2.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_ID"));
        	selectQuery2.addSelectColumn(Column.getColumn("ACPProductDetails", "PRODUCT_ID"));
        	selectQuery2.addSelectColumn(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"));
        	selectQuery2.addSelectColumn(Column.getColumn("ACPProductRules", "APP_RULE_ID", "NEW_RULE_ID"));
        	selectQuery2.addSelectColumn(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"));
        	selectQuery2.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID"));
		    selectQuery2.addSortColumn(new SortColumn(productCol2, true));
            GroupByClause memberGroupBy2 = new GroupByClause(selectQuery2.getSelectColumns());
            selectQuery2.setGroupByClause(memberGroupBy2);
            queries.add(selectQuery2);
          // query to get the product details without a vendor
    	    SelectQuery selectQuery3 = new SelectQueryImpl(Table.getTable("ProductDetailsRules"));         
    	    // The third query handles product rules whose product has no VENDOR_ID, and it never
    	    // joins VendorRepo.
    	    selectQuery3.addJoin(new Join("ProductDetailsRules", "ProductDetailsRepo", new String[] {"PRODUCT_DETAILS_ID" }, new String[] {"PRODUCT_DETAILS_ID" }, Join.INNER_JOIN));
    	    Criteria prodCrit3 = new Criteria(Column.getColumn("ProductDetailsRepo", "PRODUCT_NAME"), Column.getColumn("ACPProductDetails", "PRODUCT_NAME"), QueryConstants.EQUAL, true);
		    selectQuery3.addJoin(new Join("ProductDetailsRepo", "ACPProductDetails", prodCrit3, Join.LEFT_JOIN));
		    // With no old vendor, the ACP vendor is found by the fallback VENDOR_ID instead of by
		    // name. The condition refers only to ACPVendorDetails, so when that vendor exists it
		    // joins to every product row.
		    Criteria vendorCrit3 = new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_ID"), unknownApps.get("VENDOR_ID"), QueryConstants.EQUAL, true);
		    selectQuery3.addJoin(new Join("ProductDetailsRepo", "ACPVendorDetails", vendorCrit3, Join.LEFT_JOIN));	
		    Criteria prodVendorCrit3 = new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_ID"), Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_ID"), Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), QueryConstants.EQUAL));
		    selectQuery3.addJoin(new Join("ACPProductDetails", "ACPProductVendorRel", prodVendorCrit3, Join.LEFT_JOIN));
		    selectQuery3.addJoin(new Join("ProductDetailsRules", "ACPProductRules", new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, Join.LEFT_JOIN));		    
		    Criteria exeProdVendorCrit3 = new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"), Column.getColumn("ACPExeProductVendorRel", "PRODUCT_VENDOR_ID"), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID"),unknownApps.get("EXECUTABLE_ID"), QueryConstants.EQUAL));
		    selectQuery3.addJoin(new Join("ACPProductVendorRel", "ACPExeProductVendorRel", exeProdVendorCrit3, Join.LEFT_JOIN));	
		    // No IS_VERIFIED comparison here, because there is no old vendor status to compare
		    // with.
		    Criteria hashExeProdVendorCrit3 = new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"), unknownApps.get("FILE_HASH_ID"), QueryConstants.EQUAL));
		    selectQuery3.addJoin(new Join("ACPExeProductVendorRel", "ACPHashExeProductVendorRel", hashExeProdVendorCrit3, Join.LEFT_JOIN)); 
		    Column productCol3 = Column.getColumn("ProductDetailsRepo", "PRODUCT_NAME");
		    selectQuery3.addSelectColumn(productCol3);
		    selectQuery3.addSelectColumn(Column.getColumn("ProductDetailsRules", "APP_RULE_ID"));
		    selectQuery3.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_ID"));
    	    selectQuery3.addSelectColumn(Column.getColumn("ACPProductDetails", "PRODUCT_ID"));
    	    selectQuery3.addSelectColumn(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"));
    	    selectQuery3.addSelectColumn(Column.getColumn("ACPProductRules", "APP_RULE_ID", "NEW_RULE_ID"));
    	    selectQuery3.addSelectColumn(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"));
    	    selectQuery3.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID"));  
    	    // Keeps only products whose VENDOR_ID is null, the set that the two vendor queries
    	    // leave out.
    	    selectQuery3.setCriteria(new Criteria(Column.getColumn("ProductDetailsRepo", "VENDOR_ID"), null, QueryConstants.EQUAL));
    	    selectQuery3.addSortColumn(new SortColumn(productCol3, true));
            GroupByClause memberGroupBy3 = new GroupByClause(selectQuery3.getSelectColumns());
            selectQuery3.setGroupByClause(memberGroupBy3);
            queries.add(selectQuery3);
	        // The queries run in list order: certified, uncertified, then no vendor.
	        for(SelectQuery query : queries) {
	        	int length = 0;
	        	int index = 0;
		        int offSet = 2500;
		        // fetch in pages of offSet rows until a page comes back short
		        do {
			        // The rows and flags are declared inside the do block, so each page starts
			        // with them cleared; they are also reset after every source row.
			        Row vendorRow = null;
			        Row prodRow = null;
			        Row prodvendorRow = null;
			        Row exeProdVendorRow = null;
			        Row hashExeProdVendorRow = null;
			        Row ruleRow = null;
			        Boolean isVendorExists = false;
			        Boolean isProdExists = false;
			        Boolean isProdVendorExists = false;
			        Boolean isProductRuleExists = false;
			        Boolean isExeProdVendorExists = false;
			        Boolean isHashExeProdVendorExists = false;
			        
			        // length is the page offset and offSet the page length, so the reads cover
			        // rows 0 to 2499, then 2500 to 4999, and so on.
			        query.setRange(new Range(length, offSet));
			        connection = RelationalAPI.getInstance().getConnection();
					dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
					if (dataSet != null) {
		        		index = 0;
						while (dataSet.next()) {
							// The select-list checks matter for the third query. It selects no
							// VendorRepo IS_VERIFIED, so verificationStatus falls back to
							// UNCERTIFIED_VENDOR for products without a vendor.
							isVendorExists = query.getSelectColumns().contains(Column.getColumn("ACPVendorDetails", "VENDOR_ID")) && dataSet.getValue("VENDOR_ID") != null;
			        		isProdExists = query.getSelectColumns().contains(Column.getColumn("ACPProductDetails", "PRODUCT_ID")) && dataSet.getValue("PRODUCT_ID") != null;
			        		isProdVendorExists = query.getSelectColumns().contains(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID")) && dataSet.getValue("PRODUCT_VENDOR_ID") != null;
			        		isProductRuleExists = query.getSelectColumns().contains(Column.getColumn("ACPProductRules", "APP_RULE_ID", "NEW_RULE_ID")) && dataSet.getValue("NEW_RULE_ID") != null;
			        		isExeProdVendorExists = query.getSelectColumns().contains(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID")) && dataSet.getValue("EXE_PRODUCT_VENDOR_ID") != null;
			        		isHashExeProdVendorExists = query.getSelectColumns().contains(Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID")) && dataSet.getValue("HASH_EXE_PROD_VENDOR_ID") != null;
			        		Integer verificationStatus = query.getSelectColumns().contains(Column.getColumn("VendorRepo", "IS_VERIFIED")) && dataSet.getValue("IS_VERIFIED") != null ? Integer.parseInt(dataSet.getValue("IS_VERIFIED").toString()) : AppCtrlConstants.UNCERTIFIED_VENDOR;
			        		// If the ACP vendor is missing, a vendor row is built from
			        		// VENDOR_NAME, or a pending vendor of that name is reused.
			        		if (!isVendorExists) {
			        			vendorRow = new Row("ACPVendorDetails");
			        			vendorRow.set("VENDOR_NAME", dataSet.getValue("VENDOR_NAME"));
			        			Criteria vendorCriteria = new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"), vendorRow.get("VENDOR_NAME"), QueryConstants.EQUAL, true);
			        			if (dataObject.getRow("ACPVendorDetails", vendorCriteria) == null) {
			        				dataObject.addRow(vendorRow);
								} else {
									vendorRow = dataObject.getRow("ACPVendorDetails", vendorCriteria);
								}
			        		}
			        		if (!isProdExists) {
			        			prodRow = new Row("ACPProductDetails");
			        			prodRow.set("PRODUCT_NAME", dataSet.getValue("PRODUCT_NAME"));
			        			Criteria prodCriteria = new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"), prodRow.get("PRODUCT_NAME"), QueryConstants.EQUAL, true);
								if (dataObject.getRow("ACPProductDetails", prodCriteria) == null) {
									dataObject.addRow(prodRow);
								} else {
									prodRow = dataObject.getRow("ACPProductDetails", prodCriteria);
								}
			        		}
			        		// The relation takes its product and vendor ids from the join when
			        		// present, otherwise from the rows built or reused above.
			        		if (!isProdVendorExists) {
			        			prodvendorRow = new Row("ACPProductVendorRel");
			        			prodvendorRow.set("PRODUCT_ID",  isProdExists? dataSet.getValue("PRODUCT_ID") : prodRow.get("PRODUCT_ID"));
			        			prodvendorRow.set("VENDOR_ID",  isVendorExists? dataSet.getValue("VENDOR_ID") : vendorRow.get("VENDOR_ID"));
			        			Criteria prodVendorCriteria = new Criteria(Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), prodvendorRow.get("VENDOR_ID"), QueryConstants.EQUAL);
			        			prodVendorCriteria = prodVendorCriteria.and(new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), prodvendorRow.get("PRODUCT_ID"), QueryConstants.EQUAL));
			        			if (dataObject.getRow("ACPProductVendorRel", prodVendorCriteria) == null) {
				        			dataObject.addRow(prodvendorRow);
								} else {
									prodvendorRow = dataObject.getRow("ACPProductVendorRel", prodVendorCriteria);
								}
			        		}
			        		// Links the fallback executable to the relation unless the join
			        		// already found that link.
			        		if (!isExeProdVendorExists) {
				        		exeProdVendorRow = new Row("ACPExeProductVendorRel");
				        		exeProdVendorRow.set("PRODUCT_VENDOR_ID",  isProdVendorExists? dataSet.getValue("PRODUCT_VENDOR_ID") : prodvendorRow.get("PRODUCT_VENDOR_ID"));
				        		exeProdVendorRow.set("EXECUTABLE_ID",  Long.parseLong(unknownApps.get("EXECUTABLE_ID").toString()));
				        		Criteria exeProdVendorCriteria = new Criteria(Column.getColumn("ACPExeProductVendorRel", "PRODUCT_VENDOR_ID"), exeProdVendorRow.get("PRODUCT_VENDOR_ID"), QueryConstants.EQUAL);
				        		exeProdVendorCriteria = exeProdVendorCriteria.and(new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID"), exeProdVendorRow.get("EXECUTABLE_ID"), QueryConstants.EQUAL));
				        		if (dataObject.getRow("ACPExeProductVendorRel", exeProdVendorCriteria) == null) {
				        			dataObject.addRow(exeProdVendorRow);
								} else {
									exeProdVendorRow = dataObject.getRow("ACPExeProductVendorRel", exeProdVendorCriteria);
								}
			        		}
			        		// The hash relation gets the fallback FILE_HASH_ID and this row's
			        		// status, and is added only when no pending row has the same three
			        		// values.
			        		if (!isHashExeProdVendorExists) {
			        		   hashExeProdVendorRow = new Row("ACPHashExeProductVendorRel");
			        		   hashExeProdVendorRow.set("EXE_PRODUCT_VENDOR_ID", isExeProdVendorExists? dataSet.getValue("EXE_PRODUCT_VENDOR_ID") : exeProdVendorRow.get("EXE_PRODUCT_VENDOR_ID"));
			        		   hashExeProdVendorRow.set("FILE_HASH_ID", Long.parseLong(unknownApps.get("FILE_HASH_ID").toString()));
				        	   hashExeProdVendorRow.set("IS_VERIFIED", verificationStatus);
				        	   hashExeProdVendorRow.set("LAST_UPDATED_TIME", currentTime);
				               hashExeProdVendorRow.set("CUSTOMER_ID", customerID);
				        	   Criteria hashExeProdVendorCriteria = new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), hashExeProdVendorRow.get("EXE_PRODUCT_VENDOR_ID"), QueryConstants.EQUAL);
				        	   hashExeProdVendorCriteria = hashExeProdVendorCriteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"), hashExeProdVendorRow.get("FILE_HASH_ID"), QueryConstants.EQUAL));
				        	   hashExeProdVendorCriteria = hashExeProdVendorCriteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), hashExeProdVendorRow.get("IS_VERIFIED"), QueryConstants.EQUAL));
			        	       if (dataObject.getRow("ACPHashExeProductVendorRel", hashExeProdVendorCriteria) == null) {
			        	    	   dataObject.addRow(hashExeProdVendorRow);
								}
			        		}
			        		// The product rule row comes last because it needs the
			        		// PRODUCT_VENDOR_ID resolved above. VERIFICATION_STATUS gets the same
			        		// status as the hash relation.
			        		if ( !isProductRuleExists && (isProdVendorExists || prodvendorRow != null)) {
			                    ruleRow = new Row("ACPProductRules");
			                    ruleRow.set("APP_RULE_ID", dataSet.getValue("APP_RULE_ID"));
			                    ruleRow.set("PRODUCT_VENDOR_ID", isProdVendorExists ? dataSet.getValue("PRODUCT_VENDOR_ID") : prodvendorRow.get("PRODUCT_VENDOR_ID"));
			                    ruleRow.set("VERIFICATION_STATUS", verificationStatus);
			                    if (dataObject.findRow(ruleRow) == null) {
			                    	dataObject.addRow(ruleRow);
			                	}			                    
			                }
			        		index++;
							vendorRow = null;
							prodRow = null;
							prodvendorRow = null;
							exeProdVendorRow = null;
							hashExeProdVendorRow = null;
							ruleRow = null;
						}
						// All rows built in the page go in with one add.
						if (index > 0 && !dataObject.isEmpty()) {	
							DataAccess.add(dataObject);	
			    			dataObject = DataAccess.constructDataObject();
			    		}
			        }
					length += offSet;
					try{
						if(dataSet != null){
							dataSet.close();
						}
						if((connection != null)){
							connection.close();
						}
					}
					catch(Exception e){
						appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: Exception while closing connection",e);
					}
			   } while (index == offSet);
	        }
	        // Written once, after all three queries finish. A failure in any query leaves it
	        // unset, and on the rerun the joins show which rows now exist, so only the missing
	        // ones are built.
	        AppCtrlParamUtil.updateAppCtrlParameter(key, String.valueOf(1));
	        appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: ProductRules data migration completed");
		} catch(Exception e) {
			appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: Exception occurred while populating vendor details table in plugin", e);
		} finally {
			AppCtrlDBUtil dbUtil = new AppCtrlDBUtil();
			dbUtil.safelyClosingConnection(dataSet, connection, sourceMethod);
		}
	}

    /**
     * Moves executable rules from ExecutableRuleList for executables whose product has a certified
     * vendor. For each rule it finds or creates the ACP vendor, product, product-vendor relation,
     * executable and executable relation, a hash relation to the fallback FILE_HASH_ID, and an
     * ACPExecutableRuleList entry, all with certified status. Pages of 2500 rows are read until a
     * page comes back short, and the key is stored after the last page.
     */
    private void populateAcpExeRepoRules(final String key, final HashMap unknownApps,final Long customerID)
    {
        final String sourceMethod = "populateAcpExeRepoRules";

        Connection connection = null;
        DataSet dataSet = null;
        try
        {
            // The negated null test is a presence check, the same as in the other steps.
            if (!(AppCtrlParamUtil.getAppCtrlParameterFromDB(key)==null))
            {
                appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: exeRules data populated key exists so skipping");
                return;
            }
            // One timestamp for LAST_UPDATED_TIME on every hash relation created here.
            final Long currentTime = System.currentTimeMillis();
            DataObject dataObject = DataAccess.constructDataObject();
            final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ExecutableRuleList"));
            selectQuery.addJoin(new Join("ExecutableRuleList", "ExecutableMasterList", new String[]{"EXECUTABLE_ID"}, new String[]{"EXECUTABLE_ID"}, 2));
            selectQuery.addJoin(new Join("ExecutableMasterList", "ProductDetailsRepo", new String[]{"PRODUCT_DETAILS_ID"}, new String[]{"PRODUCT_DETAILS_ID"}, 2));
            Criteria oldVendorCrit = new Criteria(Column.getColumn("ProductDetailsRepo", "VENDOR_ID"), Column.getColumn("VendorRepo", "VENDOR_ID"), 0 );
            // The old vendor must be CERTIFIED_VENDOR, and the rows below are all written with
            // certified status.
            oldVendorCrit=oldVendorCrit.and(new Criteria(Column.getColumn("VendorRepo", "IS_VERIFIED"), AppCtrlConstants.CERTIFIED_VENDOR , 0 ));
            selectQuery.addJoin(new Join("ProductDetailsRepo", "VendorRepo", oldVendorCrit , 2));

            // Executables are matched to ACPExecutableDetails by FILE_NAME alone.
            Criteria exeCrit1 = new Criteria(Column.getColumn("ExecutableMasterList", "FILE_NAME"), Column.getColumn("ACPExecutableDetails", "FILE_NAME"), 0 , true);
            selectQuery.addJoin(new Join("ExecutableMasterList", "ACPExecutableDetails", exeCrit1, 1));

            Criteria prodCrit1 = new Criteria(Column.getColumn("ProductDetailsRepo", "PRODUCT_NAME"), Column.getColumn("ACPProductDetails", "PRODUCT_NAME"), 0 , true);
            selectQuery.addJoin(new Join("ProductDetailsRepo", "ACPProductDetails", prodCrit1, 1));

            Criteria vendorCrit1 = new Criteria(Column.getColumn("VendorRepo", "VENDOR_NAME"), Column.getColumn("ACPVendorDetails", "VENDOR_NAME"), 0 , true);
            selectQuery.addJoin(new Join("VendorRepo", "ACPVendorDetails", vendorCrit1, 1));

            // The relation must match both the ACP vendor and the ACP product of the row.
            Criteria prodVendorCrit1 = new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_ID"), Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), 0 );
            prodVendorCrit1=prodVendorCrit1.and(new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_ID"), Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), 0 ));
            selectQuery.addJoin(new Join("ACPProductDetails", "ACPProductVendorRel", prodVendorCrit1, 1));

            // The executable relation must link this row's ACP executable to its product-vendor
            // relation. The vendor and product steps use the fallback executable instead.
            Criteria exeProdVendorCrit1 = new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"), Column.getColumn("ACPExeProductVendorRel", "PRODUCT_VENDOR_ID"), 0 );
            exeProdVendorCrit1 = exeProdVendorCrit1.and(new Criteria(Column.getColumn("ACPExecutableDetails", "EXECUTABLE_ID"), Column.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID"), 0 ));
            selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPExeProductVendorRel", exeProdVendorCrit1, 1));

            // NEW_RULE_ID from ACPExecutableRuleList marks rules that were already moved.
            selectQuery.addJoin(new Join("ExecutableRuleList", "ACPExecutableRuleList", new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, 1));

            // The hash level uses the fallback FILE_HASH_ID.
            Criteria hashExeProdVendorCrit1 = new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), 0 );
            hashExeProdVendorCrit1 = hashExeProdVendorCrit1.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"), unknownApps.get("FILE_HASH_ID"), 0 ));
            selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPHashExeProductVendorRel", hashExeProdVendorCrit1, 1));

            selectQuery.addSelectColumn(Column.getColumn("ExecutableMasterList", "FILE_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("ProductDetailsRepo", "PRODUCT_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("VendorRepo", "VENDOR_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("VendorRepo", "IS_VERIFIED"));
            selectQuery.addSelectColumn(Column.getColumn("ExecutableRuleList", "APP_RULE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ACPProductDetails", "PRODUCT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ACPExecutableDetails", "EXECUTABLE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ACPExecutableRuleList", "APP_RULE_ID", "NEW_RULE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID"));

            selectQuery.addSortColumn(new SortColumn(Column.getColumn("ExecutableMasterList", "FILE_NAME"), true));

            // Grouping by every selected column folds repeated joined rows into one before paging.
            final GroupByClause memberGroupBy = new GroupByClause(selectQuery.getSelectColumns());
            selectQuery.setGroupByClause(memberGroupBy);

            // These rows and flags live outside the paging loop and are reset after every source
            // row.
            Row vendorRow =  null;
            Row prodRow =  null;
            Row prodvendorRow =  null;
            Row exeRow =  null;
            Row exeProdVendorRow =  null;
            Row hashExeProdVendorRow =  null;
            Row ruleRow =  null;
            Boolean isVendorExists=false;
            Boolean isProdExists=false;
            Boolean isExeExists=false;
            Boolean isProdVendorExists=false;
            Boolean isExeProdVendorExists=false;
            Boolean isExeRuleExists=false;
            Boolean isHashExeProdVendorExists = false;
            int index = 0;
            int start = 0;
            final int offset = 2500;
            // Read in pages; a full page means more rows may follow
            do
            {
                // index counts the rows of this page and decides in the loop condition whether
                // another page is read.
                index =0;
                selectQuery.setRange(new Range(start, offset));
                connection = RelationalAPI.getInstance().getConnection();
                dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
                if (dataSet != null)
                {
                    while (dataSet.next())
                    {
                        isVendorExists = dataSet.getValue("VENDOR_ID") != null;
                        isProdExists = dataSet.getValue("PRODUCT_ID") != null;
                        isExeExists = dataSet.getValue("EXECUTABLE_ID") != null;
                        isProdVendorExists = dataSet.getValue("PRODUCT_VENDOR_ID") != null;
                        isExeProdVendorExists = dataSet.getValue("EXE_PRODUCT_VENDOR_ID") != null;
                        isExeRuleExists = dataSet.getValue("NEW_RULE_ID") != null;
                        isHashExeProdVendorExists = dataSet.getValue("HASH_EXE_PROD_VENDOR_ID") != null;
                        // A new vendor is built from the old name, or a pending vendor with the
                        // same name is reused so the relations share its id.
                        if(!isVendorExists){
                            vendorRow = new Row("ACPVendorDetails");
                            vendorRow.set("VENDOR_NAME", dataSet.getValue("VENDOR_NAME"));
                            final Criteria vendorRowCriteria = new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"), vendorRow.get("VENDOR_NAME"), 0, true);
                            if(dataObject.getRow("ACPVendorDetails", vendorRowCriteria) == null) {
                                dataObject.addRow(vendorRow);
                            }else{
                                vendorRow = dataObject.getRow("ACPVendorDetails", vendorRowCriteria);
                            }

                        }
                        if(!isProdExists){
                            prodRow = new Row("ACPProductDetails");
                            prodRow.set("PRODUCT_NAME", dataSet.getValue("PRODUCT_NAME"));
                            final Criteria prodRowCriteria = new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"), prodRow.get("PRODUCT_NAME"), 0, true);
                            if(dataObject.getRow("ACPProductDetails", prodRowCriteria) == null) {
                                dataObject.addRow(prodRow);
                            }else{
                                prodRow = dataObject.getRow("ACPProductDetails", prodRowCriteria);
                            }
                        }
                        // Takes the product and vendor ids from the join when present, otherwise
                        // from the rows built or reused above, which is why those blocks come
                        // first.
                        if(!isProdVendorExists){
                            prodvendorRow = new Row("ACPProductVendorRel");
                            prodvendorRow.set("PRODUCT_ID", isProdExists? dataSet.getValue("PRODUCT_ID") : prodRow.get("PRODUCT_ID"));
                            prodvendorRow.set("VENDOR_ID", isVendorExists? dataSet.getValue("VENDOR_ID") : vendorRow.get("VENDOR_ID"));

                            Criteria prodVendorRowCriteria = new Criteria(Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), prodvendorRow.get("VENDOR_ID"), 0);
                            prodVendorRowCriteria = prodVendorRowCriteria.and(new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), prodvendorRow.get("PRODUCT_ID"), 0));
                            if(dataObject.getRow("ACPProductVendorRel", prodVendorRowCriteria) == null) {
                                dataObject.addRow(prodvendorRow);
                            }else{
                                prodvendorRow = dataObject.getRow("ACPProductVendorRel", prodVendorRowCriteria);
                            }
                        }
                        // A new executable carries only FILE_NAME. A pending executable with the
                        // same name is reused, so several rules for one file share an
                        // EXECUTABLE_ID.
                        if(!isExeExists){
                            exeRow = new Row("ACPExecutableDetails");
                            exeRow.set("FILE_NAME", dataSet.getValue("FILE_NAME"));
                            final Criteria exeRowCriteria = new Criteria(Column.getColumn("ACPExecutableDetails", "FILE_NAME"), exeRow.get("FILE_NAME"), 0, true);
                            if(dataObject.getRow("ACPExecutableDetails", exeRowCriteria) == null) {
                                dataObject.addRow(exeRow);
                            }else{
                                exeRow = dataObject.getRow("ACPExecutableDetails", exeRowCriteria);
                            }
                        }

                        // Needs both the product-vendor id and the executable id, so it follows
                        // both of those blocks.
                        if(!isExeProdVendorExists){
                            exeProdVendorRow = new Row("ACPExeProductVendorRel");
                            exeProdVendorRow.set("PRODUCT_VENDOR_ID", isProdVendorExists? dataSet.getValue("PRODUCT_VENDOR_ID") : prodvendorRow.get("PRODUCT_VENDOR_ID"));
                            exeProdVendorRow.set("EXECUTABLE_ID", isExeExists? dataSet.getValue("EXECUTABLE_ID") : exeRow.get("EXECUTABLE_ID"));
                            Criteria exeProdVendorRowCriteria = new Criteria(Column.getColumn("ACPExeProductVendorRel", "PRODUCT_VENDOR_ID"), exeProdVendorRow.get("PRODUCT_VENDOR_ID"), 0);
                            exeProdVendorRowCriteria = exeProdVendorRowCriteria.and(new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID"), exeProdVendorRow.get("EXECUTABLE_ID"), 0));
                            if(dataObject.getRow("ACPExeProductVendorRel", exeProdVendorRowCriteria) == null) {
                                dataObject.addRow(exeProdVendorRow);
                            }else{
                                exeProdVendorRow = dataObject.getRow("ACPExeProductVendorRel", exeProdVendorRowCriteria);
                            }
                        }
                        if(!isHashExeProdVendorExists){
                            hashExeProdVendorRow = new Row("ACPHashExeProductVendorRel");                            
                            hashExeProdVendorRow.set("EXE_PRODUCT_VENDOR_ID", isExeProdVendorExists? dataSet.getValue("EXE_PRODUCT_VENDOR_ID") : exeProdVendorRow.get("EXE_PRODUCT_VENDOR_ID"));
                            hashExeProdVendorRow.set("FILE_HASH_ID", Long.parseLong(unknownApps.get("FILE_HASH_ID").toString()));
                            // The status is fixed to CERTIFIED_VENDOR because only certified
                            // vendors pass the query, and the pending check below uses the same
                            // constant.
                            hashExeProdVendorRow.set("IS_VERIFIED", AppCtrlConstants.CERTIFIED_VENDOR);
                            hashExeProdVendorRow.set("LAST_UPDATED_TIME", currentTime);
                            hashExeProdVendorRow.set("CUSTOMER_ID", customerID);
                            
                            Criteria hashExeProdVendorRowCriteria = new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), hashExeProdVendorRow.get("EXE_PRODUCT_VENDOR_ID"), 0);
                            hashExeProdVendorRowCriteria = hashExeProdVendorRowCriteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"), hashExeProdVendorRow.get("FILE_HASH_ID"), 0));
                            hashExeProdVendorRowCriteria = hashExeProdVendorRowCriteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), AppCtrlConstants.CERTIFIED_VENDOR, 0));
                            if(dataObject.getRow("ACPHashExeProductVendorRel", hashExeProdVendorRowCriteria) == null) {
                                dataObject.addRow(hashExeProdVendorRow);
                            }
                        }
                        // The rule row needs an EXE_PRODUCT_VENDOR_ID from the join or from the
                        // row built above. It is added only when no identical rule row is pending.
                        if(!isExeRuleExists && (isExeProdVendorExists || exeProdVendorRow != null)){
                            ruleRow = new Row("ACPExecutableRuleList");
                            ruleRow.set("APP_RULE_ID", dataSet.getValue("APP_RULE_ID"));
                            ruleRow.set("EXE_PRODUCT_VENDOR_ID", isExeProdVendorExists? dataSet.getValue("EXE_PRODUCT_VENDOR_ID") : exeProdVendorRow.get("EXE_PRODUCT_VENDOR_ID"));
                            ruleRow.set("VERIFICATION_STATUS", AppCtrlConstants.CERTIFIED_VENDOR);
                            if(dataObject.findRow(ruleRow) == null) {
                                dataObject.addRow(ruleRow);
                            }
                        }
                        index++;
                        vendorRow =  null;
                        prodRow =  null;
                        prodvendorRow =  null;
                        exeRow =  null;
                        exeProdVendorRow =  null;
                        hashExeProdVendorRow = null;
                        ruleRow =  null;

                    }
                    // All rows built in the page go in with one add, and a new DataObject is
                    // started.
                    if(index>0 && !dataObject.isEmpty()){
                        DataAccess.add(dataObject);
                        dataObject = DataAccess.constructDataObject();
                    }
                }
                // Example: after pages at 0 and 2500, the next read starts at 5000.
                start = start + offset;
                try {
                    if (dataSet != null) {
                        dataSet.close();
                    }
                    if (connection != null) {
                        connection.close();
                    }
                } catch(final Exception e) {
                    appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: Exception while closing connection", e);
                }
            } while (index == offset);   
            // Stored after the last page; an exception leaves it unset and the step reruns on the
            // next pass.
            AppCtrlParamUtil.updateAppCtrlParameter(key, String.valueOf(1));
            appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: exeRules migration completed");
        }
        catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: Exception occurred while populating repo data for deployed exe rules: ", ex);
        }
    }

	// Fills the hash-rule repository tables from deployed hash rules, in batches,
	// skipping the work when the given key shows it has already been done.
	private void populateAcpHashRepoRules(String keyName, HashMap unknownApps, Long customerID)
	{
		String sourceMethod = "populateAcpHashRepoRules";
		Connection connection =   null;
		DataSet dataSet = null;
		try
		{
			// Any stored value for the key makes the step skip.
			if(AppCtrlParamUtil.getAppCtrlParameterFromDB(keyName) != null)
			{
				appCtrlLogger.log(Level.SEVERE,"ACPDataMigration: hashRules data populated key exists so skipping");
				return;
			}
			Long currentTime = System.currentTimeMillis();
			DataObject dataObject = DataAccess.constructDataObject();
			
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FileHashRules"));
			
			// Each hash rule is joined to its master rule and its FileHashRepo row. Only rules
			// whose master rule still exists are migrated.
			selectQuery.addJoin(new Join("FileHashRules","MasterApplicationRules",new String[]{"APP_RULE_ID"},
					new String[]{"APP_RULE_ID"},2));

			selectQuery.addJoin(new Join("FileHashRules","FileHashRepo",new String[]{"FILE_HASH_ID"},
					new String[]{"FILE_HASH_ID"},2));

			// The ACP hash is matched by SHA256_HASH; a null FILE_HASH_ID in the result leads to a
			// new hash row.
			Criteria hashCrit1 = new Criteria(Column.getColumn("FileHashRepo", "SHA256_HASH"), Column.getColumn("ACPFileHashDetails", "SHA256_HASH"), 0, true);
			selectQuery.addJoin(new Join("FileHashRepo", "ACPFileHashDetails",hashCrit1, 1));

			// NEW_RULE_ID from ACPFileHashRules marks hash rules that were already moved.
			selectQuery.addJoin(new Join("FileHashRules","ACPFileHashRules",new String[]{"APP_RULE_ID"},
					new String[]{"APP_RULE_ID"},1));
			// A hash rule has no executable or vendor, so its relation is looked up under the
			// fallback EXE_PRODUCT_VENDOR_ID with UNCERTIFIED_VENDOR status.
			Criteria hashExeProdVendorCrit1 = new Criteria(Column.getColumn("ACPFileHashDetails", "FILE_HASH_ID"), Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"), 0);
			hashExeProdVendorCrit1 = hashExeProdVendorCrit1.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), unknownApps.get("EXE_PRODUCT_VENDOR_ID"), 0));
			hashExeProdVendorCrit1 = hashExeProdVendorCrit1.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), AppCtrlConstants.UNCERTIFIED_VENDOR, 0));
			selectQuery.addJoin(new Join("ACPFileHashDetails", "ACPHashExeProductVendorRel",hashExeProdVendorCrit1, 1));

			selectQuery.addSelectColumn(Column.getColumn("FileHashRepo", "FILE_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("FileHashRepo", "SHA256_HASH"));
			selectQuery.addSelectColumn(Column.getColumn("FileHashRules", "APP_RULE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ACPFileHashDetails", "FILE_HASH_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ACPFileHashRules", "APP_RULE_ID", "NEW_RULE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID"));
			// Grouping by every selected column folds repeated joined rows into one.
			selectQuery.setGroupByClause(new GroupByClause(selectQuery.getSelectColumns()));
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("FileHashRepo", "FILE_NAME"), true));

			// currentCountItr counts the rows of a page, and startIdx and batchsize set the Range
			// window.
			int currentCountItr = 0;
			int startIdx = 0;
			int batchsize = 2500;
			Row hashTableRow = null;
			Row hashExeProductVendorRow = null;
			Row ruleRow = null;
			Boolean isHashExists = false;
			Boolean isHashRuleExists = false;
			Boolean isHashExeProdVendorExists = false;

			do {
				currentCountItr = 0;
				// Fetch the rows in batches
				selectQuery.setRange(new Range(startIdx, batchsize));
				connection = RelationalAPI.getInstance().getConnection();
				dataSet =  RelationalAPI.getInstance().executeQuery(selectQuery, connection);
				if (dataSet != null) {
					while (dataSet.next())
					{
						 isHashExists = dataSet.getValue("FILE_HASH_ID") != null;
						 isHashRuleExists = dataSet.getValue("NEW_RULE_ID") != null;
						 isHashExeProdVendorExists = dataSet.getValue("HASH_EXE_PROD_VENDOR_ID") != null;
						// A new hash row carries the file name, the SHA256 value and the customer
						// id. The pending check compares both FILE_NAME and SHA256_HASH, so a hash
						// pending under a different file name is not reused.
						if(!isHashExists)
						{
							hashTableRow = new Row("ACPFileHashDetails");
							hashTableRow.set("FILE_NAME", dataSet.getValue("FILE_NAME"));
							hashTableRow.set("SHA256_HASH", dataSet.getValue("SHA256_HASH"));
							hashTableRow.set("CUSTOMER_ID", customerID);

							Criteria hashRowCrit = new Criteria(Column.getColumn("ACPFileHashDetails", "FILE_NAME"), hashTableRow.get("FILE_NAME"), 0,true);
							hashRowCrit = hashRowCrit.and(new Criteria(Column.getColumn("ACPFileHashDetails", "SHA256_HASH"), hashTableRow.get("SHA256_HASH"), 0,true));

							if (dataObject.getRow("ACPFileHashDetails",hashRowCrit) == null) {
								dataObject.addRow(hashTableRow);
							} else {
								hashTableRow = dataObject.getRow("ACPFileHashDetails",hashRowCrit);
							}
						}

						// The rule row links APP_RULE_ID to the hash id, taken from the join or
						// from the hash row built above. findRow keeps identical rule rows to one
						// per page.
						if(!isHashRuleExists && (isHashExists || hashTableRow != null)) {
							ruleRow = new Row("ACPFileHashRules");
							ruleRow.set("APP_RULE_ID", dataSet.getValue("APP_RULE_ID"));
							ruleRow.set("FILE_HASH_ID",(isHashExists) ? dataSet.getValue("FILE_HASH_ID") : hashTableRow.get("FILE_HASH_ID") );
							if (dataObject.findRow(ruleRow) == null) {
								dataObject.addRow(ruleRow);
							}
						}

						// The new relation attaches the hash to the fallback EXE_PRODUCT_VENDOR_ID
						// as uncertified, and the pending check uses all three of those columns.
						if(!isHashExeProdVendorExists)
						{
							hashExeProductVendorRow = new Row("ACPHashExeProductVendorRel");
							hashExeProductVendorRow.set("FILE_HASH_ID",(isHashExists) ? dataSet.getValue("FILE_HASH_ID") : hashTableRow.get("FILE_HASH_ID"));
							hashExeProductVendorRow.set("EXE_PRODUCT_VENDOR_ID", Long.parseLong(unknownApps.get("EXE_PRODUCT_VENDOR_ID").toString()));
							hashExeProductVendorRow.set("IS_VERIFIED", AppCtrlConstants.UNCERTIFIED_VENDOR);
							hashExeProductVendorRow.set("LAST_UPDATED_TIME", currentTime);
							hashExeProductVendorRow.set("CUSTOMER_ID", customerID);

							Criteria hashRelRowCrit = new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"), hashExeProductVendorRow.get("FILE_HASH_ID"), 0);
							hashRelRowCrit = hashRelRowCrit.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), hashExeProductVendorRow.get("EXE_PRODUCT_VENDOR_ID"), 0));
							hashRelRowCrit = hashRelRowCrit.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), hashExeProductVendorRow.get("IS_VERIFIED"), 0));

							if (dataObject.getRow("ACPHashExeProductVendorRel",hashRelRowCrit) == null) {
								dataObject.addRow(hashExeProductVendorRow);
							}

						}
						currentCountItr++;
					}
				}

				// This add sits outside the null check on dataSet. With a null data set the
				// counter is 0, so nothing is added and the loop ends.
				if(currentCountItr > 0 && !dataObject.isEmpty()){
					DataAccess.add(dataObject);
					dataObject = DataAccess.constructDataObject();
				}
				// Example: after the pages at 0 and 2500, the next read starts at 5000.
				startIdx += batchsize;
				try
				{
					if (dataSet != null) {
						dataSet.close();
					}
					if (connection != null) {
						connection.close();
					}
				}
				catch (Exception exception)
				{
					appCtrlLogger.log(Level.SEVERE,"ACPDataMigration: Exception while closing connection", exception);
				}

			} while(currentCountItr == batchsize);

			// Stored only after the last page; an exception leaves the key unset, and rows already
			// added are found through the joins on the rerun.
			AppCtrlParamUtil.updateAppCtrlParameter(keyName, String.valueOf(1));
			appCtrlLogger.log(Level.SEVERE,"ACPDataMigration: hashRules data population completed");
		}
		catch (Exception ex)
		{
			appCtrlLogger.log(Level.SEVERE,"ACPDataMigration: Exception occurred while populating repo for deployed hash rules: ",ex);
		}
		finally{
			new AppCtrlDBUtil().safelyClosingConnection(dataSet,connection,sourceMethod);
		}
	}



    /**
     * Copies custom rule vendor data into the vendor, product, executable and hash tables,
     * in batches, and links the custom rules to the resulting hash rows.
     * Skipped when the given parameter key already exists.
     */
    private void populateACPCustomRuleVendorData(String key, HashMap unknownApps, Long customerID) {
        String sourceMethod = "populateACPCustomRuleVendorData";
        Connection connection = null;
        DataSet dataSet = null;
        SelectQuery selectQuery = null;
        try {
            // The presence of this parameter key is what makes the method skip. It is set once
            // every page is written.
            if (AppCtrlParamUtil.getAppCtrlParameterFromDB(key) != null) {
                appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: Custom vendor data populated key exists so skipping");
                return;
            }

            Long currentTime = System.currentTimeMillis();
            DataObject dataObject = DataAccess.constructDataObject();

            // Starts from custom rules. The criteria at the end keeps only REPO_TYPE 1 rules,
            // whose REPO_ID holds a VendorRepo VENDOR_ID.
            selectQuery = new SelectQueryImpl(Table.getTable("RepoToCustomRulesRel"));

            selectQuery.addJoin(new Join("RepoToCustomRulesRel", "VendorRepo", new String[]{"REPO_ID"}, new String[]{"VENDOR_ID"}, 2));

            // The ACP vendor is matched by VENDOR_NAME; a null VENDOR_ID in the result leads to a
            // new vendor row.
            Criteria vendorCrit1 = new Criteria(Column.getColumn("VendorRepo", "VENDOR_NAME"), Column.getColumn("ACPVendorDetails", "VENDOR_NAME"), 0, true);
            selectQuery.addJoin(new Join("VendorRepo", "ACPVendorDetails", vendorCrit1, 1));

            // The vendor's relation is looked up with the fallback PRODUCT_ID, then with the
            // fallback executable and file hash.
            Criteria prodVendorCrit1 = new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_ID"), Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), 0)
                    .and(new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), unknownApps.get("PRODUCT_ID"), 0));
            selectQuery.addJoin(new Join("ACPVendorDetails", "ACPProductVendorRel", prodVendorCrit1, 1));

            Criteria exeProdVendorCrit1 = new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"), Column.getColumn("ACPExeProductVendorRel", "PRODUCT_VENDOR_ID"), 0)
                    .and(new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID"), unknownApps.get("EXECUTABLE_ID"), 0));
            selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPExeProductVendorRel", exeProdVendorCrit1, 1));

            // The hash relation must also share the old vendor's IS_VERIFIED value.
            Criteria hashExeProdVendorCrit1 = new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), 0)
                    .and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"), unknownApps.get("FILE_HASH_ID"), 0))
                    .and(new Criteria(Column.getColumn("VendorRepo", "IS_VERIFIED"), Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), 0));
            selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPHashExeProductVendorRel", hashExeProdVendorCrit1, 1));

            // A second, aliased copy of RepoToCustomRulesRel is joined with REPO_ID equal to the
            // hash relation id. The criteria below requires its CUSTOM_RULE_ID to be null, so
            // rules whose hash relation already has a custom rule are not selected.
            selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "RepoToCustomRulesRel", new String[]{"HASH_EXE_PROD_VENDOR_ID"}, new String[]{"REPO_ID"}, "ACPHashExeProductVendorRel", "customruletable1", 1));

            // The source rule's columns get lowercase aliases so they can be read apart from the
            // aliased table's CUSTOM_RULE_ID, which is read later under its own name.
            selectQuery.addSelectColumn(Column.getColumn("RepoToCustomRulesRel", "CUSTOM_RULE_ID", "ruleid"));
            selectQuery.addSelectColumn(Column.getColumn("RepoToCustomRulesRel", "CUSTOMER_ID", "customerid"));
            selectQuery.addSelectColumn(Column.getColumn("RepoToCustomRulesRel", "CREATED_ON", "createdon"));
            selectQuery.addSelectColumn(Column.getColumn("RepoToCustomRulesRel", "CREATED_BY", "createdby"));
            selectQuery.addSelectColumn(Column.getColumn("VendorRepo", "VENDOR_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("VendorRepo", "IS_VERIFIED"));
            selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID"));
            selectQuery.addSelectColumn(Column.getColumn("customruletable1", "CUSTOM_RULE_ID"));

            selectQuery.setGroupByClause(new GroupByClause(selectQuery.getSelectColumns()));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("VendorRepo", "VENDOR_NAME"), true));
            // REPO_TYPE 1 picks vendor rules. Rules that populateNewIDsforCustomRuleTable rewrote
            // to type 11 no longer match and are not handled a second time.
            selectQuery.setCriteria(new Criteria(Column.getColumn("RepoToCustomRulesRel", "REPO_TYPE"), 1, 0).and(new Criteria(Column.getColumn("customruletable1", "CUSTOM_RULE_ID"), null , 0)));

            // Pages of 2500 rows; the loop ends when a page comes back short.
            int batchSize = 2500;
            int startIndex = 0;
            int valuesRetrived = 0;
            do {
                valuesRetrived = 0;
                selectQuery.setRange(new Range(startIndex, batchSize));
                connection = RelationalAPI.getInstance().getConnection();
                dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
                Row vendorRow = null;
                Row prodvendorRow = null;
                Row exeProdVendorRow = null;
                Row hashExeProdVendorRow = null;
                Row ruleRow = null;
                Boolean isVendorExists = false;
                Boolean isProdVendorExists = false;
                Boolean isUpdatedCustomRuleExists = false;
                Boolean isExeProdVendorExists = false;
                Boolean isHashExeProdVendorExists = false;

                if (dataSet != null) {
                    while (dataSet.next()) {
                        isVendorExists = dataSet.getValue("VENDOR_ID") != null ? true : false;
                        isProdVendorExists = dataSet.getValue("PRODUCT_VENDOR_ID") != null ? true : false;
                        isExeProdVendorExists = dataSet.getValue("EXE_PRODUCT_VENDOR_ID") != null ? true : false;
                        isUpdatedCustomRuleExists = dataSet.getValue("CUSTOM_RULE_ID") != null ? true : false;
                        isHashExeProdVendorExists = dataSet.getValue("HASH_EXE_PROD_VENDOR_ID") != null ? true : false;
                        // IS_VERIFIED from VendorRepo, or UNCERTIFIED_VENDOR when absent; it
                        // becomes the status of a new hash relation.
                        Integer verificationStatus = dataSet.getValue("IS_VERIFIED") != null ? Integer.parseInt(dataSet.getValue("IS_VERIFIED").toString()) : AppCtrlConstants.UNCERTIFIED_VENDOR.intValue();

                        // A missing ACP vendor is built from the old name, or a pending vendor
                        // with the same name is reused.
                        if (!isVendorExists) {
                            vendorRow = new Row("ACPVendorDetails");
                            vendorRow.set("VENDOR_NAME", dataSet.getValue("VENDOR_NAME"));
                            Criteria vendorRowCrit = new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"), vendorRow.get("VENDOR_NAME"), 0, true);
                            if (dataObject.getRow("ACPVendorDetails", vendorRowCrit) == null) {
                                dataObject.addRow(vendorRow);
                            } else {
                                vendorRow = dataObject.getRow("ACPVendorDetails", vendorRowCrit);
                            }
                        }
                        // The product side of a new relation is the fallback PRODUCT_ID.
                        if (!isProdVendorExists) {
                            prodvendorRow = new Row("ACPProductVendorRel");
                            prodvendorRow.set("VENDOR_ID", isVendorExists ? dataSet.getValue("VENDOR_ID") : vendorRow.get("VENDOR_ID"));
                            prodvendorRow.set("PRODUCT_ID", (Long.parseLong(unknownApps.get("PRODUCT_ID").toString())));
                            Criteria prodVendorRowCrit = new Criteria(Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), prodvendorRow.get("VENDOR_ID"), 0);
                            prodVendorRowCrit = prodVendorRowCrit.and(new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), prodvendorRow.get("PRODUCT_ID"), 0));
                            if (dataObject.getRow("ACPProductVendorRel", prodVendorRowCrit) == null) {
                                dataObject.addRow(prodvendorRow);
                            } else {
                                prodvendorRow = dataObject.getRow("ACPProductVendorRel", prodVendorRowCrit);
                            }
                        }

                        // Links the fallback executable to the relation unless the join already
                        // found that link.
                        if (!isExeProdVendorExists) {
                            exeProdVendorRow = new Row("ACPExeProductVendorRel");
                            exeProdVendorRow.set("PRODUCT_VENDOR_ID", isProdVendorExists ? dataSet.getValue("PRODUCT_VENDOR_ID") : prodvendorRow.get("PRODUCT_VENDOR_ID"));
                            exeProdVendorRow.set("EXECUTABLE_ID", (Long.parseLong(unknownApps.get("EXECUTABLE_ID").toString())));
                            Criteria exeProdVendorRowCrit = new Criteria(Column.getColumn("ACPExeProductVendorRel", "PRODUCT_VENDOR_ID"), exeProdVendorRow.get("PRODUCT_VENDOR_ID"), 0);
                            exeProdVendorRowCrit = exeProdVendorRowCrit.and(new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID"), exeProdVendorRow.get("EXECUTABLE_ID"), 0));
                            if (dataObject.getRow("ACPExeProductVendorRel", exeProdVendorRowCrit) == null) {
                                dataObject.addRow(exeProdVendorRow);
                            } else {
                                exeProdVendorRow = dataObject.getRow("ACPExeProductVendorRel", exeProdVendorRowCrit);
                            }
                        }

                        // An already pending hash relation is reused here, unlike in the
                        // repository steps, so the custom rule row below can take its
                        // HASH_EXE_PROD_VENDOR_ID.
                        if (!isHashExeProdVendorExists) {
                            hashExeProdVendorRow = new Row("ACPHashExeProductVendorRel");
                            hashExeProdVendorRow.set("EXE_PRODUCT_VENDOR_ID", isExeProdVendorExists ? dataSet.getValue("EXE_PRODUCT_VENDOR_ID") : exeProdVendorRow.get("EXE_PRODUCT_VENDOR_ID"));
                            hashExeProdVendorRow.set("FILE_HASH_ID", (Long.parseLong(unknownApps.get("FILE_HASH_ID").toString())));
                            hashExeProdVendorRow.set("IS_VERIFIED", verificationStatus);
                            hashExeProdVendorRow.set("LAST_UPDATED_TIME", currentTime);
                            hashExeProdVendorRow.set("CUSTOMER_ID", customerID);
                            Criteria hashelCrit = new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), hashExeProdVendorRow.get("EXE_PRODUCT_VENDOR_ID"), 0);
                            hashelCrit = hashelCrit.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"), hashExeProdVendorRow.get("FILE_HASH_ID"), 0));
                            hashelCrit = hashelCrit.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), hashExeProdVendorRow.get("IS_VERIFIED"), 0));
                            if (dataObject.getRow("ACPHashExeProductVendorRel", hashelCrit) == null) {
                                dataObject.addRow(hashExeProdVendorRow);
                            } else {
                                hashExeProdVendorRow = dataObject.getRow("ACPHashExeProductVendorRel", hashelCrit);
                            }
                        }

                        // Adds a custom rule row of REPO_TYPE 11 that points at the hash relation,
                        // copying customer, creator and creation time from the old rule.
                        // CUSTOM_RULE_ID is not copied from the old rule, and this step does not
                        // change the old type 1 row.
                        if (!isUpdatedCustomRuleExists && (isHashExeProdVendorExists || hashExeProdVendorRow != null)) {
                            ruleRow = new Row("RepoToCustomRulesRel");
                            ruleRow.set("CUSTOMER_ID", dataSet.getValue("customerid"));
                            ruleRow.set("REPO_TYPE", 11);
                            ruleRow.set("REPO_ID", isHashExeProdVendorExists ? dataSet.getValue("HASH_EXE_PROD_VENDOR_ID") : hashExeProdVendorRow.get("HASH_EXE_PROD_VENDOR_ID"));
                            ruleRow.set("CREATED_BY", dataSet.getValue("createdby"));
                            ruleRow.set("CREATED_ON", dataSet.getValue("createdon"));
                            // The pending check uses only REPO_TYPE and REPO_ID, so two old vendor
                            // rules that resolve to the same hash relation produce one new row per
                            // page.
                            Criteria criteria = new Criteria(Column.getColumn("RepoToCustomRulesRel", "REPO_TYPE"), ruleRow.get("REPO_TYPE"), 0)
                                    .and(new Criteria(Column.getColumn("RepoToCustomRulesRel", "REPO_ID"), ruleRow.get("REPO_ID"), 0));
                            if (dataObject.getRow("RepoToCustomRulesRel", criteria) == null) {
                                dataObject.addRow(ruleRow);
                            }
                        }
                        valuesRetrived++;
                    }
                    // All rows built in the page go in with one add, and a new DataObject is
                    // started.
                    if (valuesRetrived > 0 && !dataObject.isEmpty()) {
                        DataAccess.add(dataObject);
                        dataObject = DataAccess.constructDataObject();
                    }
                    try {
                        if (dataSet != null) {
                            dataSet.close();
                        }
                        if (connection != null) {
                            connection.close();
                        }
                    } catch (Exception e) {
                        appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: Exception while closing connection", e);
                    }
                }
                // Example: after the page at 0, the next read starts at 2500.
                startIndex += batchSize;
            } while (valuesRetrived == batchSize);
            // Stored after the last page; on an exception the key stays unset and the step reruns
            // next pass.
            AppCtrlParamUtil.updateAppCtrlParameter(key, String.valueOf(1));
        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: Exception occurred while Custom vendor details:  ", ex);
        } finally {
            new AppCtrlDBUtil().safelyClosingConnection(dataSet, connection, sourceMethod);
        }
    }




	/**
	 * Creates REPO_TYPE 12 custom rule rows for old product custom rules, REPO_TYPE 2, that
	 * populateNewIDsforCustomRuleTable did not rewrite. Two queries cover products that have an
	 * old vendor and products that have none. For each rule the missing ACP vendor, product and
	 * relations, with the fallback executable and hash links, are created, and a new custom rule
	 * row then points at the hash relation. Both queries are paged by 2500, and the key is stored
	 * after both finish.
	 */
	private void populateACPCustomRuleProductData(String key, HashMap unknownApps, Long customerID) {
		String sourceMethod = "populateAcpProductRepoRules";

		Connection connection = null;
		DataSet dataSet = null;
		List<SelectQuery> queries = new ArrayList<>();
		try {
			// hasRule is true when the key is present, which means the step already ran.
			Boolean hasRule = AppCtrlParamUtil.getAppCtrlParameterFromDB(key) == null ? false : true;
			if (hasRule) {
				appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: productRules data populated key exists so skipping");
				return;
			}

			Long currentTime = System.currentTimeMillis();
			DataObject dataObject = DataAccess.constructDataObject();

			//from productdetailsrepo based on verified or not
			SelectQuery query11 = new SelectQueryImpl(Table.getTable("RepoToCustomRulesRel"));
			// The REPO_ID of a product rule is a PRODUCT_DETAILS_ID.
			query11.addJoin(new Join("RepoToCustomRulesRel", "ProductDetailsRepo",
				new String[]{"REPO_ID"}, new String[]{"PRODUCT_DETAILS_ID"}, Join.INNER_JOIN));

			// The first query needs the product's old vendor; that vendor's IS_VERIFIED is carried
			// into the hash relation join and into new relations.
			Criteria vendorRepocrtt = new Criteria(Column.getColumn("ProductDetailsRepo", "VENDOR_ID"),
					Column.getColumn("VendorRepo", "VENDOR_ID"), QueryConstants.EQUAL);
			query11.addJoin(new Join("ProductDetailsRepo", "VendorRepo", vendorRepocrtt, Join.INNER_JOIN));

			// The ACP product and vendor are matched by name; a null id in the result means the
			// row must be created.
			Criteria productacptt = new Criteria(Column.getColumn("ProductDetailsRepo", "PRODUCT_NAME"),
					Column.getColumn("ACPProductDetails", "PRODUCT_NAME"), QueryConstants.EQUAL, true);
			query11.addJoin(new Join("ProductDetailsRepo", "ACPProductDetails", productacptt, 1));

			Criteria vendoracptt = new Criteria(Column.getColumn("VendorRepo", "VENDOR_NAME"),
					Column.getColumn("ACPVendorDetails", "VENDOR_NAME"), QueryConstants.EQUAL, true);
			query11.addJoin(new Join("VendorRepo", "ACPVendorDetails", vendoracptt, 1));

			Criteria prodVendorExistcrt = new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_ID"),
					Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_ID"),
							Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), QueryConstants.EQUAL));
			query11.addJoin(new Join("ACPProductDetails", "ACPProductVendorRel", prodVendorExistcrt, 1));

			// The executable level uses the fallback EXECUTABLE_ID.
			Criteria exeProductVendorRelcrt1 = new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"),
					Column.getColumn("ACPExeProductVendorRel", "PRODUCT_VENDOR_ID"), QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID"),
							unknownApps.get("EXECUTABLE_ID"), QueryConstants.EQUAL));
			query11.addJoin(new Join("ACPProductVendorRel", "ACPExeProductVendorRel", exeProductVendorRelcrt1, 1));

			// The hash level uses the fallback FILE_HASH_ID and the old vendor's status.
			Criteria hashCriteria1 = new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"),
					Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"),
							unknownApps.get("FILE_HASH_ID"), QueryConstants.EQUAL))
					.and(new Criteria(Column.getColumn("VendorRepo", "IS_VERIFIED"),
							Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), QueryConstants.EQUAL));
			query11.addJoin(new Join("ACPExeProductVendorRel", "ACPHashExeProductVendorRel", hashCriteria1, 1));

			// The second join on RepoToCustomRulesRel uses the alias customruletable1. It looks
			// for a rule already linked to the hash row, and the null check below keeps only
			// rules not yet migrated.
			query11.addJoin(new Join("ACPHashExeProductVendorRel", "RepoToCustomRulesRel", new String[]{"HASH_EXE_PROD_VENDOR_ID"},
				new String[]{"REPO_ID"}, "ACPHashExeProductVendorRel", "customruletable1", 1));

			query11.addSelectColumn(Column.getColumn("RepoToCustomRulesRel", "CUSTOM_RULE_ID","ruleid"));
			query11.addSelectColumn(Column.getColumn("RepoToCustomRulesRel", "CUSTOMER_ID","customerid"));
			query11.addSelectColumn(Column.getColumn("RepoToCustomRulesRel", "CREATED_ON","createdon"));

			query11.addSelectColumn(Column.getColumn("RepoToCustomRulesRel", "CREATED_BY","createdby"));
			query11.addSelectColumn(Column.getColumn("VendorRepo", "VENDOR_NAME"));
			query11.addSelectColumn(Column.getColumn("VendorRepo", "IS_VERIFIED"));
			query11.addSelectColumn(Column.getColumn("ProductDetailsRepo", "PRODUCT_NAME"));

			query11.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_ID"));
			query11.addSelectColumn(Column.getColumn("ACPProductDetails", "PRODUCT_ID"));
			query11.addSelectColumn(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"));
			query11.addSelectColumn(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"));
			query11.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID"));
			query11.addSelectColumn(Column.getColumn("customruletable1", "CUSTOM_RULE_ID"));
			// Only REPO_TYPE 2 rules whose hash relation has no custom rule yet are read.
			query11.setCriteria((new Criteria(Column.getColumn("RepoToCustomRulesRel", "REPO_TYPE"), Integer.valueOf(2), QueryConstants.EQUAL))
					.and(new Criteria(Column.getColumn("customruletable1", "CUSTOM_RULE_ID"),
							null, QueryConstants.EQUAL)));
			query11.addSortColumn(new SortColumn(Column.getColumn("ProductDetailsRepo", "PRODUCT_NAME"), true));

			GroupByClause groupByClause11 = new GroupByClause(query11.getSelectColumns());
			query11.setGroupByClause(groupByClause11);
			queries.add(query11);

			//custom products that have no vendor in productdetailsrepo
			SelectQuery query22 = new SelectQueryImpl(Table.getTable("RepoToCustomRulesRel"));
			query22.addJoin(new Join("RepoToCustomRulesRel", "ProductDetailsRepo",
				new String[]{"REPO_ID"}, new String[]{"PRODUCT_DETAILS_ID"}, Join.INNER_JOIN));

			Criteria productacptt1 = new Criteria(Column.getColumn("ProductDetailsRepo", "PRODUCT_NAME"), Column.getColumn("ACPProductDetails", "PRODUCT_NAME"),
					QueryConstants.EQUAL, true);
			query22.addJoin(new Join("ProductDetailsRepo", "ACPProductDetails", productacptt1, 1));

			// For products without a vendor, the ACP vendor is the one with the fallback
			// VENDOR_ID, matched without any reference to the product row.
			Criteria vendoracptt1 = new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_ID"), unknownApps.get("VENDOR_ID"),
					QueryConstants.EQUAL, true);
			// VendorRepo is not joined here, so IS_VERIFIED is never selected. Rows from this
			// query fall back to UNCERTIFIED_VENDOR when they are read.
			query22.addJoin(new Join("ProductDetailsRepo", "ACPVendorDetails", vendoracptt1, 1));

			Criteria prodVendorExistcrt22 = new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_ID"),
					Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), QueryConstants.EQUAL).and(new
					Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_ID"),
					Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), QueryConstants.EQUAL));
			query22.addJoin(new Join("ACPProductDetails", "ACPProductVendorRel", prodVendorExistcrt22, 1));

			Criteria exeProductVendorRelcrt22 = new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"),
					Column.getColumn("ACPExeProductVendorRel", "PRODUCT_VENDOR_ID"), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID"),
					unknownApps.get("EXECUTABLE_ID"), QueryConstants.EQUAL));
			query22.addJoin(new Join("ACPProductVendorRel", "ACPExeProductVendorRel", exeProductVendorRelcrt22, 1));

			Criteria hashCriteria22 = new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"),
					Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"),
							unknownApps.get("FILE_HASH_ID"), QueryConstants.EQUAL));
			query22.addJoin(new Join("ACPExeProductVendorRel", "ACPHashExeProductVendorRel", hashCriteria22, 1));
			query22.addJoin(new Join("ACPHashExeProductVendorRel", "RepoToCustomRulesRel", new String[]{"HASH_EXE_PROD_VENDOR_ID"},
				new String[]{"REPO_ID"}, "ACPHashExeProductVendorRel", "customruletable1", 1));

			query22.addSelectColumn(Column.getColumn("RepoToCustomRulesRel", "CUSTOM_RULE_ID","ruleid"));
			query22.addSelectColumn(Column.getColumn("RepoToCustomRulesRel", "CUSTOMER_ID","customerid"));
			query22.addSelectColumn(Column.getColumn("RepoToCustomRulesRel", "CREATED_ON","createdon"));

			query22.addSelectColumn(Column.getColumn("RepoToCustomRulesRel", "CREATED_BY","createdby"));
			Column pNameColumn1 = Column.getColumn("ProductDetailsRepo", "PRODUCT_NAME");
			query22.addSelectColumn(pNameColumn1);
			query22.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_ID"));
			query22.addSelectColumn(Column.getColumn("ACPProductDetails", "PRODUCT_ID"));

			query22.addSelectColumn(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"));
			query22.addSelectColumn(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"));
			query22.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID"));
			query22.addSelectColumn(Column.getColumn("customruletable1", "CUSTOM_RULE_ID"));

			// Keeps only products whose VENDOR_ID is null, the case that the first query's inner
			// join to VendorRepo does not return.
			query22.setCriteria((new Criteria(Column.getColumn("ProductDetailsRepo", "VENDOR_ID"), null, QueryConstants.EQUAL))
					.and(new Criteria(Column.getColumn("RepoToCustomRulesRel", "REPO_TYPE"), Integer.valueOf(2), QueryConstants.EQUAL))
					.and(new Criteria(Column.getColumn("customruletable1", "CUSTOM_RULE_ID"),
							null, QueryConstants.EQUAL)));
			query22.addSortColumn(new SortColumn(pNameColumn1, true));

			GroupByClause groupByClause22 = new GroupByClause(query22.getSelectColumns());
			query22.setGroupByClause(groupByClause22);
			queries.add(query22);

			// Each query is paged from offset 0 with its own counters.
			for (SelectQuery selectQuery : queries) {
				int offset = 2500;
				int startPos = 0;
				int rcount = 0;
				// fetch in pages until a page comes back short
				do {
					// The rows and flags are declared per page and are also cleared after every
					// source row.
					Row vendorRow = null, prodRow = null, prodvendorRow = null, exeprodvendorRow = null, hashexeprodvendorRow = null, ruleRow = null;
					Boolean vendorExistRow = false, prodExistRow = false, prodVendorExistRow = false, customruleExistRow = false, exeprodvendorExistRow = false, hashexeprodvendorExistRow = false;
					selectQuery.setRange(new Range(startPos, offset));
					// A new connection is opened per page and closed after it. The finally block
					// covers only the last one if an exception is thrown.
					connection = RelationalAPI.getInstance().getConnection();
					dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
					if (dataSet != null) {
						rcount = 0;
						while (dataSet.next()) {
							// Each flag requires its column to be in the current query's select
							// list and non-null, so one loop body serves both queries.
							vendorExistRow = selectQuery.getSelectColumns().contains(Column.getColumn("ACPVendorDetails", "VENDOR_ID")) && dataSet.getValue("VENDOR_ID") != null ? true : false;
							prodExistRow = selectQuery.getSelectColumns().contains(Column.getColumn("ACPProductDetails", "PRODUCT_ID")) && dataSet.getValue("PRODUCT_ID") != null ? true : false;
							prodVendorExistRow = selectQuery.getSelectColumns().contains(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID")) && dataSet.getValue("PRODUCT_VENDOR_ID") != null ? true : false;
							customruleExistRow = selectQuery.getSelectColumns().contains(Column.getColumn("customruletable1", "CUSTOM_RULE_ID")) && dataSet.getValue("CUSTOM_RULE_ID") != null ? true : false;
							exeprodvendorExistRow = selectQuery.getSelectColumns().contains(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID")) && dataSet.getValue("EXE_PRODUCT_VENDOR_ID") != null ? true : false;
							hashexeprodvendorExistRow = selectQuery.getSelectColumns().contains(Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID")) && dataSet.getValue("HASH_EXE_PROD_VENDOR_ID") != null ? true : false;
							Integer isVerifiedStatus = selectQuery.getSelectColumns().contains(Column.getColumn("VendorRepo", "IS_VERIFIED")) && dataSet.getValue("IS_VERIFIED") != null ? Integer.parseInt(dataSet.getValue("IS_VERIFIED").toString()) : AppCtrlConstants.UNCERTIFIED_VENDOR.intValue();

							// AcpVendorDetails
							if (!vendorExistRow) {
								// A missing ACP vendor is built from the old name, or a pending
								// vendor with the same name is reused.
								vendorRow = new Row("ACPVendorDetails");
								vendorRow.set("VENDOR_NAME", dataSet.getValue("VENDOR_NAME"));
								Criteria vendoracpcrt = new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"), vendorRow.get("VENDOR_NAME"), QueryConstants.EQUAL, true);
								if (dataObject.getRow("ACPVendorDetails", vendoracpcrt) == null) {
									dataObject.addRow(vendorRow);
								} else {
									vendorRow = dataObject.getRow("ACPVendorDetails", vendoracpcrt);
								}
							}
							// AcpProductDetails
							if (!prodExistRow) {
								// A missing ACP product is built from its name, or a pending
								// product with the same name is reused.
								prodRow = new Row("ACPProductDetails");
								prodRow.set("PRODUCT_NAME", dataSet.getValue("PRODUCT_NAME"));
								Criteria prodcrt = new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"), prodRow.get("PRODUCT_NAME"), QueryConstants.EQUAL, true);
								if (dataObject.getRow("ACPProductDetails", prodcrt) == null) {
									dataObject.addRow(prodRow);
								} else {
									prodRow = dataObject.getRow("ACPProductDetails", prodcrt);
								}
							}
							// Acpproductvendorrel
							if (!prodVendorExistRow) {
								// Takes the product and vendor ids from the join when present,
								// otherwise from the rows built or reused above.
								prodvendorRow = new Row("ACPProductVendorRel");
								prodvendorRow.set("PRODUCT_ID", prodExistRow ? dataSet.getValue("PRODUCT_ID") : prodRow.get("PRODUCT_ID"));
								prodvendorRow.set("VENDOR_ID", vendorExistRow ? dataSet.getValue("VENDOR_ID") : vendorRow.get("VENDOR_ID"));
								Criteria prdvenddcrt = new Criteria(Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), prodvendorRow.get("VENDOR_ID"), QueryConstants.EQUAL);
								prdvenddcrt = prdvenddcrt.and(new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), prodvendorRow.get("PRODUCT_ID"), QueryConstants.EQUAL));
								if (dataObject.getRow("ACPProductVendorRel", prdvenddcrt) == null) {
									dataObject.addRow(prodvendorRow);
								} else {
									prodvendorRow = dataObject.getRow("ACPProductVendorRel", prdvenddcrt);
								}
							}
							// ACPExeProductVendorRel
							if (!exeprodvendorExistRow) {
								// Links the fallback executable to the relation unless the join
								// already found that link.
								exeprodvendorRow = new Row("ACPExeProductVendorRel");
								exeprodvendorRow.set("PRODUCT_VENDOR_ID", prodVendorExistRow ? dataSet.getValue("PRODUCT_VENDOR_ID") : prodvendorRow.get("PRODUCT_VENDOR_ID"));
								exeprodvendorRow.set("EXECUTABLE_ID", Long.parseLong(unknownApps.get("EXECUTABLE_ID").toString()));
								Criteria exeprdvenddcrt = new Criteria(Column.getColumn("ACPExeProductVendorRel", "PRODUCT_VENDOR_ID"), exeprodvendorRow.get("PRODUCT_VENDOR_ID"), QueryConstants.EQUAL);
								exeprdvenddcrt = exeprdvenddcrt.and(new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID"), exeprodvendorRow.get("EXECUTABLE_ID"), QueryConstants.EQUAL));
								if (dataObject.getRow("ACPExeProductVendorRel", exeprdvenddcrt) == null) {
									dataObject.addRow(exeprodvendorRow);
								} else {
									exeprodvendorRow = dataObject.getRow("ACPExeProductVendorRel", exeprdvenddcrt);
								}
							}
							// ACPHashExeProductVendorRel
							if (!hashexeprodvendorExistRow) {
								// A pending hash relation with the same three values is reused, so
								// the rule row below can point at it.
								hashexeprodvendorRow = new Row("ACPHashExeProductVendorRel");
								hashexeprodvendorRow.set("EXE_PRODUCT_VENDOR_ID", exeprodvendorExistRow ? dataSet.getValue("EXE_PRODUCT_VENDOR_ID") : exeprodvendorRow.get("EXE_PRODUCT_VENDOR_ID"));
								hashexeprodvendorRow.set("FILE_HASH_ID", Long.parseLong(unknownApps.get("FILE_HASH_ID").toString()));
								hashexeprodvendorRow.set("IS_VERIFIED", isVerifiedStatus);
								hashexeprodvendorRow.set("LAST_UPDATED_TIME",currentTime );
								hashexeprodvendorRow.set("CUSTOMER_ID",customerID);
								Criteria hashexeprdvenddcrt = new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), hashexeprodvendorRow.get("EXE_PRODUCT_VENDOR_ID"), QueryConstants.EQUAL);
								hashexeprdvenddcrt = hashexeprdvenddcrt.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"), hashexeprodvendorRow.get("FILE_HASH_ID"), QueryConstants.EQUAL));
								hashexeprdvenddcrt = hashexeprdvenddcrt.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), hashexeprodvendorRow.get("IS_VERIFIED"), QueryConstants.EQUAL));

							if (dataObject.getRow("ACPHashExeProductVendorRel", hashexeprdvenddcrt) == null) {
								dataObject.addRow(hashexeprodvendorRow);
							} else {
								hashexeprodvendorRow = dataObject.getRow("ACPHashExeProductVendorRel", hashexeprdvenddcrt);
							}

							}
							// Adds a REPO_TYPE 12 rule that points at the hash relation, with
							// customer, creator and creation time from the old rule. The pending
							// check on REPO_TYPE and REPO_ID keeps one such row per hash relation
							// in the page.
							if (!customruleExistRow && (hashexeprodvendorExistRow || hashexeprodvendorRow != null)) {
								ruleRow = new Row("RepoToCustomRulesRel");
								ruleRow.set("CUSTOMER_ID", dataSet.getValue("customerid"));
								ruleRow.set("REPO_TYPE", 12);
								ruleRow.set("REPO_ID", hashexeprodvendorExistRow ? dataSet.getValue("HASH_EXE_PROD_VENDOR_ID") : hashexeprodvendorRow.get("HASH_EXE_PROD_VENDOR_ID"));
								ruleRow.set("CREATED_BY", dataSet.getValue("createdby"));
								ruleRow.set("CREATED_ON", dataSet.getValue("createdon"));
								Criteria criteria = new Criteria(Column.getColumn("RepoToCustomRulesRel", "REPO_TYPE"), ruleRow.get("REPO_TYPE"), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("RepoToCustomRulesRel", "REPO_ID"), ruleRow.get("REPO_ID"), QueryConstants.EQUAL));
								if (dataObject.getRow("RepoToCustomRulesRel", criteria) == null) {
									dataObject.addRow(ruleRow);
								} 
							}
							rcount++;
							vendorRow =null;
							prodRow = null;
							prodvendorRow = null;
							exeprodvendorRow = null;
							hashexeprodvendorRow = null;
							ruleRow = null;
						}
						// Each page is written in one DataAccess.add and a fresh DataObject is
						// started. The deduplication above therefore only spans a single page.
						if (rcount > 0 && !dataObject.isEmpty()) {
							DataAccess.add(dataObject);
							dataObject = DataAccess.constructDataObject();
						}
					}
					// Example: after the page at 0, the next read starts at 2500.
					startPos += offset;
					try {
						if (dataSet != null) {
							dataSet.close();
						}
						if (connection != null) {
							connection.close();
						}
					} catch (Exception e) {
						appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: Exception while closing connection: ", e);
					}
				} while (rcount == offset);
			}
			// Written once, after both queries; a failure in either one leaves it unset.
			AppCtrlParamUtil.updateAppCtrlParameter(key, String.valueOf(1));
			appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: Custom Products data migration completed");
		} catch (Exception ex) {
			appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: Exception occurred while Custom product details: ", ex);
		} finally {
			new AppCtrlDBUtil().safelyClosingConnection(dataSet, connection, sourceMethod);
		}
	}

	
   
    /**
     * Creates REPO_TYPE 13 custom rule rows for old executable custom rules, REPO_TYPE 3, that
     * were not rewritten. Like populateAcpExeRepoRules, it reads only executables whose product
     * has a certified vendor, and every hash relation it creates is certified. For each rule it
     * builds the missing ACP vendor, product, executable and relations, writes the pending
     * DataObject once per page of 2500, and adds a custom rule row that points at the resolved
     * hash relation.
     */
    private void populateACPCustomRuleExeData(final String key, final HashMap unknownApps, final Long customerID) {
        final String sourceMethod = "populateACPCustomRuleExeData";
        Connection connection = null;
        DataSet dataSet = null;
        try {
            if (AppCtrlParamUtil.getAppCtrlParameterFromDB(key) != null) {
                appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: Custom exe data populated key exists so skipping");
                return;
            }
            final Long currentTime = System.currentTimeMillis();
            DataObject dataObject = DataAccess.constructDataObject();
            final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RepoToCustomRulesRel"));
            // The REPO_ID of an executable rule is an EXECUTABLE_ID. The executable is followed to
            // its product details and that product's vendor.
            selectQuery.addJoin(new Join("RepoToCustomRulesRel", "ExecutableMasterList", new String[] { "REPO_ID" }, new String[] { "EXECUTABLE_ID" }, 2));
            selectQuery.addJoin(new Join("ExecutableMasterList", "ProductDetailsRepo", new String[] { "PRODUCT_DETAILS_ID" }, new String[] { "PRODUCT_DETAILS_ID" }, 2));
            Criteria oldVendorCrit = new Criteria(Column.getColumn("ProductDetailsRepo", "VENDOR_ID"), Column.getColumn("VendorRepo", "VENDOR_ID"), 0);
            // The old vendor must be CERTIFIED_VENDOR.
            oldVendorCrit = oldVendorCrit.and(new Criteria(Column.getColumn("VendorRepo", "IS_VERIFIED"), AppCtrlConstants.CERTIFIED_VENDOR, 0));
            selectQuery.addJoin(new Join("ProductDetailsRepo", "VendorRepo", oldVendorCrit, 2));
            // The ACP executable is matched by FILE_NAME alone.
            Criteria exeCrit1 = new Criteria(Column.getColumn("ExecutableMasterList", "FILE_NAME"), Column.getColumn("ACPExecutableDetails", "FILE_NAME"), 0, true);
            selectQuery.addJoin(new Join("ExecutableMasterList", "ACPExecutableDetails", exeCrit1, 1));
            Criteria prodCrit1 = new Criteria(Column.getColumn("ProductDetailsRepo", "PRODUCT_NAME"), Column.getColumn("ACPProductDetails", "PRODUCT_NAME"), 0, true);
            selectQuery.addJoin(new Join("ProductDetailsRepo", "ACPProductDetails", prodCrit1, 1));
            Criteria vendorCrit1 = new Criteria(Column.getColumn("VendorRepo", "VENDOR_NAME"), Column.getColumn("ACPVendorDetails", "VENDOR_NAME"), 0, true);
            selectQuery.addJoin(new Join("VendorRepo", "ACPVendorDetails", vendorCrit1, 1));
            Criteria prodVendorCrit1 = new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_ID"), Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), 0);
            prodVendorCrit1 = prodVendorCrit1.and(new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_ID"), Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), 0));
            selectQuery.addJoin(new Join("ACPProductDetails", "ACPProductVendorRel", prodVendorCrit1, 1));
            // The executable relation uses this row's ACP executable rather than the fallback
            // executable.
            Criteria exeProdVendorCrit1 = new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"), Column.getColumn("ACPExeProductVendorRel", "PRODUCT_VENDOR_ID"), 0);
            exeProdVendorCrit1 = exeProdVendorCrit1.and(new Criteria(Column.getColumn("ACPExecutableDetails", "EXECUTABLE_ID"), Column.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID"), 0));
            selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPExeProductVendorRel", exeProdVendorCrit1, 1));
            // The hash level uses the fallback FILE_HASH_ID.
            Criteria hashExeProdVendorCrit1 = new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), 0);
            hashExeProdVendorCrit1 = hashExeProdVendorCrit1.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"), unknownApps.get("FILE_HASH_ID"), 0));
            selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPHashExeProductVendorRel", hashExeProdVendorCrit1, 1));
            // The aliased copy of RepoToCustomRulesRel finds any custom rule already pointing at
            // the hash relation.
            selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "RepoToCustomRulesRel", new String[] { "HASH_EXE_PROD_VENDOR_ID" }, new String[] { "REPO_ID" }, "ACPHashExeProductVendorRel", "customruletable1", 1));
            selectQuery.addSelectColumn(Column.getColumn("RepoToCustomRulesRel", "CUSTOM_RULE_ID", "ruleid"));
            selectQuery.addSelectColumn(Column.getColumn("RepoToCustomRulesRel", "CUSTOMER_ID", "customerid"));
            selectQuery.addSelectColumn(Column.getColumn("RepoToCustomRulesRel", "CREATED_ON", "createdon"));
            selectQuery.addSelectColumn(Column.getColumn("RepoToCustomRulesRel", "CREATED_BY", "createdby"));
            selectQuery.addSelectColumn(Column.getColumn("ExecutableMasterList", "FILE_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("ProductDetailsRepo", "PRODUCT_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("VendorRepo", "VENDOR_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("VendorRepo", "IS_VERIFIED"));
            selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ACPProductDetails", "PRODUCT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ACPExecutableDetails", "EXECUTABLE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID"));
            selectQuery.addSelectColumn(Column.getColumn("customruletable1", "CUSTOM_RULE_ID"));
            // Only REPO_TYPE 3 rules whose hash relation has no custom rule yet are read.
            selectQuery.setCriteria(new Criteria(Column.getColumn("RepoToCustomRulesRel", "REPO_TYPE"), Integer.valueOf(3), 0).and(new Criteria(Column.getColumn("customruletable1", "CUSTOM_RULE_ID"), null, 0)));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("ExecutableMasterList", "FILE_NAME"), true));
            // Grouping by every selected column folds repeated joined rows into one.
            final GroupByClause memberGroupBy = new GroupByClause(selectQuery.getSelectColumns());
            selectQuery.setGroupByClause(memberGroupBy);
            Row vendorRow = null;
            Row prodRow = null;
            Row prodvendorRow = null;
            Row exeRow = null;
            Row exeProdVendorRow = null;
            Row hashExeProdVendorRow = null;
            Row ruleRow = null;
            Boolean isVendorExists = false;
            Boolean isProdExists = false;
            Boolean isExeExists = false;
            Boolean isProdVendorExists = false;
            Boolean isExeProdVendorExists = false;
            Boolean isCustomExeRuleExists = false;
            Boolean isHashExeProdVendorExists = false;
            int index = 0;
            int start = 0;
            final int offset = 2500;
            // read in pages of offset rows until a page comes back short
            do {
                // index counts the rows of this page and decides in the loop condition whether
                // another page follows.
                index = 0;
                selectQuery.setRange(new Range(start, offset));
                connection = RelationalAPI.getInstance().getConnection();
                dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
                if (dataSet != null) {
                    while (dataSet.next()) {
                        isVendorExists = (dataSet.getValue("VENDOR_ID") != null);
                        isProdExists = (dataSet.getValue("PRODUCT_ID") != null);
                        isExeExists = (dataSet.getValue("EXECUTABLE_ID") != null);
                        isProdVendorExists = (dataSet.getValue("PRODUCT_VENDOR_ID") != null);
                        isExeProdVendorExists = (dataSet.getValue("EXE_PRODUCT_VENDOR_ID") != null);
                        // CUSTOM_RULE_ID here is the aliased table's column; the source rule's own
                        // id is selected as ruleid.
                        isCustomExeRuleExists = (dataSet.getValue("CUSTOM_RULE_ID") != null);
                        isHashExeProdVendorExists = (dataSet.getValue("HASH_EXE_PROD_VENDOR_ID") != null);
                        // The assignment inside the parentheses creates the row and sets its name
                        // in one statement, and the pending check may then swap in an existing row
                        // of the same name.
                        if (!isVendorExists) {
                            (vendorRow = new Row("ACPVendorDetails")).set("VENDOR_NAME", dataSet.getValue("VENDOR_NAME"));
                            final Criteria vendorRowCriteria = new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"), vendorRow.get("VENDOR_NAME"), 0, true);
                            if (dataObject.getRow("ACPVendorDetails", vendorRowCriteria) == null) {
                                dataObject.addRow(vendorRow);
                            }
                            else {
                                vendorRow = dataObject.getRow("ACPVendorDetails", vendorRowCriteria);
                            }
                        }
                        if (!isProdExists) {
                            (prodRow = new Row("ACPProductDetails")).set("PRODUCT_NAME", dataSet.getValue("PRODUCT_NAME"));
                            final Criteria prodRowCriteria = new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"), prodRow.get("PRODUCT_NAME"), 0, true);
                            if (dataObject.getRow("ACPProductDetails", prodRowCriteria) == null) {
                                dataObject.addRow(prodRow);
                            }
                            else {
                                prodRow = dataObject.getRow("ACPProductDetails", prodRowCriteria);
                            }
                        }
                        // Takes the product and vendor ids from the join when present, otherwise
                        // from the rows built or reused above.
                        if (!isProdVendorExists) {
                            (prodvendorRow = new Row("ACPProductVendorRel")).set("PRODUCT_ID", isProdExists ? dataSet.getValue("PRODUCT_ID") : prodRow.get("PRODUCT_ID"));
                            prodvendorRow.set("VENDOR_ID", isVendorExists ? dataSet.getValue("VENDOR_ID") : vendorRow.get("VENDOR_ID"));
                            Criteria prodVendorRowCriteria = new Criteria(Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), prodvendorRow.get("VENDOR_ID"), 0);
                            prodVendorRowCriteria = prodVendorRowCriteria.and(new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), prodvendorRow.get("PRODUCT_ID"), 0));
                            if (dataObject.getRow("ACPProductVendorRel", prodVendorRowCriteria) == null) {
                                dataObject.addRow(prodvendorRow);
                            }
                            else {
                                prodvendorRow = dataObject.getRow("ACPProductVendorRel", prodVendorRowCriteria);
                            }
                        }
                        // A new executable carries only FILE_NAME, and a pending executable with
                        // the same name is reused.
                        if (!isExeExists) {
                            (exeRow = new Row("ACPExecutableDetails")).set("FILE_NAME", dataSet.getValue("FILE_NAME"));
                            final Criteria exeRowCriteria = new Criteria(Column.getColumn("ACPExecutableDetails", "FILE_NAME"), exeRow.get("FILE_NAME"), 0, true);
                            if (dataObject.getRow("ACPExecutableDetails", exeRowCriteria) == null) {
                                dataObject.addRow(exeRow);
                            }
                            else {
                                exeRow = dataObject.getRow("ACPExecutableDetails", exeRowCriteria);
                            }
                        }
                        // Needs both the product-vendor id and the executable id, so it follows
                        // both of those blocks.
                        if (!isExeProdVendorExists) {
                            (exeProdVendorRow = new Row("ACPExeProductVendorRel")).set("PRODUCT_VENDOR_ID", isProdVendorExists ? dataSet.getValue("PRODUCT_VENDOR_ID") : prodvendorRow.get("PRODUCT_VENDOR_ID"));
                            exeProdVendorRow.set("EXECUTABLE_ID", isExeExists ? dataSet.getValue("EXECUTABLE_ID") : exeRow.get("EXECUTABLE_ID"));
                            Criteria exeProdVendorRowCriteria = new Criteria(Column.getColumn("ACPExeProductVendorRel", "PRODUCT_VENDOR_ID"), exeProdVendorRow.get("PRODUCT_VENDOR_ID"), 0);
                            exeProdVendorRowCriteria = exeProdVendorRowCriteria.and(new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID"), exeProdVendorRow.get("EXECUTABLE_ID"), 0));
                            if (dataObject.getRow("ACPExeProductVendorRel", exeProdVendorRowCriteria) == null) {
                                dataObject.addRow(exeProdVendorRow);
                            }
                            else {
                                exeProdVendorRow = dataObject.getRow("ACPExeProductVendorRel", exeProdVendorRowCriteria);
                            }
                        }
                        // The status is fixed to CERTIFIED_VENDOR, matching the query's vendor
                        // filter, and a pending relation with the same values is reused.
                        if (!isHashExeProdVendorExists) {
                            (hashExeProdVendorRow = new Row("ACPHashExeProductVendorRel")).set("EXE_PRODUCT_VENDOR_ID", isExeProdVendorExists ? dataSet.getValue("EXE_PRODUCT_VENDOR_ID") : exeProdVendorRow.get("EXE_PRODUCT_VENDOR_ID"));
                            hashExeProdVendorRow.set("FILE_HASH_ID", Long.parseLong(unknownApps.get("FILE_HASH_ID").toString()));
                            hashExeProdVendorRow.set("IS_VERIFIED", AppCtrlConstants.CERTIFIED_VENDOR);
                            hashExeProdVendorRow.set("LAST_UPDATED_TIME", currentTime);
                            hashExeProdVendorRow.set("CUSTOMER_ID", customerID);
                            Criteria hashExeProdVendorRowCriteria = new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), hashExeProdVendorRow.get("EXE_PRODUCT_VENDOR_ID"), 0);
                            hashExeProdVendorRowCriteria = hashExeProdVendorRowCriteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"), hashExeProdVendorRow.get("FILE_HASH_ID"), 0));
                            hashExeProdVendorRowCriteria = hashExeProdVendorRowCriteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), AppCtrlConstants.CERTIFIED_VENDOR, 0));
                            if (dataObject.getRow("ACPHashExeProductVendorRel", hashExeProdVendorRowCriteria) == null) {
                                dataObject.addRow(hashExeProdVendorRow);
                            }
                            else {
                                hashExeProdVendorRow = dataObject.getRow("ACPHashExeProductVendorRel", hashExeProdVendorRowCriteria);
                            }
                        }
                        // Adds a REPO_TYPE 13 rule that points at the hash relation, with
                        // customer, creator and creation time copied from the old rule, once per
                        // hash relation in the page.
                        if (!isCustomExeRuleExists && (isHashExeProdVendorExists || hashExeProdVendorRow != null)) {
                            ruleRow = new Row("RepoToCustomRulesRel");
                            ruleRow.set("CUSTOMER_ID", dataSet.getValue("customerid"));
                            ruleRow.set("REPO_TYPE", 13);
                            ruleRow.set("REPO_ID", isHashExeProdVendorExists ? dataSet.getValue("HASH_EXE_PROD_VENDOR_ID") : hashExeProdVendorRow.get("HASH_EXE_PROD_VENDOR_ID"));
                            ruleRow.set("CREATED_BY", dataSet.getValue("createdby"));
                            ruleRow.set("CREATED_ON", dataSet.getValue("createdon"));
                            final Criteria criteria = new Criteria(Column.getColumn("RepoToCustomRulesRel", "REPO_TYPE"), ruleRow.get("REPO_TYPE"), 0).and(new Criteria(Column.getColumn("RepoToCustomRulesRel", "REPO_ID"), ruleRow.get("REPO_ID"), 0));
                            if (dataObject.getRow("RepoToCustomRulesRel", criteria) == null) {
                                dataObject.addRow(ruleRow);
                            }
                        }
                        ++index;
                        vendorRow = null;
                        prodRow = null;
                        prodvendorRow = null;
                        exeRow = null;
                        exeProdVendorRow = null;
                        hashExeProdVendorRow = null;
                        ruleRow = null;
                    }
                    // All rows built in the page go in with one add, and a new DataObject is
                    // started.
                    if (index > 0 && !dataObject.isEmpty()) {
                        DataAccess.add(dataObject);
                        dataObject = DataAccess.constructDataObject();
                    }
                }
                start += offset;
                try {
                    if (dataSet != null) {
                        dataSet.close();
                    }
                    if (connection != null) {
                        connection.close();
                    }
                }
                catch (Exception ex2) {
                    appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: Exception while closing connection", ex2);
                }
            } while (index == offset);
            // isAlreadyExecuted only names the value 1 that is stored; the checks elsewhere test
            // for presence.
            final int isAlreadyExecuted = 1;
            AppCtrlParamUtil.updateAppCtrlParameter(key, String.valueOf(isAlreadyExecuted));
            appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: Custom ExeRules migration completed");
        }
        catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: Exception occurred while migrating Custom Exe Rules : ", ex);
        }
    }



	/**
	 * Populates ACP custom rule hash data: for hash-based custom rules that have no
	 * matching hash / exe-product-vendor rule yet, creates the missing rows in batches.
	 * Skipped when the given parameter key already exists.
	 */
	private void populateACPCustomRuleHashData(String key, HashMap unknownApps, Long customerID)
	{
		String methodName = "populateACPCustomRuleHashData";
		Connection conn = null;
		DataSet ds = null;
		try
		{
			if (AppCtrlParamUtil.getAppCtrlParameterFromDB(key) != null)
			{
				appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: Custom hash data populated key exists so skipping");
				return;
			}

			Long currentTime = System.currentTimeMillis();
			DataObject dobj = DataAccess.constructDataObject();

			// The REPO_ID of a hash rule is a FileHashRepo FILE_HASH_ID. The later joins are left
			// joins, so a missing ACP hash or relation gives nulls instead of dropping the rule.
			SelectQuery sQuery = new SelectQueryImpl(Table.getTable("RepoToCustomRulesRel"));
			sQuery.addJoin(new Join("RepoToCustomRulesRel", "FileHashRepo", new String[] { "REPO_ID" }, new String[] { "FILE_HASH_ID" }, Join.INNER_JOIN));
			// The ACP hash is matched by SHA256_HASH.
			Criteria hashCri = new Criteria(Column.getColumn("FileHashRepo", "SHA256_HASH"), Column.getColumn("ACPFileHashDetails", "SHA256_HASH"), QueryConstants.EQUAL, true);
			sQuery.addJoin(new Join("FileHashRepo", "ACPFileHashDetails", hashCri, Join.LEFT_JOIN));
			// Hash rules attach to the fallback EXE_PRODUCT_VENDOR_ID with UNCERTIFIED_VENDOR
			// status.
			Criteria hashExeProdVendorCri = new Criteria(Column.getColumn("ACPFileHashDetails", "FILE_HASH_ID"), Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"), QueryConstants.EQUAL);
			hashExeProdVendorCri = hashExeProdVendorCri.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), unknownApps.get("EXE_PRODUCT_VENDOR_ID"), QueryConstants.EQUAL));
			hashExeProdVendorCri = hashExeProdVendorCri.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), AppCtrlConstants.UNCERTIFIED_VENDOR, QueryConstants.EQUAL));
			sQuery.addJoin(new Join("ACPFileHashDetails", "ACPHashExeProductVendorRel", hashExeProdVendorCri, Join.LEFT_JOIN));
			// The aliased copy of RepoToCustomRulesRel finds any custom rule already pointing at
			// the hash relation.
			sQuery.addJoin(new Join("ACPHashExeProductVendorRel", "RepoToCustomRulesRel", new String[] { "HASH_EXE_PROD_VENDOR_ID" }, new String[] { "REPO_ID" }, "ACPHashExeProductVendorRel", "customruletable1", Join.LEFT_JOIN));

			sQuery.addSelectColumn(Column.getColumn("RepoToCustomRulesRel", "CUSTOM_RULE_ID", "ruleid"));
			sQuery.addSelectColumn(Column.getColumn("RepoToCustomRulesRel", "CUSTOMER_ID", "customerid"));
			sQuery.addSelectColumn(Column.getColumn("RepoToCustomRulesRel", "CREATED_ON", "createdon"));
			sQuery.addSelectColumn(Column.getColumn("RepoToCustomRulesRel", "CREATED_BY", "createdby"));
			sQuery.addSelectColumn(Column.getColumn("FileHashRepo", "FILE_NAME"));
			sQuery.addSelectColumn(Column.getColumn("FileHashRepo", "SHA256_HASH"));
			sQuery.addSelectColumn(Column.getColumn("ACPFileHashDetails", "FILE_HASH_ID"));
			sQuery.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID"));
			sQuery.addSelectColumn(Column.getColumn("customruletable1", "CUSTOM_RULE_ID"));

			// Only REPO_TYPE 4 rules whose hash relation has no custom rule yet are read.
			sQuery.setCriteria(new Criteria(Column.getColumn("RepoToCustomRulesRel", "REPO_TYPE"), Integer.valueOf(4), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("customruletable1", "CUSTOM_RULE_ID"), null, QueryConstants.EQUAL)));
			sQuery.setGroupByClause(new GroupByClause(sQuery.getSelectColumns()));
			sQuery.addSortColumn(new SortColumn(Column.getColumn("FileHashRepo", "FILE_NAME"), true));

			// prop counts the rows of a page, and startIndex and range set the Range window of
			// 2500.
			int prop = 0;
			int startIndex = 0;
			int range = 2500;
			Row fileHashrow = null;
			Row hashExeProdVendorRow = null;
			Row customRuleRow = null;

			Boolean isHashIdPresent = false;
			Boolean isCustomHashRuleIdPresent = false;
			Boolean isHashExeProdVendorIdPresent = false;

			do
			{
				prop = 0;
				sQuery.setRange(new Range(startIndex, range));

				conn = RelationalAPI.getInstance().getConnection();
				ds = RelationalAPI.getInstance().executeQuery(sQuery, conn);

				if (ds != null)
				{
					while (ds.next())
					{
						isHashIdPresent = ds.getValue("FILE_HASH_ID") != null;
						isCustomHashRuleIdPresent = ds.getValue("CUSTOM_RULE_ID") != null;
						isHashExeProdVendorIdPresent = ds.getValue("HASH_EXE_PROD_VENDOR_ID") != null;

						// A new hash row carries the file name, the SHA256 value and the customer
						// id. The pending check compares both FILE_NAME and SHA256_HASH.
						if (!isHashIdPresent)
						{
							fileHashrow = new Row("ACPFileHashDetails");
							fileHashrow.set("FILE_NAME", ds.getValue("FILE_NAME"));
							fileHashrow.set("SHA256_HASH", ds.getValue("SHA256_HASH"));
							fileHashrow.set("CUSTOMER_ID", customerID);

							Criteria fileHashCriteria = new Criteria(Column.getColumn("ACPFileHashDetails", "FILE_NAME"), fileHashrow.get("FILE_NAME"), QueryConstants.EQUAL, true);
							fileHashCriteria = fileHashCriteria.and(new Criteria(Column.getColumn("ACPFileHashDetails", "SHA256_HASH"), fileHashrow.get("SHA256_HASH"), QueryConstants.EQUAL, true));

							if (dobj.getRow("ACPFileHashDetails", fileHashCriteria) == null)
							{
								dobj.addRow(fileHashrow);
							}
							else
							{
								fileHashrow = dobj.getRow("ACPFileHashDetails", fileHashCriteria);
							}
						}

						// The relation ties the hash, from the join or the row above, to the
						// fallback EXE_PRODUCT_VENDOR_ID as uncertified, and a pending equal
						// relation is reused.
						if (!isHashExeProdVendorIdPresent)
						{
							hashExeProdVendorRow = new Row("ACPHashExeProductVendorRel");
							hashExeProdVendorRow.set("FILE_HASH_ID", isHashIdPresent ? ds.getValue("FILE_HASH_ID") : fileHashrow.get("FILE_HASH_ID"));
							hashExeProdVendorRow.set("EXE_PRODUCT_VENDOR_ID", Long.parseLong(unknownApps.get("EXE_PRODUCT_VENDOR_ID").toString()));
							hashExeProdVendorRow.set("IS_VERIFIED", AppCtrlConstants.UNCERTIFIED_VENDOR);
							hashExeProdVendorRow.set("LAST_UPDATED_TIME", currentTime);
							hashExeProdVendorRow.set("CUSTOMER_ID", customerID);

							Criteria hashVendorRelCriteria = new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"), hashExeProdVendorRow.get("FILE_HASH_ID"), QueryConstants.EQUAL);
							hashVendorRelCriteria = hashVendorRelCriteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), hashExeProdVendorRow.get("EXE_PRODUCT_VENDOR_ID"), QueryConstants.EQUAL));
							hashVendorRelCriteria = hashVendorRelCriteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), hashExeProdVendorRow.get("IS_VERIFIED"), QueryConstants.EQUAL));

							if (dobj.getRow("ACPHashExeProductVendorRel", hashVendorRelCriteria) == null)
							{
								dobj.addRow(hashExeProdVendorRow);
							}
							else
							{
								hashExeProdVendorRow = dobj.getRow("ACPHashExeProductVendorRel", hashVendorRelCriteria);
							}
						}

						// Adds a REPO_TYPE 14 rule that points at the hash relation, copying
						// customer, creator and creation time from the old rule, once per hash
						// relation in the page.
						if (!isCustomHashRuleIdPresent && (isHashExeProdVendorIdPresent || hashExeProdVendorRow != null))
						{
							customRuleRow = new Row("RepoToCustomRulesRel");
							customRuleRow.set("CUSTOMER_ID", ds.getValue("customerid"));
							customRuleRow.set("REPO_TYPE", 14);
							customRuleRow.set("REPO_ID", isHashExeProdVendorIdPresent ? ds.getValue("HASH_EXE_PROD_VENDOR_ID") : hashExeProdVendorRow.get("HASH_EXE_PROD_VENDOR_ID"));
							customRuleRow.set("CREATED_BY", ds.getValue("createdby"));
							customRuleRow.set("CREATED_ON", ds.getValue("createdon"));
							Criteria customRuleCriteria = (new Criteria(Column.getColumn("RepoToCustomRulesRel", "REPO_TYPE"), customRuleRow.get("REPO_TYPE"), QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("RepoToCustomRulesRel", "REPO_ID"), customRuleRow.get("REPO_ID"), QueryConstants.EQUAL));
							if (dobj.getRow("RepoToCustomRulesRel", customRuleCriteria) == null)
							{
								dobj.addRow(customRuleRow);
							}
						}
						prop++;
					}
				}

				// This add sits outside the null check on ds; with no data set prop is 0, so
				// nothing is added and the loop ends.
				if (prop > 0 && !dobj.isEmpty())
				{
					DataAccess.add(dobj);
					dobj = DataAccess.constructDataObject();
				}

				// Example: after the page at 0, the next read starts at 2500.
				startIndex += range;

				try
				{
					if (ds != null)
					{
						ds.close();
					}
					if (conn != null)
					{
						conn.close();
					}
				}
				catch (Exception e)
				{
					appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: Exception while closing connection", e);
				}
			}
			while (prop == range);

			// Stored after the last page; an exception leaves it unset and the step reruns next
			// pass.
			AppCtrlParamUtil.updateAppCtrlParameter(key, String.valueOf(1));
			appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: Custom hash data population completed");
		}
		catch (Exception ex)
		{
			appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: Exception occurred while populating custom hash data: ", ex);
		}
		finally
		{
			new AppCtrlDBUtil().safelyClosingConnection(ds, conn, methodName);
		}
	}

	/**
	 * Update migration completed key
	 */
	private static void updateMigrationCompletedKey()
	{
		try
		{
			// Changes the existing AppCtrlParams row named isAppCtrlMigrationCompleted to 1. An
			// update query changes only rows that already exist, so nothing is set if that
			// parameter row is absent.
			UpdateQuery uQuery = new UpdateQueryImpl("AppCtrlParams");

			Criteria criteria = new Criteria(Column.getColumn("AppCtrlParams", "PARAM_NAME"), "isAppCtrlMigrationCompleted", QueryConstants.EQUAL);
			uQuery.setCriteria(criteria);
			uQuery.setUpdateColumn("PARAM_VALUE", 1);

			DataAccess.update(uQuery);
			appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: Migration completed key added");

		}
		catch (Exception e)
		{
			// A failure here is only logged. executeTask still regenerates the global settings,
			// and the migration keys have already been removed.
			appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: Exception occurred while adding migration completed key: ", e);
		}
	}

	/**
	 * Deletes invalid executables from ExecutableMasterList in chunks of 5000, then removes
	 * application rules of APP_RULE_TYPE 3 that no longer have any ExecutableRuleList entry.
	 * executeTask calls it only when invalidExeCleanUp is "true", and the method deletes that
	 * parameter on success so the cleanup happens once. On an exception it logs at INFO and the
	 * parameter stays for the next run.
	 */
	public void removeInvalidexe()
	{
		try
		{
			appCtrlLogger.log(Level.INFO, "removeInvalidexe invoked ");
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ExecutableMasterList"));
			// The left joins to the rule list and to the custom rules let the criteria find
			// executables that have neither. Custom rules are matched with REPO_ID equal to
			// EXECUTABLE_ID, whatever their REPO_TYPE.
			selectQuery.addJoin(new Join("ExecutableMasterList", "ExecutableRuleList", new String[] { "EXECUTABLE_ID" }, new String[] { "EXECUTABLE_ID" }, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("ExecutableMasterList", "RepoToCustomRulesRel", new String[] { "EXECUTABLE_ID" }, new String[] { "REPO_ID" }, Join.LEFT_JOIN));
			// An executable matches when its file name is empty and it has no executable rule, or
			// its file name is null, or it has no FILE_HASH_ID and no custom rule refers to its
			// id.
			Criteria executableCris = new Criteria(Column.getColumn("ExecutableMasterList", "FILE_NAME"), "", QueryConstants.EQUAL);
			executableCris = executableCris.and(new Criteria(Column.getColumn("ExecutableRuleList", "EXECUTABLE_ID"), null, QueryConstants.EQUAL));
			executableCris = executableCris.or(new Criteria(Column.getColumn("ExecutableMasterList", "FILE_NAME"), null, QueryConstants.EQUAL));
			Criteria hashRuleCris = new Criteria(Column.getColumn("ExecutableMasterList", "FILE_HASH_ID"), null, QueryConstants.EQUAL);
			hashRuleCris = hashRuleCris.and(new Criteria(Column.getColumn("RepoToCustomRulesRel", "CUSTOM_RULE_ID"), null, QueryConstants.EQUAL));
			executableCris = executableCris.or(hashRuleCris);
			selectQuery.setCriteria(executableCris);
			// The count is taken on a clone, before the select column, range and sort are added to
			// selectQuery.
			int count = DBUtil.getRecordCount((SelectQuery) selectQuery.clone(), "ExecutableMasterList", "EXECUTABLE_ID");
			selectQuery.addSelectColumn(Column.getColumn("ExecutableMasterList", "EXECUTABLE_ID"));
			// Each pass reads only the first 5000 matching ids in EXECUTABLE_ID order.
			selectQuery.setRange(new Range(0, 5000));
			selectQuery.addSortColumn(new SortColumn("ExecutableMasterList", "EXECUTABLE_ID", true));
			appCtrlLogger.log(Level.INFO, "removeInvalidexe :: Total count to cleanUp :: {0}", new Object[] { count });
			// count becomes the number of whole 5000-row chunks, and the loop runs count + 1
			// passes. Example: 12,345 matches give 2, so three passes delete up to 15,000 rows.
			// Zero matches still give one pass, which deletes nothing.
			count /= 5000;
			// Each pass deletes the first 5000 matching rows; deleted rows drop out of the next pass
			DerivedTable table = null;
			for (int i = 0; i <= count; i++)
			{
				// A new DerivedTable wraps the same select on each pass, and the delete joins
				// ExecutableMasterList to it on EXECUTABLE_ID, so only the ids in that 5000-row
				// window are removed.
				table = new DerivedTable("derivedTable", selectQuery);
				DeleteQuery deleteQuery = new DeleteQueryImpl("ExecutableMasterList");
				deleteQuery.addJoin(new Join(Table.getTable("ExecutableMasterList"), table, new String[] { "EXECUTABLE_ID" }, new String[] { "EXECUTABLE_ID" }, Join.INNER_JOIN));
				DataAccess.delete(deleteQuery);
			}

			Criteria appRuleRuleidCri;
			// Once the executables are gone, rules of APP_RULE_TYPE 3 whose left join to
			// ExecutableRuleList finds no row are deleted from MasterApplicationRules.
			DeleteQuery deleteQuery = new DeleteQueryImpl("MasterApplicationRules");
			deleteQuery.addJoin(new Join("MasterApplicationRules", "ExecutableRuleList", new String[] { "APP_RULE_ID" }, new String[] { "APP_RULE_ID" }, Join.LEFT_JOIN));
			appRuleRuleidCri = new Criteria(Column.getColumn("MasterApplicationRules", "APP_RULE_TYPE"), Integer.valueOf(3), QueryConstants.EQUAL);
			appRuleRuleidCri = appRuleRuleidCri.and(new Criteria(Column.getColumn("ExecutableRuleList", "EXECUTABLE_ID"), null, QueryConstants.EQUAL));
			deleteQuery.setCriteria(appRuleRuleidCri);
			DataAccess.delete(deleteQuery);
			// Deleted last, so the parameter is removed only when both deletes have completed.
			AppCtrlParamUtil.deleteAppCtrlParameter("invalidExeCleanUp");
			appCtrlLogger.log(Level.INFO, "removeInvalidexe Executed successfully ");
		}
		catch (Exception e)
		{
			// The exception is logged at INFO and the invalidExeCleanUp parameter stays, so
			// executeTask runs the cleanup again next time.
			appCtrlLogger.log(Level.INFO, "Exception during removeInvalidexe", e);
		}
	}
}
