/*
 * Holds the application-control module's shared numeric codes, string keys and lookup arrays as
 * static fields, and runs no logic beyond class initialisation. Several arrays and the
 * ADVANCE_APPGROUP set are built from int fields declared further down. That works because static
 * final int fields with literal initialisers are compile-time constants and get inlined. The boxed
 * Integer and Long fields, by contrast, are assigned in declaration order. Codes from different
 * groups reuse the same numbers, so a value has meaning only together with the field or array it
 * is checked against.
 */
package com.me.smp.applicationcontrol.core.constants;

import java.util.HashSet;

public class AppCtrlConstants {
    /**
     * WINDOWS_MAC is its own code, 4, and not the bitwise union of WINDOWS and MAC (1 | 2 would be
     * 3), so combined support has to be tested against 4 directly.
     */
    public static final int WINDOWS = 1;
    public static final int MAC = 2;
    public static final int WINDOWS_MAC = 4;
    /**
     * The singular array holds only WINDOWS, {1}, and the plural one below holds {1, 2}. Neither
     * contains WINDOWS_MAC (4), so a membership check against either rejects it.
     */
    public static final Integer[] APPCTRL_SUPPORTED_PLATFORM = {WINDOWS};
    public static final Integer[] APPCTRL_SUPPORTED_PLATFORMS = {WINDOWS, MAC};
    /**
     * Resolves to {3, 2, 4} even though the referenced fields appear later, because they are
     * compile-time int constants. PRIVILEGE_ALL_WHITE_LISTED_APPLICATION_AUTO_ELEVATED (5) is not
     * included.
     */
    public static final Integer[] PRIVILEGE_TYPES = {AppCtrlConstants.PRIVILEGE_ALL_WHITE_LISTED_APPLICATION,
            AppCtrlConstants.PRIVILEGE_SPECIFIC_APPLICATION,
            AppCtrlConstants.PRIVILEGE_SPECIFIC_APPLICATION_AUTO_ELEVATED};
    public static final int APPCTRL_APPLY_TYPE = 2;

    /**
     * Each child-restricted kind is its base kind plus 3. For example, VERIFIED 1 pairs with
     * CHILD_RESTRICTED_VERIFIED 4, and FOLDERPATH 3 pairs with CHILD_RESTRICTED_FOLDERPATH 6.
     */
    public static final int VERIFIED_APP_REPO_ID_TYPE = 1;
    public static final int UNVERIFIED_APP_REPO_ID_TYPE = 2;
    public static final int FOLDERPATH_APP_REPO_DATA_TYPE = 3;
    public static final int CHILD_RESTRICTED_VERIFIED_APP_REPO_ID_TYPE = 4;
    public static final int CHILD_RESTRICTED_UNVERIFIED_APP_REPO_ID_TYPE = 5;
    public static final int CHILD_RESTRICTED_FOLDERPATH_REPO_DATA_TYPE = 6;

    /**
     * Holds {1, 4}: verified entries with or without the child restriction. Unverified and
     * folder-path kinds are left out.
     */
    public static final Integer[] VERIFIED_APP_ARRAY_TYPES = {VERIFIED_APP_REPO_ID_TYPE,
            CHILD_RESTRICTED_VERIFIED_APP_REPO_ID_TYPE};
    /**
     * Holds {4, 5, 6}, which is every repository kind above 3, so the child restriction can be
     * tested by membership here.
     */
    public static final Integer[] CHILD_RESTRICTED_APP_ARRAY_TYPES = {CHILD_RESTRICTED_VERIFIED_APP_REPO_ID_TYPE,
            CHILD_RESTRICTED_UNVERIFIED_APP_REPO_ID_TYPE,
            CHILD_RESTRICTED_FOLDERPATH_REPO_DATA_TYPE};

    /**
     * These are int flags, not booleans. ENABLE and DISABLE below have the same values 1 and 0,
     * but as boxed Integer objects.
     */
    public static final int FALSE = 0;
    public static final int TRUE = 1;
    public static final int CUSTOM_GROUP = 0;
    public static final int ENDPOINT = 1;
    public static final Integer[] PRIMARY_APPGROUPS = {CUSTOM_GROUP, ENDPOINT};

