package com.me.smp.applicationcontrol.onpremise;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.util.AppCtrlDBUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlParamUtil;

import java.sql.Connection;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppCtrlDataMigration implements SchedulerExecutionInterface
{
	
	private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");

	// Fills the hash-rule repository tables from deployed hash rules, in batches,
	// skipping the work when the given key shows it has already been done.
	private void populateAcpHashRepoRules(String keyName, HashMap unknownApps, Long customerID)
	{
		String sourceMethod = "populateAcpHashRepoRules";
		Connection connection =   null;
		DataSet dataSet = null;
		try
		{
			// Any stored value for the key counts as finished. The value itself is never checked.
			if(AppCtrlParamUtil.getAppCtrlParameterFromDB(keyName) != null)
			{
				appCtrlLogger.log(Level.SEVERE,"ACPDataMigration: hashRules data populated key exists so skipping");
				return;
			}
			Long currentTime = System.currentTimeMillis();
			DataObject dataObject = DataAccess.constructDataObject();
			
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FileHashRules"));
			
			selectQuery.addJoin(new Join("FileHashRules","MasterApplicationRules",new String[]{"APP_RULE_ID"},
					new String[]{"APP_RULE_ID"},2));

			selectQuery.addJoin(new Join("FileHashRules","FileHashRepo",new String[]{"FILE_HASH_ID"},
					new String[]{"FILE_HASH_ID"},2));

			Criteria hashCrit1 = new Criteria(Column.getColumn("FileHashRepo", "SHA256_HASH"), Column.getColumn("ACPFileHashDetails", "SHA256_HASH"), 0, true);
			selectQuery.addJoin(new Join("FileHashRepo", "ACPFileHashDetails",hashCrit1, 1));

			selectQuery.addJoin(new Join("FileHashRules","ACPFileHashRules",new String[]{"APP_RULE_ID"},
					new String[]{"APP_RULE_ID"},1));
			// The relation join matches only the unknown-apps vendor with the uncertified flag.
			// Relations to other vendors therefore count as missing and get a new row.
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
			// Grouping on every selected column collapses the duplicate rows the left joins can
			// produce, so each combination is handled once.
			selectQuery.setGroupByClause(new GroupByClause(selectQuery.getSelectColumns()));
			// Sorting by file name keeps the row order fixed, which the Range paging over startIdx
			// depends on.
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("FileHashRepo", "FILE_NAME"), true));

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
				// Every batch opens its own connection and closes it at the end of the pass. The
				// finally block closes whatever is still open if an exception ends the loop.
				connection = RelationalAPI.getInstance().getConnection();
				dataSet =  RelationalAPI.getInstance().executeQuery(selectQuery, connection);
				if (dataSet != null) {
					while (dataSet.next())
					{
						 isHashExists = dataSet.getValue("FILE_HASH_ID") != null;
						 isHashRuleExists = dataSet.getValue("NEW_RULE_ID") != null;
						 isHashExeProdVendorExists = dataSet.getValue("HASH_EXE_PROD_VENDOR_ID") != null;
						if(!isHashExists)
						{
							hashTableRow = new Row("ACPFileHashDetails");
							hashTableRow.set("FILE_NAME", dataSet.getValue("FILE_NAME"));
							hashTableRow.set("SHA256_HASH", dataSet.getValue("SHA256_HASH"));
							hashTableRow.set("CUSTOMER_ID", customerID);

							Criteria hashRowCrit = new Criteria(Column.getColumn("ACPFileHashDetails", "FILE_NAME"), hashTableRow.get("FILE_NAME"), 0,true);
							hashRowCrit = hashRowCrit.and(new Criteria(Column.getColumn("ACPFileHashDetails", "SHA256_HASH"), hashTableRow.get("SHA256_HASH"), 0,true));

							// This stops the same file name and hash pair from being added twice
							// within one batch. When the pair is already pending, the existing row
							// is reused, so the rules below link to that row.
							if (dataObject.getRow("ACPFileHashDetails",hashRowCrit) == null) {
								dataObject.addRow(hashTableRow);
							} else {
								hashTableRow = dataObject.getRow("ACPFileHashDetails",hashRowCrit);
							}
						}

						// A rule row is added only when a hash id is available, either from the
						// query or from a pending ACPFileHashDetails row.
						if(!isHashRuleExists && (isHashExists || hashTableRow != null)) {
							ruleRow = new Row("ACPFileHashRules");
							ruleRow.set("APP_RULE_ID", dataSet.getValue("APP_RULE_ID"));
							// When the hash is new, the id comes from the pending row, so the rule
							// points at the row stored in the same commit.
							ruleRow.set("FILE_HASH_ID",(isHashExists) ? dataSet.getValue("FILE_HASH_ID") : hashTableRow.get("FILE_HASH_ID") );
							if (dataObject.findRow(ruleRow) == null) {
								dataObject.addRow(ruleRow);
							}
						}

						if(!isHashExeProdVendorExists)
						{
							hashExeProductVendorRow = new Row("ACPHashExeProductVendorRel");
							hashExeProductVendorRow.set("FILE_HASH_ID",(isHashExists) ? dataSet.getValue("FILE_HASH_ID") : hashTableRow.get("FILE_HASH_ID"));
							// toString before parsing accepts the vendor id whether the map holds
							// it as a number or as text.
							hashExeProductVendorRow.set("EXE_PRODUCT_VENDOR_ID", Long.parseLong(unknownApps.get("EXE_PRODUCT_VENDOR_ID").toString()));
							hashExeProductVendorRow.set("IS_VERIFIED", AppCtrlConstants.UNCERTIFIED_VENDOR);
							hashExeProductVendorRow.set("LAST_UPDATED_TIME", currentTime);
							hashExeProductVendorRow.set("CUSTOMER_ID", customerID);

							Criteria hashRelRowCrit = new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"), hashExeProductVendorRow.get("FILE_HASH_ID"), 0);
							hashRelRowCrit = hashRelRowCrit.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), hashExeProductVendorRow.get("EXE_PRODUCT_VENDOR_ID"), 0));
							// This uses the same three keys as the join, so at most one pending
							// relation is added per hash within a batch.
							hashRelRowCrit = hashRelRowCrit.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), hashExeProductVendorRow.get("IS_VERIFIED"), 0));

							if (dataObject.getRow("ACPHashExeProductVendorRel",hashRelRowCrit) == null) {
								dataObject.addRow(hashExeProductVendorRow);
							}

						}
						currentCountItr++;
					}
				}

				// Each non-empty batch is committed on its own. A fresh DataObject is then used,
				// so the duplicate lookups below only see rows pending from the current batch.
				if(currentCountItr > 0 && !dataObject.isEmpty()){
					DataAccess.add(dataObject);
					dataObject = DataAccess.constructDataObject();
				}
				startIdx += batchsize;
				// A failure while closing is only logged, so paging goes on with the next batch.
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

			// The done key is written only after every batch has been stored. An exception skips
			// this line, so the next run starts the migration again.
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
}
