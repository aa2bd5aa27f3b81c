/*
 * Adapts the generic configuration handler to application-control collections: it builds
 * collection properties from an API request, persists and deploys them, and rewrites
 * application-control metadata files after deployment or deletion. The persist-and-deploy helpers
 * run the persist step first and then deployCollection, which writes policy and metadata files
 * after the parent deploy has run. deleteCollection reads customer, resources, OS type and target
 * type before anything is removed, and then uses them to regenerate metadata. One
 * AppCtrlCollnFileHandling instance per handler does all the file work.
 */
package com.me.smp.applicationcontrol.core;

import com.adventnet.sym.server.config.ConfigHandler;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.model.ConfigCollection;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.smp.applicationcontrol.core.filehandling.AppCtrlCollnFileHandling;
import com.me.smp.applicationcontrol.core.util.dataprovider.ACPDataProvider;
import com.me.smp.common.collections.ISMPPolicyDataProvider;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import com.me.smp.common.util.SMPResourceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppCtrlConfigHandler extends ConfigHandler {
	
	private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
	private static String sourceClass = AppCtrlConfigHandler.class.getName();
	private AppCtrlCollnFileHandling fileHandling=new AppCtrlCollnFileHandling();
	
	@Override
	public Properties constructSingleConfigProps(ConfigCollection collnObject, String action, Long loginId) throws DCAPIException {
		// Set before the parent call so the base properties it builds already see a user-defined
		// template.
		collnObject.isUserDefTemplate = true;
		Properties collectionProps = super.constructSingleConfigProps(collnObject, action, loginId);
		collectionProps.put("isACConfig",true);
		collectionProps.put("platformID",collnObject.platform);	
		collectionProps.put("generateTargetData", "false");

		String targetString = collnObject.targetData;
		try {
			// With no target data the properties are returned without a selectedCGList entry.
			if(targetString == null || targetString.equals("")) {
				return collectionProps;
			}

			// Expects an object such as {"cgList":["12",15]}; each element goes through toString,
			// so numbers and numeric strings both parse, giving [12, 15]. A missing cgList or a
			// non-numeric element throws, and the caught error is rethrown as an INTERNAL_ERROR
			// DCAPIException, so no partial properties are returned.
			JSONObject targets = new JSONObject(targetString);
			JSONArray jsonArray = (JSONArray) targets.get("cgList");
			List<Long> cgList = new ArrayList<>();
			for (int index = 0; index < jsonArray.length(); index++) {
				cgList.add(Long.parseLong(jsonArray.get(index).toString()));
			}
			collectionProps.put("selectedCGList", cgList);
		} catch (Exception ex) {
			appCtrlLogger.log(Level.SEVERE, "Unable to create the collection props for application control. Exception::", ex);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Unable to create the collection props for application control. ");
		}

		return collectionProps;
	}

	@Override
	public Properties persistCollection(Properties collectionProps) throws SyMException {
		
		collectionProps=super.persistCollection(collectionProps);
		
		return collectionProps;
	}
	
	@Override
	public Properties persistModifiedCollection(Properties collectionProps) throws SyMException {
		collectionProps=super.persistModifiedCollection(collectionProps);
		
		return collectionProps;
	}
	

	/**
	 * Deploy runs on the properties returned by persist, so it must come second.
	 */
	public Properties persistAndDeployCollection(Properties collectionProps) throws SyMException {

		collectionProps=this.persistCollection(collectionProps);
		collectionProps=this.deployCollection(collectionProps);
		
		return collectionProps;
	}
	
	public Properties persistAndDeployModifiedCollection(Properties collectionProps) throws SyMException {

		collectionProps=this.persistModifiedCollection(collectionProps);
		collectionProps=this.deployCollection(collectionProps);
		
		return collectionProps;
	}
	
	@Override
	public Properties deleteCollection(Long collectionId){
		String sourceMethod = "deleteCollection";
		Properties props = null;
		int targetResourceType = -1;
		HashMap<String, Object> metaHashMap = null;
		try {
			
			ISMPPolicyDataProvider smpPolicyDataProvider = new SMPPolicyDataProvider();
			Long customerID = smpPolicyDataProvider.getCustomerIDFromCollection(collectionId);
			List<Long> resourceIds = smpPolicyDataProvider.getResourceIDsAssociatedToCollection(collectionId);
			// Used only as a fallback when the stored metadata has no osType entry.
			int osType= new ACPDataProvider().osPlatformCollectionContains(collectionId,true , customerID);

			HashMap<String, List<Long>> domainResourceMap = smpPolicyDataProvider.getDomainNameResourceMap(customerID,resourceIds,new HashMap<>());
			try {
				 // If the resources do not share one type, targetResourceType stays -1 and
				 // deletion carries on.
				 targetResourceType = new SMPResourceUtil().getTargetResourceType(resourceIds);
			} catch (DCAPIException e) {
				appCtrlLogger.log(Level.SEVERE,"Exception occurred while processing : "+sourceMethod+" :: "+sourceClass+"Resources Does Not belong to a Type");				
			}
			
			//get the metadetaHashMap before deleting
			if(metaHashMap == null) {
				metaHashMap = smpPolicyDataProvider.getCollectionMetaData(collectionId);
			}

			// A failure in the parent delete below is only logged, so folder cleanup and metadata
			// regeneration still run afterwards.
			smpPolicyDataProvider.deleteConfigIDToPolicyMapping(collectionId);
			try {
				props = super.deleteCollection(collectionId);
			}catch (Exception e) {
				appCtrlLogger.log(Level.SEVERE,
						"AppCtrlConfigHandler : deleteCollection : Exception occurred while deleting collection in ConfigHandler", e);
				SecurityOneLineLogger.log(
						"ApplicationControl", 
						"COLLECTION_DELETION_ISSUE_IN_CONFIG_HANDLER", 
						"COLLECTION ID:{0}", 
						new Object[] {collectionId}, 
						Level.SEVERE);
			}

			// Removes the per-customer folder clientDataDir/collections/<collectionId>.
			List collnFolders = new ArrayList();
			collnFolders.add(
					DCMetaDataUtil.getInstance().getClientDataDir(customerID) + 
					File.separator + "collections" + File.separator + 
					collectionId
					);
			super.deleteCollectionMetaDataFolders(collnFolders);
			// Regenerates metadata from values captured before deletion; if targetType, applyType,
			// platFormID or configID is absent, the null value makes the call throw, and the outer
			// catch logs it.
			if(metaHashMap != null) {
				fileHandling.generateACMetaData(customerID,
						collectionId,
						(Integer.parseInt((metaHashMap.containsKey("osType") ? metaHashMap.get("osType").toString() : String.valueOf(osType) ))),
						domainResourceMap,
						(Integer.parseInt((metaHashMap.get("targetType").toString()))),
						(Integer.parseInt((metaHashMap.get("applyType").toString()))),
						(Integer.parseInt((metaHashMap.get("platFormID").toString()))),
						(Integer.parseInt((metaHashMap.get("configID").toString()))),
						targetResourceType	
						);
			}

		} catch (Exception e) {
			appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + "Exception : ", e);
		}
		return props;
	}
	
	@Override
	public Properties deployCollection(Properties props)  throws SyMException {
		// The parent deploy runs first so that both file generators work from the properties it
		// returns.
		props = super.deployCollection(props);
		fileHandling.generateAppPolicyCollnMeta(props);
		fileHandling.generateACMetaData(props);

		return props;
	}
	
	public void updateVersionsAndGenerateXml(ArrayList<Long> collnIDList, Long customerId) {
		String sourceMethod = "updateVersionsAndGenerateXml";
		try {
			// Errors are logged and not rethrown, so callers get no signal of failure.
			super.updateVersionsAndGenerateXml(collnIDList);
		}catch (Exception ex) {			
			appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + "Exception : ", ex);
		}
	}

}
