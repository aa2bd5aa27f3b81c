/*
 * Holds string constants, mostly camelCase key names but also upper-case alias and status names, a
 * few snake_case values and one integer-to-name map. Every String field is a compile-time
 * constant, so the compiler copies its value into each class that reads it; a changed value
 * reaches those classes only after they are recompiled. The only shared state is
 * GLOBAL_SETTINGS_KEY, a static HashMap filled once when the class loads. Several constants hold
 * identical strings and so name the same key.
 */
package com.me.smp.applicationcontrol.core.constants;

import java.util.HashMap;

/**
 * All members are static and are read through the class name; no constructor is declared, so Java
 * supplies a public no-argument one.
 */
public class AppCtrlJSONConstants {

    public static final String CUSTOMER_ID = "customerID";
    /**
     * CustomGroupID, ComputerId and ComputerName start with a capital letter, unlike customerID
     * above and most keys below, and ComputerId ends in a lower-case d;
     * AppCtrlWebClientConstants.CUSTOM_GROUP_ID holds customGroupID, so the two strings are not
     * equal and the exact case here must be kept.
     */
    public static final String CUSTOM_GROUP_ID = "CustomGroupID";
    public static final String CUSTOM_GROUP_NAME = "CustomGroupName";
    public static final String COMPUTER_ID = "ComputerId";
    public static final String COMPUTER_NAME = "ComputerName";
    public static final String VENDOR_COMMON_NAME = "vendorCommonName";
    public static final String VERSION = "version";
    public static final String SIGNATURE_ALGORITHM = "signatureAlgorithm";
    public static final String SIGNATURE_HASH_ALGORITHM = "signatureHashAlgorithm";
    public static final String SERIAL_NUMBER = "serialNumber";
    public static final String ISSUER_COMMON_NAME = "issuerCommonName";
    public static final String SUBJECT_COMMON_NAME = "subjectCommonName";
    public static final String COUNTER_SERIAL_NUMBER = "counterSerialNumber";
    public static final String COUNTER_ISSUER_COMMON_NAME = "counterIssuerCommonName";
    public static final String COUNTER_SUBJECT_NAME = "counterSubjectName";
    public static final String VALID_FROM             = "validFrom";       
    public static final String VALID_TO               = "validTo";
    /**
     * Each _ALIAS constant except PRODUCT_VENDOR_ID_ALIAS holds its own name with the _ALIAS
     * suffix removed, e.g. VENDOR_IS_VERIFIED_ALIAS holds VENDOR_IS_VERIFIED.
     */
    public static final String VENDOR_IS_VERIFIED_ALIAS = "VENDOR_IS_VERIFIED";
    public static final String PRODUCT_VENDOR_REPO_ALIAS = "PRODUCT_VENDOR_REPO";
    public static final String PRODUCT_VENDOR_NAME_ALIAS = "PRODUCT_VENDOR_NAME";
    /**
     * The value is PRODUCT_RULE_VENDOR_ID, which cannot be derived from the constant name the way
     * its neighbours' values can, so read the string from here.
     */
    public static final String PRODUCT_VENDOR_ID_ALIAS  = "PRODUCT_RULE_VENDOR_ID";
    public static final String PRODUCT_TEAM_ID_ALIAS = "PRODUCT_TEAM_ID";
    public static final String EXE_VENDOR_REPO_ALIAS = "EXE_VENDOR_REPO";
    public static final String EXE_VENDOR_NAME_ALIAS = "EXE_VENDOR_NAME";
    public static final String EXE_VENDOR_IS_VERIFIED_ALIAS = "EXE_VENDOR_IS_VERIFIED";
    public static final String EXE_VENDOR_ID_ALIAS = "EXE_VENDOR_ID";
    public static final String EXE_TEAM_ID_ALIAS = "EXE_TEAM_ID";
    /**
     * Each of these five status constants holds exactly its own name as its value.
     */
    public static final String FILE_HASH_VERIFICATION_STATUS = "FILE_HASH_VERIFICATION_STATUS";
    public static final String VERIFICATION_STATUS = "VERIFICATION_STATUS";
    public static final String VENDOR_VERIFICATION_STATUS = "VENDOR_VERIFICATION_STATUS";
    public static final String PRODUCT_VERIFICATION_STATUS  = "PRODUCT_VERIFICATION_STATUS";
    public static final String EXE_VERIFICATION_STATUS  = "EXE_VERIFICATION_STATUS";
    public static final String APP_GROUP_ID = "appGroupID";
    public static final String APP_GROUP_TYPE = "appGroupType";
    /**
     * Holds platformID, the same string as PLATFORM_ID below and
     * AppCtrlWebClientConstants.PLATFORM_ID, so all three name one key.
     */
    public static final String OS_PLATFORM_TYPE = "platformID";

