package com.me.smp.applicationcontrol.onpremise;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.DBUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.util.AppCtrlDBUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlParamUtil;

import java.sql.Connection;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Scheduler-run migration job for application control data; both data-moving methods log and
 * swallow every exception, so a failure never reaches the caller.
 */
public class AppCtrlDataMigration implements SchedulerExecutionInterface
{

	private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");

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

			// One timestamp is shared by every relation row created in this run.
			Long currentTime = System.currentTimeMillis();
			DataObject dobj = DataAccess.constructDataObject();

			SelectQuery sQuery = new SelectQueryImpl(Table.getTable("RepoToCustomRulesRel"));
			sQuery.addJoin(new Join("RepoToCustomRulesRel", "FileHashRepo", new String[] { "REPO_ID" }, new String[] { "FILE_HASH_ID" }, Join.INNER_JOIN));
			Criteria hashCri = new Criteria(Column.getColumn("FileHashRepo", "SHA256_HASH"), Column.getColumn("ACPFileHashDetails", "SHA256_HASH"), QueryConstants.EQUAL, true);
			sQuery.addJoin(new Join("FileHashRepo", "ACPFileHashDetails", hashCri, Join.LEFT_JOIN));
			Criteria hashExeProdVendorCri = new Criteria(Column.getColumn("ACPFileHashDetails", "FILE_HASH_ID"), Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"), QueryConstants.EQUAL);
			hashExeProdVendorCri = hashExeProdVendorCri.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), unknownApps.get("EXE_PRODUCT_VENDOR_ID"), QueryConstants.EQUAL));
			hashExeProdVendorCri = hashExeProdVendorCri.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), AppCtrlConstants.UNCERTIFIED_VENDOR, QueryConstants.EQUAL));
			sQuery.addJoin(new Join("ACPFileHashDetails", "ACPHashExeProductVendorRel", hashExeProdVendorCri, Join.LEFT_JOIN));
			// Second join to RepoToCustomRulesRel under the alias customruletable1, so the outer
			// rule table and the converted rule stay apart; a null CUSTOM_RULE_ID on the alias
			// means no rule points at the hash/vendor row yet.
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

			// Only REPO_TYPE 4 rules that still lack the converted rule are read. Each page's rows
			// are written before the next page is queried, so later queries see earlier inserts.
			sQuery.setCriteria(new Criteria(Column.getColumn("RepoToCustomRulesRel", "REPO_TYPE"), Integer.valueOf(4), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("customruletable1", "CUSTOM_RULE_ID"), null, QueryConstants.EQUAL)));
			// Grouping on every selected column removes duplicate rows produced by the left joins.
			sQuery.setGroupByClause(new GroupByClause(sQuery.getSelectColumns()));
			sQuery.addSortColumn(new SortColumn(Column.getColumn("FileHashRepo", "FILE_NAME"), true));

			int prop = 0;
			int startIndex = 0;
			int range = 2500;
			Row fileHashrow = null;
			Row hashExeProdVendorRow = null;
			Row customRuleRow = null;

			Boolean isHashIdPresent = false;
			Boolean isCustomHashRuleIdPresent = false;
			Boolean isHashExeProdVendorIdPresent = false;

			// Pages through the result 2500 rows at a time. The loop stops at the first page
			// returning fewer rows than the range, e.g. 6200 rows run as pages of 2500, 2500 and
			// 1200. A total that is an exact multiple, such as 5000, costs one extra empty pass.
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

						// The DataObject is checked by name and hash first, so two rules sharing a
						// file within one batch reuse a single pending row instead of adding a
						// duplicate.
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

						if (!isHashExeProdVendorIdPresent)
						{
							hashExeProdVendorRow = new Row("ACPHashExeProductVendorRel");
							// When the hash row is new, its FILE_HASH_ID comes from the pending
							// row in the DataObject rather than from the query result.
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

						// A rule row is only built when a hash/vendor row exists, either from the
						// query or created above in this iteration.
						if (!isCustomHashRuleIdPresent && (isHashExeProdVendorIdPresent || hashExeProdVendorRow != null))
						{
							customRuleRow = new Row("RepoToCustomRulesRel");
							customRuleRow.set("CUSTOMER_ID", ds.getValue("customerid"));
							// Converted rules are stored as REPO_TYPE 14, keyed by the hash/vendor
							// relation ID; REPO_TYPE plus REPO_ID is used to avoid adding the same
							// rule twice per batch.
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

				// A fresh DataObject is started after each write so the next batch holds only its
				// own rows.
				if (prop > 0 && !dobj.isEmpty())
				{
					DataAccess.add(dobj);
					dobj = DataAccess.constructDataObject();
				}

				startIndex += range;

				// The connection is closed per page because a new one is opened on each loop pass.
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

			// The key is only set after all pages succeed. An exception skips it, so the whole
			// population runs again on the next call.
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
			UpdateQuery uQuery = new UpdateQueryImpl("AppCtrlParams");

			Criteria criteria = new Criteria(Column.getColumn("AppCtrlParams", "PARAM_NAME"), "isAppCtrlMigrationCompleted", QueryConstants.EQUAL);
			uQuery.setCriteria(criteria);
			uQuery.setUpdateColumn("PARAM_VALUE", 1);

			DataAccess.update(uQuery);
			appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: Migration completed key added");

		}
		catch (Exception e)
		{
			appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: Exception occurred while adding migration completed key: ", e);
		}
	}

	/**
	 * Deletes executables with an empty name and no rule reference, or a null name, or no hash and
	 * no custom rule. It then deletes type 3 application rules left with no executable, and
	 * finally removes the invalidExeCleanUp parameter.
	 */
	public void removeInvalidexe()
	{
		try
		{
			appCtrlLogger.log(Level.INFO, "removeInvalidexe invoked ");
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ExecutableMasterList"));
			selectQuery.addJoin(new Join("ExecutableMasterList", "ExecutableRuleList", new String[] { "EXECUTABLE_ID" }, new String[] { "EXECUTABLE_ID" }, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("ExecutableMasterList", "RepoToCustomRulesRel", new String[] { "EXECUTABLE_ID" }, new String[] { "REPO_ID" }, Join.LEFT_JOIN));
			Criteria executableCris = new Criteria(Column.getColumn("ExecutableMasterList", "FILE_NAME"), "", QueryConstants.EQUAL);
			executableCris = executableCris.and(new Criteria(Column.getColumn("ExecutableRuleList", "EXECUTABLE_ID"), null, QueryConstants.EQUAL));
			executableCris = executableCris.or(new Criteria(Column.getColumn("ExecutableMasterList", "FILE_NAME"), null, QueryConstants.EQUAL));
			Criteria hashRuleCris = new Criteria(Column.getColumn("ExecutableMasterList", "FILE_HASH_ID"), null, QueryConstants.EQUAL);
			hashRuleCris = hashRuleCris.and(new Criteria(Column.getColumn("RepoToCustomRulesRel", "CUSTOM_RULE_ID"), null, QueryConstants.EQUAL));
			executableCris = executableCris.or(hashRuleCris);
			selectQuery.setCriteria(executableCris);
			// The count is taken on a clone before select columns, range and sort are added, so
			// those settings do not alter the counted query.
			int count = DBUtil.getRecordCount((SelectQuery) selectQuery.clone(), "ExecutableMasterList", "EXECUTABLE_ID");
			selectQuery.addSelectColumn(Column.getColumn("ExecutableMasterList", "EXECUTABLE_ID"));
			selectQuery.setRange(new Range(0, 5000));
			selectQuery.addSortColumn(new SortColumn("ExecutableMasterList", "EXECUTABLE_ID", true));
			appCtrlLogger.log(Level.INFO, "removeInvalidexe :: Total count to cleanUp :: {0}", new Object[] { count });
			// Converted to a batch count. The loop runs count/5000 + 1 times, e.g. 12000 rows give
			// 3 deletes of up to 5000 each; 0 rows still run one delete.
			count /= 5000;
			// Each pass deletes the first 5000 matching rows; deleted rows drop out of the next pass
			DerivedTable table = null;
			for (int i = 0; i <= count; i++)
			{
				table = new DerivedTable("derivedTable", selectQuery);
				DeleteQuery deleteQuery = new DeleteQueryImpl("ExecutableMasterList");
				deleteQuery.addJoin(new Join(Table.getTable("ExecutableMasterList"), table, new String[] { "EXECUTABLE_ID" }, new String[] { "EXECUTABLE_ID" }, Join.INNER_JOIN));
				DataAccess.delete(deleteQuery);
			}

			// Runs after the executable delete so rules orphaned by it are included.
			Criteria appRuleRuleidCri;
			DeleteQuery deleteQuery = new DeleteQueryImpl("MasterApplicationRules");
			deleteQuery.addJoin(new Join("MasterApplicationRules", "ExecutableRuleList", new String[] { "APP_RULE_ID" }, new String[] { "APP_RULE_ID" }, Join.LEFT_JOIN));
			appRuleRuleidCri = new Criteria(Column.getColumn("MasterApplicationRules", "APP_RULE_TYPE"), Integer.valueOf(3), QueryConstants.EQUAL);
			appRuleRuleidCri = appRuleRuleidCri.and(new Criteria(Column.getColumn("ExecutableRuleList", "EXECUTABLE_ID"), null, QueryConstants.EQUAL));
			deleteQuery.setCriteria(appRuleRuleidCri);
			DataAccess.delete(deleteQuery);
			AppCtrlParamUtil.deleteAppCtrlParameter("invalidExeCleanUp");
			appCtrlLogger.log(Level.INFO, "removeInvalidexe Executed successfully ");
		}
		catch (Exception e)
		{
			// The parameter is not deleted on failure, since deleteAppCtrlParameter is only
			// reached when everything before it succeeds.
			appCtrlLogger.log(Level.INFO, "Exception during removeInvalidexe", e);
		}
	}
}
