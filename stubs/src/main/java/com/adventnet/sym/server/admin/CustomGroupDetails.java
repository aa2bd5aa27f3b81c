/* Stand-in for the host's custom-group details holder (the host server is not available): the plain data
 * of a custom group to add or update; it also arrives as a JSON request body, hence the no-argument
 * constructor and public fields. */
package com.adventnet.sym.server.admin;

public class CustomGroupDetails {

    /** Member resources (computers) of the group. */
    public Long[] resourceIds;
    public String groupName;
    public boolean isEditable;
    public Long customerId;
    /** 1 = computer group. */
    public int groupType;
    public String domainName;
    public boolean isDiscoveryAndRemediationCG;
    /** The group's own resource id (as text) when an existing group is updated. */
    public String resourceIdStr;

    public CustomGroupDetails() {
    }
}