    public static final String APP_GROUP_CATEGORY = "appGroupCategory";
    public static final String APP_GROUP_MODIFIED_USER = "appGroupModifiedUser";
    public static final String APP_GROUP_MODIFIED_TIME = "appGroupModifiedTime";
    public static final String APP_GROUP_TYPE_NAME   = "appGroupTypeName";
    public static final String APP_GROUP_NAME = "appGroupName";
    /**
     * FILE_DESCRIPTION holds this same description string, so both constants name one key.
     */
    public static final String DESCRIPTION = "description";
    public static final String RULES = "rules";
    public static final String IS_MANUAL_ELEVATION_ENABLED = "manualElevationEnabled";
    public static final String IS_ALLOW_WHITELIST_ENABLED = "privilegeWhiteAppsEnabled";
    public static final String IS_PRIVILEGE_SPECIFIC_APPS_ENABLED = "privilegeSpecificAppsEnabled";
    public static final String APP_RULE_ID = "appRuleID";
    public static final String APP_RULE_TYPE = "appRuleType";
    public static final String APP_RULE_NAME = "appRuleName";
    /**
     * The key is spelled trustedUpdaters, while the constant name reads UPDATORS; matching must
     * use the value.
     */
    public static final String TRUSTED_UPDATORS = "trustedUpdaters";
    public static final String CUSTOM_RULE = "customRule";
    public static final String RULE_DETAILS = "ruleDetails";
    public static final String DISPLAY_NAME = "displayName";
    public static final String DISPLAY_ID = "displayId";
    public static final String RESOURCE_COUNT = "resourceCount";

    public static final String VENDOR  = "vendor";
    public static final String VENDOR_ID  = "vendorID";
    public static final String VENDOR_NAME  = "vendorName";
    /**
     * FILTER_IS_VERIFIED and AppCtrlWebClientConstants.IS_VERIFIED hold this same isVerified
     * string.
     */
    public static final String IS_VERIFIED = "isVerified";

    public static final String TEAM_ID  = "teamID";
    public static final String BUNDLE_ID  = "bundleID";
    public static final String PRODUCT_DETAILS_ID  = "productDetailsID";
    public static final String PRODUCT_VENDOR_ID  = "productVendorID";
    public static final String EXECUTABLE_ID  = "executableID";
    public static final String EXE_PRODUCT_VENDOR_ID  = "exeProductVendorID";
    public static final String CERTIFICATE_ID  = "certificateID";
    public static final String FILE_META = "fileMeta";
    public static final String FILE_META_ID = "fileMetaID";
    public static final String FILE_VERSION = "fileVersion";
    public static final String PRODUCT_NAME = "productName";
    public static final String APPLICATION_NAME = "applicationName";
    public static final String PRODUCT_VERSION = "productVersion";
    public static final String FILE_DESCRIPTION = "description";
    public static final String FILE_OWNER = "fileOwner";
    public static final String FILE_MIN_VERSION = "fileMinVersion";
    public static final String FILE_MAX_VERSION = "fileMaxVersion";
    public static final String PRODUCT_MIN_VERSION = "productMinVersion";
    public static final String PRODUCT_MAX_VERSION = "productMaxVersion";
    public static final String COMPANY_NAME = "companyName";
    public static final String FILE_HASH = "fileHash";
    public static final String FILE_HASH_ID = "fileHashID";
    public static final String FILE_NAME = "fileName";
    public static final String BINARY_NAME = "binaryName";
    public static final String SHA256_HASH = "sha256Hash";
    public static final String HASH_TYPE = "hashType";
    public static final String PARENT_HASH  = "parentHash";
    public static final String FOLDER_PATH  = "folderPath";
    public static final String NEED_PRIVILEGE   = "needPrivilege";

    public static final String RESOURCE_ID  = "resourceID";
    public static final String RESOURCE_NAME  = "resourceName";

    //Event
    public static final String START_TIME  = "startTime";
    public static final String END_TIME  = "endTime";

