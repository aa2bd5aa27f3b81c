/*
 * Holds string constants: key names for counts and detail sections, plus two arrays of report
 * names. Many values cannot be worked out from the constant's name, so any text compared against
 * them must match the value exactly.
 */
package com.me.smp.applicationcontrol.metracker;

public class MEAppCtrlTrackerConstant
{
	public static final String CUSTOM_RULE = "CustomRule";
	public static final String RULE_DETAILS = "RuleDetails";

	/**
	 * The values of these group labels are the constant names written in camel case, with no
	 * separators.
	 */
	public static final String APP_GROUP_COUNT = "AppGroupCount";
	public static final String BLACK_LIST_APP_GROUP = "BlackListAppGroup";
	public static final String WHITE_LIST_APP_GROUP = "WhiteListAppGroup";
	public static final String DEFAULT_WHITE_LIST_APP_GROUP = "DefaultWhiteListAppGroup";
	public static final String DEFAULT_BLACK_LIST_APP_GROUP = "DefaultBlackListAppGroup";
	public static final String CHILD_PROCESS_APP_GROUP = "ChildProcessAppGroup";

	public static final String APP_GROUP_DETAILS = "AppGroupDetails";
	/**
	 * The value is "AppGroup" even though the name says POLICY; code that matches on the string
	 * sees that text.
	 */
	public static final String APPCTRL_POLICY = "AppGroup";
	public static final String LOW_FLEXIBILITY = "LowFlexibility";
	public static final String MEDIUM_FLEXIBILITY = "MediumFlexibility";
	public static final String HIGH_FLEXIBILITY = "HighFlexibility";
	public static final String FLEXIBILITY = "Flexibility";
	public static final String DEPLOYMENT_SUMMARY = "DeploymentSummary";
	public static final String NW_PRODUCT_COUNT_DETAILS = "NWProductCountDetail";
	public static final String GREY_LIST_ACTION_DRIVEN = "GreyListActionDriven";
	public static final String PRIVILEGE_PRODUCT_DETAILS = "PrivilegeProductDetails";
	public static final String ELEVATED_APPLICATION_DETAILS = "ElevatedApplicationDetails";
	public static final String ALL_COMPUTER_GROUP_POLICY_DEPLOYED = "ACGPolicyDeploymentStatus";
	public static final String TEMP_ACCESS_DETAILS = "TempAccessDetails";
	public static final String REMOVE_ADMIN_DETAILS = "RemoveAdminDetails";
	public static final String REPORT_USAGE_DETAILS = "ReportUsageDetails";
	public static final String SCHEDULE_REPORT_USAGE_DETAILS = "ScheduleReportUsageDetails";

	/**
	 * Unlike its neighbours, the value is upper case with underscores, the same text as the
	 * constant's name.
	 */
	public static final String TOTAL_RESOURCE_COUNT = "TOTAL_RESOURCE_COUNT";

	/**
	 * Holds eight report names. Five of them also appear in ACP_METRACK_SCHEDULE_REPORTS.
	 */
	public static final String ACP_METRACK_REPORTS[] = { "DiscoveredStoreApp", "ExecutableWithoutValidCertificateReport",
			"UnassociatedProduct", "UnassociatedExecutable", "BlockListApplications", "NetworkProductRepository",
			"ChildProcessRepository", "UnassociatedStoreApp" };

	/**
	 * Holds six names. AppCtrlScanSystems appears only here, and the other five are shared with
	 * ACP_METRACK_REPORTS, with UnassociatedStoreApp and BlockListApplications in swapped order.
	 */
	public static final String ACP_METRACK_SCHEDULE_REPORTS[] = { "AppCtrlScanSystems",
			"ExecutableWithoutValidCertificateReport", "UnassociatedProduct", "UnassociatedExecutable",
			"UnassociatedStoreApp", "BlockListApplications" };

