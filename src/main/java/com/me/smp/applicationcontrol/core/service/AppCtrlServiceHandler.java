/*
 * Seeds a per-customer block-list application group from an XML template and rebuilds application
 * control policy files. populateAppGroupTemplate loads the template once and ensures the vendor
 * rows exist through vendorPopulation. For each valid customer it copies the template, adds one
 * vendor rule per vendor row, and uses addCustomRuleRel to link each vendor to the customer's
 * unknown product, executable and hash entries. Rows collect in a shared DataObject that is
 * persisted every ten customers and again at the end, and only after that are the group JSON files
 * generated. regenerateAppCtrlPolicyFiles separately queries one customer's policies by collection
 * and regenerates their XML and metadata files.
 */
package com.me.smp.applicationcontrol.core.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.smp.applicationcontrol.core.AppCtrlConfigHandler;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.filehandling.AppCtrlCollnFileHandling;
import com.me.smp.applicationcontrol.core.util.AppCtrlParamUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

public class AppCtrlServiceHandler {
	private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
	
	/**
	 * Wraps the single ID in an array so it goes through the batch path, where a null ID is logged
	 * as invalid rather than failing.
	 */
	public void populateAppGroupTemplate(Long customerID) {
		Long[] customerIDList = {customerID};
		populateAppGroupTemplate(customerIDList);
	}
	
