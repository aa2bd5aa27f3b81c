/* Stand-in for the host's customer listener interface (the host server is not available). */
package com.me.devicemanagement.framework.server.customer;

public interface CustomerListener {
    void customerAdded(CustomerEvent customerEvent);

    void customerUpdated(CustomerEvent customerEvent);

    void customerDeleted(CustomerEvent customerEvent);

    void firstCustomerAdded(CustomerEvent customerEvent);
}
