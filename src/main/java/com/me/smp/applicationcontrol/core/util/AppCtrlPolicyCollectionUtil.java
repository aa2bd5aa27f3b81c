/*
 * Deletes application control policies together with their collections and policy JSON files,
 * schedules asynchronous regeneration of collection files, and finds policies left without
 * qualifying group relations. deleteAppCtrlPolicy reads each policy's collections and custom
 * groups first, then deletes the collections marked for deletion, deletes the policy rows, removes
 * policy files, raises versions of the remaining collections, and finally fires a deassociate
 * event for each policy and group pair. deleteEmptyPolicy filters its input through
 * deletionPolicyList and then runs deleteAppCtrlPolicy with the "AppGroup" type. The
 * invokeCollnFileUpdationAsync overloads all end in one method that hands an AppCtrlFilesUpdator
 * task to the scheduler. The class keeps no instance state, only a static logger and class name
 * used in log messages.
 */
package com.me.smp.applicationcontrol.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.config.ConfigHandler;
import com.adventnet.sym.server.config.ConfigRequestHandler;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.resource.ResourceDataProvider;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.listeners.policy.AppPolicyEvent;
import com.me.smp.applicationcontrol.core.listeners.policy.AppPolicyHandler;
import com.me.smp.applicationcontrol.core.task.AppCtrlFilesUpdator;
import com.me.smp.common.api.v1.model.CustomGroupBean;
import com.me.smp.common.collections.SMPMetaDataUtil;
import com.me.smp.common.collections.SMPPolicyDataProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppCtrlPolicyCollectionUtil {
	private static Logger appCtrlLogger = Logger
			.getLogger("AppCtrlLogger");
	private static String sourceClass = AppCtrlPolicyCollectionUtil.class
			.getName();

	/**
	 * Passes a null login name, so the full overload falls back to the login name supplied by the
	 * auth utility.
	 */
	public boolean deleteAppCtrlPolicy(List<Long> policyIDs,
			Long customerID, String policyType) throws Exception {
		return deleteAppCtrlPolicy(policyIDs, customerID,
				policyType, null);
	}

	/**
	 * Deletes the given policies, deleting collections that belong only to
	 * them and regenerating the others, then notifies the policy listeners
	 * for every custom group that was associated.
	 */
	public boolean deleteAppCtrlPolicy(List<Long> policyIDs,
			Long customerID, String policyType, String loginName)
			throws Exception {
		String sourceMethod = "deleteAppCtrlPolicy";
		boolean status = false;
		int targetResourceType = -1;
		ArrayList<Long> deleteCollectionIDs = new ArrayList();
		ArrayList<Long> editCollectionIDs = new ArrayList();
		loginName = (loginName != null) ? loginName : ApiFactoryProvider
				.getAuthUtilAccessAPI().getLoginName();
		// Only policies with at least one custom group are put in policyCGMap, so the event loop
		// near the end never fires for policies without groups.
		HashMap<Long, HashMap<Long, Integer>> policyCGMap = new HashMap<>();
		HashMap<Long, CustomGroupBean> customGroupNameMap = new HashMap<>();
		SMPPolicyDataProvider smpPolicyDataProvider = new SMPPolicyDataProvider();
		ArrayList<Long> usersAssociatedToGroups = new ArrayList<>();
		HashMap<String, Object> metaHashMap = null;
		CustomGroupBean customGroupBean = null;
		appCtrlLogger
				.log(Level.INFO,
						"{0}::{1}::Collection associated with those policies are fetched",
						new Object[] { sourceClass, sourceMethod });
		// This lookup runs before the try block, so a failure here propagates without the event
		// log entry and one-line log written in the catch.
		HashMap<Long, Boolean> collectionHashMap = smpPolicyDataProvider
				.getCollectionAssociatedToPolicy(policyIDs, true, customerID);
		try {
			AppCtrlReqDBUtil appCtrlReqDBUtil = new AppCtrlReqDBUtil();
			for (Long policyID : policyIDs) {
				HashMap<Long, Integer> customGroupDetails = smpPolicyDataProvider
						.getCustomGroupDetailsAssociatedToPolicy(policyID,
								policyType, customerID);
				if (!customGroupDetails.isEmpty()) {
					policyCGMap.put(policyID, customGroupDetails);
				}
				for (Long customGroupID : customGroupDetails.keySet()) {
					customGroupBean = new CustomGroupBean();
					customGroupBean.setResourceID(customGroupID);
					customGroupBean.setName(ResourceDataProvider
							.getResourceName(customGroupID));
					customGroupBean.setCgCategory(customGroupDetails
							.get(customGroupID));
					customGroupNameMap.put(customGroupID, customGroupBean);
					// For each group of an "AppGroup" policy, the other policy IDs being deleted
					// are passed as exclusions. For example, deleting policies [10, 11] while
					// visiting policy 10 passes [11].
					if (policyType.equals("AppGroup")) {
						List<Long> policyIDsToExclude = new ArrayList<>(
								policyIDs);
						// Because policyID is a Long, this calls List.remove(Object) and removes
						// the first equal value rather than an index.
						policyIDsToExclude.remove(policyID);
						appCtrlReqDBUtil
								.deleteRequestedAppsAssociatedToCustomGroup(
										customGroupID, policyIDsToExclude,
										customerID);
					}
				}
			}
			// Collections flagged true go to the delete list, and those flagged false are kept and
			// later get new versions and XML.
			for (Map.Entry<Long, Boolean> entry : collectionHashMap.entrySet()) {
				if (entry.getValue()) {
					deleteCollectionIDs.add(entry.getKey());
				} else {
					editCollectionIDs.add(entry.getKey());
				}
			}
			// Collection with that particular alone delete collection
			for (Long collnID : deleteCollectionIDs) {
				deleteCollection(collnID, "isACConfig", loginName);
			}
			appCtrlLogger
					.log(Level.INFO,
							"{0}::{1}::Collections whit that particular policy alone are deleted and meta file regenerated.",
							new Object[] { sourceClass, sourceMethod });
			appCtrlLogger.log(Level.INFO,
					"{0}::{1}::Invoked deleteAppCtrlPolicy method ",
					new Object[] { sourceClass, sourceMethod });
			status = smpPolicyDataProvider.deletePolicy(policyIDs,
					customerID);
			appCtrlLogger.log(Level.INFO,
					"{0}::{1}::App policy is deleted !", new Object[] {
							sourceClass, sourceMethod });
			String policyFileNameComplete = null;
			// Policy files are removed and versions raised only when the policy delete reports
			// success.
			if (status) {
				for (Long policyID : policyIDs) {
					// The file path depends on the policy type: "DiscoveryAndRemediation" has its
					// own JSON path, and every other type uses the general policy path.
					if (policyType.equals("DiscoveryAndRemediation")) {
						policyFileNameComplete = SMPMetaDataUtil
								.getJsonPathForAppCtrlDiscoveryAndRemediation(
										customerID, policyID);
					} else {
						policyFileNameComplete = SMPMetaDataUtil
								.getJsonPathForAppCtrlPolicy(customerID,
										policyID);
					}
					// The existence check means a policy with no file on disk is skipped rather
					// than sent to deleteFile.
					if (ApiFactory.getFileAccessAPI().isFileExists(
							policyFileNameComplete)) {
						ApiFactory.getFileAccessAPI().deleteFile(
								policyFileNameComplete);
					}
				}
				// The version update is skipped when no shared collections remain.
				if (editCollectionIDs.size() > 0) {
					ConfigHandler.getInstance().updateVersionsAndGenerateXml(
							editCollectionIDs);
				}
				SyMLogger
						.info(appCtrlLogger, sourceClass, sourceMethod,
								"Other Collections with this policy are increased version and meta file regenerated.");
				appCtrlLogger.log(Level.INFO,
						"{0}::{1}::Policy meta file regenerated.", new Object[] {
								sourceClass, sourceMethod });
			}
			// This loop sits outside the status check, so deassociate events are fired even when
			// deletePolicy returned false.
			for (Map.Entry<Long, HashMap<Long, Integer>> entry : policyCGMap
					.entrySet()) {
				Long policyID = entry.getKey();
				HashMap<Long, Integer> customGroupDetails = entry.getValue();
				for (Long customGroupID : customGroupDetails.keySet()) {
					// Each event gets its own Properties instance carrying the login name and
					// policy type for the listeners.
					Properties properties = new Properties();
					properties.put("loginName", loginName);
					properties.put("policyType", policyType);
					AppPolicyEvent appPolicyEvent = new AppPolicyEvent(
							policyID, customGroupID, customGroupDetails
									.get(customGroupID), properties, customerID);
					new AppPolicyHandler().invokeAppPolicyListeners(
							appPolicyEvent,
							AppCtrlConstants.APP_POLICY_DEASSOCIATE);
				}
			}
			return status;
		} catch (Exception ex) {
			// On failure, the event is logged with the affected custom group IDs, a one-line
			// policy log is written, and the original exception is rethrown unchanged.
			DCEventLogUtil
					.getInstance()
					.addEvent(
							30005,
							loginName,
							null,
							"smp.appctrl.eventlog.policy_delete_fail_desc",
							customGroupNameMap.keySet(), true, customerID);
			new ACPOneLineLogUtil().policyLog(customGroupNameMap, policyCGMap,
					"POLICY_DELETE_FAILED", customerID);
			AppCtrlLogUtil
					.addLog(appCtrlLogger, Level.SEVERE,
							"{0}::{1}::Exception while forming deletePolicyDetails response",
							new Object[] { sourceClass, sourceMethod }, ex);
			ex.printStackTrace();
			throw ex;
		}
	}

	/**
	 * Builds the request properties with the collection ID and the given config type flag set to
	 * true, then hands them to ConfigRequestHandler with request code 6.
	 */
	public void deleteCollection(Long collectionID, String configType,
			String loginName) throws Exception {
		ConfigRequestHandler crh = new ConfigRequestHandler();
		Properties collprops = new Properties();
		collprops.put("collectionId", collectionID);
		collprops.put(configType, true);
		crh.handleRequest(6, collprops);
	}

	/**
	 * Schedules file updation for an app group only, passing empty policy and collection lists.
	 */
	public void invokeCollnFileUpdationAsync(Long appGroupID, Long customerID,
			Integer platformType) {
		invokeCollnFileUpdationAsync(appGroupID, customerID, new ArrayList(),
				new ArrayList(), platformType);
	}

	/**
	 * Rejects the call when either list is empty and passes -1 as the app group ID, so the task is
	 * driven by the policy and collection lists alone.
	 */
	public void invokeCollnFileUpdationAsync(Long customerID,
			List<Long> policyIDs, List<Long> collectionIDs, Integer platformType)
			throws DCAPIException {
		if (policyIDs.isEmpty() || collectionIDs.isEmpty()) {
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,
					"Policy and Collection Id Cannot be Empty", new String[0]);
		}
		invokeCollnFileUpdationAsync(-1L, customerID, policyIDs, collectionIDs,
				platformType);
	}

	public void invokeCollnFileUpdationAsync(Long appGroupID, Long customerID,
			List<Long> policyIDs, List<Long> collectionIDs, Integer platformType) {
		// Task metadata names the task, sets the scheduled time to now, and routes it to the
		// "appCtrlPool" pool.
		HashMap taskInfoMap = new HashMap();
		taskInfoMap.put("taskName", "AppCtrlFilesUpdator");
		taskInfoMap.put("schedulerTime", Long.valueOf(System
				.currentTimeMillis()));
		taskInfoMap.put("poolName", "appCtrlPool");
		Properties taskProp = new Properties();
		taskProp.put("customerID", customerID);
		taskProp.put("appGroupID", appGroupID);
		// platformType is added only when non-null, because Properties, being a Hashtable, throws
		// NullPointerException on a null value.
		if (platformType != null) {
			taskProp.put("platformType", platformType);
		}
		taskProp.put("policyIDs", policyIDs);
		taskProp.put("collectionIDs", collectionIDs);
		ApiFactoryProvider.getSchedulerAPI().executeAsynchronousWithDelay(
				AppCtrlFilesUpdator.class.getCanonicalName(), taskInfoMap,
				taskProp);
	}

	/**
	 * Delegates with a null login name, which deleteAppCtrlPolicy replaces with the current login
	 * name.
	 */
	public List<Long> deleteEmptyPolicy(List<Long> policyIDs, Long customerId)
			throws Exception {
		return deleteEmptyPolicy(policyIDs, customerId, null);

	}

	public List<Long> deleteEmptyPolicy(List<Long> policyIDs, Long customerId,
			String loginName) throws Exception {
		// Only the filtered IDs are deleted, as "AppGroup" policies, and the same filtered list is
		// returned so callers know which policies were removed.
		List<Long> emptyPolicies = deletionPolicyList(policyIDs);
		deleteAppCtrlPolicy(emptyPolicies, customerId, "AppGroup", loginName);
		return emptyPolicies;
	}
	
	/**
	 * Returns the subset of policyIDs that have no relation row to a group whose GROUP_TYPE is
	 * not among PRIVILEGE_TYPES and whose GROUP_CATEGORY is not 2.
	 */
	private List<Long> deletionPolicyList(List<Long> policyIDs)
	throws DataAccessException {
		// Starts from a copy of every requested ID and later subtracts each one that matched the
		// query, leaving the caller's list unchanged.
		List<Long> emptyPolicies = new ArrayList<Long>(policyIDs);
		List<Long> entirePolicyIDs = new ArrayList<Long>();
		SelectQuery selectQuery = new SelectQueryImpl(
				Table.getTable("ApplicationPolicyToGroupRel"));
		selectQuery.addJoin(new Join("ApplicationPolicyToGroupRel",
				"ApplicationGroupDetails", new String[] { "APP_GROUP_ID" },
				new String[] { "APP_GROUP_ID" }, 2));
		Criteria criteria = new Criteria(new Column(
				"ApplicationPolicyToGroupRel", "APP_POLICY_ID"),
				policyIDs.toArray(), 8);
		// Both group conditions are combined with AND on top of the policy ID condition, so a row
		// must satisfy all three to count as keeping the policy.
		criteria = criteria.and(new Criteria(Column.getColumn(
				"ApplicationGroupDetails", "GROUP_TYPE"),
				AppCtrlConstants.PRIVILEGE_TYPES, 9));
		criteria = criteria.and(new Criteria(Column.getColumn(
				"ApplicationGroupDetails", "GROUP_CATEGORY"), 2,
				1));
		selectQuery.setCriteria(criteria);
		selectQuery.addSelectColumn(new Column(
				"ApplicationPolicyToGroupRel", "*"));
		DataObject policyDO = SyMUtil.getPersistence().get(
				selectQuery);
		if (!policyDO.isEmpty()) {
			Iterator policyIterator = policyDO
					.getRows("ApplicationPolicyToGroupRel");
			while (policyIterator.hasNext()) {
				Row policyRow = (Row) policyIterator.next();
				// A policy with several matching group rows is added once per row, and removeAll
				// handles the duplicates.
				entirePolicyIDs.add((Long) policyRow.get("APP_POLICY_ID"));
			}
		}
		// For example, requested [1, 2, 3] with matching rows for policy 2 twice gives
		// entirePolicyIDs [2, 2], and the method returns [1, 3].
		emptyPolicies.removeAll(entirePolicyIDs);
		return emptyPolicies;
	}
}
