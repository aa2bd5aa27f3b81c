/* Stand-in for the persistence library's static data-access facade; every call goes to PersistenceImpl (the host's persistence library is not available). */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

public final class DataAccess {

    private DataAccess() {
    }

    public static DataObject constructDataObject() throws DataAccessException {
        return new WritableDataObject();
    }

    public static DataObject get(SelectQuery query) throws DataAccessException {
        return PersistenceImpl.getInstance().get(query);
    }

    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        return PersistenceImpl.getInstance().get(tableName, criteria);
    }

    public static DataObject add(DataObject dataObject) throws DataAccessException {
        return PersistenceImpl.getInstance().add(dataObject);
    }

    public static DataObject update(DataObject dataObject) throws DataAccessException {
        return PersistenceImpl.getInstance().update(dataObject);
    }

    public static int update(UpdateQuery query) throws DataAccessException {
        return PersistenceImpl.getInstance().update(query);
    }

    public static int delete(DeleteQuery query) throws DataAccessException {
        return PersistenceImpl.getInstance().delete(query);
    }

    public static int delete(Criteria criteria) throws DataAccessException {
        return PersistenceImpl.getInstance().delete(criteria);
    }

    public static int delete(String tableName, Criteria criteria) throws DataAccessException {
        return PersistenceImpl.getInstance().delete(tableName, criteria);
    }
}