    /**
     * Holds CUSTOM_GROUP and a literal 2, i.e. {0, 2}. ENDPOINT (1) is not a member here even
     * though PRIMARY_APPGROUPS contains it.
     */
    public static final Integer[] APPGROUP_CATEGORIES = {CUSTOM_GROUP, 2};
    /**
     * Expands to {0, 1, 3, 5, 2, 4, 6}: all seven group-type codes declared below, but not in
     * numeric order. Use it for membership, not for position.
     */
    public static final Integer[] APPGROUP_TYPES = {AppCtrlConstants.WHITELIST_GROUP, AppCtrlConstants.BLACKLIST_GROUP, AppCtrlConstants.PRIVILEGE_ALL_WHITE_LISTED_APPLICATION, AppCtrlConstants.PRIVILEGE_ALL_WHITE_LISTED_APPLICATION_AUTO_ELEVATED, AppCtrlConstants.PRIVILEGE_SPECIFIC_APPLICATION, AppCtrlConstants.PRIVILEGE_SPECIFIC_APPLICATION_AUTO_ELEVATED, AppCtrlConstants.CHILD_PROCESS_GROUP};
    public static final Integer[] DEFAULT_APPGROUP_TYPES = {AppCtrlConstants.WHITELIST_GROUP, AppCtrlConstants.BLACKLIST_GROUP};
    /**
     * The anonymous subclass adds CHILD_PROCESS_GROUP during class initialisation. Because that
     * field is a compile-time constant, the value added is 6 even though it is declared later. The
     * contains() accepts any object, so an Integer 6 matches but a Long 6 does not.
     */
    public static final HashSet<Integer> ADVANCE_APPGROUP = new HashSet<Integer>() {{
        // The set is filled once when the class loads. The final modifier fixes only the field
        // reference, so every reader shares the same set contents.
        add(CHILD_PROCESS_GROUP);
    }};
    /**
     * The group-type arrays above and ADVANCE_APPGROUP take these values at compile time. Other
     * classes that read these fields inline them too, so changing a value here takes effect in
     * those classes only after they are recompiled.
     */
    public static final int WHITELIST_GROUP = 0;
    public static final int BLACKLIST_GROUP = 1;
    /**
     * Privilege codes are not grouped by number. Specific-application uses 2 and 4,
     * all-whitelisted uses 3 and 5, and each auto-elevated variant sits two above its base.
     */
    public static final int PRIVILEGE_SPECIFIC_APPLICATION = 2;
    public static final int PRIVILEGE_ALL_WHITE_LISTED_APPLICATION = 3;
    public static final int PRIVILEGE_SPECIFIC_APPLICATION_AUTO_ELEVATED = 4;
    public static final int PRIVILEGE_ALL_WHITE_LISTED_APPLICATION_AUTO_ELEVATED = 5;
    public static final int CHILD_PROCESS_GROUP = 6;

    public static final String BLACKLIST = "BLACKLIST";
    public static final String WHITELIST = "WHITELIST";

    /**
     * TA_GROUP (3) is also the value behind DEFAULT_BLACKLIST_GROUP below.
     */
    public static final int USER_DEFINED_GROUP = 0;
    public static final int DEFAULT_RESOURCE_GROUP = 1;
    public static final int DEFAULT_CG_GROUP = 2;
    public static final int TA_GROUP = 3;

    /**
     * These boxed Integer fields are assigned in order during class initialisation, giving 3, 5, 4
     * and 6, so each list's Mac default is 2 above its Windows default. Compare them with equals
     * rather than ==.
     */
    public static final Integer DEFAULT_BLACKLIST_GROUP = TA_GROUP;
    public static final Integer DEFAULT_MAC_BLACKLIST_GROUP = 5;
    public static final Integer DEFAULT_WHITELIST_GROUP = 4;
    public static final Integer DEFAULT_MAC_WHITELIST_GROUP = 6;

