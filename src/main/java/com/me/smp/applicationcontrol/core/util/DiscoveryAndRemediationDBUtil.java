/*
 * Reads and writes local-administrator discovery data: ACPAdminGroupUsers accounts reported per
 * computer, the ACPAdminUserComputerMappingRel row linking each computer to a customer with its
 * REMEDIATION_STATUS (0, 1 or 2 here), and the DiscoveryAndRemediation settings with their
 * LocalAdminExcludeUser names. Agent scans arrive through addScannedAdminAccountDataFromAgent,
 * which merges accounts by SID. For a newly seen computer it sets status 1 when the settings
 * target it via isAllComputerCustomGroupSelected or getCustomGroupMemberIds.
 * localAdminExcludeUserList feeds the per-computer fetch and removeUserForResource, so excluded
 * names are neither listed nor deleted there. Listing queries are narrowed to managed computers
 * the logged-in user may see.
 */
package com.me.smp.applicationcontrol.core.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.applicationcontrol.api.v1.model.DiscoveryAndRemediationBean;
import com.me.smp.applicationcontrol.api.v1.model.LocalAdminUserBean;
import com.me.smp.applicationcontrol.api.v1.service.DiscoveryAndRemediationService;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.common.dataprovider.RBCAQueryProvider;
import com.me.smp.common.dataprovider.SecurityComputerQueryProvider;
import com.me.smp.common.util.SMPResourceUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscoveryAndRemediationDBUtil {

    /**
     * Both static fields only build the prefix of log messages; the class keeps no other state, so
     * any instance behaves the same.
     */
    private static Logger appCtrlLogger= Logger.getLogger("AppCtrlLogger");
    private static String sourceClass = DiscoveryAndRemediationDBUtil.class.getName();

    /**
     * Pages through distinct local admin accounts, one LocalAdminUserBean per ACCOUNT_NAME and
     * BUILTIN_ADMIN_ENABLED pair, with the number of mapped computers the account appears on. A
     * null or blank searchStr means no name filter, and a null isForBuildAdminUser returns both
     * kinds. Failures are logged, and the beans built so far are returned instead of the
     * exception.
     */
    public List fetchLocalAdminUsers(String searchStr, Integer startIndex, Integer limit, Boolean isForBuildAdminUser,Long customerId) throws Exception {

        String sourceMethod = "fetchLocalAdminUsers";

        Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ACPAdminGroupUsers"));
        // Inner joins keep only accounts whose RESOURCE_ID has both a mapping row and a Resource
        // row, so the counts below cover only such computers.
        selectQuery.addJoin(new Join("ACPAdminGroupUsers", "ACPAdminUserComputerMappingRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ACPAdminUserComputerMappingRel", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));

        selectQuery = SecurityComputerQueryProvider.getSecurityManagedComputerQuery(selectQuery, AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORM);
        selectQuery = RBCAQueryProvider.getRBCAQueryUsingCG(selectQuery, loginID);

        Column accountColumn = Column.getColumn("ACPAdminGroupUsers", "ACCOUNT_NAME");
        Column builtAdminColumn = Column.getColumn("ACPAdminGroupUsers", "BUILTIN_ADMIN_ENABLED");
        // Counting mapping RESOURCE_ID per group gives the number of computers an account appears
        // on: an account found on computers 5, 7 and 9 yields one row with COUNT 3. The alias is
        // the key the read loop uses to fetch it.
        Column resourceCountColumn = Column.getColumn("ACPAdminUserComputerMappingRel", "RESOURCE_ID").count();
        resourceCountColumn.setColumnAlias("COUNT");

        List<Column> columns = new ArrayList<>();
        columns.add(accountColumn);
        columns.add(builtAdminColumn);

        selectQuery.addSelectColumns(columns);
        selectQuery.addSelectColumn(resourceCountColumn);

        // Grouping on the same two columns that are selected collapses the per-computer rows into
        // one per account; the same name with different BUILTIN_ADMIN_ENABLED values stays as two
        // rows.
        GroupByClause groupByClause = new GroupByClause(columns);

        // Customer id is checked on both the mapping and the Resource table, so neither side of
        // the join can bring in another customer's rows.
        Criteria criteria =  new Criteria(Column.getColumn("ACPAdminUserComputerMappingRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
                 criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));

        if (searchStr != null && !searchStr.trim().isEmpty()) {
            // Substring match on the account name with the case flag set to false; a
            // whitespace-only search string counts as no search.
            criteria = criteria.and(new Criteria(Column.getColumn("ACPAdminGroupUsers", "ACCOUNT_NAME"), searchStr, QueryConstants.CONTAINS, false));
        }

        if(isForBuildAdminUser != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("ACPAdminGroupUsers", "BUILTIN_ADMIN_ENABLED"), isForBuildAdminUser, QueryConstants.EQUAL));
        }

        // Sorting is applied before the range, so each page is a slice of the sorted, grouped
        // result.
        selectQuery.addSortColumn(new SortColumn(accountColumn,true));
        // We merge with the existing criteria instead of overwriting them. Overwriting would drop
        // the managed-computer and role-based restrictions added above.
        selectQuery.setCriteria(selectQuery.getCriteria() != null ? selectQuery.getCriteria().and(criteria) : criteria);
        selectQuery.setGroupByClause(groupByClause);
        // Paging applies to the grouped account rows, not to the underlying per-computer rows.
        selectQuery.setRange(new Range(startIndex, limit));

        DataSet dataSet = null;
        Connection connection = null;

        Map<String,Object> resultMap = new HashMap<>();
        // Starts empty and is filled with LocalAdminUserBean objects by the loop below.
        List resultList = new ArrayList(resultMap.values());

        try {
            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);

            while (dataSet != null && dataSet.next()) {
                String accountName =  (String) dataSet.getValue("ACCOUNT_NAME");
                // COUNT is parsed through its string form, so whatever numeric type the driver
                // returns for the aggregate becomes a Long.
                Long resourceCount = Long.parseLong(dataSet.getValue("COUNT").toString());
                Boolean isBuiltAdminUser = (Boolean) dataSet.getValue("BUILTIN_ADMIN_ENABLED");

                LocalAdminUserBean localAdminUserBean = new LocalAdminUserBean();
                localAdminUserBean.setUserName(accountName);
                localAdminUserBean.setBuildInAdminUser(isBuiltAdminUser);
                localAdminUserBean.setResourceCount(resourceCount);

                resultList.add(localAdminUserBean);
            }
        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE,  sourceClass + ":" + sourceMethod + "::Exception while fetching All local Admin ", ex);
            return resultList;
        } finally {
            // Runs after both success and failure, so the data set and connection are handed back
            // even when the early return in the catch block is taken.
            new AppCtrlDBUtil().safelyClosingConnection(dataSet, connection, sourceMethod);
        }

        return resultList;
    }

    /**
     * Returns the raw group-user and mapping rows rather than beans. A resourceId of null or -1
     * means all visible computers; excluded account names are filtered out only when a single
     * computer is asked for.
     */
    public DataObject fetchLocalAdminUsers(Long resourceId,Long customerId) throws Exception {
        Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        SelectQuery localAdminUserQuery = new SelectQueryImpl(Table.getTable("ACPAdminGroupUsers"));
        localAdminUserQuery.addJoin(new Join("ACPAdminGroupUsers", "ACPAdminUserComputerMappingRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        localAdminUserQuery.addJoin(new Join("ACPAdminUserComputerMappingRel", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));

        localAdminUserQuery.addSelectColumn(Column.getColumn("ACPAdminGroupUsers", "*"));
        localAdminUserQuery.addSelectColumn(Column.getColumn("ACPAdminUserComputerMappingRel", "*"));

        localAdminUserQuery = SecurityComputerQueryProvider.getSecurityManagedComputerQuery(localAdminUserQuery, AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORM);
        localAdminUserQuery = RBCAQueryProvider.getRBCAQueryUsingCG(localAdminUserQuery, loginID);

        Criteria criteria =  new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("ACPAdminUserComputerMappingRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        if (resourceId!=null && resourceId != -1) {
            criteria = criteria.and(new Criteria(Column.getColumn("ACPAdminUserComputerMappingRel", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));

            List<String> excludeUsers = localAdminExcludeUserList(customerId);
            if (excludeUsers != null && !excludeUsers.isEmpty()) {
                // Excluded names are matched with the case flag set to false, mirroring the search
                // filter of the paged listing.
                criteria = criteria.and(Column.getColumn("ACPAdminGroupUsers", "ACCOUNT_NAME"), excludeUsers.toArray(), QueryConstants.NOT_IN, false);
            }
        }

        localAdminUserQuery.setCriteria(localAdminUserQuery.getCriteria() != null ? localAdminUserQuery.getCriteria().and(criteria) : criteria);

        DataObject dataObject = SyMUtil.getPersistence().get(localAdminUserQuery);

        return dataObject;
    }

    /**
     * The left join keeps the customer's DiscoveryAndRemediation row even when it has no excluded
     * users, so the result is empty only when the customer has no settings row.
     */
    public DataObject fetchDiscoveryAndRemediationDO(Long customerId) throws Exception {

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DiscoveryAndRemediation"));
        selectQuery.addJoin(new Join("DiscoveryAndRemediation", "LocalAdminExcludeUser", new String[]{"DISCOVERY_ID"}, new String[]{"DISCOVERY_ID"}, Join.LEFT_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("DiscoveryAndRemediation", "*"));
        selectQuery.addSelectColumn(Column.getColumn("LocalAdminExcludeUser", "*"));

        Criteria criteria =  new Criteria(Column.getColumn("DiscoveryAndRemediation", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        selectQuery.setCriteria(criteria);

        DataObject dataObject =SyMUtil.getPersistence().get(selectQuery);

        return dataObject;
    }

    /**
     * Merges one agent scan of a computer's admin accounts into the database. Each JSON entry
     * needs AN and SID; DON, FUN and BI are read with opt and stored as null when absent. Accounts
     * already stored for this computer are matched by SID and updated, and unmatched ones are
     * added. What is written afterwards depends on whether any account matched and whether the
     * computer already has a mapping row.
     */
    public void addScannedAdminAccountDataFromAgent(JSONArray adminAccountArray, Long resourceId, Long customerId) throws Exception {

        // Holds the computer's stored accounts together with its mapping row; all updates and
        // additions below are staged in this one DataObject and persisted together at the end.
        DataObject adminUsersDO = getAdminUsers(resourceId,customerId);
        // Set once any scanned SID already exists, which also proves that the mapping row was
        // loaded into adminUsersDO.
        Boolean isAdminUserAvail = false;

        for (int index = 0; index < adminAccountArray.length(); index++) {

            JSONObject discoveryAndRemediationObj = adminAccountArray.getJSONObject(index);
            String accountName = discoveryAndRemediationObj.getString("AN");
            String sid = discoveryAndRemediationObj.getString("SID");


            if (adminUsersDO != null && !adminUsersDO.isEmpty()) {

                // SID is the identity key, so a renamed account updates its existing row instead
                // of creating a second one; the RESOURCE_ID term keeps the match on this computer.
                Criteria criteria = new Criteria(Column.getColumn("ACPAdminGroupUsers", "SID"), sid, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("ACPAdminGroupUsers", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));

                Row adminAccountRow = adminUsersDO.getRow("ACPAdminGroupUsers", criteria);

                if (adminAccountRow != null) {

                    adminAccountRow.set("ACCOUNT_NAME", accountName);
                    adminAccountRow.set("DOMAIN", discoveryAndRemediationObj.opt("DON"));
                    adminAccountRow.set("FULL_NAME", discoveryAndRemediationObj.opt("FUN"));
                    adminAccountRow.set("BUILTIN_ADMIN_ENABLED", discoveryAndRemediationObj.opt("BI"));

                    adminUsersDO.updateRow(adminAccountRow);

                    isAdminUserAvail=true;
                    continue;
                }

            }

            // Reached when the computer has no stored accounts or none of them has this SID.
            Row adminUsersRow = new Row("ACPAdminGroupUsers");
            adminUsersRow.set("ACCOUNT_NAME", accountName);
            adminUsersRow.set("DOMAIN", discoveryAndRemediationObj.opt("DON"));
            adminUsersRow.set("SID", sid);
            adminUsersRow.set("FULL_NAME", discoveryAndRemediationObj.opt("FUN"));
            adminUsersRow.set("BUILTIN_ADMIN_ENABLED", discoveryAndRemediationObj.opt("BI"));
            adminUsersRow.set("RESOURCE_ID", resourceId);

            adminUsersDO.addRow(adminUsersRow);
        }

            // This mapping row is only a template. The update branch uses the stored mapping row instead.
            // In the add branch it gets its keys below.
            Row row = new Row("ACPAdminUserComputerMappingRel");

            // A match proves the mapping row was loaded by getAdminUsers, so its status is reset
            // to 0 and goes out with the account changes in one update.
            if (isAdminUserAvail){
                // getRow without criteria takes the first mapping row in the DataObject, which the
                // query already limited to this resource and customer.
                Row mappingRow = adminUsersDO.getRow("ACPAdminUserComputerMappingRel");
                mappingRow.set("REMEDIATION_STATUS", 0);
                adminUsersDO.updateRow(mappingRow);

                SyMUtil.getPersistence().update(adminUsersDO);
            }else {
                // getAdminUsers uses an inner join, so a computer with a mapping row but no stored
                // accounts comes back empty; this separate lookup tells that case apart from a
                // computer seen for the first time.
                Criteria criteria = new Criteria(Column.getColumn("ACPAdminUserComputerMappingRel", "RESOURCE_ID"),resourceId , QueryConstants.EQUAL);
                criteria=criteria.and(new Criteria(Column.getColumn("ACPAdminUserComputerMappingRel", "CUSTOMER_ID"),customerId , QueryConstants.EQUAL));
                DataObject dataObject = DataAccess.get("ACPAdminUserComputerMappingRel", criteria);


                if (dataObject!= null && !dataObject.isEmpty() && dataObject.size("ACPAdminUserComputerMappingRel")>0){
                    // A mapping row exists, so only the staged account rows are written and the
                    // stored status is left as it is.
                    SyMUtil.getPersistence().update(adminUsersDO);
                }else {

                    row.set("RESOURCE_ID", resourceId);
                    row.set("CUSTOMER_ID", customerId);

                    // A new computer gets no REMEDIATION_STATUS value here unless the settings
                    // target it. That needs a settings row whose id is neither null nor -1 and
                    // whose type is 1, plus a group selection that either includes an
                    // all-computers group or contains this resourceId.
                    DiscoveryAndRemediationBean bean = new DiscoveryAndRemediationService().getDiscoveryAndRemediationData(customerId);

                    if (bean != null && bean.getDiscId()!=null && bean.getDiscId()!=-1 && bean.getType().equals(1)) {

                        List<Long> customGroupIds = bean.getCustomGroupIds();
                        // A copy of the id list is passed. When an all-computers group is
                        // selected, status 1 is set without expanding any group members.
                        Boolean isAllComputerCGPresent = isAllComputerCustomGroupSelected(new ArrayList<>(customGroupIds), customerId);

                        if (isAllComputerCGPresent) {
                            row.set("REMEDIATION_STATUS", 1);
                        } else {
                            List<Long> resourceIds = getCustomGroupMemberIds(customGroupIds, customerId);
                            if (resourceIds.contains(resourceId)) {
                                row.set("REMEDIATION_STATUS", 1);
                            }
                        }
                    }
                    adminUsersDO.addRow(row);

                    // A non-empty adminUsersDO would have implied an existing mapping row, so here
                    // it holds only the rows added in the loop, and add inserts them together with
                    // the new mapping row.
                    SyMUtil.getPersistence().add(adminUsersDO);
                }
            }
    }

    /**
     * Loads the mapping rows of the given computers for one customer; with isForComplete true,
     * only rows at status 1 are returned. isForComplete is unboxed and so must not be null. A read
     * failure is logged and null is returned, so callers need a null check.
     */
    public DataObject fetchResources(Long[] resourceIds, Long customerId, Boolean isForComplete) {

        String sourceMethod = "fetchResources";
        DataObject dataObject = null;

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ACPAdminUserComputerMappingRel"));

        Criteria criteria = new Criteria(Column.getColumn("ACPAdminUserComputerMappingRel", "RESOURCE_ID"), resourceIds, QueryConstants.IN);
                 criteria = criteria.and(new Criteria(Column.getColumn("ACPAdminUserComputerMappingRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));

        if(isForComplete){
            criteria = criteria.and(new Criteria(Column.getColumn("ACPAdminUserComputerMappingRel", "REMEDIATION_STATUS"), 1, QueryConstants.EQUAL));
        }

        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(Column.getColumn("ACPAdminUserComputerMappingRel", "*"));

        try {
            dataObject = SyMUtil.getPersistence().get(selectQuery);
        } catch (DataAccessException e) {
            appCtrlLogger.log(Level.SEVERE,  sourceClass + ":" + sourceMethod + "::Exception while update discovery and remediation status", e);
        }

        return dataObject;
    }

    /**
     * Resets the customer's rows at status 1 or 2 back to 0 in one bulk update; rows already at 0
     * are not touched.
     */
    public void changeResourceStatusToDefault(Long customerId) throws DataAccessException {

        String sourceMethod = "changeResourceStatusToDefault";

        Integer[] remediationStatus = {1,2};

        UpdateQuery updateQuery = new UpdateQueryImpl("ACPAdminUserComputerMappingRel");
        Criteria criteria = new Criteria(Column.getColumn("ACPAdminUserComputerMappingRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
                 criteria = criteria.and(new Criteria(Column.getColumn("ACPAdminUserComputerMappingRel", "REMEDIATION_STATUS"),remediationStatus, QueryConstants.IN));

        updateQuery.setCriteria(criteria);
        updateQuery.setUpdateColumn("REMEDIATION_STATUS", 0);

        SyMUtil.getPersistence().update(updateQuery);
    }

    /**
     * The join to DiscoveryAndRemediation makes the delete apply only when the discovery id
     * belongs to customerID, so a mismatched pair deletes nothing.
     */
    public void removeLocalAdminExcludeUser(Long discoveryId,Long customerID) throws Exception {

        DeleteQuery deleteQuery = new DeleteQueryImpl("LocalAdminExcludeUser");
        deleteQuery.addJoin(new Join("LocalAdminExcludeUser", "DiscoveryAndRemediation", new String[]{"DISCOVERY_ID"}, new String[]{"DISCOVERY_ID"}, Join.INNER_JOIN));

        Criteria delCriteria = new Criteria(Column.getColumn("LocalAdminExcludeUser", "DISCOVERY_ID"), discoveryId, QueryConstants.EQUAL);
                 delCriteria = delCriteria.and(new Criteria(Column.getColumn("DiscoveryAndRemediation", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));

        deleteQuery.setCriteria(delCriteria);

        SyMUtil.getPersistence().delete(deleteQuery);
    }

    /**
     * True when no mapping row of the customer is at status 1; rows at status 2 do not count.
     * Example: statuses 0, 2 and 2 give a count of 0 and so true.
     */
    public boolean isPreviousDeployCompleted(Long customerId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ACPAdminUserComputerMappingRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
                 criteria = criteria.and(new Criteria(Column.getColumn("ACPAdminUserComputerMappingRel", "REMEDIATION_STATUS"), 1, QueryConstants.EQUAL));
        Integer inProgressResourceCount = DBUtil.getRecordCount("ACPAdminUserComputerMappingRel", "RESOURCE_ID", criteria);

        return inProgressResourceCount == 0;
    }

    /**
     * Deletes the stored accounts of the listed computers but keeps accounts whose name is on the
     * exclusion list. localAdminExcludeUserList returns an empty list rather than null, so the
     * size check is enough, and an empty NOT_IN list is never added.
     */
    public void removeUserForResource(Long[] resourceIds, Long customerId) throws Exception {

        List<String> excludeAccountNames = localAdminExcludeUserList(customerId);

        DeleteQuery deleteQuery =  new DeleteQueryImpl("ACPAdminGroupUsers");
        deleteQuery.addJoin(new Join("ACPAdminGroupUsers", "ACPAdminUserComputerMappingRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));

        Criteria criteria = new Criteria(Column.getColumn("ACPAdminUserComputerMappingRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("ACPAdminUserComputerMappingRel", "RESOURCE_ID"), resourceIds, QueryConstants.IN));

        if (excludeAccountNames.size() > 0) {
            criteria = criteria.and( new Criteria(Column.getColumn("ACPAdminGroupUsers", "ACCOUNT_NAME"), excludeAccountNames.toArray(), QueryConstants.NOT_IN, false));
        }

        deleteQuery.setCriteria(criteria);
        SyMUtil.getPersistence().delete(deleteQuery);
    }

    /**
     * Removes the customer's Resource row named Discovery And Remediation CG whose custom group
     * has category 12; name and category together pick the group, so other groups with that name
     * are kept.
     */
    public void removeDiscoveryAndRemediationCG(Long customerId) throws Exception {
        DeleteQuery deleteQuery = new DeleteQueryImpl("Resource");
        deleteQuery.addJoin(new Join("Resource", "CustomGroup", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));

        Criteria criteria = new Criteria(Column.getColumn("Resource", "NAME"), "Discovery And Remediation CG", QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));

        criteria = criteria.and(new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), 12, QueryConstants.EQUAL));

        deleteQuery.setCriteria(criteria);
        SyMUtil.getPersistence().delete(deleteQuery);
    }

    /**
     * Collects the ACCOUNT_NAME values of the LocalAdminExcludeUser rows returned by the settings
     * query. Null names are skipped, and a customer without settings or exclusions gets an empty
     * list.
     */
    public List<String> localAdminExcludeUserList(Long customerId) throws Exception {

        DataObject dataObject = fetchDiscoveryAndRemediationDO(customerId);

        List<String> localAdminUsers = new ArrayList<>();

        if (dataObject != null && !dataObject.isEmpty()) {
            Iterator itr = dataObject.getRows("LocalAdminExcludeUser");

            while (itr.hasNext()) {
                Row excludeLocalAdminRow = (Row) itr.next();
                if (excludeLocalAdminRow.get("ACCOUNT_NAME") != null) {
                    String excludeUser = (String) excludeLocalAdminRow.get("ACCOUNT_NAME");

                    localAdminUsers.add(excludeUser);
                }
            }
        }
        return localAdminUsers;
    }

    /**
     * Resolves selected custom groups to computer resource ids for one customer, using the
     * categories from getCategoryBasedCG. Any all-computers group wins and returns every
     * security-managed computer on the supported platforms, ignoring the other groups. Otherwise
     * the remaining groups, widened by CustomGroupUtil.getAllMappedCGIds, resolve to their
     * distinct members. Ids that match no group give an empty list.
     */
    public List<Long> getCustomGroupMemberIds(List<Long> customGroupIds, Long customerID) throws Exception {

        String sourceMethod = "getCustomGroupMemberIds";

        HashMap<Integer, List<Long>> cgDetails = getCategoryBasedCG(customGroupIds, customerID);

        List<Integer> platformIDList = Arrays.asList(AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORM);

        List<Long> resourceIds = new ArrayList<>();
        ArrayList<Long> allComputerCGIds = new ArrayList<>();
        ArrayList<Long> staticComputerCGIds = new ArrayList<>();


        for (Integer cgCategory : cgDetails.keySet()) {

            // category 10 is the "all computers" group
            if(cgCategory == 10){
                allComputerCGIds.addAll(cgDetails.get(cgCategory));
            }else {
                staticComputerCGIds.addAll(cgDetails.get(cgCategory));
            }
        }

        // Early return: the member query below is skipped entirely when an all-computers group is
        // selected.
        if (!allComputerCGIds.isEmpty()){

            DataObject dataObject = new SMPResourceUtil().getSecurityManagedComputers(platformIDList, customerID, null);

            if (!dataObject.isEmpty()){
                // Only ManagedComputer rows are read; their RESOURCE_ID values become the result.
                Iterator iterator = dataObject.getRows("ManagedComputer");

                while (iterator.hasNext()){
                    Row row = (Row) iterator.next();

                    resourceIds.add((Long) row.get("RESOURCE_ID"));
                }
            }
            return resourceIds;
        } else if (!staticComputerCGIds.isEmpty()) {

            Set<Long> cgList = CustomGroupUtil.getAllMappedCGIds(staticComputerCGIds);

            SelectQuery cgQuery = new SelectQueryImpl(Table.getTable("CustomGroup"));
            cgQuery.addJoin(new Join("CustomGroup", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            cgQuery.addJoin(new Join("CustomGroup", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, Join.INNER_JOIN));

            Criteria cgCriteria = new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), cgList.toArray(), QueryConstants.IN);

            Column memberResourceColumn = Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID");
            cgQuery.addSelectColumn(memberResourceColumn);
            List<Column> groupColumns = Arrays.asList(memberResourceColumn);
            // Grouping on the member column alone removes duplicates: a computer that is a member
            // of groups 12 and 13 is listed once.
            GroupByClause groupByClause = new GroupByClause(groupColumns);

            cgQuery.setGroupByClause(groupByClause);
            // The Resource join is on the group's own row, so this customer check applies to the
            // groups, not to their members.
            cgQuery.setCriteria(cgCriteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)));

            DataSet dataSet = null;
            Connection connection = null;
            try {
                connection = RelationalAPI.getInstance().getConnection();
                dataSet = RelationalAPI.getInstance().executeQuery(cgQuery, connection);
                while (dataSet != null && dataSet.next()) {
                    Long resourceId = (Long) dataSet.getValue("MEMBER_RESOURCE_ID");
                    resourceIds.add(resourceId);
                }
            } catch (Exception ex) {
                // On failure the members read so far are returned after logging, instead of
                // throwing.
                appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + "::Exception while fetching CUSTOM GROUP MEMBERS ", ex);
                return resourceIds;
            } finally {
                new AppCtrlDBUtil().safelyClosingConnection(dataSet, connection, sourceMethod);
            }
        }
        return resourceIds;
    }

    /**
     * Maps each group category to the ids of the selected groups in it, limited to this customer's
     * groups; category 2 groups are left out. Example: ids 11, 12 and 13 with categories 10, 1 and
     * 1 give {10: [11], 1: [12, 13]}. Ids with no matching group are dropped.
     */
    public HashMap<Integer, List<Long>> getCategoryBasedCG(List<Long> customGroupIDs, Long customerID) throws Exception {
        HashMap<Integer, List<Long>> cgDetails = new HashMap<>();

        SelectQuery cgQuery = new SelectQueryImpl(Table.getTable("CustomGroup"));
        cgQuery.addJoin(new Join("CustomGroup", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));

        Criteria criteria = new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), customGroupIDs.toArray(), QueryConstants.IN);
        criteria = criteria.and(new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), 2, QueryConstants.NOT_EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));

        cgQuery.setCriteria(criteria);
        cgQuery.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"));
        cgQuery.addSelectColumn(Column.getColumn("CustomGroup", "GROUP_CATEGORY"));

        DataObject dataObject = SyMUtil.getPersistence().get(cgQuery);

        if (dataObject != null && !dataObject.isEmpty()) {

            Iterator cgIterator = dataObject.getRows("CustomGroup");

            while (cgIterator.hasNext()) {

                Row cgRow = (Row) cgIterator.next();
                Integer cgCategory = (Integer) cgRow.get("GROUP_CATEGORY");
                Long cgID = (Long) cgRow.get("RESOURCE_ID");

                List<Long> resourceIdList;

                // The first group of a category starts a new list and later ones append to it; put
                // stores the same list object again.
                if (cgDetails.containsKey(cgCategory)) {
                    resourceIdList = cgDetails.get(cgCategory);
                } else {
                    resourceIdList = new ArrayList<>();
                }

                resourceIdList.add(cgID);

                cgDetails.put(cgCategory, resourceIdList);
            }
        }
        return cgDetails;
    }

    /**
     * True when at least one of the given ids is a category 10, type 1 group of this customer;
     * only the presence of CustomGroup rows in the result is checked.
     */
    public Boolean isAllComputerCustomGroupSelected(List<Long> customGroupIds,Long customerID) throws Exception {

        Boolean status = false;
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomGroup"));
        selectQuery.addJoin(new Join("CustomGroup", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));

        Criteria criteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), 10, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), 1, QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), customGroupIds.toArray(), QueryConstants.IN));

        selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "*"));
        selectQuery.setCriteria(criteria);

        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);

        if(dataObject!=null && !dataObject.isEmpty() && dataObject.containsTable("CustomGroup")){
            status = true;
        }
        return status;
    }

    /**
     * Sets the status on every mapping row of the customer, whatever its current value, unlike
     * changeResourceStatusToDefault, which touches only rows at 1 or 2.
     */
    public void updateStatusForAllComputers(Long customerId,Integer status) throws Exception {

        UpdateQuery updateQuery = new UpdateQueryImpl("ACPAdminUserComputerMappingRel");
        updateQuery.setUpdateColumn("REMEDIATION_STATUS", status);

        Criteria updateCriteria = new Criteria(Column.getColumn("ACPAdminUserComputerMappingRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);

        updateQuery.setCriteria(updateCriteria);

        DataAccess.update(updateQuery);
    }

    /**
     * Inserts a new mapping row for the computer at status 2. isPreviousDeployCompleted does not
     * count that status, but changeResourceStatusToDefault resets it to 0.
     */
    public void addACPAdminComputer(Long customerId,Long resourceId) throws Exception {
        DataObject dataObject = SyMUtil.getPersistence().constructDataObject();

        Row row = new Row("ACPAdminUserComputerMappingRel");

        row.set("RESOURCE_ID",resourceId);
        row.set("REMEDIATION_STATUS",2);
        row.set("CUSTOMER_ID",customerId);

        dataObject.addRow(row);

        SyMUtil.getPersistence().add(dataObject);
    }

    /**
     * Loads the computer's accounts together with its mapping row; because of the inner join, a
     * computer lacking either side gives an empty DataObject.
     */
    private DataObject getAdminUsers(Long resourceId,Long customerID) throws Exception {
        SelectQuery adminUserSQ = new SelectQueryImpl(Table.getTable("ACPAdminUserComputerMappingRel"));
        adminUserSQ.addJoin(new Join("ACPAdminUserComputerMappingRel", "ACPAdminGroupUsers", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        adminUserSQ.setCriteria(new Criteria(Column.getColumn("ACPAdminUserComputerMappingRel","RESOURCE_ID"),resourceId,QueryConstants.EQUAL)
                                                    .and(new Criteria(Column.getColumn("ACPAdminUserComputerMappingRel","CUSTOMER_ID"),customerID,QueryConstants.EQUAL)));

        adminUserSQ.addSelectColumn(Column.getColumn("ACPAdminGroupUsers", "*"));
        adminUserSQ.addSelectColumn(Column.getColumn("ACPAdminUserComputerMappingRel", "*"));

        DataObject adminUserDO = SyMUtil.getPersistence().get(adminUserSQ);
        return adminUserDO;
    }
}
