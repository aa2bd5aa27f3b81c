/* Stand-in for the persistence library's Persistence service: reads DataObjects, writes added and changed rows, runs update and delete queries (the host's persistence library is not available). */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

public interface Persistence {

    DataObject constructDataObject() throws DataAccessException;

    DataObject get(SelectQuery query) throws DataAccessException;

    DataObject get(String tableName, Criteria criteria) throws DataAccessException;

    DataObject get(String tableName, Row keyRow) throws DataAccessException;

    DataObject add(DataObject dataObject) throws DataAccessException;

    DataObject update(DataObject dataObject) throws DataAccessException;

    int update(UpdateQuery query) throws DataAccessException;

    int delete(DeleteQuery query) throws DataAccessException;

    int delete(Criteria criteria) throws DataAccessException;

    int delete(String tableName, Criteria criteria) throws DataAccessException;
}
