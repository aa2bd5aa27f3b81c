/* Part of the stand-in for the host's persistence library: one table's metadata (columns, primary key, generated columns, unique keys) as read from H2's INFORMATION_SCHEMA (the host's persistence library is not available). */
package com.adventnet.db.internal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TableDefinition {

    private final String name;
    /** Column name -> SQL data type name, in ordinal order. */
    private final Map<String, String> columnTypes = new LinkedHashMap<>();
    private final List<String> primaryKey = new ArrayList<>();
    private final Set<String> generated = new LinkedHashSet<>();
    private final List<List<String>> uniqueKeys = new ArrayList<>();

    public TableDefinition(String name) {
        this.name = name;
    }

    /** The table name as stored in the database (upper case). */
    public String getName() {
        return name;
    }

    public List<String> getColumns() {
        return new ArrayList<>(columnTypes.keySet());
    }

    public boolean hasColumn(String column) {
        return column != null && columnTypes.containsKey(column.toUpperCase());
    }

    public String getDataType(String column) {
        return column == null ? null : columnTypes.get(column.toUpperCase());
    }

    public boolean isCharacter(String column) {
        String t = getDataType(column);
        return t != null && (t.contains("CHAR") || t.contains("CLOB"));
    }

    public List<String> getPrimaryKey() {
        return primaryKey;
    }

    public Set<String> getGeneratedColumns() {
        return generated;
    }

    public List<List<String>> getUniqueKeys() {
        return uniqueKeys;
    }

    void addColumn(String column, String type, boolean isGenerated) {
        columnTypes.put(column, type);
        if (isGenerated) {
            generated.add(column);
        }
    }
}
