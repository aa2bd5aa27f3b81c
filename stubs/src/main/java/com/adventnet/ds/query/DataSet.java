/* Stand-in for the query library's result cursor of a select query: values by column alias/name or by 1-based position (the host's query library is not available). */
package com.adventnet.ds.query;

import com.adventnet.db.internal.SqlBuilder;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public class DataSet implements AutoCloseable {

    private final ResultSet resultSet;
    private final Statement statement;
    private final List<SqlBuilder.SelectItem> items;

    public DataSet(ResultSet resultSet, Statement statement, List<SqlBuilder.SelectItem> items) {
        this.resultSet = resultSet;
        this.statement = statement;
        this.items = items;
    }

    public boolean next() throws SQLException {
        return resultSet.next();
    }

    /** 1-based position of a result column by alias, else by column name (exact case first). */
    static int indexOf(List<SqlBuilder.SelectItem> items, String name) throws SQLException {
        for (int i = 0; i < items.size(); i++) {
            if (name.equals(items.get(i).label)) {
                return i + 1;
            }
        }
        for (int i = 0; i < items.size(); i++) {
            if (name.equalsIgnoreCase(items.get(i).label)) {
                return i + 1;
            }
        }
        for (int i = 0; i < items.size(); i++) {
            if (name.equalsIgnoreCase(items.get(i).columnName)) {
                return i + 1;
            }
        }
        throw new SQLException("The query has no column named " + name);
    }

    static Object convert(SqlBuilder.SelectItem item, Object v) {
        if (item.countAsInteger && v instanceof Long) {
            return ((Long) v).intValue();
        }
        return v;
    }

    public Object getValue(String columnName) throws SQLException {
        int i = indexOf(items, columnName);
        return convert(items.get(i - 1), SqlBuilder.read(resultSet, i));
    }

    public Object getValue(int columnIndex) throws SQLException {
        return convert(items.get(columnIndex - 1), SqlBuilder.read(resultSet, columnIndex));
    }

    public long getLong(String columnName) throws SQLException {
        Object v = getValue(columnName);
        return v == null ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
    }

    public String getString(String columnName) throws SQLException {
        Object v = getValue(columnName);
        return v == null ? null : v.toString();
    }

    @Override
    public void close() throws SQLException {
        try {
            resultSet.close();
        } finally {
            statement.close();
        }
    }
}
