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

/**
 * Scheduled task that moves custom rule vendor data into the vendor, product, executable and hash
 * tables.
 */
public class AppCtrlDataMigration implements SchedulerExecutionInterface {

    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");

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
            // The presence of this parameter key is what makes the method skip. The shown code
            // never sets it, so repeat runs depend on the caller storing it.
            if (AppCtrlParamUtil.getAppCtrlParameterFromDB(key) != null) {
                appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: Custom vendor data populated key exists so skipping");
                return;
            }

            Long currentTime = System.currentTimeMillis();
            DataObject dataObject = DataAccess.constructDataObject();

            selectQuery = new SelectQueryImpl(Table.getTable("RepoToCustomRulesRel"));

            selectQuery.addJoin(new Join("RepoToCustomRulesRel", "VendorRepo", new String[]{"REPO_ID"}, new String[]{"VENDOR_ID"}, 2));

            // Vendors are matched by name with the same case flag that the lookup inside the loop
            // uses, so both compare names the same way.
            Criteria vendorCrit1 = new Criteria(Column.getColumn("VendorRepo", "VENDOR_NAME"), Column.getColumn("ACPVendorDetails", "VENDOR_NAME"), 0, true);
            selectQuery.addJoin(new Join("VendorRepo", "ACPVendorDetails", vendorCrit1, 1));

