/*
 * Creates, updates, deletes and reads application groups and their rules, and builds repository
 * listings that group vendors for rule creation. Add, update and default-group changes all go
 * through addUpdateAppGroupAndRules, which saves the group row, deletes removed rules and inserts
 * added rules in one transaction. After that returns, the caller fires AppGroupHandler listeners,
 * writes an event log entry and a one-line audit entry. Read paths run SelectQuery objects on
 * RelationalAPI connections that are closed in finally blocks, then turn each row into JSON rule
 * details keyed by numeric rule type. The only shared state is the static logger and class name,
 * plus a one-line log helper held by each instance.
 */
package com.me.smp.applicationcontrol.api.v1.service;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.applicationcontrol.api.v1.model.AppGroupBean;
import com.me.smp.applicationcontrol.api.v1.model.AppRuleBean;
import com.me.smp.applicationcontrol.api.v1.model.AppRuleListBean;
import com.me.smp.applicationcontrol.api.v1.model.AppRulePostBean;
import com.me.smp.applicationcontrol.api.v1.model.AppRuleTypeListBean;
import com.me.smp.applicationcontrol.api.v1.model.VendorMapBean;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.listeners.appgroup.AppGroupEvent;
import com.me.smp.applicationcontrol.core.listeners.appgroup.AppGroupHandler;
import com.me.smp.applicationcontrol.core.util.ACPLoggingUtil;
import com.me.smp.applicationcontrol.core.util.ACPOneLineLogUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlCGResourceUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlDBUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlLogUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlParamUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlPolicyDBUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlRulesHandler;
import com.me.smp.applicationcontrol.core.util.AppCtrlRulesUtil;
import com.me.smp.applicationcontrol.core.util.PostAppGroupTaskUtil;
import com.me.smp.common.util.SMPTransactionUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.TransactionManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppGroupService
{

    /**
     * Static logger used by every method; messages use {0}-style placeholders filled from the
     * Object array passed with each call.
     */
    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
    /**
     * Fully qualified class name, passed as the first log parameter so that entries can be traced
     * to this service.
     */
    private static String sourceClass = AppGroupService.class.getName();

    /**
     * Per-instance audit helper; add, update, delete and default-group paths each record a success
     * or failure label through it.
     */
    private ACPOneLineLogUtil acpOneLineLogUtil = new ACPOneLineLogUtil();

    /**
     * Sets customer, creator, modifier and a single timestamp on the bean, so created and modified
     * times are equal. It then persists the group through addUpdateAppGroupAndRules, fires
     * APP_GROUP_ADDED listeners and records event 30206. Any exception leads to event 30207 and a
     * generic INTERNAL_ERROR DCAPIException whose cause appears only in the log. Listeners run
     * after the transaction has committed, so a listener exception reports failure while the group
     * stays stored.
     */
    public AppGroupBean addApplicationGroupDetails(AppGroupBean appGroupBean,
        Long customerID, Long userID) throws DCAPIException
    {
        String sourceMethod = "addApplicationGroupDetails";
        String loginName = "";
        Long appGroupId = -1L;
        // One currentTime value is used for both created and modified times, so a new group starts
        // with identical timestamps.
        Long currentTime = System.currentTimeMillis();
        Integer appGroupType = appGroupBean.getAppGroupType();
        Integer platformID = appGroupBean.getPlatformID();
        String appGroupName = appGroupBean.getAppGroupName();
        Integer appGroupCategory = appGroupBean.getAppGroupCategory();
        // Joins platform name, group type name and group name with "@@@". For example, platform
        // name P, type name T and group "Sales Tools" give "P@@@T@@@Sales Tools". It is built
        // before the try so that the failure event can use it too.
        String i18NArgs = AppCtrlDBUtil.getPlatformName(platformID) + "@@@"
            + AppCtrlDBUtil.getAppGroupTypeName(appGroupType) + "@@@" + appGroupName;
        appGroupBean.setCustomerID(customerID);
        appGroupBean.setCreatedBy(userID);
        appGroupBean.setModifiedBy(userID);
        appGroupBean.setCreatedTime(currentTime);
        appGroupBean.setModifiedTime(currentTime);
        appCtrlLogger.log(Level.INFO,
            "{0}:{1}::Add Application Group Type: {2} and Group Name: {3} and App Group Category::{4}",
            new Object[]{sourceClass, sourceMethod, appGroupType, appGroupName,
                appGroupCategory});
        DCEventLogUtil dcEventLogUtil = DCEventLogUtil.getInstance();
        try {
            // The login name is read inside the try. If the read fails, the failure event is still
            // written, using the empty default name.
            loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
            // The same bean object comes back, now holding the saved group ID and the rule list
            // set during persistence.
            appGroupBean = addUpdateAppGroupAndRules(appGroupBean, customerID);

            //Invoking the App Group listeners
            AppGroupEvent appGroupEvent = new AppGroupEvent(appGroupBean.getGroupID(),
                customerID, appGroupBean.fetchProperties());
            // The event carries the saved group ID and the bean's fetchProperties snapshot, so
            // listeners see the state as persisted.
            new AppGroupHandler().invokeAppGroupListeners(appGroupEvent,
                AppCtrlConstants.APP_GROUP_ADDED);

            appGroupBean.setGroupID(appGroupBean.getGroupID());
            dcEventLogUtil.addEvent(30206, loginName, null,
                "acp.eventlog.appgroup.creation.success", i18NArgs, true, customerID);
            acpOneLineLogUtil.appGroupLog(appGroupId, appGroupType, platformID,
                appGroupBean.getAppGroupCategory(), appGroupBean.getModifiedBy(),
                appGroupBean.getModifiedTime(), "APP_GROUP_CREATION_SUCCESS", customerID);

            return appGroupBean;
        }
        catch(Exception ex) {
            AppCtrlLogUtil.addLog(appCtrlLogger, Level.SEVERE,
                "{0}:{1}::Exception while updating the application group details and their corresponding rule details",
                new Object[]{sourceClass, sourceMethod}, ex);
            // Failure counterpart of 30206. It reuses the same i18NArgs so that the entry names
            // the group that could not be created.
            dcEventLogUtil.addEvent(30207, loginName, null,
                "acp.eventlog.appgroup.creation.failed", i18NArgs, true, customerID);
            acpOneLineLogUtil.appGroupLog(appGroupId, appGroupType, platformID,
                appGroupBean.getAppGroupCategory(), appGroupBean.getModifiedBy(),
                appGroupBean.getModifiedTime(), "APP_GROUP_CREATION_FAILED", customerID);

            // The original exception is not attached here; callers only see INTERNAL_ERROR with a
            // fixed message.
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,
                "Exception while updating the application group details and their corresponding rule details");

        }

    }

    /**
     * The path argument appGroupID overrides any group ID in the body. Only modifiedBy and
     * modifiedTime are refreshed; created fields stay as sent. The method returns the rule list
     * that addUpdateAppGroupAndRules leaves on the bean: the newly inserted rules when any were
     * added, otherwise the one-element placeholder list. Success records event 30208 and failure
     * records 30209, and every failure is rethrown as INTERNAL_ERROR.
     */
    public List<AppRuleBean> updateApplicationGroupDetails(AppGroupBean appGroupBean,
        Long customerID, Long loginID, Long userID, Long appGroupID) throws DCAPIException
    {
        String sourceMethod = "updateApplicationGroupDetails";
        String loginName = "";
        appGroupBean.setCustomerID(customerID);
        appGroupBean.setGroupID(appGroupID);
        appGroupBean.setModifiedBy(userID);
        appGroupBean.setModifiedTime(System.currentTimeMillis());
        Integer appGroupType = appGroupBean.getAppGroupType();
        Integer platformID = appGroupBean.getPlatformID();
        String appGroupName = appGroupBean.getAppGroupName();
        Integer appGroupCategory = appGroupBean.getAppGroupCategory();
        String i18NArgs = AppCtrlDBUtil.getPlatformName(platformID) + "@@@"
            + AppCtrlDBUtil.getAppGroupTypeName(appGroupType) + "@@@" + appGroupName;
        DCEventLogUtil dcEventLogUtil = DCEventLogUtil.getInstance();
        try {
            loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
            // The rule list is taken from the bean returned by the transactional save, so it
            // reflects the added rules only when the request had some.
            List<AppRuleBean> appRuleBeans = addUpdateAppGroupAndRules(appGroupBean, customerID)
                .getApplicationRules();
            appCtrlLogger.log(Level.INFO,
                "Updated the Application Group Type: {0} and Group Name :{1} and App Group Category::{2} and Platform Type::{3}",
                new Object[]{appGroupType, appGroupName, appGroupCategory, platformID});
            // APP_GROUP_MODIFIED listeners run after the commit. A listener exception therefore
            // lands in the catch and logs a failure even though the update is already stored.
            AppGroupEvent appGroupEvent = new AppGroupEvent(appGroupID, customerID,
                appGroupBean.fetchProperties());
            new AppGroupHandler().invokeAppGroupListeners(appGroupEvent,
                AppCtrlConstants.APP_GROUP_MODIFIED);

            dcEventLogUtil.addEvent(30208, loginName, null,
                "acp.eventlog.appgroup.updation.success", i18NArgs, true, customerID);
            acpOneLineLogUtil.appGroupLog(appGroupID, appGroupType, platformID,
                appGroupBean.getAppGroupCategory(), appGroupBean.getModifiedBy(),
                appGroupBean.getModifiedTime(), "APP_GROUP_MODIFICATION_SUCCESS", customerID);
            return appRuleBeans;
        }
        catch(Exception ex) {
            AppCtrlLogUtil.addLog(appCtrlLogger, Level.SEVERE,
                " {0} :: {1} ::Exception while updating the application group details and their corresponding rule details : AppGroupID {2} , GroupName {3} App Group Category {4}",
                new Object[]{sourceClass, sourceMethod, appGroupID, appGroupName, appGroupCategory},
                ex);
            dcEventLogUtil.addEvent(30209, loginName, null,
                "acp.eventlog.appgroup.updation.failed", i18NArgs, true, customerID);
            acpOneLineLogUtil.appGroupLog(appGroupID, appGroupType, platformID,
                appGroupBean.getAppGroupCategory(), appGroupBean.getModifiedBy(),
                appGroupBean.getModifiedTime(), "APP_GROUP_MODIFICATION_FAILED", customerID);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,
                "Exception while updating the application group details and their corresponding rule details");

        }

    }

    /**
     * Runs the whole save in one transaction in this order: store the group row, check that its ID
     * is usable, log the modification, delete removed rules, normalise and insert added rules,
     * then commit. For example, a bean with 2 removed and 3 added rules deletes the 2 and then
     * inserts the 3, and the 3 stored beans become applicationRules. With no added rules,
     * applicationRules stays the one-element placeholder. Any exception rolls back and becomes a
     * generic INTERNAL_ERROR.
     */
    public AppGroupBean addUpdateAppGroupAndRules(AppGroupBean resultBean, Long customerID)
        throws Exception
    {
        String sourceMethod = "addUpdateAppGroupAndRules";
        // A null manager means no transaction could be opened. The else branch then throws without
        // touching the database.
        TransactionManager transactionManager = SMPTransactionUtil.startTransaction();
        // Placeholder list holding one empty AppRuleBean. It is set as applicationRules when the
        // saved ID is positive or rules were removed, and it is replaced only when rules are
        // added.
        AppRuleBean appRuleBean = new AppRuleBean();
        List<AppRuleBean> appRuleBeanList = new ArrayList<>();
        appRuleBeanList.add(appRuleBean);
        AppCtrlDBUtil appCtrlDBUtil = new AppCtrlDBUtil();
        resultBean.setCustomerID(customerID);
        List<AppRuleBean> appRuleBeans = null;
        if (transactionManager != null) {
            try {
                // The group row is saved first because both rule deletion and rule insertion are
                // keyed by the ID it returns.
                Long appGroupId = addOrUpdateAppGroupDetails(resultBean);
                resultBean.setGroupID(appGroupId);
                // Only a positive ID attaches the placeholder. A null or -1 ID falls through to
                // the check below, which throws.
                if (appGroupId != null && appGroupId > 0) {
                    resultBean.setApplicationRules(appRuleBeanList);
                }
                // Null or -1 aborts. The exception thrown here is caught by the catch below, so
                // the group save is rolled back as well.
                if (appGroupId == null || appGroupId == -1) {
                    throw new Exception(
                        " AppGroupService :: addUpdateAppGroupAndRules :: AppGroupID is Empty. Unable to create application group for the result bean::");
                }
                // Modification logging runs inside the transaction and before any rule change, so
                // it sees the bean as submitted.
                ACPLoggingUtil.logForAppgroupModifications(customerID, resultBean);
                // Removed rules are deleted before added rules are inserted, both within the same
                // transaction and for the same group ID.
                if (resultBean.getRemovedRules() != null && resultBean.getRemovedRules().size() > 0) {
                    appCtrlDBUtil.deleteAppRules(customerID, appGroupId,
                        resultBean.fetchAllRemovedRules());
                    resultBean.setApplicationRules(appRuleBeanList);
                }
                if (resultBean.getAddedRules() != null && resultBean.getAddedRules().size() > 0) {
                    // Rule types on the bean are converted before insertion; addAppGroupRules then
                    // receives the converted added rules and the platform ID.
                    appCtrlDBUtil.convertAdvRuleTypeToNormalRuleType(resultBean);
                    appRuleBeans = appCtrlDBUtil.addAppGroupRules(customerID, appGroupId,
                        resultBean.getAddedRules(), resultBean.getPlatformID());
                    // The inserted beans replace the placeholder. This is the list that
                    // updateApplicationGroupDetails hands back to its caller.
                    resultBean.setApplicationRules(appRuleBeans);
                }

                SyMLogger.info(appCtrlLogger, sourceClass, sourceMethod,
                    "{0}:{1}::Successfully created a group ID:{2} and associated the rules to it",
                    new Object[]{sourceClass, sourceMethod, appGroupId});
                // Commit happens only after every step has succeeded. An exception at any earlier
                // point reaches the rollback instead.
                SMPTransactionUtil.commitTransaction(transactionManager);
            }
            catch(Exception ex) {
                // The rollback runs before logging. The caught cause is then logged and replaced
                // by a generic INTERNAL_ERROR, so callers cannot tell a missing ID from a database
                // error.
                SMPTransactionUtil.rollBackTransaction(transactionManager);
                AppCtrlLogUtil.addLog(appCtrlLogger, Level.SEVERE,
                    "{0}:{1}::Exception while updating the application group details and their corresponding rule details",
                    new Object[]{sourceClass, sourceMethod}, ex);
                throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,
                    "Exception while updating the application group details and their corresponding rule details");

            }
        }
        else {
            appCtrlLogger.log(Level.WARNING,
                "{0}::{1}Unable to create a transaction manager instance. Verify if there is any Transaction Lock",
                new Object[]{sourceClass, sourceMethod});
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,
                "Unable to create a transaction manager instance. Verify if there is any Transaction Lock");
        }
        return resultBean;
    }

    /**
     * For group type 1 the exclusion list holds rule type 8; for null or any other type it stays
     * empty. Each matching row becomes a bean whose name is translated from the
     * APP_RULE_TYPE_NAME_I18N key through I18N.getMsg. An empty DataObject yields an empty list.
     */
    public List<AppRuleTypeListBean> getAppRuleTypeList(Integer appGroupType) throws Exception
    {
        List<AppRuleTypeListBean> resultBeanList = new ArrayList<>();
        List<Integer> excludeRules = new ArrayList<>();
        if(appGroupType != null && appGroupType.equals(1)){
            excludeRules.add(8);
        }
        // The exclusion criteria is built even when the array is empty, so every call passes a
        // criteria to getAppRuleTypeListDO.
        Criteria excludeCriteria = new Criteria(Column.getColumn("ApplicationRuleTypes", "APP_RULE_TYPE"), excludeRules.toArray(), 9);
        DataObject dataObject = new AppCtrlDBUtil().getAppRuleTypeListDO(excludeCriteria);
        if (!dataObject.isEmpty()) {
            Iterator itr = dataObject.getRows("ApplicationRuleTypes");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                AppRuleTypeListBean bean = new AppRuleTypeListBean();
                Integer ruleTypeID = (Integer) row.get("APP_RULE_TYPE");
                String i8nName = (String) row.get("APP_RULE_TYPE_NAME_I18N");
                i8nName = I18N.getMsg(i8nName);
                bean.setAppRuleType(ruleTypeID);
                bean.setAppRuleName(i8nName);
                resultBeanList.add(bean);
            }
        }
        return resultBeanList;
    }

    /**
     * Passes a null group type, which leaves the exclusion list empty.
     */
    public List<AppRuleTypeListBean> getAppRuleTypeList() throws Exception{
       return getAppRuleTypeList(null);
    }

    /**
     * Turns the current row of a repository query into JSON for one rule type. Type 1 gives vendor
     * fields, 2 product fields with an optional vendor, 3 executable fields with vendor, 4
     * file-hash fields and 9 store-app fields. Values are read through toString, so each column
     * read for the type must be non-null. Platform 2 adds team and bundle IDs.
     */
    public JSONObject processRepoDetailsFromDO(Integer appRuleType, DataSet dataSet,
        Long platform) throws Exception
    {
        JSONObject jsonObject = new JSONObject();
        String sourceMethod = "processRepoDetailsFromDO";
        if (appRuleType.equals(1)) {
            jsonObject.put("vendorID", dataSet.getValue("VENDOR_ID").toString());
            jsonObject.put("vendorName", dataSet.getValue("VENDOR_NAME").toString());
            jsonObject.put("isVerified",
                Integer.parseInt(dataSet.getValue("IS_VERIFIED").toString()));
            if (platform == 2) {
                String teamId = dataSet.getValue("TEAM_ID").toString();
                // "unknown-acp" marks a missing team ID and is shown as "--"; any other team ID
                // passes through unchanged.
                jsonObject.put("teamID", teamId.equals("unknown-acp") ? "--" : teamId);
            }

        }
        else if (appRuleType.equals(2)) {
            // Type 2 adds vendor fields only when the vendor name is not the marker, so vendorless
            // products produce JSON without vendorID. processDOForRepoRuleTypeList uses that
            // absence to place them in the without-vendor bucket.
            if (!dataSet.getValue("VENDOR_NAME").toString().equals("unknown-acp")) {
                jsonObject.put("vendorID", dataSet.getValue("VENDOR_ID").toString());
                jsonObject.put("vendorName", dataSet.getValue("VENDOR_NAME").toString());
                if (platform == 2) {
                    String teamId = dataSet.getValue("TEAM_ID").toString();
                    jsonObject.put("teamID", teamId.equals("unknown-acp") ? "--" : teamId);
                    String bundleId = dataSet.getValue("BUNDLE_ID").toString();
                    jsonObject.put("bundleID", bundleId.equals("unknown-acp") ? "--" : bundleId);
                }
            }
            // Product fields and isVerified are written for every type 2 row, whether or not a
            // vendor is present.
            jsonObject.put("productVendorID", dataSet.getValue("PRODUCT_VENDOR_ID").toString());
            jsonObject.put("productName", dataSet.getValue("PRODUCT_NAME").toString());
            jsonObject.put("isVerified",
                Integer.parseInt(dataSet.getValue("IS_VERIFIED").toString()));

        }
        else if (appRuleType.equals(3)) {
            jsonObject.put("vendorID", dataSet.getValue("VENDOR_ID").toString());
            jsonObject.put("vendorName", dataSet.getValue("VENDOR_NAME").toString());
            if (platform == 2) {
                String teamId = dataSet.getValue("TEAM_ID").toString();
                jsonObject.put("teamID", teamId.equals("unknown-acp") ? "--" : teamId);
                String bundleId = dataSet.getValue("BUNDLE_ID").toString();
                jsonObject.put("bundleID", bundleId.equals("unknown-acp") ? "--" : bundleId);
            }
            jsonObject.put("exeProductVendorID",
                dataSet.getValue("EXE_PRODUCT_VENDOR_ID").toString());
            jsonObject.put("fileName", dataSet.getValue("FILE_NAME").toString());
            jsonObject.put("isVerified",
                Integer.parseInt(dataSet.getValue("IS_VERIFIED").toString()));
        }
        else if(appRuleType.equals(4)){
            jsonObject.put("fileHashID", dataSet.getValue("FILE_HASH_ID").toString());
            jsonObject.put("fileName", dataSet.getValue("FILE_NAME").toString());
            jsonObject.put("sha256Hash", dataSet.getValue("SHA256_HASH").toString());
            jsonObject.put("hashType", dataSet.getValue("HASH_TYPE").toString());
            // File-hash rows include IS_VERIFIED only on platform 2. On other platforms the column
            // is not read at all.
            if (platform == 2) {
                jsonObject.put("isVerified",
                    Integer.parseInt(dataSet.getValue("IS_VERIFIED").toString()));
            }
        }
        else if(appRuleType.equals(9)){
            jsonObject.put("storeAppID", dataSet.getValue("STOREAPP_ID").toString());
            jsonObject.put("storeAppName", dataSet.getValue("DISPLAY_NAME").toString());
            jsonObject.put("storeAppPublisher", dataSet.getValue("PUBLISHER_DISPLAY_NAME").toString());
            jsonObject.put("storeAppPackageFullName", dataSet.getValue("PACKAGE_FULL_NAME").toString());
            jsonObject.put("storeAppPackageFamilyName", dataSet.getValue("PACKAGE_FAMILY_NAME").toString());
        }


        // Any other rule type leaves the object empty. The Exception is created only so that a
        // stack trace reaches the log; it is not thrown, and the caller receives the empty object.
        if (jsonObject == null || jsonObject.length() == 0) {
            Exception ex = new Exception("Exception while getting the repo details from the DB");
            AppCtrlLogUtil.addLog(appCtrlLogger, Level.SEVERE,
                "{0} :: {1} :: Unable to fetch the rule details for Rule Type: {2} ",
                new Object[]{sourceClass, sourceMethod, appRuleType}, ex);
        }
        return jsonObject;
    }

    /**
     * Counts the custom groups linked to one app group. It joins the group row with a derived
     * table from AppCtrlCGResourceUtil on APP_GROUP_ID and reads that table's COUNT column. It
     * returns 0 when no row comes back, when the count is null, or when the query fails; failures
     * are logged at WARNING and not thrown.
     */
    public Integer getAssociatedCustomGroupCountById(Long appGroupId, Long customerID)throws Exception {
        Integer count = 0;
        SelectQuery selectQuery = new SelectQueryImpl(new Table("ApplicationGroupDetails"));
        selectQuery.addSelectColumn(Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"));
        // Both the group ID and the customer ID must match, so a group owned by another customer
        // yields no row and a count of 0.
        selectQuery.setCriteria(new Criteria(Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"), appGroupId, 0).and(new Criteria(Column.getColumn("ApplicationGroupDetails", "CUSTOMER_ID"), customerID, 0)));

        // -- Joining the custom groups associated to the app group --
        DerivedTable derivedTable = new AppCtrlCGResourceUtil().getDerivedCGAssociatedToAGById(appGroupId, customerID);
        selectQuery.addJoin(new Join(Table.getTable("ApplicationGroupDetails"), derivedTable, new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, 1));

        // The derived table is aliased CGAssociatedToAGById, and its COUNT column becomes the
        // second select column.
        selectQuery.addSelectColumn(new Column("CGAssociatedToAGById","COUNT","COUNT"));
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        DataSet dataSet = null;
        Connection conn = null;
        try {
            conn = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, conn);
            // Position 2 is the COUNT column selected second. A value of "3", for example, parses
            // to 3.
            if (dataSet.next() && dataSet.getValue(2) != null) {
                count = Integer.parseInt(dataSet.getValue(2).toString());
            }
        }
        catch(Exception ex) {
            appCtrlLogger.log(Level.WARNING, "class : AppGroupService , method : getAssociatedCustomGroupCountById", ex);
        }finally {
            // The dataset is closed before the connection. A failure while closing is logged and
            // does not change the returned count.
            try{
                if(dataSet!=null) {
                    dataSet.close();
                }
                if(conn!=null) {
                    conn.close();
                }
            }catch(Exception ex) {
                appCtrlLogger.log(Level.WARNING, "class : AppGroupService , method : getAssociatedCustomGroupCountById", ex);
            }
        }
        return count;

    }

    /**
     * Runs the given repository query and builds two views of its rows: a flat list of rule beans,
     * and vendor buckets. Types 2 and 3 are grouped by vendor, vendorless type 2 rows are grouped
     * under one translated label, and type 9 rows are grouped by publisher. Buckets are then
     * turned into VendorMapBean objects carrying product, executable or store-app ID lists.
     * Exceptions are logged, not thrown. Both result lists are set only after the loop completes,
     * so a failure leaves them unset on the returned bean.
     */
    public AppRuleListBean processDOForRepoRuleTypeList(Integer appRuleTypeID, SelectQuery selectQuery, Long platform) throws Exception{
        String sourceMethod = "processDOForRepoRuleTypeList";
        DataSet dataSet = null;
        Connection conn = null;
        AppRuleListBean appRuleListBean = new AppRuleListBean();
        try {
            List<AppRuleBean> appRuleList = new ArrayList<>();
            // LinkedHashMap keeps the buckets in the order in which each key first appears in the
            // query results.
            Map<String, VendorMapBean>  vendorMapBeanMap = new LinkedHashMap<>();

             // The rule type name is looked up once and shared by every bean built from the result
             // set.
             String appRuleTypeName = new AppCtrlDBUtil().getAppRuleTypeName(appRuleTypeID);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            conn = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, conn);
            while (dataSet.next()) {
                AppRuleBean appRuleBean = new AppRuleBean();
                 // Every row adds a rule bean before the grouping checks, so rows with empty
                 // details still appear in the flat list.
                 JSONObject ruleDetailsObj = processRepoDetailsFromDO(appRuleTypeID, dataSet,platform);
                appRuleBean.setAppRuleType(appRuleTypeID);
                appRuleBean.setRuleDetails(ruleDetailsObj.toString());
                appRuleBean.setAppRuleName(appRuleTypeName);
                appRuleList.add(appRuleBean);
                // Empty details skip only the grouping; the bean was already added above.
                if (ruleDetailsObj == null || ruleDetailsObj.length() <= 0) {
                    continue;
                }

                // Type 2 rows with a vendor and all type 3 rows take the vendor-grouping path.
                if((ruleDetailsObj.has("vendorID") && appRuleTypeID.equals(2) ) || appRuleTypeID.equals(3)){
                    Long vendorID = Long.valueOf(ruleDetailsObj.get("vendorID").toString());
                    String vendorName = (String)ruleDetailsObj.get("vendorName");
                    String teamId = "";
                    if(platform ==2){
                         teamId = (String)ruleDetailsObj.get("teamID");
                         teamId = teamId.equals("unknown-acp") ? "--" : teamId;
                    }
                    Integer isVerified = ruleDetailsObj.getInt("isVerified");
                    // Builds a composite key. For example, "VendorA" with isVerified 1 and an
                    // empty team ID gives "VendorA####1####". The same name with a different
                    // verification state or team lands in a separate bucket.
                    vendorName = vendorName + "####" + isVerified + "####"+teamId;
                    Long keyID;
                    // Type 2 keys the bucket contents by product vendor ID; type 3 keys them by
                    // executable product vendor ID.
                    if(appRuleTypeID.equals(2)){
                         keyID = Long.valueOf(ruleDetailsObj.get("productVendorID").toString());
                    }else{
                         keyID = Long.valueOf(ruleDetailsObj.get("exeProductVendorID").toString());
                    }
                    VendorMapBean mapBean;
                    HashSet<Long> keySet;
                    // An existing bucket is reused and its set extended. ID, name and verification
                    // state come only from the first row that created the bucket.
                    if(vendorMapBeanMap.containsKey(vendorName)){
                        mapBean = vendorMapBeanMap.get(vendorName);
                        keySet = mapBean.getKeySet();
                    }
                    else{
                        mapBean = new VendorMapBean();
                        keySet = new HashSet<>();
                        mapBean.setVendorID(vendorID);
                        mapBean.setVendorName(vendorName);
                        mapBean.setIsVerified(isVerified);
                    }
                    // HashSet drops repeated IDs, so a product listed twice counts once.
                    keySet.add(keyID);
                    mapBean.setKeySet(keySet);
                    vendorMapBeanMap.put(vendorName,mapBean);
                }
                else if(appRuleTypeID.equals(2)){
                    // Vendorless type 2 rows share one bucket named by the translated label, with
                    // vendor ID -1 and isVerified 0.
                    String vendorName = I18N.getMsg("smp.appctrl.vendor.without_vendor");
                    Long keyID =  Long.valueOf((String)ruleDetailsObj.get("productVendorID"));
                    VendorMapBean mapBean;
                    HashSet<Long> keySet;
                    if(vendorMapBeanMap.containsKey(vendorName)){
                        mapBean = vendorMapBeanMap.get(vendorName);
                        keySet = mapBean.getKeySet();
                    }
                    else{
                        mapBean = new VendorMapBean();
                        keySet = new HashSet<>();
                        Integer isVerified = 0;
                        mapBean.setVendorID(-1L);
                        mapBean.setVendorName(vendorName);
                        mapBean.setIsVerified(isVerified);
                    }
                    keySet.add(keyID);
                    mapBean.setKeySet(keySet);
                    vendorMapBeanMap.put(vendorName,mapBean);

                }
                else if(appRuleTypeID.equals(9)){
                    // Store apps are bucketed by publisher display name as is; the bucket gets no
                    // vendor ID or verification state.
                    String vendorName = (String) ruleDetailsObj.get("storeAppPublisher");
                    Long keyID = Long.valueOf(ruleDetailsObj.get("storeAppID").toString());
                    VendorMapBean mapBean;
                    HashSet<Long> keySet;
                    if(vendorMapBeanMap.containsKey(vendorName)){
                        mapBean = vendorMapBeanMap.get(vendorName);
                        keySet = mapBean.getKeySet();
                    }
                    else{
                        mapBean = new VendorMapBean();
                        keySet = new HashSet<>();
                        mapBean.setVendorName(vendorName);
                    }
                    keySet.add(keyID);
                    mapBean.setKeySet(keySet);
                    vendorMapBeanMap.put(vendorName,mapBean);
                }
            }
            List<VendorMapBean> finalVendorMapList = new ArrayList<>();
            for (Map.Entry<String, VendorMapBean> entry : vendorMapBeanMap.entrySet()) {
                String vendorName = entry.getKey();
                VendorMapBean vendorMapBean = entry.getValue();
                Long vendorId = vendorMapBean.getVendorID();
                // Buckets other than -1 have their composite key split back to the plain name. For
                // example, "VendorA####1####" splits to ["VendorA","1"], and the bean keeps
                // "VendorA".
                if(vendorId != -1){
                    List vendorNameList = Arrays.asList(vendorName.split("####"));
                    vendorMapBean.setVendorName((String)vendorNameList.get(0));
                }
                HashSet<Long> keySet = vendorMapBean.getKeySet();
                // The list is copied from a HashSet, so the ID order does not follow the query
                // order.
                List<Long> keyList = new ArrayList<>(keySet);
                // The rule type decides which list is filled. Any type other than 2 or 9 fills the
                // executable list.
                if(appRuleTypeID.equals(2)){
                    vendorMapBean.setProductList(keyList);
                }
                else if (appRuleTypeID.equals(9)) {
                    vendorMapBean.setStoreAppList(keyList);
                }
                else{
                    vendorMapBean.setExecutableList(keyList);
                }
                finalVendorMapList.add(vendorMapBean);
            }
            appRuleListBean.setAppVendorGroupingList(finalVendorMapList);
            appRuleListBean.setApplicationRules(appRuleList);
        }
        catch (Exception e) {
            AppCtrlLogUtil.addLog(appCtrlLogger,Level.SEVERE, "{0}::{1}:: Exception while Processing data dor rule creation",new Object[] { sourceClass,sourceMethod }, e);
        }
        finally {
            // Dataset and connection are closed separately so that a failure closing one still
            // lets the other close.
            if (dataSet != null) {
                try {
                    dataSet.close();
                } catch (SQLException ex) {
                    AppCtrlLogUtil.addLog(appCtrlLogger,Level.SEVERE, "{0}::{1}::Exception while closing Connection",new Object[] { sourceClass, sourceMethod }, ex);
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException ex) {
                    AppCtrlLogUtil.addLog(appCtrlLogger,Level.SEVERE, "{0}::{1}::Exception while closing Connection",new Object[] { sourceClass, sourceMethod }, ex);
                }
            }
        }
        return appRuleListBean;
    }



    /**
     * Reads paging and scope values, asks AppCtrlDBUtil for the repository query and hands it to
     * processDOForRepoRuleTypeList. scopeProps must hold summaryScopeValueTypeID as a Long.
     * cgCategory defaults to -1. filterProps must hold platformID, which is parsed as a Long and
     * passed as the platform.
     */
    public AppRuleListBean getApplicationRepositoryRuleTypeList(Long customerID, Integer appRuleTypeID, Properties scopeProps,Properties searchProps,Properties filterProps)throws Exception {
        Long customGroupID = (Long) scopeProps.get("summaryScopeValueTypeID");
        Integer cgCategory = (Integer) scopeProps.getOrDefault("cgCategory",-1);
        String searchStr = null;
        if (searchProps.containsKey("searchStr")) {
            searchStr = searchProps.getProperty("searchStr");
        }
        Integer limit = 50;
        // Limit defaults to 50 and startIndex to 1 when the key is absent or blank; for example,
        // limit "20" gives 20 and limit "" gives 50. A non-numeric value throws
        // NumberFormatException out of this method.
        if(searchProps.containsKey("limit") && SyMUtil.isStringValid(searchProps.getOrDefault("limit","").toString())){
            limit = Integer.parseInt(searchProps.get("limit").toString());
        }

        Integer startIndex = 1;
        if(searchProps.containsKey("startIndex") && SyMUtil.isStringValid(searchProps.getOrDefault("startIndex","").toString())){
            startIndex = Integer.parseInt(searchProps.get("startIndex").toString());
        }

        SelectQuery selectQuery = new AppCtrlDBUtil().getRepositoryDetailsForRuleCreation(customerID,
            appRuleTypeID, customGroupID, cgCategory, searchStr, startIndex, limit,filterProps);

        return processDOForRepoRuleTypeList(appRuleTypeID,selectQuery,Long.parseLong(filterProps.get("platformID").toString()));
    }
    /**
     * Snapshots each group's details and policy IDs, deletes all the requested groups with one
     * call, then fires APP_GROUP_DELETED listeners and writes event 30210 and an audit line per
     * snapshotted group. It returns whatever deleteAppGroupDetails reports. Any exception writes
     * event 30211 per snapshotted group and is rethrown as INTERNAL_ERROR.
     */
    public boolean deleteAppGroup(List<Long> appGroupIds, Long customerID, Long userID)
        throws DCAPIException
    {
        String sourceMethod = "deleteAppGroup";
        String loginName = "";
        String groupName = "";
        Long appGroupID = -1L;
        Integer appGroupTypeID = -1;
        Integer platformType = -1;
        Integer appGroupCategory = -1;
        List<Properties> appGroupDetailsArray = new ArrayList<Properties>();
        boolean result = false;
        Long currentTime = System.currentTimeMillis();
        Properties appGroupJson = null;
        String i18NArgs = "";

        List<Long> policyIDs = null;
        try {
            // A login-name failure is logged at INFO and the empty name is kept; the deletion
            // still proceeds.
            loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
        }
        catch (Exception ex) {
            appCtrlLogger.log(Level.INFO, sourceClass + ":" + sourceMethod
                + "::Exception Occurred While Getting Login Name::");
        }
        appCtrlLogger.log(Level.INFO, sourceClass + ":" + sourceMethod
            + "::Going to delete the application group details::" + appGroupIds);
        DCEventLogUtil dcEventLogUtil = DCEventLogUtil.getInstance();
        try {
            AppCtrlDBUtil appCtrlDBUtil = new AppCtrlDBUtil();
            // Details are read before deleteAppGroupDetails runs, so the events and log entries
            // after it can still describe each group.
            DataObject dataObject = appCtrlDBUtil.getAppGroupPolicyDetails(appGroupIds, customerID);
            if (dataObject != null && dataObject.containsTable("ApplicationGroupDetails")) {
                Iterator applicationGroupDetailsIterator = dataObject
                    .getRows("ApplicationGroupDetails");
                while (applicationGroupDetailsIterator.hasNext()) {
                    appGroupJson = new Properties();
                    Row row = (Row) applicationGroupDetailsIterator.next();
                    appGroupID = (Long) row.get("APP_GROUP_ID");
                    groupName = (String) row.get("GROUP_NAME");
                    appGroupTypeID = (Integer) row.get("GROUP_TYPE");
                    platformType = (Integer) row.get("PLATFORM_ID");
                    Long createdTime = (Long) row.get("CREATED_TIME");
                    appGroupCategory = (Integer) row.get("GROUP_CATEGORY");

                    appGroupJson.put("appGroupID", appGroupID);
                    appGroupJson.put("appGroupName", groupName);
                    appGroupJson.put("appGroupType", appGroupTypeID);
                    appGroupJson.put("platformType", platformType);
                    appGroupJson.put("appGroupCategory", appGroupCategory);

                    appGroupJson.put("createdTime", createdTime);
                    appGroupJson.put("modifiedBy", userID);
                    appGroupJson.put("modifiedTime", currentTime);
                    // Policy links are filtered out of the already loaded DataObject for this
                    // group, with no extra query per group.
                    Iterator policyIterator = dataObject.getRows("ApplicationPolicyToGroupRel",
                        new Criteria(Column.getColumn("ApplicationPolicyToGroupRel", "APP_GROUP_ID"),
                            appGroupID, 0));
                    // A fresh list is created for each group, so each snapshot keeps only its own
                    // policy IDs.
                    policyIDs = new ArrayList<>();
                    while (policyIterator.hasNext()) {
                        Row policyRow = (Row) policyIterator.next();
                        policyIDs.add(policyRow.getLong("APP_POLICY_ID"));
                    }
                    appGroupJson.put("policyIDs", policyIDs);
                    appGroupDetailsArray.add(appGroupJson);
                }
            }
            // All IDs are deleted in a single call, even those that produced no snapshot.
            result = appCtrlDBUtil.deleteAppGroupDetails(appGroupIds, customerID);
            // Events are raised only for snapshotted groups; IDs not found for this customer
            // produce no events.
            for(int i=0; i<appGroupDetailsArray.size(); i++){
                Properties appGroup = appGroupDetailsArray.get(i);
                AppGroupEvent appGroupEvent = new AppGroupEvent((Long)appGroup.get("appGroupID"),
                    customerID, appGroup);
                new AppGroupHandler().invokeAppGroupListeners(appGroupEvent,
                    AppCtrlConstants.APP_GROUP_DELETED);
                i18NArgs =  AppCtrlDBUtil.getPlatformName((Integer)appGroup.get("platformType")) + "@@@"
                    + AppCtrlDBUtil.getAppGroupTypeName((Integer)appGroup.get("appGroupType")) + "@@@" + appGroup.get("appGroupName");
                dcEventLogUtil.addEvent(30210, loginName,
                    null, "acp.eventlog.appgroup.deletion.success", i18NArgs, true,
                    customerID);
                acpOneLineLogUtil.appGroupLog((Long)appGroup.get("appGroupID"),
                    (Integer)appGroup.get("appGroupType"), (Integer)appGroup.get("platformType"),
                    (Integer)appGroup.get("appGroupCategory"), userID, currentTime,
                    "APP_GROUP_DELETION_SUCCESS", customerID);
            }

        }
        catch (Exception ex) {
            // Each snapshotted group gets a 30211 entry and a failure audit line, including when
            // the deletion succeeded and a later listener threw. If the failure came before any
            // row was read, only the exception is thrown.
            for(int i=0; i<appGroupDetailsArray.size(); i++){
                Properties appGroup = appGroupDetailsArray.get(i);
                i18NArgs =  AppCtrlDBUtil.getPlatformName((Integer)appGroup.get("platformType")) + "@@@"
                    + AppCtrlDBUtil.getAppGroupTypeName((Integer)appGroup.get("appGroupType")) + "@@@" + appGroup.get("appGroupName");
                appCtrlLogger.log(Level.SEVERE,
                    sourceClass + sourceMethod + "Exception Occurred while Deleting Application Group ",
                    ex);
                dcEventLogUtil.addEvent(30211, loginName,
                    null, "acp.eventlog.appgroup.deletion.failed", i18NArgs, true,
                    customerID);
                acpOneLineLogUtil.appGroupLog((Long)appGroup.get("appGroupID"),
                    (Integer)appGroup.get("appGroupType"), (Integer)appGroup.get("platformType"),
                    (Integer)appGroup.get("appGroupCategory"), userID, currentTime,
                    "APP_GROUP_DELETION_FAILED", customerID);
            }
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,
                "Error Occurred while Deleting Application Group");

        }

        return result;
    }


    /**
     * Fills group metadata from the first ApplicationGroupDetails row when one exists. The
     * customer ID and the rule list from getAllRulesForAppGroup are set in every case, so an
     * unknown group still returns a bean carrying them.
     */
    public AppGroupBean getAppGroupDetails(Long customerID, Long appGroupID) throws Exception
    {
        AppGroupBean appGroupBean = new AppGroupBean();
        AppCtrlDBUtil appCtrlDBUtil = new AppCtrlDBUtil();
        DataObject appGroupDO = appCtrlDBUtil.getAppGroupDetails(customerID, appGroupID);
        if (appGroupDO != null && !appGroupDO.isEmpty()) {
            Row row = appGroupDO.getFirstRow("ApplicationGroupDetails");
            Long localAppGroupID = (Long) row.get("APP_GROUP_ID");
            String groupName = (String) row.get("GROUP_NAME");
            String description = (String) row.get("DESCRIPTION");
            Integer appGroupTypeID = (Integer) row.get("GROUP_TYPE");
            Long createdTime = (Long) row.get("CREATED_TIME");
            Long modifiedTime = (Long) row.get("LAST_UPDATED_TIME");
            Integer paltformType = (Integer) row.get("PLATFORM_ID");
            appGroupBean.setGroupID(localAppGroupID);
            appGroupBean.setAppGroupName(groupName);
            appGroupBean.setAppGroupType(appGroupTypeID);
            appGroupBean.setPlatformID(paltformType);
            appGroupBean.setDescription(description);
            appGroupBean.setCreatedTime(createdTime);
            appGroupBean.setModifiedTime(modifiedTime);
        }
        appGroupBean.setCustomerID(customerID);
        List<AppRuleBean> applicationRules = appCtrlDBUtil.getAllRulesForAppGroup(appGroupID,
            customerID);
        appGroupBean.setApplicationRules(applicationRules);

        return appGroupBean;
    }

    /**
     * Builds a full bean from one joined query that returns one row per rule. Group metadata is
     * copied from the first row, and every row adds a rule bean whose details come from
     * AppCtrlRulesHandler. Exceptions are logged at WARNING and a partly filled bean is returned.
     * A group with no matching rule rows gets an empty rule list, platform 0 and a rule count of
     * 0.
     */
    public AppGroupBean getAppGroupBean(Long customerID, Long appGroupID) {
        String sourceMethod = "getAppGroupBean";
        AppGroupBean appGroupBean = new AppGroupBean();
        AppCtrlDBUtil appCtrlDBUtil = new AppCtrlDBUtil();
        SelectQuery appGroupQuery = new SelectQueryImpl(Table.getTable("ApplicationGroupDetails"));
        appCtrlDBUtil.addApplicationGroupSQ(appGroupQuery);
        Criteria appGroupCriteria = new Criteria(
            Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"), appGroupID,
            0);
        appGroupCriteria = appGroupCriteria
            .and(new Column("ApplicationGroupDetails", "CUSTOMER_ID"), customerID,
                0);
        // The rules must also belong to the customer, so another customer's rules cannot be
        // attached to this group's result.
        appGroupCriteria = appGroupCriteria
            .and(new Column("MasterApplicationRules", "CUSTOMER_ID"), customerID,
                0);

        appGroupQuery.setCriteria(appGroupCriteria);
        Connection connection = null;
        DataSet appGroupDataSet = null;

        try {
            connection = RelationalAPI.getInstance().getConnection();
            appGroupDataSet = RelationalAPI.getInstance().executeQuery(appGroupQuery, connection);
            List<AppRuleBean> appRuleBeans = new ArrayList<>();
            Boolean isAppGroupMetaSet = false;
            Integer platformID = 0;
            while (appGroupDataSet != null && appGroupDataSet.next()) {
                // The platform is re-read on every row, and the last row's value is the one
                // stored.
                platformID = Integer.parseInt(
                    appGroupDataSet.getValue("PLATFORM_ID").toString());
                // The flag ensures group metadata is copied from the first row only.
                if (!isAppGroupMetaSet) {
                    setAppGroupBeanFromDataSet(appGroupDataSet, appGroupBean);
                    isAppGroupMetaSet = true;
                }

                AppRuleBean appRuleBean = new AppRuleBean();
                Long appRuleID = Long.parseLong(
                    appGroupDataSet.getValue("APP_RULE_ID").toString());
                Integer appRuleType = Integer.parseInt(
                    appGroupDataSet.getValue("APP_RULE_TYPE").toString());
                appRuleBean.setAppRuleID(appRuleID);
                appRuleBean.setAppRuleType(appRuleType);
                JSONObject ruleObject = new AppCtrlRulesHandler().getRuleValue(appRuleType, appGroupDataSet, true,
                    true);
                appRuleBean.setRuleDetails(ruleObject.toString());
                appRuleBeans.add(appRuleBean);
            }
            appGroupBean.setApplicationRules(appRuleBeans);
            appGroupBean.setPlatformID(platformID);
            // The rule count equals the number of rows read, one per rule bean.
            appGroupBean.setApplicationRuleCount(appRuleBeans.size());
        }
        catch (Exception ex) {
            appCtrlLogger.log(Level.WARNING, "class : AppGroupService , method : getAppGroupBean_v2", ex);
        }
        finally {
            // The dataset and connection are closed through AppCtrlDBUtil whether or not the query
            // succeeded.
            appCtrlDBUtil.safelyClosingConnection(appGroupDataSet, connection, "getAppGroupBean");
        }
        return appGroupBean;
    }

    /**
     * A null or false isSummary delegates to the full two-argument version. Otherwise it fills
     * only ID, name, type, platform, a rule count and the custom group count. A null or -1 group
     * ID skips all queries and returns an empty bean. Exceptions are logged and the partial bean
     * is returned.
     */
    public AppGroupBean getAppGroupBean(Long customerId, Long appGroupId, Boolean isSummary) {
        String sourceMethod = "getAppGroupBean";
        if (isSummary == null || isSummary.equals(false)) {
            return getAppGroupBean(customerId, appGroupId);
        }
        AppGroupBean appGroupBean = new AppGroupBean();
        try {
            if (appGroupId != null && appGroupId != -1) {
                Criteria appGroupCriteria = new Criteria(
                    Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"), appGroupId,
                    0);
                appGroupCriteria = appGroupCriteria
                    .and(new Column("ApplicationGroupDetails", "CUSTOMER_ID"), customerId,
                        0);
                SelectQuery appGroupQuery = new SelectQueryImpl(
                    Table.getTable("ApplicationGroupDetails"));
                appGroupQuery.setCriteria(appGroupCriteria);
                appGroupQuery.addSelectColumn(
                    Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"));
                appGroupQuery.addSelectColumn(
                    Column.getColumn("ApplicationGroupDetails", "GROUP_NAME"));
                appGroupQuery.addSelectColumn(
                    Column.getColumn("ApplicationGroupDetails", "GROUP_TYPE"));
                appGroupQuery.addSelectColumn(
                    Column.getColumn("ApplicationGroupDetails", "PLATFORM_ID"));

                // Joins group, group-to-rule links and master rules, and selects a count of
                // distinct APP_RULE_TYPE values, scoped by both group and customer criteria.
                SelectQuery ruleCountQuery = new SelectQueryImpl(
                    Table.getTable("ApplicationGroupDetails"));
                ruleCountQuery.addJoin(
                    new Join("ApplicationGroupDetails", "ACPApplicationGroupToRulesRel",
                        new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, 2));
                ruleCountQuery.addJoin(new Join("ACPApplicationGroupToRulesRel",
                    "MasterApplicationRules", new String[]{"APP_RULE_ID"},
                    new String[]{"APP_RULE_ID"}, 2));
                ruleCountQuery.setCriteria(appGroupCriteria.and(new Criteria(
                    Column.getColumn("MasterApplicationRules", "CUSTOMER_ID"),
                    customerId, 0)));
                ruleCountQuery.addSelectColumn(
                    Column.getColumn("MasterApplicationRules", "APP_RULE_TYPE")
                        .distinct().count());

                DataObject appgroupDO = DataAccess.get(appGroupQuery);
                // The metadata is set only when the group row was found; the counts below are
                // fetched either way.
                if (appgroupDO.containsTable("ApplicationGroupDetails")) {
                    Row appGroupDetailsRow = appgroupDO.getFirstRow("ApplicationGroupDetails");
                    appGroupBean.setGroupID((Long) appGroupDetailsRow.get("APP_GROUP_ID"));
                    appGroupBean.setPlatformID(
                        (Integer) appGroupDetailsRow.get("PLATFORM_ID"));
                    appGroupBean
                        .setAppGroupName((appGroupDetailsRow.get("GROUP_NAME")).toString());
                    appGroupBean
                        .setAppGroupType((Integer) appGroupDetailsRow.get("GROUP_TYPE"));
                }
                // DBUtil.getRecordCount supplies the figure stored as the rule count for the
                // summary.
                appGroupBean.setApplicationRuleCount(DBUtil.getRecordCount(ruleCountQuery));
                // getAssociatedCustomGroupCountById returns 0 on its own failures, so a failure
                // there does not abort the summary.
                appGroupBean
                    .setAssociatedCustomGroupCount(getAssociatedCustomGroupCountById(appGroupId, customerId));
            }
            appCtrlLogger.log(Level.INFO,
                " {0} :: {1} :: AppGrpBean Summary fetched successfully for AppGroupID : {2}",
                new Object[]{sourceClass, sourceMethod, appGroupId});
        }
        catch (Exception e) {
            AppCtrlLogUtil.addLog(appCtrlLogger, Level.SEVERE,
                " {0} :: {1} :: Exception while fetching getAppGroupBean for AppGroupID: {2} ",
                new Object[]{sourceClass, sourceMethod, appGroupId}, e);
        }
        return appGroupBean;

    }

    /**
     * Copies the group-level columns from the row the dataset cursor is on, so the caller must
     * have already called next().
     */
    public void setAppGroupBeanFromDataSet(DataSet appGroupDataSet, AppGroupBean appGroupBean)
        throws Exception
    {
        Integer appGroupType = Integer.parseInt(
            appGroupDataSet.getValue("GROUP_TYPE").toString());
        appGroupBean.setAppGroupType(appGroupType);
        // Every column read here except DESCRIPTION must be non-null. A missing LAST_MODIFIED_BY
        // makes the parse throw. modifiedBy is parsed but never set on the bean.
        Long customerID = Long.parseLong(appGroupDataSet.getValue("CUSTOMER_ID").toString());
        Long groupID = Long.parseLong(appGroupDataSet.getValue("APP_GROUP_ID").toString());
        Long createdTime = Long.parseLong(appGroupDataSet.getValue("CREATED_TIME").toString());
        Long modifiedTime = Long
            .parseLong(appGroupDataSet.getValue("LAST_UPDATED_TIME").toString());
        Long modifiedBy = Long.parseLong(appGroupDataSet.getValue("LAST_MODIFIED_BY").toString());
        Integer appGroupCategory = Integer
            .parseInt(appGroupDataSet.getValue("GROUP_CATEGORY").toString());
        appGroupBean.setAppGroupCategory(appGroupCategory);
        appGroupBean.setCustomerID(customerID);
        appGroupBean.setGroupID(groupID);
        appGroupBean.setAppGroupName(appGroupDataSet.getValue("GROUP_NAME").toString());
        // DESCRIPTION is the one column allowed to be null; it maps to a null description.
        appGroupBean.setDescription(appGroupDataSet.getValue("DESCRIPTION") != null
            ? appGroupDataSet.getValue("DESCRIPTION").toString() : null);
        appGroupBean.setCreatedTime(createdTime);
        appGroupBean.setModifiedTime(modifiedTime);

    }

    /**
     * Reads the policy and collection IDs linked to the group before any change, since the group
     * may be deleted afterwards. It then saves the rule changes and asks
     * deleteEmptyDefaultAppGroup whether the group was removed. Listeners get APP_GROUP_DELETED or
     * APP_GROUP_MODIFIED to match, with a matching audit label. A -1 group ID skips all of this
     * and still returns true. Any exception is logged and returns false.
     */
    public boolean removeApplicationFromDefaultGroup(AppGroupBean appGroupBean, Long customerID) {
        Long appGroupID = appGroupBean.getGroupID();
        boolean result = false;
        AppCtrlDBUtil appCtrlDBUtil;
        Boolean isAppGroupDeleted = false;
        try {
            appCtrlDBUtil = new AppCtrlDBUtil();
            AppCtrlPolicyDBUtil appCtrlPolicyDBUtil = new AppCtrlPolicyDBUtil();
            List<Long> policyIDs = appCtrlPolicyDBUtil.getPoliciesAssociatedToAppGroup(appGroupID,
                customerID);
            List<Long> collectionIDs = appCtrlPolicyDBUtil.getCollectionAssociatedToAppGroup(appGroupID, customerID);
            if (appGroupID != -1) {
                addUpdateAppGroupAndRules(appGroupBean, customerID);
                isAppGroupDeleted = appCtrlDBUtil.deleteEmptyDefaultAppGroup(appGroupID, customerID);
                
                // The captured policy and collection IDs are added to the event properties, so
                // listeners receive them even after the group has been deleted.
                Properties properties = appGroupBean.fetchProperties();
                properties.put("policyIDs", policyIDs);
                properties.put("collectionIDs", collectionIDs);

                AppGroupEvent appGroupEvent = new AppGroupEvent(appGroupID, customerID, properties);

                if (isAppGroupDeleted) {
                    new AppGroupHandler().invokeAppGroupListeners(appGroupEvent, AppCtrlConstants.APP_GROUP_DELETED);
                    acpOneLineLogUtil.appGroupLog(appGroupID, appGroupBean.getAppGroupType(),
                            appGroupBean.getPlatformID(), appGroupBean.getAppGroupCategory(),
                            appGroupBean.getModifiedBy(), appGroupBean.getModifiedTime(),
                            "DEFAULT_APP_GROUP_DELETION_SUCCESS", customerID);
                }
                else {
                    new AppGroupHandler().invokeAppGroupListeners(appGroupEvent, AppCtrlConstants.APP_GROUP_MODIFIED);
                    acpOneLineLogUtil.appGroupLog(appGroupID, appGroupBean.getAppGroupType(),
                            appGroupBean.getPlatformID(), appGroupBean.getAppGroupCategory(),
                            appGroupBean.getModifiedBy(), appGroupBean.getModifiedTime(),
                            "DEFAULT_APP_GROUP_MODIFICATION_SUCCESS", customerID);
                }
            }
            result = true;
        }
        catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE,
                "Exception occurred while restoring from default app group: ", ex);
            acpOneLineLogUtil.appGroupLog(appGroupID, appGroupBean.getAppGroupType(),
                appGroupBean.getPlatformID(), appGroupBean.getAppGroupCategory(),
                appGroupBean.getModifiedBy(), appGroupBean.getModifiedTime(),
                "DEFAULT_APP_GROUP_MODIFICATION_FAILED", customerID);
        }
        return result;
    }

    /**
     * Delegates entirely to AppCtrlRulesUtil.getAllWhitelistedApplications.
     */
    public AppGroupBean getAllWhiteListedApplicationForPrivilege(Long customerID,
        Properties requestProps) throws Exception
    {
        return new AppCtrlRulesUtil().getAllWhitelistedApplications(customerID, requestProps);
    }

    /**
     * Copies up to limit rules into appRuleBeans, clamped to the list size; for example, limit 50
     * with 5 rules copies 5. Each rule's JSON gains displayName and displayId, taken from product
     * fields when isProduct is true and from file fields otherwise. Those source keys must exist
     * in the JSON, or get throws JSONException.
     */
    private void addRulesToRuleBeanList(List<AppRuleBean> appRuleBeans,
        AppRuleListBean appRuleListBean, Integer limit, boolean isProduct) throws JSONException
    {
        if (appRuleListBean.getApplicationRules() != null
            && appRuleListBean.getApplicationRules().size() > 0) {
            limit = limit > appRuleListBean.getApplicationRules().size()
                ? appRuleListBean.getApplicationRules().size()
                : limit;
            for (int index = 0; index < limit; index++) {
                AppRuleBean appRuleBean = appRuleListBean.getApplicationRules().get(index);
                JSONObject ruleDetails = new JSONObject(appRuleBean.getRuleDetails());
                ruleDetails.put("displayName",
                    isProduct ? ruleDetails.get("productName") : ruleDetails.get("fileName"));
                ruleDetails.put("displayId",
                    isProduct ? ruleDetails.get("productDetailsID") : ruleDetails.get("executableID"));
                appRuleBean.setRuleDetails(ruleDetails.toString());
                appRuleBeans.add(appRuleBean);
            }
        }
    }


    /**
     * Converts a stored-rule row into JSON by rule type, reading columns through getString and
     * getLong. Types 1–5 and 9 are handled, and type 5 yields only the folder path. Any type also
     * gains restrictChildElevation when APPLICABLE_FEATURES is 1. An empty result is logged with
     * the rule ID and returned as is.
     */
    public JSONObject processRuleDetailsObjFromDO(Long appRuleID, Integer appRuleType, DataSet dataSet, Long customerID)
        throws Exception
    {

        JSONObject jsonObject = new JSONObject();
        String sourceMethod = "processRuleDetailsObjFromDO";
        if (appRuleType.equals(1)) {
            jsonObject.put("vendorID", dataSet.getString("VENDOR_ID"));
            if (dataSet.getLong("PLATFORM_ID") == 2) {
                jsonObject.put("teamID", dataSet.getString("TEAM_ID"));
            }
            jsonObject.put("vendorName", dataSet.getString("VENDOR_NAME"));
            jsonObject.put("isVerified", dataSet.getLong("VERIFICATION_STATUS"));
        }
        else if (appRuleType.equals(2)) {
            // The unknown vendor IDs for this customer come from the parameter cache on every
            // call, in two forms: VENDOR_ID and MAC_VENDOR_ID.
            HashMap unknownAppIDs = new AppCtrlParamUtil().getUnknownAppIDsFromCache(null,customerID);
            Long unknownVendorID = Long.parseLong(unknownAppIDs.get("VENDOR_ID").toString());
            Long unknownMacVendorID = Long.parseLong(unknownAppIDs.get("MAC_VENDOR_ID").toString());
            // Vendor fields are included only when the vendor ID matches neither unknown ID.
            if (dataSet.getLong("VENDOR_ID") != unknownVendorID && dataSet.getLong("VENDOR_ID") != unknownMacVendorID) {
                jsonObject.put("vendorID", dataSet.getString("VENDOR_ID"));
                jsonObject.put("vendorName", dataSet.getString("VENDOR_NAME"));
                jsonObject.put("isVerified", dataSet.getLong("VERIFICATION_STATUS"));
            }
            jsonObject.put("productVendorID", dataSet.getString("PRODUCT_VENDOR_ID"));
            if (dataSet.getLong("PLATFORM_ID") == 2) {
                jsonObject.put("bundleID", dataSet.getString("BUNDLE_ID"));
                jsonObject.put("teamID", dataSet.getString("TEAM_ID"));
                // On platform 2, isVerified is written again, so it is present for unknown-vendor
                // products as well.
                jsonObject.put("isVerified", dataSet.getLong("VERIFICATION_STATUS"));
            }
            jsonObject.put("productName", dataSet.getString("PRODUCT_NAME"));
        }
        else if (appRuleType.equals(3)) {
            jsonObject.put("vendorID", dataSet.getString("VENDOR_ID"));
            if (dataSet.getLong("PLATFORM_ID") == 2) {
                jsonObject.put("teamID", dataSet.getString("TEAM_ID"));
            }
            jsonObject.put("vendorName", dataSet.getString("VENDOR_NAME"));
            jsonObject.put("exeProductVendorID", dataSet.getString("EXE_PRODUCT_VENDOR_ID"));
            jsonObject.put("fileName", dataSet.getString("FILE_NAME"));
            // Executables take VERIFICATION_STATUS on platform 2 and the CERTIFIED_VENDOR constant
            // on platform 1. Other platforms get no isVerified.
            if (dataSet.getLong("PLATFORM_ID") == 2) {
                jsonObject.put("isVerified", dataSet.getLong("VERIFICATION_STATUS"));
            } else if (dataSet.getLong("PLATFORM_ID") == 1) {
                jsonObject.put("isVerified", AppCtrlConstants.CERTIFIED_VENDOR);
            }

        }
        else if (appRuleType.equals(4)) {
            jsonObject.put("fileHashID", dataSet.getString("FILE_HASH_ID"));
            jsonObject.put("fileName", dataSet.getString("FILE_NAME"));
            jsonObject.put("sha256Hash", dataSet.getString("SHA256_HASH"));
            if (dataSet.getLong("PLATFORM_ID") == 2) {
                jsonObject.put("hashType", dataSet.getString("HASH_TYPE"));
                jsonObject.put("isVerified", dataSet.getLong("IS_VERIFIED"));
            }
        }
        else if (appRuleType.equals(5)) {
            jsonObject.put("folderPath", dataSet.getString("FOLDER_PATH"));
        }
        else if (appRuleType.equals(9)) {
            jsonObject.put("storeAppID", dataSet.getString("STOREAPP_ID"));
            jsonObject.put("storeAppName", dataSet.getString("DISPLAY_NAME"));
            jsonObject.put("storeAppPublisher", dataSet.getString("PUBLISHER_DISPLAY_NAME"));
            jsonObject.put("storeAppPackageFullName", dataSet.getString("PACKAGE_FULL_NAME"));
            jsonObject.put("storeAppPackageFamilyName", dataSet.getString("PACKAGE_FAMILY_NAME"));
        }

        // APPLICABLE_FEATURES must be non-null for every rule type. Only the value 1 adds
        // restrictChildElevation; "0", for example, adds nothing.
        Integer restrictChildElevation = Integer.parseInt(dataSet.getValue("APPLICABLE_FEATURES").toString());
        if (restrictChildElevation.intValue() == 1) {
            jsonObject.put("restrictChildElevation", restrictChildElevation);
        }

        // The Exception is built only to carry a stack trace into the error log. The empty object
        // is still returned.
        if (jsonObject == null || jsonObject.length() == 0) {
            Exception ex = new Exception(
                "Exception while getting the rule details from the DB. Rule Type: " + appRuleType
                    + " and Rule ID: " + appRuleID);
            SyMLogger.error(appCtrlLogger, sourceClass, sourceMethod,
                sourceClass + ":" + sourceMethod + ":: Unable to fetch the rule details for Rule Type: "
                    + appRuleType + " and Rule ID: " + appRuleID,
                ex);
        }
        return jsonObject;
    }


    /**
     * Passes the bean's current group ID and fields to AppCtrlDBUtil. The ID it returns is what
     * addUpdateAppGroupAndRules checks against null and -1.
     */
    private Long addOrUpdateAppGroupDetails(AppGroupBean appGroupBean) throws Exception
    {
        Long groupId = -1L;
        groupId = appGroupBean.getGroupID();
        String groupName = appGroupBean.getAppGroupName();
        String description = appGroupBean.getDescription();
        Long customerID = appGroupBean.getCustomerID();
        Integer appGroupCategory = appGroupBean.getAppGroupCategory();
        Boolean isElevationEnabled = appGroupBean.isManualElevationEnabled();
        Integer groupType = appGroupBean.getAppGroupType();
        Integer platformID = appGroupBean.getPlatformID();
        Long userID = appGroupBean.getModifiedBy();
        groupId = new AppCtrlDBUtil().addOrUpdateAppGroupDetails(customerID, userID, groupId,
            groupName, appGroupCategory, groupType, platformID, description,isElevationEnabled);
        return groupId;
    }

    /**
     * Sets the rule type and its name, then stores the repository entries from
     * getAppRepoDetailsNew as a JSON array string in ruleDetails. On failure the exception is
     * logged and the bean is returned without rule details.
     */
    public AppRuleBean getApplicationRepositoryDetails(Long customerID, Integer appRuleTypeID,Long appRuleID, Long customGroupID,Integer cgCategory,Integer start,Integer limit,Integer isVerified) {
        String sourceMethod = "getApplicationRepositoryDetails";
        AppRuleBean appRuleBean = new AppRuleBean();
        AppCtrlDBUtil appCtrlDBUtil = new AppCtrlDBUtil();
        try {
            appRuleBean.setAppRuleType(appRuleTypeID);
            appRuleBean.setAppRuleName(appCtrlDBUtil.getAppRuleTypeName(appRuleTypeID));
            JSONArray repoDetailsArray = appCtrlDBUtil.getAppRepoDetailsNew(customerID, appRuleTypeID,appRuleID,customGroupID,cgCategory,start,limit,isVerified);
            appRuleBean.setRuleDetails(repoDetailsArray.toString());
        }
        catch(Exception ex) {
            AppCtrlLogUtil.addLog(appCtrlLogger, Level.SEVERE,"{0}:{1}::Exception while getting App details",new Object[] { sourceClass, sourceMethod }, ex);
        }
        return appRuleBean;
    }
    /**
     * Wraps the single ID in a list and applies the same check as the list version.
     */
    public void isAppGrpAccessible(Long customerID, Long appGroupID)throws DCAPIException{
        ArrayList<Long> appGroupIDs = new ArrayList<>();
        appGroupIDs.add(appGroupID);
        isAppGrpAccessible(customerID,appGroupIDs);
    }
    /**
     * Throws CONFIG_INVALID_INPUT_DATA only when the lookup returns a null or empty DataObject for
     * the customer. Other exceptions become INTERNAL_ERROR.
     */
    public void isAppGrpAccessible(Long customerID, List<Long> appGroupIDs)throws DCAPIException{
        String sourceMethod = "isAppGrpAccessible";
        try {
            DataObject dataObject = new AppCtrlDBUtil().getAppGroupDetails(customerID,appGroupIDs);
            if(dataObject == null  || dataObject.isEmpty()){
                appCtrlLogger.log(Level.WARNING,"{0} :: {1} :: Provided App CGs : {2} is not available for customer {3} ", new Object[] {sourceClass,sourceMethod,appGroupIDs,customerID });
                throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, "Selected Application Group is different");
            }
        } catch(DCAPIException e) {
            // Rethrown as is, so that the generic catch below does not turn the validation error
            // into INTERNAL_ERROR.
            throw e;
        } catch(Exception e) {
            appCtrlLogger.log(Level.SEVERE,"{0} :: {1} :: Exception {2}", new Object[] {sourceClass,sourceMethod,e });
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception while forming response");
        }
    }

    /**
     * For each posted rule type, queries the existing rules whose APP_RULE_ID is in the posted IDs
     * and whose group belongs to the customer. Each row becomes a map with string entries RuleType
     * and RuleDetails. Entries accumulate across types in the order of the posted beans. On an
     * exception, the entries gathered so far are returned.
     */
    public List getRemovedRuleTypeData(Long customerID, List<AppRulePostBean> rulePostBeans) throws SQLException{
        List allApplicationRules = new ArrayList<>();
        DMDataSetWrapper dmDataSetWrapper = null;
        try {
            for(AppRulePostBean appRulePostBean : rulePostBeans){
                Integer ruleType = appRulePostBean.getAppRuleType();
                List ids = new ArrayList();
                ids.addAll(appRulePostBean.getAppRuleIDs());
                SelectQuery selectQuery = new AppCtrlDBUtil().getRuleQuery(ruleType);
                Hashtable ruleDependencyTables = new AppCtrlRulesHandler().getAppRulesDependencyTables(ruleType);
                // The rule table's name comes from the dependency tables for this type, so the ID
                // filter follows the table holding that rule type.
                Criteria criteria = new Criteria(Column.getColumn((String)ruleDependencyTables.get("ruleTableName"), "APP_RULE_ID"), ids.toArray(), 8);
                criteria = criteria.and(new Criteria(Column.getColumn("ApplicationGroupDetails", "CUSTOMER_ID"), customerID, 0));
                selectQuery.setCriteria(criteria);
                dmDataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
                while (dmDataSetWrapper.next()) {
                    JSONObject ruleObject = ACPLoggingUtil.processRuleDetailsForLog(ruleType,dmDataSetWrapper);
                    HashMap<String, String> applicationRules = new HashMap<>();
                    applicationRules.put("RuleType", ruleType.toString());
                    applicationRules.put("RuleDetails", ruleObject.toString());
                    allApplicationRules.add(applicationRules);
                }
            }
        }
        catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, "Exception occurred while fetching Removed rule data: ", ex);
        }
        return allApplicationRules;
    }

    /**
     * Collects audit entries for rules about to be added, by querying repository rows rather than
     * stored rules. Type 5 matches on folder paths, including those that restrict child elevation.
     * Other types combine the verified, unverified and child-elevation-restricted repository IDs.
     * Partial results are returned if an exception occurs.
     */
    public List getAddedRuleTypeData(Long customerID,List<AppRulePostBean> rulePostBeans) throws SQLException{

        List allApplicationRules = new ArrayList<>();
        DMDataSetWrapper dmDataSetWrapper = null;
        try {
            for(AppRulePostBean appRulePostBean : rulePostBeans){
                Integer ruleType = appRulePostBean.getAppRuleType();
                List ids = new ArrayList();
                if (ruleType == 5) {
                    ids.addAll(appRulePostBean.getChildElevationRestrictedFolderPaths());
                    ids.addAll(appRulePostBean.getFolderPaths());
                } else {
                    ids.addAll(appRulePostBean.getUnVerifiedAppRepoIDs());
                    ids.addAll(appRulePostBean.getVerifiedAppRepoIDs());
                    ids.addAll(appRulePostBean.getChildElevationRestrictedUnVerifiedApps());
                    ids.addAll(appRulePostBean.getChildElevationRestrictedVerifiedApps());
                }
                SelectQuery selectQuery = getRepoQuery(ruleType);
                Hashtable ruleDependencyTables = new AppCtrlRulesHandler().getAppRulesDependencyTables(ruleType);
                // Repository table and column come from the dependency tables for the type and
                // match the table chosen by getRepoQuery.
                Criteria criteria = new Criteria(Column.getColumn((String)ruleDependencyTables.get("repoTableName"), (String)ruleDependencyTables.get("repoColumnName")), ids.toArray(), 8);
                selectQuery.setCriteria(criteria);
                dmDataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
                while (dmDataSetWrapper.next()) {
                    JSONObject ruleObject = ACPLoggingUtil.processRuleDetailsForLog(ruleType,dmDataSetWrapper);
                    HashMap<String, String> applicationRules = new HashMap<>();
                    applicationRules.put("RuleType", ruleType.toString());
                    applicationRules.put("RuleDetails", ruleObject.toString());
                    allApplicationRules.add(applicationRules);
                }
            }
        }
        catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, "Exception occurred while fetching rule data for individual rule types: ", ex);
        }
        return allApplicationRules;
    }

    /**
     * Returns a two-column query on the repository table for types 1–5 and 9, and null for any
     * other type.
     */
    public SelectQuery getRepoQuery(Integer appRuleType){
        SelectQuery selectQuery = null;
        if (appRuleType == 1) {
            selectQuery = new SelectQueryImpl(Table.getTable("ACPVendorDetails"));
            selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"));
            selectQuery
                    .addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_ID"));
        }
        else if (appRuleType == 2) {
            selectQuery = new SelectQueryImpl(Table.getTable("ACPProductDetails"));
            selectQuery.addSelectColumn(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"));
            selectQuery
                    .addSelectColumn(Column.getColumn("ACPProductDetails", "PRODUCT_ID"));
        }
        else if (appRuleType == 3) {
            selectQuery = new SelectQueryImpl(Table.getTable("ACPExecutableDetails"));
            selectQuery.addSelectColumn(Column.getColumn("ACPExecutableDetails", "FILE_NAME"));
            selectQuery.addSelectColumn(
                    Column.getColumn("ACPExecutableDetails", "EXECUTABLE_ID"));
        }
        else if (appRuleType == 4) {
            selectQuery = new SelectQueryImpl(Table.getTable("ACPFileHashDetails"));
            selectQuery.addSelectColumn(Column.getColumn("ACPFileHashDetails", "SHA256_HASH"));
            selectQuery.addSelectColumn(
                    Column.getColumn("ACPFileHashDetails", "FILE_HASH_ID"));
        }
        else if (appRuleType == 5) {
            selectQuery = new SelectQueryImpl(Table.getTable("ApprovedFolderRules"));
            selectQuery.addSelectColumn(Column.getColumn("ApprovedFolderRules", "APP_RULE_ID"));
            selectQuery.addSelectColumn(Column
                    .getColumn("ApprovedFolderRules", "FOLDER_PATH"));
        }
        else if (appRuleType == 9) {
            selectQuery = new SelectQueryImpl(Table.getTable("StoreAppRepo"));
            selectQuery.addSelectColumn(Column.getColumn("StoreAppRepo", "DISPLAY_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("StoreAppRepo", "STOREAPP_ID"));
        }

        return selectQuery;
    }

    /**
     * For each customer, finds the app groups on platform 2 that have product rules from that
     * customer's unknown Mac vendor. All matches share one timestamp, which becomes each group's
     * LAST_UPDATED_TIME and the MODIFIED_TIME of every linked policy. A modification task is then
     * posted per group. The macAppGrpRegeneration parameter is deleted only after all customers
     * finish; any exception skips that delete and is logged.
     */
    public void regenerateACPMacAppGroups() {
        appCtrlLogger.log(Level.INFO, "Entered regenerateACPMacAppGroups ::");
        List<Long> policyIDs = new ArrayList<>();
        try {
            Long[] customerIDs = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
            for (Long customerID : customerIDs) {
                // The login name is fetched once per customer and included in every posted task
                // for that customer.
                String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ACPProductVendorRel"));
                selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPProductRules",
                        new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, 2));
                selectQuery.addJoin(new Join("ACPProductRules", "ACPApplicationGroupToRulesRel",
                        new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, 2));
                selectQuery.addJoin(new Join("ACPApplicationGroupToRulesRel", "ApplicationGroupDetails",
                        new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, 2));

                // Mac app groups holding products of the unknown Mac vendor
                Criteria macCriteria = new Criteria(Column.getColumn("ApplicationGroupDetails", "PLATFORM_ID"), 2, 4);
                HashMap unknownAppIDs = new AppCtrlParamUtil().getUnknownAppIDsFromCache(null,customerID);
                Criteria unknownVendorCrit = new Criteria(Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), unknownAppIDs.get("MAC_VENDOR_ID"), 0);
                selectQuery.setCriteria(macCriteria.and(unknownVendorCrit));

                selectQuery.addSelectColumn(Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"));
                selectQuery.addSelectColumn(Column.getColumn("ApplicationGroupDetails", "GROUP_TYPE"));
                selectQuery.addSelectColumn(Column.getColumn("ApplicationGroupDetails", "LAST_UPDATED_TIME"));
                selectQuery.addSelectColumn(Column.getColumn("ApplicationGroupDetails", "LAST_MODIFIED_BY"));

                DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
                // IDs come from the loaded DataObject, and each group's row is later looked up in
                // it again by ID.
                List<Long> appGroupIdList = DBUtil.getColumnValuesAsList(dataObject.getRows("ApplicationGroupDetails"), "APP_GROUP_ID");
                appCtrlLogger.log(Level.INFO, "AppGroupIdList ::" + appGroupIdList);

                // One timestamp per customer keeps group and policy modification times equal for
                // every group processed in this pass.
                Long currentTime = System.currentTimeMillis();
                appCtrlLogger.log(Level.INFO, "Current Time ::" + currentTime);
                for (int i = 0; i < appGroupIdList.size(); i++) {
                    Long appGroupID = appGroupIdList.get(i);
                    appCtrlLogger.log(Level.INFO, "Going to process for AppGroup ID ::" + appGroupID);

                    Criteria appGroupIdCriteria = new Criteria(Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"), appGroupID, 0);
                    Row row = dataObject.getRow("ApplicationGroupDetails", appGroupIdCriteria);
                    int appGroupType = (Integer) row.get("GROUP_TYPE");
                    Long modifiedBy = (Long) row.get("LAST_MODIFIED_BY");

                    UpdateQuery updateQuery = new UpdateQueryImpl("ApplicationGroupDetails");
                    updateQuery.setCriteria(appGroupIdCriteria);
                    updateQuery.setUpdateColumn("LAST_UPDATED_TIME", currentTime);
                    com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().update(updateQuery);
                    appCtrlLogger.log(Level.INFO, "Updated Last Modified time for app group: AppGroup ID ::" + appGroupID);

                    AppCtrlPolicyDBUtil appCtrlPolicyDBUtil = new AppCtrlPolicyDBUtil();
                    policyIDs = appCtrlPolicyDBUtil.getPoliciesAssociatedToAppGroup(appGroupID, customerID);
                    UpdateQuery policyUpdateQuery = new UpdateQueryImpl("Policy");
                    // Updates every policy linked to the group in one query, filtering on the IDs
                    // from getPoliciesAssociatedToAppGroup.
                    policyUpdateQuery.setCriteria(new Criteria(Column.getColumn("Policy", "POLICY_ID"), policyIDs.toArray(), 8));
                    policyUpdateQuery.setUpdateColumn("MODIFIED_TIME", currentTime);
                    com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().update(policyUpdateQuery);
                    appCtrlLogger.log(Level.INFO, "Updated Last Modified time for policy: Policy IDs ::" + policyIDs);

                    // The task payload uses the simple-JSON library and carries the group,
                    // customer, type, timestamp, modifier, login name and a fixed platformType of
                    // 2.
                    org.json.simple.JSONObject jsonObject = new org.json.simple.JSONObject();
                    jsonObject.put("appGroupID", appGroupID);
                    jsonObject.put("customerID", customerID);
                    jsonObject.put("appGroupType", appGroupType);
                    jsonObject.put("modifiedTime", currentTime);
                    jsonObject.put("modifiedBy", modifiedBy);
                    jsonObject.put("loginName", loginName);
                    jsonObject.put("invokationLabel", "invokedByAG");
                    jsonObject.put("remarks", "smp.appctrl.policystatus.appgroupmodified");
                    jsonObject.put("platformType", 2);
                    new PostAppGroupTaskUtil().postAppGroupModification(jsonObject);
                }
            }
            AppCtrlParamUtil.deleteAppCtrlParameter("macAppGrpRegeneration");
            appCtrlLogger.log(Level.INFO, "Completed regenerateACPMacAppGroups");
        }
        catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, "Exception while regenerateACPMacAppGroups", ex);
        }

    }

}
