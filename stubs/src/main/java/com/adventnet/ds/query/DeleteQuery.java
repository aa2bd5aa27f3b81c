/* Stand-in for the query library's delete query: rows of one table, filtered by joins and a criteria (the host's query library is not available). */
package com.adventnet.ds.query;

import java.util.List;

public interface DeleteQuery extends java.io.Serializable {

    String getTableName();

    void addJoin(Join join);

    List<Join> getJoins();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();
}
