/*
 * Carries app group change details to listeners: a single group ID or a list of IDs, an owning
 * customer ID and optional properties. Each constructor fills only its own fields, so the rest
 * stay null and readers must check which form they were given.
 */
package com.me.smp.applicationcontrol.core.listeners.appgroup;

import java.util.List;
import java.util.Properties;

public class AppGroupEvent {

    private Long appGroupID;
    private List<Long> appGroupIDs;
    private Long customerID;

    /**
     * Only the four-argument constructor or the setter fills this; it is null otherwise.
     */
    private Properties appGroupProps;

    public AppGroupEvent(Long appGroupID) {
        this.appGroupID = appGroupID;
    }

    public AppGroupEvent(Long appGroupID, Long customerID) {
        this.appGroupID = appGroupID;
        this.customerID = customerID;
    }

    /**
     * Bulk form: appGroupID stays null, so listeners handling several groups read getAppGroupIDs
     * instead.
     */
    public AppGroupEvent(List<Long> appGroupIDs, Long customerID) {
        this.appGroupIDs = appGroupIDs;
        this.customerID = customerID;
    }

    public AppGroupEvent(Long appGroupID, Long customerID, Properties appGroupProps) {
        this.appGroupID = appGroupID;
        this.customerID = customerID;
        this.appGroupProps = appGroupProps;
    }

    public Long getAppGroupID() {
        return appGroupID;
    }

    public void setAppGroupID(Long appGroupID) {
        this.appGroupID = appGroupID;
    }

    public Long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(Long customerID) {
        this.customerID = customerID;
    }

    public List<Long> getAppGroupIDs() {
        return appGroupIDs;
    }

    public void setAppGroupIDs(List<Long> appGroupIDs) {
        this.appGroupIDs = appGroupIDs;
    }

    public Properties getAppGroupProps() {
        return appGroupProps;
    }

    public void setAppGroupProps(Properties appGroupProps) {
        this.appGroupProps = appGroupProps;
    }
}
