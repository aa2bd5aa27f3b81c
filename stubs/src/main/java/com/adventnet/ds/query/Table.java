/* Stand-in for the query library's table reference, optionally under an alias (the host's query library is not available). */
package com.adventnet.ds.query;

import java.util.Objects;

public class Table implements Cloneable, java.io.Serializable {

    private static final long serialVersionUID = 1L;

    String tableName;
    String tableAlias;

    public Table(String tableName) {
        this(tableName, tableName);
    }

    public Table(String tableName, String tableAlias) {
        this.tableName = tableName;
        this.tableAlias = tableAlias == null ? tableName : tableAlias;
    }

    public static Table getTable(String tableName) {
        return new Table(tableName);
    }

    public static Table getTable(String tableName, String tableAlias) {
        return new Table(tableName, tableAlias);
    }

    public String getTableName() {
        return tableName;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Tables are equal by name. */
    @Override
    public boolean equals(Object o) {
        return o instanceof Table && Objects.equals(tableName, ((Table) o).tableName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(tableName);
    }

    @Override
    public String toString() {
        return tableAlias.equals(tableName) ? tableName : tableName + " " + tableAlias;
    }
}
