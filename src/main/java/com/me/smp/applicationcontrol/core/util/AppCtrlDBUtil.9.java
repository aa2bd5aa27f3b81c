package com.me.smp.applicationcontrol.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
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
import com.me.smp.applicationcontrol.api.v1.model.AppGroupBean;
import com.me.smp.applicationcontrol.api.v1.model.AppRulePostBean;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Database helpers for application control.
 */
public class AppCtrlDBUtil {

    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
    private static String sourceClass = AppCtrlDBUtil.class.getName();

    /**
     * Increase the ACPReportUsageCount
     */
    public void increaseACPReportUsageCount(String viewname) {
        try {
            // A null view name is ignored, so no parameter row is created or touched.
            if (viewname == null) {
                return;
            }
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AppCtrlParams"));
            Criteria criteria = new Criteria(Column.getColumn("AppCtrlParams", "PARAM_NAME"), viewname, 0);
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dataObject = SyMUtil.getPersistenceLite().get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("AppCtrlParams");
                String value = (String) row.get("PARAM_VALUE");
                Integer count = 1;
                // The count is read from either a bare integer or an underscore-separated value,
                // and is always written back as a plain integer.
                if(value.contains("_")) {
                    String[] date = value.split(Pattern.quote("_"));
                    if(date.length>=2) {
                        // The value either holds a bare integer or an underscore-separated form
                        // whose third field is the count; the stored value becomes that count plus
                        // one, or 1 when no third field is read.
                        count = date.length >= 2 ? Integer.valueOf(date[2]) + 1 : 1;
                    }
                } else {
                    // A bare value that is not an integer throws NumberFormatException, which the
                    // catch below logs, leaving the stored count unchanged.
                    count = Integer.valueOf(value)+1;
                }
                row.set("PARAM_VALUE", count);
                dataObject.updateRow(row);
            } else {
                Row row = new Row("AppCtrlParams");
                row.set("PARAM_NAME", viewname);
                row.set("PARAM_VALUE", 1);
                // When no row exists the first recorded use starts the count at 1.
                dataObject.addRow(row);
            }
            SyMUtil.getPersistenceLite().update(dataObject);
            appCtrlLogger.log(Level.SEVERE, "Successfully updated the report usage count for the view:"+viewname);
        } catch (Exception e) {
            appCtrlLogger.log(Level.SEVERE, "Exception occured while updating ACP Report usage: ", e);
        }
    }

    public void increaseGreyListActionDrivenRepo(Integer appGroupType, Integer groupCategory, Integer appCount, Integer platformId) {

        String SOURCE_METHOD = "increaseGreyListActionDrivenRepo";
        // Nothing is recorded unless the group type, category and count are all given; a null
        // platformId is not checked here and would fail when unboxed in the comparisons below.
        if (appGroupType == null || groupCategory == null || appCount == null) {
            return;
        }
        Integer groupType;
        String groupTypeName;
        // Category 2 maps to one of the default groups, chosen by platform: platformId 1 selects
        // the Windows-style default constants and any other value selects the MAC ones. Every
        // other category maps straight to group type 0 or 1.
        if (groupCategory.equals(2)) {
            // App group type 0 selects the whitelist side; any other value selects the blacklist
            // side.
            if (appGroupType.equals(0)) {
                groupType = platformId == 1 ? AppCtrlConstants.DEFAULT_WHITELIST_GROUP :  AppCtrlConstants.DEFAULT_MAC_WHITELIST_GROUP;
                groupTypeName = platformId == 1 ? "DEFAULT_WHITELIST" : "DEFAULT_MAC_WHITELIST";
            } else {
                groupType = platformId == 1 ? AppCtrlConstants.DEFAULT_BLACKLIST_GROUP : AppCtrlConstants.DEFAULT_MAC_BLACKLIST_GROUP;
                groupTypeName = platformId == 1 ? "DEFAULT_BLACKLIST" : "DEFAULT_MAC_BLACKLIST";
            }
        } else {
            if (appGroupType.equals(0)) {
                groupType = 0;
                groupTypeName = "WHITELIST";
            } else {
                groupType = 1;
                groupTypeName = "BLACKLIST";
            }
        }
        try {
            Criteria greyListCriteria = new Criteria(Column.getColumn("GreyListActionDrivenDetailRepo", "GROUP_TYPE"), groupType, 0);
            DataObject greyListActionDrivenDO = DataAccess.get("GreyListActionDrivenDetailRepo", greyListCriteria);

            if (greyListActionDrivenDO != null && !greyListActionDrivenDO.isEmpty()) {
                Row row = greyListActionDrivenDO.getFirstRow("GreyListActionDrivenDetailRepo");
                // The stored total is read as a Long and grows by appCount, for example 40 + 5 =
                // 45.
                Long applicationCount = (Long) row.get("APPLICATION_COUNT");
                applicationCount = applicationCount + appCount;
                row.set("APPLICATION_COUNT", applicationCount);
                greyListActionDrivenDO.updateRow(row);
                // Existing rows are written with update, new rows with add, so the two branches
                // use different persistence calls.
                SyMUtil.getPersistence().update(greyListActionDrivenDO);
            } else {
                Row row = new Row("GreyListActionDrivenDetailRepo");
                row.set("GROUP_TYPE", groupType);
                row.set("GROUP_TYPE_NAME", groupTypeName);
                row.set("APPLICATION_COUNT", appCount);
                greyListActionDrivenDO.addRow(row);
                SyMUtil.getPersistence().add(greyListActionDrivenDO);
            }
        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, new StringBuilder().append(sourceClass).append(":").append(SOURCE_METHOD)
                    .append("Exception while Increase / Initialize ").append("GreyListActionDrivenDetailRepo")
                    .append(" group type of ").append(groupType).toString(), ex);

        }
    }

    /**
     * Returns POLICY_ID to POLICY_TYPE for the given ids; ids with no Policy row are simply absent
     * from the map, and an empty result gives an empty map.
     */
    public HashMap<Long, String> getPolicyType(List<Long> policyIds) throws SQLException, DataAccessException {
        String sourceMethod = "getPolicyType";
        HashMap<Long, String> policyTypeMap = new HashMap<>();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Policy"));
        // Operator 8 is an IN match against all supplied ids.
        selectQuery.setCriteria(new Criteria(new Column("Policy", "POLICY_ID"), policyIds.toArray(), 8));
        selectQuery.addSelectColumn(new Column("Policy", "POLICY_ID"));
        selectQuery.addSelectColumn(new Column("Policy", "POLICY_TYPE"));

        DataObject dataObject = DataAccess.get(selectQuery);

        if (!dataObject.isEmpty()) {
            Iterator itr = dataObject.getRows("Policy");
            while (itr.hasNext()) {
                Row policyRow = (Row) itr.next();
                policyTypeMap.put(Long.valueOf(policyRow.get("POLICY_ID").toString()), policyRow.get("POLICY_TYPE").toString());
            }
        }
        return policyTypeMap;
    }

    /**
     * Expands advanced rules into ids on the matching normal rule beans, then drops the advanced
     * rules from the bean. Types 12 and 13 expand both verified and unverified vendor lists, while
     * type 19 expands publisher names into the unverified list only.
     */
    public void convertAdvRuleTypeToNormalRuleType(AppGroupBean appGroupBean) {
        if (appGroupBean.getAddedRules() != null && !appGroupBean.getAddedRules().isEmpty()) {
            List<AppRulePostBean> advRules = appGroupBean.AdvRulesList();
            if (advRules.size() > 0) {
                for (AppRulePostBean appRulePostBean : advRules) {
                    if (appRulePostBean.getAppRuleType().intValue() == 12 || appRulePostBean.getAppRuleType().intValue() == 13) {

                        if (appRulePostBean.getVerifiedAppRepoIDs() != null && !appRulePostBean.getVerifiedAppRepoIDs().isEmpty()) {
                            List verifiedIDs = getAppIDsByVendorID(appRulePostBean.getAppRuleType(), appRulePostBean.getVerifiedAppRepoIDs(), AppCtrlConstants.CERTIFIED_VENDOR, appGroupBean.getPlatformID(), appGroupBean.getCustomerID());
                            // The normal rule bean for this advanced type must already exist among
                            // the added rules, since its id lists are appended to directly.
                            AppRulePostBean bean = appGroupBean.getAddedPostBeanForRuleType(appGroupBean.getNormalRuleTypeForAdvRuleType(appRulePostBean.getAppRuleType()));
                            bean.getVerifiedAppRepoIDs().addAll(verifiedIDs);
                        }

                        if (appRulePostBean.getUnVerifiedAppRepoIDs() != null && !appRulePostBean.getUnVerifiedAppRepoIDs().isEmpty()) {
                            List unVerifiedIDs = getAppIDsByVendorID(appRulePostBean.getAppRuleType(), appRulePostBean.getUnVerifiedAppRepoIDs(), AppCtrlConstants.UNCERTIFIED_VENDOR, appGroupBean.getPlatformID(), appGroupBean.getCustomerID());
                            AppRulePostBean bean = appGroupBean.getAddedPostBeanForRuleType(appGroupBean.getNormalRuleTypeForAdvRuleType(appRulePostBean.getAppRuleType()));
                            bean.getUnVerifiedAppRepoIDs().addAll(unVerifiedIDs);
                        }
                    }
                    if (appRulePostBean.getAppRuleType().intValue() == 19 && appRulePostBean.getPublisherNames() != null && !appRulePostBean.getPublisherNames().isEmpty()) {
                        List unVerifiedIDs = getAppIDsByVendorID(appRulePostBean.getAppRuleType(), appRulePostBean.getPublisherNames(), null, appGroupBean.getPlatformID(), appGroupBean.getCustomerID());
                        AppRulePostBean bean = appGroupBean.getAddedPostBeanForRuleType(appGroupBean.getNormalRuleTypeForAdvRuleType(appRulePostBean.getAppRuleType()));
                        bean.getUnVerifiedAppRepoIDs().addAll(unVerifiedIDs);
                    }
                }
            }
            // Advanced rules are removed only after every one has been expanded, so the loop above
            // still sees them all.
            appGroupBean.removeAdvRules();
        }
    }

    /**
     * Collects ids matching the given vendors (or publisher names for type 19) for one customer,
     * excluding the cached unknown-app ids. On any failure the error is logged and whatever ids
     * were gathered so far are returned.
     */
    private List getAppIDsByVendorID(Integer appRuleType, List vendors, Integer isVerified, Integer platformID, Long customerID) {
        String sourceMethod = "getAppIDsByVendorID";
        List appIDS = new ArrayList();
        Criteria criteria = null;
        try {
            Map unknownAppIDs = new AppCtrlParamUtil().getUnknownAppIDsFromCache(platformID, customerID);
            int count = 0;
            int start = 0;
            // Rows are fetched in pages of 2500. Paging continues only while a page comes back
            // full, so 6000 matches take pages of 2500, 2500 and 1000 and then stop.
            int offset = 2500;
            if (appRuleType.intValue() == 12) {
                SelectQuery query = new SelectQueryImpl(Table.getTable("ACPProductVendorRel"));
                query.addJoin(new Join("ACPProductVendorRel", "ACPExeProductVendorRel", new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, 2));
                query.addJoin(new Join("ACPExeProductVendorRel", "ACPHashExeProductVendorRel", new String[]{"EXE_PRODUCT_VENDOR_ID"}, new String[]{"EXE_PRODUCT_VENDOR_ID"}, 2));
                criteria = new Criteria(Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), vendors.toArray(), 8);
                // Operator 1 excludes the cached unknown vendor and product ids for both the
                // regular and MAC platforms.
                criteria = criteria.and(new Criteria(Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), unknownAppIDs.get("VENDOR_ID"), 1));
                criteria = criteria.and(new Criteria(Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), unknownAppIDs.get("MAC_VENDOR_ID"), 1));
                criteria = criteria.and(new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), unknownAppIDs.get("PRODUCT_ID"), 1));
                criteria = criteria.and(new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), unknownAppIDs.get("MAC_PRODUCT_ID"), 1));
                criteria = criteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), isVerified, 0));
                criteria = criteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "CUSTOMER_ID"), customerID, 0));
                query.setCriteria(criteria);
                query.addSelectColumn(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"));
                // Grouping on the selected id collapses the duplicates produced by the joins, so
                // each id is returned once per page.
                query.setGroupByClause(new GroupByClause(query.getSelectColumns()));
                // A stable ascending sort keeps the page boundaries consistent between successive
                // range queries.
                query.addSortColumn(new SortColumn(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"), true));
                do {
                    // The count is reset before each query so that an empty or null result ends
                    // the loop instead of repeating it.
                    count = 0;
                    query.setRange(new Range(start, offset));
                    DataObject dataObject = DataAccess.get(query);
                    if (dataObject != null && !dataObject.isEmpty()) {
                        count = dataObject.size("ACPProductVendorRel");
                        Iterator iterator = dataObject.getRows("ACPProductVendorRel");
                        while (iterator.hasNext()) {
                            Row row = (Row) iterator.next();
                            appIDS.add(row.get("PRODUCT_VENDOR_ID"));
                        }
                        start += offset;
                    }
                } while (count == offset);
            } else if (appRuleType.intValue() == 13) {
                SelectQuery query = new SelectQueryImpl(Table.getTable("ACPExeProductVendorRel"));
                query.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel", new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, 2));
                query.addJoin(new Join("ACPExeProductVendorRel", "ACPHashExeProductVendorRel", new String[]{"EXE_PRODUCT_VENDOR_ID"}, new String[]{"EXE_PRODUCT_VENDOR_ID"}, 2));
                criteria = new Criteria(Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), vendors.toArray(), 8);
                criteria = criteria.and(new Criteria(Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), unknownAppIDs.get("VENDOR_ID"), 1));
                criteria = criteria.and(new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID"), unknownAppIDs.get("EXECUTABLE_ID"), 1));
                criteria = criteria.and(new Criteria(Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), unknownAppIDs.get("MAC_VENDOR_ID"), 1));
                criteria = criteria.and(new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID"), unknownAppIDs.get("MAC_EXECUTABLE_ID"), 1));
                criteria = criteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), isVerified, 0));
                criteria = criteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "CUSTOMER_ID"), customerID, 0));
                query.setCriteria(criteria);
                query.addSelectColumn(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"));
                query.setGroupByClause(new GroupByClause(query.getSelectColumns()));
                query.addSortColumn(new SortColumn(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), true));
                do {
                    count = 0;
                    query.setRange(new Range(start, offset));
                    DataObject dataObject = DataAccess.get(query);
                    if (dataObject != null && !dataObject.isEmpty()) {
                        count = dataObject.size("ACPExeProductVendorRel");
                        Iterator iterator = dataObject.getRows("ACPExeProductVendorRel");
                        while (iterator.hasNext()) {
                            Row row = (Row) iterator.next();
                            appIDS.add(row.get("EXE_PRODUCT_VENDOR_ID"));
                        }
                        start += offset;
                    }
                } while (count == offset);
            } else if (appRuleType.intValue() == 19) {
                SelectQuery query = new SelectQueryImpl(Table.getTable("StoreAppRepo"));
                // Store apps are matched by publisher display name rather than vendor id, and no
                // unknown-app exclusion applies to them.
                criteria = new Criteria(Column.getColumn("StoreAppRepo", "PUBLISHER_DISPLAY_NAME"), vendors.toArray(), 8);
                criteria = criteria.and(new Criteria(Column.getColumn("StoreAppRepo", "CUSTOMER_ID"), customerID, 0));
                query.setCriteria(criteria);
                query.addSelectColumn(Column.getColumn("StoreAppRepo", "STOREAPP_ID"));
                query.addSortColumn(new SortColumn(Column.getColumn("StoreAppRepo", "STOREAPP_ID"), true));
                do {
                    count = 0;
                    query.setRange(new Range(start, offset));
                    DataObject dataObject = DataAccess.get(query);
                    if (dataObject != null && !dataObject.isEmpty()) {
                        count = dataObject.size("StoreAppRepo");
                        Iterator iterator = dataObject.getRows("StoreAppRepo");
                        while (iterator.hasNext()) {
                            Row row = (Row) iterator.next();
                            appIDS.add(row.get("STOREAPP_ID"));
                        }
                        start += offset;
                    }
                } while (count == offset);
            }
            appCtrlLogger.log(Level.INFO, "{0} :: {1} ::Successfully fetched the appIds for vendor ids", new Object[]{sourceClass, sourceMethod});
        } catch (Exception ex) {
            AppCtrlLogUtil.addLog(appCtrlLogger, Level.SEVERE, "{0} :: {1} :: Exception occurred while getting app ids by vendor ids", new Object[]{sourceClass, sourceMethod}, ex);
        }
        return appIDS;
    }

    public void cleanUpChildProcessApplications() {
        String sourceMethod = "cleanUpChildProcessApplications";
        try {
            Integer numberOfDays = 90;
            Long currentTime = System.currentTimeMillis();
            // 86400 is cast to long first so that multiplying it by 1000 uses long arithmetic.
            Long oneDayPeriod = (long) 86400 * 1000;
            // The age in whole days is computed in SQL as (now - LAST_UPDATED_TIME) / 86,400,000
            // and stored as an integer.
            Column lhs = Column.createOperation(Operation.operationType.SUBTRACT, currentTime, Column.getColumn("ACPChildProcessApplications", "LAST_UPDATED_TIME"));
            lhs.setType(Types.BIGINT);
            Column daysCol = Column.createOperation(Operation.operationType.DIVIDE, lhs, oneDayPeriod);
            daysCol.setType(Types.INTEGER);
            // Operator 4 deletes rows whose age is over 90 days; for example, a row last updated
            // 91 days ago gives 91 and is removed.
            Criteria criteria = new Criteria(daysCol, numberOfDays, 4);
            DeleteQuery deleteQuery = new DeleteQueryImpl("ACPChildProcessApplications");
            deleteQuery.setCriteria(criteria);
            DataAccess.delete(deleteQuery);
            appCtrlLogger.logp(Level.INFO, sourceClass, sourceMethod, "Cleaning up child process data completed successfully");
        } catch (Exception e) {
            appCtrlLogger.logp(Level.INFO, sourceClass, sourceMethod, "Exception Occurred while cleaning up child process data", e);
        }
    }


    /**
     * Throws a DCAPIException when the number of the given ids found within the customer's scope
     * differs from the list size. Duplicate ids in the list therefore also fail the check.
     */
    public void isAppsAccessibleToCustomer(Long customerID, Integer appRuleTypeID, Integer platformType, List appIDs) throws Exception {
        String sourceMethod = "isAppsAccessibleToCustomer";
        String tableName = null;
        String columnName = null;
        HashMap unknownAppIDs = new AppCtrlParamUtil().getUnknownAppIDsFromCache(platformType, customerID);
        try {
            Criteria criteria = new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "CUSTOMER_ID"), customerID, 0);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ACPHashExeProductVendorRel"));
            if (appRuleTypeID.equals(1)) {
                selectQuery = vendorDetailsSelectQuery(selectQuery, unknownAppIDs, platformType);
                tableName = "ACPVendorDetails";
                columnName = "VENDOR_ID";
            } else if (appRuleTypeID.equals(2)) {
                selectQuery = productDetailsSelectQuery(selectQuery, unknownAppIDs, platformType);
                tableName = "ACPProductVendorRel";
                columnName = "PRODUCT_VENDOR_ID";
            } else if (appRuleTypeID.equals(3)) {
                selectQuery = knownExeDetailsSelectQuery(selectQuery, unknownAppIDs, platformType);
                tableName = "ACPExeProductVendorRel";
                columnName = "EXE_PRODUCT_VENDOR_ID";
            } else if (appRuleTypeID.equals(4)) {
                selectQuery = fileHashDetailsSelectQuery(unknownAppIDs, platformType, selectQuery);
                tableName = "ACPFileHashDetails";
                columnName = "FILE_HASH_ID";
            } else if (appRuleTypeID.equals(9)) {
                selectQuery = new SelectQueryImpl(Table.getTable("StoreAppRepo"));
                criteria = new Criteria(Column.getColumn("StoreAppRepo", "CUSTOMER_ID"), customerID, 0);
                tableName = "StoreAppRepo";
                columnName = "STOREAPP_ID";
            }
            // The tableName and columnName set above must match the query built for that rule
            // type. Any other rule type leaves them null.
            selectQuery.setCriteria(criteria.and(Column.getColumn(tableName, columnName), appIDs.toArray(), 8));
            int dbCount = DBUtil.getRecordCount(selectQuery, tableName, columnName);
            if (dbCount != appIDs.size()) {
				appCtrlLogger.log(Level.WARNING, "{0} :: {1} :: Provided Application IDs : {2} with type {3} is not available for this customer {4} ", new Object[]{sourceClass, sourceMethod, appIDs, appRuleTypeID, customerID});
                throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, "Selected Applications are not in your scope", new String[0]);
            }
        } catch (Exception e) {
            AppCtrlLogUtil.addLog(appCtrlLogger, Level.SEVERE, " {0} :: {1} :: Exception occurred while validating Apps ", new Object[]{sourceClass, sourceMethod}, e);
            // The exception is logged and then rethrown so the caller still receives the scope
            // error or database failure.
            throw e;
        }

    }

}