    /**
     * These names pair by wording with the four default list ids just above.
     */
    public static final String DEFAULT_BLACKLIST = "DEFAULT_BLACKLIST";
    public static final String DEFAULT_MAC_BLACKLIST = "DEFAULT_MAC_BLACKLIST";
    public static final String DEFAULT_WHITELIST = "DEFAULT_WHITELIST";
    public static final String DEFAULT_MAC_WHITELIST = "DEFAULT_MAC_WHITELIST";
    public static final String DEFAULT_PRIVILEGE_GROUP = "Default_Privilege_Group";
    public static final String DEFAULT_CHILD_PROCESS_GROUP = "Default_Child_Process_Group";

    /**
     * Flexibility levels are not contiguous (0, 1, then 10), so code must compare against these
     * fields and not assume the next level is one higher.
     */
    public static final Integer LOW_FLEXIBILITY = 0;
    public static final Integer MEDIUM_FLEXIBILITY = 1;
    public static final Integer HIGH_FLEXIBILITY = 10;

    public static final String APP_RULE_ID = "APP_RULE_ID";
    public static final String VENDOR_BY_PRODUCT_RULE = "Vendor by product Rule";
    public static final String VENDOR_BY_EXE_RULE = "Vendor by exe Rule";
    public static final String VENDOR_BY_STOREAPP_RULE = "Vendor by storeapp Rule";
    /**
     * -1 marks an unknown rule type. Values 6 and 7 do not appear: the codes jump from
     * FOLDER_PATH_RULE 5 to CUSTOM_RULE 8.
     */
    public static final int UNKNOWN_APP_RULE_TYPE = -1;
    public static final int VENDOR_RULE = 1;
    public static final int PRODUCT_DETAILS_RULE = 2;
    public static final int KNOWN_EXECUTABLE_RULE = 3;
    public static final int FILE_HASH_RULE = 4;
    public static final int FOLDER_PATH_RULE = 5;
    public static final int CUSTOM_RULE = 8;
    public static final int STOREAPP_RULE = 9;
    /**
     * The HASH_EXE_PROD_VENDOR family runs from 10 to 14: a base code followed by one variant each
     * for vendor, product, exe and hash.
     */
    public static final int HASH_EXE_PROD_VENDOR_RULE = 10;
    public static final int HASH_EXE_PROD_VENDOR_FOR_VENDOR_RULE = 11;
    public static final int HASH_EXE_PROD_VENDOR_FOR_PRODUCT_RULE = 12;
    public static final int HASH_EXE_PROD_VENDOR_FOR_EXE_RULE = 13;
    public static final int HASH_EXE_PROD_VENDOR_FOR_HASH_RULE = 14;

    /**
     * Shares the value 1 with VENDOR_RULE but belongs to a separate numbering, so a match between
     * the two numbers means nothing.
     */
    public static final int INTERNAL_RULE = 1;

    public static final int HASH_TYPE_SHA_256 = 1;
    public static final int HASH_TYPE_CD_HASH = 2;

    public static final String APP_MASTER_REPO_UPDATOR = "AppMasterRepoUpdator";
    public static final String ACP_DATA_MIGRATION = "AcpDataMigration";
    public static final String APP_FILES_UPDATOR = "AppCtrlFilesUpdator";
    public static final String EVENTFEED_CLEANUP_TASK = "EventFeedCleanupTask";
    public static final String GREYLIST_TREND_UPDATOR = "AppCtrlGreyListTrendUpdateTask";
    public static final String SUMMARY_COMPUTING_TASK = "AppCtrlSummaryComputationTask";
    public static final String REPORT_USAGE_TASK = "AppCtrlMeTrackTask";
    public static final String GREYLIST_ACTION_TASK = "GreylistActionTask";
    /**
     * Contains only EVENTFEED_CLEANUP_TASK; none of the other task names above are in this array.
     */
    public static final String[] SCHEDULE_TASKS = new String[]{EVENTFEED_CLEANUP_TASK};
    public static final String RESORCEPOLICYUPDATE = "ResourcePolicyUpdate";


