/*
 * Holds the fixed strings that name dashboard cards, graphs and flexibility buckets for
 * application control, as constants only with no logic.
 */
package com.me.smp.applicationcontrol.core.constants;

public class AppCtrlGraphConstants {
	// Card names and labels
	public static final String LOW_CG_FLEXIBILITY_LABEL = "low";
	/**
	 * The flexibility labels are lowercase words, whereas AppCtrlConstants keeps flexibility as
	 * the Integer codes 0, 1 and 10.
	 */
	public static final String MEDIUM_CG_FLEXIBILITY_LABEL = "medium";
	public static final String HIGH_CG_FLEXIBILITY_LABEL = "high";
	public static final String UNASSOCIATED_CG_LABEL = "unassociated";
	public static final String CARDNAME_PRODUCT_COUNT = "product_count";
	public static final String CARDNAME_GREYLIST_COUNT = "greylist_count";
	public static final String CARDNAME_UNMONITORED_ASSETS_COUNT = "unmonitored_assets";
	public static final String CARDNAME_GREYLIST_APPS = "greylisted_apps";
	/**
	 * Card names mix snake_case (the counts above) with CamelCase (these three), so any lookup
	 * must use the exact string.
	 */
	public static final String CARDNAME_TOP_RESOURCE_BLACKLIST_APPS = "TopBlackListSystems";
	public static final String CARDNAME_PRIVILEGE_APPS = "PrivilegeApplicationDetails";
	public static final String CARDNAME_TOP_BLACKLIST_APPS = "BlackListApplications";
	
	public static final String CARDNAME_CG_POLICY_SUMMARY_GRAPH = "cg_policy_summary";
	public static final String CARDNAME_GREYLIST_TREND_GRAPH = "greylist_trend";
	public static final String CARDNAME_APPLICATION_RULE_USAGE = "app_rule_usage";
	public static final String CARDNAME_APP_CONTROL_STATUS_CARD = "app_ctrl_status_multi_count";
}
