package com.me.smp.applicationcontrol.onpremise;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Scheduler task that copies custom-rule rows of repo type 2 into ACP product, vendor and hash
 * tables, then re-links each rule under repo type 12.
 */
public class AppCtrlDataMigration implements SchedulerExecutionInterface {

	private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");


	/**
	 * Runs once per key: a stored parameter for key stops a rerun, and it is written only after
	 * every page of both queries succeeds. Any exception leaves the key unset, so the next run
	 * repeats the whole migration.
	 */
	private void populateACPCustomRuleProductData(String key, HashMap unknownApps, Long customerID) {
		String sourceMethod = "populateAcpProductRepoRules";

		Connection connection = null;
		DataSet dataSet = null;
		List<SelectQuery> queries = new ArrayList<>();
		try {
			// Any stored value counts as done, not just "1".
			Boolean hasRule = AppCtrlParamUtil.getAppCtrlParameterFromDB(key) == null ? false : true;
			if (hasRule) {
				appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: productRules data populated key exists so skipping");
				return;
			}

			// One timestamp is taken for the whole run, so every hash row inserted here shares the
			// same LAST_UPDATED_TIME.
			Long currentTime = System.currentTimeMillis();
			DataObject dataObject = DataAccess.constructDataObject();

			//from productdetailsrepo based on verified or not
			SelectQuery query11 = new SelectQueryImpl(Table.getTable("RepoToCustomRulesRel"));
			query11.addJoin(new Join("RepoToCustomRulesRel", "ProductDetailsRepo",
				new String[]{"REPO_ID"}, new String[]{"PRODUCT_DETAILS_ID"}, Join.INNER_JOIN));

			Criteria vendorRepocrtt = new Criteria(Column.getColumn("ProductDetailsRepo", "VENDOR_ID"),
					Column.getColumn("VendorRepo", "VENDOR_ID"), QueryConstants.EQUAL);
			query11.addJoin(new Join("ProductDetailsRepo", "VendorRepo", vendorRepocrtt, Join.INNER_JOIN));

			Criteria productacptt = new Criteria(Column.getColumn("ProductDetailsRepo", "PRODUCT_NAME"),
					Column.getColumn("ACPProductDetails", "PRODUCT_NAME"), QueryConstants.EQUAL, true);
			// Joins of type 1 keep repo rows with no ACP match. A null ACP id in the result is
			// what later tells the loop to create that row.
			query11.addJoin(new Join("ProductDetailsRepo", "ACPProductDetails", productacptt, 1));

			Criteria vendoracptt = new Criteria(Column.getColumn("VendorRepo", "VENDOR_NAME"),
					Column.getColumn("ACPVendorDetails", "VENDOR_NAME"), QueryConstants.EQUAL, true);
			query11.addJoin(new Join("VendorRepo", "ACPVendorDetails", vendoracptt, 1));

			Criteria prodVendorExistcrt = new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_ID"),
					Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_ID"),
							Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), QueryConstants.EQUAL));
			query11.addJoin(new Join("ACPProductDetails", "ACPProductVendorRel", prodVendorExistcrt, 1));

			Criteria exeProductVendorRelcrt1 = new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"),
					Column.getColumn("ACPExeProductVendorRel", "PRODUCT_VENDOR_ID"), QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID"),
							unknownApps.get("EXECUTABLE_ID"), QueryConstants.EQUAL));
			query11.addJoin(new Join("ACPProductVendorRel", "ACPExeProductVendorRel", exeProductVendorRelcrt1, 1));

			Criteria hashCriteria1 = new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"),
					Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"),
							unknownApps.get("FILE_HASH_ID"), QueryConstants.EQUAL))
					.and(new Criteria(Column.getColumn("VendorRepo", "IS_VERIFIED"),
							Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), QueryConstants.EQUAL));
			query11.addJoin(new Join("ACPExeProductVendorRel", "ACPHashExeProductVendorRel", hashCriteria1, 1));

			// The second join on RepoToCustomRulesRel uses the alias customruletable1. It looks
			// for a rule already linked to the hash row, and the null check at 107 keeps only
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
			// Filtering on repo type 2 together with the alias being null makes reruns skip rules
			// that already have a type-12 link.
			query11.setCriteria((new Criteria(Column.getColumn("RepoToCustomRulesRel", "REPO_TYPE"), Integer.valueOf(2), QueryConstants.EQUAL))
					.and(new Criteria(Column.getColumn("customruletable1", "CUSTOM_RULE_ID"),
							null, QueryConstants.EQUAL)));
			query11.addSortColumn(new SortColumn(Column.getColumn("ProductDetailsRepo", "PRODUCT_NAME"), true));

			// Grouping by every selected column collapses duplicate join rows into distinct
			// combinations.
			GroupByClause groupByClause11 = new GroupByClause(query11.getSelectColumns());
			query11.setGroupByClause(groupByClause11);
			queries.add(query11);

			//custom products that have no vendor in productdetailsrepo
			SelectQuery query22 = new SelectQueryImpl(Table.getTable("RepoToCustomRulesRel"));
			// This second query covers repo products with no VENDOR_ID (see 163). The ACP vendor
			// is matched on the VENDOR_ID passed in unknownApps instead of by vendor name.
			query22.addJoin(new Join("RepoToCustomRulesRel", "ProductDetailsRepo",
				new String[]{"REPO_ID"}, new String[]{"PRODUCT_DETAILS_ID"}, Join.INNER_JOIN));

			Criteria productacptt1 = new Criteria(Column.getColumn("ProductDetailsRepo", "PRODUCT_NAME"), Column.getColumn("ACPProductDetails", "PRODUCT_NAME"),
					QueryConstants.EQUAL, true);
			query22.addJoin(new Join("ProductDetailsRepo", "ACPProductDetails", productacptt1, 1));

			Criteria vendoracptt1 = new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_ID"), unknownApps.get("VENDOR_ID"),
					QueryConstants.EQUAL, true);
			// VendorRepo is not joined here, so IS_VERIFIED is never selected. Rows from this
			// query fall back to UNCERTIFIED_VENDOR at 193.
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

			query22.setCriteria((new Criteria(Column.getColumn("ProductDetailsRepo", "VENDOR_ID"), null, QueryConstants.EQUAL))
					.and(new Criteria(Column.getColumn("RepoToCustomRulesRel", "REPO_TYPE"), Integer.valueOf(2), QueryConstants.EQUAL))
					.and(new Criteria(Column.getColumn("customruletable1", "CUSTOM_RULE_ID"),
							null, QueryConstants.EQUAL)));
			query22.addSortColumn(new SortColumn(pNameColumn1, true));

			GroupByClause groupByClause22 = new GroupByClause(query22.getSelectColumns());
			query22.setGroupByClause(groupByClause22);
			queries.add(query22);

			for (SelectQuery selectQuery : queries) {
				// Despite its name, offset is the page size. A page of exactly 2500 rows triggers
				// one more fetch, and a short page ends the loop.
				int offset = 2500;
				int startPos = 0;
				int rcount = 0;
				// fetch in pages until a page comes back short
				do {
					Row vendorRow = null, prodRow = null, prodvendorRow = null, exeprodvendorRow = null, hashexeprodvendorRow = null, ruleRow = null;
					Boolean vendorExistRow = false, prodExistRow = false, prodVendorExistRow = false, customruleExistRow = false, exeprodvendorExistRow = false, hashexeprodvendorExistRow = false;
					// Paging re-runs the query for each page after the previous page is committed.
					// Committed inserts fill in the left-joined columns, so rows can move or drop
					// out of the filtered result. For example, the second page starts at 2500 of a
					// result set that may have shrunk.
					selectQuery.setRange(new Range(startPos, offset));
					// A new connection is opened per page and closed at 292. The finally block
					// covers only the last one if an exception is thrown.
					connection = RelationalAPI.getInstance().getConnection();
					dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
					if (dataSet != null) {
						rcount = 0;
						while (dataSet.next()) {
							// Each flag is true only when the query selects that column and the
							// row has a value for it. A false flag means the ACP row is created or
							// reused from this batch.
							vendorExistRow = selectQuery.getSelectColumns().contains(Column.getColumn("ACPVendorDetails", "VENDOR_ID")) && dataSet.getValue("VENDOR_ID") != null ? true : false;
							prodExistRow = selectQuery.getSelectColumns().contains(Column.getColumn("ACPProductDetails", "PRODUCT_ID")) && dataSet.getValue("PRODUCT_ID") != null ? true : false;
							prodVendorExistRow = selectQuery.getSelectColumns().contains(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID")) && dataSet.getValue("PRODUCT_VENDOR_ID") != null ? true : false;
							customruleExistRow = selectQuery.getSelectColumns().contains(Column.getColumn("customruletable1", "CUSTOM_RULE_ID")) && dataSet.getValue("CUSTOM_RULE_ID") != null ? true : false;
							exeprodvendorExistRow = selectQuery.getSelectColumns().contains(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID")) && dataSet.getValue("EXE_PRODUCT_VENDOR_ID") != null ? true : false;
							hashexeprodvendorExistRow = selectQuery.getSelectColumns().contains(Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID")) && dataSet.getValue("HASH_EXE_PROD_VENDOR_ID") != null ? true : false;
							// IS_VERIFIED is copied onto the new hash row, with UNCERTIFIED_VENDOR
							// used when the column is absent or null.
							Integer isVerifiedStatus = selectQuery.getSelectColumns().contains(Column.getColumn("VendorRepo", "IS_VERIFIED")) && dataSet.getValue("IS_VERIFIED") != null ? Integer.parseInt(dataSet.getValue("IS_VERIFIED").toString()) : AppCtrlConstants.UNCERTIFIED_VENDOR.intValue();

							// AcpVendorDetails
							if (!vendorExistRow) {
								vendorRow = new Row("ACPVendorDetails");
								vendorRow.set("VENDOR_NAME", dataSet.getValue("VENDOR_NAME"));
								// Before adding, the row is looked up by name in the pending
								// DataObject. Two result rows in the same page then share one new
								// vendor instead of inserting duplicates.
								Criteria vendoracpcrt = new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"), vendorRow.get("VENDOR_NAME"), QueryConstants.EQUAL, true);
								if (dataObject.getRow("ACPVendorDetails", vendoracpcrt) == null) {
									dataObject.addRow(vendorRow);
								} else {
									vendorRow = dataObject.getRow("ACPVendorDetails", vendoracpcrt);
								}
							}
							// AcpProductDetails
							if (!prodExistRow) {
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
								prodvendorRow = new Row("ACPProductVendorRel");
								// Each level takes its parent id from the result set when the
								// parent already exists, or else from the row just created or
								// reused in the DataObject. This order (vendor and product, then
								// product-vendor, exe, hash, rule) must be kept.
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
								hashexeprodvendorRow = new Row("ACPHashExeProductVendorRel");
								hashexeprodvendorRow.set("EXE_PRODUCT_VENDOR_ID", exeprodvendorExistRow ? dataSet.getValue("EXE_PRODUCT_VENDOR_ID") : exeprodvendorRow.get("EXE_PRODUCT_VENDOR_ID"));
								hashexeprodvendorRow.set("FILE_HASH_ID", Long.parseLong(unknownApps.get("FILE_HASH_ID").toString()));
								hashexeprodvendorRow.set("IS_VERIFIED", isVerifiedStatus);
								hashexeprodvendorRow.set("LAST_UPDATED_TIME",currentTime );
								hashexeprodvendorRow.set("CUSTOMER_ID",customerID);
								Criteria hashexeprdvenddcrt = new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), hashexeprodvendorRow.get("EXE_PRODUCT_VENDOR_ID"), QueryConstants.EQUAL);
								hashexeprdvenddcrt = hashexeprdvenddcrt.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"), hashexeprodvendorRow.get("FILE_HASH_ID"), QueryConstants.EQUAL));
								hashexeprdvenddcrt = hashexeprdvenddcrt.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), hashexeprodvendorRow.get("IS_VERIFIED"), QueryConstants.EQUAL));

							// An existing pending row with the same exe link, hash and
							// verification flag is reused, so its generated
							// HASH_EXE_PROD_VENDOR_ID feeds the rule row.
							if (dataObject.getRow("ACPHashExeProductVendorRel", hashexeprdvenddcrt) == null) {
								dataObject.addRow(hashexeprodvendorRow);
							} else {
								hashexeprodvendorRow = dataObject.getRow("ACPHashExeProductVendorRel", hashexeprdvenddcrt);
							}

							}
							// A rule is linked only when a hash row exists, either already in the
							// database or just created. The new rule row is REPO_TYPE 12 and
							// copies the customer, creator and creation time from the type-2 rule.
							if (!customruleExistRow && (hashexeprodvendorExistRow || hashexeprodvendorRow != null)) {
								ruleRow = new Row("RepoToCustomRulesRel");
								ruleRow.set("CUSTOMER_ID", dataSet.getValue("customerid"));
								ruleRow.set("REPO_TYPE", 12);
								ruleRow.set("REPO_ID", hashexeprodvendorExistRow ? dataSet.getValue("HASH_EXE_PROD_VENDOR_ID") : hashexeprodvendorRow.get("HASH_EXE_PROD_VENDOR_ID"));
								ruleRow.set("CREATED_BY", dataSet.getValue("createdby"));
								ruleRow.set("CREATED_ON", dataSet.getValue("createdon"));
								// Uniqueness within the batch is checked on REPO_TYPE and REPO_ID
								// only, so two type-2 rules mapping to the same hash row yield a
								// single type-12 link.
								Criteria criteria = new Criteria(Column.getColumn("RepoToCustomRulesRel", "REPO_TYPE"), ruleRow.get("REPO_TYPE"), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("RepoToCustomRulesRel", "REPO_ID"), ruleRow.get("REPO_ID"), QueryConstants.EQUAL));
								if (dataObject.getRow("RepoToCustomRulesRel", criteria) == null) {
									dataObject.addRow(ruleRow);
								} 
							}
							rcount++;
							// The per-row references are cleared so the next result row cannot
							// reuse another row's parents.
							vendorRow =null;
							prodRow = null;
							prodvendorRow = null;
							exeprodvendorRow = null;
							hashexeprodvendorRow = null;
							ruleRow = null;
						}
						// Each page is written in one DataAccess.add and a fresh DataObject is
						// started. Deduplication at 200–270 therefore only spans a single page.
						if (rcount > 0 && !dataObject.isEmpty()) {
							DataAccess.add(dataObject);
							dataObject = DataAccess.constructDataObject();
						}
					}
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
			// Marks the migration done for key. This runs only when both queries finish without an
			// exception.
			AppCtrlParamUtil.updateAppCtrlParameter(key, String.valueOf(1));
			appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: Custom Products data migration completed");
		} catch (Exception ex) {
			appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: Exception occurred while Custom product details: ", ex);
		} finally {
			new AppCtrlDBUtil().safelyClosingConnection(dataSet, connection, sourceMethod);
		}
	}

}