	/**
	 * The template bytes are read once and reparsed for each customer, because each customer's
	 * rows are changed in place below. Any exception, including a missing template file, is logged
	 * and ends the run, but batches already written stay persisted.
	 */
	public void populateAppGroupTemplate(Long[] customerIDList) {
		AppCtrlParamUtil appCtrlParamUtil = new AppCtrlParamUtil();
		try {
			String windowsBlockListAppgroupTemplate = System.getProperty("server.home") + File.separator + "conf" + File.separator + "ApplicationControl" + File.separator + "PrePopulation" + File.separator + "windows-blocklist-storeapp-appgroup-template.xml";
			byte[] windowsBlockListAppgroupTemplateBytes = FileUtils.readFileToByteArray(new File(windowsBlockListAppgroupTemplate));
			DataObject vendorDO = vendorPopulation();
			Long dcSysUserid = DMUserHandler.getUserID("DC-SYSTEM-USER");
			DataObject finalDo = new WritableDataObject();
			// Maps each processed customer to its group's APP_GROUP_ID holder. It is read only
			// after everything is persisted, when the holder carries the stored value.
			HashMap<Long,Object> cxVsAppIDs = new HashMap<>();
			int count = 0;
			
			for(Long customerID : customerIDList) {
				appCtrlLogger.log(Level.INFO,"APPGROUPTEMPLATE:: CustomerID received {0}",customerID);
				if(customerID != null && customerID > -1) {
					// A fresh parse per customer, merged with the vendor rows so the loop below
					// can iterate ACPVendorDetails from the same DataObject.
					DataObject appGroupDO = SyMUtil.convertXMLToDO(windowsBlockListAppgroupTemplateBytes);
					appGroupDO.merge(vendorDO);
					
					// The customer's unknown entries must exist and be cached first, because
					// addCustomRuleRel below reads their IDs from that cache.
					appCtrlParamUtil.addUnknownEntryInTables(customerID);
					appCtrlParamUtil.addUnknownAppDataToCache(customerID);
					
					// Takes the ID of the first ApplicationGroupDetails row before persistence; it
					// is later cast to UniqueValueHolder to read the stored value.
					Object appGroupID = appGroupDO.getRow("ApplicationGroupDetails").get("APP_GROUP_ID");
					
					Iterator vendorRows = appGroupDO.getRows("ACPVendorDetails");
					while (vendorRows.hasNext()) {
						Row vendorRow = (Row)vendorRows.next();
						// Each vendor gets its own rule. This row's APP_RULE_ID is copied into the
						// ACPVendorRules and ACPApplicationGroupToRulesRel rows so that all three
						// refer to the same rule.
						Row masterAppsRow = new Row("MasterApplicationRules");
						masterAppsRow.set("APP_RULE_TYPE", 1);
						masterAppsRow.set("CUSTOMER_ID",customerID);
	
						Row vendorRulesRow = new Row("ACPVendorRules");
						vendorRulesRow.set("APP_RULE_ID", masterAppsRow.get("APP_RULE_ID"));
						vendorRulesRow.set("VENDOR_ID", vendorRow.get("VENDOR_ID"));
						vendorRulesRow.set("VERIFICATION_STATUS", AppCtrlConstants.CERTIFIED_VENDOR);
	
						Row appGrpToRulesRelRow = new Row("ACPApplicationGroupToRulesRel");
						appGrpToRulesRelRow.set("APP_GROUP_ID", appGroupID);
						appGrpToRulesRelRow.set("APP_RULE_ID", masterAppsRow.get("APP_RULE_ID"));
						
						// Passing finalDo lets addCustomRuleRel reuse relation rows staged for
						// earlier customers in the current batch. Rows from earlier batches are
						// already persisted, so its database lookup finds them.
						appGroupDO.merge(addCustomRuleRel(finalDo, (Long) vendorRow.get("VENDOR_ID"), null, null, null,AppCtrlConstants.CERTIFIED_VENDOR,1, customerID,appCtrlParamUtil.getUnknownAppIDsFromCache(1, customerID)));
		
						appGroupDO.addRow(masterAppsRow);
						appGroupDO.addRow(vendorRulesRow);
						appGroupDO.addRow(appGrpToRulesRelRow);
		
						// These stamps sit inside the vendor loop, so they are applied only when
						// at least one vendor row exists. Repeated passes write the same values.
						appGroupDO.set("StoreAppRepo","CUSTOMER_ID",customerID);
						appGroupDO.set("MasterApplicationRules","CUSTOMER_ID",customerID);
						appGroupDO.set("ApplicationGroupDetails","CUSTOMER_ID",customerID);
						appGroupDO.set("ApplicationGroupDetails","CREATED_BY",dcSysUserid);
						appGroupDO.set("ApplicationGroupDetails","LAST_MODIFIED_BY",dcSysUserid);
					}
					finalDo.merge(appGroupDO);
					cxVsAppIDs.put(customerID, appGroupID);
					count++;
					// Persist in batches of 10 customers
					if(count%10 == 0) {
						// Only valid customers are counted. For example, with 23 valid customers
						// this writes after the 10th and the 20th, and the last 3 are written
						// after the loop. Resetting finalDo keeps each write limited to its own
						// batch.
						SyMUtil.getPersistence().update(finalDo);
						appCtrlLogger.log(Level.INFO, "Final:: DO {0}", finalDo);
						finalDo = new WritableDataObject();
					}						
				}
				else {
					appCtrlLogger.log(Level.INFO,"APPGROUPTEMPLATE:: Invalid CustomerID received {0}",customerID);
				}
			}
			
			// Writes the partial last batch. It is skipped when the count was an exact multiple of
			// ten or when no customer was valid.
			if (!finalDo.isEmpty()) {
				SyMUtil.getPersistence().update(finalDo);
			}
			
			// JSON generation runs only after every batch is persisted, so each holder now yields
			// a concrete group ID.
			AppCtrlCollnFileHandling appCtrlCollnFileHandling = new AppCtrlCollnFileHandling();
			for(Long customerID : cxVsAppIDs.keySet()) {
				UniqueValueHolder appGroupIDUVG = (UniqueValueHolder) cxVsAppIDs.get(customerID);
				appCtrlCollnFileHandling.generateAppGroupJSON((Long) appGroupIDUVG.getValue(), customerID);
				appCtrlLogger.log(Level.INFO,"APPGROUPTEMPLATE:: Blocklist Appgroup Template Populated for customerID {0} and appGroupID {1}",new Object[]{customerID,appGroupIDUVG.getValue()});
			}
		}
		catch(Exception e) {
			appCtrlLogger.log(Level.INFO,"APPGROUPTEMPLATE:: Exception while creating Blocklist Appgroup Template",e);
		}
	}

