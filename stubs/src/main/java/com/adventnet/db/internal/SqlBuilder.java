/* Part of the stand-in for the host's persistence library: turns the query model (SelectQuery, DeleteQuery, UpdateQuery, Criteria, Join, DerivedTable, ...) into H2 SQL with quoted identifiers and a ? parameter for every value (the host's persistence library is not available). */
package com.adventnet.db.internal;

import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.internal.RowMatcher;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class SqlBuilder {

    private static final Logger LOGGER = Logger.getLogger(SqlBuilder.class.getName());

    private SqlBuilder() {
    }

    /** SQL text with its parameter values in order. */
    public static class Sql {
        public final StringBuilder text = new StringBuilder();
        public final List<Object> params = new ArrayList<>();

        Sql add(String s) {
            text.append(s);
            return this;
        }

        Sql add(Sql other) {
            text.append(other.text);
            params.addAll(other.params);
            return this;
        }

        Sql param(Object value) {
            text.append('?');
            params.add(value);
            return this;
        }

        public String getText() {
            return text.toString();
        }

        public List<Object> getParams() {
            return params;
        }

        @Override
        public String toString() {
            return text + " " + params;
        }
    }

    /** One column of a select result. */
    public static class SelectItem {
        /** The name readers use: the column alias if set, else the column name (original case). */
        public String label;
        /** Output name in SQL (upper case). */
        public String name;
        /** The plain column name (original case) or null for a computed column. */
        public String columnName;
        /** For a plain table column: the alias of its table in the query (upper case). */
        public String sourceAlias;
        /** For a plain table column: the table name rows are filed under (real table, or derived table name). */
        public String rowTable;
        /** A COUNT without an explicit type: read back as Integer. */
        public boolean countAsInteger;
    }

    /** A select statement with its result columns. */
    public static class SelectPlan extends Sql {
        public final List<SelectItem> items = new ArrayList<>();
    }

    /** A table of the FROM clause. */
    private static class Source {
        String alias;          // upper case
        String originalAlias;
        String realTable;      // null for a derived table
        SelectPlan derived;    // for a derived table
        /** True when the derived table's column of that name is a COUNT read back as Integer. */
        boolean derivedCount(String column) {
            if (derived != null) {
                for (SelectItem i : derived.items) {
                    if (i.name.equalsIgnoreCase(column)) {
                        return i.countAsInteger;
                    }
                }
            }
            return false;
        }

        List<String> columns() {
            List<String> cols = new ArrayList<>();
            if (derived != null) {
                for (SelectItem i : derived.items) {
                    cols.add(i.name);
                }
            } else {
                TableDefinition def = Database.getTable(realTable);
                if (def != null) {
                    cols.addAll(def.getColumns());
                }
            }
            return cols;
        }
    }

    private static class Scope {
        final Scope outer;
        final LinkedHashMap<String, Source> sources = new LinkedHashMap<>();

        Scope(Scope outer) {
            this.outer = outer;
        }

        /** The alias to use for a table reference (alias or real table name), looking into outer queries too. */
        String resolve(String tableRef) {
            String up = tableRef.toUpperCase();
            for (Scope s = this; s != null; s = s.outer) {
                if (s.sources.containsKey(up)) {
                    return up;
                }
                for (Source src : s.sources.values()) {
                    if (src.realTable != null && src.realTable.equalsIgnoreCase(tableRef)) {
                        return src.alias;
                    }
                }
            }
            return up;
        }

        Source find(String tableRef) {
            if (tableRef == null) {
                return null;
            }
            String alias = resolve(tableRef);
            for (Scope s = this; s != null; s = s.outer) {
                if (s.sources.containsKey(alias)) {
                    return s.sources.get(alias);
                }
            }
            return null;
        }
    }

    public static String quote(String identifier) {
        return "\"" + identifier.toUpperCase().replace("\"", "\"\"") + "\"";
    }

    // ------------------------------------------------------------------ SELECT

    public static SelectPlan select(SelectQuery query) {
        return select(query, null, false);
    }

    private static SelectPlan select(SelectQuery query, Scope outer, boolean nested) {
        if (query == null) {
            throw new IllegalArgumentException("The select query is null");
        }
        if (!(query instanceof SelectQueryImpl)) {
            throw new IllegalArgumentException("Unsupported query type " + query);
        }
        SelectQueryImpl q = (SelectQueryImpl) query;
        Scope scope = new Scope(outer);
        List<Sql> extraWhere = new ArrayList<>();
        Sql from = from(q.getBaseTable(), q.getJoins(), scope, extraWhere);

        SelectPlan plan = new SelectPlan();
        Sql sel = new Sql();
        Set<String> names = new HashSet<>();
        boolean first = true;
        List<Column> columns = new ArrayList<>();
        for (Column c : q.getSelectColumns()) {
            if (c != null) {
                columns.add(c);
            }
        }
        if (columns.isEmpty()) {
            columns = new ArrayList<>();
            columns.add(new Column(null, "*"));
        }
        for (Column c : columns) {
            if (c == null) {
                continue;
            }
            if (c.getFunction() == null && "*".equals(c.getColumnName())) {
                List<Source> srcs = new ArrayList<>();
                if (c.getTableAlias() == null) {
                    srcs.addAll(scope.sources.values());
                } else {
                    Source s = scope.find(c.getTableAlias());
                    if (s == null) {
                        throw new IllegalArgumentException("Table " + c.getTableAlias() + " is not in the query");
                    }
                    srcs.add(s);
                }
                for (Source s : srcs) {
                    for (String col : s.columns()) {
                        SelectItem item = new SelectItem();
                        item.columnName = col;
                        item.label = col;
                        item.sourceAlias = s.alias;
                        item.rowTable = s.realTable != null ? s.realTable : s.originalAlias;
                        item.name = unique(col.toUpperCase(), names, nested);
                        item.countAsInteger = s.derivedCount(col);
                        sel.add(first ? "" : ", ").add(quote(s.alias) + "." + quote(col) + " AS " + quote(item.name));
                        first = false;
                        plan.items.add(item);
                    }
                }
                continue;
            }
            SelectItem item = new SelectItem();
            String base = c.getColumnAlias() != null ? c.getColumnAlias() : c.getColumnName();
            item.label = base;
            item.name = unique(base.toUpperCase(), names, nested);
            if (c.getFunction() == null && c.getColumnName() != null) {
                item.columnName = c.getColumnName();
                Source s = c.getTableAlias() == null ? onlySourceWith(scope, c.getColumnName()) : scope.find(c.getTableAlias());
                if (s != null && scope.sources.containsValue(s)) {
                    item.sourceAlias = s.alias;
                    item.rowTable = s.realTable != null ? s.realTable : s.originalAlias;
                }
                if (s != null) {
                    item.countAsInteger = s.derivedCount(c.getColumnName()) && c.getType() == Types.OTHER && c.getDataType() == null;
                }
            }
            if ("COUNT".equals(c.getFunction())) {
                item.countAsInteger = c.getDataType() == null && c.getType() == Types.OTHER;
            }
            sel.add(first ? "" : ", ").add(expr(c, scope)).add(" AS " + quote(item.name));
            first = false;
            plan.items.add(item);
        }

        plan.add("SELECT ");
        if (q.isDistinct()) {
            plan.add("DISTINCT ");
        }
        plan.add(sel).add(" FROM ").add(from);
        plan.add(where(q.getCriteria(), extraWhere, scope));
        GroupByClause gb = q.getGroupByClause();
        if (gb != null) {
            Sql group = new Sql();
            boolean first2 = true;
            for (Column c : gb.getGroupByColumns()) {
                if (c == null) {
                    continue;
                }
                if (c.getFunction() == null && "*".equals(c.getColumnName())) {
                    // T.* (or *) groups by every column of that table (or of every table).
                    List<Source> srcs = new ArrayList<>();
                    if (c.getTableAlias() == null) {
                        srcs.addAll(scope.sources.values());
                    } else if (scope.find(c.getTableAlias()) != null) {
                        srcs.add(scope.find(c.getTableAlias()));
                    }
                    for (Source src : srcs) {
                        for (String col : src.columns()) {
                            group.add(first2 ? "" : ", ").add(quote(src.alias) + "." + quote(col));
                            first2 = false;
                        }
                    }
                    continue;
                }
                group.add(first2 ? "" : ", ").add(expr(c, scope));
                first2 = false;
            }
            if (!first2) {
                plan.add(" GROUP BY ").add(group);
            }
            if (gb.getCriteriaForHavingClause() != null) {
                plan.add(" HAVING ").add(criteria(gb.getCriteriaForHavingClause(), scope));
            }
        }
        boolean f = true;
        for (SortColumn sc : q.getSortColumns()) {
            Column c = sc == null ? null : sc.getColumn();
            if (c == null) {
                continue;
            }
            if (c.getFunction() == null && c.getTableAlias() != null && scope.find(c.getTableAlias()) == null) {
                // A sort column of a table the query does not have is left out.
                LOGGER.log(Level.FINE, "Sort column {0} skipped: its table is not in the query", c);
                continue;
            }
            plan.add(f ? " ORDER BY " : ", ").add(sortExpr(c, q, scope, plan)).add(sc.isAscending() ? " ASC" : " DESC");
            f = false;
        }
        Range r = q.getRange();
        if (r != null) {
            // A row count of 0 (or less) sets no limit: the range only skips the first rows.
            if (r.getNumberOfObjects() > 0) {
                plan.add(" LIMIT ").param(r.getNumberOfObjects());
            }
            plan.add(" OFFSET ").param(Math.max(0, r.getStartIndex()));
        }
        return plan;
    }

    private static Source onlySourceWith(Scope scope, String column) {
        Source found = null;
        for (Source s : scope.sources.values()) {
            if (s.columns().contains(column.toUpperCase())) {
                if (found != null) {
                    return null;
                }
                found = s;
            }
        }
        return found;
    }

    private static String unique(String name, Set<String> names, boolean nested) {
        String n = name;
        if (nested) {
            int i = 2;
            while (names.contains(n)) {
                n = name + "_" + i++;
            }
        }
        names.add(n);
        return n;
    }

    /** ORDER BY: a select column with an alias is ordered by its alias; a bare name that is a select alias too. */
    private static Sql sortExpr(Column c, SelectQueryImpl q, Scope scope, SelectPlan plan) {
        for (int i = 0; i < q.getSelectColumns().size(); i++) {
            Column s = q.getSelectColumns().get(i);
            if (s == c && s.getColumnAlias() != null) {
                return new Sql().add(quote(s.getColumnAlias()));
            }
        }
        if (c.getFunction() == null && c.getTableAlias() == null) {
            for (SelectItem item : plan.items) {
                if (item.label != null && item.label.equalsIgnoreCase(c.getColumnName())) {
                    return new Sql().add(quote(item.name));
                }
            }
        }
        if (c.getFunction() != null) {
            for (Column s : q.getSelectColumns()) {
                if (s.getColumnAlias() != null && s.equals(c)) {
                    return new Sql().add(quote(s.getColumnAlias()));
                }
            }
        }
        return expr(c, scope);
    }

    /**
     * FROM with its joins. Joins are taken in order, each as soon as one of its tables is in the query;
     * a join whose referenced table is already there adds its base table instead. An inner join between
     * two tables already in the query adds its condition to {@code extraWhere}; such a left join is dropped.
     */
    private static Sql from(Table base, List<Join> joins, Scope scope, List<Sql> extraWhere) {
        Sql sql = new Sql();
        sql.add(tableSql(base, scope));
        List<Join> pending = new ArrayList<>(joins);
        while (!pending.isEmpty()) {
            Join join = null;
            boolean reversed = false;
            for (Join j : pending) {
                boolean baseIn = inScope(scope, j.getBaseTable());
                boolean refIn = inScope(scope, j.getReferencedTable());
                if (baseIn || refIn) {
                    join = j;
                    reversed = refIn && !baseIn;
                    break;
                }
            }
            if (join == null) {
                join = pending.get(0);
            }
            pending.remove(join);
            if (inScope(scope, join.getBaseTable()) && inScope(scope, join.getReferencedTable())) {
                if (join.getJoinType() != Join.LEFT_JOIN) {
                    extraWhere.add(joinCondition(join, scope));
                } else {
                    LOGGER.log(Level.FINE, "Left join between two tables already in the query dropped: {0}", join);
                }
                continue;
            }
            Table added = reversed ? join.getBaseTable() : join.getReferencedTable();
            sql.add(join.getJoinType() == Join.LEFT_JOIN ? " LEFT OUTER JOIN " : " INNER JOIN ");
            sql.add(tableSql(added, scope));
            sql.add(" ON ").add(joinCondition(join, scope));
        }
        return sql;
    }

    private static Sql joinCondition(Join join, Scope scope) {
        if (join.getCriteria() != null) {
            return criteria(join.getCriteria(), scope);
        }
        Sql sql = new Sql();
        String[] bc = join.getBaseTableColumns();
        String[] rc = join.getReferencedTableColumns();
        String ba = scope.resolve(join.getBaseTable().getTableAlias());
        String ra = scope.resolve(join.getReferencedTable().getTableAlias());
        if (bc == null || rc == null || bc.length != rc.length || bc.length == 0) {
            throw new IllegalArgumentException("Join columns do not pair up: " + join);
        }
        for (int i = 0; i < bc.length; i++) {
            sql.add(i > 0 ? " AND " : "").add(quote(ba) + "." + quote(bc[i]) + " = " + quote(ra) + "." + quote(rc[i]));
        }
        return sql;
    }

    private static Sql where(Criteria criteria, List<Sql> extraWhere, Scope scope) {
        Sql sql = new Sql();
        boolean first = true;
        if (criteria != null) {
            sql.add(" WHERE ").add(criteria(criteria, scope));
            first = false;
        }
        for (Sql extra : extraWhere) {
            sql.add(first ? " WHERE " : " AND ").add("(").add(extra).add(")");
            first = false;
        }
        return sql;
    }

    private static boolean inScope(Scope scope, Table t) {
        return scope.sources.containsKey(t.getTableAlias().toUpperCase());
    }

    private static Sql tableSql(Table t, Scope scope) {
        Source s = new Source();
        s.alias = t.getTableAlias().toUpperCase();
        s.originalAlias = t.getTableAlias();
        Sql sql = new Sql();
        if (t instanceof DerivedTable) {
            s.derived = select(((DerivedTable) t).getSubQuery(), scope.outer, true);
            sql.add("(").add(s.derived).add(") ").add(quote(s.alias));
        } else {
            s.realTable = t.getTableName();
            sql.add(quote(t.getTableName()));
            if (!t.getTableAlias().equalsIgnoreCase(t.getTableName())) {
                sql.add(" " + quote(s.alias));
            }
        }
        scope.sources.put(s.alias, s);
        return sql;
    }

    // ------------------------------------------------------------------ expressions

    private static Sql expr(Object o, Scope scope) {
        Sql sql = new Sql();
        if (!(o instanceof Column)) {
            return literal(o);
        }
        Column c = (Column) o;
        String fn = c.getFunction();
        if (c instanceof CaseExpression) {
            CaseExpression ce = (CaseExpression) c;
            sql.add("CASE");
            for (int i = 0; i < ce.getWhens().size(); i++) {
                sql.add(" WHEN ").add(criteria(ce.getWhens().get(i), scope)).add(" THEN ").add(expr(ce.getThens().get(i), scope));
            }
            sql.add(" END");
        } else if (c instanceof DerivedColumn) {
            sql.add("(").add(select(((DerivedColumn) c).getSubQuery(), scope, true)).add(")");
        } else if (fn == null) {
            if ("*".equals(c.getColumnName())) {
                sql.add(c.getTableAlias() == null ? "*" : quote(scope.resolve(c.getTableAlias())) + ".*");
            } else if (c.getTableAlias() == null) {
                sql.add(quote(c.getColumnName()));
            } else {
                sql.add(quote(scope.resolve(c.getTableAlias())) + "." + quote(c.getColumnName()));
            }
        } else if ("COUNT".equals(fn) || "MAX".equals(fn)) {
            Column in = c.getColumn();
            sql.add(fn).add("(");
            if (in != null && "DISTINCT".equals(in.getFunction())) {
                sql.add("DISTINCT ");
                in = in.getColumn();
            }
            if (in != null && in.getFunction() == null && "*".equals(in.getColumnName())) {
                sql.add("*");
            } else {
                sql.add(expr(in, scope));
            }
            sql.add(")");
        } else if ("DISTINCT".equals(fn)) {
            sql.add(expr(c.getColumn(), scope));
        } else if ("FN".equals(fn)) {
            sql.add(function(c.getFunctionName(), c.getArguments(), scope));
        } else if ("OP".equals(fn)) {
            String op;
            switch (c.getOperation()) {
                case ADD: op = " + "; break;
                case SUBTRACT: op = " - "; break;
                case MULTIPLY: op = " * "; break;
                default: op = " / "; break;
            }
            Object[] a = c.getArguments();
            sql.add("(").add(typedArg(a[0], scope)).add(op).add(typedArg(a[1], scope)).add(")");
        } else {
            throw new IllegalArgumentException("Unsupported column " + c);
        }
        // setType casts operations, aggregates and plain columns; a function keeps its own result type
        // (CAST_AS_INT is the explicit cast): a data type set on it makes the database convert nothing.
        String cast = "FN".equals(fn) ? null : castType(c);
        if (cast != null && !(fn == null && "*".equals(c.getColumnName()))) {
            Sql wrapped = new Sql().add("CAST(").add(sql).add(" AS " + cast + ")");
            return wrapped;
        }
        return sql;
    }

    private static String castType(Column c) {
        if (c.getType() != Types.OTHER) {
            switch (c.getType()) {
                case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT: return "INTEGER";
                case Types.BIGINT: return "BIGINT";
                case Types.VARCHAR: case Types.CHAR: case Types.NVARCHAR: case Types.LONGVARCHAR: return "VARCHAR";
                case Types.BOOLEAN: case Types.BIT: return "BOOLEAN";
                case Types.DOUBLE: case Types.FLOAT: return "DOUBLE PRECISION";
                case Types.DECIMAL: case Types.NUMERIC: return "DECIMAL(38, 6)";
                case Types.TIMESTAMP: return "TIMESTAMP";
                default: return null;
            }
        }
        if (c.getDataType() != null) {
            String t = c.getDataType().trim().toUpperCase();
            if (t.equals("CHAR") || t.equals("NCHAR") || t.equals("NVARCHAR") || t.equals("SCHAR") || t.equals("STRING")) {
                return "VARCHAR";
            }
            if (t.equals("INT")) {
                return "INTEGER";
            }
            return t;
        }
        return null;
    }

    /** A function argument or operand: a column expression, or a typed parameter. */
    private static Sql typedArg(Object o, Scope scope) {
        if (o instanceof Column) {
            return expr(o, scope);
        }
        Object v = value(o);
        String type = v instanceof Integer || v instanceof Short || v instanceof Byte ? "INTEGER"
                : v instanceof Long ? "BIGINT" : v instanceof Boolean ? "BOOLEAN"
                : v instanceof Number ? "DECIMAL(38, 6)" : "VARCHAR";
        if (v == null) {
            return new Sql().add("NULL");
        }
        return new Sql().add("CAST(").param(v).add(" AS " + type + ")");
    }

    private static Sql function(String name, Object[] args, Scope scope) {
        String n = name.toUpperCase();
        Sql sql = new Sql();
        switch (n) {
            case "CHARINDEX":
                return sql.add("LOCATE(").add(typedArg(args[0], scope)).add(", ").add(typedArg(args[1], scope)).add(")");
            case "SUBTRACT":
                return sql.add("(").add(typedArg(args[0], scope)).add(" - ").add(typedArg(args[1], scope)).add(")");
            case "ADD":
                return sql.add("(").add(typedArg(args[0], scope)).add(" + ").add(typedArg(args[1], scope)).add(")");
            case "SUBSTRING":
                sql.add("SUBSTRING(").add(typedArg(args[0], scope)).add(", ").add(typedArg(args[1], scope));
                if (args.length > 2) {
                    sql.add(", GREATEST(").add(typedArg(args[2], scope)).add(", 0)");
                }
                return sql.add(")");
            case "CAST_AS_INT":
                return sql.add("CAST(NULLIF(TRIM(CAST(").add(typedArg(args[0], scope)).add(" AS VARCHAR)), '') AS INTEGER)");
            case "CAST_AS_BIGINT":
                return sql.add("CAST(NULLIF(TRIM(CAST(").add(typedArg(args[0], scope)).add(" AS VARCHAR)), '') AS BIGINT)");
            case "STRING_CONCAT":
            case "STRING_CONCAT_BEFORE_MSSQL_2012":
            case "CONCAT":
                n = "CONCAT";
                break;
            default:
                break;
        }
        sql.add(n).add("(");
        for (int i = 0; i < args.length; i++) {
            sql.add(i > 0 ? ", " : "").add(typedArg(args[i], scope));
        }
        if ("CONCAT".equals(n) && args.length == 1) {
            sql.add(", ''");
        }
        return sql.add(")");
    }

    private static Sql literal(Object o) {
        Object v = value(o);
        return v == null ? new Sql().add("NULL") : new Sql().param(v);
    }

    /** A value as bound to a parameter: placeholders resolved, enums by name. */
    public static Object value(Object o) {
        if (o instanceof UniqueValueHolder) {
            Object v = ((UniqueValueHolder) o).getValue();
            if (v == null) {
                throw new IllegalArgumentException("The generated value " + o + " is not known yet (its row was not written)");
            }
            return v;
        }
        if (o instanceof Enum) {
            return ((Enum<?>) o).name();
        }
        if (o instanceof Character) {
            return o.toString();
        }
        if (o instanceof java.util.Date && !(o instanceof java.sql.Timestamp) && !(o instanceof java.sql.Date)
                && !(o instanceof java.sql.Time)) {
            return new java.sql.Timestamp(((java.util.Date) o).getTime());
        }
        return o;
    }

    // ------------------------------------------------------------------ criteria

    private static Sql criteria(Criteria c, Scope scope) {
        Sql sql = new Sql();
        if (c.getOperator() != null) {
            return sql.add("(").add(criteria(c.getLeftCriteria(), scope)).add(" " + c.getOperator() + " ")
                    .add(criteria(c.getRightCriteria(), scope)).add(")");
        }
        Column col = c.getColumn();
        int cmp = c.getComparator();
        if (col instanceof DerivedColumn) {
            return sql.add(cmp == QueryConstants.NOT_EXISTS ? "NOT EXISTS (" : "EXISTS (")
                    .add(select(((DerivedColumn) col).getSubQuery(), scope, true)).add(")");
        }
        Object value = c.getValue();
        boolean ci = RowMatcher.isCaseInsensitive(c);
        Sql lhs = expr(col, scope);
        String colType = columnType(col, scope);
        if (cmp == QueryConstants.CONTAINS) {
            Object v = value instanceof Column ? null : value(value);
            if (v == null && !(value instanceof Column)) {
                return sql.add("1=0");
            }
            if (value instanceof Column) {
                return sql.add("LOCATE(LOWER(CAST(").add(expr(value, scope)).add(" AS VARCHAR)), LOWER(CAST(").add(lhs)
                        .add(" AS VARCHAR))) > 0");
            }
            String pattern = "%" + v.toString().toLowerCase().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
            return sql.add("LOWER(CAST(").add(lhs).add(" AS VARCHAR)) LIKE ").param(pattern).add(" ESCAPE '\\'");
        }
        if (value instanceof Column) {
            String op = operator(cmp);
            boolean upper = ci && isCharacter(col, scope) && isCharacter((Column) value, scope);
            if (upper) {
                return sql.add("UPPER(").add(lhs).add(") " + op + " UPPER(").add(expr(value, scope)).add(")");
            }
            return sql.add(lhs).add(" " + op + " ").add(expr(value, scope));
        }
        List<Object> list = RowMatcher.asList(value);
        if (value == null) {
            switch (cmp) {
                case QueryConstants.EQUAL:
                case QueryConstants.IN:
                    return sql.add(lhs).add(" IS NULL");
                case QueryConstants.NOT_EQUAL:
                case QueryConstants.NOT_IN:
                    return sql.add(lhs).add(" IS NOT NULL");
                default:
                    return sql.add("1=0");
            }
        }
        if (list != null) {
            boolean negate = cmp == QueryConstants.NOT_IN || cmp == QueryConstants.NOT_EQUAL;
            if (!negate && cmp != QueryConstants.IN && cmp != QueryConstants.EQUAL) {
                throw new IllegalArgumentException("An array value needs IN or NOT IN: " + c);
            }
            List<Object> vals = new ArrayList<>();
            boolean hasNull = false;
            for (Object o : list) {
                Object v = coerce(value(o), colType);
                if (v == null) {
                    hasNull = true;
                } else {
                    vals.add(v);
                }
            }
            if (vals.isEmpty()) {
                if (hasNull) {
                    return sql.add(lhs).add(negate ? " IS NOT NULL" : " IS NULL");
                }
                return sql.add(negate ? "1=1" : "1=0");
            }
            boolean upper = ci && allStrings(vals);
            sql.add("(");
            sql.add(upper ? new Sql().add("UPPER(").add(lhs).add(")") : lhs).add(negate ? " NOT IN (" : " IN (");
            for (int i = 0; i < vals.size(); i++) {
                sql.add(i > 0 ? ", " : "");
                if (upper) {
                    sql.add("UPPER(").param(vals.get(i)).add(")");
                } else {
                    sql.param(vals.get(i));
                }
            }
            sql.add(")");
            if (hasNull) {
                sql.add(negate ? " AND " : " OR ").add(lhs).add(negate ? " IS NOT NULL" : " IS NULL");
            }
            return sql.add(")");
        }
        Object v = coerce(value(value), colType);
        String op = operator(cmp);
        if (ci && v instanceof String) {
            return sql.add("UPPER(").add(lhs).add(") " + op + " UPPER(").param(v).add(")");
        }
        return sql.add(lhs).add(" " + op + " ").param(v);
    }

    private static boolean allStrings(List<Object> vals) {
        for (Object o : vals) {
            if (!(o instanceof String)) {
                return false;
            }
        }
        return true;
    }

    /** The SQL type of a plain column of a database table in the query, else null. */
    private static String columnType(Column c, Scope scope) {
        if (c == null || c.getFunction() != null || c.getTableAlias() == null) {
            return null;
        }
        Source s = scope.find(c.getTableAlias());
        if (s == null || s.realTable == null) {
            return null;
        }
        TableDefinition def = Database.getTable(s.realTable);
        return def == null ? null : def.getDataType(c.getColumnName());
    }

    /** A value converted to fit a column of the given SQL type (booleans, numbers and numeric text); others unchanged. */
    public static Object coerce(Object v, String sqlType) {
        if (v == null || sqlType == null) {
            return v;
        }
        String t = sqlType.toUpperCase();
        if (t.contains("CHAR") || t.contains("CLOB")) {
            return v instanceof Boolean || v instanceof Number ? v.toString() : v;
        }
        if (t.equals("BOOLEAN")) {
            if (v instanceof Number) {
                return ((Number) v).intValue() != 0;
            }
            if (v instanceof String) {
                String x = ((String) v).trim();
                if (x.equalsIgnoreCase("true") || x.equals("1")) {
                    return Boolean.TRUE;
                }
                if (x.equalsIgnoreCase("false") || x.equals("0")) {
                    return Boolean.FALSE;
                }
            }
            return v;
        }
        if (t.equals("INTEGER") || t.equals("BIGINT") || t.equals("SMALLINT") || t.equals("TINYINT")) {
            boolean big = t.equals("BIGINT");
            if (v instanceof Boolean) {
                return big ? (Object) ((Boolean) v ? 1L : 0L) : (Object) ((Boolean) v ? 1 : 0);
            }
            if (v instanceof String) {
                String x = ((String) v).trim();
                if (x.equalsIgnoreCase("true") || x.equalsIgnoreCase("false")) {
                    int b = x.equalsIgnoreCase("true") ? 1 : 0;
                    return big ? (Object) (long) b : (Object) b;
                }
                try {
                    return big ? (Object) Long.valueOf(x) : (Object) Integer.valueOf(x);
                } catch (NumberFormatException e) {
                    return v;
                }
            }
        }
        return v;
    }

    private static boolean isCharacter(Column c, Scope scope) {
        if (c.getFunction() != null || c.getTableAlias() == null) {
            return false;
        }
        Source s = scope.find(c.getTableAlias());
        if (s == null || s.realTable == null) {
            return false;
        }
        TableDefinition def = Database.getTable(s.realTable);
        return def != null && def.isCharacter(c.getColumnName());
    }

    private static String operator(int cmp) {
        switch (cmp) {
            case QueryConstants.EQUAL:
            case QueryConstants.IN:
                return "=";
            case QueryConstants.NOT_EQUAL:
            case QueryConstants.NOT_IN:
                return "<>";
            case QueryConstants.GREATER_EQUAL:
                return ">=";
            case QueryConstants.GREATER_THAN:
                return ">";
            case QueryConstants.LESS_EQUAL:
                return "<=";
            case QueryConstants.LESS_THAN:
                return "<";
            default:
                throw new IllegalArgumentException("Unsupported comparator " + cmp);
        }
    }

    // ------------------------------------------------------------------ DELETE / UPDATE

    /** DELETE of the rows of one table selected through the query's joins and criteria. */
    public static Sql delete(DeleteQuery dq) {
        return delete(dq.getTableName(), dq.getJoins(), dq.getCriteria());
    }

    public static Sql delete(String table, List<Join> joins, Criteria criteria) {
        Sql sql = new Sql();
        sql.add("DELETE FROM " + quote(table));
        if (criteria == null && (joins == null || joins.isEmpty())) {
            return sql;
        }
        return sql.add(" WHERE _ROWID_ IN (").add(rowIds(table, joins, criteria)).add(")");
    }

    /** UPDATE of one table's rows selected through joins and criteria; null when no column is set. */
    public static Sql update(UpdateQuery uq) {
        Map<String, Object> cols = uq.getUpdateColumns();
        if (cols.isEmpty()) {
            return null;
        }
        Sql sql = new Sql();
        sql.add("UPDATE " + quote(uq.getTableName()) + " SET ");
        boolean first = true;
        for (Map.Entry<String, Object> e : cols.entrySet()) {
            sql.add(first ? "" : ", ").add(quote(e.getKey()) + " = ");
            if (e.getValue() instanceof Column) {
                Scope scope = new Scope(null);
                Source s = new Source();
                s.alias = uq.getTableName().toUpperCase();
                s.realTable = uq.getTableName();
                scope.sources.put(s.alias, s);
                sql.add(expr(e.getValue(), scope));
            } else {
                TableDefinition def = Database.getTable(uq.getTableName());
                Object v = value(e.getValue());
                sql.add(literal(def == null ? v : coerce(v, def.getDataType(e.getKey()))));
            }
            first = false;
        }
        if (uq.getCriteria() != null || !uq.getJoins().isEmpty()) {
            sql.add(" WHERE _ROWID_ IN (").add(rowIds(uq.getTableName(), uq.getJoins(), uq.getCriteria())).add(")");
        }
        return sql;
    }

    private static Sql rowIds(String table, List<Join> joins, Criteria criteria) {
        Scope scope = new Scope(null);
        Sql sql = new Sql();
        List<Sql> extraWhere = new ArrayList<>();
        Sql from = from(new Table(table), joins == null ? new ArrayList<>() : joins, scope, extraWhere);
        sql.add("SELECT " + quote(table) + "._ROWID_ FROM ").add(from);
        return sql.add(where(criteria, extraWhere, scope));
    }

    // ------------------------------------------------------------------ JDBC helpers

    /** Binds the parameters in order. */
    public static void bind(java.sql.PreparedStatement ps, List<Object> params) throws java.sql.SQLException {
        for (int i = 0; i < params.size(); i++) {
            Object v = value(params.get(i));
            if (v == null) {
                ps.setNull(i + 1, Types.NULL);
            } else if (v instanceof java.math.BigInteger) {
                ps.setBigDecimal(i + 1, new java.math.BigDecimal((java.math.BigInteger) v));
            } else {
                ps.setObject(i + 1, v);
            }
        }
    }

    /** A result value as callers expect it: Integer for small integer types, String for CLOBs. */
    public static Object read(java.sql.ResultSet rs, int index) throws java.sql.SQLException {
        Object v = rs.getObject(index);
        if (v instanceof Short || v instanceof Byte) {
            return ((Number) v).intValue();
        }
        if (v instanceof java.sql.Clob) {
            java.sql.Clob clob = (java.sql.Clob) v;
            return clob.getSubString(1, (int) clob.length());
        }
        return v;
    }
}
