/*
 * Consumes queue events about computers, domains and custom groups and applies their effects to
 * application control policies, collection metadata and discovery-and-remediation resource status.
 * processData parses each payload as JSON and routes it by its numeric data type to one private
 * handler, and each handler catches and logs its own exceptions. A custom group modification runs
 * updateCollection twice, once for the core policy collection and once for the discovery
 * collection. updateCollection builds a Properties view of the event with fillCGProperties and may
 * pass member changes to processModifiedMembers.
 */
package com.me.smp.applicationcontrol.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.config.ConfigHandler;
import com.adventnet.sym.server.config.TargetBasedConfigHandler;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.smp.applicationcontrol.api.v1.model.DiscoveryAndRemediationBean;
import com.me.smp.applicationcontrol.api.v1.service.DiscoveryAndRemediationService;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.filehandling.AppCtrlCollnFileHandling;
import com.me.smp.applicationcontrol.core.listeners.policy.AppPolicyEvent;
import com.me.smp.applicationcontrol.core.listeners.policy.AppPolicyHandler;
import com.me.smp.applicationcontrol.core.util.AppCtrlAdvDBUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlPolicyCollectionUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlPolicyDBUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlReqDBUtil;
import com.me.smp.applicationcontrol.core.util.DiscoveryAndRemediationDBUtil;
import com.me.smp.applicationcontrol.core.util.dataprovider.ACPDataProvider;
import com.me.smp.common.collections.SMPPolicyDataProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ACPSomListenerDataProcessor extends DCQueueDataProcessor
{

	/**
	 * Handlers log through this named logger, while fillCGProperties, processModifiedMembers and
	 * the size check in customGroupDeleted use the inherited logger instead.
	 */
	private Logger queueLogger = Logger.getLogger("AppCtrlQueueLogger");
	public static final int DEFAULT_INDEX = 10000;

	@Override
	public void processData(DCQueueData qData)
	{
		try
		{
			int dataType = qData.queueDataType;
			// String.valueOf accepts any payload object; a payload that is not valid JSON makes
			// the JSONObject constructor throw, the outer catch logs it, and no handler runs.
			String qDataString = String.valueOf(qData.queueData);
			JSONObject jsonObject = new JSONObject(qDataString);
			queueLogger.log(Level.INFO, "ACPSomListenerDataProcessor: {0}", new Object[]
			{
					dataType
			});
			queueLogger.log(Level.INFO, "q data : {0}", new Object[]
			{
					qData.queueData
			});

			// Types 102 and 112 share domainAdded, which receives the type to tell them apart; any
			// other type is only logged.
			switch (dataType)
			{
				case 100:
					computerAdded(jsonObject);
					break;
				case 102:
				case 112:
					domainAdded(jsonObject, dataType);
					break;
				case 2:
					customGroupModified(jsonObject);
					break;
				case 3:
					customGroupDeleted(jsonObject);
					break;
				case 101:
					computerDeleted(jsonObject);
					break;
				case 111:
					computerNotManaged(jsonObject);
					break;
				default:
					queueLogger.log(Level.INFO, "No Impl for Application Control");
					break;
			}
		}
		catch (Exception ex)
		{
			queueLogger.log(Level.WARNING, "Exception occurred in ACPSomListenerDataProcessor:: ", ex);
		}

	}

	/**
	 * Handles a custom group deletion for discovery and remediation. Members of the deleted group
	 * that are not members of any custom group selected by the customer's discovery configuration
	 * get status 0 through changeResourceStatus. Example: GroupMemberList [5, 7] and
	 * selected-group members [7, 9] give removedMembers [5].
	 */
	private void customGroupDeleted(JSONObject jsonObject)
	{
		try
		{

			// customer_Id and cgProperties.GroupMemberList are required; a missing key or a value
			// of the wrong type throws, and the catch below logs it.
			JSONObject cgPropsJson = (JSONObject) jsonObject.get("cgProperties");
			Long customerID = Long.valueOf(jsonObject.get("customer_Id").toString());
			List<Long> groupMemberIDs = new ArrayList<Long>();

			org.json.JSONArray resourceListObj = (org.json.JSONArray) cgPropsJson.get("GroupMemberList");
			for (int iterator = 0; iterator < resourceListObj.length(); iterator++)
			{
				// As JSONArray does not have an inbuilt conversion method to long[], each id is parsed from its
				// text: an id that fits an int comes back as Integer, a larger one as Long
				Long resId = Long.parseLong(String.valueOf(resourceListObj.get(iterator)));
				groupMemberIDs.add(resId);
			}

			DiscoveryAndRemediationService discoveryAndRemediationService = new DiscoveryAndRemediationService();
			DiscoveryAndRemediationDBUtil discoveryAndRemediationDBUtil = new DiscoveryAndRemediationDBUtil();

			DiscoveryAndRemediationBean bean = discoveryAndRemediationService.getDiscoveryAndRemediationData(customerID);

			// Nothing is done unless a discovery configuration exists with a real id, meaning
			// neither null nor -1, and type 1.
			if (bean == null || bean.getDiscId() == null || bean.getDiscId() == -1 || !bean.getType().equals(1))
			{
				return;
			}

			List<Long> customGroupIds = bean.getCustomGroupIds();

			// When the all-computers group is among the selected groups, the method stops without
			// changing any status.
			if (discoveryAndRemediationDBUtil.isAllComputerCustomGroupSelected(customGroupIds, customerID))
			{
				return;
			}
			List<Long> memberResourceIds = discoveryAndRemediationDBUtil.getCustomGroupMemberIds(customGroupIds, customerID);

			List<Long> removedMembers = new ArrayList<>();

			for (int iterator = 0; iterator < resourceListObj.length(); iterator++)
			{
				// Parsing through String.valueOf accepts both Integer and Long elements.
				Long resource = Long.parseLong(String.valueOf(resourceListObj.get(iterator)));
				if (!memberResourceIds.contains(resource))
				{
					removedMembers.add(resource);
				}
			}
			if (removedMembers.isEmpty())
			{
				return;
			}
			int size = removedMembers.size();
			// Batches above 10000 ids are logged and dropped entirely rather than processed in
			// part.
			if (size > 10000)
			{
				logger.log(Level.INFO, "Default array limit exceeded.Unable to process : {0}", new Object[]
				{
						size
				});
				return;
			}
			// Status 0 with the flag true is the same combination that processModifiedMembers uses
			// for detached members.
			discoveryAndRemediationService.changeResourceStatus(customerID, removedMembers.toArray(new Long[0]), 0, true);

		}
		catch (Exception ex)
		{
			queueLogger.log(Level.SEVERE, ": Exception while deleting CG", ex);
		}
	}

	/**
	 * Updates both collections bound to the modified group. They share one try, so a failure in
	 * the core update skips the discovery update.
	 */
	private void customGroupModified(JSONObject jsonObject)
	{
		try
		{
			Long customGroupID = Long.valueOf(jsonObject.get("customGroupID").toString());
			Long customerID = com.me.smp.common.dataprovider.ResourceDataProvider.getCustomerIdForResource(customGroupID);
			SMPPolicyDataProvider smpPolicyDataProvider = new SMPPolicyDataProvider();
			Long collectionId = smpPolicyDataProvider.getCollectionIDAssociatedToGroup(customGroupID, customerID, "AppGroup");
			Long discoveryCollectionId = smpPolicyDataProvider.getCollectionIDAssociatedToGroup(customGroupID, customerID,
					"DiscoveryAndRemediation");
			updateCollection(collectionId, customerID, jsonObject, true);
			updateCollection(discoveryCollectionId, customerID, jsonObject, false);
		}
		catch (Exception e)
		{
			queueLogger.log(Level.SEVERE, ": Exception while Regenerating Meta Files While modifying CG", e);
		}
	}

	/**
	 * Removes the deleted computer's existing application control policy associations, passing
	 * null as the second argument.
	 */
	private void computerDeleted(JSONObject jsonObject)
	{
		List<Long> resourceIDs = new ArrayList<Long>();
		try
		{
			Long resourceId = Long.valueOf(jsonObject.get("resource_Id").toString());
			Long customerID = Long.valueOf(jsonObject.get("customer_Id").toString());
			resourceIDs.add(resourceId);
			new AppCtrlPolicyDBUtil().deleteExistingResourcePolicies(resourceIDs, null, customerID);
		}
		catch (Exception e)
		{
			queueLogger.log(Level.SEVERE, "Exception in ACP computerDeleted Impl:: ", e);
		}
	}

	private void computerAdded(JSONObject jsonObject)
	{
		List<Long> resourceIDs = new ArrayList<Long>();
		// Read once before the try so both policy associations below carry the same timestamp.
		Long currentTime = SyMUtil.getCurrentTimeInMillis();
		try
		{
			AppCtrlPolicyDBUtil appCtrlPolicyDBUtil = new AppCtrlPolicyDBUtil();

			Long resourceId = Long.valueOf(jsonObject.get("resource_Id").toString());
			Long customerID = Long.valueOf(jsonObject.get("customer_Id").toString());
			resourceIDs.add(resourceId);

			// A newly added computer joins both all-managed group policies, the true and false
			// variants, with status 3. A result of -1 means no such policy exists. Each call gets
			// its own copy of the list, because addOrUpdateResourceAssociatedToPolicy empties the
			// list it is given.
			Long policyID = appCtrlPolicyDBUtil.getAllManagedCustomGroupPolicyID(1, true, customerID);
			if (policyID != -1)
			{
				appCtrlPolicyDBUtil.addOrUpdateResourceAssociatedToPolicy(new ArrayList<Long>(resourceIDs), policyID, 3, currentTime,
						"smp.appctrl.policystatus.newlyaddeddevice", customerID);
			}

			policyID = appCtrlPolicyDBUtil.getAllManagedCustomGroupPolicyID(1, false, customerID);
			if (policyID != -1)
			{
				appCtrlPolicyDBUtil.addOrUpdateResourceAssociatedToPolicy(new ArrayList<Long>(resourceIDs), policyID, 3, currentTime,
						"smp.appctrl.policystatus.newlyaddeddevice", customerID);
			}
		}
		catch (Exception e)
		{
			queueLogger.log(Level.SEVERE, "Exception in ACP computerAdded Impl:: ", e);
		}
	}

	/**
	 * Publishes a newly added domain (type 102) or a type 112 domain event to application control
	 * metadata. Global-settings metadata is regenerated when advanced app groups are found or the
	 * type is 112. For 102 the domain name is also added to the metadata of each dynamic custom
	 * group collection with a positive id. generateACMetaCG then runs for the core target (2000)
	 * and the discovery target (2001).
	 */
	private void domainAdded(JSONObject jsonObject, Integer eventType)
	{
		try
		{
			JSONObject resourcePropJson = (JSONObject) jsonObject.get("resource_props");

			String netBiasName = (String) resourcePropJson.get("DOMAIN_NETBIOS_NAME");

			// These fixed values are passed to both generateACMetaCG calls in this method.
			Integer applyType = 2;

			Integer platFormID = 1;

			Integer targetType = 1;

			SMPPolicyDataProvider smpPolicyDataProvider = new SMPPolicyDataProvider();

			Long customerID = Long.valueOf(jsonObject.get("customer_Id").toString());

			List<HashMap<String, Object>> collectionIdList = smpPolicyDataProvider.getCollectionIDsForDynamicCGs(customerID, "AppGroup");
			List<HashMap<String, Object>> discoveryCollIdList = smpPolicyDataProvider.getCollectionIDsForDynamicCGs(customerID,
					"DiscoveryAndRemediation");
			Integer[] globalAppGroups = AppCtrlConstants.ADVANCE_APPGROUP.stream().toArray(Integer[]::new);
			HashMap<String, List<Long>> allDomainResourceMap = new HashMap<>();
			// The map always holds exactly one entry, the new domain with an empty resource list,
			// so the isEmpty checks below are always false.
			allDomainResourceMap.put(netBiasName, new ArrayList<Long>());
			AppCtrlCollnFileHandling appCtrlCollnFileHandling = new AppCtrlCollnFileHandling();
			DataObject dataObject = new AppCtrlAdvDBUtil().getAdvAppGroupDO(customerID, globalAppGroups, Integer.valueOf(0));
			// Global-settings metadata is regenerated when getAdvAppGroupDO returns rows for the
			// ADVANCE_APPGROUP ids, or for event 112.
			if (!dataObject.isEmpty() || eventType == 112)
			{
				appCtrlCollnFileHandling.regenerateDomainMetaForACPGlobalSettings(customerID, netBiasName);
			}
			for (HashMap<String, Object> collectionIdMap : collectionIdList)
			{
				Long collectionId = (Long) collectionIdMap.get("COLLECTION_ID");
				// Only type 102 touches per-collection metadata; for 112 this loop does nothing.
				if (eventType == 102)
				{
					if (collectionId != null && collectionId > 0)
					{
						Set<String> domainResourceSet = new HashSet<>();
						String collnDataDirPath = DCMetaDataUtil.getInstance().getCollnFolderPath(customerID, collectionId);
						if (netBiasName != null && !domainResourceSet.contains(netBiasName))
						{
							domainResourceSet.add(netBiasName);
							ConfigHandler.getInstance().addorUpdateCollectionMetaData(collectionId, collnDataDirPath, netBiasName);
						}
					}
				}
			}
			// && binds tighter than ||, so this reads (list non-empty and map non-empty) or type
			// 112. Because the map is always filled, it reduces to list non-empty or type 112.
			if (!collectionIdList.isEmpty() && !allDomainResourceMap.isEmpty() || eventType == 112)
			{
				// Uses collection 0 with values 4 and 2000; the discovery call below uses 1 and
				// 2001 instead.
				appCtrlCollnFileHandling.generateACMetaCG(customerID, 0L, 4, allDomainResourceMap, targetType, applyType,
						platFormID, 2000);
			}
			for (HashMap<String, Object> discoveryCollIdMap : discoveryCollIdList)
			{
				Long discoveryCollId = (Long) discoveryCollIdMap.get("COLLECTION_ID");
				if (eventType == 102)
				{
					if (discoveryCollId != null && discoveryCollId > 0)
					{
						Set<String> domainResourceSet = new HashSet<>();
						String collnDataDirPath = DCMetaDataUtil.getInstance().getCollnFolderPath(customerID, discoveryCollId);
						if (netBiasName != null && !domainResourceSet.contains(netBiasName))
						{
							domainResourceSet.add(netBiasName);
							ConfigHandler.getInstance().addorUpdateCollectionMetaData(discoveryCollId, collnDataDirPath, netBiasName);
						}
					}
				}
			}
			// Same precedence as above: this runs when any dynamic discovery collection exists, or
			// for type 112.
			if (!discoveryCollIdList.isEmpty() && !allDomainResourceMap.isEmpty() || eventType == 112)
			{
				appCtrlCollnFileHandling.generateACMetaCG(customerID, 0L, 1, allDomainResourceMap, targetType, applyType,
						platFormID, 2001);
			}
		}
		catch (Exception e)
		{
			queueLogger.log(Level.SEVERE, "Exception in ACP domainAdded Impl:: ", e);
		}
	}

	/**
	 * Copies the custom group change flags and lists from the event into Properties. String arrays
	 * become String[] and id arrays become Long[], so that updateCollection and
	 * processModifiedMembers can cast them. Returns null on any parsing failure, such as a
	 * non-string domain element, and when newlyAddedDomains has more than 10000 entries.
	 */
	private Properties fillCGProperties(JSONObject jsonObject)
	{
		Properties properties = new Properties();
		try
		{
			if (jsonObject.has("newDomainAdded"))
			{
				properties.put("newDomainAdded", jsonObject.get("newDomainAdded"));
			}

			if (jsonObject.has("domainRemoved"))
			{
				properties.put("domainRemoved", jsonObject.get("domainRemoved"));
			}

			if (jsonObject.has("newlyAddedDomains"))
			{
				org.json.JSONArray jsonArray = (org.json.JSONArray) jsonObject.get("newlyAddedDomains");
				List<String> addedDomains = new ArrayList<>();
				for (int iterator = 0; iterator < jsonArray.length(); iterator++)
				{
					addedDomains.add((String) jsonArray.get(iterator));
				}
				// The limit is checked after the list is built, and exceeding it discards the
				// whole result, not only this key.
				int size = jsonArray.length();
				if (size > 10000)
				{
					logger.log(Level.INFO, "Default array limit exceeded.Unable to process : {0}", new Object[]
					{
							size
					});
					return null;
				}
				properties.put("newlyAddedDomains", addedDomains.toArray(new String[0]));
			}

			// removedDomains has no size limit here.
			if (jsonObject.has("removedDomains"))
			{
				org.json.JSONArray jsonArray = (org.json.JSONArray) jsonObject.get("removedDomains");
				List<String> removedDomains = new ArrayList<>();
				for (int iterator = 0; iterator < jsonArray.length(); iterator++)
				{
					removedDomains.add((String) jsonArray.get(iterator));
				}
				properties.put("removedDomains", removedDomains.toArray(new String[0]));
			}

			if (jsonObject.has("cgName"))
			{
				properties.put("cgName", jsonObject.get("cgName"));
			}

			if (jsonObject.has("newResourceAdded"))
			{
				properties.put("newResourceAdded", jsonObject.get("newResourceAdded"));
			}

			if (jsonObject.has("resourcesRemoved"))
			{
				properties.put("resourcesRemoved", jsonObject.get("resourcesRemoved"));
			}

			if (jsonObject.has("removedResourcesLongList"))
			{
				org.json.JSONArray jsonArray = (org.json.JSONArray) jsonObject.get("removedResourcesLongList");
				List<Long> removedResources = new ArrayList<>();
				for (int iterator = 0; iterator < jsonArray.length(); iterator++)
				{
					removedResources.add(jsonArray.getLong(iterator));
				}
				// The stream turns each Long into text and parses it back, so the Long[] holds the
				// same values as the list.
				properties.put("removedResourcesLongList",
						removedResources.stream().mapToLong(num -> Long.parseLong(num.toString())).boxed().toArray(Long[]::new));
			}

			if (jsonObject.has("newlyAddedResourcesLongList"))
			{
				org.json.JSONArray jsonArray = (org.json.JSONArray) jsonObject.get("newlyAddedResourcesLongList");
				List<Long> addedResources = new ArrayList<>();
				for (int iterator = 0; iterator < jsonArray.length(); iterator++)
				{
					addedResources.add(jsonArray.getLong(iterator));
				}
				properties.put("newlyAddedResourcesLongList",
						addedResources.stream().mapToLong(num -> Long.parseLong(num.toString())).boxed().toArray(Long[]::new));
			}
		}

		catch (Exception ex)
		{
			logger.log(Level.WARNING, "ACP processData Exception", ex);
			// A null result tells the caller that the event could not be converted.
			properties = null;
		}

		return properties;
	}

	/**
	 * Chooses which changed ids affect discovery status. For detached members it keeps ids no
	 * longer in the selected groups; for added members it keeps ids that are in them. Example:
	 * with selected-group members [1, 2], added [2, 3] gives [2] and removed [2, 3] gives [3]. The
	 * matching Long[] key must be present in cgProperties, or the loop throws.
	 */
	private void processModifiedMembers(List<Long> customGroupIds, Properties cgProperties, Long customerID, Boolean isMemberDetached)
			throws Exception
	{
		List<Long> resourceIds = new DiscoveryAndRemediationDBUtil().getCustomGroupMemberIds(customGroupIds, customerID);
		List<Long> resourceList = new ArrayList<>();
		Long[] resourceArray = (Long[]) cgProperties.get(isMemberDetached ? "removedResourcesLongList" : "newlyAddedResourcesLongList");
		for (Long member : resourceArray)
		{
			if (isMemberDetached && !resourceIds.contains(member))
			{
				resourceList.add(member);
			}
			else if (!isMemberDetached && resourceIds.contains(member))
			{
				resourceList.add(member);
			}
		}
		if (!resourceList.isEmpty())
		{
			int size = resourceList.size();
			if (size > 10000)
			{
				logger.log(Level.INFO, "Default array limit exceeded.Unable to process : {0}", new Object[]
				{
						size
				});
				return;
			}
			// Added members get status 1 and detached members status 0, and the detached flag is
			// passed on unchanged.
			Integer status = isMemberDetached ? 0 : 1;
			new DiscoveryAndRemediationService().changeResourceStatus(customerID, resourceList.toArray(new Long[0]), status, isMemberDetached);
		}
	}

	/**
	 * Applies one custom group change to one collection. Core policy collections also fire
	 * policy-modify listeners and update policy status, while discovery collections update
	 * resource status. A collectionId of 0 or less means nothing is done after the event is
	 * parsed.
	 */
	private void updateCollection(Long collectionId, Long customerID, JSONObject customGroupEvent, Boolean isForCorePolicy) throws Exception
	{
		// If fillCGProperties returns null, the next line throws and customGroupModified logs the
		// exception.
		Properties cgProperties = fillCGProperties(customGroupEvent);

		cgProperties.setProperty("remarks", "smp.appctrl.policystatus.cgmodified");

		Long customGroupID = Long.valueOf(customGroupEvent.get("customGroupID").toString());

		Integer cgCategory = Integer.valueOf(customGroupEvent.get("cgCategory").toString());

		Long currentTime = SyMUtil.getCurrentTime();
		if (collectionId > 0)
		{
			List<Long> policyIDs = new SMPPolicyDataProvider().getPolicyIDAssociatedToGroup(customGroupID,
					isForCorePolicy ? "AppGroup" : "DiscoveryAndRemediation", customerID);

			// Collection metadata and the target version are updated before the asynchronous file
			// update is started.
			TargetBasedConfigHandler.getInstance().updateCollectionMetaDataDuringCGModify(collectionId, customerID, cgProperties);

			TargetBasedConfigHandler.getInstance().updateTargetVersion(collectionId, Boolean.FALSE, Boolean.FALSE);

			// Added after the metadata update call, so modifiedTime is in cgProperties for the
			// policy events below.
			cgProperties.setProperty("modifiedTime", String.valueOf(currentTime));
			if (!policyIDs.isEmpty() && collectionId != null && collectionId != -1)
			{
				new AppCtrlPolicyCollectionUtil().invokeCollnFileUpdationAsync(customerID, policyIDs, new ArrayList<>(Arrays.asList(collectionId)),
						null);
			}
			// Removed domains are collected into a map with empty resource lists, where repeated
			// names collapse to one key. The map is passed to generateACMetaCG with the
			// collection's platform value and the core (2000) or discovery (2001) target.
			if (cgProperties.containsKey("domainRemoved") && (Boolean) cgProperties.get("domainRemoved"))
			{
				Integer applyType = 2;
				Integer platFormID = 1;
				Integer targetType = 1;
				HashMap<String, List<Long>> domainResourceMap = new HashMap<>();
				String[] removedDomainArray = (String[]) cgProperties.get("removedDomains");
				for (String domainName : removedDomainArray)
				{
					if (!domainResourceMap.containsKey(domainName))
					{
						domainResourceMap.put(domainName, new ArrayList<>());
					}
				}
				new AppCtrlCollnFileHandling().generateACMetaCG(customerID, collectionId,
						new ACPDataProvider().osPlatformCollectionContains(collectionId, true, customerID), domainResourceMap, targetType, applyType,
						platFormID, isForCorePolicy ? 2000 : 2001);
			}

			if (isForCorePolicy)
			{
				cgProperties.setProperty("invokationLabel", "invokedByCG");

				// loginID stays null when the group has no CustomGroupExtn row or LAST_MODIFIED_BY
				// is null.
				Long loginID = null;
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomGroupExtn"));
				selectQuery.setCriteria((new Criteria(Column.getColumn("CustomGroupExtn", "RESOURCE_ID"), customGroupID, 0)));

				selectQuery.addSelectColumn(Column.getColumn("CustomGroupExtn", "*"));

				DataObject resourceDO = SyMUtil.getPersistence().get(selectQuery);
				if (resourceDO != null && !resourceDO.isEmpty())
				{
					Row row = (Row) resourceDO.getRow("CustomGroupExtn");
					if (row != null && row.get("LAST_MODIFIED_BY") != null)
					{
						loginID = (Long) row.get("LAST_MODIFIED_BY");
					}
				}

				Long modifiedTime = System.currentTimeMillis();

				AppCtrlPolicyDBUtil appCtrlPolicyDBUtil = new AppCtrlPolicyDBUtil();
				// For each policy the listeners run before the status update, and both receive the
				// same event object.
				for (Long policyID : policyIDs)
				{
					AppPolicyEvent appPolicyEvent = new AppPolicyEvent(policyID, customGroupID, cgCategory, loginID, modifiedTime, cgProperties,
							customerID);
					new AppPolicyHandler().invokeAppPolicyListeners(appPolicyEvent, AppCtrlConstants.APP_POLICY_MODIFY);
					appCtrlPolicyDBUtil.updatePolicyStatusWhenCGModified(policyID, cgProperties, appPolicyEvent, customerID);
				}

				// Pending requests of removed members are deleted only for the core collection.
				Boolean isMemberRemoved = (Boolean) cgProperties.getOrDefault("resourcesRemoved", null);
				if (isMemberRemoved != null && isMemberRemoved)
				{
					Long[] resource = (Long[]) cgProperties.get("removedResourcesLongList");
					List<Long> removedResources = new ArrayList<>(Arrays.asList(resource));
					new AppCtrlReqDBUtil().deleteRemovedResourcesRequestsWhenCGModified(removedResources, customerID);
				}
			}
			else
			{
				// Both flags may be set in one event. Additions are handled before removals, and
				// each needs a type 1 discovery configuration with a real id.
				Boolean isMembersAdded = (Boolean) cgProperties.getOrDefault("newResourceAdded", null);
				Boolean isMemberRemoved = (Boolean) cgProperties.getOrDefault("resourcesRemoved", null);

				DiscoveryAndRemediationBean bean = new DiscoveryAndRemediationService().getDiscoveryAndRemediationData(customerID);
				DiscoveryAndRemediationDBUtil discoveryAndRemediationDBUtil = new DiscoveryAndRemediationDBUtil();

				if (isMembersAdded != null && isMembersAdded && bean != null && bean.getDiscId() != null && bean.getDiscId() != -1
						&& bean.getType().equals(1))
				{
					List<Long> customGroupIds = bean.getCustomGroupIds();

					if (!discoveryAndRemediationDBUtil.isAllComputerCustomGroupSelected(customGroupIds, customerID))
					{

						processModifiedMembers(customGroupIds, cgProperties, customerID, false);
					}
				}
				if (isMemberRemoved != null && isMemberRemoved && bean != null && bean.getDiscId() != null && bean.getDiscId() != -1
						&& bean.getType().equals(1))
				{
					List<Long> customGroupIds = bean.getCustomGroupIds();

					// When the all-computers group is selected, removals leave status unchanged;
					// the return ends the method, since nothing follows it.
					if (discoveryAndRemediationDBUtil.isAllComputerCustomGroupSelected(customGroupIds, customerID))
					{
						return;
					}
					processModifiedMembers(customGroupIds, cgProperties, customerID, true);

				}

			}

		}

	}

	/**
	 * For a computer that is no longer managed, deletes its requested-app records for the
	 * customer.
	 */
	private void computerNotManaged(JSONObject jsonObject)
	{
		List<Long> resourceIDs = new ArrayList<Long>();
		try
		{
			Long resourceId = Long.valueOf(jsonObject.get("resource_Id").toString());
			Long customerID = Long.valueOf(jsonObject.get("customer_Id").toString());
			resourceIDs.add(resourceId);
			new AppCtrlReqDBUtil().deleteRequestedAppsForResource(resourceIDs, customerID);
		}
		catch (Exception e)
		{
			queueLogger.log(Level.SEVERE, "Exception in ACP computerNotManaged Impl:: ", e);
		}
	}

}
