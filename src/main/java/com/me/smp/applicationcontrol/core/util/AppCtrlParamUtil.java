/*
 * Keeps application-control settings in the AppCtrlParams table with a map cache in front of it,
 * and manages the placeholder "unknown-acp" vendor, product, executable and file-hash records.
 * Parameter reads check the cache first and fall back to the database, writing the fetched value
 * back into the cached map; writes go to the database first and then to the cache. Placeholder
 * records are created per platform, guarded by flag parameters, and their IDs are found by a join
 * query and kept in a separate cache per customer. It also schedules a delayed usage-report task
 * and stores a per-user promo flag in UserParams.
 */
package com.me.smp.applicationcontrol.core.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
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
import com.adventnet.sym.server.SyMLogger;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.cache.MapCacheInterface;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.task.AppCtrlMeTrackTask;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Mixes static helpers for parameters and caches with instance methods for the placeholder
 * records; the instance methods hold no state of their own, so any instance works.
 */
public class AppCtrlParamUtil {
   /**
    * Both fields are set once in the static block at the end of the class and are used by every
    * logging call here.
    */
   private static Logger appCtrlLogger;
   private static String sourceClass;
   /**
    * These constants hold the same text as the literals used below; the per-customer cache key is
    * the second name, then the delimiter, then the customer ID.
    */
   private static final String APPCTRL_PARAMS_CACHE = "APPCTRL_PARAMS_CACHE";
   private static final String APPCTRL_UNKNOWN_PARAMS_CACHE = "APPCTRL_UNKNOWN_PARAMS_CACHE";
   private static final String REMARK_DELIMITER = "@@@";

   /**
    * Returns the cached value unless it is missing or blank, in which case it reads the database
    * and stores that result in the map, even when it is null. For example, a cached value of "  "
    * counts as absent and triggers a database read.
    */
   public static String getAppCtrlParameter(String paramKey) {
      HashMap systemParamsHash = getAppCtrlParametersFromCache();
      String paramValue = (String)systemParamsHash.get(paramKey);
      if (paramValue == null || paramValue.trim().length() <= 0) {
         paramValue = getAppCtrlParameterFromDB(paramKey);
         systemParamsHash.put(paramKey, paramValue);
         // The map is written back as a whole, so that the next call can find the value without a
         // database read.
         updateAppCtrlParamsCache(systemParamsHash);
      }

      return paramValue;
   }

   /**
    * Never returns null: an empty map stands in when nothing is cached yet, and callers may add to
    * it and write it back.
    */
   public static HashMap<String, String> getAppCtrlParametersFromCache() {
      HashMap systemParamsHash = new HashMap();
      Object cacheObject = DCApiFactoryProvider.getCacheAccessAPI().getCache("APPCTRL_PARAMS_CACHE", 2);
      if (cacheObject != null) {
         systemParamsHash = (HashMap)cacheObject;
      }

      return systemParamsHash;
   }

   /**
    * Returns null both when no row matches and when the query throws, so callers cannot tell the
    * two cases apart.
    */
   public static String getAppCtrlParameterFromDB(String paramKey) {
      String sourceMethod = "getAppCtrlParameterFromDB";

      try {
         Criteria criteria = new Criteria(Column.getColumn("AppCtrlParams", "PARAM_NAME"), paramKey, 0, false);
         DataObject systemParamsDO = DataAccess.get("AppCtrlParams", criteria);
         // getRow returns the first AppCtrlParams row of the result, so at most one value comes
         // back per name.
         Row systemParamRow = systemParamsDO.getRow("AppCtrlParams");
         if (systemParamRow == null) {
            return null;
         } else {
            String paramValue = (String)systemParamRow.get("PARAM_VALUE");
            return paramValue;
         }
      } catch (Exception ex) {
         SyMLogger.error(appCtrlLogger, sourceClass, sourceMethod, "Caught exception while retrieving SyM Parameter:" + paramKey + " from DB.", ex);
         return null;
      }
   }

