/* Part of the stand-ins for the host's SMP shared layer (the host server is not available); not a host type
 * itself. Shared plain-JDBC helpers of the com.me.smp.common stand-ins: connections come from
 * RelationalAPI.getInstance().getConnection() and every value is a `?` parameter. Also holds the user-scope
 * rules the query providers share: a login with the role "All_Managed_Computer" (or no login, a system
 * context) sees every computer; any other login sees the computers mapped to it in UserResourceMapping and
 * the custom groups that have at least one such computer as a member. */
package com.me.smp.common.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class SMPJdbcUtil {

    private static final Logger LOGGER = Logger.getLogger(SMPJdbcUtil.class.getName());

    /** The role that gives a login every computer and every custom group. */
    public static final String ALL_COMPUTERS_ROLE = "All_Managed_Computer";

    /** Managed status of a managed computer (ManagedComputer.MANAGED_STATUS). */
    public static final int MANAGED = 61;

    private SMPJdbcUtil() {
    }

    public static Connection getConnection() throws Exception {
        return RelationalAPI.getInstance().getConnection();
    }

    /** Flattens the arguments: collections and arrays give their elements, anything else itself. */
    public static Object[] args(Object... parts) {
        List<Object> list = new ArrayList<>();
        for (Object part : parts) {
            if (part instanceof Collection) {
                list.addAll((Collection<?>) part);
            } else if (part instanceof Object[]) {
                list.addAll(Arrays.asList((Object[]) part));
            } else {
                list.add(part);
            }
        }
        return list.toArray();
    }

    /** "?,?,?" for n values (n must be at least 1). */
    public static String marks(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.toString();
    }

    /** All rows of the query, each as an array of its column values. */
    public static List<Object[]> query(String sql, Object... params) throws Exception {
        List<Object[]> rows = queryWithHeader(sql, params);
        rows.remove(0);
        return rows;
    }

    /** The column names of the query's result (upper case), then its rows. */
    public static List<Object[]> queryWithHeader(String sql, Object... params) throws Exception {
        List<Object[]> rows = new ArrayList<>();
        try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                int n = md.getColumnCount();
                Object[] header = new Object[n];
                for (int i = 0; i < n; i++) {
                    header[i] = md.getColumnLabel(i + 1).toUpperCase();
                }
                rows.add(header);
                while (rs.next()) {
                    Object[] row = new Object[n];
                    for (int i = 0; i < n; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /** The non-null values of the first column, distinct, in result order. */
    public static List<Long> queryLongs(String sql, Object... params) throws Exception {
        Set<Long> values = new LinkedHashSet<>();
        for (Object[] row : query(sql, params)) {
            Long v = toLong(row[0]);
            if (v != null) {
                values.add(v);
            }
        }
        return new ArrayList<>(values);
    }

    /** The first column of the first row, or null when there is no row. */
    public static Object queryValue(String sql, Object... params) throws Exception {
        List<Object[]> rows = query(sql, params);
        return rows.isEmpty() ? null : rows.get(0)[0];
    }

    public static int update(String sql, Object... params) throws Exception {
        try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws Exception {
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
    }

    public static Long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value != null) {
            try {
                return Long.valueOf(value.toString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    public static Integer toInt(Object value) {
        Long l = toLong(value);
        return l == null ? null : Integer.valueOf(l.intValue());
    }

    /** The default (and only) customer: the lowest CustomerInfo.CUSTOMER_ID. */
    public static Long getDefaultCustomerId() {
        return CustomerInfoUtil.getInstance().getCustomerId();
    }

    /** The login of the current request or task, or null when there is none. */
    public static Long getCurrentLoginId() {
        try {
            return ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "No login in the current context", e);
            return null;
        }
    }

    public static boolean isUserInRole(Long loginId, String role) {
        if (loginId == null || role == null) {
            return false;
        }
        try {
            return DCCoreUserHandler.isUserInRole(loginId, role);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read the roles of login " + loginId, e);
            return false;
        }
    }

    /** True when the login sees every computer (the all-computers role), or when there is no login. */
    public static boolean isFullScope(Long loginId) {
        return loginId == null || isUserInRole(loginId, ALL_COMPUTERS_ROLE);
    }

    /** Custom groups of the customer (any customer when null) visible to the login. */
    public static List<Long> getVisibleCustomGroupIds(Long loginId, Long customerId) {
        try {
            StringBuilder sql = new StringBuilder("SELECT DISTINCT cg.RESOURCE_ID FROM CustomGroup cg"
                    + " JOIN Resource r ON r.RESOURCE_ID = cg.RESOURCE_ID");
            List<Object> params = new ArrayList<>();
            if (!isFullScope(loginId)) {
                sql.append(" JOIN CustomGroupMemberRel m ON m.GROUP_RESOURCE_ID = cg.RESOURCE_ID"
                        + " JOIN UserResourceMapping u ON u.RESOURCE_ID = m.MEMBER_RESOURCE_ID AND u.LOGIN_ID = ?");
                params.add(loginId);
            }
            if (customerId != null) {
                sql.append(" WHERE r.CUSTOMER_ID = ?");
                params.add(customerId);
            }
            sql.append(" ORDER BY cg.RESOURCE_ID");
            return queryLongs(sql.toString(), params.toArray());
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read the custom groups visible to login " + loginId, e);
            return new ArrayList<>();
        }
    }
}
