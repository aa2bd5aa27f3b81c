/*
 * Builds database queries over store-app requests, which are AppCtrlResourceRequest rows linked to
 * store apps through ACPReqStoreAppMapping, and deletes matching requests. Deletions turn a
 * selection of REQUEST_IDs into a derived table and join the delete query on it, so only requests
 * in that selection are removed. When a custom group ID is given and it differs from the
 * customer's all-managed group from CustomGroupingHandler, the selection is narrowed to AppGroup
 * policies linked to that group. It goes through ResourcePolicy, Policy, CFGDataToPolicy,
 * CfgDataToCollection, FilterToCollection and FilterToCustomGroupRel. Failures are logged, not
 * thrown.
 */
package com.me.smp.applicationcontrol.core.service.application;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.admin.CustomGroupingHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.util.AppCtrlLogUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlReqDBUtil;
import com.me.smp.common.dataprovider.RBCAQueryProvider;
import com.me.smp.common.dataprovider.SecurityComputerQueryProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StoreAppApplication implements AppCtrlAppsInterface
{
	private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");

	private String sourceClass = StoreAppApplication.class.getName();

	/**
	 * Removes the AppCtrlResourceRequest rows whose REQUEST_ID appears in the derived table that
	 * AppCtrlReqDBUtil builds for this policy and customer. Exceptions are logged and swallowed,
	 * so the caller gets no sign that nothing was deleted.
	 */
	public void deleteRequestedApps(Long policyID, Long customerID)             
	{
		String sourceMethod = "deleteRequestedApps";
		try 
		{
			DerivedTable derivedTable = new AppCtrlReqDBUtil().getDerivedTableForReqDeletion(policyID, 9, customerID);
			DeleteQuery deleteQuery = new DeleteQueryImpl("AppCtrlResourceRequest");
			// The delete has no criteria of its own, so this join on REQUEST_ID is the only thing
			// limiting which rows go. The derived table must therefore expose a REQUEST_ID column.
			deleteQuery.addJoin(new Join(Table.getTable("AppCtrlResourceRequest"), derivedTable, new String[] {"REQUEST_ID"}, new String[] {"REQUEST_ID"}, 2));
			SyMUtil.getPersistence().delete(deleteQuery);
		}
		catch (Exception e)
		{
			AppCtrlLogUtil.addLog(appCtrlLogger, Level.SEVERE, "{0} : {1} : Exception while deleting requested apps",new Object[] {sourceClass, sourceMethod},e);
		}        
	}

	/**
	 * Returns a select over ACPReqStoreAppMapping joined to AppCtrlResourceRequest, with no select
	 * columns set. The REQUEST_ID match and the app, customer and request-type filters all sit in
	 * the join condition rather than in setCriteria.
	 */
	public SelectQuery getReqAppsQueryForCG(Integer appRuleType, Long appID, Long cgID, Long customerID, Integer requestType, Integer isVerified) 
	{
		Criteria criteria = new Criteria(Column.getColumn("ACPReqStoreAppMapping", "REQUEST_ID"), Column.getColumn("AppCtrlResourceRequest", "REQUEST_ID"), QueryConstants.EQUAL);
		criteria =	criteria.and(new Criteria(Column.getColumn("ACPReqStoreAppMapping", "STOREAPP_ID"), appID , QueryConstants.EQUAL));
		criteria = criteria.and(new Criteria(Column.getColumn("AppCtrlResourceRequest", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
		criteria = criteria.and(new Criteria(Column.getColumn("AppCtrlResourceRequest", "REQUEST_TYPE"), requestType, QueryConstants.EQUAL));		
		SelectQuery sQuery = new SelectQueryImpl(Table.getTable("ACPReqStoreAppMapping"));
		sQuery.addJoin(new Join("ACPReqStoreAppMapping","AppCtrlResourceRequest", criteria,
				2));	
		return  sQuery;
	}

	/**
	 * Builds a derived table named ResourceApplicationList with one row per STOREAPP_ID. Its COUNT
	 * column counts the joined request rows for that app via ManagedComputer.RESOURCE_ID. For
	 * example, requests from computers 11 and 12 for app 7 and from 11 for app 8 give (COUNT 2,
	 * STOREAPP_ID 7) and (COUNT 1, STOREAPP_ID 8). Returns null when any step throws.
	 */
	public DerivedTable getDerivedResListForRequestedApp(Long customGroup_Id, Long customerID, Integer reqType, String storeAppTable) {
		String sourceMethod = "getDerivedResListForRequestedApp";
		DerivedTable appListDerivedTable = null;
	       	Criteria cgCri = null;
		List grp = new ArrayList<>();
		try {
	            // The login ID is read first because the role-based providers at the end take it.
	            // If it cannot be read, the method returns null.
	            Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
	            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AppCtrlResourceRequest"));
	            selectQuery.addJoin(new Join("AppCtrlResourceRequest", "ACPReqStoreAppMapping", new String[] { "REQUEST_ID" },
	                new String[] { "REQUEST_ID" }, 2));
	            selectQuery.addJoin(new Join("AppCtrlResourceRequest", "ManagedComputer", new String[] { "RESOURCE_ID" },
	                new String[] { "RESOURCE_ID" }, 2));
	    
	            Long MDMGroupID =  CustomGroupingHandler.getAllManagedGroupResourceId(customerID,1);
	            // The group joins are added only for a non-null group that is not the all-managed
	            // group. Passing the all-managed ID or null counts requests from every computer
	            // that passes the other filters. Because Long.equals is false against null, a null
	            // all-managed ID still applies the group filter.
	            if( (customGroup_Id!=null) && (customGroup_Id.equals(MDMGroupID)==false)) {
	            	selectQuery.addJoin(new Join("AppCtrlResourceRequest","ResourcePolicy",new String[] { "RESOURCE_ID" },
	                    new String[] { "RESOURCE_ID" }, 2));
	            	selectQuery.addJoin(new Join("ResourcePolicy","Policy",new String[] { "POLICY_ID" },
	                    new String[] { "POLICY_ID" }, 2));
	            	selectQuery.addJoin(new Join("Policy","CFGDataToPolicy",new String[] { "POLICY_ID" },
	                    new String[] { "POLICY_ID" }, 2));
	            	selectQuery.addJoin(new Join("CFGDataToPolicy","CfgDataToCollection",new String[] { "CONFIG_DATA_ID" },
	                    new String[] { "CONFIG_DATA_ID" }, 2));
	            	selectQuery.addJoin(new Join("CfgDataToCollection","FilterToCollection",new String[] { "COLLECTION_ID" },
	                    new String[] { "COLLECTION_ID" }, 2));
	            	selectQuery.addJoin(new Join("FilterToCollection","FilterToCustomGroupRel",new String[] { "FILTER_ID" },
	                    new String[] { "FILTER_ID" }, 2));
	                
	            	// cgCri is merged into the main criteria below only when this branch ran.
	            	cgCri = new Criteria(new Column("FilterToCustomGroupRel","GROUP_RESOURCE_ID"),customGroup_Id,QueryConstants.EQUAL);
				cgCri = cgCri.and(new Criteria(new Column("Policy","POLICY_TYPE"),"AppGroup",QueryConstants.EQUAL));
	            }
	            // MANAGED_STATUS is compared with 61 using operator code 0, and the customer and
	            // request-type filters are added to it.
	            Criteria managedCri = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0);
	            managedCri = managedCri.and(new Criteria(new Column("AppCtrlResourceRequest", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
	            managedCri = managedCri.and(new Criteria(new Column("AppCtrlResourceRequest", "REQUEST_TYPE"), reqType, QueryConstants.EQUAL));
	            managedCri = cgCri != null ? managedCri.and(cgCri) : managedCri;
	            selectQuery.setCriteria(managedCri);
	    
	            // The same column list feeds both the group-by and the select, so the only
	            // non-aggregate selected column is also the grouping column.
	            grp.add(Column.getColumn("ACPReqStoreAppMapping","STOREAPP_ID"));
	            GroupByClause groupByQuery = new GroupByClause(grp);
	            selectQuery.setGroupByClause(groupByQuery);
	    
	            Column countCol = Column.getColumn("ManagedComputer", "RESOURCE_ID").count();
	            countCol.setColumnAlias("COUNT");
	    
	            selectQuery.addSelectColumn(countCol);
	            selectQuery.addSelectColumns(grp);
	            
	            // Each provider returns a rewritten query that replaces selectQuery. They run
	            // before the derived table is built, so their changes become part of it.
	            selectQuery = RBCAQueryProvider.getRBCGQueryUsingCG(selectQuery, userID);
	            selectQuery = RBCAQueryProvider.getRBCAQueryUsingCG(selectQuery, userID);
	            selectQuery = SecurityComputerQueryProvider.getSecurityManagedComputerQuery(selectQuery,AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORM);
	            appListDerivedTable = new DerivedTable("ResourceApplicationList", selectQuery);
	        } catch (Exception e) {
	            AppCtrlLogUtil.addLog(appCtrlLogger, Level.SEVERE, "{0} : {1} : Exception while getting derived table for requested apps", new Object[] { sourceClass,
	                sourceMethod }, e);
	        }
	        return appListDerivedTable;
		}

	/**
	 * Deletes the requests of this customer and type that map to any store app in singleAppList,
	 * optionally limited to the custom group. Returns true only when the delete reports at least
	 * one row. It returns false when nothing matched or an exception was logged, such as a null
	 * singleAppList whose toArray throws.
	 */
	public boolean deleteRequestedApps(Integer appRuleType,List singleAppList, Long customgroup_Id, Long customerID, Integer reqType, Integer appType) {
	        String sourceMethod = "deleteRequestedApps";
	        int status = 0;
	        try {

	            SelectQuery sQuery = null;

	            Criteria criteria = new Criteria(Column.getColumn("ACPReqStoreAppMapping", "REQUEST_ID"), Column.getColumn("AppCtrlResourceRequest",
	                "REQUEST_ID"), QueryConstants.EQUAL);
	            criteria = criteria.and(new Criteria(Column.getColumn("ACPReqStoreAppMapping", "STOREAPP_ID"), singleAppList.toArray(), QueryConstants.IN));
	            criteria = criteria.and(new Criteria(Column.getColumn("AppCtrlResourceRequest", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
	            criteria = criteria.and(new Criteria(Column.getColumn("AppCtrlResourceRequest", "REQUEST_TYPE"), reqType, QueryConstants.EQUAL));
	            
	            sQuery = new SelectQueryImpl(Table.getTable("ACPReqStoreAppMapping"));
	            sQuery.addJoin(new Join("ACPReqStoreAppMapping", "AppCtrlResourceRequest", criteria, 2));
	            Long MDMGroupID = CustomGroupingHandler.getAllManagedGroupResourceId(customerID, 1);
	            if ((customgroup_Id != null) && (customgroup_Id.equals(MDMGroupID) == false)) {
	              // Unlike getDerivedResListForRequestedApp, the AppGroup policy type and the
	              // group ID go into the join conditions for Policy and FilterToCustomGroupRel,
	              // not into a WHERE criterion.
	              Criteria customergroupcri = new Criteria(Column.getColumn("ResourcePolicy", "POLICY_ID"), Column.getColumn("Policy", "POLICY_ID"),
	                  QueryConstants.EQUAL);
	              Criteria policycri = null;
	              
	                policycri = new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), "AppGroup", QueryConstants.EQUAL);

	              customergroupcri = customergroupcri.and(policycri);

	              Criteria colcri = new Criteria(Column.getColumn("FilterToCollection", "FILTER_ID"), Column.getColumn("FilterToCustomGroupRel",
	                  "FILTER_ID"), QueryConstants.EQUAL);
	              colcri = colcri.and(new Criteria(Column.getColumn("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"), customgroup_Id, QueryConstants.EQUAL));
	              
	              sQuery.addJoin(new Join("AppCtrlResourceRequest", "ResourcePolicy", new String[] { "RESOURCE_ID" }, new String[] {
	                  "RESOURCE_ID" }, 2));
	              sQuery.addJoin(new Join("ResourcePolicy", "Policy", customergroupcri, 2));
	              sQuery.addJoin(new Join("Policy", "CFGDataToPolicy", new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" }, 2));
	              sQuery.addJoin(new Join("CFGDataToPolicy", "CfgDataToCollection", new String[] { "CONFIG_DATA_ID" }, new String[] {
	                  "CONFIG_DATA_ID" }, 2));
	              sQuery.addJoin(new Join("CfgDataToCollection", "FilterToCollection", new String[] { "COLLECTION_ID" }, new String[] {
	                  "COLLECTION_ID" }, 2));
	              sQuery.addJoin(new Join("FilterToCollection", "FilterToCustomGroupRel", colcri, 2));
	            }

	            // The alias RequestTable.REQUEST_ID is the column name the delete join below
	            // refers to, so the two must change together.
	            sQuery.addSelectColumn(Column.getColumn("AppCtrlResourceRequest", "REQUEST_ID", "RequestTable.REQUEST_ID"));

	            DerivedTable dTable = new DerivedTable("RequestTable", sQuery);
		            
	            DeleteQuery deleteQuery = new DeleteQueryImpl("AppCtrlResourceRequest");
	            deleteQuery.addJoin(new Join(Table.getTable("AppCtrlResourceRequest"), dTable, new String[] { "REQUEST_ID" }, new String[] { "RequestTable.REQUEST_ID" }, 2));
	            status = SyMUtil.getPersistence().delete(deleteQuery);
	        } catch (Exception e) {
	            AppCtrlLogUtil.addLog(appCtrlLogger, Level.SEVERE, "{0} : {1} : Exception while deleting requested apps", new Object[] { sourceClass, sourceMethod }, e);
	        }
	        // status stays 0 when the delete throws, which is why a failure and an empty match
	        // both give false.
	        return status > 0;
		}
	}
