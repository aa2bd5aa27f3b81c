/* Stand-in for the persistence library's writable DataObject: rows per table in insertion (query) order, in-memory criteria matching, merging without duplicates (the host's persistence library is not available). */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.internal.RowMatcher;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class WritableDataObject implements DataObject {

    private static final long serialVersionUID = 1L;

    /** Upper-case table name -> rows in order. */
    private final LinkedHashMap<String, List<Row>> tables = new LinkedHashMap<>();

    public WritableDataObject() {
    }

    private List<Row> rows(String tableName) {
        List<Row> list = tableName == null ? null : tables.get(tableName.toUpperCase());
        return list == null ? new ArrayList<>() : list;
    }

    private boolean containsInstance(Row row) {
        for (Row r : rows(row.getTableName())) {
            if (r == row) {
                return true;
            }
        }
        return false;
    }

    /** Appends a row without any checks (used when reading query results). */
    void appendRow(Row row) {
        tables.computeIfAbsent(row.getTableName().toUpperCase(), k -> new ArrayList<>()).add(row);
    }

    @Override
    public void addRow(Row row) throws DataAccessException {
        if (row == null) {
            throw new DataAccessException("Cannot add a null row");
        }
        if (!containsInstance(row)) {
            appendRow(row);
        }
    }

    @Override
    public void updateRow(Row row) throws DataAccessException {
        if (row == null) {
            throw new DataAccessException("Cannot update a null row");
        }
        if (containsInstance(row)) {
            if (row.state == Row.CLEAN) {
                row.state = Row.UPDATED;
            }
            return;
        }
        Row existing = findByKey(row);
        if (existing == null) {
            throw new DataAccessException("No row of " + row.getTableName() + " in this DataObject matches " + row);
        }
        for (Map.Entry<String, Object> e : row.getValues().entrySet()) {
            if (isOwnHolder(row, e.getValue())) {
                continue;
            }
            if (!Objects.equals(existing.get(e.getKey()), e.getValue()) || !existing.hasColumn(e.getKey())) {
                existing.set(e.getKey(), e.getValue());
            }
        }
        if (existing.state == Row.CLEAN) {
            existing.state = Row.UPDATED;
        }
    }

    @Override
    public void updateBlindly(Row row) throws DataAccessException {
        if (row == null) {
            throw new DataAccessException("Cannot update a null row");
        }
        for (String pk : row.getPKColumns()) {
            Object v = Row.resolved(row.get(pk));
            if (v == null) {
                throw new DataAccessException("updateBlindly needs the primary key " + pk + " of " + row);
            }
        }
        row.blind = true;
        row.state = Row.UPDATED;
        if (!containsInstance(row)) {
            appendRow(row);
        }
    }

    /** The row of this DataObject with the same primary key, else the same unique key, else the only row of that table. */
    private Row findByKey(Row row) {
        List<Row> list = rows(row.getTableName());
        List<String> pk = row.getPKColumns();
        if (!pk.isEmpty() && keySet(row, pk)) {
            for (Row r : list) {
                if (sameValues(row, r, pk)) {
                    return r;
                }
            }
            return null;
        }
        com.adventnet.db.internal.TableDefinition def = com.adventnet.db.internal.Database.getTable(row.getTableName());
        if (def != null) {
            for (List<String> uk : def.getUniqueKeys()) {
                if (keySet(row, uk)) {
                    for (Row r : list) {
                        if (sameValues(row, r, uk)) {
                            return r;
                        }
                    }
                }
            }
        }
        return list.size() == 1 ? list.get(0) : null;
    }

    private static boolean keySet(Row row, List<String> cols) {
        for (String c : cols) {
            if (!row.hasColumn(c) || row.get(c) == null || isOwnHolder(row, row.get(c))) {
                return false;
            }
        }
        return true;
    }

    private static boolean sameValues(Row a, Row b, List<String> cols) {
        for (String c : cols) {
            if (!RowMatcher.valuesEqual(a.get(c), b.get(c), false)) {
                return false;
            }
        }
        return true;
    }

    static boolean isOwnHolder(Row row, Object value) {
        return value instanceof UniqueValueHolder && ((UniqueValueHolder) value).getOwner() == row;
    }

    @Override
    public Row getRow(String tableName) throws DataAccessException {
        List<Row> list = rows(tableName);
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public Row getRow(String tableName, Criteria criteria) throws DataAccessException {
        for (Row r : rows(tableName)) {
            if (RowMatcher.matches(r, criteria)) {
                return r;
            }
        }
        // A single criterion on another table of this DataObject finds the row related to a matching row of that
        // table: both rows hold the same value in every column they share (the foreign key between them).
        String other = criteria != null && criteria.getOperator() == null && criteria.getColumn() != null
                ? criteria.getColumn().getTableAlias() : null;
        if (other != null && !other.equalsIgnoreCase(tableName)) {
            for (Row o : rows(other)) {
                if (RowMatcher.matches(o, criteria)) {
                    for (Row r : rows(tableName)) {
                        if (related(r, o)) {
                            return r;
                        }
                    }
                }
            }
        }
        return null;
    }

    private static boolean related(Row a, Row b) {
        boolean shared = false;
        for (String col : a.getColumns()) {
            if (a.get(col) != null && b.get(col) != null) {
                if (!RowMatcher.valuesEqual(a.get(col), b.get(col), false)) {
                    return false;
                }
                shared = true;
            }
        }
        return shared;
    }

    @Override
    public Row getRow(String tableName, Row keyRow) throws DataAccessException {
        for (Row r : rows(tableName)) {
            if (r == keyRow) {
                return r;
            }
        }
        for (Row r : rows(tableName)) {
            if (sameValues(r, keyRow)) {
                return r;
            }
        }
        return null;
    }

    /** Whether the row holds every value of the key row (the key row's own generated key aside). */
    private boolean sameValues(Row r, Row keyRow) {
        for (Map.Entry<String, Object> e : keyRow.getValues().entrySet()) {
            if (!isOwnHolder(keyRow, e.getValue()) && !RowMatcher.valuesEqual(r.get(e.getKey()), e.getValue(), false)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Row getFirstRow(String tableName) throws DataAccessException {
        return getRow(tableName);
    }

    @Override
    public Iterator getRows(String tableName) throws DataAccessException {
        return new ArrayList<>(rows(tableName)).iterator();
    }

    @Override
    public Iterator getRows(String tableName, Criteria criteria) throws DataAccessException {
        List<Row> list = new ArrayList<>();
        for (Row r : rows(tableName)) {
            if (RowMatcher.matches(r, criteria)) {
                list.add(r);
            }
        }
        return list.iterator();
    }

    @Override
    public Object getFirstValue(String tableName, String columnName) throws DataAccessException {
        Row r = getRow(tableName);
        return r == null ? null : r.get(columnName);
    }

    /** The value at a 1-based column position of the first row of the table. */
    @Override
    public Object getFirstValue(String tableName, int columnIndex) throws DataAccessException {
        Row r = getRow(tableName);
        return r == null ? null : r.get(columnIndex);
    }

    @Override
    public Object getValue(String tableName, String columnName, Criteria criteria) throws DataAccessException {
        Row r = getRow(tableName, criteria);
        return r == null ? null : r.get(columnName);
    }

    /** A row of this DataObject whose values equal every value of the given row (its own generated key aside). */
    @Override
    public Row findRow(Row row) throws DataAccessException {
        for (Row r : rows(row.getTableName())) {
            if (r == row || sameValues(r, row)) {
                return r;
            }
        }
        return null;
    }

    @Override
    public boolean containsTable(String tableName) throws DataAccessException {
        return !rows(tableName).isEmpty();
    }

    @Override
    public boolean isEmpty() {
        for (List<Row> list : tables.values()) {
            if (!list.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int size(String tableName) throws DataAccessException {
        return rows(tableName).size();
    }

    /** Appends the other DataObject's rows (keeping their state), skipping rows already held (same instance, or a clean row with the same primary key). */
    @Override
    public void merge(DataObject dataObject) throws DataAccessException {
        if (dataObject == null || dataObject == this) {
            return;
        }
        for (String table : dataObject.getTableNames()) {
            Iterator it = dataObject.getRows(table);
            while (it.hasNext()) {
                Row row = (Row) it.next();
                if (containsInstance(row)) {
                    continue;
                }
                if (row.state != Row.NEW) {
                    List<String> pk = row.getPKColumns();
                    boolean dup = false;
                    if (!pk.isEmpty() && keySet(row, pk)) {
                        for (Row r : rows(table)) {
                            if (r.state != Row.NEW && sameValues(row, r, pk)) {
                                dup = true;
                                break;
                            }
                        }
                    }
                    if (dup) {
                        continue;
                    }
                }
                appendRow(row);
            }
        }
    }

    /** Sets the column on every row of the table; rows read from the database become changed rows. */
    @Override
    public void set(String tableName, String columnName, Object value) throws DataAccessException {
        for (Row r : rows(tableName)) {
            r.set(columnName, value);
            if (r.state == Row.CLEAN) {
                r.state = Row.UPDATED;
            }
        }
    }

    @Override
    public List<String> getTableNames() {
        List<String> names = new ArrayList<>();
        for (List<Row> list : tables.values()) {
            if (!list.isEmpty()) {
                names.add(list.get(0).getTableName());
            }
        }
        return names;
    }

    /** Every row in table order (used when writing). */
    List<Row> allRows() {
        List<Row> list = new ArrayList<>();
        for (List<Row> l : tables.values()) {
            list.addAll(l);
        }
        return list;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("DataObject{");
        for (List<Row> list : tables.values()) {
            for (Row r : list) {
                sb.append("\n  ").append(r);
            }
        }
        return sb.append("\n}").toString();
    }
}
