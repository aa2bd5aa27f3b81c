/*
 * Builds database queries over the application-control rule tables for a customer, and runs one of
 * them to return a paged list of rule details. getAllWhitelistedApplications reads paging and
 * search options from request properties, asks getRuleListBaseQuery for a query, runs it through
 * RelationalAPI, and turns each row into an AppRuleBean through AppCtrlRulesHandler.getRuleValue.
 * getRuleListBaseQuery and getRuleSubQuery look up table and column names per rule type from
 * AppCtrlRulesHandler, then wrap a grouped inner query in a derived table. The three view-based
 * methods form a chain: getManagedAppRuleSubQuery yields the ManagedApps table,
 * getManagedAppRuleCrit wraps it as the CritQuery column, and getUnmanagedSubQuery filters
 * repository rows with that column. The class keeps no state beyond its logger.
 */
package com.me.smp.applicationcontrol.core.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.smp.applicationcontrol.api.v1.model.AppGroupBean;
import com.me.smp.applicationcontrol.api.v1.model.AppRuleBean;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.common.collections.SMPPolicyDataProvider;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MultivaluedMap;

import org.json.JSONObject;

public class AppCtrlRulesUtil {

    private static final Logger LOGGER = Logger.getLogger(AppCtrlRulesUtil.class.getName());

    /**
     * Returns an AppGroupBean for customerId, with group type 0 and the rules found by
     * getRuleListBaseQuery for ruleGroupType 0. Any exception returns null instead, and that
     * includes bad request options. With no paging options the Range is built from startIndex 1
     * and limit 40, both passed to Range unchanged.
     */
    public AppGroupBean getAllWhitelistedApplications(long customerId, Properties requestProps) {
        String sourceMethod = "getAllWhitelistedApplications";
        Connection connection = null;
        DataSet appGroupDataSet = null;

        try {
             AppGroupBean appGroupBean = new AppGroupBean();
            appGroupBean.setCustomerID(customerId);
            appGroupBean.setAppGroupType(0);

            // Read with get, not getProperty, so the value must be stored as an Integer object. A
            // String here fails the cast, and the catch turns that into a null return. A null
            // value fails later, when getRuleListBaseQuery calls intValue() on it.
            Integer appRuleType = (Integer) requestProps.get("appRuleType");
            String searchStr = requestProps.getProperty("searchStr");
            // getOrDefault followed by toString accepts the paging values either as numbers or as
            // numeric strings. A non-numeric value throws NumberFormatException, and the method
            // returns null.
            int startIndex = Integer.parseInt(requestProps.getOrDefault("startIndex", 1).toString());
            int limit = Integer.parseInt(requestProps.getOrDefault("limit", 40).toString());
            Range range = new Range(startIndex, limit);

            // ruleGroupType 0 matches the group type set on the bean above, so the bean describes
            // the same kind of group the query selects. A null range would leave the query
            // unpaged, but this caller always passes one.
            SelectQuery appGroupQuery = getRuleListBaseQuery(customerId, appRuleType, 0, searchStr, range);

            // The connection and data set live in variables declared outside the try, so the
            // finally block can pass them to safelyClosingConnection on every path.
            connection = RelationalAPI.getInstance().getConnection();
            appGroupDataSet = RelationalAPI.getInstance().executeQuery(appGroupQuery, connection);
            List<AppRuleBean> appRuleBeans = new ArrayList<>();
            // A null data set counts as no rows. The bean then carries an empty rule list rather
            // than being null.
            if(appGroupDataSet != null) {
                while (appGroupDataSet.next()) {
                    AppRuleBean appRuleBean = new AppRuleBean();
                    appRuleBean.setAppRuleType(appRuleType);
                    // A new handler is created for each row. getRuleValue receives the data set
                    // while it sits on the current row, so it has to run before the next call to
                    // next() moves the cursor.
                    JSONObject ruleObject = new AppCtrlRulesHandler().getRuleValue(appRuleType,appGroupDataSet,false,false);
                    appRuleBean.setRuleDetails(ruleObject.toString());
                    appRuleBeans.add(appRuleBean);
                }
            }
            appGroupBean.setApplicationRules(appRuleBeans);
            return appGroupBean;

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while fetching all whitelisted applications", e);
            return null;
        } finally {
            // Runs on success, on the null return and after a failed query alike. Either argument
            // can still be null here if the failure came before the connection or the query result
            // was obtained.
            new AppCtrlDBUtil().safelyClosingConnection(appGroupDataSet, connection, "getAllWhitelistedApplications");
        }
    }