    public static final String JOIN_COLUMN_NAME = "joinColumnName";
    /**
     * The value writes mapping with a lower-case m (repomappingColumnName), unlike the camelCase
     * of REPO_MAPPING_TABLE_NAME.
     */
    public static final String REPO_MAPPING_COLUMN_NAME = "repomappingColumnName";
    
    public static final String RULE_TABLE_NAME = "ruleTableName";
    public static final String REPO_TABLE_NAME = "repoTableName";
    public static final String REPO_MAPPING_TABLE_NAME = "repoMappingTableName";
    public static final String PRIVILEGE_TABLE_NAME = "privilegeTableName";
    public static final String MAPPING_TABLE_NAME = "mappingTableName";
    
    /**
     * Holds repoTableName, identical to REPO_TABLE_NAME, so both constants name one key.
     */
    public static final String REPO_COLUMN_NAME = "repoTableName";

    public static final String SEARCH_OPTIONS    = "searchOptions";
    //Policy settings
    public static final String CUSTOMGROUPREPONAME     ="customGroupRepoName";
    public static final String NWREPONAME              ="networkRepoName";
    public static final String POLICY_ID               ="policyID";
    public static final String POLICY_IDS               ="policyIDs";
    /**
     * collectionId ends in a lower-case d while COLLECTION_IDS and POLICY_ID use upper-case ID;
     * each key's case must be kept as written.
     */
    public static final String COLLECTION_ID           ="collectionId";
    public static final String COLLECTION_IDS           ="collectionIDs";
    public static final String FLEXIBILITY                  ="flexibility";
    public static final String APP_APPROVE_MESSAGE              ="appApproveMsg";
    public static final String APP_DENIED_MESSAGE              ="appDeniedMsg";

    // Policy templating
    public static final String APP_GROUPS_DATA  = "appGroupsData";
    public static final String POLICY_SETTINGS_DATA = "policySettingsData";
    public static final String APP_GROUPS_PATH  = "appGroupsPath";
    public static final String POLICY_SETTING_PATH  = "policySettingsPath";
    public static final String APP_GROUPS   = "appGroups";
    public static final String SETTINGS = "settings";
    
    /**
     * GROUP_FILE_NAME and GROUP_VERSION reuse the fileName and version strings of FILE_NAME and
     * VERSION, so each pair names one key.
     */
    public static final String GROUP_FILE_NAME  = "fileName";
    public static final String GROUP_VERSION    = "version";
    public static final String POLICY_META_FILE = "policyMetaFile";

    public static final String TASK_NAME    = "taskName";
    public static final String SCHEDULER_TIME   = "schedulerTime";
    public static final String POOL_NAME    = "poolName";
    public static final String PLATFORM_ID = "platformID";
    public static final String PLATFORM_TYPE = "platformType";
    /**
     * Upper-case with an underscore, unlike the camelCase keys around it.
     */
    public static final String CONFIG_TYPE  = "CONFIG_TYPE";
    public static final String SELECTED_CG_LIST = "selectedCGList";

    public static final String MESSAGE_TYPE = "messageType";
    public static final String MESSAGE_HEADING = "messageHeading";
    public static final String MESSAGE_CONTENT = "messageContent";
    public static final String INVOKATION_LABEL = "invokationLabel";
    public static final String INVOKED_BY_CG = "invokedByCG";
    public static final String INVOKED_BY_AG = "invokedByAG";
    public static final String INVOKED_BY_DAG = "invokedByDAG";
    public static final String REMARKS = "remarks";
    
    public static final String APPLIED_TIME = "appliedTime";
    /**
     * The value is snake_case policy_modified_time, and its word modified differs from the UPDATED
     * in the constant name.
     */
    public static final String POLICY_UPDATED_TIME = "policy_modified_time";
    public static final String STATUS_ID = "statusID";
    public static final String STATUS = "status";
    public static final String SUMMARYSCOPE_VALUE_TYPEID = "summaryScopeValueTypeID";
    public static final String SUMMARYSCOPE_TYPEID = "summaryScopeTypeID";
    
    //Executable search 
    public static final String SEARCH_STR = "searchStr";
    /**
     * These two values are plain startIndex and limit, without the search prefix of the constant
     * names.
     */
    public static final String SEARCH_START_INDEX = "startIndex";
    public static final String SEARCH_LIMIT = "limit";

