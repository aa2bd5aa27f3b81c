/* Stand-in for the query library's delete query implementation (the host's query library is not available). */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class DeleteQueryImpl implements DeleteQuery {

    private static final long serialVersionUID = 1L;

    private final String tableName;
    private final List<Join> joins = new ArrayList<>();
    private Criteria criteria;

    public DeleteQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public void addJoin(Join join) {
        joins.add(join);
    }

    @Override
    public List<Join> getJoins() {
        return joins;
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Criteria getCriteria() {
        return criteria;
    }
}
