/*
 * Stores and applies the customer's discovery-and-remediation settings. It reads and writes the
 * DiscoveryAndRemediation record and its LocalAdminExcludeUser rows, keeps a fixed-name custom
 * group up to date, creates and redeploys DiscoveryAndRemediation policies per custom group, and
 * writes REMEDIATION_STATUS on admin-user/computer mapping rows. All database reads go through the
 * shared discoveryAndRemediationDBUtil field. The two check methods take the requested bean and
 * the persisted bean from getDiscoveryAndRemediationData. They diff the two, delete or redeploy
 * policies, update member statuses, and then call addOrUpdateDiscoveryAndRemediationData.
 */
package com.me.smp.applicationcontrol.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.admin.CustomGroupDetails;
import com.adventnet.sym.server.admin.CustomGroupFactory;
import com.adventnet.sym.server.admin.CustomGroupUtil;
import com.adventnet.sym.server.resource.ResourceDataProvider;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.applicationcontrol.api.v1.model.AppCtrlPolicyBean;
import com.me.smp.applicationcontrol.api.v1.model.DiscoveryAndRemediationBean;
import com.me.smp.applicationcontrol.api.v1.model.LocalAdminUserBean;
import com.me.smp.applicationcontrol.core.filehandling.AppCtrlCollnFileHandling;
import com.me.smp.applicationcontrol.core.util.AppCtrlPolicyCollectionUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlPolicyDBUtil;
import com.me.smp.applicationcontrol.core.util.DiscoveryAndRemediationDBUtil;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import com.me.smp.common.util.SMPResourceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class DiscoveryAndRemediationService {

    /**
     * Shared by every method for error and warning output; sourceClass supplies the class-name
     * prefix in those messages.
     */
    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
    private static String sourceClass = DiscoveryAndRemediationService.class.getName();
    /**
     * The one DB helper every method uses for fetches, status resets and group-member lookups, so
     * it is the state they all share.
     */
    private DiscoveryAndRemediationDBUtil discoveryAndRemediationDBUtil = new DiscoveryAndRemediationDBUtil();
    /**
     * Upper bound on how many group member ids the check methods will pass to changeResourceStatus
     * in one call; above it they log an error and return without updating statuses.
     */
    public static final int DEFAULT_INDEX = 10000;
    
    /**
     * Hands the search text, paging window, built-in-admin flag and customer straight to the DB
     * helper and returns its list unchanged.
     */
    public List getAllLocalAdminUsers (String searchStr, Integer startIndex, Integer limit,Boolean isForBuildAdminUser, Long customerId) throws Exception {

        List resultList = this.discoveryAndRemediationDBUtil.fetchLocalAdminUsers(searchStr,startIndex,limit,isForBuildAdminUser,customerId);

        return resultList;
    }

    /**
     * Builds one LocalAdminUserBean per ACPAdminGroupUsers row fetched for the resource. Any
     * exception is logged and swallowed, so the caller gets the beans collected so far, or an
     * empty list, and never an exception.
     */
    public List<LocalAdminUserBean> getLocalAdminUserBasedOnResource(Long resourceId,Long customerId) {

        String sourceMethod = "getLocalAdminUserBasedOnResource";
        List<LocalAdminUserBean> localAdminUserBeans = new ArrayList<LocalAdminUserBean>();

        try {
            DataObject dataObject = discoveryAndRemediationDBUtil.fetchLocalAdminUsers(resourceId,customerId);

            if(dataObject != null && !dataObject.isEmpty()) {
                Iterator itr = dataObject.getRows("ACPAdminGroupUsers");

                while(itr.hasNext()) {
                    Row row = (Row) itr.next();

                    // Rows with no USER_ID are skipped, so the result can hold fewer beans than
                    // the fetched rows.
                    if(row.get("USER_ID") != null) {
                        LocalAdminUserBean localAdminUserBean = new LocalAdminUserBean();
                        localAdminUserBean.setUserId((Long) row.get("USER_ID"));
                        localAdminUserBean.setUserName((String) row.get("ACCOUNT_NAME"));
                        localAdminUserBean.setFullName((String) row.get("FULL_NAME"));
                        localAdminUserBean.setsId((String) row.get("SID"));
                        localAdminUserBean.setDomain((String) row.get("DOMAIN"));
                        localAdminUserBean.setBuildInAdminUser((Boolean) row.get("BUILTIN_ADMIN_ENABLED"));
                        localAdminUserBean.setResourceId((Long) row.get("RESOURCE_ID"));

                        localAdminUserBeans.add(localAdminUserBean);
                    }
                }
            }
        }
        catch(Exception ex) {
            SyMLogger.error(appCtrlLogger, sourceClass, sourceMethod, sourceClass+":"+sourceMethod+":: Unable to fetch the local Admin user details: ",ex);
        }
        return localAdminUserBeans;
    }

    /**
     * Returns the customer's single settings record as a bean. With no record, the bean has only
     * an empty local-admin list and null id, type and audit fields.
     */
    public DiscoveryAndRemediationBean getDiscoveryAndRemediationData(Long customerId) throws Exception {
        DiscoveryAndRemediationBean discoveryAndRemediationBean = new DiscoveryAndRemediationBean();
        List<LocalAdminUserBean> localAdminUserBeans = new ArrayList<LocalAdminUserBean>();

        DataObject dataObject = discoveryAndRemediationDBUtil.fetchDiscoveryAndRemediationDO(customerId);

        if(dataObject != null && !dataObject.isEmpty()) {
            // Only the first DiscoveryAndRemediation row is read; the code treats the record as
            // one per customer.
            Row row = dataObject.getFirstRow("DiscoveryAndRemediation");

            discoveryAndRemediationBean.setDiscId((Long) row.get("DISCOVERY_ID"));
            discoveryAndRemediationBean.setCreatedBy((Long) row.get("CREATED_BY"));
            discoveryAndRemediationBean.setModifiedBy((Long) row.get("LAST_MODIFIED_BY"));
            discoveryAndRemediationBean.setLastModifiedOn((Long) row.get("LAST_MODIFIED_ON"));
            discoveryAndRemediationBean.setCustomerId((Long) row.get("CUSTOMER_ID"));
            discoveryAndRemediationBean.setType((Integer)row.get("TYPE"));

            // Group ids are loaded only for type 1, so for other types the bean's custom group
            // list is left as the bean's default.
            if(discoveryAndRemediationBean.getType().intValue() == 1) {
                List<Long> customGroupIds = getAssociatedDiscoveryAndRemediationCGIds(customerId);
                discoveryAndRemediationBean.setCustomGroupIds(customGroupIds);
            }

            // Limits the exclude rows to those that belong to this record's DISCOVERY_ID, since
            // the fetched object can hold other tables' rows.
            Criteria localAdminCriteria = new Criteria(Column.getColumn("LocalAdminExcludeUser", "DISCOVERY_ID"),discoveryAndRemediationBean.getDiscId(),0);
            Iterator itr = dataObject.getRows("LocalAdminExcludeUser",localAdminCriteria);

            // Each exclusion carries only the account name and built-in flag, which are the two
            // columns setLocalAdminExcludeUsers writes back.
            while(itr.hasNext()) {
                LocalAdminUserBean localAdminUserBean = new LocalAdminUserBean();
                Row excludeLocalAdminRow = (Row)itr.next();
                localAdminUserBean.setUserName((String)excludeLocalAdminRow.get("ACCOUNT_NAME"));
                localAdminUserBean.setBuildInAdminUser((Boolean) excludeLocalAdminRow.get("BUILTIN_ADMIN_USER"));
                localAdminUserBeans.add(localAdminUserBean);
            }
        }

        discoveryAndRemediationBean.setLocalAdminUsers(localAdminUserBeans);

        return discoveryAndRemediationBean;

    }

    /**
     * Collects every POLICY_ID of DiscoveryAndRemediation type for the customer and asks the
     * policy provider which custom groups those policies are bound to. If the metadata is null,
     * empty or lacks the Policy table, the result is an empty list.
     */
    public List<Long> getAssociatedDiscoveryAndRemediationCGIds(Long customerId) throws Exception {
        List<Long> customGroupIds = new ArrayList<>();
        List<Long> policyIds = new ArrayList<>();

        SMPPolicyDataProvider smpPolicyDataProvider = new SMPPolicyDataProvider();
        DataObject policyMetaDO = smpPolicyDataProvider.getPolicyMetaData("DiscoveryAndRemediation", customerId);

        if(policyMetaDO != null && !policyMetaDO.isEmpty() && policyMetaDO.containsTable("Policy")) {
            Iterator iterator = policyMetaDO.getRows("Policy");
            while(iterator.hasNext()) {
                Row policyRow = (Row) iterator.next();
                policyIds.add((Long)policyRow.get("POLICY_ID"));
            }
            customGroupIds = smpPolicyDataProvider.getCGIdAssociatedToPolicy(policyIds, "DiscoveryAndRemediation");
        }
        return customGroupIds;
    }
    /**
     * Saves the bean as the customer's record, creating it on first use or replacing it otherwise.
     * It writes the resulting DISCOVERY_ID back into the bean and logs event 30002 for an update
     * or 30000 for a creation. The bean's custom group ids are not stored here.
     */
    public void addOrUpdateDiscoveryAndRemediationData(DiscoveryAndRemediationBean discoveryAndRemediationBean,Long techId) throws DataAccessException, Exception {

        DataObject dataObject = discoveryAndRemediationDBUtil.fetchDiscoveryAndRemediationDO(discoveryAndRemediationBean.getCustomerId());
        String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();

        // An existing record is detected by the presence of the DiscoveryAndRemediation table in
        // the fetched object, not by emptiness.
        if(dataObject != null && dataObject.containsTable("DiscoveryAndRemediation")) {
            Long discoveryIdRepo = (Long)dataObject.getFirstRow("DiscoveryAndRemediation").get("DISCOVERY_ID");

            // Existing exclusions are removed before the request's list is added, so the stored
            // exclusions become exactly the requested ones rather than a merge.
            discoveryAndRemediationDBUtil.removeLocalAdminExcludeUser(discoveryIdRepo,discoveryAndRemediationBean.getCustomerId());
            // A fresh row replaces the stored one and keeps the old DISCOVERY_ID. Because it comes
            // from setDiscoveryAndRemediationRow, CREATED_BY is also set to techId on update.
            Row row = setDiscoveryAndRemediationRow(discoveryAndRemediationBean.getCustomerId(), techId,discoveryAndRemediationBean.getType());
            row.set("DISCOVERY_ID", discoveryIdRepo);

            dataObject.updateRow(row);
            // The new exclusion rows join the same data object, so the single update call below
            // persists the record and its exclusions together.
            this.setLocalAdminExcludeUsers(dataObject, discoveryAndRemediationBean.getLocalAdminUsers(),discoveryIdRepo);

            discoveryAndRemediationBean.setDiscId(discoveryIdRepo);
            SyMUtil.getPersistence().update(dataObject);
            DCEventLogUtil.getInstance().addEvent(30002, loginName, null, "smp.appctrl.eventlog.discrem_exclusion_updated", null, true);
        }
        else {
            Row discoveryAndRemediationRow = setDiscoveryAndRemediationRow(discoveryAndRemediationBean.getCustomerId(), techId,discoveryAndRemediationBean.getType());
            dataObject.addRow(discoveryAndRemediationRow);
            // The exclusion rows take DISCOVERY_ID from the unsaved row so they stay linked to it;
            // the id actually stored is read back from the object returned by add.
            setLocalAdminExcludeUsers(dataObject, discoveryAndRemediationBean.getLocalAdminUsers(),discoveryAndRemediationRow.get("DISCOVERY_ID"));
            dataObject = SyMUtil.getPersistence().add(dataObject);
            discoveryAndRemediationBean.setDiscId((Long)dataObject.getFirstRow("DiscoveryAndRemediation").get("DISCOVERY_ID"));
            DCEventLogUtil.getInstance().addEvent(30000, loginName, null, "smp.appctrl.eventlog.discrem_exclusion_success", null, true);
        }
    }

    /**
     * Forces the passed details to the fixed group name, type 1, MULTIDOMAIN and the discovery
     * flag, then updates the group if one with that name exists or adds it otherwise. The caller's
     * object is modified in place.
     */
    public Long addOrUpdateDiscoveryAndRemediationCG(CustomGroupDetails customGroupDetails,Long customerId) {
        customGroupDetails.groupName = "Discovery And Remediation CG";
        customGroupDetails.isEditable = true;
        customGroupDetails.customerId = customerId;
        customGroupDetails.groupType = 1;
        customGroupDetails.domainName = "MULTIDOMAIN";
        customGroupDetails.isDiscoveryAndRemediationCG = true;
        Long customGroupId = null;

        Boolean isCustomGroupPresent = CustomGroupUtil.checkIfExist(customGroupDetails.groupName, null, "Computer");

        if (isCustomGroupPresent) {
             // The update path needs the existing group's resource id in resourceIdStr so
             // updateGroup edits that group instead of another.
             customGroupId = CustomGroupFactory.getCGObject().getGroupResourceId("Discovery And Remediation CG",customerId,"MULTIDOMAIN");
             customGroupDetails.resourceIdStr = String.valueOf(customGroupId);
             CustomGroupFactory.getCGObject().updateGroup(customGroupDetails);
        } else {
            CustomGroupFactory.getCGObject().addGroup(customGroupDetails);
        }

        // The id is looked up again after add or update, so both branches return the group's id as
        // stored by the custom group layer.
        customGroupId = CustomGroupFactory.getCGObject().getGroupResourceId(customGroupDetails.groupName, customGroupDetails.customerId, customGroupDetails.domainName);

        return customGroupId;
    }

    /**
     * Finds the fixed-name group for the customer and removes the given resources from it in one
     * call.
     */
    public void removeMemberFromDiscoveryAndRemediationCG(Long customerId,Long[] resourceIds) {
        Long customGroupId = CustomGroupFactory.getCGObject().getGroupResourceId("Discovery And Remediation CG",customerId,"MULTIDOMAIN");
        CustomGroupFactory.getCGObject().removeMemberfromGroup(customGroupId,resourceIds);
    }


    /**
     * Creates one DiscoveryAndRemediation policy bound to the given custom group, writes its JSON,
     * and deploys it as configuration 2001. The steps must run in this order: the policy id is
     * needed first by the JSON writer and then by createMapFields.
     */
    public void deployDiscoveryRemediationPolicy(Long customGroupId,DiscoveryAndRemediationBean discoveryAndRemediationBean,DCUser dcUser,String mimeVersion,Boolean isForAutomatic) throws Exception {
        Long policyId = -1l;
        String configType = "Computer";
        int configId = 2001;
        Long userId = dcUser.getUserID();
        AppCtrlPolicyDBUtil appCtrlPolicyDBUtil = new AppCtrlPolicyDBUtil();
        Long customerId = discoveryAndRemediationBean.getCustomerId();
        String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();

        AppCtrlPolicyBean policyBean = new AppCtrlPolicyBean();
        policyBean.setName("Discovery And Remediation CG");
        policyBean.setPolicyName("DiscoveryAndRemediation");
        policyBean.setDescription("---");
        policyBean.setCreatedUserID(userId);
        policyBean.setModifiedUserID(userId);
        policyBean.setCreatedUser(DMUserHandler.getUserNameFromUserID(userId));
        policyBean.setModifiedUser(DMUserHandler.getUserNameFromUserID(userId));
        policyBean.setPlatformID(1);
        policyBean.setPolicyType("DiscoveryAndRemediation");
        policyBean.setResourceID(customGroupId);
        // Automatic policies take the target group's resource name instead of the fixed name, so
        // each group's policy can be told apart.
        if(isForAutomatic) {
            policyBean.setName(ResourceDataProvider.getResourceName(policyBean.getResourceID()));
        }

        policyId = appCtrlPolicyDBUtil.addUpdateAppCtrlPolicyData(policyBean.fetchMap(), false, customerId);

        new AppCtrlCollnFileHandling().generateDiscoveryAndRemediationJSON(policyId,customerId,discoveryAndRemediationBean);

        policyBean.setPolicyID(policyId);
        AppConfigDeployService appConfigDeployService = new AppConfigDeployService();
        HashMap configFieldsMap = (HashMap) appConfigDeployService.createMapFields(policyBean, configType,false);
        // Automatic deployments also request apply-always and apply-at-startup/logon in the deploy
        // fields; manual ones keep the defaults from createMapFields.
        if(isForAutomatic) {
            configFieldsMap.put("applyAlways",true);
            configFieldsMap.put("applyAtStartupLogon",true);
        }
        appConfigDeployService.deployConfiguration(configId, Boolean.TRUE, configFieldsMap, customerId, dcUser, mimeVersion);


        // Only manual deployments log an event here; automatic callers log their own single event
        // after looping over all groups.
        if (!isForAutomatic)
            DCEventLogUtil.getInstance().addEvent(30000, loginName, null, "smp.appctrl.eventlog.discrem_manual_policy_success", policyBean.getName(), true, customerId);
    }

    /**
     * Sets REMEDIATION_STATUS to the given value on every ACPAdminUserComputerMappingRel row
     * fetched for the resources and saves them with one update. Nothing is written if the fetch
     * returns null or empty.
     */
    public void changeResourceStatus(Long customerId,Long[] resourceIds,Integer status,Boolean isForComplete) throws DataAccessException {
        DataObject dataObject = this.discoveryAndRemediationDBUtil.fetchResources(resourceIds,customerId,isForComplete);
        if(dataObject != null && !dataObject.isEmpty()) {
            Iterator iterator = dataObject.getRows("ACPAdminUserComputerMappingRel");
            while (iterator.hasNext()) {
                Row row = (Row)iterator.next();
                row.set("REMEDIATION_STATUS",status);
                dataObject.updateRow(row);
            }
            SyMUtil.getPersistence().update(dataObject);
        }
    }

    /**
     * Handles a save when the persisted record is of the manual kind. A type change deletes the
     * manual policies and group and deploys per-group policies. Otherwise the record is saved and
     * any existing manual policies are redeployed, with statuses reset and the group's members set
     * to 1.
     */
    public void checkManualDiscAndRemePolicy(DiscoveryAndRemediationBean discoveryAndRemediationBean, DiscoveryAndRemediationBean persistedDisAndReme,Long techId, DCUser dcUser, String mimeVersion) throws Exception {
        String sourceMethod = "checkManualDiscAndRemePolicy";
        Long customerId = persistedDisAndReme.getCustomerId();
        String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
//        Manual Discovery And Remediation CG exists or not.
        Long discoveryAndRemediationCgId = CustomGroupFactory.getCGObject().getGroupResourceId("Discovery And Remediation CG",customerId,"MULTIDOMAIN");
        // Element 0 of the returned list maps each group id to its policy ids and element 1 maps
        // it to its collection ids, the layout deployModifiedPolicy reads; here only the policy
        // ids are flattened out.
        List<HashMap<Long,Set<Long>>> cgCollnPolicyMap = new SMPPolicyDataProvider().getPolicyIdAndCollnIdAssociatedToGroup(Arrays.asList(discoveryAndRemediationCgId),"DiscoveryAndRemediation");
        List<Long> policyIds = cgCollnPolicyMap.get(0).values().stream().flatMap(Collection::stream).collect(Collectors.toList());

//        Type Changed : MANUAL_IMPORT --> AUTOMATIC_IMPORT.
        if(!persistedDisAndReme.getType().equals(discoveryAndRemediationBean.getType())) {
            if (!policyIds.isEmpty()) {
                new AppCtrlPolicyCollectionUtil().deleteAppCtrlPolicy(policyIds,customerId, "DiscoveryAndRemediation");
                DCEventLogUtil.getInstance().addEvent(30004, loginName, null, "smp.appctrl.eventlog.discrem_manual_policy_deleted", null, true,customerId);
            }
            // The group is removed only after its policies are deleted, and the record is saved
            // before the automatic deploy, which reads customGroupIds from the same bean.
            discoveryAndRemediationDBUtil.removeDiscoveryAndRemediationCG(customerId);
            addOrUpdateDiscoveryAndRemediationData(discoveryAndRemediationBean,techId);
            deployAutomaticDiscoveryPolicy(discoveryAndRemediationBean,dcUser,mimeVersion,true);
        }
        else {
            addOrUpdateDiscoveryAndRemediationData(discoveryAndRemediationBean, techId);
//        Type : MANUAL_IMPORT. Discovery And Remediation CG exists.
            if (policyIds != null && policyIds.size() > 0) {
                // The redeploy runs before the member-count check, so exceeding DEFAULT_INDEX
                // still leaves the policies redeployed and only skips the status update.
                deployModifiedPolicy(customerId, discoveryAndRemediationBean, dcUser, mimeVersion,true,cgCollnPolicyMap);
                List<Long> resourceIds = discoveryAndRemediationDBUtil.getCustomGroupMemberIds(Arrays.asList(discoveryAndRemediationCgId),customerId);
                int resSize = resourceIds.size();
                if(resSize > DEFAULT_INDEX) {
                    SyMLogger.error(appCtrlLogger, sourceClass, sourceMethod, sourceClass + ":" + sourceMethod, new Exception(":: Default array limit exceeded.Unable to process " + resSize));
                    return;
                }
                // Statuses are reset first and members are then set to 1, so the member update is
                // the last write.
                discoveryAndRemediationDBUtil.changeResourceStatusToDefault(customerId);
                changeResourceStatus(customerId,resourceIds.toArray(new Long[0]),1,false);
            }
        }
    }

    /**
     * Handles a save of the per-group kind. With requested type 1, the group lists are diffed,
     * policies of dropped groups are deleted, kept groups are redeployed, new groups are deployed
     * and member statuses are refreshed. With type 2, every persisted group's policies are
     * deleted. In both cases the record is saved last.
     */
    public void  checkAndUpdateAutomaticDiscAndRemePolicy(DiscoveryAndRemediationBean discoveryAndRemediationBean,DiscoveryAndRemediationBean persistedDisAndReme,Long techId,DCUser dcUser, String mimeVersion) throws Exception {
        String sourceMethod = "checkAndUpdateAutomaticDiscAndRemePolicy";
        Long customerId = persistedDisAndReme.getCustomerId();
        String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();

        // Copies are taken so the diffs below work on lists that setCustomGroupIds on the bean
        // cannot change.
        List<Long> persistedCgIds = new ArrayList<>(persistedDisAndReme.getCustomGroupIds());
        List<Long> requestedCgIds = new ArrayList<>(discoveryAndRemediationBean.getCustomGroupIds());

        if(discoveryAndRemediationBean.getType().intValue() == 1) {
//            trash CGIds = ids which are about to be removed from the DAR Group
            List<Long> trashCgIds = getDistinctCgIds(persistedCgIds,requestedCgIds);
//            both retained and newlyAdded CGIds are used to update the resource status.
            List<Long> retainedCgIds = getRetainedCgIds(persistedCgIds,requestedCgIds);
            // Example: persisted [1,2,3] and requested [2,3,4] give trash [1], retained [2,3] and
            // newly added [4].
            List<Long> newlyAddedCgIds = getDistinctCgIds(requestedCgIds,persistedCgIds);

            removeTrashPoliciesForDiscoveryAndRemediation(trashCgIds,customerId);

//            Redeploy the existing policies of the retained CGs.
            List<HashMap<Long, Set<Long>>> cgCollnPolicyMap = new SMPPolicyDataProvider().getPolicyIdAndCollnIdAssociatedToGroup(retainedCgIds,"DiscoveryAndRemediation");
            // Redeploys only when at least one retained group has a policy id; an empty retained
            // list leaves nothing to redeploy.
            if(cgCollnPolicyMap.get(0).values().stream().anyMatch(set -> !set.isEmpty())) {
                deployModifiedPolicy(customerId, discoveryAndRemediationBean, dcUser, mimeVersion,false,cgCollnPolicyMap);
            }

//            New CG added.Deploy Policy.
            if(newlyAddedCgIds != null && !newlyAddedCgIds.isEmpty()) {
                // The bean's group list is narrowed to the new groups so
                // deployAutomaticDiscoveryPolicy creates policies only for them. The save at the
                // end does not read this list.
                discoveryAndRemediationBean.setCustomGroupIds(newlyAddedCgIds);
                deployAutomaticDiscoveryPolicy(discoveryAndRemediationBean,dcUser,mimeVersion,false);
            }

            // The status update covers kept and new groups together; the set removes a resource
            // group id listed in both.
            Set<Long> customGroupIds = new HashSet<>();
            customGroupIds.addAll(newlyAddedCgIds);

            customGroupIds.addAll(retainedCgIds);

            // When the all-computers group is among them, statuses are set in bulk instead of
            // expanding every member id.
            Boolean isAllComputerCGPresent = discoveryAndRemediationDBUtil.isAllComputerCustomGroupSelected(new ArrayList<>(customGroupIds),customerId);
            if(isAllComputerCGPresent) {
                discoveryAndRemediationDBUtil.updateStatusForAllComputers(customerId,1);
            }
            else {
                List<Long> resourceIds = discoveryAndRemediationDBUtil.getCustomGroupMemberIds(new ArrayList<>(customGroupIds),customerId);
                int resSize = resourceIds.size();
                if(resSize > DEFAULT_INDEX) {
                    SyMLogger.error(appCtrlLogger, sourceClass, sourceMethod, sourceClass + ":" + sourceMethod, new Exception(":: Default array limit exceeded.Unable to process " + resSize));
                    return;
                }
                // The array is sized to the list, so toArray fills it instead of allocating a new
                // one.
                Long[] memberResourceCount = new Long[resSize];
                discoveryAndRemediationDBUtil.changeResourceStatusToDefault(customerId);
                changeResourceStatus(customerId,resourceIds.toArray(memberResourceCount),1,false);
            }
            DCEventLogUtil.getInstance().addEvent(30002, loginName, null, "smp.appctrl.eventlog.discrem_auto_policy_updated", null, true, customerId);
//            DAR Group will be modified as last step.
            addOrUpdateDiscoveryAndRemediationData(discoveryAndRemediationBean,techId);
        }
        else if(discoveryAndRemediationBean.getType().intValue() == 2) {
            // Switching to type 2 deletes the policies of every persisted group. The comma-joined
            // group names go into the deletion event.
            String cgNames = removeTrashPoliciesForDiscoveryAndRemediation(persistedCgIds,customerId);
            discoveryAndRemediationDBUtil.changeResourceStatusToDefault(customerId);
            DCEventLogUtil.getInstance().addEvent(30004, loginName, null, "smp.appctrl.eventlog.discrem_auto_policy_deleted", cgNames, true, customerId);
            addOrUpdateDiscoveryAndRemediationData(discoveryAndRemediationBean, techId);
        }
    }
    /**
     * Deploys an automatic policy for each of the bean's custom groups. When isAuditable is set,
     * it also refreshes member statuses and logs one success event. Unlike the check methods, it
     * applies no DEFAULT_INDEX limit to the member list.
     */
    public void deployAutomaticDiscoveryPolicy(DiscoveryAndRemediationBean discoveryAndRemediationBean,DCUser dcUser, String mimeVersion,Boolean isAuditable) throws Exception {
        String sourceMethod = "deployAutomaticDiscoveryPolicy";
        String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
        Long customerId = discoveryAndRemediationBean.getCustomerId();

        for (Long customGroupId : discoveryAndRemediationBean.getCustomGroupIds()) {
            deployDiscoveryRemediationPolicy(customGroupId, discoveryAndRemediationBean, dcUser, mimeVersion, true);
        }
        if(isAuditable) {
            // Same status choice as in checkAndUpdateAutomaticDiscAndRemePolicy: a bulk update for
            // all computers, otherwise a reset followed by setting the members to 1.
            if(discoveryAndRemediationDBUtil.isAllComputerCustomGroupSelected(discoveryAndRemediationBean.getCustomGroupIds(),discoveryAndRemediationBean.getCustomerId())) {
                discoveryAndRemediationDBUtil.updateStatusForAllComputers(discoveryAndRemediationBean.getCustomerId(),1);
            }
            else {
                List<Long> resourceIds = discoveryAndRemediationDBUtil.getCustomGroupMemberIds(
                        discoveryAndRemediationBean.getCustomGroupIds(), customerId);
                discoveryAndRemediationDBUtil.changeResourceStatusToDefault(customerId);
                changeResourceStatus(customerId, resourceIds.toArray(new Long[0]), 1, false);
            }
            DCEventLogUtil.getInstance().addEvent(30000, loginName, null, "smp.appctrl.eventlog.discrem_auto_policy_success", null, true, customerId);
        }
    }

    /**
     * For each group in element 0 of the map and each of its policy ids, redeploys every
     * collection listed for that group in element 1, then rewrites that policy's JSON. A group
     * with two policies has its collections redeployed twice.
     */
    public void deployModifiedPolicy(Long customerId,DiscoveryAndRemediationBean discoveryAndRemediationBean,DCUser dcUser,String mimeVersion,Boolean isAuditable,List<HashMap<Long,Set<Long>>> cgCollnAndPolicyMap) throws Exception{
        // An empty group-to-policy map skips everything, including the event.
        if(!cgCollnAndPolicyMap.get(0).values().isEmpty()) {
            String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
            AppCtrlCollnFileHandling appCtrlCollnFileHandling = new AppCtrlCollnFileHandling();
            AppConfigDeployService appConfigDeployService = new AppConfigDeployService();
            for(Long cgId : cgCollnAndPolicyMap.get(0).keySet()) {
                for(Long policyId : cgCollnAndPolicyMap.get(0).get(cgId)) {
                    for(Long collnId : cgCollnAndPolicyMap.get(1).get(cgId)) {
                        appConfigDeployService.deployModifiedConfiguration(customerId,dcUser,mimeVersion,collnId,Boolean.TRUE);
                    }
                    appCtrlCollnFileHandling.generateDiscoveryAndRemediationJSON(policyId,customerId,discoveryAndRemediationBean);
                }
            }
            if(isAuditable) {
                // Type 1 is logged with the automatic-update remark and any other type with the
                // manual one.
                String remark = discoveryAndRemediationBean.getType().equals(Integer.valueOf(1)) ? "smp.appctrl.eventlog.discrem_auto_policy_updated" : "smp.appctrl.eventlog.discrem_manual_policy_updated";
                DCEventLogUtil.getInstance().addEvent(30002, loginName, null, remark, null, true, customerId);
            }
        }
    }

    /**
     * Builds a new row with audit fields set to techId and the current time in milliseconds.
     * DISCOVERY_ID is left unset; the update path sets it from the stored record.
     */
    private Row setDiscoveryAndRemediationRow(Long customerId, Long techId,Integer type) {
        Row discoveryAndRemediationRow = new Row("DiscoveryAndRemediation");
        discoveryAndRemediationRow.set("CREATED_BY", techId);
        discoveryAndRemediationRow.set("LAST_MODIFIED_BY", techId);
        discoveryAndRemediationRow.set("LAST_MODIFIED_ON", System.currentTimeMillis());
        discoveryAndRemediationRow.set("CUSTOMER_ID", customerId);
        discoveryAndRemediationRow.set("TYPE",type);
        return discoveryAndRemediationRow;
    }

    /**
     * Adds one LocalAdminExcludeUser row per bean to the given object without persisting; a null
     * or empty list adds nothing.
     */
    private void setLocalAdminExcludeUsers(DataObject localAdminExcludeUsersDO,List<LocalAdminUserBean> localAdminUserBeans, Object discoveryId) throws Exception {
        if(localAdminUserBeans != null && localAdminUserBeans.size() > 0) {
            for(LocalAdminUserBean localAdminUserBean : localAdminUserBeans) {
                Row row = new Row("LocalAdminExcludeUser");
                row.set("ACCOUNT_NAME", localAdminUserBean.getUserName());
                row.set("BUILTIN_ADMIN_USER", localAdminUserBean.getBuildInAdminUser());
                row.set("DISCOVERY_ID", discoveryId);
                localAdminExcludeUsersDO.addRow(row);
            }
        }
    }

    /**
     * CGIds which are not present(Doesn't matter of their order has changed) in otherCgIds-List.
     */
    private List<Long> getDistinctCgIds(List<Long> sourceCgIds, List<Long> otherCgIds) {
        // Keeps the source order and any duplicates in sourceCgIds. Each contains call scans
        // otherCgIds, so cost grows with the product of the sizes.
        List<Long> cgIdList = new ArrayList<>();
        for(Long id : sourceCgIds) {
            if(!otherCgIds.contains(id)) {
                cgIdList.add(id);
            }
        }
        return cgIdList;
    }

    /**
     * Returns CGIds which are present in both current and Persisted List.
     */
    private List<Long> getRetainedCgIds(List<Long> existingCgIds, List<Long> currentCgIds) {
        // The result follows the order of existingCgIds.
        List<Long> retainedCgIds = new ArrayList<>();
        for(Long id : existingCgIds) {
            if(currentCgIds.contains(id)) {
                retainedCgIds.add(id);
            }
        }
        return retainedCgIds;
    }

    /**
     * Returns true when both lists are empty, or when they have the same size and the same
     * elements after sorting. Sorting is done in place, so callers' lists come back reordered.
     */
    private Boolean compareCustomGroupIds(List<Long> persistedCgIds, List<Long> currentCgIds) {
        if(persistedCgIds.isEmpty() && currentCgIds.isEmpty()) {
            return true;
        }
        else if(persistedCgIds != null && currentCgIds != null && (persistedCgIds.size() == currentCgIds.size())) {
            Collections.sort(persistedCgIds);
            Collections.sort(currentCgIds);
            return persistedCgIds.equals(currentCgIds);
        }
        return false;
    }

    /**
     * Deletes, in one call, all DiscoveryAndRemediation policies bound to the given groups. It
     * returns the group names joined with commas, each followed by a comma, e.g. "A,B,". The
     * delete call is made even when the list is empty.
     */
    private String removeTrashPoliciesForDiscoveryAndRemediation (List<Long> trashCgIds,Long customerId) throws Exception {
        StringBuffer cgNames = new StringBuffer();
        List<Long> trashPolicyIds = new ArrayList<>();
        HashMap cgPolicyMap = new SMPPolicyDataProvider().getPolicyIDAssociatedToGroup(trashCgIds, "DiscoveryAndRemediation",customerId);

        HashMap<Long,String> resNames = SMPResourceUtil.getResourceNames(trashCgIds);
        for(Long cgId : trashCgIds) {
            // Every id is expected to have both a resource name and an entry in the policy map;
            // the names and policy ids are read in the same pass.
            cgNames.append(resNames.get(cgId).concat(","));
            trashPolicyIds.addAll((Collection<? extends Long>) cgPolicyMap.get(cgId));
        }
        new AppCtrlPolicyCollectionUtil().deleteAppCtrlPolicy(trashPolicyIds,customerId,"DiscoveryAndRemediation");
        return cgNames.toString();
    }

    /**
     * Returns normally only when a DiscoveryAndRemediation row matches both the id and the
     * customer. Otherwise it throws CONFIG_INVALID_INPUT_DATA. Any other failure becomes
     * INTERNAL_ERROR.
     */
    public void isDiscoveryAndRemediationAccessible(Long discoveryID, Long customerID) throws DCAPIException {
        String sourceMethod = "isDiscoveryAndRemediationAccessible";
        try {
            Criteria criteria = new Criteria(Column.getColumn("DiscoveryAndRemediation", "DISCOVERY_ID"), discoveryID, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("DiscoveryAndRemediation", "CUSTOMER_ID"), customerID, 0));
            DataObject dataObject = SyMUtil.getPersistence().get("DiscoveryAndRemediation", criteria);
            if(dataObject == null || dataObject.isEmpty()) {
                appCtrlLogger.log(Level.WARNING, "{0} :: {1} :: Provided DAR : {2} is not available for customer {3} ", new Object[]{sourceClass, sourceMethod, discoveryID, customerID});
                throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA,"Selected DAR Group is Not Accessible");
            }
        } catch (DCAPIException e) {
            // Rethrown unchanged so the generic catch below does not turn the not-accessible error
            // into INTERNAL_ERROR.
            throw e;
        } catch (Exception e) {
            appCtrlLogger.log(Level.SEVERE, "{0} :: {1} :: Exception {2}", new Object[]{sourceClass, sourceMethod, e});
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception while forming response");
        }
    }
}
