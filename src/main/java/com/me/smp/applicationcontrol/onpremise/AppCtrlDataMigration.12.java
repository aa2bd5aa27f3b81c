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
import com.me.smp.applicationcontrol.core.util.AppCtrlParamUtil;

import java.sql.Connection;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Scheduler task that performs the one-time migration of custom executable rules into the ACP
 * vendor, product and executable tables.
 */
public class AppCtrlDataMigration implements SchedulerExecutionInterface
{
	
    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
   
    /**
     * Copies custom rules of type 3 into new rules of type 13 that point at
     * ACPHashExeProductVendorRel rows for unknownApps' FILE_HASH_ID and customerID. Missing
     * vendor, product, executable and relation rows are created on the way, each at most once per
     * page.
     */
    private void populateACPCustomRuleExeData(final String key, final HashMap unknownApps, final Long customerID) {
        final String sourceMethod = "populateACPCustomRuleExeData";
        Connection connection = null;
        DataSet dataSet = null;
        try {
            // The key works as a run-once marker: when it is already stored the migration is
            // skipped. It is written only after every page has been processed, so a run that fails
            // is retried from the start on the next call.
            if (AppCtrlParamUtil.getAppCtrlParameterFromDB(key) != null) {
                appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: Custom exe data populated key exists so skipping");
                return;
            }
            final Long currentTime = System.currentTimeMillis();
            DataObject dataObject = DataAccess.constructDataObject();
            final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RepoToCustomRulesRel"));
            selectQuery.addJoin(new Join("RepoToCustomRulesRel", "ExecutableMasterList", new String[] { "REPO_ID" }, new String[] { "EXECUTABLE_ID" }, 2));
            selectQuery.addJoin(new Join("ExecutableMasterList", "ProductDetailsRepo", new String[] { "PRODUCT_DETAILS_ID" }, new String[] { "PRODUCT_DETAILS_ID" }, 2));
            Criteria oldVendorCrit = new Criteria(Column.getColumn("ProductDetailsRepo", "VENDOR_ID"), Column.getColumn("VendorRepo", "VENDOR_ID"), 0);
            oldVendorCrit = oldVendorCrit.and(new Criteria(Column.getColumn("VendorRepo", "IS_VERIFIED"), AppCtrlConstants.CERTIFIED_VENDOR, 0));
            selectQuery.addJoin(new Join("ProductDetailsRepo", "VendorRepo", oldVendorCrit, 2));
            Criteria exeCrit1 = new Criteria(Column.getColumn("ExecutableMasterList", "FILE_NAME"), Column.getColumn("ACPExecutableDetails", "FILE_NAME"), 0, true);
            selectQuery.addJoin(new Join("ExecutableMasterList", "ACPExecutableDetails", exeCrit1, 1));
            Criteria prodCrit1 = new Criteria(Column.getColumn("ProductDetailsRepo", "PRODUCT_NAME"), Column.getColumn("ACPProductDetails", "PRODUCT_NAME"), 0, true);
            selectQuery.addJoin(new Join("ProductDetailsRepo", "ACPProductDetails", prodCrit1, 1));
            Criteria vendorCrit1 = new Criteria(Column.getColumn("VendorRepo", "VENDOR_NAME"), Column.getColumn("ACPVendorDetails", "VENDOR_NAME"), 0, true);
            selectQuery.addJoin(new Join("VendorRepo", "ACPVendorDetails", vendorCrit1, 1));
            Criteria prodVendorCrit1 = new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_ID"), Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), 0);
            prodVendorCrit1 = prodVendorCrit1.and(new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_ID"), Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), 0));
            selectQuery.addJoin(new Join("ACPProductDetails", "ACPProductVendorRel", prodVendorCrit1, 1));
            Criteria exeProdVendorCrit1 = new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"), Column.getColumn("ACPExeProductVendorRel", "PRODUCT_VENDOR_ID"), 0);
            exeProdVendorCrit1 = exeProdVendorCrit1.and(new Criteria(Column.getColumn("ACPExecutableDetails", "EXECUTABLE_ID"), Column.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID"), 0));
            selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPExeProductVendorRel", exeProdVendorCrit1, 1));
            Criteria hashExeProdVendorCrit1 = new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), 0);
            hashExeProdVendorCrit1 = hashExeProdVendorCrit1.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"), unknownApps.get("FILE_HASH_ID"), 0));
            selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPHashExeProductVendorRel", hashExeProdVendorCrit1, 1));
            // customruletable1 is a second alias of RepoToCustomRulesRel, matched on the hash
            // relation id. Together with the null CUSTOM_RULE_ID test below, only source rules
            // with no matching rule yet are selected, so rows already migrated drop out of the
            // result.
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
            // REPO_TYPE 3 limits the source rules, and the null test on customruletable1 keeps
            // only rows where the alias found no match.
            selectQuery.setCriteria(new Criteria(Column.getColumn("RepoToCustomRulesRel", "REPO_TYPE"), Integer.valueOf(3), 0).and(new Criteria(Column.getColumn("customruletable1", "CUSTOM_RULE_ID"), null, 0)));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("ExecutableMasterList", "FILE_NAME"), true));
            // Grouping on every selected column folds identical joined rows into one, so the same
            // rule is not copied twice from one page.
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
            // Page size. Paging stops when a page returns fewer rows than this. For example, 6000
            // rows are read as pages starting at 0, 2500 and 5000; the last page holds 1000 rows
            // and ends the loop. With exactly 5000 rows, one more query returns an empty page.
            final int offset = 2500;
            // read in pages of offset rows until a page comes back short
            do {
                index = 0;
                selectQuery.setRange(new Range(start, offset));
                // Each page opens its own connection, and the close block after the page releases
                // it.
                connection = RelationalAPI.getInstance().getConnection();
                dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
                if (dataSet != null) {
                    while (dataSet.next()) {
                        // A null id means the outer join found no existing row, so that row has to
                        // be created below. A non-null id is reused straight from the result.
                        isVendorExists = (dataSet.getValue("VENDOR_ID") != null);
                        isProdExists = (dataSet.getValue("PRODUCT_ID") != null);
                        isExeExists = (dataSet.getValue("EXECUTABLE_ID") != null);
                        isProdVendorExists = (dataSet.getValue("PRODUCT_VENDOR_ID") != null);
                        isExeProdVendorExists = (dataSet.getValue("EXE_PRODUCT_VENDOR_ID") != null);
                        isCustomExeRuleExists = (dataSet.getValue("CUSTOM_RULE_ID") != null);
                        isHashExeProdVendorExists = (dataSet.getValue("HASH_EXE_PROD_VENDOR_ID") != null);
                        if (!isVendorExists) {
                            (vendorRow = new Row("ACPVendorDetails")).set("VENDOR_NAME", dataSet.getValue("VENDOR_NAME"));
                            final Criteria vendorRowCriteria = new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"), vendorRow.get("VENDOR_NAME"), 0, true);
                            // Several result rows can name the same vendor. This lookup in the
                            // pending DataObject reuses the row added earlier instead of adding a
                            // duplicate. The DataObject is replaced after each commit, so this
                            // only dedupes within one page.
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
                        if (!isHashExeProdVendorExists) {
                            (hashExeProdVendorRow = new Row("ACPHashExeProductVendorRel")).set("EXE_PRODUCT_VENDOR_ID", isExeProdVendorExists ? dataSet.getValue("EXE_PRODUCT_VENDOR_ID") : exeProdVendorRow.get("EXE_PRODUCT_VENDOR_ID"));
                            // FILE_HASH_ID is parsed from its string form. A non-numeric value
                            // throws, which lands in the outer catch and leaves the marker unset.
                            hashExeProdVendorRow.set("FILE_HASH_ID", Long.parseLong(unknownApps.get("FILE_HASH_ID").toString()));
                            hashExeProdVendorRow.set("IS_VERIFIED", AppCtrlConstants.CERTIFIED_VENDOR);
                            hashExeProdVendorRow.set("LAST_UPDATED_TIME", currentTime);
                            hashExeProdVendorRow.set("CUSTOMER_ID", customerID);
                            // The lookup includes IS_VERIFIED as well as the ids, so it matches
                            // only certified relations added earlier in this page.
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
                        // A rule is added only when a hash relation id is available, either from
                        // the result or from the row built above.
                        if (!isCustomExeRuleExists && (isHashExeProdVendorExists || hashExeProdVendorRow != null)) {
                            ruleRow = new Row("RepoToCustomRulesRel");
                            ruleRow.set("CUSTOMER_ID", dataSet.getValue("customerid"));
                            // New rules use REPO_TYPE 13 with REPO_ID set to the hash relation id.
                            // This is the pair the customruletable1 join matches, so copied rules
                            // are excluded on later pages and later runs.
                            ruleRow.set("REPO_TYPE", 13);
                            ruleRow.set("REPO_ID", isHashExeProdVendorExists ? dataSet.getValue("HASH_EXE_PROD_VENDOR_ID") : hashExeProdVendorRow.get("HASH_EXE_PROD_VENDOR_ID"));
                            ruleRow.set("CREATED_BY", dataSet.getValue("createdby"));
                            ruleRow.set("CREATED_ON", dataSet.getValue("createdon"));
                            final Criteria criteria = new Criteria(Column.getColumn("RepoToCustomRulesRel", "REPO_TYPE"), ruleRow.get("REPO_TYPE"), 0).and(new Criteria(Column.getColumn("RepoToCustomRulesRel", "REPO_ID"), ruleRow.get("REPO_ID"), 0));
                            // This skips a second copy of the same REPO_TYPE and REPO_ID pair
                            // within the page.
                            if (dataObject.getRow("RepoToCustomRulesRel", criteria) == null) {
                                dataObject.addRow(ruleRow);
                            }
                        }
                        // index counts result rows, not rows added, and it decides whether another
                        // page is read.
                        ++index;
                        // These are cleared so that no row from one record is reused by the next
                        // record, where the "exists" flags may differ.
                        vendorRow = null;
                        prodRow = null;
                        prodvendorRow = null;
                        exeRow = null;
                        exeProdVendorRow = null;
                        hashExeProdVendorRow = null;
                        ruleRow = null;
                    }
                    // Pending rows are committed once per page and a fresh DataObject is started.
                    // An empty page, or a page where everything already existed, writes nothing.
                    if (index > 0 && !dataObject.isEmpty()) {
                        DataAccess.add(dataObject);
                        dataObject = DataAccess.constructDataObject();
                    }
                }
                // The offset advances by a full page whether or not rows were written.
                start += offset;
                // Close failures are logged and do not stop the paging loop.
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
            // Stored as "1". The check above tests only that the key is present, not its value.
            final int isAlreadyExecuted = 1;
            AppCtrlParamUtil.updateAppCtrlParameter(key, String.valueOf(isAlreadyExecuted));
            appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: Custom ExeRules migration completed");
        }
        catch (Exception ex) {
            // Every failure is logged and swallowed. The marker stays unset, so pages committed
            // before the failure remain, and the next run queries only what is still unmigrated.
            appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: Exception occurred while migrating Custom Exe Rules : ", ex);
        }
    }
}