   /**
    * Inserts or updates the single row for the name, persists it, and only then refreshes the
    * cache. If persistence throws, the cache is never touched and keeps its old value.
    */
   public static void updateAppCtrlParameter(String paramName, String paramValue) {
      String sourceMethod = "updateAppCtrlParameter";

      try {
         Criteria criteria = new Criteria(Column.getColumn("AppCtrlParams", "PARAM_NAME"), paramName, 0, false);
         DataObject systemParamsDO = DataAccess.get("AppCtrlParams", criteria);
         Row systemParamRow = systemParamsDO.getRow("AppCtrlParams");
         if (systemParamRow == null) {
            systemParamRow = new Row("AppCtrlParams");
            systemParamRow.set("PARAM_NAME", paramName);
            systemParamRow.set("PARAM_VALUE", paramValue);
            // A new row is added to the fetched DataObject, so the same update call below handles
            // both the insert and the update case.
            systemParamsDO.addRow(systemParamRow);
            SyMLogger.debug(appCtrlLogger, sourceClass, sourceMethod, "Parameter added in DB:- param name: " + paramName + "  param value: " + paramValue);
         } else {
            systemParamRow.set("PARAM_VALUE", paramValue);
            systemParamsDO.updateRow(systemParamRow);
            SyMLogger.debug(appCtrlLogger, sourceClass, sourceMethod, "Parameter updated in DB:- param name: " + paramName + "  param value: " + paramValue);
         }

         SyMUtil.getPersistence().update(systemParamsDO);
         addOrUpdateAppCtrlParamsCache(paramName, paramValue);
      } catch (Exception ex) {
         SyMLogger.error(appCtrlLogger, sourceClass, sourceMethod, "Caught exception while updating Parameter:" + paramName + " in DB.", ex);
      }

   }

   /**
    * The cache entry is removed before the database delete. If the delete then fails, the next
    * getAppCtrlParameter finds no cached value and reads the row that is still in the database.
    */
   public static void deleteAppCtrlParameter(String paramKey) {
      try {
         deleteAppCtrlParamFromCache(paramKey);
         Criteria criteria = new Criteria(Column.getColumn("AppCtrlParams", "PARAM_NAME"), paramKey, 0, false);
         SyMUtil.getPersistence().delete(criteria);
      } catch (Exception ex) {
         appCtrlLogger.log(Level.WARNING, "Caught exception while deleting AppCtrl Parameter:" + paramKey + " from DB.", ex);
      }

   }

   /**
    * Does a read-modify-write on the whole cached map. If this throws, the key is removed and the
    * map is stored again, so later reads fall back to the database instead of seeing a partial
    * entry.
    */
   private static void addOrUpdateAppCtrlParamsCache(String paramKey, String paramValue) {
      HashMap appCtrlParamHash = new HashMap();

      try {
         Object cacheObject = DCApiFactoryProvider.getCacheAccessAPI().getCache("APPCTRL_PARAMS_CACHE", 2);
         if (cacheObject != null) {
            appCtrlParamHash = (HashMap)cacheObject;
         }

         appCtrlParamHash.put(paramKey, paramValue);
         updateAppCtrlParamsCache(appCtrlParamHash);
      } catch (Exception ex) {
         appCtrlParamHash.remove(paramKey);
         updateAppCtrlParamsCache(appCtrlParamHash);
      }

   }

   /**
    * Same read-modify-write as above, but removes the key; a missing cache entry is stored back as
    * an empty map.
    */
   private static void deleteAppCtrlParamFromCache(String paramKey) {
      HashMap AppCtrlParamHash = new HashMap();
      Object cacheObject = DCApiFactoryProvider.getCacheAccessAPI().getCache("APPCTRL_PARAMS_CACHE", 2);
      if (cacheObject != null) {
         AppCtrlParamHash = (HashMap)cacheObject;
      }

      AppCtrlParamHash.remove(paramKey);
      updateAppCtrlParamsCache(AppCtrlParamHash);
   }

   /**
    * Replaces the whole map stored under the cache name, so callers must pass the full map they
    * read, not only the entries they changed.
    */
   private static void updateAppCtrlParamsCache(HashMap<String, String> appCtrlParamHash) {
      DCApiFactoryProvider.getCacheAccessAPI().putCache("APPCTRL_PARAMS_CACHE", appCtrlParamHash, 2);
   }

