/* Stand-in for the host's per-thread customer flags (the host server is not available). */
package com.me.devicemanagement.framework.server.customer;

public class CustomerInfoThreadLocal {
    private static final ThreadLocal<String> SKIP_CUSTOMER_FILTER = new ThreadLocal<>();

    public static String getSkipCustomerFilter() {
        return SKIP_CUSTOMER_FILTER.get();
    }

    public static void setSkipCustomerFilter(String skip) {
        SKIP_CUSTOMER_FILTER.set(skip);
    }
}
