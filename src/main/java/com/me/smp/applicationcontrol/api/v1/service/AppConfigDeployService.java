/*
 * Creates, updates, reads and deploys application-control policies tied to a custom group or
 * resource, and checks a user's access to them. addUpdateDefaultPolicy drives the main flow: it
 * validates the resource and asks the policy data provider whether a collection already exists for
 * the group. If none exists, it builds a bean, stores it through addAppCtrlPolicy and deploys a
 * fresh configuration built by createMapFields. If one exists, it reloads the policy with
 * getAppPolicyDetails, merges the new app group, updates it and redeploys the existing collection.
 * Both add and update go through addUpdateAppCtrlPolicy, which writes policy rows and settings and
 * then regenerates the policy JSON, and each deployment ends by notifying the policy listeners.
 * isResourceAccessible and isCgCategoryValid throw DCAPIException when a check fails, and the read
 * methods turn DataObject rows into beans.
 */
package com.me.smp.applicationcontrol.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.swpackage.util.SWPackageUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.service.ConfigDeployService;
import com.me.dc.configuration.api.v1.service.ConfigService;
import com.me.dc.configuration.core.SingleConfigUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.smp.applicationcontrol.api.v1.model.ACPCommonSettingsBean;
import com.me.smp.applicationcontrol.api.v1.model.AppCtrlPolicyBean;
import com.me.smp.applicationcontrol.api.v1.model.AppGroupBean;
import com.me.smp.applicationcontrol.api.v1.model.MessageSettingBean;
import com.me.smp.applicationcontrol.api.v1.model.PolicySettingBean;
import com.me.smp.applicationcontrol.api.v1.model.SummaryCardBean;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.filehandling.AppCtrlCollnFileHandling;
import com.me.smp.applicationcontrol.core.listeners.policy.AppPolicyEvent;
import com.me.smp.applicationcontrol.core.listeners.policy.AppPolicyHandler;
import com.me.smp.applicationcontrol.core.util.AppCtrlDBUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlLogUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlPolicyCollectionUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlPolicyDBUtil;
import com.me.smp.applicationcontrol.core.util.PolicySettingsDBUtil;
import com.me.smp.common.api.v1.service.SMPResourceService;
import com.me.smp.common.collections.ISMPPolicyDataProvider;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import com.me.smp.common.dataprovider.ResourceDataProvider;
import com.me.smp.common.util.SMPDataProviderUtil;
import com.me.smp.common.util.SMPResourceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class AppConfigDeployService {

    /**
     * Logger is looked up by the fixed name "AppCtrlLogger" rather than by class, so sourceClass
     * is put at the front of each message to show where it came from.
     */
    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
    private static String sourceClass = AppConfigDeployService.class.getName();
    /**
     * Helpers used only by deployConfiguration and deployModifiedConfiguration; each service
     * object gets its own ConfigDeployService and ConfigService, while SingleConfigUtil comes from
     * getInstance.
     */
    private ConfigDeployService deployService = new ConfigDeployService();
    private SingleConfigUtil util = SingleConfigUtil.getInstance();
    private ConfigService cfgService = new ConfigService();

    /**
     * Builds the request map that deployConfiguration passes to ConfigDeployService for a new
     * policy. isCorePolicy picks the config name and sets both applyAlways and
     * applyAtStartupLogon. For a bean with name "Sales", policy ID 42 and resource ID 7, the
     * result holds label "AppCtrlConfig_Sales", configDetails [{configName,
     * details:[{policyID:42}]}], targetData {cgList:[7]} and targetType 2.
     */
    public Map createMapFields(AppCtrlPolicyBean policyBeanVal, String configTypeVal, boolean isCorePolicy) {
        Map appCtrlMapFields = new HashMap();
        LinkedHashMap appCtrlDetailsMap = new LinkedHashMap();
        LinkedHashMap detailsMap = new LinkedHashMap();
        LinkedHashMap targetMap = new LinkedHashMap();
        List appCtrlDetailsList = new ArrayList();
        List appCtrlConfigList = new ArrayList();
        List targetList = new ArrayList();
        boolean applyAlways = false;

        if (isCorePolicy) {
            applyAlways = true;
        }

        // The policy ID must already be on the bean, so this is called after addAppCtrlPolicy has
        // stored the policy and set its ID.
        detailsMap.put("policyID", policyBeanVal.getPolicyID());
        appCtrlDetailsList.add(detailsMap);
        appCtrlDetailsMap.put("configName", isCorePolicy ? "APP_CONTROL" : "APP_CONTROL_DISCOVERY_REMEDIATION");
        appCtrlDetailsMap.put("details", appCtrlDetailsList);
        appCtrlConfigList.add(appCtrlDetailsMap);

        targetList.add(policyBeanVal.getResourceID());
        targetMap.put("cgList", targetList);

        // Label comes from getName, which createAppCtrlPolicyBean fills with the group name, not
        // from the policy name.
        appCtrlMapFields.put("label", "AppCtrlConfig_" + policyBeanVal.getName());
        appCtrlMapFields.put("configCategory", 1);
        appCtrlMapFields.put("collectionType", 1);
        appCtrlMapFields.put("configType", configTypeVal);
        // Numeric platform ID is turned into its string form by SWPackageUtil.
        appCtrlMapFields.put("platform", SWPackageUtil.getInstance().getPlatformInStr(policyBeanVal.getPlatformID()));
        //retry - Starts
        appCtrlMapFields.put("enableRetry", false);
        // Retry values are the same for every policy: retry disabled, a count of 2 and the value 1
        // for both retry intervals; only applyAlways and applyAtStartupLogon change with
        // isCorePolicy.
        appCtrlMapFields.put("noOfRetries", 2);
        appCtrlMapFields.put("refreshMinRetry", 1);
        appCtrlMapFields.put("logonStartupMinRetry", 1);
        appCtrlMapFields.put("applyAlways", applyAlways);
        appCtrlMapFields.put("applyAtStartupLogon", applyAlways);
        appCtrlMapFields.put("enableEmailNotify", false);
        //retry - End
        appCtrlMapFields.put("configDetails", appCtrlConfigList);
        appCtrlMapFields.put("targetData", targetMap);
        appCtrlMapFields.put("targetType", 2);
        return appCtrlMapFields;
    }

    /**
     * Creates a policy for a group that has none. It stamps creator and modifier from userId and
     * rejects the group if the provider reports a collection ID above zero. It then stores the
     * policy through addUpdateAppCtrlPolicy in add mode and returns the same bean with its new
     * policy ID set.
     */
    public AppCtrlPolicyBean addAppCtrlPolicy(AppCtrlPolicyBean policyBean, Long customerID, Long userId) throws Exception {
        String sourceMethod = "addAppCtrlPolicy";
        Long collectionID = null;
        Long policyID = null;
        Boolean isModify = false;
        AppCtrlPolicyDBUtil appCtrlPolicyDBUtil = new AppCtrlPolicyDBUtil();
        policyBean.setCreatedUserID(userId);
        policyBean.setModifiedUserID(userId);
        policyBean.setCreatedUser(DMUserHandler.getUserNameFromUserID(userId));
        policyBean.setModifiedUser(DMUserHandler.getUserNameFromUserID(userId));
        try {
            ISMPPolicyDataProvider provider = new SMPPolicyDataProvider();
            collectionID = provider.getCollectionIDAssociatedToGroup(policyBean.getResourceID(), customerID, "AppGroup");
            // A null or non-positive ID, such as -1, counts as unmapped. Because this throw sits
            // inside the try, it is caught below, logged, and replaced by the generic deploy
            // error, so callers see that message rather than this one.
            if (collectionID != null && collectionID > 0) {
                throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "GroupID already mapped with policy.Please edit existing instead of creating.", new String[]{});
            }
            policyID = addUpdateAppCtrlPolicy(policyBean, isModify, customerID, userId);
            policyBean.setPolicyID(policyID);
            return policyBean;
        } catch (Exception e) {
            AppCtrlLogUtil.addLog(appCtrlLogger, Level.SEVERE, "{0}::{1}::Exception while Deploying PolicyID:{2} and  collectionID:{3}", new Object[]{sourceClass, sourceMethod, policyID, collectionID}, e);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While Deploying Configuration :: ", new String[]{});
        }
    }

    /**
     * Updates the existing policy of a group. Returns false after deleting the group's policies
     * when no app groups remain, and true after a successful update. Throws when the group has no
     * policy or when the bean's policy ID differs from the first one stored for the group. Name
     * and description are always reset to the defaults for the resource, so values sent in the
     * bean are not kept.
     */
    public Boolean updateAppCtrlPolicy(AppCtrlPolicyBean policyBean, Long customerID, Long userId) throws Exception {

        String sourceMethod = "updateAppCtrlPolicy";
        Boolean isModify = true;
        Long policyID = policyBean.getPolicyID();
        Long currentTime = policyBean.getModifiedTime();
        Long resourceID = policyBean.getResourceID();

        List platformTypes = new ArrayList();
        // Platform types 1 and 2 are both passed, so default app groups of either platform are
        // gathered.
        platformTypes.add(Integer.valueOf(1));
        platformTypes.add(Integer.valueOf(2));

        AppCtrlPolicyDBUtil appCtrlPolicyDBUtil = new AppCtrlPolicyDBUtil();
        AppCtrlDBUtil appCtrlDBUtil = new AppCtrlDBUtil();
        // Default app groups for the resource are fetched with type 0 and type 1 and merged into
        // the policy, so an update keeps them whenever they exist.
        List defaultWhiteListID = appCtrlDBUtil.getDefaultAppGroupID(resourceID, 0, platformTypes, customerID);
        List defaultBlackListID = appCtrlDBUtil.getDefaultAppGroupID(resourceID, 1, platformTypes, customerID);
        List<Long> appGroupIDs = policyBean.getAppGroupIds();

        // containsAll is checked against the whole default list, so if only some defaults are
        // present, addAll appends all of them: groups [5,7] with defaults [7,9] become [5,7,7,9].
        // The list object returned by getAppGroupIds is modified directly.
        if (!defaultBlackListID.isEmpty() && !appGroupIDs.containsAll(defaultBlackListID)) {
            appGroupIDs.addAll(defaultBlackListID);
        }
        if (!defaultWhiteListID.isEmpty() && !appGroupIDs.containsAll(defaultWhiteListID)) {
            appGroupIDs.addAll(defaultWhiteListID);
        }
        policyBean.setAppGroupIds(appGroupIDs);

        ISMPPolicyDataProvider provider = new SMPPolicyDataProvider();
        // IDs of policies already linked to the resource; the checks below compare only the first
        // entry with the bean's policy ID.
        List<Long> policyIDs = provider.getPolicyIDAssociatedToGroup(policyBean.getResourceID(), "AppGroup", customerID);

        // Modified time is set back to the value read at the start, which the caller supplies on
        // the bean.
        policyBean.setModifiedTime(currentTime);
        policyBean.setModifiedUserID(userId);
        policyBean.setModifiedUser((DMUserHandler.getUserNameFromUserID(userId)));
        // Type 0 is passed here whatever the resource's type, while createAppCtrlPolicyBean passes
        // the app group category.
        policyBean.setPolicyName(appCtrlPolicyDBUtil.getDefaultPolicyName(policyBean.getResourceID(), 0));
        policyBean.setDescription(appCtrlPolicyDBUtil.getDefaultPolicyDescription(policyBean.getResourceID(), 0));

        // An empty app-group list means the policy is removed: every policy ID found for the
        // resource is deleted and false is returned, skipping the ID checks below. This branch is
        // reached only when both default lists were empty as well.
        if (policyBean.getAppGroupIds().isEmpty()) {
            AppCtrlPolicyCollectionUtil appCtrlPolicyCollectionUtil = new AppCtrlPolicyCollectionUtil();
            appCtrlPolicyCollectionUtil.deleteAppCtrlPolicy(policyIDs, customerID, "AppGroup");
            return false;
        } else if (policyIDs.isEmpty()){
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "No App groups are associated for particular GroupID.", new String[]{});
        } else if (policyIDs.get(0).longValue() != policyID.longValue()) {
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Policy is not associated with given Custom Group", new String[]{});
        }

        // Only persistence failures are wrapped into the generic update error; the validation
        // exceptions above reach the caller unchanged.
        try {
            addUpdateAppCtrlPolicy(policyBean, isModify, customerID, userId);
        } catch (Exception e) {
            AppCtrlLogUtil.addLog(appCtrlLogger, Level.SEVERE, "{0}::{1}::Exception Occurred While updating policy Data :PolicyID {2} ", new Object[]{sourceClass, sourceMethod, policyID}, e);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While updating policy Data :: ", new String[]{});
        }
        return true;
    }

    /**
     * Shared persistence step for add and update. It turns the bean into a field map with
     * actionType 2, checks the app groups for the customer, writes the policy, writes settings
     * only when they differ from those stored, and then regenerates the policy JSON. Returns the
     * policy ID from the DB layer. Any exception is logged with the bean's map and rethrown as is.
     */
    public Long addUpdateAppCtrlPolicy(AppCtrlPolicyBean policyBean, Boolean isModify, Long customerID, Long userId) throws Exception {

        String sourceMethod = "addUpdateAppCtrlPolicy";
        Long policyID = -1L;
        try {
            HashMap<String, Object> policyDetails = policyBean.fetchMap();
            policyDetails.put("actionType", 2);
            AppGroupService appGroupService = new AppGroupService();
            // The return value is not used, so this call affects the flow only if it throws.
            appGroupService.isAppGrpAccessible(customerID, policyBean.getAppGroupIds());
            AppCtrlPolicyDBUtil appCtrlPolicyDBUtil = new AppCtrlPolicyDBUtil();
            policyID = appCtrlPolicyDBUtil.addUpdateAppCtrlPolicyData(policyDetails, isModify, customerID);

            PolicySettingService policySettingService = new PolicySettingService();
            // Settings are compared against those stored for the policy ID just returned, and
            // written only when isPolicySettingsModified returns true; isModify is passed through
            // to that write.
            Boolean isSettingsModified = policySettingService.isPolicySettingsModified(policyBean.getPolicySettingBean(),policyID);
            if (isSettingsModified == true) {
                policySettingService.addOrUpdatePolicySettings(policyBean.getPolicySettingBean(), policyID, isModify, customerID, userId);
            }
            AppCtrlCollnFileHandling appCtrlCollnFileHandling = new AppCtrlCollnFileHandling();
            // Runs last so the generated JSON is built after both the policy rows and any settings
            // have been written.
            appCtrlCollnFileHandling.generateAppPolicyJSON(policyID, customerID);
            return policyID;

        } catch (Exception e) {
            // fetchMap is called again to log the full bean contents before the original exception
            // is rethrown unchanged.
            appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + "Exception Occurred while generating Json with properties " + policyBean.fetchMap() + "Modify " + isModify, e);
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Validates the request map for configType, stamps mimeVersion and a deploy action, then hands
     * the map to persistConfiguration and returns its result; the map passed in is modified. A
     * "User" config type always forces the non-custom-group action: isDeployfrmCG true with
     * configType "User" yields getDeployAction(false).
     */
    public Hashtable deployConfiguration(int configType, Boolean isDeployfrmCG, Map text, Long customerId, DCUser dcUser, String mimeVersion) throws DCAPIException {

        // The int configType drives only this validation; the deploy-action choice below reads the
        // string stored under "configType" in the map.
        boolean isValidApiProps = util.checkValidApiProps(text, configType);
        if (!isValidApiProps) {
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, "dc.config.errormsg.input_missing", new String[]{});
        }
        text.put("mimeVersion", mimeVersion);
        String configTypeVal = (String) text.get("configType");
        Boolean deployfrmCG = isDeployfrmCG;
        if (configTypeVal.equalsIgnoreCase("User")) {
            deployfrmCG = false;
        }
        text.put("deployAction", util.getDeployAction(deployfrmCG));

        return deployService.persistConfiguration(customerId, text, dcUser);
    }

    /**
     * Redeploys an existing collection. It loads the collection's details through ConfigService
     * with targetType 2 and the given mimeVersion, then sets mimeVersion, configCategory and the
     * deploy action. It persists the result as a modified single configuration for the same
     * collection ID. As in deployConfiguration, a "User" config type forces the non-custom-group
     * deploy action.
     */
    public Hashtable deployModifiedConfiguration(Long customerId, DCUser dcUser, String mimeVersion, Long collectionId, Boolean isDeployfrmCG) throws DCAPIException {
        Hashtable<String, Object> hashTable = new Hashtable<>();
        hashTable.put("mimeVersion", mimeVersion);
        hashTable.put("targetType", 2);

        Map text = cfgService.getCollectionDetails(collectionId, hashTable, dcUser);

        // mimeVersion is written into the returned details map too, since
        // persistModifiedSingleConfig receives only this map and not the lookup hashtable.
        text.put("mimeVersion", mimeVersion);
        text.put("configCategory", 1);
        String configTypeVal = (String) text.get("configType");
        Boolean deployfrmCG = isDeployfrmCG;
        if (configTypeVal.equalsIgnoreCase("User")) {
            deployfrmCG = false;
        }
        text.put("deployAction", util.getDeployAction(deployfrmCG));

        return deployService.persistModifiedSingleConfig(collectionId, customerId, text, dcUser);
    }

    /**
     * Lists app groups from getAllAppGroups, passing customGroupID as given (possibly null), and
     * turns each ApplicationGroupDetails row into a bean. Returns an empty list when nothing is
     * found. Only DataAccessException is caught, logged and rethrown; other exceptions pass
     * straight through.
     */
    public List<AppGroupBean> getAppGroupList(Long customerID, Long customGroupID) throws Exception {
        String sourceMethod = "getAppGroupList";
        List<AppGroupBean> appGroupList = new ArrayList<>();
        DataObject policyDO = null;
        try{
            AppCtrlDBUtil dbUtil = new AppCtrlDBUtil();
            policyDO = dbUtil.getAllAppGroups(customerID,customGroupID);
            if(policyDO != null && !policyDO.isEmpty()){
                Iterator appGroupIterator = policyDO.getRows("ApplicationGroupDetails");
                while (appGroupIterator.hasNext()) {
                    Row appGroupRow = (Row) appGroupIterator.next();
                    AppGroupBean appGroupBean = new AppGroupBean();

                    Long appGroupID = (Long) appGroupRow.get("APP_GROUP_ID");
                    String appGroupName = (String)appGroupRow.get("GROUP_NAME");
                    Integer appGroupType = (Integer)appGroupRow.get("GROUP_TYPE");
                    Integer appGroupCategory = (Integer)appGroupRow.get("GROUP_CATEGORY");
                    Integer platformID = (Integer)appGroupRow.get("PLATFORM_ID");
                    Long lastModifiedTime = (Long) appGroupRow.get("LAST_UPDATED_TIME");
                    Long lastUpdatedBy = (Long) appGroupRow.get("LAST_MODIFIED_BY");
                    Long createdBy = (Long) appGroupRow.get("CREATED_BY");
                    // The creator's first name is found by matching CREATED_BY against AaaUser
                    // rows in the same DataObject, so this depends on getAllAppGroups returning
                    // those user rows with the groups.
                    Row userRow = policyDO.getRow("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), (Object)createdBy, 0));
                    String createdByUser = (String)userRow.get("FIRST_NAME");

                    appGroupBean.setCustomerID(customerID);
                    appGroupBean.setGroupID(appGroupID);
                    appGroupBean.setAppGroupName(appGroupName);
                    appGroupBean.setAppGroupType(appGroupType);
                    appGroupBean.setPlatformID(platformID);
                    appGroupBean.setAppGroupCategory(appGroupCategory);
                    appGroupBean.setModifiedTime(lastModifiedTime);
                    appGroupBean.setModifiedBy(lastUpdatedBy);
                    appGroupBean.setCreatedBy(createdBy);
                    appGroupBean.setCreatedByUser(createdByUser);

                    appGroupList.add(appGroupBean);
                }
            }
            return appGroupList;
        } catch (DataAccessException ex){
            appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + "Exception ", ex);
            ex.printStackTrace();
            throw ex;
        }
    }

    public List<AppGroupBean> getAppGroupList(Long customerID) throws Exception {
        // Passes a null custom group ID, leaving the scope of the lookup to getAllAppGroups.
        List<AppGroupBean> appGroupList = getAppGroupList(customerID, null);
        return appGroupList;
    }


    /**
     * Builds the policy bean for a group from stored data; when no policy is linked, it returns
     * the newly constructed bean without setting any field. Otherwise it reads the first Policy
     * and ApplicationPolicyDetails rows and collects every linked app group ID. It also attaches
     * settings stored for the first policy ID, adding message and common settings only when those
     * tables are present. Numeric setting values are read by parsing each column's string form.
     */
    public AppCtrlPolicyBean getAppPolicyDetails(Long groupId,Long customerID) throws DataAccessException, SyMException {
        List<Long> appGroupIds = new ArrayList<>();
        AppCtrlPolicyBean policyBean = new AppCtrlPolicyBean();

        ISMPPolicyDataProvider smpPolicyDataProvider = new SMPPolicyDataProvider();
        List<Long> policyIDs = smpPolicyDataProvider.getPolicyIDAssociatedToGroup(groupId, "AppGroup", customerID);
        if(!policyIDs.isEmpty()){
            AppCtrlPolicyDBUtil appCtrlPolicyDBUtil= new AppCtrlPolicyDBUtil();
            DataObject policyDO = appCtrlPolicyDBUtil.getAppPolicyDataFromDB(policyIDs,customerID);
            // Only the first row of each table is used, while app group IDs below are gathered
            // from all ApplicationPolicyToGroupRel rows.
            Row policyRow=policyDO.getFirstRow("Policy");
            Row appPolicyRow=policyDO.getFirstRow("ApplicationPolicyDetails");
            Iterator rowIterator = policyDO.getRows("ApplicationPolicyToGroupRel");

            // Group-level fields are filled even when the policy rows turn out to be missing.
            policyBean.setResourceID(groupId);
            policyBean.setName(new SMPResourceUtil().getGroupName(groupId));
            new ResourceDataProvider();
            policyBean.setCgCategory(ResourceDataProvider.getCGCategoryID(groupId, customerID));

            if(policyRow != null){
                policyBean.setPolicyID((Long) policyRow.get("POLICY_ID"));
                policyBean.setPolicyType((String) policyRow.get("POLICY_TYPE"));
                policyBean.setCreatedTime((Long) policyRow.get("CREATED_TIME"));
                policyBean.setModifiedTime((Long) policyRow.get("MODIFIED_TIME"));
                policyBean.setCreatedUserID((Long) policyRow.get("CREATED_BY"));
                policyBean.setModifiedUserID((Long) policyRow.get("MODIFIED_BY"));
                policyBean.setActionType((Integer) policyRow.get("STATUS"));
                policyBean.setPlatformID((Integer) policyRow.get("PLATFORM_ID"));
                // User names are looked up from the IDs set just above, so these lines must follow
                // those setters.
                policyBean.setCreatedUser(DMUserHandler.getUserNameFromUserID(policyBean.getCreatedUserID()));
                policyBean.setModifiedUser(DMUserHandler.getUserNameFromUserID(policyBean.getModifiedUserID()));
            }
            if(appPolicyRow != null){
                policyBean.setFlexibility((Integer) appPolicyRow.get("FLEXIBILITY"));
                policyBean.setNeedPrivilege((Boolean) appPolicyRow.get("NEED_PRIVILEGE"));
            }

            while (rowIterator.hasNext()) {
                Row groupRow = (Row) rowIterator.next();
                appGroupIds.add((Long) groupRow.get("APP_GROUP_ID"));
            }
            policyBean.setAppGroupIds(appGroupIds);

            PolicySettingsDBUtil policySettingsDBUtil = new PolicySettingsDBUtil();
            // Settings are fetched for the first policy ID only, with null as the second argument.
            DataObject policySettingDO = policySettingsDBUtil.getPolicySettingsDO(policyIDs.get(0), null, customerID);

            // When no settings are stored, the bean's policy setting is left unset.
            if (!policySettingDO.isEmpty()) {

                Row settingRow = policySettingDO.getFirstRow("AppCtrlPolicySettingsTemplate");
                PolicySettingBean policySettingBean = new PolicySettingBean();
                policySettingBean.setTemplateID(Long.parseLong(settingRow.get("TEMPLATE_ID").toString()));
                policySettingBean.setTemplateName(settingRow.get("TEMPLATE_NAME").toString());
                policySettingBean.setTemplateDescription(settingRow.get("TEMPLATE_DESCRIPTION").toString());
                policySettingBean.setCustomerID(Long.parseLong(settingRow.get("CUSTOMER_ID").toString()));
                policySettingBean.setCreatedBy(Long.parseLong(settingRow.get("CREATED_BY").toString()));
                policySettingBean.setModifiedBy(Long.parseLong(settingRow.get("MODIFIED_BY").toString()));
                policySettingBean.setCreatedTime(Long.parseLong(settingRow.get("CREATION_TIME").toString()));
                policySettingBean.setModifiedTime(Long.parseLong(settingRow.get("MODIFIED_TIME").toString()));

                if (policySettingDO.containsTable("BlockedMessageSettings")) {
                    Row msgSettingRow = policySettingDO.getFirstRow("BlockedMessageSettings");
                    MessageSettingBean msgSettingBean = new MessageSettingBean();
                    msgSettingBean.setMessageID(Long.parseLong(msgSettingRow.get("CUSTOM_MSG_ID").toString()));
                    msgSettingBean.setTemplateID(Long.parseLong(msgSettingRow.get("TEMPLATE_ID").toString()));
                    msgSettingBean.setIsEnabled(Integer.parseInt(msgSettingRow.get("IS_ENABLED").toString()));
                    msgSettingBean.setBlockMsgContent(msgSettingRow.get("BLOCKED_MESSAGE_CONTENT").toString());
                    policySettingBean.setMessageSettingBean(msgSettingBean);
                }

                if (policySettingDO.containsTable("CommonPolicySettings")) {
                    Row commonSettingsRow = policySettingDO.getFirstRow("CommonPolicySettings");
                    ACPCommonSettingsBean commonSettingsBean = new ACPCommonSettingsBean();
                    commonSettingsBean.setCommonSettingsID(Long.parseLong(commonSettingsRow.get("COM_SET_ID").toString()));
                    commonSettingsBean.setTemplateID(Long.parseLong(commonSettingsRow.get("TEMPLATE_ID").toString()));
                    commonSettingsBean.setIsAppRequestable(Integer.parseInt(commonSettingsRow.get("IS_APP_REQUESTABLE").toString()));
                    policySettingBean.setCommonSettingBean(commonSettingsBean);
                }

                policyBean.setPolicySettingBean(policySettingBean);
            }
        }
        return policyBean;
    }

    /**
     * Adds an app group to a resource's policy, creating and deploying the policy if none exists.
     * The resource is first validated against the app group's category. A collection ID of -1
     * means no policy exists: a new bean is built, stored, deployed as a core configuration of
     * type 2000 and announced as associated. Otherwise the stored policy gains the group if it is
     * missing, is updated and redeployed on its collection, and is announced as modified.
     */
    public void addUpdateDefaultPolicy(Long resourceId, Integer cgCategory, AppGroupBean resultBean, Long customerID, DCUser dcUser, Integer platform, String mimeVersion) throws Exception {
        Long userId = dcUser.getUserID();
        List<Long> appGroupIds = new ArrayList<>();
        AppCtrlPolicyBean policyBean;
        Integer appGroupCategory = resultBean.getAppGroupCategory();
        SMPDataProviderUtil smpDataProviderUtil = new SMPDataProviderUtil();
        String configType = smpDataProviderUtil.getResourceTypeName(appGroupCategory);
        validateResourceType(resourceId, appGroupCategory);

        ISMPPolicyDataProvider provider = new SMPPolicyDataProvider();
        Long collectionId = provider.getCollectionIDAssociatedToGroup(resourceId, customerID, "AppGroup");

        // For category 2, the type name is recomputed from the custom group's own type, replacing
        // the value derived from the category.
        if (appGroupCategory.equals(2)){
            configType = smpDataProviderUtil.getResourceTypeName(smpDataProviderUtil.getCustomGroupType(resourceId));
        }
        // -1L is the no-collection marker; addAppCtrlPolicy's own check treats -1 as unmapped too,
        // so the add path does not trip it.
        if (collectionId.equals(-1L)) {
            policyBean = createAppCtrlPolicyBean(resourceId, cgCategory, appGroupCategory, userId, platform);
            appGroupIds.add(resultBean.getGroupID());
            policyBean.setAppGroupIds(appGroupIds);
            // addAppCtrlPolicy returns the bean with its policy ID set, which createMapFields
            // needs for the details entry.
            policyBean = addAppCtrlPolicy(policyBean, customerID, userId);
            HashMap configFieldsMap = (HashMap) createMapFields(policyBean, configType, true);
            deployConfiguration(2000, true, configFieldsMap, customerID, dcUser, mimeVersion);
            invokeAppPolicyListener(policyBean,AppCtrlConstants.APP_POLICY_ASSOCIATE,"invokedByDAG",customerID);
        } else {
            // The reloaded bean keeps the stored groups, and the new group is added only if
            // missing: stored [5,7] plus 9 gives [5,7,9], while 7 leaves the list as it is. The
            // list is therefore not empty, so updateAppCtrlPolicy does not take its delete branch.
            policyBean = getAppPolicyDetails(resourceId, customerID);
            appGroupIds = policyBean.getAppGroupIds();
            Long defaultGroupID = resultBean.getGroupID();
            if (!appGroupIds.contains(defaultGroupID)) {
                appGroupIds.add(resultBean.getGroupID());
            }
            policyBean.setAppGroupIds(appGroupIds);
            // Set to the current time because updateAppCtrlPolicy keeps the bean's modified time,
            // and the listener event reads it.
            policyBean.setModifiedTime(SyMUtil.getCurrentTimeInMillis());
            updateAppCtrlPolicy(policyBean,customerID,userId);
            // Redeploy runs whatever updateAppCtrlPolicy returned, since its result is not
            // checked.
            deployModifiedConfiguration(customerID, dcUser, mimeVersion, collectionId, true);
            invokeAppPolicyListener(policyBean,AppCtrlConstants.APP_POLICY_MODIFY,"invokedByDAG",customerID);
        }
    }

    /**
     * Fills a new policy bean for a resource; default name and description are looked up with the
     * app group category as the type, and policy type is fixed to "AppGroup", the key used by the
     * provider lookups in this service.
     */
    private AppCtrlPolicyBean createAppCtrlPolicyBean(Long resourceId, Integer cgCategory, Integer resourceType, Long userId, Integer platformId) throws Exception {
        AppCtrlPolicyBean policyBean = new AppCtrlPolicyBean();
        AppCtrlPolicyDBUtil appCtrlPolicyDBUtil = new AppCtrlPolicyDBUtil();

        policyBean.setResourceID(resourceId);
        policyBean.setCgCategory(cgCategory);
        policyBean.setName(new SMPResourceUtil().getGroupName(resourceId));
        policyBean.setPolicyName(appCtrlPolicyDBUtil.getDefaultPolicyName(resourceId, resourceType));
        policyBean.setDescription(appCtrlPolicyDBUtil.getDefaultPolicyDescription(policyBean.getResourceID(), resourceType));
        policyBean.setCreatedUserID(userId);
        policyBean.setModifiedUserID(userId);
        policyBean.setCreatedUser(DMUserHandler.getUserNameFromUserID(userId));
        policyBean.setModifiedUser(DMUserHandler.getUserNameFromUserID(userId));
        policyBean.setPlatformID(platformId);
        policyBean.setPolicyType("AppGroup");

        return policyBean;
    }

  /**
   * Accepts the resource when its stored type fits the category: category 1 needs resource type 1
   * or 2, and category 2 needs type 101. A mismatch logs at FINEST and throws INTERNAL_ERROR; for
   * example, category 2 with resource type 1 throws. Any other category passes without a check.
   */
  private void validateResourceType(Long resourceId,Integer resourceType) throws Exception {
    String sourceMethod = "validateResourceType";
      switch (resourceType){
          case 1:
              Integer resType = com.adventnet.sym.server.resource.ResourceDataProvider.getResourceType(resourceId);
              if (resType != 1 && resType != 2) {
                  appCtrlLogger.log(Level.FINEST, sourceClass + ":" + sourceMethod + "Resource Type does not match. The resource is not a User or Computer Resource");
                  throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Resource Type Mismatch :: ", new String[]{});
              }
              break;
          case 2:
              Integer type = com.adventnet.sym.server.resource.ResourceDataProvider.getResourceType(resourceId);
              if (type != 101) {
                  appCtrlLogger.log(Level.FINEST, sourceClass + ":" + sourceMethod + "Resource Type does not match. The resource is not a CG Resource");
                  throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Resource Type Mismatch :: ", new String[]{});
              }
              break;
      }
  }

  /**
   * Builds an AppPolicyEvent from the bean's policy, resource, CG category, modifying user and
   * modified time, and hands it to AppPolicyHandler with invokingMethodType. The remarks property
   * defaults to the waiting-for-agent key and switches to the app-group-modified key for
   * "invokedByDAG"; a null invocation type adds no label. Exceptions are logged and swallowed, so
   * a failed notification does not fail the caller.
   */
  public void invokeAppPolicyListener(AppCtrlPolicyBean appCtrlBean, Integer invokingMethodType, String typeOfInvocation, Long customerID){

      String sourceMethod = "invokeAppPolicyListener";
      Properties props = new Properties();
      appCtrlLogger.log(Level.INFO, "{0}::{1}::Invoked", new Object[]{sourceClass, sourceMethod});
      try{
          props.setProperty("remarks", "smp.appctrl.policystatus.waitingforagent");
          if(typeOfInvocation !=null ){
              props.setProperty("invokationLabel",typeOfInvocation);
              if(typeOfInvocation.equals("invokedByDAG")) {
                  props.setProperty("remarks", "smp.appctrl.policystatus.appgroupmodified");
              }
          }
          AppPolicyEvent appPolicyEvent = new AppPolicyEvent(appCtrlBean.getPolicyID(),appCtrlBean.getResourceID(),appCtrlBean.getCgCategory(), appCtrlBean.getModifiedUserID(), appCtrlBean.getModifiedTime(), props, customerID);
          AppPolicyHandler appPolicyHandler = new AppPolicyHandler();
          appPolicyHandler.invokeAppPolicyListeners(appPolicyEvent, invokingMethodType);
      }
      catch (Exception e) {
          AppCtrlLogUtil.addLog(appCtrlLogger, Level.SEVERE, "{0}::{1}::Resource Type does not match. The resource is not a CG Resource", new Object[]{sourceClass, sourceMethod}, e);
      }
  }

    /**
     * Summary for one group's policy, or an empty bean when no policy is linked. It takes the
     * group name and CG category, modified time and user from the first Policy row, and
     * flexibility from the first ApplicationPolicyDetails row. The app group count is the number
     * of ApplicationGroupDetails rows from getAllAppGroups; three such rows give a count of 3.
     */
    public SummaryCardBean getDeploymentCardDetailsByCG(Long customerID, Long customGroupID) throws Exception{
        SummaryCardBean summaryCardBean = new SummaryCardBean();
        ISMPPolicyDataProvider smpPolicyDataProvider = new SMPPolicyDataProvider();
        List<Long> policyIDs = smpPolicyDataProvider.getPolicyIDAssociatedToGroup(customGroupID, "AppGroup", customerID);

        if(!policyIDs.isEmpty()) {
            AppCtrlPolicyDBUtil appCtrlPolicyDBUtil = new AppCtrlPolicyDBUtil();
            DataObject policyDO = appCtrlPolicyDBUtil.getAppPolicyDataFromDB(policyIDs, customerID);
            Row policyRow = policyDO.getFirstRow("Policy");
            Row appPolicyRow = policyDO.getFirstRow("ApplicationPolicyDetails");

            AppCtrlDBUtil appCtrlDBUtil = new AppCtrlDBUtil();
            DataObject dataObject = appCtrlDBUtil.getAllAppGroups(customerID, customGroupID);
            Integer associatedAppGroupCount = dataObject.size("ApplicationGroupDetails");

            summaryCardBean.setCustomGroupName(new SMPResourceUtil().getGroupName(customGroupID));
            summaryCardBean.setCgCategory(ResourceDataProvider.getCGCategoryID(customGroupID, customerID));

            if (policyRow != null) {
                summaryCardBean.setModifiedTime(Long.parseLong(policyRow.get("MODIFIED_TIME").toString()));
                summaryCardBean.setModifiedBy(DMUserHandler.getUserNameFromUserID(Long.parseLong(policyRow.get("MODIFIED_BY").toString())));
            }

            if (appPolicyRow != null) {
                summaryCardBean.setFlexibility(Integer.parseInt(appPolicyRow.get("FLEXIBILITY").toString()));
            }

            summaryCardBean.setAppGroupCount(associatedAppGroupCount);
        }
        return summaryCardBean;
    }

    /**
     * Holders of Common_Write pass at once; otherwise every requested ID must be in the user's
     * ApplicationControl group list. The IDs are copied first so removeAll does not change the
     * caller's list. With requested [3,4,5] and authorized [3,5], [4] is left and UNAUTHORIZED is
     * thrown. The method returns true or throws, and never returns false.
     */
    public boolean isResourceAccessible(Long loginID, List<Long> resourceId) throws DCAPIException {
        if (DMUserHandler.isUserInRole(loginID, "Common_Write")) {
            return Boolean.TRUE;
        } else {
            SMPResourceService smpResourceService = new SMPResourceService();
            List<Long> authorizedCGIds = smpResourceService.getLoginIdBasedCGList(loginID, "ApplicationControl");
            List<Long> tempResourceIds = new ArrayList<>(resourceId);
            tempResourceIds.removeAll(authorizedCGIds);
            if (!tempResourceIds.isEmpty()) {
                throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[]{});
            }

        }
        return Boolean.TRUE;
    }

    /**
     * Checks access through the first custom group linked to the policy only and returns
     * isCGAccessible's answer; a policy linked to no group is reported accessible.
     */
    public boolean isPolicyAccessibleByUser(Long loginId,Long policyId) throws DCAPIException {

        ISMPPolicyDataProvider smpPolicyDataProvider = new SMPPolicyDataProvider();
        List<Long> cgIds = smpPolicyDataProvider.getCustomGroupIDAssociatedToPolicy(policyId, "AppGroup");
        SMPResourceService smpResourceService = new SMPResourceService();
        Iterator iterator = cgIds.iterator();
        if (iterator.hasNext()){
            Long customGroupID = (Long)iterator.next();
            return smpResourceService.isCGAccessible(loginId, customGroupID, "ApplicationControl", false);
        }
        return  Boolean.TRUE;
    }

    /**
     * Throws CONFIG_INVALID_INPUT_DATA when the given category is null, negative, or differs from
     * the category stored for the group: with stored 1, given 2 fails and given 1 passes. Returns
     * normally otherwise.
     */
    public void isCgCategoryValid(Long customGroupID, Integer cgCategory, Long customerID) throws DCAPIException{
        String sourceMethod = "isCgCategoryValid";
        Integer cgCategoryInDB = ResourceDataProvider.getCGCategoryID(customGroupID, customerID);
        if(cgCategory == null || cgCategory < 0 || !cgCategory.equals(cgCategoryInDB)){
            appCtrlLogger.log(Level.WARNING,"{0} :: {1} :: Provided CG : {2} category is different {3} ",new Object[]{sourceClass, sourceMethod,customGroupID,cgCategory});
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, "Selected CG category is different", new String[]{});
        }
    }
}