    /**
     * A three-state mark: -1 until a decision is recorded, then 0 or 1.
     */
    public static final Integer YET_TO_MARK_TRUSTED_UPDATOR = -1;
    public static final Integer NOT_A_TRUSTED_UPDATOR = 0;
    public static final Integer TRUSTED_UPDATOR = 1;
    public static final String APPCTRL_APPLY_POLICY_TASK = "AppCtrlApplyPolicyTask";

    /**
     * The outcome codes 0 to 5 are Long, and Long.equals returns false for an Integer of the same
     * number. Convert to long or box as Long before comparing.
     */
    public static final Long APPLICATION_BLACKLIST_BLOCKED = 0L;
    public static final Long APPLICATION_WHITELIST_ALLOWED = 1L;
    public static final Long APPLICATION_GRAYLIST_BLOCKED = 2L;
    public static final Long APPLICATION_GRAYLIST_ALLOWED = 3L;
    public static final Long APPLICATION_PRIVILEGE_ESCALATED = 4L;
    public static final Long APPLICATION_PRIVILEGE_BLOCKED = 5L;

    public static final String APPCTRL_READ = "AppCtrl_Read";
    public static final String APPCTRL_WRITE = "AppCtrl_Write";
    public static final String APPCTRL_ADMIN = "AppCtrl_Admin";

    /**
     * Holds the same text as APPCTRL_MODULE further down.
     */
    public static final String APPCTRL_MODULE_NAME = "Application Control";
    public static final String APPCTRL_DMAPP_NAME = "APPCTRL";

    /**
     * The four scan statuses are consecutive, 226 to 229, so a range from APPCTRL_SCAN_FAIL to
     * APPCTRL_SCAN_NOT_DONE covers exactly these.
     */
    public static final int APPCTRL_SCAN_FAIL = 226;
    public static final int APPCTRL_SCAN_INPROGRESS = 227;
    public static final int APPCTRL_SCAN_SUCCESS = 228;
    public static final int APPCTRL_SCAN_NOT_DONE = 229;

    /**
     * Retention defaults in days (90 for events, 180 for exe and hash logs) sit beside the setting
     * keys with matching names.
     */
    public static final Integer DEFAULT_EVENTLOG_DAYS = 90;
    public static final Integer DEFAULT_EXELOG_DAYS = 180;
    public static final Integer DEFAULT_HASHLOG_DAYS = 180;
    public static final String EVENT_LOG_CLEANUP_DAYS = "EVENT_LOG_CLEANUP_DAYS";
    public static final String EXE_LOG_CLEANUP_DAYS = "EXE_LOG_CLEANUP_DAYS";
    public static final String HASH_LOG_CLEANUP_DAYS = "HASH_LOG_CLEANUP_DAYS";
    public static final String RESOURCE_ID = "resourceID";
    public static final String CUSTOMER_ID = "customerID";
    public static final String SOFTWARE_ID = "softwareID";

    /**
     * WITHOUT_VENDOR (-1) means no vendor at all, which is distinct from an uncertified vendor at
     * 0.
     */
    public static final Integer UNCERTIFIED_VENDOR = 0;
    public static final Integer CERTIFIED_VENDOR = 1;
    public static final Integer WITHOUT_VENDOR = -1;

    public static final String FROM_DATE = "from_date";
    public static final String TO_DATE = "to_date";

    public static final Integer DENIED_MSG_TYPE = 0;
    public static final Integer APPROVE_MSG_TYPE = 1;

    /**
     * TA_APP_GROUP_DELETED (3) is a separate kind from the plain deletion (2).
     */
    public static final Integer APP_GROUP_ADDED = 0;
    public static final Integer APP_GROUP_MODIFIED = 1;
    public static final Integer APP_GROUP_DELETED = 2;
    public static final Integer TA_APP_GROUP_DELETED = 3;

    public static final Integer APP_POLICY_ASSOCIATE = 0;
    public static final Integer APP_POLICY_MODIFY = 1;
    public static final Integer APP_POLICY_DEASSOCIATE = 2;

