/* Stand-in for the query library's sub-select used as a criteria operand (the host's query library is not available). */
package com.adventnet.ds.query;

public class DerivedColumn extends Column {

    private static final long serialVersionUID = 1L;

    private SelectQuery subQuery;

    public DerivedColumn(String name, SelectQuery subQuery) {
        this.function = "SUBQUERY";
        this.columnName = name;
        this.subQuery = subQuery;
    }

    public SelectQuery getSubQuery() {
        return subQuery;
    }

    @Override
    public Object clone() {
        DerivedColumn c = (DerivedColumn) super.clone();
        c.subQuery = subQuery == null ? null : (SelectQuery) subQuery.clone();
        return c;
    }

    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }
}
