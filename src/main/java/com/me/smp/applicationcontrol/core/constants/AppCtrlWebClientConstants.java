/*
 * Holds string names for filters, views and request fields, plus a few int codes. Each field is a
 * compile-time constant that the compiler inlines into every class reading it, so edits reach
 * those classes only after recompilation. Many strings equal keys in AppCtrlJSONConstants, so
 * either class can name those fields, while a few constants that share a name with one there hold
 * different text.
 */
package com.me.smp.applicationcontrol.core.constants;

public class AppCtrlWebClientConstants {
	
	/**
	 * Each DROPDOWN_FILTER_ value ends in Filter; the bare FILTER_ constants below hold short
	 * option names such as highFlexibility or monitored instead.
	 */
	public static final String DROPDOWN_FILTER_APPRULETYPE           = "ruleTypeFilter";
	public static final String DROPDOWN_FILTER_EVENTTYPE             = "eventTypeFilter";
	public static final String DROPDOWN_FILTER_APPGROUPTYPE          = "appGroupFilter";
	public static final String DROPDOWN_FILTER_FLEXIBILITY_LEVEL     = "flexibilityFilter";
	public static final String DROPDOWN_FILTER_POLICY_STATUS         = "policyStatusFilter";
	public static final String DROPDOWN_FILTER_SCAN_STATUS           = "scanStatusFilter";
	public static final String FILTER_TRUSTED_OWNER       = "trustedOwner";
	public static final String FILTER_VENDOR              = "vendor";
	public static final String FILTER_FILE_META           = "fileMeta";
	public static final String FILTER_FILE_HASH           = "fileHash";
	public static final String FILTER_HIGH_FLEX           = "highFlexibility";
	public static final String FILTER_MEDIUM_FLEX         = "mediumFlexibility";
	public static final String FILTER_LOW_FLEX            = "lowFlexibility";
	public static final String FILTER_MONITORED           = "monitored";
	public static final String FILTER_UNMONITORED         = "unmonitored";
	public static final String FILTER_APPLICATION_BLOCKED = "applicationBlocked";
	public static final String FILTER_APPLICATION_ALLOWED = "applicationAllowed";
	public static final String FILTER_APPLICATION_SELF_APPROVED = "applicationSelfApproved";
	public static final String FILTER_APPLICATION_APPROVE_REQUEST = "applicationRequest";
	public static final String FILTER_TEMP_ACCESS = "applicationTempAccess";
	public static final String FILTER_STATUS              = "status";
	public static final String FILTER_COMPUTER            = "computer";
	public static final String FILTER_USER                = "user";
	/**
	 * Abbreviated to muser, unlike MODIFIED_USER below, which holds modifiedUser.
	 */
	public static final String FILTER_MODIFIED_USER       = "muser";
	public static final String CUSTOM_GROUP_NAME               = "customGroupName";
	public static final String CUSTOM_GROUP_CATEGORY           = "cgCategory";
	public static final String CUSTOM_GROUP_ID               = "customGroupID";
	public static final String IS_TARGET_COMPUTABLE           = "isTargetComputable";
	
	public static final int START_INDEX = 0;
    public static final int LIMIT = 0; 
    
    //CG Summary constants
    public static final String CG_COMPUTER_SUMMARY_VIEW = "AppCtrlCGComputerSummary";
    public static final String PRIVILEGE_APPLICATION_VIEW = "PrivilegeApplicationDetails";
    public static final String EVENT_FEED_VIEW = "AppCtrlEventFeed";
    public static final String TOP_EVENT_FEED_VIEW = "TopAppCtrlEventFeed";
    public static final String EXEC_VIOLATION_SUMMARY_VIEW = "ExecutableViolationSummary";
    public static final String TOP_EXEC_VIOLATION_SUMMARY_VIEW = "TopExecutableViolationSummary";
    
