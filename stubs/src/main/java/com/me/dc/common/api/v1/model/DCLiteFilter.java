/* Stand-in for the host's UI filter bean: a filter name, a display label and its values (the host server is not available). */
package com.me.dc.common.api.v1.model;

import java.util.ArrayList;
import java.util.List;

public class DCLiteFilter {

    private final String filterName;
    private final String filterKey;
    private final String displayName;
    private final List<DCLiteFilterValue> values;

    public DCLiteFilter(String filterName, String filterKey, String displayName, List<DCLiteFilterValue> values) {
        this.filterName = filterName;
        this.filterKey = filterKey;
        this.displayName = displayName;
        this.values = values == null ? new ArrayList<>() : values;
    }

    /** A filter with no values (unknown filter name or failed lookup). */
    public DCLiteFilter(String filterName) {
        this(filterName, filterName, filterName, new ArrayList<>());
    }
}
