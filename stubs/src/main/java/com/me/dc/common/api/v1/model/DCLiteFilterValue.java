/* Stand-in for the host's UI filter option: a value and its label (the host server is not available). */
package com.me.dc.common.api.v1.model;

public class DCLiteFilterValue {

    private final Object value;
    private final String label;

    public DCLiteFilterValue(Object value, String label) {
        this.value = value;
        this.label = label;
    }
}