    // Executable pre-selection.
    public static final String PRESELECTION_VENDORIDS = "vendorIDs";
    public static final String PRESELECTION_PRODUCTIDS = "productIDs";
    public static final String PRESELECTION_EXEIDS = "exeIDs";

    // Executable Filters.
    public static final String FILTER_IS_ASSOCIATED = "isAssociated";
    public static final String FILTER_IS_VERIFIED = "isVerified";
    public static final String FILTER_IS_PRIVILEGE = "isPrivilege";
    public static final String FILTER_FOR_EXE_WITHOUT_PROD = "exeWithoutProd";
    public static final String FILTER_IS_ELEVATED = "isElevated";
    public static final String FILTER_IS_ASCENDING= "isAscending";
    /**
     * IS_ELEVATED holds snake_case is_elevated while FILTER_IS_ELEVATED holds camelCase
     * isElevated, so the two name different keys.
     */
    public static final String IS_ELEVATED = "is_elevated";

    public static final String TEMPLATE_ID = "templateID";
    public static final String TEMPLATE_NAME = "templateName";
    public static final String TEMPLATE_DESCRIPTION = "templateDescription";
    public static final String CREATED_TIME = "createdTime";
    public static final String POLICY_SETTING_CREATED_TIME = "policySettingCreatedTime";
    public static final String MODIFIED_TIME = "modifiedTime";
    public static final String POLICY_SETTING_MODIFIED_TIME = "policySettingModifiedTime";
    public static final String CREATED_BY = "createdBy";
    public static final String MODIFIED_BY = "modifiedBy";
    public static final String MESSAGE_SETTINGS = "messageSettings";
    public static final String MESSAGE_ID       = "messageID";
    public static final String BLOCK_MSG_CONTENT = "blockMsgContent";
    public static final String MSG_IS_ENABLED = "isEnabled";
    public static final String COMMON_SETTINGS = "commonSettings";
    public static final String COMMON_SETTING_ID = "commonSettingID";
    public static final String IS_APP_REQUESTABLE = "isAppRequestable";
    public static final String PRIVILEGE_MANAGEMENT_ENABLED = "privilegeMgmtEnabled";
    public static final String AUTO_ELEVATE_ENABLED = "autoElevateEnabled";
    public static final String GREY_LISTED_EXECUTABLE = "greyListedExecutable";

    //Global Settings related keys
    public static final String GLOBAL_SETTINGS_DATA = "acpGlobalSettingsData";
    public static final String GLOBAL_SETTINGS_FILE_PATH = "filePath";
    public static final String CHILD_PROCESS_DATA = "childProcessData";
    /**
     * The outer braces create an anonymous HashMap subclass and the inner braces are its instance
     * initializer, which runs put once at class load. Example: GLOBAL_SETTINGS_KEY.get(6) returns
     * childProcessData, the same string as CHILD_PROCESS_DATA, and get with any other integer
     * returns null because no other entry is added. final fixes only the reference; the map's
     * contents stay mutable and are shared by every reader.
     */
    public static final HashMap<Integer, String> GLOBAL_SETTINGS_KEY = new HashMap<Integer, String>() {{
    	// Key 6 is the only entry; its string is written out rather than taken from
    	// CHILD_PROCESS_DATA, so changing one does not change the other.
    	put(6,"childProcessData");
    }};
    
    //Store App related keys
    public static final String STOREAPP_ID = "storeAppID";
    public static final String STOREAPP_NAME = "storeAppName";
    public static final String STOREAPP_PUBLISHER = "storeAppPublisher";
    public static final String STOREAPP_PACKAGE_FULL_NAME = "storeAppPackageFullName";
    public static final String STOREAPP_PACKAGE_FAMILY_NAME = "storeAppPackageFamilyName";
    /**
     * A snake_case value, unlike the camelCase store-app keys above it.
     */
    public static final String DISCOVERY_AND_REMEDIATION = "discovery_and_remediation";
   	/**
   	 * Holds the upper-case string CUSTOM_GROUP_CATEGORY, while
   	 * AppCtrlWebClientConstants.CUSTOM_GROUP_CATEGORY holds cgCategory, so the two constants name
   	 * different keys.
   	 */
   	public static final String CUSTOM_GROUP_CATEGORY = "CUSTOM_GROUP_CATEGORY";
}
