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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppCtrlDataMigration implements SchedulerExecutionInterface {

    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
    
    /**
     * Copies vendor, product, executable and hash rule data into the repository tables
     * for deployed product rules, reading the vendor rules in pages.
     */
    private void populateAcpVendorRepoRules(String populatedRuleKey, HashMap unknownApps, Long customerId) {
        String sMethodName = "populateAcpVendorRepoRules";
        Connection con = null;
        DataSet ds = null;
        try {
            // The whole migration runs only while no parameter is stored under populatedRuleKey.
            // Once a value exists the method logs and does nothing, so a rerun depends on that key
            // being absent.
            if (AppCtrlParamUtil.getAppCtrlParameterFromDB(populatedRuleKey)==null) {
                Long currentTime = System.currentTimeMillis();
                List<SelectQuery> queries = new ArrayList();
                DataObject dataObj = DataAccess.constructDataObject(); 
                // This query covers certified vendors; the query below covers uncertified ones.
                // Both use the same joins and columns and run one after the other through the same
                // paging loop.
                SelectQuery selectQueryVerified = new SelectQueryImpl(Table.getTable("VendorRules"));
                selectQueryVerified.addJoin(new Join("VendorRules", "VendorRepo", new String[]{"VENDOR_ID"}, new String[]{"VENDOR_ID"}, Join.INNER_JOIN));
                // The ACP tables are LEFT joined so that a null ID in a result row means that link
                // does not exist yet. The loop below creates exactly those missing rows.
                Criteria vendorCrietria = new Criteria(Column.getColumn("VendorRepo", "VENDOR_NAME"), Column.getColumn("ACPVendorDetails", "VENDOR_NAME"),0,true);
                selectQueryVerified.addJoin(new Join("VendorRepo", "ACPVendorDetails", vendorCrietria, Join.LEFT_JOIN));

                // The product, executable and file hash IDs come from unknownApps. A repository
                // vendor only matches an existing ACP link for this one application.
                Criteria productVendorCrieteria = new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_ID"),Column.getColumn("ACPProductVendorRel", "VENDOR_ID"),0)
                        .and(new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"),unknownApps.get("PRODUCT_ID"),0));
                selectQueryVerified.addJoin(new Join("ACPVendorDetails", "ACPProductVendorRel",productVendorCrieteria, Join.LEFT_JOIN));

                selectQueryVerified.addJoin(new Join("VendorRules", "ACPVendorRules", new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, Join.LEFT_JOIN)); //NO I18N

                Criteria exeProductVendorCrieteria = new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"),Column.getColumn("ACPExeProductVendorRel", "PRODUCT_VENDOR_ID"),0)
                        .and(new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID"),unknownApps.get("EXECUTABLE_ID"),0));
                selectQueryVerified.addJoin(new Join("ACPProductVendorRel", "ACPExeProductVendorRel",exeProductVendorCrieteria, Join.LEFT_JOIN)); 
                
                // The join also requires IS_VERIFIED to match. A hash row stored with the other
                // verification status reads as missing, so a separate row is created for this
                // status.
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
                selectQueryVerified.setCriteria(new Criteria(Column.getColumn("VendorRepo", "IS_VERIFIED"),AppCtrlConstants.CERTIFIED_VENDOR,0));
                // Grouping by every selected column collapses duplicate join results, so each
                // combination of vendor, rule and link IDs arrives once.
                selectQueryVerified.setGroupByClause(new GroupByClause(selectQueryVerified.getSelectColumns()));
                // A fixed sort by vendor name gives the ranged pages a repeatable order between
                // queries.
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
                selectQueryUnVerified.setCriteria(new Criteria(Column.getColumn("VendorRepo", "IS_VERIFIED"),AppCtrlConstants.UNCERTIFIED_VENDOR,0));
                selectQueryUnVerified.setGroupByClause(new GroupByClause(selectQueryUnVerified.getSelectColumns()));
                selectQueryUnVerified.addSortColumn(new SortColumn(Column.getColumn("VendorRepo", "VENDOR_NAME"), true));
                queries.add(selectQueryUnVerified);

                // Each query is read in pages of 2500 rows starting at 0. Paging continues while a
                // page comes back full. For example, 6000 rows are read as pages at 0, 2500 and
                // 5000, and the last page holds 1000 rows, which ends the loop. With exactly 5000
                // rows, a third, empty page is still requested.
                for(SelectQuery query : queries) {
                    int counter=0;
                    int startIndex=0;
                    int limit=2500;
                    do {
                        counter=0;
                        query.setRange(new Range(startIndex, limit));
                        // A new connection is taken for every page and closed once that page is
                        // processed. The finally block covers the page that was open when an
                        // exception occurred.
                        con = RelationalAPI.getInstance().getConnection();
                        ds = RelationalAPI.getInstance().executeQuery(query,con);
                        Row vendorRow=null, prodvendorRow=null, exeProdVendorRow=null, hashExeProdVendorRow=null, ruleRow=null;
                        Boolean isVendorExists = Boolean.FALSE, isProdVendorExists = Boolean.FALSE,isVendorRuleExists = Boolean.FALSE, isExeProdVendorExists = Boolean.FALSE, isHashExeProdVendorExists = Boolean.FALSE;
                        if (ds != null) {
                            while (ds.next()) {
                                // Both queries select all of these columns, so each flag reduces
                                // to whether the LEFT-joined ID in this row is non-null.
                                isVendorExists = query.getSelectColumns().contains(Column.getColumn("ACPVendorDetails", "VENDOR_ID")) && ds.getValue("VENDOR_ID")!=null;
                                isProdVendorExists = query.getSelectColumns().contains(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID")) && ds.getValue("PRODUCT_VENDOR_ID")!=null;
                                isExeProdVendorExists = query.getSelectColumns().contains(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID")) && ds.getValue("EXE_PRODUCT_VENDOR_ID")!=null;
                                isVendorRuleExists = query.getSelectColumns().contains(Column.getColumn("ACPVendorRules", "APP_RULE_ID","NEW_RULE_ID")) && ds.getValue("NEW_RULE_ID")!=null; //NO I18N
                                isHashExeProdVendorExists = query.getSelectColumns().contains(Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID")) && ds.getValue("HASH_EXE_PROD_VENDOR_ID")!=null;
                                // A null or absent IS_VERIFIED is treated as uncertified.
                                Integer isVerified = (query.getSelectColumns().contains(Column.getColumn("VendorRepo", "IS_VERIFIED")) && ds.getValue("IS_VERIFIED")!=null) ? Integer.parseInt(ds.getValue("IS_VERIFIED").toString()) : AppCtrlConstants.UNCERTIFIED_VENDOR.intValue();

                                // The vendor is looked up by name within the current batch first.
                                // Several rows for the same new vendor then share one
                                // ACPVendorDetails row, and the later links reuse that row's
                                // VENDOR_ID instead of inserting the vendor again.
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
                                // A rule row is written only when a vendor ID is available, either
                                // from the database or from the batch.
                                if(!isVendorRuleExists && (isVendorExists || vendorRow!=null)) {
                                    ruleRow = new Row("ACPVendorRules");
                                    ruleRow.set("APP_RULE_ID", ds.getValue("APP_RULE_ID"));
                                    // The rule takes the certification status of the query that
                                    // produced it.
                                    ruleRow.set("VENDOR_ID", isVendorExists ? ds.getValue("VENDOR_ID") : vendorRow.get("VENDOR_ID"));
                                    ruleRow.set("VERIFICATION_STATUS", isVerified);
                                    // findRow skips an identical rule row already queued in this
                                    // batch.
                                    if(dataObj.findRow(ruleRow) == null) {
                                        dataObj.addRow(ruleRow);
                                    }
                                }
                                if(!isProdVendorExists) {
                                    prodvendorRow = new Row("ACPProductVendorRel");
                                    // An existing vendor's ID comes from the result set. A new
                                    // vendor's ID comes from the row queued above. The same choice
                                    // repeats for each deeper link.
                                    prodvendorRow.set("VENDOR_ID", isVendorExists ? ds.getValue("VENDOR_ID") : vendorRow.get("VENDOR_ID"));
                                    // The unknownApps IDs are parsed via toString, so they may
                                    // arrive as any type whose text is a long. A missing key
                                    // throws and ends the whole migration in the outer catch.
                                    prodvendorRow.set("PRODUCT_ID", Long.parseLong(unknownApps.get("PRODUCT_ID").toString()));
                                    Criteria prodVendorRowCrs = new Criteria( Column.getColumn("ACPProductVendorRel", "VENDOR_ID"),prodvendorRow.get("VENDOR_ID"),0);
                                    prodVendorRowCrs = prodVendorRowCrs.and(new Criteria( Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"),prodvendorRow.get("PRODUCT_ID"),0));
                                    if(dataObj.getRow("ACPProductVendorRel", prodVendorRowCrs) == null) {
                                        dataObj.addRow(prodvendorRow);
                                    }else {
                                        prodvendorRow = dataObj.getRow("ACPProductVendorRel", prodVendorRowCrs);
                                    }
                                }
                                // The executable link hangs off the product-vendor link, either
                                // the one from the result set or the one queued or found above.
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
                                // Matching on IS_VERIFIED as well as the IDs lets the same hash
                                // keep one certified and one uncertified row.
                                if(!isHashExeProdVendorExists) {
                                    hashExeProdVendorRow = new Row("ACPHashExeProductVendorRel");
                                    hashExeProdVendorRow.set("EXE_PRODUCT_VENDOR_ID", isExeProdVendorExists ? ds.getValue("EXE_PRODUCT_VENDOR_ID") : exeProdVendorRow.get("EXE_PRODUCT_VENDOR_ID"));
                                    hashExeProdVendorRow.set("FILE_HASH_ID", Long.parseLong(unknownApps.get("FILE_HASH_ID").toString()));
                                    hashExeProdVendorRow.set("IS_VERIFIED", isVerified);
                                    // All rows from one run share the timestamp taken at the
                                    // start.
                                    hashExeProdVendorRow.set("LAST_UPDATED_TIME", currentTime);
                                    hashExeProdVendorRow.set("CUSTOMER_ID", customerId);
                                    Criteria hashelCrs = new Criteria( Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), hashExeProdVendorRow.get("EXE_PRODUCT_VENDOR_ID"),0);
                                    hashelCrs = hashelCrs.and(new Criteria( Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"),hashExeProdVendorRow.get("FILE_HASH_ID"),0));
                                    hashelCrs = hashelCrs.and(new Criteria( Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"),hashExeProdVendorRow.get("IS_VERIFIED"),0));
                                    if(dataObj.getRow("ACPHashExeProductVendorRel", hashelCrs) == null) {
                                        dataObj.addRow(hashExeProdVendorRow);
                                    }
                                }
                                counter++;
                            }
                            // Each page's new rows are committed together, then a fresh DataObject
                            // is started. From that point the in-batch lookups above only see rows
                            // from the current page.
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
                        // The next range starts right after the rows already read.
                        startIndex+=limit;
                    }while(counter==limit);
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
}
