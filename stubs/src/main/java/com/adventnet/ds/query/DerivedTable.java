/* Stand-in for the query library's derived table (a sub-select used as a table) (the host's query library is not available). */
package com.adventnet.ds.query;

public class DerivedTable extends Table {

    private static final long serialVersionUID = 1L;

    private SelectQuery subQuery;

    public DerivedTable(String name, SelectQuery subQuery) {
        super(name, name);
        this.subQuery = subQuery;
    }

    public SelectQuery getSubQuery() {
        return subQuery;
    }

    @Override
    public Object clone() {
        DerivedTable t = (DerivedTable) super.clone();
        t.subQuery = subQuery == null ? null : (SelectQuery) subQuery.clone();
        return t;
    }
}
