/*
 * Records application-control events reported by an agent and builds queries over them.
 * populateEventData is the entry point. It calls populateRepoData to resolve each event's
 * executable details to a resource-executable map id, calls fetchExistEventReportData to load the
 * ACPEventReport rows already stored for those ids, and then adds new rows or refreshes old ones
 * before a single persistence update. cleanUpEventReportData deletes rows older than a configured
 * number of days. The two getDerived methods build grouped subqueries that count blacklist-blocked
 * events per system and per product, for use as derived tables.
 */
package com.me.smp.applicationcontrol.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.smp.applicationcontrol.api.v1.model.AppCtrlAgentDataBean;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.common.dataprovider.RBCAQueryProvider;
import com.me.smp.common.dataprovider.SecurityComputerQueryProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppCtrlEventReportUtil {

    private static final Logger LOGGER = Logger.getLogger(AppCtrlEventReportUtil.class.getName());
    private static String sourceClass = AppCtrlDBUtil.class.getName();

    /**
     * Runs in two passes. The first pass collects every event's ED object and passes the whole
     * list to populateScanData, whose returned bean the second pass reads its ids from. Each event
     * that resolves is rewritten in place: ED is removed and REMI and PT are added. Events with no
     * mapping are dropped. A missing ED or string key makes org.json throw, which aborts the whole
     * batch.
     */
    private JSONArray populateRepoData(JSONArray appCtrlEventReport, Long resourceID, Long customerID, Integer platformType) throws Exception {
        JSONArray resultJSONArr = new JSONArray();
        if (appCtrlEventReport.length() > 0) {
            for (int i = 0; i < appCtrlEventReport.length(); i++) {
                JSONObject eventObj = appCtrlEventReport.getJSONObject(i);
                resultJSONArr.put(eventObj.getJSONObject("ED"));
            }
            AppCtrlAgentDataBean dataBean = AppCtrlAgentDataUtil.populateScanData(resultJSONArr, resourceID, customerID, platformType);
            // Reset so that the output holds only the rewritten events and not the raw ED objects
            // gathered for the scan.
            resultJSONArr = new JSONArray();
            for (int index = 0; index < appCtrlEventReport.length(); index++) {
                JSONObject eventObj = appCtrlEventReport.getJSONObject(index);
                JSONObject exeObject = eventObj.getJSONObject("ED");

                String fileName = exeObject.getString("FN"); // NO I18N
                String vendorName = exeObject.getString("VN"); // NO I18N
                String teamId = exeObject.getString("TI"); // NO I18N
                String productName = exeObject.getString("PN"); // NO I18N
                String bundleId = exeObject.getString("BI"); // NO I18N
                String sha256 = exeObject.getString("SH"); // NO I18N
                // Value unused; the lookup still requires the key to be present
                exeObject.getString("CN"); // NO I18N

                long executableID = dataBean.fetchExeID(fileName);
                long fileHashID = dataBean.fetchFileHashID(sha256);
                long productID = dataBean.fetchProductID(productName, bundleId);
                long vendorID = dataBean.fetchVendorID(vendorName, teamId);
                // The ids chain together: vendor and product give the product-vendor id, adding
                // the executable gives the next id, adding the file hash gives the next, and the
                // resource finally gives the resource-executable map id.
                long prodVendorId = dataBean.getProdVendorMapId(vendorID, productID);
                long exeProdVendorId = dataBean.getExeProdVendorMapId(prodVendorId, executableID);
                long hashExeProdVendorId = dataBean.getHashExeRelId(exeProdVendorId, fileHashID);
                // Boxed so that null can signal that this resource has no mapping, and the event
                // is then skipped.
                Long resExeMapId = dataBean.getResExeMapId(hashExeProdVendorId, resourceID);

                if (resExeMapId != null) {
                    // This mutates the same JSONObject held in the caller's input array.
                    eventObj.remove("ED");
                    eventObj.put("REMI", resExeMapId);
                    eventObj.put("PT", platformType);
                    resultJSONArr.put(eventObj);
                }
            }
        }
        return resultJSONArr;
    }

    /**
     * Loads the stored rows whose RESOURCE_EXE_MAP_ID matches any collected REMI value. On any
     * exception it returns null, and the caller then starts from an empty WritableDataObject, so
     * every event is treated as new.
     */
    private static DataObject fetchExistEventReportData(JSONArray eventReportArr) {
        try {
            List<Long> resourceExeMapIds = new ArrayList<>();
            for (int index = 0; index < eventReportArr.length(); index++) {
                JSONObject eventObj = eventReportArr.getJSONObject(index);
                resourceExeMapIds.add(eventObj.getLong("REMI"));
            }

            Criteria criteria = new Criteria(new Column("ACPEventReport", "RESOURCE_EXE_MAP_ID"), resourceExeMapIds.toArray(), 8);
            return DataAccess.get("ACPEventReport", criteria);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while fetching prepopulated data for app event reports", e);
        }
        return null;
    }

    /**
     * Each event is matched on REMI and ETI, and also on ARI when ARI is present. An unmatched
     * combination becomes a new row. A matched row gets the new EVENT_TIME only when its stored
     * time is at or before the 30-day cutoff. All changes go out in one update at the end, so an
     * exception before that point leaves the table unchanged.
     */
    public void populateEventData(JSONArray eventJSON, Long resourceId, Long customerId, Integer platformType) {
        LOGGER.log(Level.INFO, "resource id : {0}", new Object[]{resourceId});
        try {
            JSONArray eventDataArr = populateRepoData(eventJSON, resourceId, customerId, platformType);
            DataObject existEventDO = fetchExistEventReportData(eventDataArr);
            if (existEventDO == null) {
                existEventDO = new WritableDataObject();
            }
            Long currentTime = System.currentTimeMillis();
            long eventDataDaysLimit = AppCtrlCommonUtil.getCurrentTimeMillisBeforeNDays(30, currentTime);
            for (int ind = 0; ind < eventDataArr.length(); ind++) {
                JSONObject eventObj = eventDataArr.getJSONObject(ind);
                // A missing ARI becomes -1. That value is stored as APP_RULE_ID but is left out of
                // the match criteria.
                long appRuleID = eventObj.optLong("ARI", -1l);
                long resourceExeMapId = eventObj.getLong("REMI");
                // org.json optLong without a default returns 0 when ETI is absent, so such events
                // are grouped under event type 0.
                Long eventTypeID = eventObj.optLong("ETI");
                // A missing ET falls back to the processing time.
                Long eventTime = eventObj.optLong("ET", currentTime);
                Integer platformId = eventObj.getInt("PT");

                Criteria criteria = new Criteria(new Column("ACPEventReport", "RESOURCE_EXE_MAP_ID"), resourceExeMapId, 0);
                // Without a rule id, any stored row with the same REMI and ETI matches, whatever
                // its APP_RULE_ID is.
                if (appRuleID != -1l) {
                    criteria = criteria.and(new Criteria(new Column("ACPEventReport", "APP_RULE_ID"), appRuleID, 0));
                }
                criteria = criteria.and(new Criteria(new Column("ACPEventReport", "EVENT_TYPE_ID"), eventTypeID, 0));

                // The lookup searches the in-memory DataObject, which also holds rows added by
                // earlier iterations of this loop.
                Row eventRow = existEventDO.getRow("ACPEventReport",criteria);
                if (eventRow == null) {
                    eventRow = new Row("ACPEventReport");
                    eventRow.set("RESOURCE_EXE_MAP_ID", resourceExeMapId);
                    eventRow.set("APP_RULE_ID", appRuleID);
                    eventRow.set("EVENT_TYPE_ID", eventTypeID);
                    eventRow.set("EVENT_TIME", eventTime);
                    eventRow.set("PLATFORM_ID", platformId);
                    existEventDO.addRow(eventRow);
                } else if(eventRow.getLong("EVENT_TIME") <= eventDataDaysLimit){
                    eventRow.set("EVENT_TIME", eventTime);
                    existEventDO.updateRow(eventRow);
                }
            }
            // Skips the persistence call when nothing was loaded or added.
            if (!existEventDO.isEmpty()) {
                SyMUtil.getPersistence().update(existEventDO);
            }

        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception: AppCtrlEventReportUtil :: populateEventData", ex);
        }
    }

    /**
     * Reads the retention days configured for ACPEventReport, where -1 disables cleanup. Otherwise
     * it deletes rows by comparing the age in days, (now - EVENT_TIME) / 86400000 ms, against that
     * setting. For example, an age of 907,200,000 ms is 10.5 days before being typed as an
     * integer.
     */
    public void cleanUpEventReportData() {
        String sourceMethod = "cleanUpEventReportData";
        try {
            Integer numberOfDays = new AppCtrlDBUtil().getAppctrlTableCleanupDays("ACPEventReport");
            if(numberOfDays != -1) {
                Long currentTime = System.currentTimeMillis();
                Long oneDayPeriod = 86400000l;
                Column lhs = Column.createOperation(Operation.operationType.SUBTRACT, currentTime,Column.getColumn("ACPEventReport", "EVENT_TIME"));
                // -5 and 4 are the java.sql.Types codes for BIGINT and INTEGER. They make the age
                // in ms a long and the day count an integer.
                lhs.setType(-5);
                Column daysCol = Column.createOperation(Operation.operationType.DIVIDE, lhs, oneDayPeriod);
                daysCol.setType(4);
                Criteria criteria = new Criteria(daysCol,numberOfDays,4);
                DeleteQuery deleteQuery = new DeleteQueryImpl("ACPEventReport");
                deleteQuery.setCriteria(criteria);
                SyMUtil.getPersistence().delete(deleteQuery);
            }
            // Logged even when cleanup is disabled.
            LOGGER.logp(Level.INFO, sourceClass, sourceMethod, " Cleaning up Old Appctrl event report data completed successfully");
        }catch(Exception ex){
            LOGGER.logp(Level.SEVERE, sourceClass, sourceMethod, "Exception while deleting old appctrl event report data",ex);
        }
    }

    /**
     * Subquery named BlackListCountBySystem that has one row per RESOURCE_ID. COUNT holds the
     * number of distinct product-vendor pairs whose executables had blacklist-blocked events on
     * that system, limited to the given customer.
     */
    public DerivedTable getDerivedBlackListCountBySystems(Long customerID) {
        SelectQuery query = new SelectQueryImpl(new Table("ACPEventReport"));
        query.addJoin(new Join("ACPEventReport", "ACPResourceExecutableList", new String[]{"RESOURCE_EXE_MAP_ID"}, new String[]{"RESOURCE_EXE_MAP_ID"}, 2));
        query.addJoin(new Join("ACPResourceExecutableList", "ACPHashExeProductVendorRel", new String[]{"HASH_EXE_PROD_VENDOR_ID"}, new String[]{"HASH_EXE_PROD_VENDOR_ID"}, 2));
        query.addJoin(new Join("ACPHashExeProductVendorRel", "ACPExeProductVendorRel", new String[]{"EXE_PRODUCT_VENDOR_ID"}, new String[]{"EXE_PRODUCT_VENDOR_ID"}, 2));
        query.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel", new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, 2));
        
        List<Column> grpByList = new ArrayList<>();

        Column resourceIDCol = new Column("ACPResourceExecutableList","RESOURCE_ID");
        grpByList.add(resourceIDCol);
        GroupByClause grpBY = new GroupByClause(grpByList);
        
        query.setGroupByClause(grpBY);
        // Distinct, so a product with several blocked executables or repeated events on one system
        // counts once.
        Column countColumn = new Column("ACPProductVendorRel", "PRODUCT_VENDOR_ID").distinct().count();
        countColumn.setColumnAlias("COUNT"); //NO I18N
        
       
        query.addSelectColumn(resourceIDCol);
        query.addSelectColumn(countColumn);
        Criteria criteria = new Criteria(Column.getColumn("ACPEventReport", "EVENT_TYPE_ID"), AppCtrlConstants.APPLICATION_BLACKLIST_BLOCKED, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "CUSTOMER_ID"), customerID, 0)); //NO I18N

        query.setCriteria(criteria);

        DerivedTable deviceDerivedTable = new DerivedTable("BlackListCountBySystem", query); //No I18N
        return deviceDerivedTable;
    }
    /**
     * Subquery named BlackListCountByProduct that has one row per product-vendor id and
     * IS_VERIFIED value. COUNT holds the number of distinct managed computers with a
     * blacklist-blocked event, filtered by customer, by role-based access for loginID and by
     * platform. The event-type and managed-status filters sit in the join criteria, not in the
     * WHERE criteria.
     */
    public DerivedTable getDerivedBlackListCountByProducts(Long loginID, Integer platformType, Long customerID) {
        Criteria eventTypeJoinCriteria = new Criteria(Column.getColumn("ACPEventReport", "RESOURCE_EXE_MAP_ID"), Column.getColumn("ACPResourceExecutableList", "RESOURCE_EXE_MAP_ID"), 0);
        eventTypeJoinCriteria = eventTypeJoinCriteria.and(new Criteria(Column.getColumn("ACPEventReport", "EVENT_TYPE_ID"), AppCtrlConstants.APPLICATION_BLACKLIST_BLOCKED, 0));

        Criteria managedStatusJoinCriteria = new Criteria(Column.getColumn("ACPResourceExecutableList", "RESOURCE_ID"), Column.getColumn("ManagedComputer", "RESOURCE_ID"), 0);
        managedStatusJoinCriteria = managedStatusJoinCriteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0));

        SelectQuery query = new SelectQueryImpl(new Table("ACPEventReport"));
        query.addJoin(new Join("ACPEventReport", "ACPResourceExecutableList",eventTypeJoinCriteria, 2));
        query.addJoin(new Join("ACPResourceExecutableList", "ACPHashExeProductVendorRel", new String[]{"HASH_EXE_PROD_VENDOR_ID"}, new String[]{"HASH_EXE_PROD_VENDOR_ID"}, 2));
        query.addJoin(new Join("ACPHashExeProductVendorRel", "ACPExeProductVendorRel", new String[]{"EXE_PRODUCT_VENDOR_ID"}, new String[]{"EXE_PRODUCT_VENDOR_ID"}, 2));
        query.addJoin(new Join("ACPResourceExecutableList", "ManagedComputer", managedStatusJoinCriteria, 2));

        query.addSelectColumn(Column.getColumn("ACPExeProductVendorRel", "PRODUCT_VENDOR_ID"));
        query.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED", "IS_VERIFIED"));
        // The group-by is taken from the select columns before the count is added, so only the
        // product-vendor id and IS_VERIFIED are grouped. Adding the count first would place the
        // aggregate in the group-by.
        query.setGroupByClause(new GroupByClause(query.getSelectColumns()));

        Column countColumn = Column.getColumn("ManagedComputer", "RESOURCE_ID").distinct().count();
        countColumn.setColumnAlias("COUNT"); //NO I18N
        query.addSelectColumn(countColumn);

        query.setCriteria(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "CUSTOMER_ID"), customerID, 0));
        // Reassigned because the provider returns the query to use from here on.
        query = RBCAQueryProvider.getRBCAQueryUsingCG(query, loginID);

        Integer[] appctrlSupportedPlatforms;
        // A platformType of -1 selects every supported platform; any other value restricts the
        // query to that single platform.
        if (platformType == -1) {
            appctrlSupportedPlatforms = AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS;
        } else {
            appctrlSupportedPlatforms = new Integer[]{platformType};
        }

        query = SecurityComputerQueryProvider.getSecurityManagedComputerQuery(query, appctrlSupportedPlatforms);

        DerivedTable derivedTable = new DerivedTable("BlackListCountByProduct", query);

        return derivedTable;
    }

}
