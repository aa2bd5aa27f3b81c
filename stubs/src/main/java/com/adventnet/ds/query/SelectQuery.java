/* Stand-in for the query library's select query (the host's query library is not available). */
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery extends Cloneable, java.io.Serializable {

    void addSelectColumn(Column column);

    void addSelectColumns(List columns);

    List<Column> getSelectColumns();

    void addJoin(Join join);

    List<Table> getTableList();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addSortColumn(SortColumn sortColumn);

    void addSortColumn(SortColumn sortColumn, int index);

    void addSortColumns(List sortColumns);

    List<SortColumn> getSortColumns();

    void setGroupByClause(GroupByClause groupByClause);

    GroupByClause getGroupByClause();

    void addGroupByColumn(Column column);

    void setRange(Range range);

    void setDistinct(boolean distinct);

    Object clone();
}
