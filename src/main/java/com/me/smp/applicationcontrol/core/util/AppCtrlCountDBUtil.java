/*
 * Builds and runs count queries for a dashboard card of applications that no rule matches, and
 * fills an ApplicationCountBean with four numbers: products, verified executables, file hashes and
 * store apps. getGreylistApplicationCountBean builds each query from the ACP relation tables, a
 * per-card resource subquery and rule subqueries from AppCtrlRulesUtil. It passes each query
 * through the RBCA and security-managed-computer query providers, then hands it to
 * getCountDetailsFromQuery. That helper opens a connection, reads the first column of the first
 * row as an Integer and closes everything, returning 0 instead of throwing. The vendor rule
 * subquery and its join criteria are built once and shared by three of the queries.
 */
package com.me.smp.applicationcontrol.core.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.me.smp.applicationcontrol.api.v1.model.countcard.ApplicationCountBean;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.webclient.AppCtrlWebClientUtil;
import com.me.smp.common.dataprovider.RBCAQueryProvider;
import com.me.smp.common.dataprovider.SecurityComputerQueryProvider;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppCtrlCountDBUtil {

	/**
	 * Shared by every instance; failures in count queries are logged here rather than rethrown.
	 */
	private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");

	/**
	 * Runs four separate count queries and stores each result on the bean. A query that fails or
	 * returns no row leaves 0 in its slot without stopping the others, because
	 * getCountDetailsFromQuery catches its own errors. Exceptions can still escape while the
	 * queries are being built, for example from a null customGroupID or a missing key in the
	 * unknown-ID map.
	 */
	public ApplicationCountBean getGreylistApplicationCountBean(Long customGroupID, Integer cgCategory, Long loginID,
			Long customerID, Boolean isForMetrack) throws Exception {
		
		ApplicationCountBean greyListCountBean = new ApplicationCountBean();
		// The map is read below for both the plain and MAC_ variant of each unknown ID. Each value
		// goes through toString and Long.parseLong, so an absent key throws NullPointerException
		// and a non-numeric value throws NumberFormatException.
		HashMap unknownAppIDs = new AppCtrlParamUtil().getUnknownAppIDsFromCache(null, customerID);

		// The kind 1 rule subquery and vendorRuleJoinCrit are reused by the product, executable
		// and file hash queries, so they are built before any of them. The criteria match on
		// vendor and also tie the hash row's IS_VERIFIED to the rule's VERIFICATION_STATUS, so a
		// vendor rule only matches hash rows in the verification state it names.
		DerivedTable 	associatedVendortable = 	AppCtrlRulesUtil.getRuleSubQuery(1,customGroupID.toString(),true,customerID);
		Criteria 		vendorRuleJoinCrit 	 = 	new Criteria(Column.getColumn("ACPProductVendorRel","VENDOR_ID"),Column.getColumn(associatedVendortable.getTableAlias(),"VENDOR_ID"),0).and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel","IS_VERIFIED"),Column.getColumn(associatedVendortable.getTableAlias(),"VERIFICATION_STATUS"),0));
		// Used only by the executable and file hash queries. The product query builds its own
		// prodVendorJoinCrit below, which is identical except that the PRODUCT_ID comparison uses
		// code 9 instead of 8.
		Criteria 		productVendorJoinCrit = new Criteria(Column.getColumn("ACPExeProductVendorRel","PRODUCT_VENDOR_ID"),Column.getColumn("ACPProductVendorRel","PRODUCT_VENDOR_ID"),0).and(new Criteria(Column.getColumn("ACPProductVendorRel","PRODUCT_ID"),new Long[] {Long.parseLong(unknownAppIDs.get("PRODUCT_ID").toString()),Long.parseLong(unknownAppIDs.get("MAC_PRODUCT_ID").toString())},8));

		// Products not covered by any vendor or product rule
		DerivedTable resourceProductTable = AppCtrlWebClientUtil.getResoureAppListQueryForDashboard(customGroupID.toString(),cgCategory,loginID, customerID, "UnmanagedProducts");

		// The type 2 joins walk from the hash row to its executable-product-vendor row and on to
		// its product-vendor row, then restrict the rows to the hash IDs listed by the
		// UnmanagedProducts resource subquery.
		SelectQuery productQuery = new SelectQueryImpl(Table.getTable("ACPHashExeProductVendorRel"));
		productQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPExeProductVendorRel", new String[] { "EXE_PRODUCT_VENDOR_ID" }, new String[] { "EXE_PRODUCT_VENDOR_ID" }, 2));

		Criteria 		prodVendorJoinCrit  = new Criteria(Column.getColumn("ACPExeProductVendorRel","PRODUCT_VENDOR_ID"),Column.getColumn("ACPProductVendorRel","PRODUCT_VENDOR_ID"),0).and(new Criteria(Column.getColumn("ACPProductVendorRel","PRODUCT_ID"),new Long[] {Long.parseLong(unknownAppIDs.get("PRODUCT_ID").toString()),Long.parseLong(unknownAppIDs.get("MAC_PRODUCT_ID").toString())},9));
		productQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel", prodVendorJoinCrit , 2));
		productQuery.addJoin(new Join(Table.getTable("ACPHashExeProductVendorRel"),  resourceProductTable, new String[]{"HASH_EXE_PROD_VENDOR_ID"}, new String[]{"HASH_EXE_PROD_VENDOR_ID"}, 2));

		// The kind 2 rule subquery is matched per product-vendor and, like the vendor criteria,
		// per verification state.
		DerivedTable 	associatedProductDtable = AppCtrlRulesUtil.getRuleSubQuery(2,customGroupID.toString(),true,customerID);
		Criteria 		productRuleJoinCrit = new Criteria(Column.getColumn("ACPProductVendorRel","PRODUCT_VENDOR_ID"),Column.getColumn(associatedProductDtable.getTableAlias(),"PRODUCT_VENDOR_ID"),0).and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel","IS_VERIFIED"),Column.getColumn(associatedProductDtable.getTableAlias(),"VERIFICATION_STATUS"),0));

		// Both rule subqueries are joined with type 1, unlike the type 2 joins above. The criteria
		// below then require their alias columns to be null, so a row is counted only when neither
		// subquery supplied a match for it.
		productQuery.addJoin(new Join(Table.getTable("ACPProductVendorRel"),associatedVendortable,vendorRuleJoinCrit,1));
		productQuery.addJoin(new Join(Table.getTable("ACPProductVendorRel"),associatedProductDtable,productRuleJoinCrit,1));

		Criteria unassociatedAppCri = new Criteria(Column.getColumn(associatedVendortable.getTableAlias(),"VENDOR_ID"),null,0);
		unassociatedAppCri = unassociatedAppCri.and(new Criteria(Column.getColumn(associatedProductDtable.getTableAlias(),"PRODUCT_VENDOR_ID"),null,0));
		unassociatedAppCri = unassociatedAppCri.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel","CUSTOMER_ID"),customerID,0));
		productQuery.setCriteria(unassociatedAppCri);

		// Grouping by product-vendor and IS_VERIFIED folds the many hash rows of one product into
		// one row per verification state. A product seen with two different IS_VERIFIED values
		// therefore gives two grouped rows and counts twice in the outer query.
		Column countColumn = Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID");
		productQuery.addSelectColumn(countColumn);

        List<Column> groupByList = new ArrayList<>();
        groupByList.add(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"));
        groupByList.add(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"));

        productQuery.setGroupByClause(new GroupByClause(groupByList));
        // Both providers return the query to use, so the result is reassigned each time. They are
        // applied to the inner query, so whatever they add becomes part of the grouped query that
        // is counted.
        productQuery = RBCAQueryProvider.getRBCAQueryUsingCG(productQuery, loginID);
		productQuery = SecurityComputerQueryProvider.getSecurityManagedComputerQuery(productQuery,AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS);


        // Count the grouped rows of the inner query
        SelectQuery productOuterQuery = new SelectQueryImpl(new DerivedTable("productQuery", productQuery));
        // The count runs over the grouped rows by wrapping the inner query as the derived table
        // productQuery; for example, three grouped rows give a product count of 3.
        productOuterQuery.addSelectColumn(
                Column.getColumn("productQuery", "PRODUCT_VENDOR_ID").count());

        Integer productCount = getCountDetailsFromQuery(productOuterQuery);

        greyListCountBean.setProductCount(productCount);

        // Verified executables not covered by any vendor or executable rule
        DerivedTable resourceAppTable = AppCtrlWebClientUtil.getResoureAppListQueryForDashboard(customGroupID.toString(),cgCategory,loginID, customerID,"UnmanagedExecutables");

        // This uses the same hash-to-product-vendor chain as the product query. Here the
        // executable join also compares EXECUTABLE_ID with both unknown executable IDs, and the
        // product join reuses productVendorJoinCrit.
        SelectQuery exeQuery = new SelectQueryImpl(Table.getTable("ACPHashExeProductVendorRel"));

        Criteria 	  exeProductVendorJoinCrit = new Criteria(Column.getColumn("ACPHashExeProductVendorRel","EXE_PRODUCT_VENDOR_ID"),Column.getColumn("ACPExeProductVendorRel","EXE_PRODUCT_VENDOR_ID"),0).and(new Criteria(Column.getColumn("ACPExeProductVendorRel","EXECUTABLE_ID"),new Long[]{Long.parseLong(unknownAppIDs.get("EXECUTABLE_ID").toString()), Long.parseLong(unknownAppIDs.get("MAC_EXECUTABLE_ID").toString())},9));
        exeQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPExeProductVendorRel", exeProductVendorJoinCrit, 2));

        exeQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel", productVendorJoinCrit , 2));
		exeQuery.addJoin(new Join(Table.getTable("ACPHashExeProductVendorRel"),  resourceAppTable, new String[]{"HASH_EXE_PROD_VENDOR_ID"}, new String[]{"HASH_EXE_PROD_VENDOR_ID"}, 2));

        // The kind 3 rule subquery is joined on EXE_PRODUCT_VENDOR_ID alone, with no verification
        // match, and no product rule subquery is joined in this query.
        DerivedTable associatedDtable = AppCtrlRulesUtil.getRuleSubQuery(3, customGroupID.toString(), true, customerID);

		exeQuery.addJoin(new Join(Table.getTable("ACPProductVendorRel"), associatedVendortable, vendorRuleJoinCrit, 1));
       	exeQuery.addJoin(new Join(Table.getTable("ACPHashExeProductVendorRel"), associatedDtable, new String[]{"EXE_PRODUCT_VENDOR_ID"}, new String[]{"EXE_PRODUCT_VENDOR_ID"}, 1));

        // Keeps this customer's hash rows that have no executable rule and no vendor rule, and
        // only those whose IS_VERIFIED equals 1.
        Criteria unAssociatedExeCriteria = new Criteria(Column.getColumn(associatedDtable.getTableAlias(),"EXE_PRODUCT_VENDOR_ID"),null,0);
        unAssociatedExeCriteria = unAssociatedExeCriteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel","CUSTOMER_ID"),customerID,0));
		unAssociatedExeCriteria = unAssociatedExeCriteria.and(Column.getColumn("ACPHashExeProductVendorRel","IS_VERIFIED"),Integer.valueOf(1),0);
        unAssociatedExeCriteria = unAssociatedExeCriteria.and(Column.getColumn(associatedVendortable.getTableAlias(),"VENDOR_ID"),null,0);

        exeQuery.setCriteria(unAssociatedExeCriteria);
        // There is no group by here, so the count covers every joined row. An executable that
        // appears in several joined rows adds one for each row, not one in total.
        Column exeCountCol = new Column("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID").count();
        exeQuery.addSelectColumn(exeCountCol);

        exeQuery = RBCAQueryProvider.getRBCAQueryUsingCG(exeQuery,loginID);
        exeQuery = SecurityComputerQueryProvider.getSecurityManagedComputerQuery(exeQuery,AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS);

        Integer exeCount = getCountDetailsFromQuery(exeQuery);

        greyListCountBean.setVerifiedExeCount(exeCount);

        // File hashes not covered by any vendor or file hash rule
        DerivedTable resourceFileHashTable = AppCtrlWebClientUtil.getResoureAppListQueryForDashboard(customGroupID.toString(),cgCategory,loginID, customerID,"UnmanagedFileHash");

        SelectQuery fileHashQuery = new SelectQueryImpl(Table.getTable("ACPHashExeProductVendorRel"));

        // The executable join here also compares IS_VERIFIED with 1 using code 1, and compares
        // FILE_HASH_ID with both unknown file hash IDs. This filtering therefore happens in the
        // join rather than in the WHERE criteria.
        Criteria hashExeProductVendorJoinCrit = new Criteria(Column.getColumn("ACPHashExeProductVendorRel","EXE_PRODUCT_VENDOR_ID"),Column.getColumn("ACPExeProductVendorRel","EXE_PRODUCT_VENDOR_ID"),0).and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel","IS_VERIFIED"),Integer.valueOf(1),1)).and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel","FILE_HASH_ID"),new Long[]{Long.parseLong(unknownAppIDs.get("FILE_HASH_ID").toString()), Long.parseLong(unknownAppIDs.get("MAC_FILE_HASH_ID").toString())},9));
        fileHashQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPExeProductVendorRel", hashExeProductVendorJoinCrit, 2));
        fileHashQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel", productVendorJoinCrit , 2));
		fileHashQuery.addJoin(new Join(Table.getTable("ACPHashExeProductVendorRel"),  resourceFileHashTable, new String[]{"HASH_EXE_PROD_VENDOR_ID"}, new String[]{"HASH_EXE_PROD_VENDOR_ID"}, 2));

        // The earlier join keeps its own reference to the kind 3 table, so reassigning this
        // variable to the kind 4 subquery does not change exeQuery.
        associatedDtable = AppCtrlRulesUtil.getRuleSubQuery(4, customGroupID.toString(), true, customerID);

        fileHashQuery.addJoin(new Join(Table.getTable("ACPProductVendorRel"), associatedVendortable, vendorRuleJoinCrit, 1));
       	fileHashQuery.addJoin(new Join(Table.getTable("ACPHashExeProductVendorRel"), associatedDtable, new String[]{"FILE_HASH_ID"}, new String[]{"FILE_HASH_ID"}, 1));

        Criteria unAssociatedFileHashCriteria = new Criteria(Column.getColumn(associatedDtable.getTableAlias(),"FILE_HASH_ID"),null,0);
        unAssociatedFileHashCriteria = unAssociatedFileHashCriteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel","CUSTOMER_ID"),customerID,0));
		unAssociatedFileHashCriteria = unAssociatedFileHashCriteria.and(new Criteria(Column.getColumn(associatedVendortable.getTableAlias(),"VENDOR_ID"),null,0));

		fileHashQuery.setCriteria(unAssociatedFileHashCriteria);
        // Ungrouped like the executable count, so a file hash that appears in several joined rows
        // is counted once per row.
        Column fileHashCountCol = new Column("ACPHashExeProductVendorRel", "FILE_HASH_ID").count();
        fileHashQuery.addSelectColumn(fileHashCountCol);

        fileHashQuery = RBCAQueryProvider.getRBCAQueryUsingCG(fileHashQuery,loginID);
        fileHashQuery = SecurityComputerQueryProvider.getSecurityManagedComputerQuery(fileHashQuery,AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS);

        Integer fileHashCount = getCountDetailsFromQuery(fileHashQuery);

        greyListCountBean.setFileHashCount(fileHashCount);


		// Store apps not covered by any store app rule
		DerivedTable resourceStoreList = AppCtrlWebClientUtil.getResoureAppListQueryForDashboard(customGroupID.toString(), cgCategory, loginID, customerID, "UnmanagedStoreApps");

		// Store apps come from StoreAppRepo alone and have no vendor, product or hash chain, so
		// neither the vendor rule subquery nor the unknown-ID filters apply here.
		SelectQuery storeQuery = new SelectQueryImpl(Table.getTable("StoreAppRepo"));

		storeQuery.addJoin(new Join(Table.getTable("StoreAppRepo"), resourceStoreList, new String[]{"STOREAPP_ID"}, new String[]{"STOREAPP_ID"}, 2));

		// The kind 9 rule subquery is matched on STOREAPP_ID; a null alias column in the criteria
		// below means no rule row matched.
		associatedDtable = AppCtrlRulesUtil.getRuleSubQuery(9, customGroupID.toString(), true, customerID);

		storeQuery.addJoin(new Join(Table.getTable("StoreAppRepo"), associatedDtable, new String[]{"STOREAPP_ID"}, new String[]{"STOREAPP_ID"}, 1));

		Criteria unAssociatedStoreCriteria = new Criteria(Column.getColumn(associatedDtable.getTableAlias(), "STOREAPP_ID"), null, 0);
		unAssociatedStoreCriteria = unAssociatedStoreCriteria.and(new Criteria(Column.getColumn("StoreAppRepo", "CUSTOMER_ID"), customerID, 0));

		storeQuery.setCriteria(unAssociatedStoreCriteria);
		Column storeCountCol = new Column("StoreAppRepo", "STOREAPP_ID").count();
		storeQuery.addSelectColumn(storeCountCol);

		storeQuery = RBCAQueryProvider.getRBCAQueryUsingCG(storeQuery, loginID);
		storeQuery = SecurityComputerQueryProvider.getSecurityManagedComputerQuery(storeQuery, AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORM);

		Integer storeAppCount = getCountDetailsFromQuery(storeQuery);

		greyListCountBean.setStoreAppCount(storeAppCount);

        return greyListCountBean;
	}

	/**
	 * Returns the first column of the first row parsed as an int; for example, a value of 42 gives
	 * 42. An empty result, a null DataSet or any exception gives 0, and the exception is logged. A
	 * null value, or a number outside int range, also ends up as 0 through the catch. The early
	 * return still runs the finally block, so the DataSet and connection are closed on every path.
	 */
	public Integer getCountDetailsFromQuery(SelectQuery selectQuery){
		final 	String 					    sourceMethod 		 		 = "getCountDetailsFromQuery";
		Connection 						    connection 			 		 = null;
		DataSet				 		        ds 					 		 = null;

		int count=0;

		try {
			connection 	  = RelationalAPI.getInstance().getConnection();
			ds 			  = RelationalAPI.getInstance().executeQuery(selectQuery,connection);

			if(ds != null && ds.next()){
				  count=Integer.parseInt(ds.getValue(1).toString());
				  return count;
			}

		} catch (Exception ex) {
			appCtrlLogger.log(Level.SEVERE,"Exception while getting Count details :: ", ex);
		} finally{
			new AppCtrlDBUtil().safelyClosingConnection(ds,connection,sourceMethod);
		}
		return count;
	}
}