    public static final Integer GREYLIST_STATUS = 0;

    public static final String APP_CTRL_ADDON_NAME = "ApplicationControl";

    /**
     * Boxed counterparts of the int TRUE and FALSE, with the same values 1 and 0.
     */
    public static final Integer ENABLE = 1;
    public static final Integer DISABLE = 0;
    public static final String CHECKSUM_VAL = "checksum_value";
    public static final String COMPONENT_VERSION = "component_version";

    public static final String AGENT_FOLDER = "agent";
    public static final String APPCTRL_AGENT_COMPONENT = "acp_component.zip";
    public static final String APPCTRL_MAC_AGENT_COMPONENT = "acp_mac_component.zip";
    public static final String ACP_COMPONENT_CONF_KEY = "acpcomponentversion";

    public static final String APPCTRL_MODULE = "Application Control";
    public static final String SOM_MODULE = "SOM";
    public static final String SETTING_MODULE = "Settings";
    public static final String TOOLS_MODULE = "Tools";
    public static final String REPORTS_MODULE = "Reports";
    public static final String INTEGRATION_MODULE = "Integration";

    public static final Integer ALL_PRODUCTS = 0;
    public static final Integer VERIFIED_PRODUCTS = 1;
    public static final Integer UNVERIFIED_PRODUCTS = 2;

    public static final String ASSOCIATED = "associated";
    public static final String UN_ASSOCIATED = "unAssociated";

    /**
     * Indexing here starts at 1, not 0, with 1000 as the end value.
     */
    public static final Integer START_INDEX = 1;
    public static final Integer END_INDEX = 1000;

    /**
     * This Integer 4 is numerically equal to the Long APPLICATION_PRIVILEGE_ESCALATED (4L), but
     * the two boxed objects are not equal under equals.
     */
    public static final Integer APPLICATION_IS_ELEVATED = 4;
    public static final Integer SELF_ELEVATED = 1;
    public static final String COMPUTER = "Computer";

    public static final int DEPLOY = 1;
    public static final int DEPLOY_IMMEDIATELY = 2;
    public static final int DRAFT = 3;
    public static final int AGENT_DRAFT = 4;

    /**
     * Save actions reuse numbers from the deploy codes above: 2 is both DEPLOY_IMMEDIATELY and
     * PUBLISH. DECLINE is 5, and 3 and 4 are skipped. A bare number therefore identifies an action
     * only together with the set it belongs to.
     */
    public static final int PUBLISH = 2;
    public static final int SAVE_DRAFT = 0;
    public static final int SAVE = 1;
    public static final int DECLINE = 5;

    public static final String POLICY_AGENT_REQUEST = "Agent Request";
    public static final String POLICY_DECLINE = "Declined";

    public static final String TA_POLICY = "ACPTemporaryAccess";
    public static final String TA_YTS_STATUS = "Yet To Deploy";
    public static final int TA_ENCRIPTION_TYPE = 8;

    /**
     * Duration codes 1 and 2 each have a matching label, Fixed and Window, in the next two fields.
     */
    public static final int TA_DURATION_FIXED = 1;
    public static final int TA_DURATION_WINDOW = 2;
    public static final String TA_DURATION_FIXED_DATA = "Fixed";
    public static final String TA_DURATION_WINDOW_DATA = "Window";

    public static final String DOMAIN = "Domain";
    public static final String USER = "User";

    public static final String TA_STATUS_ONLINE = "DeployedToAgent";
    public static final String TA_STATUS_OFFLINE = "AgentNotAvailable";

    public static final int TA_ALLOWAPPS = 0;
    public static final int TA_ELEVATEAPPS = 1;

    /**
     * These are Long like the outcome codes above: 0 is disabled, 1 covers all apps and 2 covers
     * specific apps.
     */
    public static final Long TA_DISABLED = 0L;
    public static final Long TA_ALL_APPS = 1L;
    public static final Long TA_SPECIFIC_APPS = 2L;

