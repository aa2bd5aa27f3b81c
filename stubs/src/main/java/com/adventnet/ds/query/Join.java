/* Stand-in for the query library's join: by column lists or by a criteria, inner (2) or left (1) (the host's query library is not available). */
package com.adventnet.ds.query;

public class Join implements Cloneable, java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final int LEFT_JOIN = 1;
    public static final int INNER_JOIN = 2;

    /** The table already in the query (only its alias is used to refer to it). */
    private Table baseTable;
    /** The table this join adds. */
    private Table referencedTable;
    private String[] baseColumns;
    private String[] referencedColumns;
    private Criteria criteria;
    private int joinType;

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        this(new Table(baseTable), new Table(referencedTable), baseColumns, referencedColumns, joinType);
    }

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns,
            String baseTableAlias, String referencedTableAlias, int joinType) {
        this(new Table(baseTable, baseTableAlias), new Table(referencedTable, referencedTableAlias), baseColumns,
                referencedColumns, joinType);
    }

    public Join(String baseTable, String referencedTable, Criteria criteria, int joinType) {
        this(new Table(baseTable), new Table(referencedTable), criteria, joinType);
    }

    public Join(Table baseTable, Table referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.baseColumns = baseColumns;
        this.referencedColumns = referencedColumns;
        this.joinType = joinType;
    }

    public Join(Table baseTable, Table referencedTable, Criteria criteria, int joinType) {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.criteria = criteria;
        this.joinType = joinType;
    }

    public Table getBaseTable() {
        return baseTable;
    }

    public Table getReferencedTable() {
        return referencedTable;
    }

    public String[] getBaseTableColumns() {
        return baseColumns;
    }

    public String[] getReferencedTableColumns() {
        return referencedColumns;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public int getJoinType() {
        return joinType;
    }

    @Override
    public Object clone() {
        try {
            Join j = (Join) super.clone();
            j.baseTable = (Table) baseTable.clone();
            j.referencedTable = (Table) referencedTable.clone();
            j.baseColumns = baseColumns == null ? null : baseColumns.clone();
            j.referencedColumns = referencedColumns == null ? null : referencedColumns.clone();
            j.criteria = criteria == null ? null : (Criteria) criteria.clone();
            return j;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return (joinType == LEFT_JOIN ? "LEFT JOIN " : "JOIN ") + referencedTable + " ON " + baseTable.getTableAlias()
                + (criteria != null ? criteria : java.util.Arrays.toString(baseColumns) + "=" + java.util.Arrays.toString(referencedColumns));
    }
}
