/*
 * Builds application-rule queries and turns their rows into JSON, using the Rules enumeration as a
 * table of rule types. addRulesForQuery adds LEFT joins from MasterApplicationRules out to each
 * rule's tables, and some of those joins give tables aliases such as PRODUCT_VENDOR_REPO and
 * EXE_VENDOR_REPO. addRulesSelectedColumns then selects columns from those aliases under result
 * aliases, and getRuleValue reads rows by those same aliases, so the three must keep the same
 * names. The two dependency-table methods are lookups that map a numeric rule type to table,
 * column and search-column names.
 */
package com.me.smp.applicationcontrol.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Logger;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.json.JSONObject;

public class AppCtrlRulesHandler {

	/**
	 * Static, so all instances share it; Logger.getLogger returns the same logger to any code
	 * asking for this name.
	 */
	private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");

	private static String sourceClass = AppCtrlRulesHandler.class.getName();

	/**
	 * Changes the query in place and returns nothing. Every join is a LEFT join, so a
	 * MasterApplicationRules row stays in the result even when a rule table has no matching row;
	 * that rule's columns are then null, which getRuleValue's null checks rely on.
	 */
	public void addRulesForQuery(SelectQuery applicationGroupSummary) {
		for (Rules rule : Rules.values()) {
			// Each rule table joins to MasterApplicationRules on APP_RULE_ID, so
			// MasterApplicationRules must already be in the query before this is called.
			applicationGroupSummary.addJoin(new Join("MasterApplicationRules", rule.getRuleTable(), new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, Join.LEFT_JOIN));
			if (rule.getRepoAvail()) {
				// The rule table joins to its repo mapping table on the rule's own column, and
				// only for rules whose getRepoAvail is true.
				applicationGroupSummary.addJoin(new Join(rule.getRuleTable(), rule.getRepoMappingTable(), new String[]{rule.getRuleColumn()}, new String[]{rule.getRuleColumn()}, Join.LEFT_JOIN));
				if (rule.getRuleType().equals(2)) {
					// Both joins start from ACPProductVendorRel, so that table must already be in
					// the query. The vendor table is aliased PRODUCT_VENDOR_REPO, the alias
					// addRulesSelectedColumns reads vendor name, ID and team ID from.
					applicationGroupSummary.addJoin(new Join("ACPProductVendorRel", "ACPProductDetails", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, "ACPProductVendorRel", "ACPProductDetails", Join.LEFT_JOIN));
					applicationGroupSummary.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails", new String[]{"VENDOR_ID"}, new String[]{"VENDOR_ID"}, "ACPProductVendorRel", "PRODUCT_VENDOR_REPO", Join.LEFT_JOIN));
				} else if (rule.getRuleType().equals(3)) {
					// A chain for executable rules: executable details, then the product-vendor
					// relation aliased EXE_PROD_VENDOR_REL, then product and vendor tables joined
					// off that alias. The aliases keep this second copy of ACPProductVendorRel
					// apart from the one the product-rule branch joins.
					applicationGroupSummary.addJoin(new Join("ACPExeProductVendorRel", "ACPExecutableDetails", new String[]{"EXECUTABLE_ID"}, new String[]{"EXECUTABLE_ID"},Join.LEFT_JOIN));
					applicationGroupSummary.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel", new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, "ACPExeProductVendorRel", "EXE_PROD_VENDOR_REL", Join.LEFT_JOIN));
					applicationGroupSummary.addJoin(new Join("ACPProductVendorRel", "ACPProductDetails", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, "EXE_PROD_VENDOR_REL", "EXE_PRODUCT_REPO", Join.LEFT_JOIN));
					applicationGroupSummary.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails", new String[]{"VENDOR_ID"}, new String[]{"VENDOR_ID"}, "EXE_PROD_VENDOR_REL", "EXE_VENDOR_REPO", Join.LEFT_JOIN));
				} else if (rule.getRuleType().equals(4)) {
					// Brings in ACPHashExeProductVendorRel, whose IS_VERIFIED column is later
					// selected as FILE_HASH_VERIFICATION_STATUS.
					applicationGroupSummary.addJoin(new Join("ACPFileHashDetails", "ACPHashExeProductVendorRel", new String[]{"FILE_HASH_ID"}, new String[]{"FILE_HASH_ID"}, Join.LEFT_JOIN));
				}
			}
		}
	}