    public static final Integer REPOSITORY_SUMMARY = 0;
    public static final Integer GREYLIST_SUMMARY = 1;

    public static final String LAST_REPO_SUMMARY_TIME = "last_repo_summary";
    public static final String LAST_GREY_SUMMARY_TIME = "last_greylist_summary";
    public static final String LONGEST_REPO_SUMMARY_TIME = "long_repo_summary";
    public static final String LONGEST_GREYLIST_SUMMARY_TIME = "long_greylist_summary";

    public static final String ACP_GLOBAL_SETTINGS_FILE = "acp-global-settings.json";

    public static final String DISCOVERY_REMEDIATION_CG = "Discovery And Remediation CG";
    public static final String DISCOVERY_AND_REMEDIATION = "DiscoveryAndRemediation";
    public static final int DISC_AND_REME_IN_PROGRESS = 1;
    public static final int DISC_AND_REME_COMPLETED = 2;
    public static final String MULTI_DOMAIN = "MULTIDOMAIN";

    /**
     * Generic job states 0 to 3. DISC_AND_REME_IN_PROGRESS and DISC_AND_REME_COMPLETED above use
     * the same values, 1 and 2.
     */
    public static final int DEFAULT = 0;
    public static final int IN_PROGRESS = 1;
    public static final int COMPLETED = 2;
    public static final int FAILED = 3;

    public static final int AUTOMATIC_POLICY = 1;
    public static final int MANUAL_POLICY = 2;

    public static final String REMAINING_LOCAL_ADMINS = "remainingLocalAdmins";
    public static final String REMOVED_LOCAL_ADMINS = "removedLocalAdmins";
    public static final String IS_APPCTRL_HASH_ENABLED = "is_appctrl_hash_enabled";

    public static final String NOT_FOUND = "Not Found";
    public static final String UNKNOWN = "unknown-acp";
    public static final String MAC_VENDOR_ID = "MAC_VENDOR_ID";
    public static final String MAC_PRODUCT_ID = "MAC_PRODUCT_ID";
    public static final String MAC_PRODUCT_VENDOR_ID = "MAC_PRODUCT_VENDOR_ID";
    public static final String MAC_EXECUTABLE_ID = "MAC_EXECUTABLE_ID";
    public static final String MAC_EXE_PRODUCT_VENDOR_ID = "MAC_EXE_PRODUCT_VENDOR_ID";
    public static final String MAC_FILE_HASH_ID = "MAC_FILE_HASH_ID";

    public static final String APPCTRL_TASK = "AppCtrlTask";
    public static final String CG_WITH_REQUEST_APP = "request";
    /**
     * Holds a single element, 0.
     */
    public static final Integer[] APPCTRL_REQUEST_TYPES = {0};

    public static final int ACP_PERMANENT_ACCESS = 0;

    /**
     * Ordered by remaining time: expired 0, expiring today 1, active 2.
     */
    public static final Integer TA_EXPIRED = 0;
    public static final Integer TA_EXPIRING_TODAY = 1;
    public static final Integer TA_ACTIVE = 2;

    public static final int ACP_SCAN_DATA_DAYS_LIMIT = 1;
    public static final int ACP_EVENT_DATA_DAYS_LIMIT = 30;


    public static final int APP_CTRL_CONFIG = 2000;


    /**
     * These operation codes start at 1, unlike the 0-based APP_GROUP_ADDED family above.
     */
    public static final int APP_GROUP_CREATION = 1;
    public static final int APP_GROUP_MODIFICATION = 2;
    public static final int APP_GROUP_DELETION = 3;
    public static final int APP_GROUP_RETRIEVE = 4;


    //valid rule types to enable verification status to be applied
    public static final Integer[] VERIFICATION_STATUS_APPLICABLE_RULE_TYPES = {VENDOR_RULE,
            PRODUCT_DETAILS_RULE,
            KNOWN_EXECUTABLE_RULE};

    //valid rule types for child process group
    public static final Integer[] CHILD_PROCESS_APPRGOUP_RULE_TYPES = {PRODUCT_DETAILS_RULE,
            KNOWN_EXECUTABLE_RULE};

