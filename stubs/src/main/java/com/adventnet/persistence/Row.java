/* Stand-in for the persistence library's row: the column values of one table row, with the state the DataObject writes by (new, clean, changed). A new row of a table whose key the database generates gets a UniqueValueHolder in that column at once (the host's persistence library is not available). */
package com.adventnet.persistence;

import com.adventnet.db.internal.Database;
import com.adventnet.db.internal.TableDefinition;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Row implements Cloneable, java.io.Serializable {

    private static final long serialVersionUID = 1L;

    static final int NEW = 0;
    static final int CLEAN = 1;
    static final int UPDATED = 2;

    private final String tableName;
    /** Column name (upper case) -> value. */
    private LinkedHashMap<String, Object> values = new LinkedHashMap<>();
    /** Columns set since the row was last clean. */
    private LinkedHashSet<String> changed = new LinkedHashSet<>();
    /** Primary key values when the row was last clean (fetched or written). */
    private Map<String, Object> cleanKey;
    int state = NEW;
    /** Set by DataObject.updateBlindly: write an UPDATE by key even though the row was never fetched. */
    boolean blind;

    public Row(String tableName) {
        this.tableName = tableName;
        TableDefinition def = Database.getTable(tableName);
        if (def != null) {
            for (String col : def.getGeneratedColumns()) {
                values.put(col.toUpperCase(), new UniqueValueHolder(tableName, col, this));
            }
        }
    }

    /** A clean row as read from the database (no placeholders). */
    static Row fetched(String tableName, Map<String, Object> data) {
        Row r = new Row(tableName, true);
        r.values.putAll(data);
        r.markClean();
        return r;
    }

    private Row(String tableName, boolean noHolders) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public Object get(String columnName) {
        return columnName == null ? null : values.get(columnName.toUpperCase());
    }

    /** Value at a 1-based column position in this row. */
    public Object get(int columnIndex) {
        List<Object> list = new ArrayList<>(values.values());
        return columnIndex >= 1 && columnIndex <= list.size() ? list.get(columnIndex - 1) : null;
    }

    public Long getLong(String columnName) {
        Object v = resolved(get(columnName));
        if (v == null) {
            return null;
        }
        return v instanceof Number ? Long.valueOf(((Number) v).longValue()) : Long.valueOf(v.toString().trim());
    }

    public Integer getInt(String columnName) {
        Object v = resolved(get(columnName));
        if (v == null) {
            return null;
        }
        return v instanceof Number ? Integer.valueOf(((Number) v).intValue()) : Integer.valueOf(v.toString().trim());
    }

    public String getString(String columnName) {
        Object v = resolved(get(columnName));
        return v == null ? null : v.toString();
    }

    public void set(String columnName, Object value) {
        String key = columnName.toUpperCase();
        values.put(key, value);
        changed.add(key);
    }

    /** The columns this row holds a value for (upper case, in the order they were set or fetched). */
    public List<String> getColumns() {
        return new ArrayList<>(values.keySet());
    }

    public boolean hasColumn(String columnName) {
        return columnName != null && values.containsKey(columnName.toUpperCase());
    }

    /** Primary key column names of the table (empty for a table the database does not have). */
    public List<String> getPKColumns() {
        TableDefinition def = Database.getTable(tableName);
        return def == null ? new ArrayList<>() : def.getPrimaryKey();
    }

    List<String> getChangedColumns() {
        return new ArrayList<>(changed);
    }

    Map<String, Object> getCleanKey() {
        return cleanKey;
    }

    void markClean() {
        state = CLEAN;
        blind = false;
        changed.clear();
        cleanKey = new LinkedHashMap<>();
        for (String pk : getPKColumns()) {
            cleanKey.put(pk.toUpperCase(), resolved(values.get(pk.toUpperCase())));
        }
    }

    Map<String, Object> getValues() {
        return values;
    }

    static Object resolved(Object v) {
        return v instanceof UniqueValueHolder ? ((UniqueValueHolder) v).getValue() : v;
    }

    @Override
    public Object clone() {
        try {
            Row r = (Row) super.clone();
            r.values = new LinkedHashMap<>(values);
            r.changed = new LinkedHashSet<>(changed);
            r.cleanKey = cleanKey == null ? null : new LinkedHashMap<>(cleanKey);
            return r;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return tableName + values;
    }
}
