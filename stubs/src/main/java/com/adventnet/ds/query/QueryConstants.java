/* Stand-in for the query library's comparator constants (the host's query library is not available). */
package com.adventnet.ds.query;

public interface QueryConstants {
    int EQUAL = 0;
    int NOT_EQUAL = 1;
    int GREATER_EQUAL = 4;
    int GREATER_THAN = 5;
    int LESS_EQUAL = 6;
    int LESS_THAN = 7;
    int IN = 8;
    int NOT_IN = 9;
    /** Substring match (also used as the literal 12). */
    int CONTAINS = 12;
    /** NOT EXISTS of a correlated DerivedColumn sub-select (the literal 25). */
    int NOT_EXISTS = 25;
}
