/* Stand-in for the host's configuration utility (the host server is not available): the agents read
 * collection times in seconds, so every millisecond time column (name ending in TIME) of the Collection
 * rows of a DataObject is turned into seconds, in memory, before the DataObject is written out as XML. */
package com.adventnet.sym.server.config;

import java.util.Iterator;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

public class ConfigUtil {

    /** Values above this are taken to be milliseconds. */
    private static final long MILLIS_THRESHOLD = 100000000000L;

    public static DataObject updateCollectionModifiedTimeToSeconds(DataObject dataObject) throws DataAccessException {
        if (dataObject == null || !dataObject.containsTable("Collection")) {
            return dataObject;
        }
        Iterator rows = dataObject.getRows("Collection");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            for (String column : row.getColumns()) {
                Object value = row.get(column);
                if (column.toUpperCase().endsWith("TIME") && value instanceof Number && ((Number) value).longValue() > MILLIS_THRESHOLD) {
                    row.set(column, ((Number) value).longValue() / 1000L);
                }
            }
        }
        return dataObject;
    }
}
