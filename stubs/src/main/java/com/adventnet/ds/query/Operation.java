/* Stand-in for the query library's arithmetic operation kinds used by Column.createOperation (the host's query library is not available). */
package com.adventnet.ds.query;

public class Operation {

    public enum operationType {
        ADD, SUBTRACT, MULTIPLY, DIVIDE
    }

    private Operation() {
    }
}
