/* Stand-in for the host's customer listener registry: keeps the registered listeners (single-customer setup, no customer events are raised) (the host server is not available). */
package com.me.devicemanagement.framework.server.customer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CustomerHandler {
    private static final CustomerHandler INSTANCE = new CustomerHandler();
    private final List<CustomerListener> listeners = new CopyOnWriteArrayList<>();

    public static CustomerHandler getInstance() {
        return INSTANCE;
    }

    public void addCustomerListener(CustomerListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }
}
