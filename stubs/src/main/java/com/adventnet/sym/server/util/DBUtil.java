/* Stand-in for the host's database counting helpers (the host server is not available): the counts are
 * real queries run through the persistence stand-in's RelationalAPI.
 * - getRecordCount(query): the value of the query's aggregate select column (e.g. a COUNT it selects),
 *   or the number of rows when it selects no aggregate;
 * - getRecordCount / getRecordActualCount(query or table, table, column): the number of distinct
 *   table.column values matching the query's joins and criteria (or the table and criteria). */
package com.adventnet.sym.server.util;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;

public class DBUtil {

    public static int getRecordCount(SelectQuery query) throws Exception {
        SelectQuery countQuery = (SelectQuery) query.clone();
        boolean aggregate = !countQuery.getSelectColumns().isEmpty()
                && isAggregate(countQuery.getSelectColumns().get(0))
                && countQuery.getGroupByClause() == null;
        if (countQuery.getSelectColumns().isEmpty()) {
            return getRecordActualCount(countQuery, null, null);
        }
        int rows = 0;
        Object first = null;
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        try (Connection connection = relationalAPI.getConnection()) {
            DataSet dataSet = relationalAPI.executeQuery(countQuery, connection);
            try {
                while (dataSet.next()) {
                    if (rows == 0) {
                        first = dataSet.getValue(1);
                    }
                    rows++;
                }
            } finally {
                dataSet.close();
            }
        }
        if (aggregate) {
            return first instanceof Number ? ((Number) first).intValue() : 0;
        }
        return rows;
    }

    public static int getRecordCount(SelectQuery query, String tableName, String columnName) throws Exception {
        return getRecordActualCount(query, tableName, columnName);
    }

    public static int getRecordCount(String tableName, String columnName, Criteria criteria) throws Exception {
        return getRecordActualCount(tableName, columnName, criteria);
    }

    public static int getRecordActualCount(String tableName, String columnName, Criteria criteria) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.setCriteria(criteria);
        return getRecordActualCount(query, tableName, columnName);
    }

    /** COUNT(DISTINCT table.column) over the query's tables, joins and criteria (COUNT(*) without a column). */
    public static int getRecordActualCount(SelectQuery query, String tableName, String columnName) throws Exception {
        SelectQuery countQuery = (SelectQuery) query.clone();
        countQuery.getSelectColumns().clear();
        countQuery.getSortColumns().clear();
        countQuery.setGroupByClause(null);
        countQuery.setRange(null);
        countQuery.setDistinct(false);
        Column countColumn = columnName == null ? Column.getColumn(null, "*").count() : Column.getColumn(tableName, columnName).distinct().count();
        countColumn.setColumnAlias("RECORD_COUNT");
        countQuery.addSelectColumn(countColumn);
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        try (Connection connection = relationalAPI.getConnection()) {
            DataSet dataSet = relationalAPI.executeQuery(countQuery, connection);
            try {
                if (dataSet.next()) {
                    Object value = dataSet.getValue(1);
                    return value instanceof Number ? ((Number) value).intValue() : 0;
                }
                return 0;
            } finally {
                dataSet.close();
            }
        }
    }

    public static List getColumnValuesAsList(Iterator rows, String columnName) {
        List values = new ArrayList();
        while (rows != null && rows.hasNext()) {
            values.add(((Row) rows.next()).get(columnName));
        }
        return values;
    }

    public static Integer getIteratorSize(Iterator iterator) {
        int size = 0;
        while (iterator != null && iterator.hasNext()) {
            iterator.next();
            size++;
        }
        return size;
    }

    private static boolean isAggregate(Column column) {
        String function = column.getFunction();
        return "COUNT".equals(function) || "MAX".equals(function);
    }
}
