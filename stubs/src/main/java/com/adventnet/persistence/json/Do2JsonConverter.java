/* Stand-in for the persistence library's DataObject-to-JSON writer: {"Table":[{"COLUMN":value,...},...],...} (the host's persistence library is not available). */
package com.adventnet.persistence.json;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Do2JsonConverter {

    private Do2JsonConverter() {
    }

    public static String getJsonString(DataObject dataObject) throws DataAccessException {
        JSONObject json = new JSONObject();
        if (dataObject != null) {
            for (String table : dataObject.getTableNames()) {
                JSONArray rows = new JSONArray();
                Iterator it = dataObject.getRows(table);
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    JSONObject r = new JSONObject();
                    for (String col : row.getColumns()) {
                        Object v = row.get(col);
                        if (v instanceof UniqueValueHolder) {
                            v = ((UniqueValueHolder) v).getValue();
                        }
                        if (v instanceof java.util.Date) {
                            v = ((java.util.Date) v).getTime();
                        }
                        r.put(col, v == null ? JSONObject.NULL : v);
                    }
                    rows.put(r);
                }
                json.put(table, rows);
            }
        }
        return json.toString();
    }
}
