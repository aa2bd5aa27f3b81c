/*
 * Writes application-control data out as JSON and XML files for a customer: app-group and
 * policy-setting detail files, a per-policy JSON that points to those files, a per-collection
 * policy list, a customer-wide policy meta file, discovery-and-remediation files, a global
 * settings file, and per-domain collection meta-data XML. Each method reads rows through the DB
 * utility, service or data-provider classes, shapes them into a JSONObject or DataObject, and
 * writes the result through the file-access API. The per-policy and discovery writers then store
 * the written meta path in the Policy row's POLICY_META_FILE column, which the collection writer
 * later lists. The generateACMetaData overloads all funnel into one dispatcher, and only target
 * resource type 101 reaches generateACMetaCG, which builds Windows and Mac meta data for each
 * domain. Instances keep no fields; only the static logger and class name are shared.
 */
package com.me.smp.applicationcontrol.core.filehandling;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.server.config.ConfigUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.som.core.DcMetaDataObject;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.applicationcontrol.api.v1.model.DiscoveryAndRemediationBean;
import com.me.smp.applicationcontrol.api.v1.service.AppGroupService;
import com.me.smp.applicationcontrol.api.v1.service.PolicySettingService;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.util.AppCtrlAdvDBUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlPolicyDBUtil;
import com.me.smp.applicationcontrol.core.util.PolicySettingsDBUtil;
import com.me.smp.applicationcontrol.core.util.dataprovider.ACPDataProvider;
import com.me.smp.common.collections.ISMPPolicyDataProvider;
import com.me.smp.common.collections.SMPMetaDataUtil;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import com.me.smp.common.util.SMPResourceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppCtrlCollnFileHandling
{
    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
    /**
     * Fully qualified class name, used as the prefix of log messages in the catch blocks below.
     */
    private static String sourceClass = AppCtrlCollnFileHandling.class.getName();

    /**
     * Fetches the group's details through AppGroupService, serialises them and writes them to the
     * group's customer-specific JSON path. Any exception is logged and swallowed, so the caller
     * cannot tell whether the file was written.
     */
    public void generateAppGroupJSON(Long appGroupId, Long customerID) {
        String appGroupFile = SMPMetaDataUtil.getJsonPathForAppGroups(customerID, appGroupId);
        try {
            AppGroupService appGroupService = new AppGroupService();
            JSONObject jsonObject = appGroupService.getAppGroupDetails(customerID, appGroupId).fetchAsJSON();
            // The policy JSON from generateAppPolicyJSON already records each group's platformID
            // next to its file name, so the group file is written without that key.
            jsonObject.remove("platformID");
            ApiFactory.getFileAccessAPI().writeFile(appGroupFile, jsonObject.toString().getBytes());
        }
        catch (Exception e) {
            appCtrlLogger.log(Level.SEVERE, sourceClass + ": Exception while creating Appgroup Fil", e);
        }
    }

    /**
     * Builds one policy's JSON from its policy, policy-details and app-group rows plus an optional
     * settings template, writes it, and records the meta path in the Policy row. If the policy
     * rows are missing or empty, an empty JSON object is still written and the meta path is still
     * stored. Exceptions from the DB reads and the file write propagate to the caller.
     */
    public void generateAppPolicyJSON(Long policyID, Long customerID) throws Exception {
        appCtrlLogger.log(Level.INFO, "generateAppPolicyJSON method invoked");
        JSONObject jsonObj = new JSONObject();
        List<Long> policyList = new ArrayList<>();
        policyList.add(policyID);
        DataObject policyDO = new AppCtrlPolicyDBUtil().getAppPolicyDataFromDB(policyList, customerID);
        DataObject policySettingDO = new PolicySettingsDBUtil().getPolicySettingsDO(policyID, null, customerID);
        // The buffer is replaced before each file name is built, so a group name never carries
        // text from an earlier entry.
        StringBuffer buffer = new StringBuffer();
        String policyFileNameComplete = SMPMetaDataUtil.getJsonPathForAppCtrlPolicy(customerID, policyID);
        if (policyDO != null && !policyDO.isEmpty()) {
            Row policyrow = policyDO.getFirstRow("Policy");
            jsonObj.put("policyID", policyrow.get("POLICY_ID"));
            jsonObj.put("policy_modified_time", policyrow.get("MODIFIED_TIME"));
            policyrow = policyDO.getFirstRow("ApplicationPolicyDetails");
            jsonObj.put("flexibility", policyrow.get("FLEXIBILITY"));
            // These two flags are always written as 0 first so they are present in every policy
            // file. The other privilege flags are added only when set to 1 and are otherwise
            // absent.
            jsonObj.put("privilegeSpecificAppsEnabled", 0);
            jsonObj.put("privilegeWhiteAppsEnabled", 0);
            Boolean isPrivilegedPolicy = (Boolean) policyrow.get("NEED_PRIVILEGE");
            // Each group row becomes one entry in appGroups. The files are listed by name relative
            // to appGroupsPath, so a consumer joins the folder with each fileName.
            Iterator appGroupsIterator = policyDO.getRows("ApplicationGroupDetails");
            JSONArray appGroups = new JSONArray();
            JSONObject appGroupObj = new JSONObject();
            appGroupObj.put("appGroupsPath",SMPMetaDataUtil.getFolderPathForAppGroups(customerID));
            while (appGroupsIterator.hasNext()) {
                JSONObject groupObj = new JSONObject();
                buffer = new StringBuffer();
                Row appGroupRow = (Row) appGroupsIterator.next();
                Integer appGroupType = (Integer)appGroupRow.get("GROUP_TYPE");
                // Flags are raised only when NEED_PRIVILEGE is true. They are set to 1 and never
                // reset inside the loop, so the result is an OR over all groups: one matching
                // group is enough to turn a flag on.
                if(isPrivilegedPolicy!=null && isPrivilegedPolicy==Boolean.TRUE){
                    jsonObj.put("privilegeMgmtEnabled", 1);
                    if((Boolean)appGroupRow.get("MANUAL_ELEVATION")) {
                        jsonObj.put("manualElevationEnabled", 1);
                    }
                    // The group type is checked against each constant array separately, so a
                    // single group can enable both the specific and the all-white-listed privilege
                    // flags.
                    if (Arrays.asList(AppCtrlConstants.PRIVILEGE_SPECIFIC_APPGROUP_TYPES).contains(appGroupType))
                    {
                        jsonObj.put("privilegeSpecificAppsEnabled", 1);
                    }
                    if (Arrays.asList(AppCtrlConstants.PRIVILEGE_ALL_WHITE_LISTED_APPGROUP_TYPES).contains(appGroupType))
                    {
                        jsonObj.put("privilegeWhiteAppsEnabled", 1);
                    }
                    // Group types 4 and 5 turn on autoElevateEnabled. Other types leave the key
                    // unset.
                    if (appGroupType.equals(5) || appGroupType.equals(4))
                        jsonObj.put("autoElevateEnabled", 1);

                }
                // The file name is the group id plus ".json", for example APP_GROUP_ID 305 gives
                // "305.json", matching the name used for that group's own file.
                buffer.append(appGroupRow.get("APP_GROUP_ID"));
                buffer.append(".json");
                groupObj.put("fileName", buffer.toString());
                // LAST_UPDATED_TIME is passed along as the version, so a reader can tell when a
                // group file changed without opening it.
                groupObj.put("version", appGroupRow.get("LAST_UPDATED_TIME"));
                groupObj.put("platformID",appGroupRow.get("PLATFORM_ID"));
                appGroups.put(groupObj);
            }
            appGroupObj.put("appGroups", appGroups);
            jsonObj.put("appGroupsData", appGroupObj);

            // The settings reference is added only when the settings DataObject has the template
            // table and a first row. Otherwise the key policySettingsData is left out entirely.
            if(policySettingDO.containsTable("AppCtrlPolicySettingsTemplate"))
            {
                Row policySettingRow = policySettingDO.getFirstRow("AppCtrlPolicySettingsTemplate");
                if(policySettingRow!=null)
                {
                    JSONObject policySettingObj = new JSONObject();
                    policySettingObj.put("policySettingsPath", SMPMetaDataUtil.getFolderPathForPolicySettings(customerID));
                    // TEMPLATE_ID is parsed from its string form, so it works whatever numeric
                    // type the row stores. The file name follows the same "<id>.json" pattern as
                    // the groups, e.g. template 12 gives "12.json".
                    Long templateId = Long.parseLong(policySettingRow.get("TEMPLATE_ID").toString());

                    JSONObject groupObj = new JSONObject();
                    buffer = new StringBuffer();
                    buffer.append(templateId);
                    buffer.append(".json");
                    groupObj.put("fileName", buffer.toString());
                    groupObj.put("version", policySettingRow.get("MODIFIED_TIME"));
                    policySettingObj.put("settings", groupObj);

                    jsonObj.put("policySettingsData", policySettingObj);
                }
            }
        }

        // The file is written after the whole object is built, even when the policy rows were
        // empty. The meta path is then saved so generateAppPolicyCollnMeta can list it for
        // collections.
        ApiFactory.getFileAccessAPI().writeFile(policyFileNameComplete, jsonObj.toString().getBytes());
        setMetaFileForPolicy(policyID, SMPMetaDataUtil.getJsonMetaPathForAppCtrlPolicy(customerID, policyID));
    }

    /**
     * Reads collectionId and collectionDO from the properties, derives the config id from the
     * collection, takes the customer from the CollnToCustomerRel row and delegates to the
     * DataObject overload. All exceptions are logged, not rethrown.
     */
    public void generateAppPolicyCollnMeta(Properties props)
    {
        String sourceMethod = "generateAppPolicyJSON";
        Long collectionID = (Long)props.get("collectionId");
        Integer configId = CollectionUtil.getConfigIdForCollectionId(collectionID);
        DataObject collnDO = (DataObject)props.get("collectionDO");
        try
        {
            Long customerID = (Long) collnDO.getFirstValue("CollnToCustomerRel", "CUSTOMER_ID");
            DataObject policyDO = new AppCtrlPolicyDBUtil().getPolicyDeployData(collectionID);
            generateAppPolicyCollnMeta(policyDO, collectionID, customerID, configId);
        }
        catch (DataAccessException e)
        {
            appCtrlLogger.log(Level.SEVERE, sourceClass+":"+sourceMethod+"Exception : ", e);
        }
        catch (Exception e)
        {
            appCtrlLogger.log(Level.SEVERE, sourceClass+":"+sourceMethod+"Exception : ", e);
        }
    }

    /**
     * Writes the list of policies deployed in a collection. Nothing is written when the DataObject
     * is null or empty. For config id 2001 the DataObject is first written as XML to the config
     * file path, and the JSON then goes to the same path with ".xml" replaced by ".json". For
     * example ".../ac.xml" becomes ".../ac.json". For other config ids the JSON goes to the path
     * unchanged.
     */
    public void generateAppPolicyCollnMeta(DataObject policyDO, Long collectionID, Long customerID, Integer configId) throws Exception{
        JSONObject resultJSON;
        if (policyDO != null && !policyDO.isEmpty()) {
            String policyFileNameComplete = DCMetaDataUtil.getInstance().getXMLFilePathForColln(customerID, collectionID, DCMetaDataUtil.getInstance().getConfigFileName(configId));
            if(configId == 2001) {
                DCMetaDataUtil.getInstance().generateXML(policyDO, policyFileNameComplete);
                policyFileNameComplete = policyFileNameComplete.replace(".xml", ".json");
            }
            resultJSON = new JSONObject();
            JSONArray policyArray = new JSONArray();
            // Each Policy row contributes its id, the POLICY_META_FILE path stored by
            // setMetaFileForPolicy, and MODIFIED_TIME as its version.
            for (Iterator policyIterator = policyDO.getRows("Policy");
                    policyIterator.hasNext();) {
                Row policyRow = (Row)policyIterator.next();
                HashMap<String, Object> policyHashmap = new HashMap();
                policyHashmap.put("policyID", policyRow.get("POLICY_ID"));
                policyHashmap.put("policyMetaFile", policyRow.get("POLICY_META_FILE"));
                policyHashmap.put("version", policyRow.get("MODIFIED_TIME"));
                // org.json wraps the map in a JSONObject when it is put into the array, so each
                // entry serialises as an object with these three keys.
                policyArray.put(policyHashmap);
            }
            resultJSON.put("collectionId", collectionID);
            resultJSON.put("policy", policyArray);
            // The old file is deleted before the new content is written at the same path.
            ApiFactory.getFileAccessAPI().deleteFile(policyFileNameComplete);
            ApiFactory.getFileAccessAPI().writeFile(policyFileNameComplete, resultJSON.toString().getBytes());

        }
    }

    /**
     * Converts the customer's policy meta DataObject to JSON with Do2JsonConverter and writes it
     * as appctrl-policy-meta-data.json inside the directory returned by
     * checkAndCreateAppCtrlPolicyDir. Exceptions propagate.
     */
    public void generateAppPolicyMetaJSON(Long customerID) throws Exception
    {
        appCtrlLogger.log(Level.INFO, "generateAppPolicyMetaJSON method invoked");
        String tempFile = SMPMetaDataUtil.checkAndCreateAppCtrlPolicyDir(customerID) + File.separator + "appctrl-policy-meta-data.json";
        DataObject dataObject = new AppCtrlPolicyDBUtil().getPolicyMetaData("AppGroup", customerID);
        String data = Do2JsonConverter.getJsonString(dataObject);
        ApiFactoryProvider.getFileAccessAPI().writeFile(tempFile, data.getBytes());
    }

    /**
     * Derives the arguments for the nine-argument overload from the collection properties. The
     * config type "Computer", compared ignoring case, gives targetType 1 and anything else gives
     * 2. Config id 2001 gives applyType 1 and any other id gives 2. DataAccessException and
     * DCAPIException are logged without their stack trace, while SyMException still reaches the
     * caller.
     */
    public void generateACMetaData(Properties props) throws SyMException {
        String sourceMethod = "generateACMetaData";
        Boolean generateJSON = (Boolean)props.get("generateJSONFromDO");
        Long collectionID = (Long)props.get("collectionId");
        Integer configId = CollectionUtil.getConfigIdForCollectionId(collectionID);
        String configType = (String)props.get("CONFIG_TYPE");
        Integer platFormID = (Integer)props.get("platformID");
        List<Long> resourceIDs = (ArrayList)props.get("selectedCGList");
        Integer targetType = configType.compareToIgnoreCase("Computer") == 0 ? 1 : 2;
        try
        {
            Integer applyType = configId.intValue() == 2001 ? 1 : 2;
            DataObject collnDO = (DataObject)props.get("collectionDO");
            // The resource type is computed from the selected list. The nine-argument overload
            // acts only when this is 101.
            int targetResourceType = new SMPResourceUtil().getTargetResourceType(resourceIDs);
            Long customerID = (Long) collnDO.getFirstValue("CollnToCustomerRel", "CUSTOMER_ID");
            // The selected resources are grouped by domain name. Each key later gets its own
            // meta-data files in generateACMetaCG.
            HashMap<String,List<Long>> domainResourceMap = new SMPPolicyDataProvider().getDomainNameResourceMap(customerID, resourceIDs, new HashMap<>());
            int osType = new ACPDataProvider().osPlatformCollectionContains(collectionID, true, customerID);
            generateACMetaData(customerID, collectionID, osType,domainResourceMap,targetType, applyType,platFormID,configId,targetResourceType);
        }
        catch (DataAccessException e)
        {
            appCtrlLogger.log(Level.SEVERE, "Exception occurred while processing : " + sourceMethod+" :: "+ sourceClass);
        }
        catch (DCAPIException e) {
            appCtrlLogger.log(Level.SEVERE, "Exception occurred while processing : " + sourceMethod + " :: " + sourceClass + "Resources Does Not belong to a Type");
        }
    }

    /**
     * Writes the discovery-and-remediation settings for a policy and records the file's meta path
     * in the Policy row. A bean whose discovery id is -1 is rejected with an exception before
     * anything is read or written.
     */
    public void generateDiscoveryAndRemediationJSON(Long policyId, Long customerId, DiscoveryAndRemediationBean discoveryAndRemediationBean) throws Exception {
        appCtrlLogger.log(Level.INFO, "generateAppPolicyJSON method invoked");
        if(discoveryAndRemediationBean.getDiscId() == -1 )
            throw new Exception("Un handled or null discovery id");
        JSONObject jsonObj = new JSONObject();
        Criteria c = new Criteria(Column.getColumn("Policy", "POLICY_ID"), policyId, 0);
        // The Policy row is read directly by id. If none exists, the file still gets written, but
        // only with the discovery_and_remediation key and without policyID or
        // policy_modified_time.
        DataObject policyDO = DataAccess.get("Policy", c);
        String policyFileNameComplete = SMPMetaDataUtil.getJsonPathForAppCtrlDiscoveryAndRemediation(customerId, policyId);
        if (!policyDO.isEmpty()) {
            Row policyRow = policyDO.getFirstRow("Policy");
            jsonObj.put("policyID", policyRow.get("POLICY_ID"));
            jsonObj.put("policy_modified_time", policyRow.get("MODIFIED_TIME"));
        }

        jsonObj.put("discovery_and_remediation", discoveryAndRemediationBean.fetchProperties());
        ApiFactory.getFileAccessAPI().writeFile(policyFileNameComplete, jsonObj.toString().getBytes());
        // The meta path is derived from the JSON path just written, not from the policy id, so the
        // two files stay side by side.
        setMetaFileForPolicy(policyId, SMPMetaDataUtil.getJsonMetaPathForDiscoveryAndRemediation(policyFileNameComplete));

    }

    /**
     * Rebuilds meta data for an existing collection when only its id is known. The resources,
     * domain map and stored collection meta (targetType, applyType, platFormID, configID) all come
     * from the data provider.
     */
    public void generateACMetaData(Long collectionId, Long customerID, int osType) throws SyMException
    {
        String sourceMethod = "generateACMetaData";
        int targetResourceType = -1;
        HashMap metaHashMap = null;
        ISMPPolicyDataProvider smpPolicyDataProvider = new SMPPolicyDataProvider();
        List<Long> resourceIds = smpPolicyDataProvider.getResourceIDsAssociatedToCollection(collectionId);
        HashMap<String,List<Long>> domainResourceMap = smpPolicyDataProvider.getDomainNameResourceMap(customerID, resourceIds, new HashMap<>());
        try
        {
            // If the resources do not resolve to a single type, the error is logged and
            // targetResourceType stays -1. The dispatcher then generates nothing.
            targetResourceType = new SMPResourceUtil().getTargetResourceType(resourceIds);
        }
        catch (DCAPIException e) {
            appCtrlLogger.log(Level.SEVERE, "Exception occurred while processing : " + sourceMethod + " :: " + sourceClass + "Resources Does Not belong to a Type");
        }
        if (metaHashMap == null) {
            metaHashMap = smpPolicyDataProvider.getCollectionMetaData(collectionId);
        }
        // Without stored collection meta no files are generated. An osType of -1 means not known
        // yet, so it is looked up from the collection before dispatching.
        if (metaHashMap != null) {
            if (osType == -1) {
                osType = new ACPDataProvider().osPlatformCollectionContains(collectionId, true, customerID);
            }
            // The stored values are read through toString and parsed, so a map value such as the
            // string "2001" or the number 2001 both give 2001. A missing key would fail here with
            // a NullPointerException.
            generateACMetaData(customerID,collectionId, osType,domainResourceMap,Integer.parseInt(metaHashMap.get("targetType").toString()), Integer.parseInt(metaHashMap.get("applyType").toString()),Integer.parseInt(metaHashMap.get("platFormID").toString()),Integer.parseInt(metaHashMap.get("configID").toString()),targetResourceType);
        }
    }

    /**
     * Only target resource type 101 is handled. Any other value, including -1 from a failed
     * lookup, makes this call do nothing.
     */
    public void generateACMetaData(Long customerID, Long collectionID, int osType,HashMap<String,List<Long>> domainResourceMap,Integer targetType, Integer applyType,Integer platFormID,Integer configId, int targetResourceType) throws SyMException{
        switch(targetResourceType)
        {
            case 101:
                generateACMetaCG(customerID,collectionID, osType,domainResourceMap,targetType, applyType,platFormID,configId);
        }
    }

    /**
     * For each domain in the map, queries the Windows and Mac policy meta data for the collection,
     * writes each as XML in that domain's folder, registers the meta keys for the platforms in
     * use, and regenerates the domain's APPLICATION_CONTROL meta data.
     */
    public void generateACMetaCG(Long customerID,Long collectionID, int osType,HashMap<String,List<Long>> domainResourceMap,Integer targetType, Integer applyType,Integer platFormID,Integer configId)
    throws SyMException
    {
        appCtrlLogger.log(Level.INFO, "AppCtrlCollnFileHandling: generateACMetaCG invoked (generation comp-ac)");
        String winMetaDataFile = "";
        String winMetaDataFileKey = "";
        String macMetaDataFile = "";
        String macMetaDataFileKey = "";
        boolean isWindows = false;
        boolean isMac = false;
        SMPPolicyDataProvider smpPolicyDataProvider = new SMPPolicyDataProvider();
        // targetType 1 sets both the Windows and Mac computer keys. targetType 2 sets only the
        // Windows user key, so the Mac key and file name stay empty strings. Any other value
        // leaves all four empty.
        switch (targetType) {
            case 1:
                winMetaDataFileKey = "ACMComputerMetaData";
                winMetaDataFile = SMPMetaDataUtil.getInstance().getMetaDataFileNameForKey(winMetaDataFileKey);
                macMetaDataFileKey = "ACMMacComputerMetaData";
                macMetaDataFile = SMPMetaDataUtil.getInstance().getMetaDataFileNameForKey(macMetaDataFileKey);
                break;
            case 2:
                winMetaDataFileKey = "ACMUserMetaData";
                winMetaDataFile = SMPMetaDataUtil.getInstance().getMetaDataFileNameForKey(winMetaDataFileKey);
        }
        // A non-positive osType is resolved from the collection, but only when the collection id
        // is positive.
        if ((osType < 1) && (collectionID > 0L)) {
            osType = new ACPDataProvider().osPlatformCollectionContains(collectionID, true, customerID);
        }

        // osType 1 means Windows only, 2 Mac only and 4 both. Any other value leaves both false,
        // so XML files are still generated but no meta key is registered.
        if (osType == 1) {
            isWindows = true;
        } else if (osType == 2) {
            isMac = true;
        } else if (osType == 4) {
            isMac = true;
            isWindows = true;
        }

        for (String nameSpace : domainResourceMap.keySet()) {
            try
            {
                // This one base query is built per domain for both platforms.
                SelectQuery winQuery = DCMetaDataUtil.getInstance().getCollectionMetaDataBaseQuery(customerID, nameSpace, targetType, 2,
                        platFormID, null);
                // The clone is taken before any Windows joins or criteria are added, so the Mac
                // query starts from the untouched base.
                SelectQuery macQuery = (SelectQuery) winQuery.clone();

                String winConfigMetaDataXMLFile = DCMetaDataUtil.getInstance().getXMLFilePathForDomain(customerID, nameSpace, winMetaDataFile);
                winQuery = smpPolicyDataProvider.getTargetBasedCollectionMetaDataQuery(winQuery, 2000, -1L, 101, 1);
                winQuery.addJoin(new Join("Policy", "ApplicationPolicyToGroupRel", new String[]{
                        "POLICY_ID"
                }, new String[]{
                        "APP_POLICY_ID"
                }, 2));
                winQuery.addJoin(new Join("ApplicationPolicyToGroupRel", "ApplicationGroupDetails", new String[]{
                        "APP_GROUP_ID"
                }, new String[]{
                        "APP_GROUP_ID"
                }, 2));
                // The ApplicationGroupDetails join lets the query keep only policies whose groups
                // have PLATFORM_ID 1. The Mac query below repeats the same joins with PLATFORM_ID
                // 2.
                winQuery.setCriteria(winQuery.getCriteria().and(new Criteria(Column.getColumn("ApplicationGroupDetails", "PLATFORM_ID"), 1, 0)));
                DataObject winCollnMetaDO = SyMUtil.getPersistence().get(winQuery);
                winCollnMetaDO = ConfigUtil.updateCollectionModifiedTimeToSeconds(winCollnMetaDO);

                // discovery policy meta data (manual and automatic); the automatic one is merged when it carries a filter
                DataObject discoveryManualPolicyMeta =  smpPolicyDataProvider.getCollectionMetaData(customerID, nameSpace,targetType.intValue(), 1, platFormID.intValue(), 2001, Long.valueOf(-1L), 101);
                DataObject discoveryAutomaticPolicyMeta =  smpPolicyDataProvider.getCollectionMetaData(customerID, nameSpace,targetType.intValue(), 2, platFormID.intValue(), 2001, Long.valueOf(-1L), 101);
                if(discoveryAutomaticPolicyMeta.containsTable("Filter")){
                    winCollnMetaDO.merge(discoveryAutomaticPolicyMeta);
                }
                else {
                    winCollnMetaDO.merge(discoveryManualPolicyMeta);
                }

                // The Windows XML is written for every domain regardless of isWindows. The flag
                // only decides whether the meta key is registered for the domain.
                DCMetaDataUtil.getInstance().generateXML(winCollnMetaDO, winConfigMetaDataXMLFile);
                if (isWindows) {
                    DCMetaDataUtil.getInstance().addOrUpdateMetaData(winMetaDataFileKey, customerID, nameSpace);
                }

                String macConfigMetaDataXMLFile = DCMetaDataUtil.getInstance().getXMLFilePathForDomain(customerID, nameSpace, macMetaDataFile);
                macQuery = smpPolicyDataProvider.getTargetBasedCollectionMetaDataQuery(macQuery, 2000, -1L, 101, 2);
                macQuery.addJoin(new Join("Policy", "ApplicationPolicyToGroupRel", new String[]{
                        "POLICY_ID"
                }, new String[]{
                        "APP_POLICY_ID"
                }, 2));
                macQuery.addJoin(new Join("ApplicationPolicyToGroupRel", "ApplicationGroupDetails", new String[]{
                        "APP_GROUP_ID"
                }, new String[]{
                        "APP_GROUP_ID"
                }, 2));
                macQuery.setCriteria(macQuery.getCriteria().and(new Criteria(Column.getColumn("ApplicationGroupDetails", "PLATFORM_ID"), 2, 0)));
                DataObject macCollnMetaDO = SyMUtil.getPersistence().get(macQuery);
                macCollnMetaDO = ConfigUtil.updateCollectionModifiedTimeToSeconds(macCollnMetaDO);
                // The Mac XML is skipped when no Mac file name was set, as with targetType 2. The
                // query above still runs in that case.
                if (!macMetaDataFile.isEmpty()) {
                    DCMetaDataUtil.getInstance().generateXML(macCollnMetaDO, macConfigMetaDataXMLFile);
                }
                if (isMac) {
                    DCMetaDataUtil.getInstance().addOrUpdateMetaData(macMetaDataFileKey, customerID, nameSpace);
                }

                // Both keys are passed even when the Mac key is the empty string from targetType
                // 2.
                DcMetaDataObject dcMetaDataObject = new DcMetaDataObject(customerID, new HashSet(Arrays.asList(nameSpace)), Boolean.valueOf(false), Boolean.valueOf(false), new String[]{winMetaDataFileKey, macMetaDataFileKey}, "APPLICATION_CONTROL");
                DCMetaDataUtil.getInstance().generateMetaData(dcMetaDataObject);
            }
            catch (DataAccessException e)
            {
                appCtrlLogger.log(Level.SEVERE, "Exception occurred in generateACMetaCG", e);
            }
        }
    }

    /**
     * Stores the given path in the policy's POLICY_META_FILE column. A missing row is skipped, and
     * failures are logged only, so the caller's file is already written even if this update fails.
     */
    private void setMetaFileForPolicy(Long policyID, String path) {
        String sourceMethod = "setMetaFileForPolicy";
        DataObject policyDO = null;
        try {
            policyDO = SyMUtil.getPersistence().get("Policy", new Criteria(new Column("Policy", "POLICY_ID"), policyID, 0));
            if (policyDO != null && !policyDO.isEmpty()) {
                Row policyRow = policyDO.getRow("Policy");
                policyRow.set("POLICY_META_FILE", path);
                // The changed row is marked in the DataObject before the persistence update, which
                // is what makes update write the new value.
                policyDO.updateRow(policyRow);
                SyMUtil.getPersistence().update(policyDO);
            }
        }
        catch (Exception e) {
            appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + "Exception : ", e);
        }
    }

    /**
     * Same pattern as generateAppGroupJSON, but for a policy-settings template and with no keys
     * removed. Errors are logged and swallowed.
     */
    public void generatePolicySettingJSON(Long templateId, Long customerID)
    {
        String appGroupFile = SMPMetaDataUtil.getJsonPathForPolicySettings(customerID, templateId);
        try {
            PolicySettingService policySettingService = new PolicySettingService();
            JSONObject jsonObject = policySettingService.getPolicySettingsDetails(customerID, templateId).fetchAsJSON();
            ApiFactory.getFileAccessAPI().writeFile(appGroupFile, jsonObject.toString().getBytes());
        }
        catch (Exception e) {
            appCtrlLogger.log(Level.SEVERE, sourceClass + ": Exception while creating Appgroup Fil", e);
        }
    }

    /**
     * Acts only for group types listed in ADVANCE_APPGROUP. It first rewrites the global settings
     * file, then regenerates the meta data of every managed domain. Because the JSON writer
     * swallows its own errors, the meta regeneration still runs after a failed write.
     */
    public void generateAndUpdateACPGlobalSettings(Long customerID, Integer appGroupType)
    {
        String sourceMethod = "generateAndUpdateACPGlobalSettings";
        try {
            if (AppCtrlConstants.ADVANCE_APPGROUP.contains(appGroupType)){
                generateACPGlobalSettingsJson(customerID);
                regenerateDomainMetaForACPGlobalSettings(customerID);
            }
        }
        catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + "Exception while modification of App group from Listener", ex);
        }
    }

    /**
     * Single-domain variant: registers the acp-global-settings key for one domain and regenerates
     * its meta data. It passes true and false as the two flags, where the all-domains variant
     * passes true and true.
     */
    public void regenerateDomainMetaForACPGlobalSettings(Long customerID, String domainName) throws SyMException {

        DCMetaDataUtil.getInstance().addOrUpdateMetaData("acp-global-settings", customerID, domainName);
        DcMetaDataObject metaDataObject = new DcMetaDataObject(customerID, new HashSet(Arrays.asList(domainName)), Boolean.valueOf(true), Boolean.valueOf(false), new String[]{"acp-global-settings"}, "APPLICATION_CONTROL");
        DCMetaDataUtil.getInstance().generateMetaData(metaDataObject);
    }

    /**
     * All-domains variant: registers the acp-global-settings key for every managed domain in one
     * call and regenerates their meta data together.
     */
    public void regenerateDomainMetaForACPGlobalSettings(Long customerID) throws SyMException {
        Set<String> managedDomains = new SMPPolicyDataProvider().getManagedDomainNames(true);
        DCMetaDataUtil.getInstance().addOrUpdateMetaData("acp-global-settings", customerID, managedDomains);
        DcMetaDataObject metaDataObject = new DcMetaDataObject(customerID, managedDomains, Boolean.valueOf(true), Boolean.valueOf(true), new String[]{"acp-global-settings"}, "APPLICATION_CONTROL");
        DCMetaDataUtil.getInstance().generateMetaData(metaDataObject);
    }


    /**
     * Writes the customer's global settings JSON as acp-global-settings.json in the directory
     * returned by checkAndCreateAppCtrlGlobalSettingsDir. Errors are logged and not passed on.
     */
    private void generateACPGlobalSettingsJson(Long customerId){
        try {
            JSONObject jsonObject = new AppCtrlAdvDBUtil().getGlobalSettingsJSON(customerId);
            String globalSettingJsonFile = SMPMetaDataUtil.checkAndCreateAppCtrlGlobalSettingsDir(customerId)+File.separator+"acp-global-settings.json";
            ApiFactoryProvider.getFileAccessAPI().writeFile(globalSettingJsonFile,jsonObject.toString().getBytes());
        }catch (Exception ex){
            appCtrlLogger.log(Level.SEVERE,"Exception occurred while writing ACP Global settings File",ex);
        }
    }


}
