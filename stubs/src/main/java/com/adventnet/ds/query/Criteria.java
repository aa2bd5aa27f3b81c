/* Stand-in for the query library's criteria: a comparison or an AND/OR of criteria; and/or return new objects (the host's query library is not available). */
package com.adventnet.ds.query;

public class Criteria implements Cloneable, java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private Column column;
    private Object value;
    private int comparator;
    /** null when the 3-argument constructor was used. */
    private Boolean caseFlag;

    /** "AND" or "OR" for a combined criteria, null for a comparison. */
    private String operator;
    private Criteria left;
    private Criteria right;

    public Criteria(Column column, Object value, int comparator) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
    }

    public Criteria(Column column, Object value, int comparator, boolean caseFlag) {
        this(column, value, comparator);
        this.caseFlag = caseFlag;
    }

    public Criteria(DerivedColumn subQuery, int comparator) {
        this.column = subQuery;
        this.comparator = comparator;
    }

    private Criteria(String operator, Criteria left, Criteria right) {
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    public Criteria and(Criteria other) {
        return other == null ? this : new Criteria("AND", this, other);
    }

    public Criteria and(Column column, Object value, int comparator) {
        return and(new Criteria(column, value, comparator));
    }

    public Criteria and(Column column, Object value, int comparator, boolean caseFlag) {
        return and(new Criteria(column, value, comparator, caseFlag));
    }

    public Criteria or(Criteria other) {
        return other == null ? this : new Criteria("OR", this, other);
    }

    public Criteria or(Column column, Object value, int comparator) {
        return or(new Criteria(column, value, comparator));
    }

    public Column getColumn() {
        return column;
    }

    public Object getValue() {
        return value;
    }

    public int getComparator() {
        return comparator;
    }

    /** The 4th constructor argument, or null when it was not given. */
    public Boolean getCaseFlag() {
        return caseFlag;
    }

    /** "AND" / "OR" for a combined criteria, null for a single comparison. */
    public String getOperator() {
        return operator;
    }

    public Criteria getLeftCriteria() {
        return left;
    }

    public Criteria getRightCriteria() {
        return right;
    }

    @Override
    public Object clone() {
        try {
            Criteria c = (Criteria) super.clone();
            if (left != null) {
                c.left = (Criteria) left.clone();
            }
            if (right != null) {
                c.right = (Criteria) right.clone();
            }
            if (column != null) {
                c.column = (Column) column.clone();
            }
            if (value instanceof Column) {
                c.value = ((Column) value).clone();
            }
            return c;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        if (operator != null) {
            return "(" + left + " " + operator + " " + right + ")";
        }
        Object v = value;
        if (v != null && v.getClass().isArray()) {
            StringBuilder sb = new StringBuilder("[");
            int n = java.lang.reflect.Array.getLength(v);
            for (int i = 0; i < n; i++) {
                sb.append(i > 0 ? "," : "").append(java.lang.reflect.Array.get(v, i));
            }
            v = sb.append(']').toString();
        }
        return "(" + column + " <" + comparator + "> " + v + (caseFlag == null ? "" : " case=" + caseFlag) + ")";
    }
}
