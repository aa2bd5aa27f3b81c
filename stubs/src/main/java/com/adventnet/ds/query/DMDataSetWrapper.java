/* Stand-in for the query library's self-contained result of a select query: runs on its own connection and loads every row at once, so it needs no closing (the host's query library is not available). */
package com.adventnet.ds.query;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.internal.SqlBuilder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DMDataSetWrapper {

    private final List<SqlBuilder.SelectItem> items;
    private final List<Object[]> rows = new ArrayList<>();
    private int position = -1;

    private DMDataSetWrapper(List<SqlBuilder.SelectItem> items) {
        this.items = items;
    }

    public static DMDataSetWrapper executeQuery(SelectQuery query) throws SQLException {
        SqlBuilder.SelectPlan plan;
        try {
            plan = SqlBuilder.select(query);
        } catch (RuntimeException e) {
            throw new SQLException("Cannot build the query: " + e.getMessage(), e);
        }
        DMDataSetWrapper w = new DMDataSetWrapper(plan.items);
        try (Connection c = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = c.prepareStatement(plan.getText())) {
            SqlBuilder.bind(ps, plan.getParams());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Object[] row = new Object[plan.items.size()];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = DataSet.convert(plan.items.get(i), SqlBuilder.read(rs, i + 1));
                    }
                    w.rows.add(row);
                }
            }
        } catch (SQLException e) {
            throw new SQLException(e.getMessage() + " [" + plan.getText() + "]", e.getSQLState(), e);
        }
        return w;
    }

    public boolean next() {
        if (position + 1 < rows.size()) {
            position++;
            return true;
        }
        position = rows.size();
        return false;
    }

    public Object getValue(String columnName) throws SQLException {
        return rows.get(position)[DataSet.indexOf(items, columnName) - 1];
    }
}
