/* Stand-in for the host's user/role handler (the host server is not available): answers from the host
 * user tables AaaAccount (ACCOUNT_ID, LOGIN_ID), AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) and AaaRole
 * (ROLE_ID, NAME). The administrators are the accounts holding the role named "Administrator". */
package com.adventnet.sym.server.authentication;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.SyMUtil;

public class DCCoreUserHandler {

    static final String ADMIN_ROLE = "Administrator";

    /** True when the login's account holds the named role. */
    public static boolean isUserInRole(Long loginId, String roleName) throws Exception {
        if (loginId == null || roleName == null) {
            return false;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaAccount"));
        query.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("AaaRole", "NAME"), roleName, QueryConstants.EQUAL));
        query.setCriteria(criteria);
        query.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
        DataObject dataObject = SyMUtil.getPersistence().get(query);
        return dataObject.containsTable("AaaAccount");
    }

    /** The ACCOUNT_IDs of the accounts holding the administrator role. */
    public static List<Long> getAdminRoleUserIds() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaAuthorizedRole"));
        query.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("AaaRole", "NAME"), ADMIN_ROLE, QueryConstants.EQUAL));
        query.addSelectColumn(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"));
        query.addSelectColumn(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"));
        query.addSortColumn(new SortColumn(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), true));
        DataObject dataObject = SyMUtil.getPersistence().get(query);
        return values(dataObject.getRows("AaaAuthorizedRole"), "ACCOUNT_ID");
    }

    /** The ROLE_IDs of the named roles (unknown names are left out). */
    public static List<Long> getRoleIdsFromRoleName(List<String> roleNames) throws Exception {
        if (roleNames == null || roleNames.isEmpty()) {
            return new ArrayList<>();
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaRole"));
        query.setCriteria(new Criteria(Column.getColumn("AaaRole", "NAME"), roleNames.toArray(), QueryConstants.IN));
        query.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
        query.addSortColumn(new SortColumn(Column.getColumn("AaaRole", "ROLE_ID"), true));
        DataObject dataObject = SyMUtil.getPersistence().get(query);
        return values(dataObject.getRows("AaaRole"), "ROLE_ID");
    }

    private static List<Long> values(Iterator rows, String column) {
        List<Long> ids = new ArrayList<>();
        while (rows.hasNext()) {
            Object value = ((Row) rows.next()).get(column);
            if (value instanceof Number && !ids.contains(((Number) value).longValue())) {
                ids.add(((Number) value).longValue());
            }
        }
        return ids;
    }
}
