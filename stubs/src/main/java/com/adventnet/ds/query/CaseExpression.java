/* Stand-in for the query library's CASE expression column (the host's query library is not available). */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class CaseExpression extends Column {

    private static final long serialVersionUID = 1L;

    private List<Criteria> whens = new ArrayList<>();
    private List<Object> thens = new ArrayList<>();

    public CaseExpression(String alias) {
        this.function = "CASE";
        this.columnName = alias;
        this.columnAlias = alias;
    }

    /** WHEN criteria THEN value; the value is a Column or a literal. */
    public void addWhen(Criteria when, Object then) {
        whens.add(when);
        thens.add(then);
    }

    public List<Criteria> getWhens() {
        return whens;
    }

    public List<Object> getThens() {
        return thens;
    }

    @Override
    public Object clone() {
        CaseExpression c = (CaseExpression) super.clone();
        c.whens = new ArrayList<>();
        for (Criteria w : whens) {
            c.whens.add(w == null ? null : (Criteria) w.clone());
        }
        c.thens = new ArrayList<>();
        for (Object t : thens) {
            c.thens.add(t instanceof Column ? ((Column) t).clone() : t);
        }
        return c;
    }

    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }
}
