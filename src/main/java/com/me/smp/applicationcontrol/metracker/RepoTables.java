/*
 * Pairs each of nine tables with the column to count and a key string. Each key repeats, as a
 * literal, the value of the matching *RepoCount constant in MEAppCtrlTrackerConstant.
 */
package com.me.smp.applicationcontrol.metracker;

public enum RepoTables
{

	EXECUTABLE_COUNT("ACPExecutableDetails", "EXECUTABLE_ID", "ExecutableRepoCount"),

	VENDOR_COUNT("ACPVendorDetails", "VENDOR_ID", "VendorRepoCount"),

	PRODUCT_COUNT("ACPProductDetails", "PRODUCT_ID", "ProductRepoCount"),

	FILEHASH_COUNT("ACPFileHashDetails", "FILE_HASH_ID", "FileHashRepoCount"),

	STOREAPP_COUNT("StoreAppRepo", "STOREAPP_ID", "StoreappRepoCount"),

	RESOURCE_EXECUTABLE_LIST_COUNT("ACPResourceExecutableList", "RESOURCE_EXE_MAP_ID", "ResourceExecutableRepoCount"),

	RESOURCE_STOREAPP_LIST_COUNT("ResourceStoreAppList", "RESOURCE_STOREAPP_MAP_ID", "ResourceStoreappRepoCount"),

	/**
	 * The only entry whose column is a time value, EVENT_TIME, rather than an ID column.
	 */
	APPCTRL_EVENT_REPORT_COUNT("ACPEventReport", "EVENT_TIME", "AppCtrlEventRepoCount"),

	RESOURCE_POLICY_COUNT("ResourcePolicy", "RESOURCE_POLICY_ID", "ResourcePolicyRepoCount"),

	;

	/**
	 * These fields are public and not final, so an assignment anywhere changes what every user of
	 * that constant sees.
	 */
	public String repoTable;
	public String columnName;
	public String jsonKey;

	private RepoTables(String repoTable, String columnName, String jsonKey)
	{
		this.repoTable = repoTable;
		this.columnName = columnName;
		this.jsonKey = jsonKey;
	}

}
