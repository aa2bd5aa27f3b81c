/* Stand-in for the host's customer event passed to CustomerListener callbacks (the host server is not available). */
package com.me.devicemanagement.framework.server.customer;

public class CustomerEvent {
    public Long customerID;
}
