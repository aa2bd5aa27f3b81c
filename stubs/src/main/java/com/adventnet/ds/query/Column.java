/* Stand-in for the query library's column: a table column, an aggregate, a function or an arithmetic operation in a query (the host's query library is not available). */
package com.adventnet.ds.query;

import java.util.Arrays;
import java.util.Objects;

public class Column implements Cloneable, java.io.Serializable {

    private static final long serialVersionUID = 1L;

    String tableAlias;
    String columnName;
    String columnAlias;
    Integer type;
    String dataType;
    /** null for a plain column; COUNT, MAX or DISTINCT around {@link #inner}; FN for a function; OP for an operation. */
    String function;
    /** The function name for FN (COALESCE, CHARINDEX, ...). */
    String functionName;
    Column inner;
    Object[] args;
    Operation.operationType operation;

    protected Column() {
    }

    public Column(String tableAlias, String columnName) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
    }

    public Column(String tableAlias, String columnName, String columnAlias) {
        this(tableAlias, columnName);
        this.columnAlias = columnAlias;
    }

    public static Column getColumn(String tableAlias, String columnName) {
        return new Column(tableAlias, columnName);
    }

    public static Column getColumn(String tableAlias, String columnName, String columnAlias) {
        return new Column(tableAlias, columnName, columnAlias);
    }

    public static Column createFunction(String functionName, Object[] args) {
        Column c = new Column();
        c.function = "FN";
        c.functionName = functionName;
        c.args = args == null ? new Object[0] : args.clone();
        c.columnName = functionName;
        return c;
    }

    public static Column createOperation(Operation.operationType operation, Object lhs, Object rhs) {
        Column c = new Column();
        c.function = "OP";
        c.operation = operation;
        c.args = new Object[] {lhs, rhs};
        c.columnName = operation.name();
        return c;
    }

    private Column wrap(String fn) {
        Column c = new Column();
        c.function = fn;
        c.inner = this;
        c.tableAlias = tableAlias;
        c.columnName = columnName;
        return c;
    }

    public Column count() {
        return wrap("COUNT");
    }

    public Column distinct() {
        return wrap("DISTINCT");
    }

    public Column maximum() {
        return wrap("MAX");
    }

    public void setColumnAlias(String columnAlias) {
        this.columnAlias = columnAlias;
    }

    public String getColumnAlias() {
        return columnAlias;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type == null ? java.sql.Types.OTHER : type;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getDataType() {
        return dataType;
    }

    /** null for a plain table column, else COUNT/MAX/DISTINCT/FN/OP/CASE. */
    public String getFunction() {
        return function;
    }

    public String getFunctionName() {
        return functionName;
    }

    public Column getColumn() {
        return inner;
    }

    public Object[] getArguments() {
        return args;
    }

    public Operation.operationType getOperation() {
        return operation;
    }

    @Override
    public Object clone() {
        try {
            Column c = (Column) super.clone();
            if (inner != null) {
                c.inner = (Column) inner.clone();
            }
            if (args != null) {
                c.args = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    c.args[i] = args[i] instanceof Column ? ((Column) args[i]).clone() : args[i];
                }
            }
            return c;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Two columns are equal when they name the same table, column and function; the alias is not compared. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Column)) {
            return false;
        }
        Column c = (Column) o;
        return Objects.equals(tableAlias, c.tableAlias) && Objects.equals(columnName, c.columnName)
                && Objects.equals(function, c.function) && Objects.equals(functionName, c.functionName)
                && Objects.equals(inner, c.inner) && Arrays.equals(args, c.args) && operation == c.operation;
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableAlias, columnName, function);
    }

    @Override
    public String toString() {
        String s = function == null ? (tableAlias == null ? "" : tableAlias + ".") + columnName
                : function + "(" + (inner != null ? inner : functionName != null ? functionName + Arrays.toString(args)
                : operation + Arrays.toString(args)) + ")";
        return columnAlias == null ? s : s + " AS " + columnAlias;
    }
}