	/**
	 * Loads the ACPVendorDetails rows with PLATFORM_ID 1 whose names are in the fixed list, and
	 * adds a new row for each name not found. It then persists and returns the updated DataObject,
	 * which holds both the existing and the new rows.
	 */
	private DataObject vendorPopulation() throws Exception{
		List<String> vendorList = Arrays.asList("BitTorrent Inc","Telegram FZ-LLC","Ubisoft Entertainment Sweden AB","Valve Corp.","Rainberry Inc","Dropbox, Inc","WhatsApp, Inc","Valve","Epic Games Inc.");

		Criteria windowsVendorCrit = new Criteria(Column.getColumn("ACPVendorDetails","VENDOR_NAME"), vendorList.toArray(),8).and(new Criteria(Column.getColumn("ACPVendorDetails","PLATFORM_ID"),Integer.valueOf(1),0));
		DataObject vendorDO = SyMUtil.getPersistence().get("ACPVendorDetails",windowsVendorCrit);
		boolean isVendorEmpty = (vendorDO).isEmpty();
		for(String vendor : vendorList) {
			Row vendorRow = null;
			// On an empty result the name lookup is skipped, since every name needs a new row.
			if(!isVendorEmpty) {
				vendorRow = vendorDO.getRow("ACPVendorDetails", new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"), vendor, 0));
			}
			
			if(vendorRow == null) {
				vendorRow = new Row("ACPVendorDetails");
				vendorRow.set("VENDOR_NAME", vendor);
				vendorDO.addRow(vendorRow);
			}
		}
		
		return SyMUtil.getPersistence().update(vendorDO);
	}
	
	  /**
	   * Builds the relation chain from a vendor down to a file hash: product-vendor, then
	   * executable-product-vendor, then a hash row. Null vendor, product, executable and hash IDs
	   * are replaced by the unknown entries taken from unKnownAppIDs, with keys found through
	   * platform-indexed constant arrays. Only certified or uncertified values reuse or create the
	   * first two relations; any other value keeps the unknown executable relation ID. Relations
	   * found in the database are merged into the result, so later callers can find them in
	   * finalDo.
	   */
	  public DataObject addCustomRuleRel(DataObject finalDo, Long vendorID, Long productID, Long exeID, Long hashID, Integer isVerified,
	      Integer platformID, Long customerID, HashMap unKnownAppIDs) throws Exception {
	    Object prodVendorID = null;
	    Object exeProdVendorID = unKnownAppIDs.get(AppCtrlConstants.UNKNOWN_EXE_PRODUCT_VENDOR_ID[platformID]).toString();
	    DataObject dataObject = new WritableDataObject();
	    vendorID = vendorID != null ? vendorID :
	        Long.parseLong(unKnownAppIDs.get(AppCtrlConstants.UNKNOWN_VENDOR_ID[platformID]).toString());
	    productID = productID != null ? productID :
	        Long.parseLong(unKnownAppIDs.get(AppCtrlConstants.UNKNOWN_PRODUCT_ID[platformID]).toString());
	    exeID = exeID != null ? exeID :
	        Long.parseLong(unKnownAppIDs.get(AppCtrlConstants.UNKNOWN_EXECUTABLE_ID[platformID]).toString());
	    hashID = hashID != null ? hashID :
	        Long.parseLong(unKnownAppIDs.get(AppCtrlConstants.UNKNOWN_FILE_HASH_ID[platformID]).toString());
	    Boolean isExeRelNeeded = Boolean.FALSE;
	    if (isVerified != null && (isVerified.equals(AppCtrlConstants.CERTIFIED_VENDOR) || isVerified
	        .equals(AppCtrlConstants.UNCERTIFIED_VENDOR))) {
	      Criteria prodVendorRelCrit = new Criteria(Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), vendorID,0);
	      prodVendorRelCrit = prodVendorRelCrit
	          .and(new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), productID,0));
	      // Checks the staged rows first and then the database. A new product-vendor row is
	      // created only when neither has the pair, and that also means the executable relation
	      // must be new.
	      Row relCheckOnDORow = finalDo.getRow("ACPProductVendorRel", prodVendorRelCrit);
	      if (relCheckOnDORow == null) {
	        DataObject relCheckingObject = DataAccess.get("ACPProductVendorRel", prodVendorRelCrit);
	        if (!relCheckingObject.containsTable("ACPProductVendorRel")) {
	          isExeRelNeeded = Boolean.TRUE;
	        }
	        else {
	          dataObject.merge(relCheckingObject);
	          prodVendorID = dataObject.getRow("ACPProductVendorRel", prodVendorRelCrit).get("PRODUCT_VENDOR_ID");
	        }
	      }
	      else {
	        prodVendorID = finalDo.getRow("ACPProductVendorRel", prodVendorRelCrit).get("PRODUCT_VENDOR_ID");
	      }
	      if (isExeRelNeeded) {
	        Row productVendorRow = new Row("ACPProductVendorRel");
	        productVendorRow.set("VENDOR_ID", vendorID);
	        productVendorRow.set("PRODUCT_ID", productID);
	        dataObject.addRow(productVendorRow);
	        // The new row's generated PRODUCT_VENDOR_ID becomes the key for the executable
	        // relation below.
	        prodVendorID = productVendorRow.get("PRODUCT_VENDOR_ID");
	      }
	      Criteria exeProdVendorRelCrit = new Criteria(
	          Column.getColumn("ACPExeProductVendorRel", "PRODUCT_VENDOR_ID"), prodVendorID,0);
	      exeProdVendorRelCrit = exeProdVendorRelCrit.and(
	          new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID"), exeID,0));
	      // When the product-vendor relation already existed, the executable relation may also
	      // exist, so the same staged-then-database lookup is repeated for it.
	      if (!isExeRelNeeded) {
	        relCheckOnDORow = finalDo.getRow("ACPExeProductVendorRel", exeProdVendorRelCrit);
	        if (relCheckOnDORow == null) {
	          DataObject relCheckingObject = DataAccess.get("ACPExeProductVendorRel", exeProdVendorRelCrit);
	          if (!relCheckingObject.containsTable("ACPExeProductVendorRel")) {
	            isExeRelNeeded = Boolean.TRUE;
	          }
	          else {
	            dataObject.merge(relCheckingObject);
	            exeProdVendorID = dataObject.getRow("ACPExeProductVendorRel", exeProdVendorRelCrit).get("EXE_PRODUCT_VENDOR_ID");
	          }
	        }
	        else{
	          exeProdVendorID = finalDo.getRow("ACPExeProductVendorRel", exeProdVendorRelCrit).get("EXE_PRODUCT_VENDOR_ID");
	        }
	      }
	      if (isExeRelNeeded) {
	        Row exeProdVendorRow = new Row("ACPExeProductVendorRel");
	        exeProdVendorRow.set("PRODUCT_VENDOR_ID", prodVendorID);
	        exeProdVendorRow.set("EXECUTABLE_ID", exeID);
	        dataObject.addRow(exeProdVendorRow);
	        exeProdVendorID = exeProdVendorRow.get("EXE_PRODUCT_VENDOR_ID");
	      }
	    }
	    // Added in every case, keyed by the resolved executable relation ID and stamped with the
	    // current time.
	    Row hashExeProdVendorRow = new Row("ACPHashExeProductVendorRel");
	    hashExeProdVendorRow.set("EXE_PRODUCT_VENDOR_ID", exeProdVendorID);
	    hashExeProdVendorRow.set("FILE_HASH_ID", hashID);
	    hashExeProdVendorRow.set("IS_VERIFIED", isVerified);
	    hashExeProdVendorRow.set("LAST_UPDATED_TIME",System.currentTimeMillis());
	    hashExeProdVendorRow.set("CUSTOMER_ID", customerID);
	    dataObject.addRow(hashExeProdVendorRow);
	    return dataObject;
	  }
	  
	  /**
	   * Finds each collection linked to one of this customer's policies whose config data has
	   * CONFIG_ID 2000, then regenerates its files. Errors are logged. The parameter is deleted
	   * only after every file is generated, so a failure leaves it in place.
	   */
	  public void regenerateAppCtrlPolicyFiles(Long customerID){		  
		  try{			  
			  HashMap<Long,DataObject> collnConfigMap = new HashMap<Long, DataObject>();
			  SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ApplicationPolicyDetails"));
	          		Criteria joinCriteria = new Criteria(Column.getColumn("ApplicationPolicyDetails", "APP_POLICY_ID"), Column.getColumn("PolicyToCustomerRel", "POLICY_ID"), 0).and(new Criteria(Column.getColumn("PolicyToCustomerRel", "CUSTOMER_ID"), customerID, 0));
	          		selectQuery.addJoin(new Join("ApplicationPolicyDetails", "PolicyToCustomerRel", joinCriteria, 2));
	          		selectQuery.addJoin(new Join("ApplicationPolicyDetails", "CFGDataToPolicy", new String[]{"APP_POLICY_ID"}, new String[]{"POLICY_ID"}, 2));
	          		selectQuery.addJoin(new Join("ApplicationPolicyDetails", "Policy", new String[]{"APP_POLICY_ID"}, new String[]{"POLICY_ID"}, 2));
	          		selectQuery.addJoin(new Join("CFGDataToPolicy", "CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));
	          		Criteria configCriteria = new Criteria(Column.getColumn("CFGDataToPolicy", "CONFIG_DATA_ID"), Column.getColumn("ConfigData", "CONFIG_DATA_ID"), 0).and(new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), Integer.valueOf(2000), 0));
	          		selectQuery.addJoin(new Join("CFGDataToPolicy", "ConfigData", configCriteria, 2));
	          		selectQuery.addSelectColumn(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"));
	          		selectQuery.addSelectColumn(Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID"));
	          		selectQuery.addSelectColumn(Column.getColumn("Policy", "POLICY_ID"));
	          		selectQuery.addSelectColumn(Column.getColumn("Policy", "POLICY_META_FILE"));
	          		selectQuery.addSelectColumn(Column.getColumn("Policy", "MODIFIED_TIME"));
	          	
	          		DMDataSetWrapper dataSet = DMDataSetWrapper.executeQuery(selectQuery);
	          		// Each row becomes a DataObject holding one Policy row, keyed by collection
	          		// ID. If a collection appears in several rows, the last one wins.
	          		while (dataSet.next()) {
	          			Row policyRow = new Row("Policy");
	          			policyRow.set("POLICY_ID", dataSet.getValue("POLICY_ID"));
	          			policyRow.set("POLICY_META_FILE", dataSet.getValue("POLICY_META_FILE"));
	          			policyRow.set("MODIFIED_TIME", dataSet.getValue("MODIFIED_TIME"));

	          			DataObject policyDO = DataAccess.constructDataObject();
	          			policyDO.addRow(policyRow);
	          			collnConfigMap.put((Long) dataSet.getValue("COLLECTION_ID"), policyDO);
	          		}
	          	
		            // Versions and XML are updated for all collections first, and then the
		            // metadata files are written for each collection from its stored Policy row.
		            new AppCtrlConfigHandler().updateVersionsAndGenerateXml(new ArrayList<Long>(collnConfigMap.keySet()), customerID);          		
	          		AppCtrlCollnFileHandling fileHandling = new AppCtrlCollnFileHandling();
	          		for(Long collectionId : collnConfigMap.keySet()){
	          			DataObject policyDO = collnConfigMap.get(collectionId);
	          			fileHandling.generateAppPolicyCollnMeta(policyDO, collectionId, customerID, Integer.valueOf(2000));	          			
	          			fileHandling.generateACMetaData(collectionId, customerID, -1);	          			
	          		}
	          		AppCtrlParamUtil.deleteAppCtrlParameter("regenerateAppCrlPolicyFiles");
	          		appCtrlLogger.log(Level.INFO, "ACP policy json has been regenerated in post PPM startup task");	          					  
		  }catch(Exception ex){
			  appCtrlLogger.log(Level.SEVERE, "Unable to regenerate ACP policy json in post PPM startup task", ex);
		  }
	  }
}
