/* Stand-in for the persistence library's Persistence implementation on the embedded H2 database: select queries become DataObjects (rows per table, de-duplicated by primary key), added rows are inserted with their generated keys resolved in place, changed rows are updated by key (the host's persistence library is not available). */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.internal.Database;
import com.adventnet.db.internal.SqlBuilder;
import com.adventnet.db.internal.TableDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.internal.RowMatcher;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PersistenceImpl implements Persistence {

    private static final Logger LOGGER = Logger.getLogger(PersistenceImpl.class.getName());
    private static final PersistenceImpl INSTANCE = new PersistenceImpl();

    protected PersistenceImpl() {
    }

    /** The single instance; the first call boots the database. */
    public static Persistence getInstance() {
        Database.boot();
        return INSTANCE;
    }

    private static Connection connection() throws DataAccessException {
        try {
            return RelationalAPI.getInstance().getConnection();
        } catch (SQLException | RuntimeException e) {
            throw new DataAccessException("Cannot open a database connection: " + e.getMessage(), e);
        }
    }

    @Override
    public DataObject constructDataObject() throws DataAccessException {
        return new WritableDataObject();
    }

    // ------------------------------------------------------------------ reading

    @Override
    public DataObject get(SelectQuery query) throws DataAccessException {
        SqlBuilder.SelectPlan plan;
        try {
            plan = SqlBuilder.select(query);
        } catch (RuntimeException e) {
            throw new DataAccessException("Cannot build the query " + query + ": " + e.getMessage(), e);
        }
        WritableDataObject dobj = new WritableDataObject();
        // table (upper) -> key -> row, to de-duplicate rows
        Map<String, Map<List<Object>, Row>> seen = new HashMap<>();
        // group the plain columns by the table alias they come from
        LinkedHashMap<String, List<Integer>> groups = new LinkedHashMap<>();
        for (int i = 0; i < plan.items.size(); i++) {
            SqlBuilder.SelectItem item = plan.items.get(i);
            if (item.sourceAlias != null && item.rowTable != null) {
                groups.computeIfAbsent(item.sourceAlias, k -> new ArrayList<>()).add(i);
            }
        }
        try (Connection c = connection(); PreparedStatement ps = c.prepareStatement(plan.getText())) {
            SqlBuilder.bind(ps, plan.getParams());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    for (List<Integer> idx : groups.values()) {
                        String table = plan.items.get(idx.get(0)).rowTable;
                        LinkedHashMap<String, Object> data = new LinkedHashMap<>();
                        for (int i : idx) {
                            String col = plan.items.get(i).columnName.toUpperCase();
                            if (!data.containsKey(col)) {
                                data.put(col, SqlBuilder.read(rs, i + 1));
                            }
                        }
                        addFetched(dobj, seen, table, data);
                    }
                }
            }
        } catch (SQLException | RuntimeException e) {
            throw new DataAccessException(e.getMessage() + " [" + plan.getText() + "]", e);
        }
        return dobj;
    }

    private static void addFetched(WritableDataObject dobj, Map<String, Map<List<Object>, Row>> seen, String table,
            LinkedHashMap<String, Object> data) {
        TableDefinition def = Database.getTable(table);
        List<Object> key = new ArrayList<>();
        boolean pkSelected = def != null && !def.getPrimaryKey().isEmpty();
        if (pkSelected) {
            for (String pk : def.getPrimaryKey()) {
                if (!data.containsKey(pk.toUpperCase())) {
                    pkSelected = false;
                    break;
                }
                key.add(data.get(pk.toUpperCase()));
            }
        }
        boolean allNull = true;
        for (Object v : (pkSelected ? key : new ArrayList<>(data.values()))) {
            if (v != null) {
                allNull = false;
                break;
            }
        }
        if (allNull) {
            return;
        }
        if (!pkSelected) {
            key = new ArrayList<>(data.values());
        }
        Map<List<Object>, Row> rows = seen.computeIfAbsent(table.toUpperCase(), k -> new HashMap<>());
        Row existing = rows.get(key);
        if (existing != null) {
            for (Map.Entry<String, Object> e : data.entrySet()) {
                if (!existing.hasColumn(e.getKey())) {
                    existing.getValues().put(e.getKey(), e.getValue());
                }
            }
            return;
        }
        Row row = Row.fetched(table, data);
        rows.put(key, row);
        dobj.appendRow(row);
    }

    @Override
    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        SelectQuery q = new SelectQueryImpl(Table.getTable(tableName));
        q.addSelectColumn(Column.getColumn(tableName, "*"));
        q.setCriteria(criteria);
        return get(q);
    }

    @Override
    public DataObject get(String tableName, Row keyRow) throws DataAccessException {
        Criteria criteria = null;
        for (String col : keyRow.getColumns()) {
            Object v = keyRow.get(col);
            if (v == null || (v instanceof UniqueValueHolder && !((UniqueValueHolder) v).isResolved())) {
                continue;
            }
            Criteria c = new Criteria(Column.getColumn(tableName, col), v, QueryConstants.EQUAL);
            criteria = criteria == null ? c : criteria.and(c);
        }
        return get(tableName, criteria);
    }

    // ------------------------------------------------------------------ writing rows

    @Override
    public DataObject add(DataObject dataObject) throws DataAccessException {
        return write(dataObject);
    }

    @Override
    public DataObject update(DataObject dataObject) throws DataAccessException {
        return write(dataObject);
    }

    private static List<Row> rowsOf(DataObject dobj) throws DataAccessException {
        if (dobj instanceof WritableDataObject) {
            return ((WritableDataObject) dobj).allRows();
        }
        List<Row> list = new ArrayList<>();
        for (String t : dobj.getTableNames()) {
            Iterator it = dobj.getRows(t);
            while (it.hasNext()) {
                list.add((Row) it.next());
            }
        }
        return list;
    }

    /** Inserts the new rows (a row that uses another new row's generated key after that row) and updates the changed rows, in one transaction. */
    private DataObject write(DataObject dobj) throws DataAccessException {
        if (dobj == null) {
            throw new DataAccessException("Cannot write a null DataObject");
        }
        List<Row> all = rowsOf(dobj);
        List<Row> inserts = new ArrayList<>();
        List<Row> updates = new ArrayList<>();
        for (Row r : all) {
            if (r.state == Row.NEW) {
                inserts.add(r);
            } else if (r.state == Row.UPDATED) {
                updates.add(r);
            }
        }
        if (inserts.isEmpty() && updates.isEmpty()) {
            return dobj;
        }
        List<Row> ordered = orderInserts(inserts);
        List<UniqueValueHolder> resolved = new ArrayList<>();
        Map<String, String> explicitIdentities = new LinkedHashMap<>();
        Connection c = connection();
        try {
            c.setAutoCommit(false);
            for (Row r : ordered) {
                insert(c, r, resolved, explicitIdentities);
            }
            for (Row r : updates) {
                updateRow(c, r);
            }
            c.commit();
            c.setAutoCommit(true);
            moveIdentitiesPast(c, explicitIdentities);
        } catch (SQLException | RuntimeException e) {
            try {
                c.rollback();
            } catch (SQLException ex) {
                LOGGER.log(Level.WARNING, "Rollback failed", ex);
            }
            for (UniqueValueHolder h : resolved) {
                h.setValue(null);
            }
            throw new DataAccessException("Writing the DataObject failed: " + e.getMessage(), e);
        } finally {
            try {
                c.close();
            } catch (SQLException e) {
                LOGGER.log(Level.FINE, "Close failed", e);
            }
        }
        for (Row r : ordered) {
            resolveInPlace(r);
            r.markClean();
        }
        for (Row r : updates) {
            resolveInPlace(r);
            r.markClean();
        }
        return dobj;
    }

    private static void resolveInPlace(Row r) {
        for (Map.Entry<String, Object> e : r.getValues().entrySet()) {
            if (e.getValue() instanceof UniqueValueHolder && ((UniqueValueHolder) e.getValue()).isResolved()) {
                e.setValue(((UniqueValueHolder) e.getValue()).getValue());
            }
        }
    }

    /** Keeps the DataObject order, except that a row waits for the new rows whose generated keys it uses. */
    private static List<Row> orderInserts(List<Row> inserts) {
        Map<Row, Boolean> pending = new IdentityHashMap<>();
        for (Row r : inserts) {
            pending.put(r, Boolean.TRUE);
        }
        List<Row> remaining = new ArrayList<>(inserts);
        List<Row> ordered = new ArrayList<>();
        while (!remaining.isEmpty()) {
            Row pick = null;
            for (Row r : remaining) {
                boolean ready = true;
                for (Object v : r.getValues().values()) {
                    if (v instanceof UniqueValueHolder) {
                        Object owner = ((UniqueValueHolder) v).getOwner();
                        if (owner != r && owner != null && pending.containsKey(owner) && !((UniqueValueHolder) v).isResolved()) {
                            ready = false;
                            break;
                        }
                    }
                }
                if (ready) {
                    pick = r;
                    break;
                }
            }
            if (pick == null) {
                pick = remaining.get(0);
            }
            remaining.remove(pick);
            pending.remove(pick);
            ordered.add(pick);
        }
        return ordered;
    }

    private static TableDefinition definition(Row r) {
        TableDefinition def = Database.getTable(r.getTableName());
        if (def == null) {
            throw new IllegalArgumentException("The database has no table " + r.getTableName());
        }
        return def;
    }

    /** After rows were inserted with explicit values in generated columns, the generator continues after the largest value. */
    private static void moveIdentitiesPast(Connection c, Map<String, String> identities) {
        for (Map.Entry<String, String> e : identities.entrySet()) {
            String table = e.getKey().substring(0, e.getKey().indexOf('.'));
            String col = e.getValue();
            try (PreparedStatement ps = c.prepareStatement("SELECT COALESCE(MAX(" + SqlBuilder.quote(col) + "), 0) FROM " + SqlBuilder.quote(table));
                    PreparedStatement base = c.prepareStatement("SELECT IDENTITY_BASE FROM INFORMATION_SCHEMA.COLUMNS"
                            + " WHERE TABLE_SCHEMA = 'PUBLIC' AND TABLE_NAME = ? AND COLUMN_NAME = ?")) {
                long max;
                try (ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    max = rs.getLong(1);
                }
                base.setString(1, table);
                base.setString(2, col);
                long next = Long.MAX_VALUE;
                try (ResultSet rs = base.executeQuery()) {
                    if (rs.next() && rs.getObject(1) != null) {
                        next = rs.getLong(1);
                    }
                }
                if (next <= max) {
                    try (java.sql.Statement st = c.createStatement()) {
                        st.execute("ALTER TABLE " + SqlBuilder.quote(table) + " ALTER COLUMN " + SqlBuilder.quote(col) + " RESTART WITH " + (max + 1));
                    }
                }
            } catch (SQLException ex) {
                LOGGER.log(Level.WARNING, "Could not move the generator of " + table + "." + col, ex);
            }
        }
    }

    private static void insert(Connection c, Row r, List<UniqueValueHolder> resolved, Map<String, String> explicitIdentities) throws SQLException {
        TableDefinition def = definition(r);
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        List<UniqueValueHolder> generated = new ArrayList<>();
        List<String> generatedCols = new ArrayList<>();
        for (Map.Entry<String, Object> e : r.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof UniqueValueHolder && ((UniqueValueHolder) v).getOwner() == r && !((UniqueValueHolder) v).isResolved()) {
                generated.add((UniqueValueHolder) v);
                generatedCols.add(e.getKey());
                continue;
            }
            if (!def.hasColumn(e.getKey())) {
                throw new IllegalArgumentException("Table " + r.getTableName() + " has no column " + e.getKey());
            }
            cols.add(e.getKey());
            vals.add(SqlBuilder.coerce(SqlBuilder.value(v), def.getDataType(e.getKey())));
            for (String g : def.getGeneratedColumns()) {
                if (g.equalsIgnoreCase(e.getKey()) && v != null) {
                    explicitIdentities.put(def.getName() + "." + g, g);
                }
            }
        }
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(SqlBuilder.quote(def.getName()));
        if (cols.isEmpty()) {
            sql.append(" DEFAULT VALUES");
        } else {
            sql.append(" (");
            for (int i = 0; i < cols.size(); i++) {
                sql.append(i > 0 ? ", " : "").append(SqlBuilder.quote(cols.get(i)));
            }
            sql.append(") VALUES (");
            for (int i = 0; i < cols.size(); i++) {
                sql.append(i > 0 ? ", ?" : "?");
            }
            sql.append(')');
        }
        String[] keyCols = new String[generatedCols.size()];
        for (int i = 0; i < keyCols.length; i++) {
            keyCols[i] = generatedCols.get(i).toUpperCase();
        }
        try (PreparedStatement ps = keyCols.length > 0 ? c.prepareStatement(sql.toString(), keyCols) : c.prepareStatement(sql.toString())) {
            SqlBuilder.bind(ps, vals);
            ps.executeUpdate();
            if (keyCols.length > 0) {
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    if (!keys.next()) {
                        throw new SQLException("No generated key returned for " + r.getTableName());
                    }
                    for (int i = 0; i < keyCols.length; i++) {
                        Object k = keys.getObject(i + 1);
                        if (k instanceof Integer || k instanceof Short) {
                            k = ((Number) k).longValue();
                        }
                        generated.get(i).setValue(k);
                        resolved.add(generated.get(i));
                    }
                }
            }
        } catch (SQLException e) {
            throw new SQLException(e.getMessage() + " [" + sql + " " + vals + "]", e.getSQLState(), e);
        }
        fillDefaults(c, r, def);
    }

    /** Reads back the columns the insert left to their database defaults. */
    private static void fillDefaults(Connection c, Row r, TableDefinition def) throws SQLException {
        List<String> missing = new ArrayList<>();
        for (String col : def.getColumns()) {
            if (!r.hasColumn(col)) {
                missing.add(col);
            }
        }
        List<String> pk = def.getPrimaryKey();
        if (missing.isEmpty() || pk.isEmpty()) {
            return;
        }
        List<Object> keyVals = new ArrayList<>();
        for (String k : pk) {
            Object v = Row.resolved(r.get(k));
            if (v == null) {
                return;
            }
            keyVals.add(v);
        }
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < missing.size(); i++) {
            sql.append(i > 0 ? ", " : "").append(SqlBuilder.quote(missing.get(i)));
        }
        sql.append(" FROM ").append(SqlBuilder.quote(def.getName())).append(" WHERE ");
        for (int i = 0; i < pk.size(); i++) {
            sql.append(i > 0 ? " AND " : "").append(SqlBuilder.quote(pk.get(i))).append(" = ?");
        }
        try (PreparedStatement ps = c.prepareStatement(sql.toString())) {
            SqlBuilder.bind(ps, keyVals);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    for (int i = 0; i < missing.size(); i++) {
                        r.getValues().put(missing.get(i).toUpperCase(), SqlBuilder.read(rs, i + 1));
                    }
                }
            }
        }
    }

    private static void updateRow(Connection c, Row r) throws SQLException {
        TableDefinition def = definition(r);
        List<String> pk = def.getPrimaryKey();
        if (pk.isEmpty()) {
            throw new IllegalArgumentException("Table " + r.getTableName() + " has no primary key to update a row by");
        }
        List<Object> keyVals = new ArrayList<>();
        Map<String, Object> cleanKey = r.getCleanKey();
        for (String k : pk) {
            Object v = cleanKey != null && !r.blind ? cleanKey.get(k.toUpperCase()) : Row.resolved(r.get(k));
            if (v == null) {
                v = Row.resolved(r.get(k));
            }
            if (v == null) {
                throw new IllegalArgumentException("Row of " + r.getTableName() + " has no value for key column " + k);
            }
            keyVals.add(v);
        }
        List<String> cols = new ArrayList<>();
        if (r.blind) {
            for (String col : r.getColumns()) {
                if (!containsIgnoreCase(pk, col)) {
                    cols.add(col);
                }
            }
        } else {
            for (String col : r.getChangedColumns()) {
                if (!containsIgnoreCase(pk, col) || !RowMatcher.valuesEqual(r.get(col), cleanKey == null ? null : cleanKey.get(col), false)) {
                    cols.add(col);
                }
            }
        }
        if (cols.isEmpty()) {
            return;
        }
        List<Object> vals = new ArrayList<>();
        StringBuilder sql = new StringBuilder("UPDATE ").append(SqlBuilder.quote(def.getName())).append(" SET ");
        for (int i = 0; i < cols.size(); i++) {
            if (!def.hasColumn(cols.get(i))) {
                throw new IllegalArgumentException("Table " + r.getTableName() + " has no column " + cols.get(i));
            }
            sql.append(i > 0 ? ", " : "").append(SqlBuilder.quote(cols.get(i))).append(" = ?");
            vals.add(SqlBuilder.coerce(SqlBuilder.value(r.get(cols.get(i))), def.getDataType(cols.get(i))));
        }
        sql.append(" WHERE ");
        for (int i = 0; i < pk.size(); i++) {
            sql.append(i > 0 ? " AND " : "").append(SqlBuilder.quote(pk.get(i))).append(" = ?");
        }
        vals.addAll(keyVals);
        try (PreparedStatement ps = c.prepareStatement(sql.toString())) {
            SqlBuilder.bind(ps, vals);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new SQLException(e.getMessage() + " [" + sql + " " + vals + "]", e.getSQLState(), e);
        }
    }

    private static boolean containsIgnoreCase(List<String> list, String s) {
        for (String x : list) {
            if (x.equalsIgnoreCase(s)) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ update / delete queries

    @Override
    public int update(UpdateQuery query) throws DataAccessException {
        SqlBuilder.Sql sql;
        try {
            sql = SqlBuilder.update(query);
        } catch (RuntimeException e) {
            throw new DataAccessException("Cannot build the update of " + query.getTableName() + ": " + e.getMessage(), e);
        }
        if (sql == null) {
            return 0;
        }
        return execute(sql);
    }

    @Override
    public int delete(DeleteQuery query) throws DataAccessException {
        SqlBuilder.Sql sql;
        try {
            sql = SqlBuilder.delete(query);
        } catch (RuntimeException e) {
            throw new DataAccessException("Cannot build the delete of " + query.getTableName() + ": " + e.getMessage(), e);
        }
        return execute(sql);
    }

    /** Deletes from the table that the criteria's first column names. */
    @Override
    public int delete(Criteria criteria) throws DataAccessException {
        Criteria c = criteria;
        while (c != null && c.getOperator() != null) {
            c = c.getLeftCriteria();
        }
        if (c == null || c.getColumn() == null || c.getColumn().getTableAlias() == null) {
            throw new DataAccessException("Cannot tell the table to delete from: " + criteria);
        }
        return delete(c.getColumn().getTableAlias(), criteria);
    }

    @Override
    public int delete(String tableName, Criteria criteria) throws DataAccessException {
        SqlBuilder.Sql sql;
        try {
            sql = SqlBuilder.delete(tableName, null, criteria);
        } catch (RuntimeException e) {
            throw new DataAccessException("Cannot build the delete of " + tableName + ": " + e.getMessage(), e);
        }
        return execute(sql);
    }

    private static int execute(SqlBuilder.Sql sql) throws DataAccessException {
        try (Connection c = connection(); PreparedStatement ps = c.prepareStatement(sql.getText())) {
            SqlBuilder.bind(ps, sql.getParams());
            return ps.executeUpdate();
        } catch (SQLException | RuntimeException e) {
            throw new DataAccessException(e.getMessage() + " [" + sql.getText() + "]", e);
        }
    }
}
