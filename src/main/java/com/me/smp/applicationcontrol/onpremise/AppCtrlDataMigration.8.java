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

public class AppCtrlDataMigration implements SchedulerExecutionInterface
{
    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");

    /**
     * Copies certified executable rules from the repository tables into the ACP tables for the
     * file hash in unknownApps. It creates missing vendor, product, executable, relation,
     * hash-link and rule rows, and runs at most once per key.
     */
    private void populateAcpExeRepoRules(final String key, final HashMap unknownApps,final Long customerID)
    {
        final String sourceMethod = "populateAcpExeRepoRules";

        Connection connection = null;
        DataSet dataSet = null;
        try
        {
            // The parameter under this key marks a finished run. It is written only at the end,
            // after every page has been stored, so a run that throws part-way leaves it unset and
            // the whole migration runs again next time.
            if (!(AppCtrlParamUtil.getAppCtrlParameterFromDB(key)==null))
            {
                appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: exeRules data populated key exists so skipping");
                return;
            }
            // All rows written in this run share one LAST_UPDATED_TIME.
            final Long currentTime = System.currentTimeMillis();
            DataObject dataObject = DataAccess.constructDataObject();
            final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ExecutableRuleList"));
            selectQuery.addJoin(new Join("ExecutableRuleList", "ExecutableMasterList", new String[]{"EXECUTABLE_ID"}, new String[]{"EXECUTABLE_ID"}, 2));
            selectQuery.addJoin(new Join("ExecutableMasterList", "ProductDetailsRepo", new String[]{"PRODUCT_DETAILS_ID"}, new String[]{"PRODUCT_DETAILS_ID"}, 2));
            // Join type 2 is an inner join, so only executables whose vendor is certified are
            // migrated. The left joins (type 1) below keep records that have no ACP counterpart
            // yet.
            Criteria oldVendorCrit = new Criteria(Column.getColumn("ProductDetailsRepo", "VENDOR_ID"), Column.getColumn("VendorRepo", "VENDOR_ID"), 0 );
            oldVendorCrit=oldVendorCrit.and(new Criteria(Column.getColumn("VendorRepo", "IS_VERIFIED"), AppCtrlConstants.CERTIFIED_VENDOR , 0 ));
            selectQuery.addJoin(new Join("ProductDetailsRepo", "VendorRepo", oldVendorCrit , 2));

            // The final true makes the name comparison case-insensitive, which matches the lookups
            // used during row creation.
            Criteria exeCrit1 = new Criteria(Column.getColumn("ExecutableMasterList", "FILE_NAME"), Column.getColumn("ACPExecutableDetails", "FILE_NAME"), 0 , true);
            selectQuery.addJoin(new Join("ExecutableMasterList", "ACPExecutableDetails", exeCrit1, 1));

            Criteria prodCrit1 = new Criteria(Column.getColumn("ProductDetailsRepo", "PRODUCT_NAME"), Column.getColumn("ACPProductDetails", "PRODUCT_NAME"), 0 , true);
            selectQuery.addJoin(new Join("ProductDetailsRepo", "ACPProductDetails", prodCrit1, 1));

            Criteria vendorCrit1 = new Criteria(Column.getColumn("VendorRepo", "VENDOR_NAME"), Column.getColumn("ACPVendorDetails", "VENDOR_NAME"), 0 , true);
            selectQuery.addJoin(new Join("VendorRepo", "ACPVendorDetails", vendorCrit1, 1));

            Criteria prodVendorCrit1 = new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_ID"), Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), 0 );
            prodVendorCrit1=prodVendorCrit1.and(new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_ID"), Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), 0 ));
            selectQuery.addJoin(new Join("ACPProductDetails", "ACPProductVendorRel", prodVendorCrit1, 1));

            Criteria exeProdVendorCrit1 = new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"), Column.getColumn("ACPExeProductVendorRel", "PRODUCT_VENDOR_ID"), 0 );
            exeProdVendorCrit1 = exeProdVendorCrit1.and(new Criteria(Column.getColumn("ACPExecutableDetails", "EXECUTABLE_ID"), Column.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID"), 0 ));
            selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPExeProductVendorRel", exeProdVendorCrit1, 1));

            selectQuery.addJoin(new Join("ExecutableRuleList", "ACPExecutableRuleList", new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, 1));

            Criteria hashExeProdVendorCrit1 = new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), 0 );
            // The hash relation is joined only for this one FILE_HASH_ID. A non-null
            // HASH_EXE_PROD_VENDOR_ID therefore means the link already exists for this hash, not
            // for any hash.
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

            // Sorting by FILE_NAME gives a stable order, so the paged ranges neither skip nor
            // repeat rows between reads.
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("ExecutableMasterList", "FILE_NAME"), true));

            // Grouping by every selected column removes the duplicate result rows that the chain
            // of joins can produce.
            final GroupByClause memberGroupBy = new GroupByClause(selectQuery.getSelectColumns());
            selectQuery.setGroupByClause(memberGroupBy);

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
                index =0;
                selectQuery.setRange(new Range(start, offset));
                // A new connection is opened for each page and is closed after that page, before
                // the next read.
                connection = RelationalAPI.getInstance().getConnection();
                dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
                if (dataSet != null)
                {
                    while (dataSet.next())
                    {
                        // A null value means the left join found no matching ACP row, so that row
                        // has to be created from the repository values in this record.
                        isVendorExists = dataSet.getValue("VENDOR_ID") != null;
                        isProdExists = dataSet.getValue("PRODUCT_ID") != null;
                        isExeExists = dataSet.getValue("EXECUTABLE_ID") != null;
                        isProdVendorExists = dataSet.getValue("PRODUCT_VENDOR_ID") != null;
                        isExeProdVendorExists = dataSet.getValue("EXE_PRODUCT_VENDOR_ID") != null;
                        isExeRuleExists = dataSet.getValue("NEW_RULE_ID") != null;
                        isHashExeProdVendorExists = dataSet.getValue("HASH_EXE_PROD_VENDOR_ID") != null;
                        if(!isVendorExists){
                            vendorRow = new Row("ACPVendorDetails");
                            vendorRow.set("VENDOR_NAME", dataSet.getValue("VENDOR_NAME"));
                            final Criteria vendorRowCriteria = new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"), vendorRow.get("VENDOR_NAME"), 0, true);
                            // Names are matched case-insensitively, so that several records
                            // sharing a vendor within a page reuse one pending row instead of
                            // adding duplicates.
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
                        if(!isProdVendorExists){
                            prodvendorRow = new Row("ACPProductVendorRel");
                            // When the product was just created, its PRODUCT_ID comes from the
                            // pending row in the DataObject. That row was set earlier in this same
                            // record, so the product and vendor blocks must stay above this one.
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

                        if(!isExeProdVendorExists){
                            exeProdVendorRow = new Row("ACPExeProductVendorRel");
                            // This depends on the product-vendor and executable blocks above
                            // having run for this record whenever their ids were absent.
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
                            // FILE_HASH_ID is parsed from its string form. A value that is not
                            // numeric throws, which is caught below, and the completion key is
                            // left unset.
                            hashExeProdVendorRow.set("FILE_HASH_ID", Long.parseLong(unknownApps.get("FILE_HASH_ID").toString()));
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
                        // A rule row is added only when an exe-product-vendor id can be found,
                        // either from the query or from a row built in this record.
                        if(!isExeRuleExists && (isExeProdVendorExists || exeProdVendorRow != null)){
                            ruleRow = new Row("ACPExecutableRuleList");
                            ruleRow.set("APP_RULE_ID", dataSet.getValue("APP_RULE_ID"));
                            ruleRow.set("EXE_PRODUCT_VENDOR_ID", isExeProdVendorExists? dataSet.getValue("EXE_PRODUCT_VENDOR_ID") : exeProdVendorRow.get("EXE_PRODUCT_VENDOR_ID"));
                            ruleRow.set("VERIFICATION_STATUS", AppCtrlConstants.CERTIFIED_VENDOR);
                            // findRow compares the whole pending row. An identical rule that
                            // appears twice in a page is therefore stored once.
                            if(dataObject.findRow(ruleRow) == null) {
                                dataObject.addRow(ruleRow);
                            }
                        }
                        index++;
                        // These are cleared so that a row built for one record can never supply
                        // ids to the next record.
                        vendorRow =  null;
                        prodRow =  null;
                        prodvendorRow =  null;
                        exeRow =  null;
                        exeProdVendorRow =  null;
                        hashExeProdVendorRow = null;
                        ruleRow =  null;

                    }
                    // Each page is written in its own DataAccess.add and then replaced by a new
                    // DataObject. Because of this, the duplicate lookups below only see rows added
                    // in the current page.
                    if(index>0 && !dataObject.isEmpty()){
                        DataAccess.add(dataObject);
                        dataObject = DataAccess.constructDataObject();
                    }
                }
                start = start + offset;
                // If closing fails, the error is only logged. The loop and the completion marker
                // are not affected.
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
            AppCtrlParamUtil.updateAppCtrlParameter(key, String.valueOf(1));
            appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: exeRules migration completed");
        }
        catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: Exception occurred while populating repo data for deployed exe rules: ", ex);
        }
    }

}