    //valid rule types for privilege group
    public static final Integer[] PRIVILEGE_APPGROUP_RULE_TYPES = {VENDOR_RULE,
            PRODUCT_DETAILS_RULE,
            KNOWN_EXECUTABLE_RULE,
            FILE_HASH_RULE,
            FOLDER_PATH_RULE};

    //valid rule types for White and Black List App Group
    public static final Integer[] DEFAULT_APPGROUP_RULE_TYPES = {PRODUCT_DETAILS_RULE,
            FILE_HASH_RULE,
            KNOWN_EXECUTABLE_RULE,
            STOREAPP_RULE};

    /**
     * Holds {3, 5}. Together with PRIVILEGE_SPECIFIC_APPGROUP_TYPES {2, 4}, it splits the four
     * privilege group types into two disjoint pairs.
     */
    public static final Integer[] PRIVILEGE_ALL_WHITE_LISTED_APPGROUP_TYPES = {PRIVILEGE_ALL_WHITE_LISTED_APPLICATION,
            PRIVILEGE_ALL_WHITE_LISTED_APPLICATION_AUTO_ELEVATED};

    //valid rule type for privilege all whitelist application group
    public static final Integer[] PRIVILEGE_ALL_WHITE_LISTED_APPGROUP_RULE_TYPES = {PRODUCT_DETAILS_RULE,
            KNOWN_EXECUTABLE_RULE};


    //group types of privilege specific application groups
    public static final Integer[] PRIVILEGE_SPECIFIC_APPGROUP_TYPES = {PRIVILEGE_SPECIFIC_APPLICATION,
            PRIVILEGE_SPECIFIC_APPLICATION_AUTO_ELEVATED};

    /**
     * Each array is laid out by platform code. Index 0 is null, index WINDOWS (1) gives the plain
     * key, and index MAC (2) gives the MAC_ key; for example, UNKNOWN_VENDOR_ID[MAC] is
     * "MAC_VENDOR_ID". Indexing with WINDOWS_MAC (4) throws ArrayIndexOutOfBoundsException.
     */
    public static final String[] UNKNOWN_PRODUCT_VENDOR_ID = {null, "PRODUCT_VENDOR_ID", MAC_PRODUCT_VENDOR_ID};
    public static final String[] UNKNOWN_VENDOR_ID = {null, "VENDOR_ID", MAC_VENDOR_ID};
    public static final String[] UNKNOWN_PRODUCT_ID = {null, "PRODUCT_ID", MAC_PRODUCT_ID};
    public static final String[] UNKNOWN_FILE_HASH_ID = {null, "FILE_HASH_ID", MAC_FILE_HASH_ID};
    public static final String[] UNKNOWN_EXECUTABLE_ID = {null, "EXECUTABLE_ID", MAC_EXECUTABLE_ID};
    public static final String[] UNKNOWN_EXE_PRODUCT_VENDOR_ID = {null, "EXE_PRODUCT_VENDOR_ID", MAC_EXE_PRODUCT_VENDOR_ID};

    public static final String CUSTOM_DELIMITER = "####";

    public static String IS_UNKNOWN_POPULATED = "isUnknownPopulated";
    public static String IS_UNKNOWN_MAC_POPULATED = "isUnknownMacPopulated";

    /**
     * Codes 12 and 13 reuse the numbers of HASH_EXE_PROD_VENDOR_FOR_PRODUCT_RULE and
     * HASH_EXE_PROD_VENDOR_FOR_EXE_RULE, so these advanced codes form a separate numbering from
     * the rule types above.
     */
    public static final int PRODUCT_BY_VENDOR = 12;
    public static final int EXE_BY_VENDOR = 13;
    public static final int STOREAPP_BY_PUBLISHER = 19;
    public static final Integer[] ACP_ADV_RULE_TYPES = {PRODUCT_BY_VENDOR,
            EXE_BY_VENDOR,
            STOREAPP_BY_PUBLISHER};
    /**
     * Relation depth grows by one level at a time: product with vendor is 0, adding the executable
     * gives 1, adding the hash gives 2.
     */
    public static final int PROD_VENDOR_REL = 0;
    public static final int EXE_PROD_VENDOR_REL = 1;
    public static final int HASH_EXE_PROD_VENDOR_REL = 2;