	/**
	 * Appends to the caller's list in Rules.values() order. Every rule adds its repo column, plus
	 * its mapping column when getRepoAvail is true. Types 1, 2, 3, 4 and 9 add extra columns, and
	 * where a third argument is given, that alias is the key getRuleValue uses.
	 */
	public void addRulesSelectedColumns(List<Column> columns){
		for (Rules rule : Rules.values()) {
			columns.add(new Column(rule.getRepoTable(), rule.getRepoColumn()));
			if (rule.getRepoAvail()) {
				columns.add(new Column(rule.getRepoMappingTable(), rule.getRuleColumn()));
			}

			if (rule.getRuleType().equals(4)) {
				// The alias is the two strings joined, "ACPFileHashDetailsFILE_NAME", and
				// getRuleValue builds the same key with the same concat.
				columns.add(new Column("ACPFileHashDetails", "FILE_NAME", "ACPFileHashDetails".concat("FILE_NAME")));
				columns.add(new Column("ACPFileHashDetails", "HASH_TYPE", "ACPFileHashDetails".concat("HASH_TYPE")));
				columns.add(new Column("ACPHashExeProductVendorRel", "IS_VERIFIED", "FILE_HASH_VERIFICATION_STATUS"));
			}

			if (rule.getRuleType().equals(1)) {
				// Type 1 reads its verification flag from the rule table itself and TEAM_ID from
				// the repo table.
				columns.add(new Column(rule.getRuleTable(), "VERIFICATION_STATUS", "VENDOR_VERIFICATION_STATUS"));
				columns.add(new Column(rule.getRepoTable(), "TEAM_ID", "TEAM_ID"));
			}

			if (rule.getRuleType().equals(2)) {
				// Reads from the PRODUCT_VENDOR_REPO alias made in addRulesForQuery; without that
				// join these columns would not resolve.
				columns.add(new Column("PRODUCT_VENDOR_REPO", "VENDOR_NAME", "PRODUCT_VENDOR_NAME"));
				columns.add(new Column("PRODUCT_VENDOR_REPO", "VENDOR_ID", "PRODUCT_RULE_VENDOR_ID"));
				columns.add(new Column("PRODUCT_VENDOR_REPO", "TEAM_ID", "PRODUCT_TEAM_ID"));
				columns.add(new Column(rule.getRuleTable(), "VERIFICATION_STATUS", "PRODUCT_VERIFICATION_STATUS"));
				columns.add(new Column(rule.getRepoTable(), "BUNDLE_ID", "BUNDLE_ID"));
			}

			if (rule.getRuleType().equals(3)) {
				// Reads from the EXE_VENDOR_REPO alias, so the executable join chain must have
				// been added to the query.
				columns.add(new Column("EXE_VENDOR_REPO", "VENDOR_NAME", "EXE_VENDOR_NAME"));
				columns.add(new Column("EXE_VENDOR_REPO", "VENDOR_ID", "EXE_VENDOR_ID"));
				columns.add(new Column("EXE_VENDOR_REPO", "TEAM_ID", "EXE_TEAM_ID"));
				columns.add(new Column(rule.getRuleTable(), "VERIFICATION_STATUS", "EXE_VERIFICATION_STATUS"));
			}

			if (rule.getRuleType().equals(9)) {
				// StoreAppRepo columns are selected under their own names, which is how
				// getRuleValue case 9 reads them.
				columns.add(new Column("StoreAppRepo", "PUBLISHER_DISPLAY_NAME"));
				columns.add(new Column("StoreAppRepo", "PACKAGE_FULL_NAME"));
				columns.add(new Column("StoreAppRepo", "PACKAGE_FAMILY_NAME"));
			}
		}
	}


