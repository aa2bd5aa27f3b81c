/* Stand-in for the query library's update query: set columns of one table's rows, filtered by joins and a criteria (the host's query library is not available). */
package com.adventnet.ds.query;

import java.util.List;
import java.util.Map;

public interface UpdateQuery extends java.io.Serializable {

    String getTableName();

    void setUpdateColumn(String columnName, Object value);

    Map<String, Object> getUpdateColumns();

    void addJoin(Join join);

    List<Join> getJoins();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();
}