    /**
     * Builds a two-level query. The inner query groups rows of the type's rule table by the join
     * column and verification status, keeping the largest APP_RULE_ID of each group. The outer
     * query joins that derived table to the repository tables, adds type-specific columns, an
     * optional search filter, a vendor-name sort and an optional range. Every table and column
     * name depends on the dependency map returned for appRuleType.
     */
    public SelectQuery getRuleListBaseQuery(Long customerID, Integer appRuleType, Integer ruleGroupType, String searchStr,Range range) {
        // The map supplies the rule table, the repository mapping table, the repository table, the
        // shared join column, and search columns keyed by repository table name.
        Hashtable ruleDependencies = new AppCtrlRulesHandler().getAppRulesDependencyTables(appRuleType);
        String  ruleTableName = (String) ruleDependencies.get("ruleTableName");
        String  repoMappingTableName = (String)ruleDependencies.get("repoMappingTableName");
        String  repoTableName = (String)ruleDependencies.get("repoTableName");
        String  joinColumnName = (String)ruleDependencies.get("joinColumnName");
        MultivaluedMap<String, String> searchOptions = (MultivaluedMap) ruleDependencies.get("searchOptions");

        // The inner query starts at the group details and reaches the type's rule table through
        // the group-to-rules link and the master rules. Because every join is inner, a rule is
        // kept only if its group also has a row in ApplicationPolicyToGroupRel.
        SelectQuery innerQuery = new SelectQueryImpl(new Table("ApplicationGroupDetails"));
        innerQuery.addJoin(new Join("ApplicationGroupDetails", "ACPApplicationGroupToRulesRel", new String[] { "APP_GROUP_ID" }, new String[] { "APP_GROUP_ID" }, Join.INNER_JOIN));
        innerQuery.addJoin(new Join("ApplicationGroupDetails", "ApplicationPolicyToGroupRel", new String[] { "APP_GROUP_ID" }, new String[] { "APP_GROUP_ID" }, Join.INNER_JOIN));
        innerQuery.addJoin(new Join("ACPApplicationGroupToRulesRel", "MasterApplicationRules", new String[] { "APP_RULE_ID" }, new String[] { "APP_RULE_ID" }, Join.INNER_JOIN));
        innerQuery.addJoin(new Join("MasterApplicationRules", ruleTableName, new String[] { "APP_RULE_ID" }, new String[] { "APP_RULE_ID" }, Join.INNER_JOIN));

        // Both the group and the master rule are filtered on customerID, so a rule survives only
        // when it and its group belong to the same customer.
        Criteria ruleCriteria = new Criteria(new Column("ApplicationGroupDetails", "GROUP_TYPE"), ruleGroupType, 0);
        ruleCriteria = ruleCriteria.and(new Criteria(new Column("ApplicationGroupDetails", "CUSTOMER_ID"), customerID, 0));
        ruleCriteria = ruleCriteria.and(new Criteria(new Column("MasterApplicationRules", "APP_RULE_TYPE"), appRuleType, 0));
        ruleCriteria = ruleCriteria.and(new Criteria(new Column("MasterApplicationRules", "CUSTOMER_ID"), customerID, 0));
        innerQuery.setCriteria(ruleCriteria);

        // These two columns are both selected and used as the GROUP BY key, so each distinct pair
        // of join value and verification status yields exactly one inner row.
        List<Column> innerColumns = new ArrayList<>();
        innerColumns.add(new Column(ruleTableName, joinColumnName, joinColumnName));
        innerColumns.add(new Column(ruleTableName, "VERIFICATION_STATUS", "VERIFICATION_STATUS"));
        innerQuery.addSelectColumns(innerColumns);

        // maximum() aggregates the rule ids within each group. For example, two rules with the
        // same join value and status and ids 7 and 12 collapse into one row carrying 12. The alias
        // lets the outer query read it as APP_RULE_ID.
        Column ruleIDCol = Column.getColumn("MasterApplicationRules", "APP_RULE_ID", "APP_RULE_ID").maximum();
        ruleIDCol.setColumnAlias("APP_RULE_ID");
        innerQuery.addSelectColumn(ruleIDCol);
        innerQuery.setGroupByClause(new GroupByClause(innerColumns));

        // The alias AppGroupRuleTable is also written literally in addRulesSelectColumns, so
        // renaming it here means changing those columns as well.
        DerivedTable derivedTable = new DerivedTable("AppGroupRuleTable", innerQuery);
        SelectQuery ruleListQuery = new SelectQueryImpl(derivedTable);

        // Every type joins its repository mapping table on the join column. The branches below add
        // further tables only for types 2, 3 and 4.
        ruleListQuery.addJoin(new Join(derivedTable, Table.getTable(repoMappingTableName), new String[]{joinColumnName}, new String[]{joinColumnName}, Join.INNER_JOIN));
        if(appRuleType.intValue() == 2) {
            // Type 2 uses inner joins to product and vendor details, so rows lacking either are
            // dropped from the result.
            ruleListQuery.addJoin(new Join("ACPProductVendorRel", "ACPProductDetails", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, Join.INNER_JOIN));
            ruleListQuery.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails", new String[]{"VENDOR_ID"}, new String[]{"VENDOR_ID"}, Join.INNER_JOIN));
        }else if(appRuleType.intValue() == 3){
            // Type 3 uses left joins to the product-vendor link and the vendor. Executables
            // without a vendor stay in the result, with null vendor columns.
            ruleListQuery.addJoin(new Join("ACPExeProductVendorRel","ACPExecutableDetails",new String[]{"EXECUTABLE_ID"}, new String[]{"EXECUTABLE_ID"},Join.INNER_JOIN));
            ruleListQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel",new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"},Join.LEFT_JOIN));
            ruleListQuery.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails",new String[]{"VENDOR_ID"},new String[]{"VENDOR_ID"},Join.LEFT_JOIN));
        }else if (appRuleType.intValue() == 4) {
            // Type 4 left-joins the file hash details, whose FILE_NAME and HASH_TYPE columns
            // addRulesSelectColumns selects.
            ruleListQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPFileHashDetails", new String[]{"FILE_HASH_ID"}, new String[]{"FILE_HASH_ID"}, Join.LEFT_JOIN));
        }
        // The outer select keeps the aggregated rule id, every column of the repository table, and
        // whatever addRulesSelectColumns appends for the type.
        List<Column> columns = new ArrayList<>();
        columns.add(new Column(derivedTable.getTableAlias(), "APP_RULE_ID"));
        columns.add(new Column(repoTableName, "*"));
        addRulesSelectColumns(columns,appRuleType);

        // Search applies only when SyMUtil.isStringValid accepts searchStr. Only the first search
        // column registered for the repository table is searched, so searchOptions must hold an
        // entry for that table.
        if(SyMUtil.isStringValid(searchStr)) {
            String searchColumn = (String) searchOptions.get(repoTableName).get(0);
            ruleListQuery.setCriteria(new Criteria(new Column(repoTableName, searchColumn), searchStr, 12,false));
        }

        ruleListQuery.addSelectColumns(columns);
        // Sorts by ACPVendorDetails.VENDOR_NAME. Types 4 and 9 never join that table, so they are
        // not sorted by it.
        if (appRuleType.intValue() != 4 && appRuleType.intValue() != 9) {
            ruleListQuery.addSortColumn(new SortColumn("ACPVendorDetails", "VENDOR_NAME", Boolean.TRUE));
        }

        // A null range leaves the query unpaged, so it returns every matching row.
        if(range != null){
            ruleListQuery.setRange(range);
        }
        return ruleListQuery;
    }

    /**
     * Appends extra select columns to the caller's list for types 1, 2, 3, 4 and 9; any other type
     * adds nothing. The checks are separate ifs, but they test distinct values, so at most one
     * block runs per call. The verification status of AppGroupRuleTable gets a different alias for
     * each type, such as VENDOR_VERIFICATION_STATUS for type 1 or EXE_VERIFICATION_STATUS for type
     * 3.
     */
    public void addRulesSelectColumns(List<Column> columns,int appRuleType){
        if( appRuleType == 4){
            // concat builds the alias ACPFileHashDetailsFILE_NAME, with the table and column names
            // joined without any separator. HASH_TYPE follows the same pattern.
            columns.add(new Column("ACPFileHashDetails","FILE_NAME","ACPFileHashDetails".concat("FILE_NAME")));
            columns.add(new Column("ACPFileHashDetails","HASH_TYPE","ACPFileHashDetails".concat("HASH_TYPE")));
        }
        if(appRuleType == 1){
            columns.add(new Column("AppGroupRuleTable","VERIFICATION_STATUS","VENDOR_VERIFICATION_STATUS"));
        }
        if(appRuleType == 2) {
            columns.add(new Column("AppGroupRuleTable","VERIFICATION_STATUS","PRODUCT_VERIFICATION_STATUS"));
            // Types 2 and 3 read vendor name, id and team from the same ACPVendorDetails columns
            // but give them distinct aliases, such as PRODUCT_VENDOR_NAME versus EXE_VENDOR_NAME.
            columns.add(new Column("ACPProductVendorRel", "PRODUCT_VENDOR_ID"));
            columns.add(new Column("ACPVendorDetails", "VENDOR_NAME", "PRODUCT_VENDOR_NAME"));
            columns.add(new Column("ACPVendorDetails", "VENDOR_ID", "PRODUCT_RULE_VENDOR_ID"));
            columns.add(new Column("ACPVendorDetails", "TEAM_ID", "PRODUCT_TEAM_ID"));
        }
        if(appRuleType == 3) {
            columns.add(new Column("AppGroupRuleTable","VERIFICATION_STATUS","EXE_VERIFICATION_STATUS"));
            columns.add(new Column("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"));
            columns.add(new Column("ACPVendorDetails", "VENDOR_NAME", "EXE_VENDOR_NAME"));
            columns.add(new Column("ACPVendorDetails", "VENDOR_ID", "EXE_VENDOR_ID"));
            columns.add(new Column("ACPVendorDetails", "TEAM_ID", "EXE_TEAM_ID"));
        }
        if(appRuleType == 9) {
            columns.add(new Column("StoreAppRepo", "PUBLISHER_DISPLAY_NAME"));
            columns.add(new Column("StoreAppRepo", "PACKAGE_FULL_NAME"));
            columns.add(new Column("StoreAppRepo", "PACKAGE_FAMILY_NAME"));
        }
    }

    /**
     * Returns a derived table named RuleTable_ followed by the type number, for example
     * RuleTable_3. It lists the join-column values of that type's rules that belong to groups
     * whose GROUP_TYPE is matched against AppCtrlConstants.PRIMARY_APPGROUPS for customerID. A
     * non-empty customGroupId starts from the policy custom-group association query and limits the
     * rows to that group's GROUP_RESOURCE_ID. Otherwise the query starts from the rule table.
     * Names come from getApplicationRuleDependencyTables, which is not the lookup
     * getRuleListBaseQuery uses.
     */
    public static DerivedTable getRuleSubQuery(final Integer appRuleType, final String customGroupId ,boolean isView, Long customerID){
        Hashtable appRuleMap = new AppCtrlRulesHandler().getApplicationRuleDependencyTables(appRuleType);
        String ruleTableName = (String) appRuleMap.get("ruleTableName");
        String joinColumnName = (String) appRuleMap.get("joinColumnName");
        // Group details are joined by a criteria rather than by column pairs, so the group-type
        // and customer conditions sit inside the join itself.
        Criteria groupTypeJoinCriteria = (new Criteria(Column.getColumn("ACPApplicationGroupToRulesRel", "APP_GROUP_ID"), Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"), 0));
        groupTypeJoinCriteria = groupTypeJoinCriteria.and(new Criteria(Column.getColumn("ApplicationGroupDetails", "GROUP_TYPE"),  AppCtrlConstants.PRIMARY_APPGROUPS, 8));
        groupTypeJoinCriteria = groupTypeJoinCriteria.and( new Criteria(Column.getColumn("ApplicationGroupDetails", "CUSTOMER_ID"), customerID, 0));
        SelectQuery selectQuery=null;

        if(SyMUtil.isStringValid(customGroupId)){
            selectQuery = new SMPPolicyDataProvider().getPolicyCustomGroupAssociationQuery();
            // The joins start at Policy, and the later filter uses FilterToCustomGroupRel, so the
            // provider's query must already contain both tables.
            selectQuery.addJoin(new Join("Policy", "ApplicationPolicyToGroupRel", new String[]{"POLICY_ID"}, new String[]{"APP_POLICY_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ApplicationPolicyToGroupRel", "ACPApplicationGroupToRulesRel", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ACPApplicationGroupToRulesRel", ruleTableName, new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ACPApplicationGroupToRulesRel","ApplicationGroupDetails",groupTypeJoinCriteria,Join.INNER_JOIN));
            // setCriteria replaces any criteria the provider query carried. The customer filters
            // are ANDed onto this one further down.
            selectQuery.setCriteria( new Criteria(new Column("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"), customGroupId, 0));
        }else{
            selectQuery = new SelectQueryImpl(Table.getTable(ruleTableName));
            selectQuery.addJoin(new Join(ruleTableName, "ACPApplicationGroupToRulesRel", new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ACPApplicationGroupToRulesRel", "ApplicationPolicyToGroupRel", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ACPApplicationGroupToRulesRel","ApplicationGroupDetails",groupTypeJoinCriteria,Join.INNER_JOIN));
        }
        // Both branches need MasterApplicationRules, because the customer filter at the end is
        // placed on its CUSTOMER_ID.
        selectQuery.addJoin(new Join("ACPApplicationGroupToRulesRel", "MasterApplicationRules", new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, Join.INNER_JOIN));

        // In view mode, types 1 and 2 get vendor or product-vendor ids plus verification status as
        // both select columns and grouping. Other types come back unchanged, so the defaults below
        // fill them in.
        if (isView) {
            selectQuery = addJoinForView(appRuleType, selectQuery);
        }

        // The defaults only fill what is still unset. A select list or grouping already chosen by
        // view mode, or present in the provider's query, is kept.
        if(selectQuery.getSelectColumns().isEmpty()){
            selectQuery.addSelectColumn(new Column(ruleTableName, joinColumnName));
        }

        if(selectQuery.getGroupByClause() == null){
            selectQuery.setGroupByClause(new GroupByClause(Collections.singletonList(new Column(ruleTableName, joinColumnName))));
        }
        // The custom-group branch already has a criteria, so the customer filter is ANDed onto it.
        // The other branch starts a new criteria here.
        Criteria criteria = selectQuery.getCriteria();
        if(criteria == null){
            criteria = new Criteria(Column.getColumn("MasterApplicationRules", "CUSTOMER_ID"), customerID, 0);
        }else{
            criteria = criteria.and(new Criteria(Column.getColumn("MasterApplicationRules", "CUSTOMER_ID"), customerID, 0));
        }
        criteria = criteria.and(new Criteria(Column.getColumn("ApplicationGroupDetails", "CUSTOMER_ID"), customerID, 0));
        selectQuery.setCriteria(criteria);

        // Putting the type number in the alias gives subqueries for different rule types distinct
        // names.
        return new DerivedTable("RuleTable_" + appRuleType, selectQuery);
    }
    /**
     * Changes the query only for types 1 and 2, and returns the same query object it was given.
     * The same column list serves as the select list and the GROUP BY key, so each distinct id and
     * status pair yields one row.
     */
    private static SelectQuery addJoinForView(final int appRuleType, final SelectQuery selectQuery) {
        List selectColumns = null;
        if (appRuleType == 1) {
            selectColumns = new ArrayList();
            selectColumns.add(new Column("ACPVendorRules", "VENDOR_ID"));
            selectColumns.add(new Column("ACPVendorRules", "VERIFICATION_STATUS"));
        }
        else if (appRuleType == 2) {
            selectColumns = new ArrayList();
            selectColumns.add(new Column("ACPProductRules", "PRODUCT_VENDOR_ID"));
            selectColumns.add(new Column("ACPProductRules", "VERIFICATION_STATUS"));
        }
        if (selectColumns != null) {
            selectQuery.addSelectColumns((List)selectColumns);
            selectQuery.setGroupByClause(new GroupByClause((List)selectColumns));
        }
        return selectQuery;
    }

    /**
     * Builds the ManagedApps derived table of rule-side ids for one custom group. The path runs
     * from the group through filters, collections, configuration data and policies, then to
     * application groups matched against the primary group types, and on to their rules. viewName
     * decides which rule tables are left-joined and which id column is selected. ruleCrit compares
     * the APP_RULE_ID of each joined rule table with null using comparator 1 and ORs the results.
     */
    public DerivedTable getManagedAppRuleSubQuery(final String customGroupId,final String viewName){
        Criteria ruleCrit = null;
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FilterToCustomGroupRel"));
        selectQuery.addJoin(new Join("FilterToCustomGroupRel", "FilterToCollection", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("FilterToCollection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("CfgDataToCollection", "CFGDataToPolicy", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("CFGDataToPolicy", "ApplicationPolicyToGroupRel", new String[]{"POLICY_ID"}, new String[]{"APP_POLICY_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ApplicationPolicyToGroupRel", "ACPApplicationGroupToRulesRel", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.INNER_JOIN));
        Criteria joinCrit = (new Criteria(Column.getColumn("ACPApplicationGroupToRulesRel", "APP_GROUP_ID"), Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"), 0));
        joinCrit = joinCrit.and(new Criteria(Column.getColumn("ApplicationGroupDetails", "GROUP_TYPE"),  AppCtrlConstants.PRIMARY_APPGROUPS, 8));
        selectQuery.addJoin(new Join("ACPApplicationGroupToRulesRel","ApplicationGroupDetails",joinCrit,Join.INNER_JOIN));
        Criteria cgCrit =  new Criteria(Column.getColumn("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"), customGroupId, 0);
        Column relFunctionCol = null;
        // Products can be reached by a product rule or by a vendor rule. COALESCE prefers the
        // product rule's own PRODUCT_VENDOR_ID, and otherwise takes the vendor's links. For
        // example, a vendor rule alone on vendor 5 yields one row for each ACPProductVendorRel
        // entry of vendor 5.
        if(viewName.equalsIgnoreCase("UnmanagedProducts")){
            selectQuery.addJoin(new Join("ACPApplicationGroupToRulesRel", "ACPProductRules", new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("ACPApplicationGroupToRulesRel", "ACPVendorRules", new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("ACPVendorRules", "ACPProductVendorRel", new String[]{"VENDOR_ID"}, new String[]{"VENDOR_ID"}, Join.LEFT_JOIN));
            ruleCrit = new Criteria(Column.getColumn("ACPProductRules","APP_RULE_ID"),null,1);
            ruleCrit = ruleCrit.or(new Criteria(Column.getColumn("ACPVendorRules","APP_RULE_ID"),null,1));
            relFunctionCol = Column.createFunction("COALESCE",new Object[]{Column.getColumn("ACPProductRules","PRODUCT_VENDOR_ID"),Column.getColumn("ACPProductVendorRel","PRODUCT_VENDOR_ID")});
            // This dotted alias must match exactly the column name getManagedAppRuleCrit reads
            // from the derived table. The same holds for the status alias below.
            relFunctionCol.setColumnAlias("ACPProductRules.PRODUCT_VENDOR_ID");
            relFunctionCol.setDataType("BIGINT");
            // The verification status is coalesced the same way, taking the product rule's value
            // before the vendor rule's.
            final Column statusFunCol = Column.createFunction("COALESCE",new Object[]{Column.getColumn("ACPProductRules","VERIFICATION_STATUS"),Column.getColumn("ACPVendorRules","VERIFICATION_STATUS")});
            statusFunCol.setColumnAlias("ACPProductRules.VERIFICATION_STATUS");
            statusFunCol.setDataType("BIGINT");
            selectQuery.addSelectColumn(statusFunCol);
        }else if(viewName.equalsIgnoreCase("UnmanagedExecutables")){
            // Follows the product pattern one level further down: vendor rules expand through
            // product-vendor links to executable links, and COALESCE prefers the executable rule's
            // own EXE_PRODUCT_VENDOR_ID.
            selectQuery.addJoin(new Join("ACPApplicationGroupToRulesRel","ACPExecutableRuleList",new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"},Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("ACPApplicationGroupToRulesRel","ACPVendorRules",new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"},Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("ACPVendorRules","ACPProductVendorRel",new String[]{"VENDOR_ID"}, new String[]{"VENDOR_ID"},Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("ACPProductVendorRel","ACPExeProductVendorRel",new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"},Join.LEFT_JOIN));
            ruleCrit = new Criteria(Column.getColumn("ACPExecutableRuleList","APP_RULE_ID"),null,1);
            ruleCrit = ruleCrit.or(new Criteria(Column.getColumn("ACPVendorRules","APP_RULE_ID"),null,1));
            relFunctionCol = Column.createFunction("COALESCE",new Object[]{Column.getColumn("ACPExecutableRuleList","EXE_PRODUCT_VENDOR_ID"),Column.getColumn("ACPExeProductVendorRel","EXE_PRODUCT_VENDOR_ID")});
            relFunctionCol.setColumnAlias("ACPExecutableRuleList.EXE_PRODUCT_VENDOR_ID");
            relFunctionCol.setDataType("BIGINT");
            final Column statusFunCol = Column.createFunction("COALESCE",new Object[]{Column.getColumn("ACPExecutableRuleList","VERIFICATION_STATUS"),Column.getColumn("ACPVendorRules","VERIFICATION_STATUS")});
            statusFunCol.setColumnAlias("ACPExecutableRuleList.VERIFICATION_STATUS");
            statusFunCol.setDataType("BIGINT");
            selectQuery.addSelectColumn(statusFunCol);
        }else if(viewName.equalsIgnoreCase("UnmanagedFileHash")){
            selectQuery.addJoin(new Join("ACPApplicationGroupToRulesRel","ACPFileHashRules",new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"},Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("ACPApplicationGroupToRulesRel","ACPVendorRules",new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"},Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("ACPVendorRules","ACPProductVendorRel",new String[]{"VENDOR_ID"}, new String[]{"VENDOR_ID"},Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("ACPProductVendorRel","ACPExeProductVendorRel",new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"},Join.LEFT_JOIN));
            // File hash rules are inner-joined to ACPHashExeProductVendorRel. A row matches either
            // through the executable link reached from a vendor rule or through the rule's own
            // FILE_HASH_ID. Rows are then limited to IS_VERIFIED 0, and no status column is
            // selected.
            Criteria fileHashJoinCrit = new Criteria(Column.getColumn("ACPHashExeProductVendorRel","EXE_PRODUCT_VENDOR_ID"),Column.getColumn("ACPExeProductVendorRel","EXE_PRODUCT_VENDOR_ID"),0);
            fileHashJoinCrit = fileHashJoinCrit.or(new Criteria(Column.getColumn("ACPHashExeProductVendorRel","FILE_HASH_ID"),Column.getColumn("ACPFileHashRules","FILE_HASH_ID"),0));
            selectQuery.addJoin(new Join("ACPFileHashRules","ACPHashExeProductVendorRel",fileHashJoinCrit,Join.INNER_JOIN));
            ruleCrit = new Criteria(Column.getColumn("ACPFileHashRules","APP_RULE_ID"),null,1);
            ruleCrit = ruleCrit.or(new Criteria(Column.getColumn("ACPVendorRules","APP_RULE_ID"),null,1));
            ruleCrit = ruleCrit.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel","IS_VERIFIED"),Integer.valueOf(0),0));
            relFunctionCol = Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID", "HASH_EXE_PROD_VENDOR_ID");
        }else if(viewName.equals("UnmanagedStoreApps")){
            selectQuery.addJoin(new Join("ACPApplicationGroupToRulesRel", "StoreAppRuleList", new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, Join.LEFT_JOIN));
            ruleCrit = new Criteria(Column.getColumn("StoreAppRuleList", "APP_RULE_ID"), null, 1);
            relFunctionCol = Column.getColumn("StoreAppRuleList","STOREAPP_ID","STOREAPP_ID");
        }
        // Only the four view names handled above set relFunctionCol and ruleCrit.
        selectQuery.addSelectColumn(relFunctionCol);
        // cgCrit limits every row to the requested custom group and is ANDed with the view's rule
        // condition.
        selectQuery.setCriteria(cgCrit.and(ruleCrit));
        return new DerivedTable("ManagedApps",selectQuery);
    }

    /**
     * Wraps the ManagedApps table in a subquery column named CritQuery. It selects the managed id
     * and ties each managed row to the outer query's ACPHashExeProductVendorRel or StoreAppRepo
     * row through criteria on those tables. A CUSTOMER_ID filter is also applied. Which columns
     * are compared depends on viewName, using the same names as getManagedAppRuleSubQuery.
     */
    public DerivedColumn getManagedAppRuleCrit(final DerivedTable subQuery,final String viewName,final Long customerId){
        final SelectQuery selectQuery = new SelectQueryImpl(subQuery);
        Criteria criteria = null;
        if (viewName.equalsIgnoreCase("UnmanagedProducts")){
            // These names are the dotted aliases set in getManagedAppRuleSubQuery, read here as
            // columns of the derived table.
            final Column prodVendIdColumn = Column.getColumn(subQuery.getTableName(), "ACPProductRules.PRODUCT_VENDOR_ID");
            final Column verificationStatusCol = Column.getColumn(subQuery.getTableName(), "ACPProductRules.VERIFICATION_STATUS");
            selectQuery.addSelectColumn(prodVendIdColumn);
            // For products, a managed row matches an outer row when the outer product-vendor id
            // equals the managed id and IS_VERIFIED equals the coalesced status.
            criteria = new Criteria(Column.getColumn("ACPExeProductVendorRel", "PRODUCT_VENDOR_ID"), prodVendIdColumn, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), verificationStatusCol, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "CUSTOMER_ID"), customerId, 0));
        }else if (viewName.equalsIgnoreCase("UnmanagedExecutables")){
            final Column prodVendIdColumn = Column.getColumn(subQuery.getTableName(), "ACPExecutableRuleList.EXE_PRODUCT_VENDOR_ID");
            final Column verificationStatusCol = Column.getColumn(subQuery.getTableName(), "ACPExecutableRuleList.VERIFICATION_STATUS");
            selectQuery.addSelectColumn(prodVendIdColumn);
            criteria = new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), prodVendIdColumn, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), verificationStatusCol, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "CUSTOMER_ID"), customerId, 0));
        }else if (viewName.equalsIgnoreCase("UnmanagedFileHash")){
            // File hashes match on HASH_EXE_PROD_VENDOR_ID alone, because the IS_VERIFIED check
            // was applied inside ManagedApps.
            selectQuery.addSelectColumn(Column.getColumn(subQuery.getTableName(),"HASH_EXE_PROD_VENDOR_ID"));
            criteria = new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID"), Column.getColumn(subQuery.getTableName(), "HASH_EXE_PROD_VENDOR_ID"), 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "CUSTOMER_ID"), customerId, 0));
        }else if(viewName.equals("UnmanagedStoreApps")){
            selectQuery.addSelectColumn(Column.getColumn(subQuery.getTableName(), "STOREAPP_ID", "STOREAPP_ID"));
            // Store apps are tied to StoreAppRepo instead of the hash table, matching on
            // STOREAPP_ID.
            criteria = new Criteria(Column.getColumn("StoreAppRepo", "STOREAPP_ID"), Column.getColumn(subQuery.getTableName(), "STOREAPP_ID"), 0);
            criteria = criteria.and(new Criteria(Column.getColumn("StoreAppRepo", "CUSTOMER_ID"), customerId, 0));
        }
        selectQuery.setCriteria(criteria);
        return new DerivedColumn("CritQuery",selectQuery);
    }

    /**
     * Selects repository rows with id columns that depend on the view, and filters them by
     * critColumn with comparator 25. Which rows remain therefore depends on the CritQuery built by
     * getManagedAppRuleCrit. The result is a derived table named SubQuery.
     */
    public DerivedTable getUnmanagedSubQuery(final DerivedColumn critColumn,final String viewName){
        SelectQuery selectQuery = null;
        // Only the exact-case name UnmanagedStoreApps starts from StoreAppRepo. Any other value,
        // including other casings of that name, starts from the hash table.
        if(!viewName.equals("UnmanagedStoreApps")){
            selectQuery =new SelectQueryImpl(Table.getTable("ACPHashExeProductVendorRel"));
            selectQuery.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"));
        }else {
            selectQuery = new SelectQueryImpl(Table.getTable("StoreAppRepo"));
        }

        if (viewName.equalsIgnoreCase("UnmanagedProducts")) {
            // The product view joins ACPExeProductVendorRel because the CritQuery criteria refer
            // to its PRODUCT_VENDOR_ID. These joins pass join type 2 as a number instead of a Join
            // constant.
            selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPExeProductVendorRel", new String[] { "EXE_PRODUCT_VENDOR_ID" }, new String[] { "EXE_PRODUCT_VENDOR_ID" }, 2));
            selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel", new String[] { "PRODUCT_VENDOR_ID" }, new String[] { "PRODUCT_VENDOR_ID" }, 2));
            selectQuery.addSelectColumn(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ACPProductVendorRel", "VENDOR_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"));
        }
        else if (viewName.equalsIgnoreCase("UnmanagedExecutables")) {
            // Executables and file hashes select the same two columns here; the two views differ
            // only in the CritQuery used to filter them.
            selectQuery.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"));
        }
        else if (viewName.equalsIgnoreCase("UnmanagedFileHash")) {
            selectQuery.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"));
        }else if(viewName.equals("UnmanagedStoreApps")){
            selectQuery.addSelectColumn(Column.getColumn("StoreAppRepo", "STOREAPP_ID"));
            selectQuery.addSelectColumn(Column.getColumn("StoreAppRepo", "DISPLAY_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("StoreAppRepo", "PUBLISHER_DISPLAY_NAME"));
        }
        selectQuery.setCriteria(new Criteria(critColumn, 25));
        return new DerivedTable("SubQuery", selectQuery);
    }
}