	/**
	 * Builds one JSON object for the current row of dataSet, with keys chosen by
	 * applicationRuleType. PLATFORM_ID is parsed before the switch, so every row needs it, even
	 * for unhandled types. Columns read with toString or parseInt must be non-null, or the call
	 * throws; the LEFT-joined vendor columns are the ones checked for null first.
	 */
	public JSONObject getRuleValue(Integer applicationRuleType, DataSet dataSet, Boolean isExistKeyNeeded, boolean includeChildElevation) throws Exception {
		JSONObject jsonObject = new JSONObject();
		Integer platformID = Integer.parseInt(dataSet.getValue("PLATFORM_ID").toString());
		switch (applicationRuleType) {
		case 1:
			jsonObject.put("vendorName", dataSet.getValue("VENDOR_NAME").toString());
			jsonObject.put("vendorID",dataSet.getValue("VENDOR_ID").toString());
			// Platform ID 2 is the only case that adds team ID; for example, a type 1 row with
			// PLATFORM_ID 2 gets vendorName, vendorID, teamID, isVerified and displayName.
			if(platformID.equals(2)) {
				jsonObject.put("teamID", dataSet.getValue("TEAM_ID").toString());
			}
			jsonObject.put("isVerified", Integer.parseInt(dataSet.getValue("VENDOR_VERIFICATION_STATUS").toString()));
			jsonObject.put("displayName", dataSet.getValue("VENDOR_NAME").toString());
			break;
		case 2:

			jsonObject.put("productVendorID",dataSet.getValue("PRODUCT_VENDOR_ID").toString());
			jsonObject.put("isVerified", Integer.parseInt(dataSet.getValue("PRODUCT_VERIFICATION_STATUS").toString()));
			if(dataSet.getValue("PRODUCT_VENDOR_NAME") != null) {
				String vendorName = dataSet.getValue("PRODUCT_VENDOR_NAME").toString();
				// The placeholder vendor name "unknown-acp", matched without regard to case, is
				// shown as "--" instead.
				if(vendorName.equalsIgnoreCase("unknown-acp")) {
					jsonObject.put("vendorName", "--");
				}
				else {
					jsonObject.put("vendorName", vendorName);
				}
			}
			// vendorID, teamID and bundleID are written only when the LEFT join found a vendor for
			// the product.
			if(dataSet.getValue("PRODUCT_RULE_VENDOR_ID") != null){
				jsonObject.put("vendorID", dataSet.getValue("PRODUCT_RULE_VENDOR_ID").toString());
				if(platformID.equals(2)) {
					jsonObject.put("teamID", dataSet.getValue("PRODUCT_TEAM_ID").toString());
					jsonObject.put("bundleID", dataSet.getValue("BUNDLE_ID").toString());
				}
			}
			jsonObject.put("displayName", dataSet.getValue("PRODUCT_NAME").toString());
			jsonObject.put("productName", dataSet.getValue("PRODUCT_NAME").toString());
			break;

		case 3:
			jsonObject.put("exeProductVendorID", dataSet.getValue("EXE_PRODUCT_VENDOR_ID").toString());
			jsonObject.put("fileName", dataSet.getValue("FILE_NAME").toString());
			jsonObject.put("displayName", dataSet.getValue("FILE_NAME").toString());
			// Vendor fields are guarded by EXE_VENDOR_NAME alone, so EXE_VENDOR_ID, and
			// EXE_TEAM_ID on platform 2, are read whenever a name is present.
			if(dataSet.getValue("EXE_VENDOR_NAME") != null){
				jsonObject.put("vendorName", dataSet.getValue("EXE_VENDOR_NAME").toString());
				jsonObject.put("vendorID", dataSet.getValue("EXE_VENDOR_ID").toString());
				if(platformID.equals(2)) {
					jsonObject.put("teamID", dataSet.getValue("EXE_TEAM_ID").toString());
				}
			}
			jsonObject.put("isVerified", Integer.parseInt(dataSet.getValue("EXE_VERIFICATION_STATUS").toString()));
			break;
		case 4:
			jsonObject.put("sha256Hash", dataSet.getValue("SHA256_HASH").toString());
			jsonObject.put("fileHashID", dataSet.getValue("FILE_HASH_ID").toString());
			// The key is built by the same concat as the alias in addRulesSelectedColumns.
			jsonObject.put("hashType", dataSet.getValue("ACPFileHashDetails".concat("HASH_TYPE")).toString());
			if(platformID.equals(2)) {
				jsonObject.put("isVerified", Integer.parseInt(dataSet.getValue("FILE_HASH_VERIFICATION_STATUS").toString()));
			}
			// Cast rather than toString, so a null file name passes through as null instead of
			// throwing.
			String file = (String) dataSet.getValue("ACPFileHashDetails".concat("FILE_NAME"));
			jsonObject.put("displayName", file);
			jsonObject.put("fileName", file);
			break;
		case 5:
			jsonObject.put("folderPath", dataSet.getValue("FOLDER_PATH").toString());
			jsonObject.put("displayName", dataSet.getValue("FOLDER_PATH").toString());
			break;
		case 9:
			jsonObject.put("storeAppID", dataSet.getValue("STOREAPP_ID").toString());
			jsonObject.put("storeAppName", dataSet.getValue("DISPLAY_NAME").toString());
			jsonObject.put("storeAppPublisher", dataSet.getValue("PUBLISHER_DISPLAY_NAME").toString());
			// These two values are put as fetched, without toString.
			jsonObject.put("storeAppPackageFullName", dataSet.getValue("PACKAGE_FULL_NAME"));
			jsonObject.put("storeAppPackageFamilyName", dataSet.getValue("PACKAGE_FAMILY_NAME"));
			jsonObject.put("displayName", dataSet.getValue("DISPLAY_NAME").toString());
			break;
		// Unknown types add nothing here; the object still gets appRuleID and the optional flags
		// below.
		default:
			break;
		}
		jsonObject.put("appRuleID",dataSet.getValue("APP_RULE_ID").toString());
		if (includeChildElevation) {
			// Only APPLICABLE_FEATURES equal to 1 maps to true; any other integer, e.g. 0 or 2,
			// gives false. This column is read only when the caller asks for it.
			int restrictChildElevation = Integer.parseInt(dataSet.getValue("APPLICABLE_FEATURES").toString());
			if (restrictChildElevation == 1) {
				jsonObject.put("restrictChildElevation", Boolean.TRUE);
			} 
			else{
				jsonObject.put("restrictChildElevation", Boolean.FALSE);
			}
		}
		if (isExistKeyNeeded) {
			jsonObject.put("isExisting", Boolean.TRUE);
		}
		return jsonObject;
	}

