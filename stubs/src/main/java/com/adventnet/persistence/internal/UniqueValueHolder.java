/* Stand-in for the persistence library's placeholder of a database-generated key: shared by reference between rows and resolved in place to the generated Long when the rows are written (the host's persistence library is not available). */
package com.adventnet.persistence.internal;

public class UniqueValueHolder implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private final String tableName;
    private final String columnName;
    private transient Object owner;
    private Object value;

    public UniqueValueHolder(String tableName, String columnName, Object owner) {
        this.tableName = tableName;
        this.columnName = columnName;
        this.owner = owner;
    }

    /** The generated value once the owning row has been written, null before. */
    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public boolean isResolved() {
        return value != null;
    }

    /** The row that this placeholder is the generated key of. */
    public Object getOwner() {
        return owner;
    }

    @Override
    public String toString() {
        return value != null ? value.toString() : "UniqueValueHolder:" + tableName + "." + columnName + "@" + Integer.toHexString(System.identityHashCode(this));
    }
}
