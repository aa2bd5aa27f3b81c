/* Stand-in for the query library's paging range: a 0-based start offset and a row count (the host's query library is not available). */
package com.adventnet.ds.query;

public class Range implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private final int startIndex;
    private final int numberOfObjects;

    public Range(int startIndex, int numberOfObjects) {
        this.startIndex = startIndex;
        this.numberOfObjects = numberOfObjects;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getNumberOfObjects() {
        return numberOfObjects;
    }
}