	/**
	 * Maps a rule type to the tables a caller needs. appRuleType must be non-null, and must be one
	 * of 1, 2, 3, 4, 5, 8 or 9: otherwise ruleTableName stays null and Hashtable.put throws
	 * NullPointerException on the null value. Example: type 2 gives ruleTableName ACPProductRules,
	 * repoTableName ACPProductDetails, joinColumnName PRODUCT_VENDOR_ID, mappingTableName
	 * ACPProductVendorRel, repoColumnName PRODUCT_ID and searchOptions {ACPProductDetails:
	 * [PRODUCT_NAME]}.
	 */
	public Hashtable getApplicationRuleDependencyTables(Integer appRuleType) {

		String ruleTableName = null;
		String repoTableName = null;
		String privilegeTableName = null;
		String joinColumnName = null;
		String mappingTableName = null;
		String repoColumnName = null;

		// Keyed by table name, with the list of columns a text search should match in that table.
		MultivaluedMap<String, String> searchOptions = new MultivaluedHashMap(); 
		Hashtable resultTable = new Hashtable();

		if (appRuleType.intValue() == 1) {
			ruleTableName = "ACPVendorRules";
			repoTableName = "ACPVendorDetails";
			joinColumnName = "VENDOR_ID";
			repoColumnName = "VENDOR_ID";


			String searchTableName = "ACPVendorDetails";
			String searchColumnName = "VENDOR_NAME";
			List<String> searchColumns = new ArrayList<>();
			searchColumns.add(searchColumnName);
			// put replaces any earlier list for the key with this one-element list.
			searchOptions.put(searchTableName, searchColumns);

		}
		else if (appRuleType.intValue() == 2) {

			ruleTableName = "ACPProductRules";
			repoTableName = "ACPProductDetails";
			mappingTableName = "ACPProductVendorRel";
			joinColumnName = "PRODUCT_VENDOR_ID";
			repoColumnName = "PRODUCT_ID";

			String searchTableName = "ACPProductDetails";
			String searchColumnName = "PRODUCT_NAME";
			List<String> searchColumns = new ArrayList<>();
			searchColumns.add(searchColumnName);
			searchOptions.put(searchTableName, searchColumns);

		}
		else if (appRuleType.intValue() == 3) {
			ruleTableName = "ACPExecutableRuleList";
			repoTableName = "ACPExecutableDetails";
			joinColumnName = "EXE_PRODUCT_VENDOR_ID";
			repoColumnName = "EXECUTABLE_ID";

			String searchTableName = "ACPExecutableDetails";
			String searchColumnName = "FILE_NAME";
			List<String> searchColumns = new ArrayList<>();
			searchColumns.add(searchColumnName);
			searchOptions.put(searchTableName, searchColumns);
		}
		else if (appRuleType.intValue() == 4) {
			ruleTableName = "ACPFileHashRules";
			repoTableName = "ACPFileHashDetails";
			joinColumnName = "FILE_HASH_ID";
			repoColumnName = "FILE_HASH_ID";	

			String searchTableName = "ACPFileHashDetails";
			List<String> searchColumns = new ArrayList<>();
			searchColumns.add("SHA256_HASH");
			searchColumns.add("FILE_NAME");
			searchOptions.put(searchTableName, searchColumns);
		}
		else if (appRuleType.intValue() == 5) {
			ruleTableName = "ApprovedFolderRules";
			joinColumnName = "FOLDER_PATH";

			String searchTableName = "ApprovedFolderRules";
			String searchColumnName = "FOLDER_PATH";
			List<String> searchColumns = new ArrayList<>();
			searchColumns.add(searchColumnName);
			searchOptions.put(searchTableName, searchColumns);
		}
		else if (appRuleType.intValue() == 8) {
			// Custom rules give only a rule table, so the result holds just ruleTableName.
			ruleTableName = "CustomRules";
		}else if (appRuleType.intValue() == 9) {
			ruleTableName = "StoreAppRuleList";
			repoTableName = "StoreAppRepo";
			joinColumnName = "STOREAPP_ID";
			String searchTableName = "StoreAppRepo";
			String searchColumnName = "DISPLAY_NAME";
			List<String> searchColumns = new ArrayList<>();
			searchColumns.add(searchColumnName);
			searchOptions.put(searchTableName, searchColumns);
		}
		resultTable.put("ruleTableName", ruleTableName);

		// These two keys are written together or not at all. Type 5 sets a join column but no repo
		// table, so neither key is written for it.
		if ((repoTableName != null) && (joinColumnName != null)) {
			resultTable.put("repoTableName", repoTableName);
			resultTable.put("joinColumnName", joinColumnName);
		}
		if (privilegeTableName != null) {
			resultTable.put("privilegeTableName", privilegeTableName);
		}
		// Left out for type 8, which adds no search columns, so callers must handle the key being
		// absent.
		if (searchOptions.size() > 0) {
			resultTable.put("searchOptions", searchOptions);
		}
		if(mappingTableName != null) {
			resultTable.put("mappingTableName", mappingTableName);
		}
		// This writes under the key "repoColumnName".
		if(repoColumnName != null) {
			resultTable.put("repoColumnName", repoColumnName);
		}
		return resultTable;
	}