    public static final String ACP_AGENT_FULL_POST_KEY = "AppCtrlAgentFullPost";
    /**
     * This is a primitive int[] holding the literals 1 to 4, the same values as VENDOR_RULE
     * through FILE_HASH_RULE. Unlike the Integer arrays, Arrays.asList on it yields a one-element
     * List<int[]>, so a membership test needs a loop or IntStream.
     */
    public static final int[] ACP_REQ_EXE_RULE_TYPES = {1,
            2,
            3,
            4};

    public static final String ACP_MIGRATION_COMPLETED = "isAppCtrlMigrationCompleted";
    public static final int ACP_MIGRATION_TASK_ID = 1;
    /**
     * Same numbers as WINDOWS and MAC at the top of the class, which also match the index layout
     * of the UNKNOWN_ arrays.
     */
    public static final int WINDOWS_PF_ID = 1;
    public static final int MAC_PF_ID = 2;
    public static final String WINDOWS_NAME = "dc.common.WINDOWS";
    public static final String MAC_NAME = "dc.common.MAC";
    public static final String ACP_MAC_PROMO = "ACP_MAC_PROMO";

    public static final String ACP_JIT_DASHBOARD = "Just in Time access policies expiring today";
    public static final String ACP_APPREQ_DASHBOARD = "Custom Groups with App Requests";

    public static final String REGENERATE_POLICY_FILES = "regenerateAppCrlPolicyFiles";
    public static final String AUTOMATIC_DISCOVERY_AND_REMEDIATION_ENABLED_CACHE = "automaticDREnabledCache_";

    public static final String ACP_MSP_PRE_POPULATED_DATA ="ACP_MSP_PRE_POPULATED_DATA";

    public static final String MAIL_TEMPALTE_HEAD_CONTENT = "<head> <meta charset=\"UTF-8\"> <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">" +
            " <title>Email Template</title> <style>" +
            " body { margin: 0; padding: 0; font-family: Arial, sans-serif; background-color: #f4f4f4; color: #333; } " +
            ".email-container { max-width: 600px; margin: 0 auto; background-color: #ffffff; border: 1px solid #ddd; border-radius: 4px; overflow: hidden; box-shadow: 0 2px 10px rgba(0, 0, 0, 0.1);" +
            " } .email-header { background-color: #2c3644; color: #ffffff; padding: 20px; text-align: center; } " +
            ".email-body { padding: 20px; color: #000000; } " +
            ".email-body table { width: 100%; border-collapse: collapse; margin-bottom: 20px; table-layout: fixed; /* Ensures that columns are of equal width */ } " +
            ".email-body th, .email-body td { padding: 10px; text-align: left; border: 1px solid #ddd; background-color: rgba(255, 255, 255, 0.8); " +
            "color: #333; overflow-wrap: break-word; /* Ensures long words break */ word-wrap: break-word; /* Older support for word wrapping */ white-space: normal; /* Ensure normal line breaks */" +
            " } .email-body th { background-color: rgba(240, 240, 240, 0.8); } " +
            ".email-footer { background-color: #f1f1f1; padding: 10px; text-align: center; font-size: 12px; color: #777; } " +
            "a { color: #007bff; text-decoration: none; } " +
            ".btn-primary { background: #007bff; font-size: 15px; padding: 10px 15px; border: 1px solid #007bff; color: #ffffff; cursor: pointer; display: inline-block; margin-top: 10px; box-sizing: border-box; } " +
            ".btn-primary:hover { background: #0056b3; } " +
            "@media (max-width: 600px) { .email-container { width: 100% !important; padding: 10px; } .email-body { padding: 10px; } .email-body th, .email-body td { padding: 8px; } } " +
            "</style> </head> ";
    
}
