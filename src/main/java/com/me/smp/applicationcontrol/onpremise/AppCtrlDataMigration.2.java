package com.me.smp.applicationcontrol.onpremise;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.smp.applicationcontrol.core.util.AppCtrlDBUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlParamUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Scheduler task that migrates app-control rule data into the newer tables. Each step is guarded
 * by its own parameter key so it completes at most once.
 */
public class AppCtrlDataMigration implements SchedulerExecutionInterface {

    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");

    /**
     * Rewrites custom rules of repo types 1 to 4 as types 11 to 14. Each rewritten rule points at
     * the ACPHashExeProductVendorRel row that the unknownApps ids resolve to. unknownApps must
     * hold PRODUCT_ID, VENDOR_ID, EXECUTABLE_ID, PRODUCT_VENDOR_ID, EXE_PRODUCT_VENDOR_ID and
     * FILE_HASH_ID. A missing entry gives a null filter value.
     */
    private static void populateNewIDsforCustomRuleTable(String keyName, HashMap unknownApps) {

        String methodName = "populateNewIDsforCustomRuleTable";
        DataSet d1 = null;
        Connection conn = null;
        List queryList;
        try {
            // The key is written only after all four queries finish (see the update after the
            // loop), so this method runs once per database. A failure partway leaves the key
            // unset, and the next run starts again from the first query.
            if (AppCtrlParamUtil.getAppCtrlParameterFromDB(keyName) != null) {
                appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: customRule populated key exists so skipping");
                return;
            } else {
                queryList = new ArrayList();
            }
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
            // REPO_TYPE decides which repository table REPO_ID refers to. Each of the four queries
            // handles one type (1 to 4) and joins to that type's table.
            Criteria cri1_1 = new Criteria(Column.getColumn("RepoToCustomRulesRel", "REPO_TYPE"), 1, QueryConstants.EQUAL);
            Criteria cri1_2 = new Criteria(Column.getColumn("RepoToCustomRulesRel", "REPO_ID"), Column.getColumn("VendorRepo", "VENDOR_ID"), QueryConstants.EQUAL);
            cri1_1 = cri1_1.and(cri1_2);
            selectQuery.addJoin(new Join("RepoToCustomRulesRel", "VendorRepo", cri1_1, Join.INNER_JOIN));
            // VendorRepo -> ACPVendorDetails
            selectQuery.addJoin(new Join("VendorRepo", "ACPVendorDetails", new String[]{"VENDOR_NAME"}, new String[]{"VENDOR_NAME"}, Join.INNER_JOIN));
            // ACPVendorDetails -> ACPProductVendorRel
            Criteria cri1_3 = new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), unknownApps.get("PRODUCT_ID"), QueryConstants.EQUAL);
            // The product id from unknownApps is a fixed filter, not a join. Only vendor rules
            // whose vendor links to that product are returned. The executable and file hash
            // filters below narrow it further.
            Criteria cri1_4 = new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_ID"), Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), QueryConstants.EQUAL);
            cri1_3 = cri1_3.and(cri1_4);
            selectQuery.addJoin(new Join("ACPVendorDetails", "ACPProductVendorRel", cri1_3, Join.INNER_JOIN));
            // ACPProductVendorRel -> ACPExeProductVendorRel
            Criteria cri1_5 = new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"), Column.getColumn("ACPExeProductVendorRel", "PRODUCT_VENDOR_ID"), QueryConstants.EQUAL);
            Criteria cri1_6 = new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID"), unknownApps.get("EXECUTABLE_ID"), QueryConstants.EQUAL);
            cri1_5 = cri1_5.and(cri1_6);
            selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPExeProductVendorRel", cri1_5, Join.INNER_JOIN));
            // ACPExeProductVendorRel -> ACPHashExeProductVendorRel
            Criteria cri1_7 = new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), QueryConstants.EQUAL);
            Criteria cri1_8 = new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"), unknownApps.get("FILE_HASH_ID"), QueryConstants.EQUAL);
            cri1_7 = cri1_7.and(cri1_8);
            selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPHashExeProductVendorRel", cri1_7, Join.INNER_JOIN));

            selectQuery.addSelectColumns(list);
            // Grouping by every selected column collapses duplicate rows produced by the joins.
            // Each distinct rule/target pair is then written once.
            GroupByClause groupByClause = new GroupByClause(selectQuery.getSelectColumns());
            selectQuery.setGroupByClause(groupByClause);
            queryList.add(selectQuery);

            SelectQuery selectQuery1 = new SelectQueryImpl(Table.getTable("RepoToCustomRulesRel"));
            Criteria cri2_1 = new Criteria(Column.getColumn("RepoToCustomRulesRel", "REPO_TYPE"), 2, QueryConstants.EQUAL);
            Criteria cri2_2 = new Criteria(Column.getColumn("RepoToCustomRulesRel", "REPO_ID"), Column.getColumn("ProductDetailsRepo", "PRODUCT_DETAILS_ID"), QueryConstants.EQUAL); //Table -> ProductDetailsRepo
            cri2_1 = cri2_1.and(cri2_2);
            selectQuery1.addJoin(new Join("RepoToCustomRulesRel", "ProductDetailsRepo", cri2_1, Join.INNER_JOIN));
            // ProductDetailsRepo -> ACPProductDetails
            selectQuery1.addJoin(new Join("ProductDetailsRepo", "ACPProductDetails", new String[]{"PRODUCT_NAME"}, new String[]{"PRODUCT_NAME"}, Join.INNER_JOIN));
            // ACPProductDetails -> ACPProductVendorRel
            Criteria cri2_3 = new Criteria(Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), unknownApps.get("VENDOR_ID"), QueryConstants.EQUAL);
            // Here the vendor id is the fixed value and the product comes from the rule. This
            // mirrors the vendor query above.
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
            Criteria cri3_1 = new Criteria(Column.getColumn("RepoToCustomRulesRel", "REPO_TYPE"), 3, QueryConstants.EQUAL);
            Criteria cri3_2 = new Criteria(Column.getColumn("RepoToCustomRulesRel", "REPO_ID"), Column.getColumn("ExecutableMasterList", "EXECUTABLE_ID"), QueryConstants.EQUAL);
            cri3_1 = cri3_1.and(cri3_2);
            selectQuery2.addJoin(new Join("RepoToCustomRulesRel", "ExecutableMasterList", cri3_1, Join.INNER_JOIN));
            // ExecutableMasterList -> ACPExecutableDetails
            Criteria cri3_3 = new Criteria(Column.getColumn("ExecutableMasterList", "FILE_NAME"), Column.getColumn("ACPExecutableDetails", "FILE_NAME"), QueryConstants.EQUAL);
            Criteria decCriteria1 = new Criteria(Column.getColumn("ExecutableMasterList", "FILE_DESCRIPTION"), Column.getColumn("ACPExecutableDetails", "FILE_DESCRIPTION"), QueryConstants.EQUAL);
            // SQL equality is never true when both sides are null. This branch lets a null
            // description on both sides still count as a match.
            Criteria decCriteria2 = new Criteria(Column.getColumn("ExecutableMasterList", "FILE_DESCRIPTION"), null, QueryConstants.EQUAL).and((new Criteria(Column.getColumn("ACPExecutableDetails", "FILE_DESCRIPTION"), null, QueryConstants.EQUAL))); //Both null
            cri3_3 = cri3_3.and(decCriteria1.or(decCriteria2));
            Criteria decCriteria3 = new Criteria(Column.getColumn("ExecutableMasterList", "COMPANY_NAME"), Column.getColumn("ACPExecutableDetails", "COMPANY_NAME"), QueryConstants.EQUAL);
            // This is the same both-null match as for the description, here for the company name.
            Criteria decCriteria4 = new Criteria(Column.getColumn("ExecutableMasterList", "COMPANY_NAME"), null, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ACPExecutableDetails", "COMPANY_NAME"), null, QueryConstants.EQUAL));
            cri3_3 = cri3_3.and(decCriteria3.or(decCriteria4));
            selectQuery2.addJoin(new Join("ExecutableMasterList", "ACPExecutableDetails", cri3_3, Join.INNER_JOIN));
            // ACPExecutableDetails -> ACPExeProductVendorRel
            Criteria cri3_5 = new Criteria(Column.getColumn("ACPExeProductVendorRel", "PRODUCT_VENDOR_ID"), unknownApps.get("PRODUCT_VENDOR_ID"), QueryConstants.EQUAL);
            Criteria cri3_6 = new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID"), Column.getColumn("ACPExecutableDetails", "EXECUTABLE_ID"), QueryConstants.EQUAL);
            cri3_5 = cri3_5.and(cri3_6);
            selectQuery2.addJoin(new Join("ACPExecutableDetails", "ACPExeProductVendorRel", cri3_5, Join.INNER_JOIN));
            // ACPExeProductVendorRel -> ACPHashExeProductVendorRel
            Criteria cri3_7 = new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), QueryConstants.EQUAL);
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
            Criteria cri4_2 = new Criteria(Column.getColumn("RepoToCustomRulesRel", "REPO_ID"), Column.getColumn("FileHashRepo", "FILE_HASH_ID"), QueryConstants.EQUAL);
            cri4_1 = cri4_1.and(cri4_2);
            selectQuery3.addJoin(new Join("RepoToCustomRulesRel", "FileHashRepo", cri4_1, Join.INNER_JOIN));
            // FileHashRepo -> ACPFileHashDetails
            Criteria cri4_3 = new Criteria(Column.getColumn("FileHashRepo", "SHA256_HASH"), Column.getColumn("ACPFileHashDetails", "SHA256_HASH"), QueryConstants.EQUAL);
            // A hash row matches only when both the SHA-256 and the file name agree. The same hash
            // under a different name is not joined.
            cri4_3 = cri4_3.and(new Criteria(Column.getColumn("FileHashRepo", "FILE_NAME"), Column.getColumn("ACPFileHashDetails", "FILE_NAME"), QueryConstants.EQUAL));
            selectQuery3.addJoin(new Join("FileHashRepo", "ACPFileHashDetails", cri4_3, Join.INNER_JOIN));
            // ACPFileHashDetails -> ACPHashExeProductVendorRel
            Criteria cri4_4 = new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), unknownApps.get("EXE_PRODUCT_VENDOR_ID"), QueryConstants.EQUAL);
            Criteria cri4_5 = new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"), Column.getColumn("ACPFileHashDetails", "FILE_HASH_ID"), QueryConstants.EQUAL);
            cri4_4 = cri4_4.and(cri4_5);
            selectQuery3.addJoin(new Join("ACPFileHashDetails", "ACPHashExeProductVendorRel", cri4_4, Join.INNER_JOIN));

            selectQuery3.addSelectColumns(list);
            GroupByClause groupByClause3 = new GroupByClause(selectQuery3.getSelectColumns());
            selectQuery3.setGroupByClause(groupByClause3);
            queryList.add(selectQuery3);

            int batchSize = 5000;
            for (Object aQueryList : queryList) {
                SelectQuery query = (SelectQuery) aQueryList;
                // A fresh connection is opened for each query and closed at the end of the same
                // iteration. Only one query's result set is open at a time.
                conn = RelationalAPI.getInstance().getConnection();
                d1 = RelationalAPI.getInstance().executeQuery(query, conn);
                DataObject dataObject = DataAccess.constructDataObject();
                int noOfRows = 0;
                if (d1 != null) {
                    while (d1.next()) {
                        // The value is parsed through toString so that any numeric column type the
                        // data set returns can be read.
                        Integer repoType = Integer.parseInt(d1.getValue("REPO_TYPE").toString());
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
                        // The new row's REPO_ID is the hash/exe/product/vendor id, not the
                        // original repository id. This matches the new 11 to 14 type.
                        row.set("REPO_ID", d1.getValue("HASH_EXE_PROD_VENDOR_ID"));
                        row.set("CREATED_BY", d1.getValue("CREATED_BY"));
                        row.set("CREATED_ON", d1.getValue("CREATED_ON"));
                        // The row is written without first loading the existing one. Rerunning the
                        // step writes the same rows again rather than failing.
                        dataObject.updateBlindly(row);
                        noOfRows = noOfRows + 1;
                        // Rows are flushed every 5000 to keep the DataObject bounded. For example,
                        // 12001 rows give writes of 5000, 5000 and then 2001 at the tail below.
                        if (noOfRows == batchSize) {
                            DataAccess.update(dataObject);
                            dataObject = DataAccess.constructDataObject();
                            noOfRows = 0;
                        }
                    }
                    // This writes the remainder smaller than one batch. When a query returns no
                    // rows, nothing is written.
                    if (noOfRows > 0) {
                        DataAccess.update(dataObject);
                    }
                }
                // Closing here releases each query's resources before the next query opens a new
                // connection. An error while closing is only logged and does not stop the
                // migration.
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
            // This is reached only when every query and batch write has succeeded. Any exception
            // jumps to the catch below, so the key stays unset and the migration is retried.
            AppCtrlParamUtil.updateAppCtrlParameter(keyName, String.valueOf(1));
            appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: CustomRule Population completed");

        } catch (Exception e) {
            appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: Exception occurred while populating custom rules: ", e);
        } finally {
            // The finally block also covers an exception thrown before the per-query close runs.
            new AppCtrlDBUtil().safelyClosingConnection(d1, conn, methodName);
        }
    }

    /**
     * Copies every ApplicationGroupToRulesRel row whose rule exists in MasterApplicationRules and
     * is not yet in ACPApplicationGroupToRulesRel. It is guarded by its own key and runs once.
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

            // The inner join drops group links whose rule is absent from MasterApplicationRules.
            selectQuery.addJoin(new Join("ApplicationGroupToRulesRel", "MasterApplicationRules", new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, Join.INNER_JOIN));
            // This must stay a LEFT_JOIN. An inner join would return only rules that are already
            // copied, and the null test would then match nothing.
            selectQuery.addJoin(new Join("ApplicationGroupToRulesRel", "ACPApplicationGroupToRulesRel", new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, Join.LEFT_JOIN));

            selectQuery.addSelectColumn(Column.getColumn("ApplicationGroupToRulesRel", "APP_GROUP_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ApplicationGroupToRulesRel", "APP_RULE_ID"));
            // Together with the left join, this null test keeps only rules that have no
            // ACPApplicationGroupToRulesRel row yet. A rerun after a partial failure therefore
            // adds only the missing rows instead of duplicating ones already copied.
            Criteria cri= new Criteria(Column.getColumn("ACPApplicationGroupToRulesRel", "APP_RULE_ID"), null, QueryConstants.EQUAL);
            selectQuery.setCriteria(cri);

            GroupByClause groupByClause = new GroupByClause(selectQuery.getSelectColumns());
            selectQuery.setGroupByClause(groupByClause);

            DataObject dataObject = DataAccess.constructDataObject();
            conn = RelationalAPI.getInstance().getConnection();
            d1 = RelationalAPI.getInstance().executeQuery(selectQuery, conn);
            int count=0;
            // Inserts are flushed every 2500 rows. For example, 6000 rows give adds of 2500, 2500
            // and then 1000 at the tail.
            int insertNoOfRows = 2500;

            if (d1 != null) {
                while (d1.next()) {
                    // These casts assume the id columns come back as Long. Any other type throws,
                    // lands in the catch, and leaves the key unset.
                    Long appGroupID = (Long) d1.getValue("APP_GROUP_ID");
                    Long appRuleID = (Long) d1.getValue("APP_RULE_ID");
                    Row row = new Row("ACPApplicationGroupToRulesRel");
                    row.set("APP_GROUP_ID", appGroupID);
                    row.set("APP_RULE_ID", appRuleID);
                    dataObject.addRow(row);
                    count++;
                    if (count >= insertNoOfRows) {
                        // This uses add, not an update. The anti-join above is what keeps these
                        // inserts free of rows that already exist.
                        DataAccess.add(dataObject);
                        dataObject = DataAccess.constructDataObject();
                        count = 0;
                    }
                }
                if (count > 0) {
                    DataAccess.add(dataObject);
                }
            }
            // This is reached only after every batch is added, including when no rows were found.
            // In that case the key is still set and the step is not repeated.
            AppCtrlParamUtil.updateAppCtrlParameter(keyName, String.valueOf(1));
            appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: ACPApplicationGroupToRulesRel population Completed");

        } catch (Exception e) {
            appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: Exception occurred while populating ACPApplicationGroupToRulesRel table: ", e);
        } finally {
            new AppCtrlDBUtil().safelyClosingConnection(d1, conn, methodName);
        }
    }

}
