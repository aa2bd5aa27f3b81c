package com.me.smp.applicationcontrol.core.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.smp.applicationcontrol.api.v1.model.AppProductBean;
import com.me.smp.applicationcontrol.api.v1.model.AppRuleBean;
import com.me.smp.applicationcontrol.api.v1.model.AppRulePostBean;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.webclient.AppCtrlWebClientUtil;
import com.me.smp.common.dataprovider.RBCAQueryProvider;
import com.me.smp.common.dataprovider.SecurityComputerQueryProvider;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helpers for application-control queries: counts, product listings and app-group rule writes
 * against the persistence layer.
 */
public class AppCtrlDBUtil {

    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");

    private static String sourceClass = AppCtrlDBUtil.class.getName();

    // Platform 1, or platform 2 with a known OS version whose major number (text before the first '.') is at least 11
    public Criteria getMacOsVersionCriteria(){

        Column ch = null;
        Column os_v =  Column.getColumn("Computer", "OS_VERSION");
        Column v = null;
        // Extracts the major part of OS_VERSION: for "12.6.1" CHARINDEX gives 3, minus 1 is 2,
        // SUBSTRING(1,2) gives "12", cast to 12.
        ch = Column.createFunction("CHARINDEX", new Object[]{".", os_v});
        ch.setType(4);
        v = Column.createFunction("SUBTRACT", new Object[]{ch, 1});
        v.setType(4);
        v = Column.createFunction("SUBSTRING", new Object[]{os_v, 1, v});
        v.setType(4);
        v = Column.createFunction("CAST_AS_INT", new Object[]{v});
        v.setType(4);
        

        // Platform 1 always passes; platform 2 needs OS_VERSION other than "--" and a major number
        // of at least 11.
        return new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), 1, 0)
        .or(new Criteria(Column.getColumn("Computer", "OS_VERSION"), "--",1)
        .and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), 2, 0)
        .and(new Criteria(v, 11, 4))));

    }

    public Integer getUnmonitoredAssets(Long custID, Long techID){

        String sourceMethod = "getUnmonitoredAssets";
        Integer count = 0;

        try{

            SelectQuery cgSelectQuery = getAppCtrlPolicyManagedSystemsSQ(custID);
            if (cgSelectQuery != null) {

                Criteria configCriteria = new Criteria(Column.getColumn("Configuration", "CONFIG_NAME"), "APP_CONTROL", 0);
                // Replaces whatever criteria the provider query had, so only the CONFIG_NAME
                // filter applies to the derived table.
                cgSelectQuery.setCriteria(configCriteria);
                DerivedTable cgDerivedTable = new DerivedTable("cgDerivedTable",cgSelectQuery);

                SelectQuery mainQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
                mainQuery.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                mainQuery.addJoin(new Join("Resource", "SecurityManagedResource", new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"}, 2));
                mainQuery.addJoin(new Join("ManagedComputer", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                mainQuery.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
                // Join type 1 keeps every managed computer even with no matching policy row, which
                // the null check below relies on.
                Join derivedJoin = new Join(Table.getTable("ManagedComputer"), cgDerivedTable, new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1);
                mainQuery.addJoin(derivedJoin);
                // Computers that are not part of any application control policy
                Criteria criteria = new Criteria(new Column("cgDerivedTable", "RESOURCE_ID"), null, 0);
                criteria = criteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, 0));
                criteria = criteria.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS, 8));
                criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), custID, 0));
                criteria = criteria.and(getMacOsVersionCriteria());
                mainQuery.setCriteria(criteria);
                // Narrowing by the technician's scope and security-managed computers is applied
                // after the base criteria is set, so the count reflects only what techID can see.
                mainQuery = RBCAQueryProvider.getRBCAQueryUsingCG(mainQuery, techID);
                mainQuery = SecurityComputerQueryProvider.getSecurityManagedComputerQuery(mainQuery, AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS);

                DataObject dataObject = SyMUtil.getPersistence().get(mainQuery);
                if(!dataObject.isEmpty()){
                    Iterator itr = dataObject.getRows("ManagedComputer");
                    // Stays 0 when the provider query is null, nothing matches or an error is
                    // logged.
                    count = DBUtil.getIteratorSize(itr);
                }
            }
        }catch(Exception ex){
            appCtrlLogger.log(Level.SEVERE, sourceClass+":"+sourceMethod+" Exception while fetching the unique executables in the network", ex);
        }
        return count;
    }
    
    
    /**
     * Errors during the query are logged and an empty or partial set is returned rather than
     * thrown; the connection and data set are closed in every case.
     */
    public Set<AppProductBean> getProductRepoData(Long loginID, Integer productType,Boolean topUsedProds,Long customerID) throws Exception {
        String sourceMethod = "getProductRepoData";
        SelectQuery query = new AppCtrlWebClientUtil().getResToProductQuery(loginID, customerID);
        Set<AppProductBean> productBeanSet = new HashSet<>();
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        Connection connection = null;
        DataSet dataSet = null;

        try {
            Criteria criteria = new Criteria(new Column("ACPProductDetails", "PRODUCT_NAME"), "unknown-acp", 1);
            criteria = criteria.and(new Criteria(new Column("ACPHashExeProductVendorRel", "CUSTOMER_ID"), customerID, 0));
            Criteria vendorCrit = null;
            // Any other productType adds no IS_VERIFIED filter, returning verified and unverified
            // products together.
            if (productType.equals(AppCtrlConstants.VERIFIED_PRODUCTS)) {
                vendorCrit = new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), 1, 0);
            } else if(productType.equals(AppCtrlConstants.UNVERIFIED_PRODUCTS)) {
                vendorCrit = new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), 0, 0);
            }
            if (vendorCrit != null) {
                criteria = criteria.and(vendorCrit);
            }

            // Assumes the query from getResToProductQuery already has criteria; a null criteria
            // would throw here.
            query.setCriteria(query.getCriteria().and(criteria));
            query.addSelectColumn(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"));
            query.addSelectColumn(Column.getColumn("ACPProductDetails", "PRODUCT_ID"));
            query.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"));
            query.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"));

            // Grouping is built from the four columns added so far; the count column is added
            // after, so it is aggregated rather than grouped.
            GroupByClause groupByClause = new GroupByClause(query.getSelectColumns());        
            query.setGroupByClause(groupByClause);

            Column resCountCol = Column.getColumn("ACPResourceExecutableList", "RESOURCE_ID").distinct().count();
            resCountCol.setColumnAlias("RESOURCE_COUNT");
            query.addSelectColumn(resCountCol);
            // Top-used mode returns at most 5 products ordered by distinct resource count, highest
            // first; otherwise everything is sorted by name.
            if(topUsedProds){
                query.addSortColumn(new SortColumn(resCountCol, false));
                query.setRange(new Range(0, 5));
            }
            else{
                query.addSortColumn(new SortColumn(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"), true));
            }

            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);

            while (dataSet.next()) {
                AppProductBean productBean = new AppProductBean();
                productBean.setProductDetailsID((Long) dataSet.getValue("PRODUCT_ID"));
                productBean.setProductName((String) dataSet.getValue("PRODUCT_NAME"));
                productBean.setVendorName((String) dataSet.getValue("VENDOR_NAME"));
                productBean.setIsVerified((Integer)dataSet.getValue("IS_VERIFIED"));
                productBean.setResourceCount((Integer) dataSet.getValue("RESOURCE_COUNT"));
                productBeanSet.add(productBean);
            }

        } catch (Exception e) {
            appCtrlLogger.log(Level.SEVERE, sourceClass+":"+sourceMethod+": Exception while fetching Product DO : ", e);
        } finally {
            safelyClosingConnection(dataSet,connection,sourceMethod);
        }
        return productBeanSet;

    }

    /**
     * Only a positive repoId is stored; zero or negative values are silently skipped, and a null
     * repoId throws on unboxing.
     */
    public void saveRepoIdToCustomRule(Long customerId,Long userId,Integer repoType,Long repoId) throws Exception{
        if(repoId>0){
            DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
            Row row = new Row("RepoToCustomRulesRel");
            row.set("REPO_ID", repoId);
            row.set("REPO_TYPE", repoType);
            row.set("CUSTOMER_ID", customerId);
            row.set("CREATED_BY", userId);
            row.set("CREATED_ON",System.currentTimeMillis());
            dataObject.addRow(row);
            SyMUtil.getPersistence().add(dataObject);
        }
    }

    public void addApplicationGroupSQ(SelectQuery applicationGroupQuery) {

        applicationGroupQuery.addJoin( new Join ( "ApplicationGroupDetails","ACPApplicationGroupToRulesRel", new String[]{ "APP_GROUP_ID" }, new String[]{ "APP_GROUP_ID"  }, 2));
        applicationGroupQuery.addJoin( new Join ( "ACPApplicationGroupToRulesRel","MasterApplicationRules", new String[]{ "APP_RULE_ID" }, new String[]{ "APP_RULE_ID"  }, 2));
        // Inner joins (type 2) drop groups with no rules attached.
        applicationGroupQuery.addJoin( new Join ( "MasterApplicationRules","ApplicationRuleTypes", new String[]{ "APP_RULE_TYPE" }, new String[]{ "APP_RULE_TYPE"  }, 2));    

        AppCtrlRulesHandler appCtrlRulesHandler = new AppCtrlRulesHandler();    
        appCtrlRulesHandler.addRulesForQuery(applicationGroupQuery);

        List<Column> columns = new ArrayList<>();
        columns.add(new Column("ApplicationGroupDetails", "*"));
        columns.add(new Column("ApplicationRuleTypes", "*"));
        columns.add(new Column("MasterApplicationRules", "*"));
        appCtrlRulesHandler.addRulesSelectedColumns(columns);
        applicationGroupQuery.addSelectColumns(columns);

    }

    /**
     * Closes the data set before its connection; any exception is logged, not rethrown, and a
     * failure on the data set skips closing the connection.
     */
    public void safelyClosingConnection (DataSet dataSet, Connection connection, String sourceMethod) {

        try {

            if (dataSet != null) {
                dataSet.close();
            }

            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
           appCtrlLogger.log(Level.SEVERE, sourceClass+" : "+ sourceMethod + " Issue while closing connection",e);
        }
    }

    /**
     * Deletes the group only if it has no rule rows, returning the result of the delete; a
     * non-empty group yields false.
     */
    public Boolean deleteEmptyDefaultAppGroup(Long appGroupID, Long customerID) {

        
        Boolean isDeleteAppGroup = isAppGroupEmpty(appGroupID);
        if (isDeleteAppGroup) {
            isDeleteAppGroup = deleteAppGroupDetails(Arrays.asList(appGroupID), customerID);
        }
        return isDeleteAppGroup;
    }

     /**
      * Defaults to true, so a failed lookup is reported as empty and can lead to deletion.
      */
     private boolean isAppGroupEmpty(Long appGroupID) {

        String sourceMethod = "isAppGroupEmpty";
        Boolean isEmpty = true;

        SelectQuery selectQuery = new SelectQueryImpl(new Table("ACPApplicationGroupToRulesRel"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("ACPApplicationGroupToRulesRel", "APP_GROUP_ID"), appGroupID, 0));
        selectQuery.addSelectColumn( Column.getColumn("ACPApplicationGroupToRulesRel", "*"));

        try {
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);

            if (dataObject != null && (dataObject.size("ACPApplicationGroupToRulesRel") > 0)) {
                isEmpty = false;
            }
        } catch (DataAccessException e) {
            appCtrlLogger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + " Issue while getting appgroup details", e);
        }
        return isEmpty;
    }

     public List<AppRuleBean> addAppGroupRules(Long customerID,Long appGroupID,List<AppRulePostBean> appRuleBeans,Integer platformID) throws Exception {
        String sourceMethod = "addGroupRules";
        List<AppRuleBean> appRuleBeanList = new ArrayList<>();
        DataObject dataObject = null;
        try {
            // -1 for either ID, or an empty rule list, skips all work and returns an empty list; a
            // null list would throw here instead.
            if (customerID != -1 && appGroupID != -1 && appRuleBeans.size() > 0) {
                DataObject resultDataObject = SyMUtil.getPersistence().constructDataObject();
                appCtrlLogger.log(Level.SEVERE,"Appgroup rules creation started");
                int count = 0;
                // rows are written to the database in batches of this size
                int offset = 2500;
                for (AppRulePostBean ruleBean : appRuleBeans) {
                    Integer ruleType = Integer.parseInt(ruleBean.getAppRuleType().toString());
                    HashMap<Integer, List> appRuleDataMap = new HashMap<Integer, List>();
                    switch (ruleType) {
                        // Every rule type except 5 goes through this branch; the map keys 1, 2, 4
                        // and 5 pick verification status and child restriction through the
                        // constant arrays below.
                        default:
                            List unVerifiedAppRepoIDs = ruleBean.getUnVerifiedAppRepoIDs();
                            // removeAll edits the list held by ruleBean in place, so the caller's
                            // bean loses the IDs already deployed to this group.
                            unVerifiedAppRepoIDs.removeAll(getAppGroupDeployedRuleData(appGroupID, ruleType, unVerifiedAppRepoIDs, AppCtrlConstants.UNCERTIFIED_VENDOR,customerID));
                            if (!unVerifiedAppRepoIDs.isEmpty()) {
                                appRuleDataMap.put(2, unVerifiedAppRepoIDs);
                            }
                            List verifiedAppRepoIDs = ruleBean.getVerifiedAppRepoIDs();
                            verifiedAppRepoIDs.removeAll(getAppGroupDeployedRuleData(appGroupID, ruleType, verifiedAppRepoIDs, AppCtrlConstants.CERTIFIED_VENDOR,customerID));
                            if (!verifiedAppRepoIDs.isEmpty()) {
                                appRuleDataMap.put(1, verifiedAppRepoIDs);
                            }
                            List unVerifiedChildRestrictedIDs = ruleBean.getChildElevationRestrictedUnVerifiedApps();
                            unVerifiedChildRestrictedIDs.removeAll(getAppGroupDeployedRuleData(appGroupID, ruleType, unVerifiedChildRestrictedIDs, AppCtrlConstants.UNCERTIFIED_VENDOR,customerID));
                            if (!unVerifiedChildRestrictedIDs.isEmpty()) {
                                appRuleDataMap.put(5, unVerifiedChildRestrictedIDs);
                            }
                            List verifiedChildRestrictedIDs = ruleBean.getChildElevationRestrictedVerifiedApps();
                            verifiedChildRestrictedIDs.removeAll(getAppGroupDeployedRuleData(appGroupID, ruleType, verifiedChildRestrictedIDs, AppCtrlConstants.CERTIFIED_VENDOR,customerID));
                            if (!verifiedChildRestrictedIDs.isEmpty()) {
                                appRuleDataMap.put(4, verifiedChildRestrictedIDs);
                            }
                            break;
                        // Type 5 uses folder paths under keys 3 and 6 and no vendor status, so
                        // null is passed as the status filter.
                        case 5:
                            List appRepoData = ruleBean.getFolderPaths();
                            appRepoData.removeAll(getAppGroupDeployedRuleData(appGroupID, ruleType, appRepoData, null,customerID));
                            if (!appRepoData.isEmpty()) {
                                appRuleDataMap.put(3, appRepoData);
                            }
                            List childElevationRestrictedApps = ruleBean.getChildElevationRestrictedFolderPaths();
                            childElevationRestrictedApps.removeAll(getAppGroupDeployedRuleData(appGroupID, ruleType, childElevationRestrictedApps, null,customerID));
                            if (!childElevationRestrictedApps.isEmpty()) {
                                appRuleDataMap.put(6, childElevationRestrictedApps);
                            }
                            break;
                    }
                    // A rule with nothing left after removing already-deployed entries fails the
                    // whole call with an input error, even when earlier rules in the list were
                    // already written.
                    if (appRuleDataMap.isEmpty()) {
                        appCtrlLogger.log(Level.WARNING, "{0} :: {1} :: appRuleDataMap is empty for customer : {2}  ", new Object[]{sourceClass, sourceMethod, customerID});
                        throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA,"Selected Applications are not in your scope", new String[0]);
                    }
                    for (Iterator<Integer> iterator = appRuleDataMap.keySet().iterator(); iterator.hasNext();) {
                        int appDataArrayType =  iterator.next().intValue();
                        List appData = appRuleDataMap.get(appDataArrayType);
                        // Membership in the constant arrays decides the status; the array types
                        // must therefore match the keys put into appRuleDataMap above.
                        Integer verificationStatus = Arrays.asList(AppCtrlConstants.VERIFIED_APP_ARRAY_TYPES).contains(appDataArrayType) ? AppCtrlConstants.CERTIFIED_VENDOR : AppCtrlConstants.UNCERTIFIED_VENDOR;
                        Integer isChildElevationRestricted = Arrays.asList(AppCtrlConstants.CHILD_RESTRICTED_APP_ARRAY_TYPES).contains(appDataArrayType) ? 1 : 0;
                        
                        // folder path rules carry paths rather than app IDs, so no scope check
                        if(5 != ruleType.intValue()){
                            isAppsAccessibleToCustomer(customerID,ruleType,platformID, appData);
                        }
                       
                        for (Object app : appData) {
                            
                            addIndividualAppGrpRules(appGroupID,app,ruleType, resultDataObject, customerID, isChildElevationRestricted, verificationStatus);
                            
                            // Flush once the batch reaches offset rows: with offset 2500, a list
                            // of 6000 apps is written as 2500, 2500, then 1000 by the check after
                            // the loop. Each flush resets resultDataObject and count so rows are
                            // never added twice.
                            if(++count >= offset){
                                dataObject = DataAccess.add(resultDataObject);
                                constructAppRuleDetails(dataObject,appRuleBeanList);
                                resultDataObject = DataAccess.constructDataObject();
                                count = 0;
                            }
                        }
                        // Remainder flush per array type, so every type's rows are written before
                        // the next type's scope check can throw; rows already flushed stay written
                        // if a later type fails.
                        if(count>0){
                            dataObject = DataAccess.add(resultDataObject);
                            constructAppRuleDetails(dataObject,appRuleBeanList);
                            resultDataObject = DataAccess.constructDataObject();
                            count = 0;
                        }
                    }
                   }
                appCtrlLogger.log(Level.SEVERE, "{0} :: {1} :: Appgroup rules addition completed for AppGroupID : {2} ", new Object[]{sourceClass, sourceMethod, appGroupID});
            }
            
            return appRuleBeanList;
        } catch (Exception ex) {
            AppCtrlLogUtil.addLog(appCtrlLogger, Level.SEVERE, " {0} :: {1} :: Exception occurred while adding appGroup Rules: AppGroupID : {2} ", new Object[]{sourceClass, sourceMethod, appGroupID}, ex);
            throw ex;
        }
    }
}
