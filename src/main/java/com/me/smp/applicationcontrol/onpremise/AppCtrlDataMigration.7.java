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
 * Scheduled task that copies product rule data from the ProductDetails tables into the ACP
 * product, vendor, executable and hash link tables.
 */
public class AppCtrlDataMigration implements SchedulerExecutionInterface{
	
	private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
	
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
			// The key is written only after every query and page has finished, so a run that
			// throws leaves it unset and the whole migration runs again next time.
			if (AppCtrlParamUtil.getAppCtrlParameterFromDB(key) != null) {
	            appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: productRules data populated key exists so skipping");
	            return;
	        }
	        // One timestamp is shared by every hash link row written in this run.
	        Long currentTime = System.currentTimeMillis();
	        DataObject dataObject = DataAccess.constructDataObject();
	        // All the Productdetails tables added with ProductDetailsRules query      
        	// query to get the Certified vendor product details 
        	SelectQuery selectQuery1 = new SelectQueryImpl(Table.getTable("ProductDetailsRules"));
        	selectQuery1.addJoin(new Join("ProductDetailsRules", "ProductDetailsRepo", new String[]{"PRODUCT_DETAILS_ID"}, new String[]{"PRODUCT_DETAILS_ID"}, Join.INNER_JOIN)); 
        	// The vendor join keeps only vendors whose IS_VERIFIED equals CERTIFIED_VENDOR; the
        	// second query repeats the whole query with UNCERTIFIED_VENDOR instead.
        	Criteria oldVendorCrit1 = new Criteria(Column.getColumn("ProductDetailsRepo", "VENDOR_ID"),
        			Column.getColumn("VendorRepo", "VENDOR_ID"), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("VendorRepo", "IS_VERIFIED"), AppCtrlConstants.CERTIFIED_VENDOR, QueryConstants.EQUAL));
        	selectQuery1.addJoin(new Join("ProductDetailsRepo", "VendorRepo", oldVendorCrit1, Join.INNER_JOIN));
        	// The LEFT joins to the ACP tables let source rows through even when no ACP row
        	// matches. The ACP id columns then come back null, and the loop creates those rows
        	// itself.
        	Criteria prodCrit1 = new Criteria(Column.getColumn("ProductDetailsRepo", "PRODUCT_NAME"), Column.getColumn("ACPProductDetails", "PRODUCT_NAME"), QueryConstants.EQUAL, true);
            selectQuery1.addJoin(new Join("ProductDetailsRepo", "ACPProductDetails", prodCrit1, Join.LEFT_JOIN));
            Criteria vendorCrit1 = new Criteria(Column.getColumn("VendorRepo", "VENDOR_NAME"), Column.getColumn("ACPVendorDetails", "VENDOR_NAME"), QueryConstants.EQUAL, true);
            selectQuery1.addJoin(new Join("VendorRepo", "ACPVendorDetails", vendorCrit1, Join.LEFT_JOIN));
            Criteria prodVendorCrit1 = new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_ID"), Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_ID"), Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), QueryConstants.EQUAL));
            selectQuery1.addJoin(new Join("ACPProductDetails", "ACPProductVendorRel", prodVendorCrit1, Join.LEFT_JOIN));
        	selectQuery1.addJoin(new Join("ProductDetailsRules", "ACPProductRules", new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, Join.LEFT_JOIN)); 	
        	// The executable link is joined only for the given EXECUTABLE_ID. A non-null
        	// EXE_PRODUCT_VENDOR_ID therefore means the product-vendor pair is already linked to
        	// this executable, not to some other one.
        	Criteria exeProdVendorCrit1 = new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"), Column.getColumn("ACPExeProductVendorRel", "PRODUCT_VENDOR_ID"), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID"),unknownApps.get("EXECUTABLE_ID"), QueryConstants.EQUAL));
        	selectQuery1.addJoin(new Join("ACPProductVendorRel", "ACPExeProductVendorRel", exeProdVendorCrit1, Join.LEFT_JOIN));
        	// The hash link must also carry the same IS_VERIFIED as the source vendor. A link
        	// stored with a different status does not count as existing, so a new one is added for
        	// the current status.
        	Criteria hashExeProdVendorCrit1 = new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"), unknownApps.get("FILE_HASH_ID"), QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("VendorRepo", "IS_VERIFIED"), Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), QueryConstants.EQUAL));
        	selectQuery1.addJoin(new Join("ACPExeProductVendorRel", "ACPHashExeProductVendorRel", hashExeProdVendorCrit1, Join.LEFT_JOIN));
        	selectQuery1.addSelectColumn(Column.getColumn("VendorRepo", "VENDOR_NAME"));
        	selectQuery1.addSelectColumn(Column.getColumn("VendorRepo", "IS_VERIFIED"));
        	selectQuery1.addSelectColumn(Column.getColumn("ProductDetailsRepo", "PRODUCT_NAME"));
        	selectQuery1.addSelectColumn(Column.getColumn("ProductDetailsRules", "APP_RULE_ID"));
        	selectQuery1.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_ID"));
        	selectQuery1.addSelectColumn(Column.getColumn("ACPProductDetails", "PRODUCT_ID"));
        	selectQuery1.addSelectColumn(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"));
        	// The alias NEW_RULE_ID separates the ACP rule id from
        	// ProductDetailsRules.APP_RULE_ID, which is selected under its own name.
        	selectQuery1.addSelectColumn(Column.getColumn("ACPProductRules", "APP_RULE_ID", "NEW_RULE_ID"));
        	selectQuery1.addSelectColumn(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"));
        	selectQuery1.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID"));
        	// Sorting by product name gives each page a repeatable order, so consecutive Range
        	// windows walk through the result without reordering between fetches.
        	selectQuery1.addSortColumn(new SortColumn(Column.getColumn("ProductDetailsRepo", "PRODUCT_NAME"), true));
            // Grouping on every selected column collapses identical rows that the joins can
            // repeat, so each combination is handled once per page.
            GroupByClause memberGroupBy = new GroupByClause(selectQuery1.getSelectColumns());
            selectQuery1.setGroupByClause(memberGroupBy);
            queries.add(selectQuery1);
            // query to get the UnCertified vendor product details 
            SelectQuery selectQuery2 = new SelectQueryImpl(Table.getTable("ProductDetailsRules"));            
  		    selectQuery2.addJoin(new Join("ProductDetailsRules", "ProductDetailsRepo", new String[] {"PRODUCT_DETAILS_ID" }, new String[] {"PRODUCT_DETAILS_ID" }, Join.INNER_JOIN));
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
    	    selectQuery3.addJoin(new Join("ProductDetailsRules", "ProductDetailsRepo", new String[] {"PRODUCT_DETAILS_ID" }, new String[] {"PRODUCT_DETAILS_ID" }, Join.INNER_JOIN));
    	    // This query handles products with no vendor. There is no VendorRepo join and no
    	    // IS_VERIFIED column, so rows from it always use UNCERTIFIED_VENDOR as their status.
    	    Criteria prodCrit3 = new Criteria(Column.getColumn("ProductDetailsRepo", "PRODUCT_NAME"), Column.getColumn("ACPProductDetails", "PRODUCT_NAME"), QueryConstants.EQUAL, true);
		    selectQuery3.addJoin(new Join("ProductDetailsRepo", "ACPProductDetails", prodCrit3, Join.LEFT_JOIN));
		    // ACPVendorDetails is matched to the VENDOR_ID passed in unknownApps instead of by
		    // name, so vendor-less products attach to that vendor when it exists.
		    Criteria vendorCrit3 = new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_ID"), unknownApps.get("VENDOR_ID"), QueryConstants.EQUAL, true);
		    selectQuery3.addJoin(new Join("ProductDetailsRepo", "ACPVendorDetails", vendorCrit3, Join.LEFT_JOIN));	
		    Criteria prodVendorCrit3 = new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_ID"), Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_ID"), Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), QueryConstants.EQUAL));
		    selectQuery3.addJoin(new Join("ACPProductDetails", "ACPProductVendorRel", prodVendorCrit3, Join.LEFT_JOIN));
		    selectQuery3.addJoin(new Join("ProductDetailsRules", "ACPProductRules", new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, Join.LEFT_JOIN));		    
		    Criteria exeProdVendorCrit3 = new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"), Column.getColumn("ACPExeProductVendorRel", "PRODUCT_VENDOR_ID"), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID"),unknownApps.get("EXECUTABLE_ID"), QueryConstants.EQUAL));
		    selectQuery3.addJoin(new Join("ACPProductVendorRel", "ACPExeProductVendorRel", exeProdVendorCrit3, Join.LEFT_JOIN));	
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
    	    // Restricts the query to source products whose VENDOR_ID is null.
    	    selectQuery3.setCriteria(new Criteria(Column.getColumn("ProductDetailsRepo", "VENDOR_ID"), null, QueryConstants.EQUAL));
    	    selectQuery3.addSortColumn(new SortColumn(productCol3, true));
            GroupByClause memberGroupBy3 = new GroupByClause(selectQuery3.getSelectColumns());
            selectQuery3.setGroupByClause(memberGroupBy3);
            queries.add(selectQuery3);
	        for(SelectQuery query : queries) {
	        	int length = 0;
	        	int index = 0;
		        // This is the page size passed as the row count to Range; length is the start row.
		        // With 6000 rows the pages start at 0, 2500 and 5000, and the third page returns
		        // 1000 rows, which ends the loop.
		        int offSet = 2500;
		        // fetch in pages of offSet rows until a page comes back short
		        do {
			        Row vendorRow = null;
			        Row prodRow = null;
			        Row prodvendorRow = null;
			        Row exeProdVendorRow = null;
			        Row hashExeProdVendorRow = null;
			        Row ruleRow = null;
			        // The flags and rows are reset for every page, and the rows are also cleared
			        // after each result row, so nothing leaks from one row into the next.
			        Boolean isVendorExists = false;
			        Boolean isProdExists = false;
			        Boolean isProdVendorExists = false;
			        Boolean isProductRuleExists = false;
			        Boolean isExeProdVendorExists = false;
			        Boolean isHashExeProdVendorExists = false;
			        
			        query.setRange(new Range(length, offSet));
			        // Each page opens its own connection and closes it below. The finally block
			        // closes only the last connection and dataSet that were left assigned.
			        connection = RelationalAPI.getInstance().getConnection();
					dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
					if (dataSet != null) {
		        		// index counts the rows read in this page and drives both the flush and
		        		// the loop condition.
		        		index = 0;
						while (dataSet.next()) {
							// Each flag is true only when the query selects that column and the
							// row holds a non-null value. A false flag means the row is created
							// below, or reused from the pending DataObject.
							isVendorExists = query.getSelectColumns().contains(Column.getColumn("ACPVendorDetails", "VENDOR_ID")) && dataSet.getValue("VENDOR_ID") != null;
			        		isProdExists = query.getSelectColumns().contains(Column.getColumn("ACPProductDetails", "PRODUCT_ID")) && dataSet.getValue("PRODUCT_ID") != null;
			        		isProdVendorExists = query.getSelectColumns().contains(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID")) && dataSet.getValue("PRODUCT_VENDOR_ID") != null;
			        		isProductRuleExists = query.getSelectColumns().contains(Column.getColumn("ACPProductRules", "APP_RULE_ID", "NEW_RULE_D")) && dataSet.getValue("NEW_RULE_ID") != null;
			        		isExeProdVendorExists = query.getSelectColumns().contains(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID")) && dataSet.getValue("EXE_PRODUCT_VENDOR_ID") != null;
			        		isHashExeProdVendorExists = query.getSelectColumns().contains(Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID")) && dataSet.getValue("HASH_EXE_PROD_VENDOR_ID") != null;
			        		// When the status is absent, the row falls back to UNCERTIFIED_VENDOR.
			        		Integer verificationStatus = query.getSelectColumns().contains(Column.getColumn("VendorRepo", "IS_VERIFIED")) && dataSet.getValue("IS_VERIFIED") != null ? Integer.parseInt(dataSet.getValue("IS_VERIFIED").toString()) : AppCtrlConstants.UNCERTIFIED_VENDOR;
			        		// Before a row is added, the pending DataObject is searched by name.
			        		// Source rows in the same page that share a vendor name then reuse one
			        		// uncommitted row and its generated VENDOR_ID, instead of adding
			        		// duplicates.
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
			        		if (!isProdVendorExists) {
			        			prodvendorRow = new Row("ACPProductVendorRel");
			        			// When the product or vendor row was not in the result, prodRow or
			        			// vendorRow was created or reused above, so its generated id is
			        			// taken from there.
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
			        		if (!isExeProdVendorExists) {
				        		exeProdVendorRow = new Row("ACPExeProductVendorRel");
				        		// This is the same pattern one level down. The product-vendor id
				        		// comes from the result row when it exists, otherwise from
				        		// prodvendorRow, which the block above has just set.
				        		exeProdVendorRow.set("PRODUCT_VENDOR_ID",  isProdVendorExists? dataSet.getValue("PRODUCT_VENDOR_ID") : prodvendorRow.get("PRODUCT_VENDOR_ID"));
				        		// unknownApps must hold EXECUTABLE_ID and FILE_HASH_ID as values
				        		// whose text parses as a long. A missing or non-numeric value
				        		// throws, which aborts the migration and leaves the key unset.
				        		exeProdVendorRow.set("EXECUTABLE_ID",  Long.parseLong(unknownApps.get("EXECUTABLE_ID").toString()));
				        		Criteria exeProdVendorCriteria = new Criteria(Column.getColumn("ACPExeProductVendorRel", "PRODUCT_VENDOR_ID"), exeProdVendorRow.get("PRODUCT_VENDOR_ID"), QueryConstants.EQUAL);
				        		exeProdVendorCriteria = exeProdVendorCriteria.and(new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID"), exeProdVendorRow.get("EXECUTABLE_ID"), QueryConstants.EQUAL));
				        		if (dataObject.getRow("ACPExeProductVendorRel", exeProdVendorCriteria) == null) {
				        			dataObject.addRow(exeProdVendorRow);
								} else {
									exeProdVendorRow = dataObject.getRow("ACPExeProductVendorRel", exeProdVendorCriteria);
								}
			        		}
			        		if (!isHashExeProdVendorExists) {
			        		   hashExeProdVendorRow = new Row("ACPHashExeProductVendorRel");
			        		   hashExeProdVendorRow.set("EXE_PRODUCT_VENDOR_ID", isExeProdVendorExists? dataSet.getValue("EXE_PRODUCT_VENDOR_ID") : exeProdVendorRow.get("EXE_PRODUCT_VENDOR_ID"));
			        		   hashExeProdVendorRow.set("FILE_HASH_ID", Long.parseLong(unknownApps.get("FILE_HASH_ID").toString()));
				        	   hashExeProdVendorRow.set("IS_VERIFIED", verificationStatus);
				        	   hashExeProdVendorRow.set("LAST_UPDATED_TIME", currentTime);
				               hashExeProdVendorRow.set("CUSTOMER_ID", customerID);
				        	   Criteria hashExeProdVendorCriteria = new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), hashExeProdVendorRow.get("EXE_PRODUCT_VENDOR_ID"), QueryConstants.EQUAL);
				        	   hashExeProdVendorCriteria = hashExeProdVendorCriteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"), hashExeProdVendorRow.get("FILE_HASH_ID"), QueryConstants.EQUAL));
				        	   // IS_VERIFIED is part of the duplicate check, matching the join
				        	   // condition in the query, so the same hash and executable pair may
				        	   // hold one row for each status.
				        	   hashExeProdVendorCriteria = hashExeProdVendorCriteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), hashExeProdVendorRow.get("IS_VERIFIED"), QueryConstants.EQUAL));
			        	       // Unlike the other tables, a pending duplicate is simply skipped,
			        	       // because nothing later in the row needs this row's id.
			        	       if (dataObject.getRow("ACPHashExeProductVendorRel", hashExeProdVendorCriteria) == null) {
			        	    	   dataObject.addRow(hashExeProdVendorRow);
								}
			        		}
			        		// A rule row needs a PRODUCT_VENDOR_ID. It is written only when that
			        		// id came from the result or from prodvendorRow created for this row.
			        		if ( !isProductRuleExists && (isProdVendorExists || prodvendorRow != null)) {
			                    ruleRow = new Row("ACPProductRules");
			                    ruleRow.set("APP_RULE_ID", dataSet.getValue("APP_RULE_ID"));
			                    ruleRow.set("PRODUCT_VENDOR_ID", isProdVendorExists ? dataSet.getValue("PRODUCT_VENDOR_ID") : prodvendorRow.get("PRODUCT_VENDOR_ID"));
			                    ruleRow.set("VERIFICATION_STATUS", verificationStatus);
			                    // findRow checks the pending DataObject for an identical rule row,
			                    // so a rule repeated within the page is added only once.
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
						// Rows are committed once per page, and a fresh DataObject is started.
						// De-duplication in the loop therefore covers only the current page. Rows
						// committed by earlier pages are seen again through the query joins on the
						// next fetch.
						if (index > 0 && !dataObject.isEmpty()) {	
							DataAccess.add(dataObject);	
			    			dataObject = DataAccess.constructDataObject();
			    		}
			        }
					// length advances by the page size whether or not the page was full. The loop
					// condition below decides whether another fetch happens.
					length += offSet;
					// Close failures are logged and ignored, so a failed close does not stop
					// paging.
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
	        // The parameter is stored only after all three queries have finished, which marks the
	        // migration as done for later runs.
	        AppCtrlParamUtil.updateAppCtrlParameter(key, String.valueOf(1));
	        appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: ProductRules data migration completed");
		} catch(Exception e) {
			// Any failure is logged and swallowed. Pages already committed by DataAccess.add stay
			// in the database, and the missing key makes the next run repeat the work.
			appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: Exception occurred while populating vendor details table in plugin", e);
		} finally {
			// This closes whatever dataSet and connection were last assigned, including ones left
			// open when an exception interrupted a page.
			AppCtrlDBUtil dbUtil = new AppCtrlDBUtil();
			dbUtil.safelyClosingConnection(dataSet, connection, sourceMethod);
		}
	}
	
	
	
}
