/* Stand-in for the query library's GROUP BY clause with an optional HAVING criteria (the host's query library is not available). */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class GroupByClause implements Cloneable, java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private List<Column> groupByColumns;
    private Criteria havingCriteria;

    public GroupByClause(List groupByColumns) {
        this(groupByColumns, null);
    }

    @SuppressWarnings("unchecked")
    public GroupByClause(List groupByColumns, Criteria havingCriteria) {
        this.groupByColumns = new ArrayList<>(groupByColumns == null ? new ArrayList<Column>() : groupByColumns);
        this.havingCriteria = havingCriteria;
    }

    public List<Column> getGroupByColumns() {
        return groupByColumns;
    }

    public Criteria getCriteriaForHavingClause() {
        return havingCriteria;
    }

    @Override
    public Object clone() {
        try {
            GroupByClause g = (GroupByClause) super.clone();
            g.groupByColumns = new ArrayList<>();
            for (Column c : groupByColumns) {
                g.groupByColumns.add((Column) c.clone());
            }
            g.havingCriteria = havingCriteria == null ? null : (Criteria) havingCriteria.clone();
            return g;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
