/*
 * Reacts to customer lifecycle events by seeding app group templates for each newly added
 * customer; update, delete and first-customer events are received but do nothing.
 */
package com.me.smp.applicationcontrol.core.listeners;

import com.me.devicemanagement.framework.server.customer.CustomerEvent;
import com.me.devicemanagement.framework.server.customer.CustomerListener;
import com.me.smp.applicationcontrol.core.service.AppCtrlServiceHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ApplicationControlCustomerListener implements CustomerListener {

    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");

    @Override
    public void customerAdded(CustomerEvent customerEvent) {
        Long customerID = customerEvent.customerID;
        appCtrlLogger.log(Level.INFO, "ACPCustomerListener::CustomerAdded: Customer_ID:{0}", customerID);
        // Only a non-null ID of zero or more is seeded; a null or negative ID is logged and then
        // skipped.
        if (customerID != null && customerID > -1) {
            new AppCtrlServiceHandler().populateAppGroupTemplate(customerID);
        }
    }

    @Override
    public void customerUpdated(CustomerEvent customerEvent) {

    }

    @Override
    public void customerDeleted(CustomerEvent customerEvent) {

    }

    @Override
    public void firstCustomerAdded(CustomerEvent customerEvent) {

    }
}