   /**
    * Schedules AppCtrlMeTrackTask to run once in the pool, about one minute later: the current
    * time in milliseconds plus 60000.
    */
   public static void invokeACPReportUsageUpdation(String viewName) {
      HashMap taskInfoMap = new HashMap();
      taskInfoMap.put("taskName", "AppCtrlMeTrackTask");
      taskInfoMap.put("schedulerTime", System.currentTimeMillis() + 60000L);
      taskInfoMap.put("poolName", "appCtrlPool");
      Properties taskProp = new Properties();
      taskProp.put("taskName", "AppCtrlMeTrackTask");
      // The view name reaches the task only through these properties; taskInfoMap holds the
      // scheduling data.
      taskProp.put("ViewName", viewName);
      ApiFactoryProvider.getSchedulerAPI().executeAsynchronousWithDelay(AppCtrlMeTrackTask.class.getCanonicalName(), taskInfoMap, taskProp);
   }

   /**
    * Finds the IDs of the placeholder chain (vendor, product-vendor link, product, executable
    * link, executable) and the placeholder file-hash rows. Keys without a prefix hold values from
    * rows whose platform is not 2, and MAC_-prefixed keys hold values from platform 2. Returns
    * whatever was collected before any exception, which may be an empty map.
    */
   public HashMap getUnknownAppIDs(Integer platformID, Long customerID) {
      HashMap appIDs = new HashMap();
      Connection connection = null;
      DataSet dataSet = null;
      // Each join condition also requires the name "unknown-acp" on the joined table, so only the
      // placeholder rows take part in the chain.
      Criteria unknownVendorCrit = new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_ID"), Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), 0);
      unknownVendorCrit = unknownVendorCrit.and(new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"), "unknown-acp", 0));
      Criteria unknownProductCrit = new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_ID"), Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), 0);
      unknownProductCrit = unknownProductCrit.and(new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"), "unknown-acp", 0));
      Criteria unknownExeCrit = new Criteria(Column.getColumn("ACPExecutableDetails", "EXECUTABLE_ID"), Column.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID"), 0);
      unknownExeCrit = unknownExeCrit.and(new Criteria(Column.getColumn("ACPExecutableDetails", "FILE_NAME"), "unknown-acp", 0));
      SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ACPVendorDetails"));
      // A null or -1 platform means "all platforms": no platform filter is added and no row limit
      // is set.
      if (platformID != null && platformID != -1) {
         unknownVendorCrit = unknownVendorCrit.and(new Criteria(Column.getColumn("ACPVendorDetails", "PLATFORM_ID"), platformID, 0));
         unknownProductCrit = unknownProductCrit.and(new Criteria(Column.getColumn("ACPProductDetails", "PLATFORM_ID"), platformID, 0));
         unknownExeCrit = unknownExeCrit.and(new Criteria(Column.getColumn("ACPExecutableDetails", "PLATFORM_ID"), platformID, 0));
         selectQuery.setCriteria(new Criteria(Column.getColumn("ACPVendorDetails", "PLATFORM_ID"), platformID, 0));
         selectQuery.setRange(new Range(0, 1));
      }

      selectQuery.addJoin(new Join("ACPVendorDetails", "ACPProductVendorRel", unknownVendorCrit, 2));
      selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPProductDetails", unknownProductCrit, 2));
      selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPExeProductVendorRel", new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, 2));
      selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPExecutableDetails", unknownExeCrit, 2));
      selectQuery.setCriteria(new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"), "unknown-acp", 0));
      selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_ID"));
      selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "PLATFORM_ID"));
      selectQuery.addSelectColumn(Column.getColumn("ACPProductDetails", "PRODUCT_ID"));
      selectQuery.addSelectColumn(Column.getColumn("ACPExecutableDetails", "EXECUTABLE_ID"));
      selectQuery.addSelectColumn(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"));
      selectQuery.addSelectColumn(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"));
      // Rows are read in ascending VENDOR_ID order and each row overwrites the same keys, so if
      // several rows share a platform group, the last row read sets the values.
      selectQuery.addSortColumn(new SortColumn(Column.getColumn("ACPVendorDetails", "VENDOR_ID"), true));

      try {
         connection = RelationalAPI.getInstance().getConnection();
         dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);

         while(dataSet.next()) {
            Integer platformType = (Integer)dataSet.getValue("PLATFORM_ID");
            // A row without PLATFORM_ID is treated like any platform other than 2 and fills the
            // plain keys.
            if (platformType == null || platformType != 2) {
               appIDs.put("VENDOR_ID", (Long)dataSet.getValue("VENDOR_ID"));
               appIDs.put("PRODUCT_ID", (Long)dataSet.getValue("PRODUCT_ID"));
               appIDs.put("PRODUCT_VENDOR_ID", (Long)dataSet.getValue("PRODUCT_VENDOR_ID"));
               appIDs.put("EXECUTABLE_ID", (Long)dataSet.getValue("EXECUTABLE_ID"));
               appIDs.put("EXE_PRODUCT_VENDOR_ID", (Long)dataSet.getValue("EXE_PRODUCT_VENDOR_ID"));
            } else {
               appIDs.put("MAC_VENDOR_ID", (Long)dataSet.getValue("VENDOR_ID"));
               appIDs.put("MAC_PRODUCT_ID", (Long)dataSet.getValue("PRODUCT_ID"));
               appIDs.put("MAC_PRODUCT_VENDOR_ID", (Long)dataSet.getValue("PRODUCT_VENDOR_ID"));
               appIDs.put("MAC_EXECUTABLE_ID", (Long)dataSet.getValue("EXECUTABLE_ID"));
               appIDs.put("MAC_EXE_PRODUCT_VENDOR_ID", (Long)dataSet.getValue("EXE_PRODUCT_VENDOR_ID"));
            }
         }

         // The file-hash lookup is scoped to the customer, unlike the chain query above, which has
         // no customer filter.
         Criteria criteria = new Criteria(Column.getColumn("ACPFileHashDetails", "FILE_NAME"), "unknown-acp", 0);
         criteria = criteria.and(new Criteria(Column.getColumn("ACPFileHashDetails", "CUSTOMER_ID"), customerID, 0));
         if (platformID != null && platformID != -1) {
            criteria = criteria.and(new Criteria(Column.getColumn("ACPFileHashDetails", "PLATFORM_ID"), platformID, 0));
         }

         DataObject dataObject = DataAccess.get("ACPFileHashDetails", criteria);
         if (dataObject != null && !dataObject.isEmpty()) {
            Iterator iterator = dataObject.getRows("ACPFileHashDetails");
            while(iterator.hasNext()) {
               Row hashRow = (Row)iterator.next();
               // Only platform 1 fills FILE_HASH_ID; every other platform value lands in
               // MAC_FILE_HASH_ID.
               if ((Integer)hashRow.get("PLATFORM_ID") == 1) {
                  appIDs.put("FILE_HASH_ID", (Long)hashRow.get("FILE_HASH_ID"));
               } else {
                  appIDs.put("MAC_FILE_HASH_ID", (Long)hashRow.get("FILE_HASH_ID"));
               }
            }
         }
      } catch (Exception ex) {
         appCtrlLogger.log(Level.SEVERE, "Exception occurred while getting Unknown application ids: ", ex);
      } finally {
         // The dataset is closed before its connection; a failure while closing is logged and not
         // rethrown.
         try {
            if (dataSet != null) {
               dataSet.close();
            }

            if (connection != null) {
               connection.close();
            }
         } catch (Exception e1) {
            appCtrlLogger.log(Level.SEVERE, "Exception occurred while closing connection: ", e1);
         }

      }

      return appIDs;
   }

   /**
    * Loads the placeholder IDs into the cache of every customer, one customer at a time.
    */
   public void addUnknownAppDataToCache() {
      List<Long> customerIds = CustomerInfoUtil.getInstance().getAllCustomerIDs();

      for(Long customerID : customerIds) {
         this.addUnknownAppDataToCache(customerID);
      }

   }

   /**
    * Passing a null platform makes getUnknownAppIDs collect both platform groups, so one query
    * fills both the plain and MAC_ keys for this customer.
    */
   public void addUnknownAppDataToCache(Long customerID) {
      HashMap appIDs = this.getUnknownAppIDs((Integer)null, customerID);

      for(Object key : appIDs.keySet()) {
         // Values are stored as strings through toString, so readers of this cache get String
         // values, not Long.
         addOrUpdateAppCtrlUnknownParamsCache(key.toString(), appIDs.get(key).toString(), customerID);
      }

   }

   /**
    * Returns the cached IDs for the platform only if all six keys are present. Otherwise it
    * queries the database and refreshes the whole customer cache. On a cache hit the values are
    * strings; after a miss they are the Long values from the query.
    */
   public HashMap getUnknownAppIDsFromCache(Integer platformID, Long customerID) {
      HashMap cacheData = getAppCtrlUnknownParametersFromCache(customerID);
      HashMap unKnownAppIDs = new HashMap();
      // No platform given: collect the Windows ids first, then continue with Mac
      if (platformID == null || platformID == -1) {
         unKnownAppIDs = this.getUnknownAppIDsFromCache(1, customerID);
         platformID = 2;
      }

      // The constant arrays are indexed by the platform ID, so platformID must be a valid index
      // such as 1 or 2.
      if (cacheData.containsKey(AppCtrlConstants.UNKNOWN_VENDOR_ID[platformID]) && cacheData.containsKey(AppCtrlConstants.UNKNOWN_PRODUCT_ID[platformID]) && cacheData.containsKey(AppCtrlConstants.UNKNOWN_PRODUCT_VENDOR_ID[platformID]) && cacheData.containsKey(AppCtrlConstants.UNKNOWN_EXECUTABLE_ID[platformID]) && cacheData.containsKey(AppCtrlConstants.UNKNOWN_EXE_PRODUCT_VENDOR_ID[platformID]) && cacheData.containsKey(AppCtrlConstants.UNKNOWN_FILE_HASH_ID[platformID])) {
         unKnownAppIDs.put(AppCtrlConstants.UNKNOWN_VENDOR_ID[platformID], cacheData.get(AppCtrlConstants.UNKNOWN_VENDOR_ID[platformID]));
         unKnownAppIDs.put(AppCtrlConstants.UNKNOWN_PRODUCT_ID[platformID], cacheData.get(AppCtrlConstants.UNKNOWN_PRODUCT_ID[platformID]));
         unKnownAppIDs.put(AppCtrlConstants.UNKNOWN_PRODUCT_VENDOR_ID[platformID], cacheData.get(AppCtrlConstants.UNKNOWN_PRODUCT_VENDOR_ID[platformID]));
         unKnownAppIDs.put(AppCtrlConstants.UNKNOWN_EXECUTABLE_ID[platformID], cacheData.get(AppCtrlConstants.UNKNOWN_EXECUTABLE_ID[platformID]));
         unKnownAppIDs.put(AppCtrlConstants.UNKNOWN_EXE_PRODUCT_VENDOR_ID[platformID], cacheData.get(AppCtrlConstants.UNKNOWN_EXE_PRODUCT_VENDOR_ID[platformID]));
         unKnownAppIDs.put(AppCtrlConstants.UNKNOWN_FILE_HASH_ID[platformID], cacheData.get(AppCtrlConstants.UNKNOWN_FILE_HASH_ID[platformID]));
      } else {
         // The query result goes to the caller directly, and the cache is then rebuilt from a
         // second query that covers all platforms.
         unKnownAppIDs.putAll(this.getUnknownAppIDs(platformID, customerID));
         this.addUnknownAppDataToCache(customerID);
      }

      return unKnownAppIDs;
   }

   /**
    * Builds all missing placeholder rows in one DataObject and writes them with a single update,
    * so the chain rows and their flag rows are saved together or not at all. The flags are read
    * straight from the database, which skips the parameter cache.
    */
   public void addUnknownEntryInTables(Long customerID) {
      appCtrlLogger.log(Level.INFO, "addUnknownEntryInTables invoked for cxid {0}", new Object[]{customerID});

      try {
         String isUnknownPopulated = getAppCtrlParameterFromDB(AppCtrlConstants.IS_UNKNOWN_POPULATED);
         String isUnknownMacPopulated = getAppCtrlParameterFromDB(AppCtrlConstants.IS_UNKNOWN_MAC_POPULATED);
         DataObject dataObject = DataAccess.constructDataObject();
         // The first placeholder set is created without a PLATFORM_ID; only the second set below
         // is tagged with platform 2.
         if (isUnknownPopulated == null) {
            Row vendorRow = new Row("ACPVendorDetails");
            vendorRow.set("VENDOR_NAME", "unknown-acp");
            dataObject.addRow(vendorRow);
            Row prodRow = new Row("ACPProductDetails");
            prodRow.set("PRODUCT_NAME", "unknown-acp");
            dataObject.addRow(prodRow);
            Row exeRow = new Row("ACPExecutableDetails");
            exeRow.set("FILE_NAME", "unknown-acp");
            exeRow.set("COMPANY_NAME", "unknown-acp");
            dataObject.addRow(exeRow);
            Row prodVenRow = new Row("ACPProductVendorRel");
            // The link rows take their key values from the rows just added to the same DataObject,
            // so the whole chain is written by the one update.
            prodVenRow.set("VENDOR_ID", vendorRow.get("VENDOR_ID"));
            prodVenRow.set("PRODUCT_ID", prodRow.get("PRODUCT_ID"));
            dataObject.addRow(prodVenRow);
            Row exeProdVenRow = new Row("ACPExeProductVendorRel");
            exeProdVenRow.set("PRODUCT_VENDOR_ID", prodVenRow.get("PRODUCT_VENDOR_ID"));
            exeProdVenRow.set("EXECUTABLE_ID", exeRow.get("EXECUTABLE_ID"));
            dataObject.addRow(exeProdVenRow);
            Row appCtrlParamRow = new Row("AppCtrlParams");
            appCtrlParamRow.set("PARAM_NAME", AppCtrlConstants.IS_UNKNOWN_POPULATED);
            // Writing this flag row alongside the chain keeps the block from running again once
            // the update succeeds.
            appCtrlParamRow.set("PARAM_VALUE", 1);
            dataObject.addRow(appCtrlParamRow);
         }

         if (isUnknownMacPopulated == null) {
            Row vendorRow = new Row("ACPVendorDetails");
            vendorRow.set("VENDOR_NAME", "unknown-acp");
            vendorRow.set("PLATFORM_ID", 2);
            dataObject.addRow(vendorRow);
            Row prodRow = new Row("ACPProductDetails");
            prodRow.set("PRODUCT_NAME", "unknown-acp");
            prodRow.set("PLATFORM_ID", 2);
            dataObject.addRow(prodRow);
            Row exeRow = new Row("ACPExecutableDetails");
            exeRow.set("FILE_NAME", "unknown-acp");
            exeRow.set("COMPANY_NAME", "unknown-acp");
            exeRow.set("PLATFORM_ID", 2);
            dataObject.addRow(exeRow);
            Row prodVenRow = new Row("ACPProductVendorRel");
            prodVenRow.set("VENDOR_ID", vendorRow.get("VENDOR_ID"));
            prodVenRow.set("PRODUCT_ID", prodRow.get("PRODUCT_ID"));
            dataObject.addRow(prodVenRow);
            Row exeProdVenRow = new Row("ACPExeProductVendorRel");
            exeProdVenRow.set("PRODUCT_VENDOR_ID", prodVenRow.get("PRODUCT_VENDOR_ID"));
            exeProdVenRow.set("EXECUTABLE_ID", exeRow.get("EXECUTABLE_ID"));
            dataObject.addRow(exeProdVenRow);
            Row appCtrlParamRow = new Row("AppCtrlParams");
            appCtrlParamRow.set("PARAM_NAME", AppCtrlConstants.IS_UNKNOWN_MAC_POPULATED);
            appCtrlParamRow.set("PARAM_VALUE", 1);
            dataObject.addRow(appCtrlParamRow);
         }

         // Both platforms are checked for every call, whether or not any chain rows were created
         // above.
         addOrUpdateUnknownInFileHashTable(customerID, dataObject, 1);
         addOrUpdateUnknownInFileHashTable(customerID, dataObject, 2);
         // Nothing reaches the database before this line; an exception anywhere earlier leaves the
         // tables unchanged and is only logged.
         DataAccess.update(dataObject);
         appCtrlLogger.log(Level.INFO, "addUnknownEntryInTables finished for cx id {0} and DO {1}", new Object[]{customerID, dataObject});
      } catch (Exception ex) {
         appCtrlLogger.log(Level.SEVERE, "Exception occurred while adding unknown entry in repo", ex);
      }

   }

   /**
    * Only stages changes into the caller's DataObject; the caller's update persists them. It looks
    * for placeholder hash rows on this platform owned by this customer or by no customer, and adds
    * a new row when neither exists. For example, with customer 5 on platform 2 and only an unowned
    * row present, that row gets CUSTOMER_ID 5.
    */
   private static void addOrUpdateUnknownInFileHashTable(Long customerID, DataObject dataObject, Integer platformID) throws DataAccessException {
      Criteria cxCriteria = new Criteria(Column.getColumn("ACPFileHashDetails", "CUSTOMER_ID"), customerID, 0);
      Criteria nullCriteria = new Criteria(Column.getColumn("ACPFileHashDetails", "CUSTOMER_ID"), (Object)null, 0);
      Criteria criteria = new Criteria(Column.getColumn("ACPFileHashDetails", "FILE_NAME"), "unknown-acp", 0);
      criteria = criteria.and(new Criteria(Column.getColumn("ACPFileHashDetails", "SHA256_HASH"), "unknown-acp", 0));
      criteria = criteria.and(new Criteria(Column.getColumn("ACPFileHashDetails", "PLATFORM_ID"), platformID, 0));
      // Matches rows owned by this customer or by nobody, so the two row lookups below can tell
      // the cases apart.
      criteria = criteria.and(cxCriteria.or(nullCriteria));
      DataObject dataObject1 = SyMUtil.getPersistence().get("ACPFileHashDetails", criteria);
      if (dataObject1 != null && !dataObject1.isEmpty()) {
         Row cxRow = dataObject1.getRow("ACPFileHashDetails", cxCriteria);
         Row nullRow = dataObject1.getRow("ACPFileHashDetails", nullCriteria);
         appCtrlLogger.log(Level.INFO, "addOrUpdateUnknownInFileHashTable :: platform {0} data need to update {1} for cx {2}", new Object[]{platformID, cxRow == null && nullRow != null, customerID});
         // Claim a row without customer for this customer if it has none yet
         if (cxRow == null && nullRow != null) {
            nullRow.set("CUSTOMER_ID", customerID);
            dataObject.updateBlindly(nullRow);
         }
      } else {
         appCtrlLogger.log(Level.INFO, "addOrUpdateUnknownInFileHashTable :: platform {0} data need to insert for cx {1}", new Object[]{platformID, customerID});
         Row hashRow = new Row("ACPFileHashDetails");
         hashRow.set("FILE_NAME", "unknown-acp");
         hashRow.set("SHA256_HASH", "unknown-acp");
         hashRow.set("PLATFORM_ID", platformID);
         hashRow.set("CUSTOMER_ID", customerID);
         dataObject.addRow(hashRow);
      }

   }

   /**
    * Defaults to true when the user has no ACP_MAC_PROMO row or the lookup throws. A stored value
    * is parsed with Boolean.parseBoolean, so any text other than "true", in any case, gives false.
    */
   public boolean getMacPromoStatus(Long userID) {
      String sourceMethod = "getMacPromoStatus";
      boolean status = true;

      try {
         Row userParamsRow = new Row("UserParams");
         userParamsRow.set("USER_ACCOUNT_ID", userID);
         userParamsRow.set("PARAM_NAME", "ACP_MAC_PROMO");
         // The row built here acts as the lookup template: user account ID plus parameter name.
         DataObject dataObj = SyMUtil.getPersistence().get("UserParams", userParamsRow);
         if (dataObj.size("UserParams") > 0) {
            status = Boolean.parseBoolean(dataObj.getRow("UserParams", userParamsRow).get("PARAM_VALUE").toString());
         }
      } catch (Exception ex) {
         appCtrlLogger.log(Level.WARNING, sourceMethod + "Exception while checking whether to display tour for user id" + userID, ex);
      }

      return status;
   }

   /**
    * Writes the flag for the user, inserting the row if it is missing. Returns currentStatus after
    * a successful write and false after any exception.
    */
   public boolean addOrUpdateMacPromoStatus(Long userID, boolean currentStatus) {
      String sourceMethod = "addOrUpdateMacPromoStatus";
      boolean value = false;

      try {
         Row userParamsRow = new Row("UserParams");
         userParamsRow.set("USER_ACCOUNT_ID", userID);
         userParamsRow.set("PARAM_NAME", "ACP_MAC_PROMO");
         DataObject dataObj = SyMUtil.getPersistence().get("UserParams", userParamsRow);
         if (dataObj.size("UserParams") > 0) {
            userParamsRow.set("PARAM_VALUE", currentStatus);
            dataObj.updateRow(userParamsRow);
         } else {
            userParamsRow.set("PARAM_VALUE", currentStatus);
            dataObj.addRow(userParamsRow);
         }

         SyMUtil.getPersistence().update(dataObj);
         value = currentStatus;
      } catch (Exception ex) {
         appCtrlLogger.log(Level.WARNING, sourceMethod + "Exception while checking whether to display tour for user id" + userID, ex);
      }

      return value;
   }

   private static void addOrUpdateAppCtrlUnknownParamsCache(String paramKey, String paramValue, Long customerID) {
      HashMap appCtrlParamHash = new HashMap();

      try {
         Object cacheObject = ((MapCacheInterface)CacheAccess.getMapImpl().OrgCache.key("APPCTRL_UNKNOWN_PARAMS_CACHE@@@" + customerID)).get();
         if (cacheObject != null) {
            appCtrlParamHash = (HashMap)cacheObject;
         }

         appCtrlParamHash.put(paramKey, paramValue);
         updateAppCtrlUnknownParamsCache(appCtrlParamHash, customerID);
      } catch (Exception ex) {
         // On failure the key is removed, so later reads see the entry as missing and
         // getUnknownAppIDsFromCache falls back to the database.
         appCtrlParamHash.remove(paramKey);
         updateAppCtrlUnknownParamsCache(appCtrlParamHash, customerID);
      }

   }

   private static void updateAppCtrlUnknownParamsCache(HashMap<String, String> appCtrlParamHash, Long customerID) {
      // A null map is stored as an empty one, so the key always holds a map after this call.
      if (appCtrlParamHash == null) {
         appCtrlParamHash = new HashMap();
      }

      ((MapCacheInterface)CacheAccess.getMapImpl().OrgCache.key("APPCTRL_UNKNOWN_PARAMS_CACHE@@@" + customerID)).set(appCtrlParamHash);
   }

   /**
    * Never returns null; an empty map means nothing is cached for the customer, which
    * getUnknownAppIDsFromCache treats as a miss.
    */
   public static HashMap<String, String> getAppCtrlUnknownParametersFromCache(Long customerID) {
      HashMap systemParamsHash = new HashMap();
      Object cacheObject = ((MapCacheInterface)CacheAccess.getMapImpl().OrgCache.key("APPCTRL_UNKNOWN_PARAMS_CACHE@@@" + customerID)).get();
      if (cacheObject != null) {
         systemParamsHash = (HashMap)cacheObject;
      }

      return systemParamsHash;
   }

   static {
      // The logger name is shared by name, so other classes that ask for "AppCtrlLogger" write to
      // the same logger.
      appCtrlLogger = Logger.getLogger("AppCtrlLogger");
      sourceClass = AppCtrlParamUtil.class.getName();
   }
}
