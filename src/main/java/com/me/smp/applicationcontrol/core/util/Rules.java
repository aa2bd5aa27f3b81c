/*
 * Lists the application control rule kinds. For each it holds a numeric rule type, a rule table
 * and ID column, the repository tables that hold the matched data, and whether a repository
 * exists. A static block builds lookup maps from rule column, repository table and rule type back
 * to the constant, plus a list of all rule tables. Callers use these to go from a stored value to
 * the rule's metadata.
 */
package com.me.smp.applicationcontrol.core.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum Rules {
    VENDOR_RULE(1, "ACPVendorRules", "VENDOR_ID", "ACPVendorDetails", "ACPVendorDetails", "VENDOR_NAME", true),
    PRODUCT_DETAIL_RULE(2, "ACPProductRules", "PRODUCT_VENDOR_ID", "ACPProductVendorRel", "ACPProductDetails", "PRODUCT_NAME", true),
    EXECUTABLE_RULE(3, "ACPExecutableRuleList", "EXE_PRODUCT_VENDOR_ID", "ACPExeProductVendorRel", "ACPExecutableDetails", "FILE_NAME", true),
    FILE_HASH_RULE(4, "ACPFileHashRules", "FILE_HASH_ID", "ACPFileHashDetails", "ACPFileHashDetails", "SHA256_HASH", true),
    APPROVED_FOLDER_RULE(5, "ApprovedFolderRules", null, "ApprovedFolderRules", "ApprovedFolderRules", "FOLDER_PATH", false),
    STOREAPP_RULE(9, "StoreAppRuleList", "STOREAPP_ID", "StoreAppRepo", "StoreAppRepo", "DISPLAY_NAME", true),
    ;

    private final Integer ruleType;
    private final String ruleTable;
    private final String ruleColumn;
    private final String repoMappingTable;
    private final String repoTable;
    private final String repoColumn;
    private final Boolean isRepoAvail;
    /**
     * Keyed by rule column despite its name; APPROVED_FOLDER_RULE adds a null key, which HashMap
     * accepts, so looking up null returns that constant.
     */
    private static final Map<String, Rules> RULE_TO_REPO_TABLE = new HashMap<>();
    private static final Map<String, Rules> REPO_TO_RULE = new HashMap<>();
    private static final Map<Integer, Rules> RULE_TYPE_TO_RULES = new HashMap<>();

    private static final List<String> RULE_TABLES = new ArrayList<>();

    static {
        // Filled here rather than in the constructor, because an enum constructor cannot touch
        // these static maps and this block runs after all constants exist. Keys are distinct
        // across the six constants in every map, so no entry overwrites another.
        for (Rules r : values()) {
            RULE_TO_REPO_TABLE.put(r.getRuleColumn(), r);
            REPO_TO_RULE.put(r.getRepoTable(), r);
            RULE_TYPE_TO_RULES.put(r.getRuleType(), r);
            RULE_TABLES.add(r.getRuleTable());
        }
    }

    Rules(Integer ruleType, String table, String column, String ruleMapping, String repoTable, String repoColumn, Boolean isRepoAvail) {
        this.ruleType = ruleType;
        ruleTable = table;
        repoMappingTable = ruleMapping;
        this.repoTable = repoTable;
        ruleColumn = column;
        this.repoColumn = repoColumn;
        this.isRepoAvail = isRepoAvail;
    }

    /**
     * An unknown rule column yields a null constant, and the getter call then throws
     * NullPointerException; e.g. "VENDOR_ID" gives "ACPVendorDetails".
     */
    public static String getRepoTableUsingRuleColumn(String ruleColumn) {
        Rules rules = RULE_TO_REPO_TABLE.get(ruleColumn);
        String repoTable = rules.getRepoTable();
        return repoTable;
    }

    public static String getIdColumnForRepoType(String repoTable) {
        Rules rules = REPO_TO_RULE.get(repoTable);
        String column = rules.getRuleColumn();
        return column;
    }

    /**
     * Returns null for a table that is not the repository table of any constant.
     */
    public static Rules getRulesByRepoTable(String repoTable){
        Rules rules = REPO_TO_RULE.get(repoTable);
        return rules;
    }

    public static Rules getRulesByRuleType(Integer ruleType) {
        Rules rules = RULE_TYPE_TO_RULES.get(ruleType);
        return rules;
    }

    public String getRuleTable() {
        return ruleTable;
    }

    public String getRepoMappingTable() {
        return repoMappingTable;
    }

    public String getRepoTable() {
        return repoTable;
    }

    public String getRuleColumn(){
        return ruleColumn;
    }

    public String getRepoColumn() { return repoColumn; }

    public Boolean getRepoAvail() {
        return isRepoAvail;
    }

    public Integer getRuleType() {
        return ruleType;
    }

    /**
     * Returns the very list built in the static block, in declaration order from ACPVendorRules to
     * StoreAppRuleList.
     */
    public static List<String> getRuleTables(){
        return RULE_TABLES;
    }
}
