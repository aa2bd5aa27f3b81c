/* Part of the stand-in for the host's persistence library: evaluates a Criteria against a Row in memory (the host's persistence library is not available). */
package com.adventnet.persistence.internal;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class RowMatcher {

    private RowMatcher() {
    }

    /** True when the row satisfies the criteria; a null criteria matches every row. */
    public static boolean matches(Row row, Criteria c) {
        if (c == null) {
            return true;
        }
        if (c.getOperator() != null) {
            boolean l = matches(row, c.getLeftCriteria());
            if ("AND".equals(c.getOperator())) {
                return l && matches(row, c.getRightCriteria());
            }
            return l || matches(row, c.getRightCriteria());
        }
        Column col = c.getColumn();
        Object rowValue;
        if (!belongs(row, col)) {
            return false;
        }
        rowValue = row.get(col.getColumnName());
        Object value = c.getValue();
        if (value instanceof Column) {
            Column other = (Column) value;
            if (!belongs(row, other)) {
                return false;
            }
            value = row.get(other.getColumnName());
            if (value == null) {
                return false;
            }
        }
        boolean ci = isCaseInsensitive(c);
        int cmp = c.getComparator();
        List<Object> list = asList(value);
        switch (cmp) {
            case QueryConstants.EQUAL:
                if (value == null) {
                    return rowValue == null;
                }
                return list != null ? in(rowValue, list, ci) : valuesEqual(rowValue, value, ci);
            case QueryConstants.NOT_EQUAL:
                if (value == null) {
                    return rowValue != null;
                }
                if (rowValue == null) {
                    return false;
                }
                return list != null ? !in(rowValue, list, ci) : !valuesEqual(rowValue, value, ci);
            case QueryConstants.IN:
                if (value == null) {
                    return rowValue == null;
                }
                return list != null ? in(rowValue, list, ci) : valuesEqual(rowValue, value, ci);
            case QueryConstants.NOT_IN:
                if (list != null && list.isEmpty()) {
                    return true;
                }
                if (value == null) {
                    return rowValue != null;
                }
                if (rowValue == null) {
                    return false;
                }
                return list != null ? !in(rowValue, list, ci) : !valuesEqual(rowValue, value, ci);
            case QueryConstants.GREATER_EQUAL:
            case QueryConstants.GREATER_THAN:
            case QueryConstants.LESS_EQUAL:
            case QueryConstants.LESS_THAN:
                Integer r = compare(rowValue, value, ci);
                if (r == null) {
                    return false;
                }
                return cmp == QueryConstants.GREATER_EQUAL ? r >= 0 : cmp == QueryConstants.GREATER_THAN ? r > 0
                        : cmp == QueryConstants.LESS_EQUAL ? r <= 0 : r < 0;
            case QueryConstants.CONTAINS:
                Object rv = resolve(rowValue);
                Object v = resolve(value);
                return rv != null && v != null && rv.toString().toLowerCase().contains(v.toString().toLowerCase());
            default:
                return false;
        }
    }

    /** The case rule: true ignores case; false ignores case for IN, NOT IN and substring search only; no flag is case-sensitive (substring search always ignores case). */
    public static boolean isCaseInsensitive(Criteria c) {
        int cmp = c.getComparator();
        Boolean flag = c.getCaseFlag();
        if (cmp == QueryConstants.CONTAINS) {
            return true;
        }
        if (flag == null) {
            return false;
        }
        return flag || cmp == QueryConstants.IN || cmp == QueryConstants.NOT_IN;
    }

    private static boolean belongs(Row row, Column col) {
        if (col == null || col.getFunction() != null || col.getColumnName() == null) {
            return false;
        }
        return col.getTableAlias() == null || col.getTableAlias().equalsIgnoreCase(row.getTableName());
    }

    /** The elements of an array (object or primitive) or collection value, or null for a single value. */
    public static List<Object> asList(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            int n = Array.getLength(value);
            for (int i = 0; i < n; i++) {
                list.add(Array.get(value, i));
            }
            return list;
        }
        return null;
    }

    private static boolean in(Object rowValue, List<Object> list, boolean ci) {
        if (rowValue == null) {
            return false;
        }
        for (Object o : list) {
            if (valuesEqual(rowValue, o, ci)) {
                return true;
            }
        }
        return false;
    }

    private static Object resolve(Object v) {
        return v instanceof UniqueValueHolder ? ((UniqueValueHolder) v).getValue() : v;
    }

    /** Equality of two column values: placeholders by instance or resolved value, numbers by value, strings optionally ignoring case. */
    public static boolean valuesEqual(Object a, Object b, boolean ignoreCase) {
        if (a == b) {
            return true;
        }
        if (a instanceof UniqueValueHolder && b instanceof UniqueValueHolder) {
            Object va = ((UniqueValueHolder) a).getValue();
            Object vb = ((UniqueValueHolder) b).getValue();
            return va != null && vb != null && valuesEqual(va, vb, ignoreCase);
        }
        a = resolve(a);
        b = resolve(b);
        if (a == null || b == null) {
            return a == null && b == null;
        }
        Integer c = compare(a, b, ignoreCase);
        return c != null ? c == 0 : a.equals(b);
    }

    private static Integer compare(Object a, Object b, boolean ignoreCase) {
        a = resolve(a);
        b = resolve(b);
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof Boolean) {
            a = ((Boolean) a) ? 1 : 0;
        }
        if (b instanceof Boolean) {
            b = ((Boolean) b) ? 1 : 0;
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
            if (a instanceof String || b instanceof String) {
                String sa = a.toString();
                String sb = b.toString();
                if ("true".equalsIgnoreCase(sa) || "false".equalsIgnoreCase(sa) || "true".equalsIgnoreCase(sb) || "false".equalsIgnoreCase(sb)) {
                    return ("true".equalsIgnoreCase(sa) || "1".equals(sa)) == ("true".equalsIgnoreCase(sb) || "1".equals(sb)) ? 0 : 1;
                }
            }
            return null;
        }
        if (a instanceof String || b instanceof String || a instanceof Character || b instanceof Character) {
            String sa = a.toString();
            String sb = b.toString();
            return ignoreCase ? sa.compareToIgnoreCase(sb) : sa.compareTo(sb);
        }
        if (a instanceof java.util.Date && b instanceof java.util.Date) {
            return Long.compare(((java.util.Date) a).getTime(), ((java.util.Date) b).getTime());
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            @SuppressWarnings("unchecked")
            int r = ((Comparable<Object>) a).compareTo(b);
            return r;
        }
        return null;
    }

    private static BigDecimal number(Object o) {
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        if (o instanceof Number) {
            return o instanceof Double || o instanceof Float ? BigDecimal.valueOf(((Number) o).doubleValue())
                    : BigDecimal.valueOf(((Number) o).longValue());
        }
        try {
            return new BigDecimal(o.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
