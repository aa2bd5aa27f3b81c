/* Stand-in for the persistence library's DataObject: rows per table, in order, with added and changed rows tracked for writing (the host's persistence library is not available). */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.Iterator;
import java.util.List;

public interface DataObject extends java.io.Serializable {

    void addRow(Row row) throws DataAccessException;

    void updateRow(Row row) throws DataAccessException;

    void updateBlindly(Row row) throws DataAccessException;

    Row getRow(String tableName) throws DataAccessException;

    Row getRow(String tableName, Criteria criteria) throws DataAccessException;

    Row getRow(String tableName, Row keyRow) throws DataAccessException;

    Row getFirstRow(String tableName) throws DataAccessException;

    Iterator getRows(String tableName) throws DataAccessException;

    Iterator getRows(String tableName, Criteria criteria) throws DataAccessException;

    Object getFirstValue(String tableName, String columnName) throws DataAccessException;

    Object getFirstValue(String tableName, int columnIndex) throws DataAccessException;

    Object getValue(String tableName, String columnName, Criteria criteria) throws DataAccessException;

    Row findRow(Row row) throws DataAccessException;

    boolean containsTable(String tableName) throws DataAccessException;

    boolean isEmpty();

    int size(String tableName) throws DataAccessException;

    void merge(DataObject dataObject) throws DataAccessException;

    void set(String tableName, String columnName, Object value) throws DataAccessException;

    /** Names of the tables this DataObject holds rows of, in the order they were first added. */
    List<String> getTableNames();
}
