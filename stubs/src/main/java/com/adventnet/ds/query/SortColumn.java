/* Stand-in for the query library's ORDER BY column (true = ascending) (the host's query library is not available). */
package com.adventnet.ds.query;

public class SortColumn implements Cloneable, java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private Column column;
    private boolean ascending;

    public SortColumn(Column column, boolean ascending) {
        this.column = column;
        this.ascending = ascending;
    }

    public SortColumn(String tableAlias, String columnName, boolean ascending) {
        this(new Column(tableAlias, columnName), ascending);
    }

    public Column getColumn() {
        return column;
    }

    public boolean isAscending() {
        return ascending;
    }

    @Override
    public Object clone() {
        try {
            SortColumn s = (SortColumn) super.clone();
            s.column = (Column) column.clone();
            return s;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