	/**
	 * Same lookup as getApplicationRuleDependencyTables, but each key is written whenever its own
	 * value is set, and it adds repoMappingTableName and repomappingColumnName. Type 5 therefore
	 * gets joinColumnName and repoColumnName, both FOLDER_PATH, with no repo table. The same
	 * precondition on appRuleType applies, because ruleTableName is put unconditionally.
	 */
	public Hashtable getAppRulesDependencyTables(Integer appRuleType) {

		String ruleTableName = null;
		String repoColumnName = null;
		String repoMappingTableName = null;
		String repoTableName = null;
		String joinColumnName = null;
		String repomappingColumnName = null;
		MultivaluedMap<String, String> searchOptions = new MultivaluedHashMap(); 
		Hashtable resultTable = new Hashtable();
		if (appRuleType.intValue() == 1) {
			ruleTableName = "ACPVendorRules";
			
			repoColumnName = "VENDOR_ID";
			repoMappingTableName = "ACPVendorDetails";
			repoTableName = "ACPVendorDetails";
			joinColumnName = "VENDOR_ID";
			repomappingColumnName = "VENDOR_ID";

			String searchTableName = "ACPVendorDetails";
			String searchColumnName = "VENDOR_NAME";
			String teamIDSearchColumnName = "TEAM_ID";
			List<String> searchColumns = new ArrayList<>();
			searchColumns.add(searchColumnName);
			// For vendors, search also matches TEAM_ID, which the other method does not include.
			searchColumns.add(teamIDSearchColumnName);
			searchOptions.put(searchTableName, searchColumns);

		}
		else if (appRuleType.intValue() == 2) {
			ruleTableName = "ACPProductRules";
			
			repoColumnName = "PRODUCT_ID";
			// Product rules map through ACPProductVendorRel, while the join column
			// PRODUCT_VENDOR_ID differs from the repo column PRODUCT_ID.
			repoMappingTableName = "ACPProductVendorRel";
			repoTableName = "ACPProductDetails";
			joinColumnName = "PRODUCT_VENDOR_ID";
			repomappingColumnName ="PRODUCT_ID";

			String searchTableName = "ACPProductDetails";
			String searchColumnName = "PRODUCT_NAME";
			String bundleIDSearchColumnName = "BUNDLE_ID";
			List<String> searchColumns = new ArrayList<>();
			searchColumns.add(searchColumnName);
			searchColumns.add(bundleIDSearchColumnName);
			searchOptions.put(searchTableName, searchColumns);

		}
		else if (appRuleType.intValue() == 3) {
			ruleTableName = "ACPExecutableRuleList";
			repoColumnName = "EXECUTABLE_ID";
			repoMappingTableName = "ACPExeProductVendorRel";
			repoTableName = "ACPExecutableDetails";
			joinColumnName = "EXE_PRODUCT_VENDOR_ID";
			repomappingColumnName = "EXECUTABLE_ID";

			String searchTableName = "ACPExecutableDetails";
			String searchColumnName = "FILE_NAME";
			List<String> searchColumns = new ArrayList<>();
			searchColumns.add(searchColumnName);
			searchOptions.put(searchTableName, searchColumns);
		}
		else if (appRuleType.intValue() == 4) {
			ruleTableName = "ACPFileHashRules";
			// For file hashes the mapping table and the repo table are the same table.
			repoMappingTableName = "ACPFileHashDetails";
			repoColumnName = "FILE_HASH_ID";
			repoTableName = "ACPFileHashDetails";
			joinColumnName = "FILE_HASH_ID";
			repomappingColumnName = "FILE_HASH_ID";	

			String searchTableName = "ACPFileHashDetails";
			List<String> searchColumns = new ArrayList<>();
			searchColumns.add("SHA256_HASH");
			searchColumns.add("FILE_NAME");
			searchOptions.put(searchTableName, searchColumns);
		}
		else if (appRuleType.intValue() == 5) {
			ruleTableName = "ApprovedFolderRules";
			joinColumnName = "FOLDER_PATH";
			repoColumnName = "FOLDER_PATH";


			String searchTableName = "ApprovedFolderRules";
			String searchColumnName = "FOLDER_PATH";
			List<String> searchColumns = new ArrayList<>();
			searchColumns.add(searchColumnName);
			searchOptions.put(searchTableName, searchColumns);
		}
		else if (appRuleType.intValue() == 8) {
			ruleTableName = "CustomRules";
		}else if (appRuleType.intValue() == 9) {
			ruleTableName = "StoreAppRuleList";
			// Store app rules use STOREAPP_ID for repo, join and mapping columns alike.
			repoMappingTableName = "StoreAppRepo";
			repoTableName = "StoreAppRepo";
			repoColumnName = "STOREAPP_ID";
			joinColumnName = "STOREAPP_ID";
			repomappingColumnName = "STOREAPP_ID";
			String searchTableName = "StoreAppRepo";
			String searchColumnName = "DISPLAY_NAME";
			List<String> searchColumns = new ArrayList<>();
			searchColumns.add(searchColumnName);
			searchOptions.put(searchTableName, searchColumns);
		}
		resultTable.put("ruleTableName", ruleTableName);

		// Each key below is added independently, so a caller must check each one it needs rather
		// than infer one from another.
		if (repoMappingTableName != null) {
			resultTable.put("repoMappingTableName", repoMappingTableName);
		}
		if (repoColumnName != null) {
			resultTable.put("repoColumnName", repoColumnName);
		}
		if (repoTableName != null) {
			resultTable.put("repoTableName", repoTableName);
		}
		if (joinColumnName!= null) {
			resultTable.put("joinColumnName", joinColumnName);
		}
		if (repomappingColumnName != null) {
			resultTable.put("repomappingColumnName", repomappingColumnName);
		}
		if (searchOptions.size() > 0) {
			resultTable.put("searchOptions", searchOptions);
		}
		return resultTable;

	}
}
