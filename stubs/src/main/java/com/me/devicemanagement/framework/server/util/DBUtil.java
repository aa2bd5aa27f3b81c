/* Stand-in for the host framework's database helpers: column values of rows and record counts of a query (the host server is not available). */
package com.me.devicemanagement.framework.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DBUtil {

    public static List getColumnValuesAsList(Iterator rows, String columnName) {
        List values = new ArrayList();
        while (rows != null && rows.hasNext()) {
            values.add(((Row) rows.next()).get(columnName));
        }
        return values;
    }

    /** Number of distinct non-null values of table.column among the rows the query matches. */
    public static int getRecordCount(SelectQuery query, String tableName, String columnName) throws Exception {
        SelectQuery countQuery = (SelectQuery) query.clone();
        Column countColumn = Column.getColumn(tableName, columnName).distinct().count();
        countColumn.setColumnAlias("RECORD_COUNT");
        countQuery.addSelectColumn(countColumn);
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        Connection conn = relationalAPI.getConnection();
        DataSet ds = null;
        try {
            ds = relationalAPI.executeQuery(countQuery, conn);
            if (ds.next()) {
                Object value = ds.getValue("RECORD_COUNT");
                return value == null ? 0 : Integer.parseInt(value.toString());
            }
            return 0;
        } finally {
            if (ds != null) {
                ds.close();
            }
            conn.close();
        }
    }
}
