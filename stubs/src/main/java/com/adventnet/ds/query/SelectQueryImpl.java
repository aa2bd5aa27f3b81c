/* Stand-in for the query library's select query implementation: a plain model turned into SQL by the persistence stand-in (the host's query library is not available). */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {

    private static final long serialVersionUID = 1L;

    private Table baseTable;
    private List<Column> selectColumns = new ArrayList<>();
    private List<Join> joins = new ArrayList<>();
    private Criteria criteria;
    private List<SortColumn> sortColumns = new ArrayList<>();
    private GroupByClause groupByClause;
    private Range range;
    private boolean distinct;

    public SelectQueryImpl(Table baseTable) {
        this.baseTable = baseTable;
    }

    public Table getBaseTable() {
        return baseTable;
    }

    @Override
    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    @Override
    public void addSelectColumns(List columns) {
        for (Object c : columns) {
            selectColumns.add((Column) c);
        }
    }

    @Override
    public List<Column> getSelectColumns() {
        return selectColumns;
    }

    @Override
    public void addJoin(Join join) {
        joins.add(join);
    }

    public List<Join> getJoins() {
        return joins;
    }

    @Override
    public List<Table> getTableList() {
        List<Table> list = new ArrayList<>();
        list.add(baseTable);
        for (Join j : joins) {
            list.add(j.getReferencedTable());
        }
        return list;
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Criteria getCriteria() {
        return criteria;
    }

    @Override
    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    @Override
    public void addSortColumn(SortColumn sortColumn, int index) {
        sortColumns.add(Math.max(0, Math.min(index, sortColumns.size())), sortColumn);
    }

    @Override
    public void addSortColumns(List sortColumns) {
        for (Object s : sortColumns) {
            this.sortColumns.add((SortColumn) s);
        }
    }

    @Override
    public List<SortColumn> getSortColumns() {
        return sortColumns;
    }

    @Override
    public void setGroupByClause(GroupByClause groupByClause) {
        this.groupByClause = groupByClause;
    }

    @Override
    public GroupByClause getGroupByClause() {
        return groupByClause;
    }

    @Override
    public void addGroupByColumn(Column column) {
        if (groupByClause == null) {
            groupByClause = new GroupByClause(new ArrayList<Column>());
        }
        groupByClause.getGroupByColumns().add(column);
    }

    @Override
    public void setRange(Range range) {
        this.range = range;
    }

    public Range getRange() {
        return range;
    }

    @Override
    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    public boolean isDistinct() {
        return distinct;
    }

    /** A deep copy: changing the copy never changes this query. */
    @Override
    public Object clone() {
        try {
            SelectQueryImpl q = (SelectQueryImpl) super.clone();
            q.baseTable = (Table) baseTable.clone();
            q.selectColumns = new ArrayList<>();
            for (Column c : selectColumns) {
                q.selectColumns.add((Column) c.clone());
            }
            q.joins = new ArrayList<>();
            for (Join j : joins) {
                q.joins.add((Join) j.clone());
            }
            q.criteria = criteria == null ? null : (Criteria) criteria.clone();
            q.sortColumns = new ArrayList<>();
            for (SortColumn s : sortColumns) {
                q.sortColumns.add((SortColumn) s.clone());
            }
            q.groupByClause = groupByClause == null ? null : (GroupByClause) groupByClause.clone();
            return q;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return "SELECT " + selectColumns + " FROM " + baseTable + " " + joins + " WHERE " + criteria;
    }
}