    public static final String DROPDOWN_FILTER_BLACK_GREY      = "blackGreyFilter";
    public static final String DROPDOWN_FILTER_VENDOR          = "vendorFilter";
    public static final String DROPDOWN_FILTER_PRODUCT_NAME    = "productNameFilter";
    public static final String DROPDOWN_FILTER_TIME_PERIOD     = "timePeriodFilter";
    public static final String DROPDOWN_FILTER_IS_VERIFIED_VENDOR     = "isVerifiedVendorFilter";
    //List View Timeperiod constants
    public static final int CURRENT_DAY = 1;
    /**
     * Together with CURRENT_DAY these are the distinct codes 1 through 5, rising by one each; 0 is
     * not among them.
     */
    public static final int LAST_THREE_DAYS = 2;
    public static final int LAST_WEEK = 3;
    public static final int LAST_MONTH = 4;
    public static final int LAST_QUARTER = 5;
    
    
    public static final String RESOURCE_IDS = "resourceIDs";
    public static final String EXECUTABLE_IDS = "executableIDs";
    
    //APP Group View Constants
    public static final String APP_GROUP_TYPE  = "appGroupType";
    public static final String PLATFORM_ID    = "platformID";
    public static final String MODIFIED_TIME    = "modifiedTime";
    public static final String MODIFIED_BY    = "modifiedBy";
    /**
     * Holds flexibilty, which does not equal the flexibility held by
     * AppCtrlJSONConstants.FLEXIBILITY; a lookup must use the exact string the data carries.
     */
    public static final String FLEXIBILITY    = "flexibilty";
    public static final String MODIFIED_USER = "modifiedUser";
    //CG View Constants
    public static final String DEPLOYMENT_STATUS     = "deploymentStatusFilter";
    public static final String DROPDOWN_FILTER_ASSOCIATION_STATUS = "associationFilter";
    public static final String DROPDOWN_FILTER_TEMPACCESS_STATUS = "tempAccessFilter";
    public static final String DROPDOWN_FILTER_TEMPACCESS_EXPIRY = "tempAccessExpiryFilter";
    /**
     * These two hold spaced, capitalised text rather than key-style names.
     */
    public static final String PRIVILEGE_APPLICATION = "Privileged Applications";
    public static final String WHITELISTED_APPLICATION = "WhiteListed Applications";
    public static final String DROPDOWN_FILTER_ASSOCIATED_CG = "associatedCGFilter";
    public static final String DROPDOWN_DISCOVERY_REMEDIATION_CG = "discoveryRemediationFilter";
    /**
     * The value cgWithApplication has no Filter suffix, unlike the other DROPDOWN_ constants.
     */
    public static final String DROPDOWN_CG_CONTAINS_APP = "cgWithApplication";
    public static final String DROPDOWN_PLATFORM = "platformFilter";
    /**
     * This constant and EXECUTABLE_ID, APPRULEID, APPRULETYPE, PRODUCT_VENDOR_ID and IS_VERIFIED
     * hold the same strings as AppCtrlJSONConstants' APP_GROUP_ID, EXECUTABLE_ID, APP_RULE_ID,
     * APP_RULE_TYPE, PRODUCT_VENDOR_ID and IS_VERIFIED, as do APP_GROUP_TYPE, PLATFORM_ID,
     * MODIFIED_TIME and MODIFIED_BY above.
     */
    public static final String APP_GROUP_ID = "appGroupID";
    public static final String EXECUTABLE_ID = "executableID";
    public static final String SUMMARY_VENDOR_FILTER    = "associatedVendorFilter";
    public static final String SUMMARY_PRODUCT_FILTER    = "associatedProductFilter";
    public static final String PRODUCT_ID = "productID";
    public static final String APPRULEID = "appRuleID";
    public static final String APPRULETYPE = "appRuleType";
    
    public static final String PRODUCT_VENDOR_ID = "productVendorID";

    public static final String IS_VERIFIED = "isVerified";
}
