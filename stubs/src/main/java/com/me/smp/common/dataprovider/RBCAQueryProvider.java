/* Stand-in for the host's role-based scoping of queries (the host server is not available).
 * The given query is changed in place (some callers ignore the returned query) and returned. Scoping is added
 * as joins, so criteria the callers set afterwards cannot remove it. A login with the all-computers role
 * (see SMPJdbcUtil), or no login, is not restricted.
 * - computers (RBCA): inner join of UserResourceMapping (LOGIN_ID = login) on the query's computer table;
 * - custom groups (RBCG): inner join of the groups that have a computer mapped to the login as a member, on the
 *   query's custom group column; a query without one is scoped by its computers instead. */
package com.me.smp.common.dataprovider;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.me.smp.common.util.SMPJdbcUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RBCAQueryProvider {

    private static final Logger LOGGER = Logger.getLogger(RBCAQueryProvider.class.getName());

    /** Tables whose column identifies the computer of a row, most specific first. */
    static final String[][] COMPUTER_TABLES = {
            {"ManagedComputer", "RESOURCE_ID"}, {"Computer", "RESOURCE_ID"}, {"SecurityManagedResource", "RESOURCE_ID"},
            {"ACPResourceExecutableList", "RESOURCE_ID"}, {"ResourceStoreAppList", "RESOURCE_ID"},
            {"ACPAdminUserComputerMappingRel", "RESOURCE_ID"}, {"AppCtrlResourceRequest", "RESOURCE_ID"},
            {"TempAccessToResource", "RESOURCE_ID"}, {"ResourcePolicy", "RESOURCE_ID"},
            {"CustomGroupMemberRel", "MEMBER_RESOURCE_ID"}, {"Resource", "RESOURCE_ID"}};

    /** Tables whose column identifies the custom group of a row. */
    private static final String[][] GROUP_TABLES = {
            {"CustomGroup", "RESOURCE_ID"}, {"FilterToCustomGroupRel", "GROUP_RESOURCE_ID"}, {"CustomGroupMemberRel", "GROUP_RESOURCE_ID"}};

    private static final String SCOPED_GROUPS_TABLE = "RBCGScopedGroups";

    /** Restricts the query to the custom groups the login may see. */
    public static SelectQuery getRBCGQueryUsingCG(SelectQuery query, Long loginId) {
        return getRBCGQueryUsingCG(query, loginId, true);
    }

    /**
     * Restricts the query to the custom groups the login may see. With allowFullScope false even a login with
     * the all-computers role is limited to the groups holding computers mapped to it.
     */
    public static SelectQuery getRBCGQueryUsingCG(SelectQuery query, Long loginId, boolean allowFullScope) {
        if (query == null || loginId == null || (allowFullScope && SMPJdbcUtil.isFullScope(loginId))) {
            return query;
        }
        String[] anchor = findTable(query, GROUP_TABLES);
        if (anchor == null) {
            return restrictComputers(query, loginId);
        }
        SelectQuery groups = new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
        Criteria mapped = new Criteria(Column.getColumn("UserResourceMapping", "RESOURCE_ID"),
                Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"), QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
        groups.addJoin(new Join("CustomGroupMemberRel", "UserResourceMapping", mapped, Join.INNER_JOIN));
        Column groupColumn = Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID", "GROUP_RESOURCE_ID");
        groups.addSelectColumn(groupColumn);
        List<Column> groupBy = new ArrayList<>();
        groupBy.add(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"));
        groups.setGroupByClause(new GroupByClause(groupBy));
        query.addJoin(new Join(Table.getTable(anchor[0]), new DerivedTable(SCOPED_GROUPS_TABLE, groups),
                new String[]{anchor[1]}, new String[]{"GROUP_RESOURCE_ID"}, Join.INNER_JOIN));
        return query;
    }

    /** Restricts the query to the computers the login may see. */
    public static SelectQuery getRBCAQueryUsingCG(SelectQuery query, Long loginId) {
        if (query == null || SMPJdbcUtil.isFullScope(loginId)) {
            return query;
        }
        return restrictComputers(query, loginId);
    }

    private static SelectQuery restrictComputers(SelectQuery query, Long loginId) {
        Criteria loginCriteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
        if (hasTable(query, "UserResourceMapping")) {
            query.setCriteria(query.getCriteria() != null ? query.getCriteria().and(loginCriteria) : loginCriteria);
            return query;
        }
        String[] anchor = findTable(query, COMPUTER_TABLES);
        if (anchor == null) {
            LOGGER.log(Level.WARNING, "No computer table to scope in the query on {0}", query.getTableList());
            return query;
        }
        Criteria on = new Criteria(Column.getColumn("UserResourceMapping", "RESOURCE_ID"), Column.getColumn(anchor[0], anchor[1]),
                QueryConstants.EQUAL).and(loginCriteria);
        query.addJoin(new Join(anchor[0], "UserResourceMapping", on, Join.INNER_JOIN));
        return query;
    }

    /** The first of the candidate tables that the query holds under its own name (not aliased). */
    static String[] findTable(SelectQuery query, String[][] candidates) {
        for (String[] candidate : candidates) {
            for (Table table : query.getTableList()) {
                if (table != null && candidate[0].equalsIgnoreCase(table.getTableName())
                        && (table.getTableAlias() == null || table.getTableAlias().equalsIgnoreCase(table.getTableName()))) {
                    return candidate;
                }
            }
        }
        return null;
    }

    static boolean hasTable(SelectQuery query, String tableName) {
        for (Table table : query.getTableList()) {
            if (table != null && tableName.equalsIgnoreCase(table.getTableName())) {
                return true;
            }
        }
        return false;
    }
}
