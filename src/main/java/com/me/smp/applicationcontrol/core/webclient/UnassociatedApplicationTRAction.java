/*
 * Builds the list-view queries for three views, UnassociatedProduct, UnassociatedExecutable and
 * UnassociatedStoreApp, which show products, executable hashes or store apps on the managed
 * computers that no application-control rule matches. getSelectQuery reads the platform filter and
 * customer and builds a per-view inner query in getBaseQuery. It wraps that query as the derived
 * table baseQuery, and addOuterQuery joins detail tables onto it. A plain reference query from
 * getOriginalQuery goes with it to the inherited rearrangeJoins, whose result wins when not null.
 * setCriteria later reaches back into the inner query to filter and group it and to add the COUNT
 * column the outer query already selects, so both calls must run before the query is usable.
 */
package com.me.smp.applicationcontrol.core.webclient;

import com.adventnet.client.components.table.web.DMViewRetriver;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.webclient.common.metaqueryfw.DCMetaQueryVRAction;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.util.AppCtrlLogUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlParamUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlRulesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class UnassociatedApplicationTRAction extends DCMetaQueryVRAction {

	private static final Logger LOGGER =  Logger.getLogger("WebClientLogger");
    /**
     * Fills the {0} placeholder of the AppCtrlLogUtil warnings so each log line names this class.
     */
    private static String sourceClass = UnassociatedApplicationTRAction.class.getName();
	
	@Override
	protected SelectQuery getBaseQuery(ViewContext viewCtx) {
		return null;
	}

	@Override
	protected SelectQuery getMetaQuery(DerivedTable baseQueryDtab) {
		return null;
	}

	@Override
	protected SelectQuery getReferenceQuery() {
		return null;
	}
	
	@Override
	public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception {
		// The view is chosen by the context's unique ID, which must be one of the three names the
		// switches below handle; the customViewId argument does not steer the choice.
		String viewName = viewCtx.getUniqueId();
		try
		{
			HttpServletRequest request = viewCtx.getRequest();
			Long customerID=CustomerInfoUtil.getInstance().getCustomerId(); 
			String platformIDStr = request.getParameter("platformFilter");
			// Null, empty or "all" (any case) become -1, meaning every platform; "2" becomes 2; a
			// non-numeric value throws NumberFormatException, which the catch below logs before
			// returning null.
			Integer platformID = ((platformIDStr != null) && (!platformIDStr.equalsIgnoreCase("")) && (!platformIDStr.equalsIgnoreCase("all")))?Integer.parseInt(platformIDStr):-1;
			
			SelectQuery baseQuery = getBaseQuery(viewName, platformID, customerID);
			DerivedTable baseTable = getBaseDerivedTable(baseQuery);
			// The outer query reads only from the derived table; addOuterQuery joins detail tables
			// onto it through columns named after baseQuery.
			SelectQuery metaQuery = new SelectQueryImpl(baseTable);
			addOuterQuery(metaQuery, viewName, baseTable);
			SelectQuery originalQuery = getOriginalQuery(viewName);
			
			// The reference query is handed with the meta query to the inherited rearrangeJoins;
			// when that returns null the meta query is used as built.
			SelectQuery interChangeQuery = rearrangeJoins(metaQuery, originalQuery, viewCtx);
			
			if(interChangeQuery == null) {
				return metaQuery;
			}
			return interChangeQuery;
		}
		catch(Exception e)
		{
			AppCtrlLogUtil.addLog(LOGGER, Level.WARNING, "{0} : getSelectQuery : Exception occurred while constructing query for view : {1}", new Object[] { sourceClass, viewName }, e);
		}
		return null;
	}
	

	@Override
	public DerivedTable getBaseDerivedTable(SelectQuery selectQuery) throws Exception	{
		// The name baseQuery is what getTableName() returns for this table, so every column
		// addOuterQuery reads from it is qualified with that name.
		DerivedTable derivedTable = new DerivedTable("baseQuery", selectQuery);
		return derivedTable;
	}

	@Override
	protected SelectQuery fetchAndCacheSelectQuery (ViewContext viewContext) throws Exception
	{
		// Get the ListViewConfiguration from ViewContext which contains the user created ListView details.
		DataObject tableViewDO = viewContext.getModel().getViewConfiguration();
		// Get the CVNAME
		Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", "CVNAME");
		// Each fetch rebuilds the query from the current request parameters through
		// getSelectQuery.
		return getSelectQuery(customViewId, viewContext);
	}

	@Override
	public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
		try
		{
			AppCtrlParamUtil.invokeACPReportUsageUpdation(viewCtx.getUniqueId());
			
			// Role, view and unknown-search criteria go into the inner query, so they act on raw
			// rows before grouping, while search and sort are set on the outer query.
			SelectQuery subquery = getBaseQueryFromMetaQuery(selectQuery);
			// The returned query is reassigned, so the steps below work on whatever getRBCAQuery
			// produced.
			subquery = getRBCAQuery(subquery,viewCtx);
			DMViewRetriver.criteria(subquery, viewCtx);
			
			this.setSearchCriteria(selectQuery, viewCtx);
			AppCtrlWebClientUtil.setCriteriaForUnknownSearch(subquery, viewCtx);
			// The group-by is set before the COUNT column is added, so it covers only the columns
			// already selected; for products that is PRODUCT_VENDOR_ID, VENDOR_ID, PRODUCT_ID and
			// IS_VERIFIED, plus anything the calls above added.
			subquery.setGroupByClause(new GroupByClause(subquery.getSelectColumns()));
			// ResAppTable must be a table or alias reachable in the inner query; the maximum is
			// aliased COUNT, the name addOuterQuery selects from baseQuery, so the outer query
			// depends on this step.
			Column countColumn = new Column("ResAppTable","COUNT").maximum();
			countColumn.setColumnAlias("COUNT");
			subquery.addSelectColumn(countColumn);
			this.setColumnSort(selectQuery, viewCtx);
		}
		catch(Exception e)
		{
			// A failure here leaves the query with whatever criteria were applied before the
			// exception.
			AppCtrlLogUtil.addLog(LOGGER, Level.WARNING, "{0} : setCriteria : Exception occurred while setting criteria for view : {1}", new Object[] { sourceClass, viewCtx.getUniqueId() }, e);
		}
	}
	
	/**
	 * Builds the inner query for one view, scoped by the login ID, platform and customer; any
	 * exception is logged and null is returned.
	 */
	private SelectQuery getBaseQuery(String viewName, Integer platformID, Long customerID){
		
		try{
			long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
			SelectQuery selectQuery = null;
			Table baseTable = null;
			DerivedTable ruleTable1 = null, ruleTable2 = null;			
			List<Column> selColumns = new ArrayList<Column>();
			Criteria criteria = null;
			String joinCol = null, joinCol2 = null;
			Criteria ruleTable1JoinCriteria  = null, ruleTable2JoinCriteria  = null;
			// Every view joins its base table to this managed-computer table with join type 2.
			DerivedTable managedTable = new AppCtrlWebClientUtil().getAssociatedComputerList(loginId, viewName, platformID, customerID);
			AppCtrlParamUtil appCtrlParamUtil = new AppCtrlParamUtil(); 
			
			switch(viewName){
				case "UnassociatedProduct":
					baseTable = Table.getTable("ACPProductVendorRel");
					joinCol  = "PRODUCT_VENDOR_ID";
					joinCol2 = "VENDOR_ID";
					
					// For -1 the cache lookup gets null in place of a platform, and the map is
					// then read by its PRODUCT_ID and MAC_PRODUCT_ID keys.
					HashMap unknownAppIDs = appCtrlParamUtil.getUnknownAppIDsFromCache(((platformID!=-1)?platformID:null),customerID);
					Criteria managedTableJoinCriteria = new Criteria(Column.getColumn(baseTable.getTableName(),joinCol), new Column(managedTable.getTableName(),joinCol),0);
					// All platforms: both unknown-ID entries are compared with comparator 1 and
					// ANDed; one platform: platformID indexes UNKNOWN_PRODUCT_ID to pick the map
					// key, and an index outside that array throws, so the method returns null.
					if(platformID == -1){
						managedTableJoinCriteria = managedTableJoinCriteria.and(new Criteria(Column.getColumn(baseTable.getTableName(),"PRODUCT_ID"), unknownAppIDs.get("PRODUCT_ID"), 1).
								and(new Criteria(Column.getColumn(baseTable.getTableName(),"PRODUCT_ID"), unknownAppIDs.get("MAC_PRODUCT_ID"), 1)));
					}
					else{
						managedTableJoinCriteria = managedTableJoinCriteria.and(new Criteria(Column.getColumn(baseTable.getTableName(),"PRODUCT_ID"), unknownAppIDs.get(AppCtrlConstants.UNKNOWN_PRODUCT_ID[platformID]), 1));
					}
					selectQuery = new SelectQueryImpl(baseTable);
					selectQuery.addJoin(new Join(baseTable, managedTable, managedTableJoinCriteria, 2));
					
					// Rule subqueries with codes 2 and 1 are matched per product-vendor pair and
					// per vendor respectively.
					ruleTable1 = AppCtrlRulesUtil.getRuleSubQuery(2,null,true,customerID);
					ruleTable2 = AppCtrlRulesUtil.getRuleSubQuery(1,null,true,customerID);
					
					// A rule row matches only when its VERIFICATION_STATUS equals the managed
					// row's IS_VERIFIED, besides the ID match.
					ruleTable1JoinCriteria = new Criteria(Column.getColumn(baseTable.getTableName(),joinCol), new Column(ruleTable1.getTableName(),joinCol),0);
					ruleTable1JoinCriteria = ruleTable1JoinCriteria.and(new Criteria(new Column(managedTable.getTableName(),"IS_VERIFIED"), new Column(ruleTable1.getTableName(),"VERIFICATION_STATUS"),0));
					
					ruleTable2JoinCriteria = new Criteria(Column.getColumn(baseTable.getTableName(),joinCol2), new Column(ruleTable2.getTableName(),joinCol2),0);
					ruleTable2JoinCriteria = ruleTable2JoinCriteria.and(new Criteria(new Column(managedTable.getTableName(),"IS_VERIFIED"), new Column(ruleTable2.getTableName(),"VERIFICATION_STATUS"),0));
					
					// Rows are kept only where both rule-side join columns are null, that is,
					// where neither rule subquery supplied a matching row.
					criteria = new Criteria(new Column(ruleTable1.getTableName(),joinCol), null, 0);
					criteria = criteria.and(new Criteria(new Column(ruleTable2.getTableName(),joinCol2), null, 0));
					
					// These columns are the output of baseQuery; VENDOR_ID and PRODUCT_ID feed the
					// detail joins in addOuterQuery.
					selColumns.add(Column.getColumn("ACPProductVendorRel","PRODUCT_VENDOR_ID"));
					selColumns.add(Column.getColumn("ACPProductVendorRel","VENDOR_ID"));
					selColumns.add(Column.getColumn("ACPProductVendorRel","PRODUCT_ID"));
					selColumns.add(new Column(managedTable.getTableName(),"IS_VERIFIED"));
					break;
		        case "UnassociatedExecutable":
		        	baseTable = Table.getTable("ACPHashExeProductVendorRel");
		        	joinCol  = "FILE_HASH_ID";
		        	
		        	// The variable declared in the product case stays in scope across the whole
		        	// switch block, so it is assigned here without a declaration; moving that
		        	// declaration breaks this case.
		        	unknownAppIDs = appCtrlParamUtil.getUnknownAppIDsFromCache(((platformID!=-1)?platformID:null),customerID);
					Criteria unknownHashJoinCriteria = new Criteria(Column.getColumn(baseTable.getTableName(),joinCol), new Column(managedTable.getTableName(),joinCol),0);
					Criteria unknownProductjoinCriteria = new Criteria(Column.getColumn("ACPExeProductVendorRel","PRODUCT_VENDOR_ID"), Column.getColumn("ACPProductVendorRel","PRODUCT_VENDOR_ID"),0);
					// The hash join compares unknown hash IDs with comparator 1, while the product
					// join compares unknown product IDs with comparator 0, ORed across the two
					// keys when all platforms are shown.
					if(platformID == -1){
						unknownHashJoinCriteria = unknownHashJoinCriteria.and(new Criteria(Column.getColumn(baseTable.getTableName(),"FILE_HASH_ID"), unknownAppIDs.get("FILE_HASH_ID"), 1).
								and(new Criteria(Column.getColumn(baseTable.getTableName(),"FILE_HASH_ID"), unknownAppIDs.get("MAC_FILE_HASH_ID"), 1)));
						unknownProductjoinCriteria = unknownProductjoinCriteria.and(new Criteria(Column.getColumn("ACPProductVendorRel","PRODUCT_ID"), unknownAppIDs.get("PRODUCT_ID"), 0).
								or(new Criteria(Column.getColumn("ACPProductVendorRel","PRODUCT_ID"), unknownAppIDs.get("MAC_PRODUCT_ID"), 0)));
					}
					else{
						unknownHashJoinCriteria = unknownHashJoinCriteria.and(new Criteria(Column.getColumn(baseTable.getTableName(),"FILE_HASH_ID"), unknownAppIDs.get(AppCtrlConstants.UNKNOWN_FILE_HASH_ID[platformID]), 1));
						unknownProductjoinCriteria = unknownProductjoinCriteria.and(new Criteria(Column.getColumn("ACPProductVendorRel","PRODUCT_ID"), unknownAppIDs.get(AppCtrlConstants.UNKNOWN_PRODUCT_ID[platformID]), 0));
					}
		        	selectQuery = new SelectQueryImpl(baseTable);
					selectQuery.addJoin(new Join(baseTable, managedTable, unknownHashJoinCriteria, 2));
		        	// Chains hash, executable-product-vendor and product-vendor tables so the
		        	// vendor of each hash can be selected.
		        	selectQuery.addJoin(new Join("ACPHashExeProductVendorRel","ACPExeProductVendorRel",new String[]{"EXE_PRODUCT_VENDOR_ID"},new String[]{"EXE_PRODUCT_VENDOR_ID"}, 2));
		        	selectQuery.addJoin(new Join("ACPExeProductVendorRel","ACPProductVendorRel",unknownProductjoinCriteria, 2));
		        	// Rule code 4 is keyed on FILE_HASH_ID; with no join criteria set, the ternary
		        	// below joins it by column name, and no second rule table is used.
		        	ruleTable1 = AppCtrlRulesUtil.getRuleSubQuery(4,null,true,customerID);
		        	criteria = new Criteria(new Column(ruleTable1.getTableName(),joinCol), null, 0);
		        	
		        	selColumns.add(Column.getColumn("ACPHashExeProductVendorRel","FILE_HASH_ID"));
					// The alias VENDOR_ID is the name addOuterQuery joins ACPVendorDetails on.
					selColumns.add(Column.getColumn("ACPProductVendorRel","VENDOR_ID","VENDOR_ID"));
					selColumns.add(Column.getColumn("ACPHashExeProductVendorRel","IS_VERIFIED"));
					break;
		        case "UnassociatedStoreApp":
		        	baseTable = Table.getTable("ResourceStoreAppList");
		        	selectQuery = new SelectQueryImpl(baseTable);
		        	// Store apps use rule code 9 on STOREAPP_ID and get no platform or unknown-ID
		        	// filter.
		        	ruleTable1 = AppCtrlRulesUtil.getRuleSubQuery(9,null,true,customerID);
		        	joinCol  = "STOREAPP_ID";
		        	selColumns.add(Column.getColumn("ResourceStoreAppList","STOREAPP_ID"));
					criteria = new Criteria(new Column(ruleTable1.getTableName(),joinCol), null, 0);
					selectQuery.addJoin(new Join(baseTable, managedTable, new String[] {joinCol}, new String[] {joinCol}, 2));   
		        	break;
		       }
			// The assert fires only with assertions enabled; otherwise an unmatched view leaves
			// selectQuery null, the addJoin below throws, and the catch returns null.
			assert baseTable != null;
			// Only the product case builds rule join criteria; the other views join the rule table
			// on joinCol by name.
			selectQuery.addJoin((ruleTable1JoinCriteria != null)?new Join(baseTable,ruleTable1,ruleTable1JoinCriteria, 1):new Join(baseTable, ruleTable1, new String[] {joinCol}, new String[] {joinCol}, 1)); 
			// Only the product case sets a second rule table.
			if(ruleTable2 != null){
				selectQuery.addJoin((ruleTable2JoinCriteria != null)?new Join(baseTable,ruleTable2,ruleTable2JoinCriteria, 1):new Join(baseTable, ruleTable2, new String[] {joinCol}, new String[] {joinCol}, 1)); 
			}
			
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumns(selColumns);
			return selectQuery;
		}catch(Exception e){
			// The placeholders are reversed in the text: {1} is the view name and {0} the
			// exception.
			LOGGER.log(Level.SEVERE, "Exception occurred while forming base query for {1}: {0}", new Object[]{e, viewName});
		}
		return null;
	}
	
	/**
	 * Joins the per-view detail tables onto baseQuery and aliases their columns as "Table.COLUMN",
	 * the same aliases getOriginalQuery uses, so the two queries line up column for column.
	 */
	private void addOuterQuery(SelectQuery metaQuery, String viewName, DerivedTable baseTable){
		
		switch(viewName){
			case "UnassociatedProduct":
				metaQuery.addJoin(new Join(baseTable, Table.getTable("ACPVendorDetails"), new String[] {"VENDOR_ID"}, new String[] {"VENDOR_ID"}, 2));
				metaQuery.addJoin(new Join(baseTable, Table.getTable("ACPProductDetails"), new String[] {"PRODUCT_ID"}, new String[] {"PRODUCT_ID"}, 2));
				metaQuery.addSelectColumn(Column.getColumn("ACPProductDetails","PRODUCT_NAME","ACPProductDetails.PRODUCT_NAME"));
				metaQuery.addSelectColumn(Column.getColumn("ACPVendorDetails","TEAM_ID","ACPVendorDetails.TEAM_ID"));
				metaQuery.addSelectColumn(Column.getColumn("ACPProductDetails","BUNDLE_ID","ACPProductDetails.BUNDLE_ID"));
				metaQuery.addSelectColumn(Column.getColumn("ACPVendorDetails","VENDOR_NAME","ACPVendorDetails.VENDOR_NAME"));
				metaQuery.addSelectColumn(new Column(baseTable.getTableName(),"IS_VERIFIED","IS_VERIFIED"));
				break;
	        case "UnassociatedExecutable":
	        	metaQuery.addJoin(new Join(baseTable, Table.getTable("ACPFileHashDetails"), new String[] {"FILE_HASH_ID"}, new String[] {"FILE_HASH_ID"}, 2));
	        	metaQuery.addJoin(new Join(baseTable, Table.getTable("ACPVendorDetails"), new String[] {"VENDOR_ID"}, new String[] {"VENDOR_ID"}, 2));
	        	metaQuery.addSelectColumn(Column.getColumn("ACPFileHashDetails","FILE_NAME","ACPFileHashDetails.FILE_NAME"));
	        	metaQuery.addSelectColumn(Column.getColumn("ACPFileHashDetails","SHA256_HASH","ACPFileHashDetails.SHA256_HASH"));
				metaQuery.addSelectColumn(Column.getColumn("ACPVendorDetails","TEAM_ID","ACPVendorDetails.TEAM_ID"));
				metaQuery.addSelectColumn(Column.getColumn("ACPVendorDetails","VENDOR_NAME","ACPVendorDetails.VENDOR_NAME"));
				metaQuery.addSelectColumn(new Column(baseTable.getTableName(),"IS_VERIFIED","IS_VERIFIED"));
	        	break;
	        case "UnassociatedStoreApp":
	        	metaQuery.addJoin(new Join(baseTable, Table.getTable("StoreAppRepo"), new String[] {"STOREAPP_ID"}, new String[] {"STOREAPP_ID"}, 2));
	        	metaQuery.addSelectColumn(Column.getColumn("StoreAppRepo","DISPLAY_NAME","StoreAppRepo.DISPLAY_NAME"));
	        	metaQuery.addSelectColumn(Column.getColumn("StoreAppRepo","PUBLISHER_DISPLAY_NAME","StoreAppRepo.PUBLISHER_DISPLAY_NAME"));
	        	break;
		}
		// Added for every view; baseQuery has a COUNT column only once setCriteria has added it to
		// the inner query.
		metaQuery.addSelectColumn(new Column(baseTable.getTableName(),"COUNT","COUNT"));
	}
	
	/**
	 * Builds, for the same views, a reference query over the base tables joined directly to
	 * ResAppTable, without the managed-table or rule filtering; it is only passed to
	 * rearrangeJoins.
	 */
	private SelectQuery getOriginalQuery(String viewName){
		String sourceMethod = "getOriginalQuery";
		try {
			List<Column> colList= new ArrayList<Column>();
			SelectQuery selectQuery = null;
			if(viewName.equals("UnassociatedProduct")){
				selectQuery = new SelectQueryImpl(Table.getTable("ACPProductVendorRel"));                               
				selectQuery.addJoin(new Join("ACPProductVendorRel","ACPVendorDetails",new String[]{"VENDOR_ID"},new String[]{"VENDOR_ID"},2));
				selectQuery.addJoin(new Join("ACPProductVendorRel","ACPProductDetails",new String[]{"PRODUCT_ID"},new String[]{"PRODUCT_ID"},2));
				selectQuery.addJoin(new Join("ACPProductVendorRel","ResAppTable",new String[]{"PRODUCT_VENDOR_ID"},new String[]{"PRODUCT_VENDOR_ID"},2));
				colList.add(Column.getColumn("ACPVendorDetails", "TEAM_ID", "ACPVendorDetails.TEAM_ID"));
				colList.add(Column.getColumn("ACPProductDetails", "BUNDLE_ID", "ACPProductDetails.BUNDLE_ID"));
				colList.add(Column.getColumn("ACPProductDetails", "PRODUCT_NAME", "ACPProductDetails.PRODUCT_NAME"));
				colList.add(Column.getColumn("ACPVendorDetails", "VENDOR_NAME", "ACPVendorDetails.VENDOR_NAME"));
				colList.add(new Column("ResAppTable","IS_VERIFIED","IS_VERIFIED"));
			}
			else if(viewName.equals("UnassociatedExecutable")){
				selectQuery = new SelectQueryImpl(Table.getTable("ACPHashExeProductVendorRel"));
				selectQuery.addJoin(new Join("ACPHashExeProductVendorRel","ACPFileHashDetails",new String[]{"FILE_HASH_ID"},new String[]{"FILE_HASH_ID"},2));
				selectQuery.addJoin(new Join("ACPHashExeProductVendorRel","ACPExeProductVendorRel",new String[]{"EXE_PRODUCT_VENDOR_ID"},new String[]{"EXE_PRODUCT_VENDOR_ID"},2));
			    selectQuery.addJoin(new Join("ACPExeProductVendorRel","ACPProductVendorRel",new String[]{"PRODUCT_VENDOR_ID"},new String[]{"PRODUCT_VENDOR_ID"},2));
				selectQuery.addJoin(new Join("ACPProductVendorRel","ACPVendorDetails",new String[]{"VENDOR_ID"},new String[]{"VENDOR_ID"},2));
				// ResAppTable is reached through the product-vendor pair rather than through the
				// hash.
				selectQuery.addJoin(new Join("ACPProductVendorRel","ResAppTable",new String[]{"PRODUCT_VENDOR_ID"},new String[]{"PRODUCT_VENDOR_ID"},2));
				colList.add(Column.getColumn("ACPFileHashDetails", "FILE_NAME", "ACPFileHashDetails.FILE_NAME"));
				colList.add(Column.getColumn("ACPFileHashDetails", "SHA256_HASH", "ACPFileHashDetails.SHA256_HASH"));
				colList.add(Column.getColumn("ACPVendorDetails", "VENDOR_NAME", "ACPVendorDetails.VENDOR_NAME"));
				colList.add(Column.getColumn("ACPVendorDetails", "TEAM_ID", "ACPVendorDetails.TEAM_ID"));
				colList.add(new Column("ResAppTable","IS_VERIFIED","IS_VERIFIED"));
			}
			else if(viewName.equals("UnassociatedStoreApp")){
				selectQuery = new SelectQueryImpl(Table.getTable("ResourceStoreAppList"));                               
				selectQuery.addJoin(new Join("ResourceStoreAppList","StoreAppRepo",new String[]{"STOREAPP_ID"},new String[]{"STOREAPP_ID"},2));
				selectQuery.addJoin(new Join("ResourceStoreAppList","ResAppTable",new String[]{"STOREAPP_ID"},new String[]{"STOREAPP_ID"},2));
				colList.add(Column.getColumn("StoreAppRepo", "DISPLAY_NAME", "StoreAppRepo.DISPLAY_NAME"));
				colList.add(Column.getColumn("StoreAppRepo", "PUBLISHER_DISPLAY_NAME", "StoreAppRepo.PUBLISHER_DISPLAY_NAME"));
			}
			// COUNT is appended last for every view, matching the final column of addOuterQuery.
			Column countCol = new Column("ResAppTable","COUNT","COUNT");
			colList.add(countCol);
			selectQuery.addSelectColumns(colList);
			return selectQuery;
		} catch (Exception e) {
			AppCtrlLogUtil.addLog(LOGGER, Level.WARNING, "{0} : {1} : Exception occurred while getting original query for view : {2}", new Object[] { sourceClass, sourceMethod, viewName }, e);
		}
		return null;
	}
	

}