            Criteria prodVendorCrit1 = new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_ID"), Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), 0)
                    .and(new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), unknownApps.get("PRODUCT_ID"), 0));
            // The joins after VendorRepo let rows through when nothing matches, which is why each
            // id read back in the loop can be null and is checked before use.
            selectQuery.addJoin(new Join("ACPVendorDetails", "ACPProductVendorRel", prodVendorCrit1, 1));

            Criteria exeProdVendorCrit1 = new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"), Column.getColumn("ACPExeProductVendorRel", "PRODUCT_VENDOR_ID"), 0)
                    .and(new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID"), unknownApps.get("EXECUTABLE_ID"), 0));
            selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPExeProductVendorRel", exeProdVendorCrit1, 1));

            // The hash row must also carry the same verification status as the repo entry. A
            // vendor whose status differs is treated as having no hash row yet, and gets a new
            // one.
            Criteria hashExeProdVendorCrit1 = new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), 0)
                    .and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"), unknownApps.get("FILE_HASH_ID"), 0))
                    .and(new Criteria(Column.getColumn("VendorRepo", "IS_VERIFIED"), Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), 0));
            selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPHashExeProductVendorRel", hashExeProdVendorCrit1, 1));

            // Second, aliased copy of RepoToCustomRulesRel joined on the hash row id. The null
            // test on its CUSTOM_RULE_ID in the query criteria depends on this alias, so renaming
            // it means changing both places.
            selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "RepoToCustomRulesRel", new String[]{"HASH_EXE_PROD_VENDOR_ID"}, new String[]{"REPO_ID"}, "ACPHashExeProductVendorRel", "customruletable1", 1));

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

            // Grouping on every selected column collapses duplicate rows that the joins can
            // produce, so one source rule yields one result row.
            selectQuery.setGroupByClause(new GroupByClause(selectQuery.getSelectColumns()));
            // A fixed order keeps the Range pages consistent from one query to the next.
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("VendorRepo", "VENDOR_NAME"), true));
            // Only rules of REPO_TYPE 1 with no matching customruletable1 row are read, so rules
            // already linked to a hash row are not picked up again. The rules this method writes
            // use REPO_TYPE 11, so they never match this filter themselves.
            selectQuery.setCriteria(new Criteria(Column.getColumn("RepoToCustomRulesRel", "REPO_TYPE"), 1, 0).and(new Criteria(Column.getColumn("customruletable1", "CUSTOM_RULE_ID"), null , 0)));

            // Paging example: with 6000 matching rows, batches start at 0, 2500 and 5000. The
            // third batch returns 1000 rows, which is less than batchSize, so the loop stops.
            int batchSize = 2500;
            int startIndex = 0;
            int valuesRetrived = 0;
            do {
                valuesRetrived = 0;
                selectQuery.setRange(new Range(startIndex, batchSize));
                // A fresh connection is taken for each batch and closed at the end of that batch.
                // The finally block covers the batch that was open when an exception occurred.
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
                        // A null id means that level is missing for this vendor and must be
                        // created below, in order vendor, product, executable, hash, rule. Each
                        // level takes its parent id from the result set when the parent exists, or
                        // else from the row just added to or found in dataObject.
                        isVendorExists = dataSet.getValue("VENDOR_ID") != null ? true : false;
                        isProdVendorExists = dataSet.getValue("PRODUCT_VENDOR_ID") != null ? true : false;
                        isExeProdVendorExists = dataSet.getValue("EXE_PRODUCT_VENDOR_ID") != null ? true : false;
                        isUpdatedCustomRuleExists = dataSet.getValue("CUSTOM_RULE_ID") != null ? true : false;
                        isHashExeProdVendorExists = dataSet.getValue("HASH_EXE_PROD_VENDOR_ID") != null ? true : false;
                        // A vendor with no verification status is stored as uncertified.
                        Integer verificationStatus = dataSet.getValue("IS_VERIFIED") != null ? Integer.parseInt(dataSet.getValue("IS_VERIFIED").toString()) : AppCtrlConstants.UNCERTIFIED_VENDOR.intValue();

                        if (!isVendorExists) {
                            vendorRow = new Row("ACPVendorDetails");
                            vendorRow.set("VENDOR_NAME", dataSet.getValue("VENDOR_NAME"));
                            Criteria vendorRowCrit = new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"), vendorRow.get("VENDOR_NAME"), 0, true);
                            // dataObject holds every row queued in this batch. Looking it up first
                            // keeps two result rows with the same key from queuing duplicate
                            // inserts, and reuses the queued row as the parent instead.
                            if (dataObject.getRow("ACPVendorDetails", vendorRowCrit) == null) {
                                dataObject.addRow(vendorRow);
                            } else {
                                vendorRow = dataObject.getRow("ACPVendorDetails", vendorRowCrit);
                            }
                        }
                        if (!isProdVendorExists) {
                            prodvendorRow = new Row("ACPProductVendorRel");
                            prodvendorRow.set("VENDOR_ID", isVendorExists ? dataSet.getValue("VENDOR_ID") : vendorRow.get("VENDOR_ID"));
                            // PRODUCT_ID, EXECUTABLE_ID and FILE_HASH_ID come from unknownApps, so
                            // every created row points at the same product, executable and hash. A
                            // missing key there fails the parse, which ends the whole migration
                            // through the outer catch.
                            prodvendorRow.set("PRODUCT_ID", (Long.parseLong(unknownApps.get("PRODUCT_ID").toString())));
                            Criteria prodVendorRowCrit = new Criteria(Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), prodvendorRow.get("VENDOR_ID"), 0);
                            prodVendorRowCrit = prodVendorRowCrit.and(new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), prodvendorRow.get("PRODUCT_ID"), 0));
                            if (dataObject.getRow("ACPProductVendorRel", prodVendorRowCrit) == null) {
                                dataObject.addRow(prodvendorRow);
                            } else {
                                prodvendorRow = dataObject.getRow("ACPProductVendorRel", prodVendorRowCrit);
                            }
                        }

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

                        // A rule link is written only when a hash row is available, either read
                        // from the database or created in this iteration.
                        if (!isUpdatedCustomRuleExists && (isHashExeProdVendorExists || hashExeProdVendorRow != null)) {
                            ruleRow = new Row("RepoToCustomRulesRel");
                            ruleRow.set("CUSTOMER_ID", dataSet.getValue("customerid"));
                            // Type 11 marks the rule as linked to a hash row rather than to a
                            // vendor repo entry.
                            ruleRow.set("REPO_TYPE", 11);
                            ruleRow.set("REPO_ID", isHashExeProdVendorExists ? dataSet.getValue("HASH_EXE_PROD_VENDOR_ID") : hashExeProdVendorRow.get("HASH_EXE_PROD_VENDOR_ID"));
                            ruleRow.set("CREATED_BY", dataSet.getValue("createdby"));
                            ruleRow.set("CREATED_ON", dataSet.getValue("createdon"));
                            Criteria criteria = new Criteria(Column.getColumn("RepoToCustomRulesRel", "REPO_TYPE"), ruleRow.get("REPO_TYPE"), 0)
                                    .and(new Criteria(Column.getColumn("RepoToCustomRulesRel", "REPO_ID"), ruleRow.get("REPO_ID"), 0));
                            // Only one rule row is queued per hash row id in a batch. Later source
                            // rules that resolve to the same hash row are not linked again.
                            if (dataObject.getRow("RepoToCustomRulesRel", criteria) == null) {
                                dataObject.addRow(ruleRow);
                            }
                        }
                        valuesRetrived++;
                    }
                    // Each batch is written in a single add and then replaced with an empty
                    // DataObject. The next batch therefore starts with no queued rows, and an
                    // empty batch writes nothing.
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
                startIndex += batchSize;
            } while (valuesRetrived == batchSize);
        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: Exception occurred while Custom vendor details:  ", ex);
        } finally {
            new AppCtrlDBUtil().safelyClosingConnection(dataSet, connection, sourceMethod);
        }
    }
}