	public static final String REPO_COUNT = "RepoCount";
	/**
	 * The values on this line through APPCTRL_EVENT_REPORT_REPO_COUNT, and VENDOR_, FILEHASH_,
	 * PRODUCT_ and STOREAPP_REPO_COUNT, match RepoTables jsonKey strings character for character.
	 * RepoTables writes them as separate literals, so a change here must be repeated there.
	 */
	public static final String EXECUTABLE_REPO_COUNT = "ExecutableRepoCount";
	public static final String RESOURCE_EXECUTABLE_REPO_COUNT = "ResourceExecutableRepoCount";
	public static final String RESOURCE_STOREAPP_REPO_COUNT = "ResourceStoreappRepoCount";
	public static final String APPCTRL_EVENT_REPORT_REPO_COUNT = "AppCtrlEventRepoCount";
	public static final String RESOURCE_POLICY_REPO_COUNT = "ResourcePolicyRepoCount";
	/**
	 * Has no counterpart among the RepoTables keys.
	 */
	public static final String ORPHAN_EXECUTABLE_COUNT = "OrphanExecutableCount";
	public static final String VENDOR_REPO_COUNT = "VendorRepoCount";
	public static final String FILEHASH_REPO_COUNT = "FileHashRepoCount";
	public static final String PRODUCT_REPO_COUNT = "ProductRepoCount";
	public static final String STOREAPP_REPO_COUNT = "StoreappRepoCount";
	/**
	 * The value is abbreviated to "PolicyWithPrivCount", which does not match the constant's name.
	 */
	public static final String POLICY_WITH_PRIVILEGE = "PolicyWithPrivCount";
	public static final String SELF_ELEVATED_COUNT = "SelfElevatedCount";
	public static final String ALL_APPS_ACCESS_COUNT = "AllAppsAccessCount";
	public static final String ALLOW_ALL_APPS_COUNT = "AllowAllAppsCount";
	public static final String ALLOW_SPECIFIC_COUNT = "AllowSpecificCount";
	public static final String MAX_ALLOW_SPECIFIC_APPS_COUNT = "MaxAllowSpecificAppsCount";
	public static final String ELEVATE_ALL_APPS_COUNT = "ElevateAllAppsCount";
	public static final String ELEVATE_SPECIFIC_COUNT = "ElevateSpecificCount";
	public static final String MAX_ELEVATE_SPECIFIC_APPS_COUNT = "MaxElevateSpecificAppsCount";
	/**
	 * The TA_ and RA_ prefixes are missing from these values. For example,
	 * TA_FIXED_DURATION_POLICY_COUNT holds "FixedDurationPolicyCount".
	 */
	public static final String TA_FIXED_DURATION_POLICY_COUNT = "FixedDurationPolicyCount";
	public static final String TA_WINDOW_DURATION_POLICY_COUNT = "WindowDurationPolicyCount";
	public static final String RA_AUTOMATIC_POLICY_COUNT = "RemoveAdminAutomaticPolicyCount";
	public static final String RA_MANUAL_POLICY_COUNT = "RemoveAdminManualPolicyCount";
	/**
	 * The value shortens the name to "RemAdmin".
	 */
	public static final String RA_DEPLOYED_RESOURCE_COUNT = "RemAdminDeployedResourceCount";
	public static final String RA_EXCLUDED_ADMIN_COUNT = "ExcludedAdminCount";
	public static final String SPECIFIC_PRIVILEGE_APPLICATION_COUNT = "SpecificApplicationPrivilegeCount";
	public static final String PRIVILEGE_EXCLUDED_APPLICATION_COUNT = "PrivilegeExcludedApplicationCount";
	public static final String ALL_COMPUTER_GROUP_SELECTED = "AllComputerGroupSelected";
	public static final String ASSOCIATED_APPGROUP_COUNT = "AssociatedAppGroupCount";
	public static final String CUSTOM_GROUP_ID = "CustomGroupID";
	public static final String GREYLIST_PRODUCT_COUNT = "GreylistProductCount";
	public static final String GREYLIST_EXE_COUNT = "GreylistExeCount";
	public static final String GREYLIST_STOREAPP_COUNT = "GreylistStoreappCount";
	public static final String GREYLIST_CLEARED_CG_COUNT = "GreylistClearedCGCount";
	public static final String GREYLIST_APPS_COUNT = "GreylistAppsCount";
	/**
	 * These values put "CGwithNonZero" first, e.g. "CGwithNonZeroGreyProductCount", which reverses
	 * the order of words in the names.
	 */
	public static final String NON_ZERO_GREYLIST_PRODUCT_CG_COUNT = "CGwithNonZeroGreyProductCount";
	public static final String NON_ZERO_GREYLIST_EXE_CG_COUNT = "CGwithNonZeroGreyExeCount";
	public static final String NON_ZERO_GREYLIST_STOREAPP_CG_COUNT = "CGwithNonZeroGreyStoreappCount";
	public static final String VIEWNAME = "ViewName";
	public static final String APP_GROUP_TYPE = "AppGroupType";
	public static final String APP_GROUP_CATEGORY = "AppGroupCategory";
	public static final String APP_COUNT = "AppCount";
	/**
	 * This value is lower camel case, and the two snake-case values at the end of the class,
	 * "dynamic_Cg_Associated_Count" and "invalid_exe_cleanup", differ in casing from the rest as
	 * well.
	 */
	public static final String PLATFORM_ID = "platformID";
	public static final String DYNAMIC_CG_ASSOCIATED_COUNT = "dynamic_Cg_Associated_Count";

	public static final String APPS_ELEVATED_WITH_REASON = "AppsElevatedWithReason";

	public static final String INVALID_EXE_CLEANUP = "invalid_exe_cleanup";
}
