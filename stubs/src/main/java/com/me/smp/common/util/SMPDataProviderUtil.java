/* Stand-in for the host's SMP data provider utility: resource type names, custom group types and the
 * computers of a custom group within a login's scope (the host server is not available). */
package com.me.smp.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SMPDataProviderUtil {

    private static final Logger LOGGER = Logger.getLogger(SMPDataProviderUtil.class.getName());

    /**
     * The managed, security-managed computers of the custom group (all of the customer's for the
     * all-computers group, category 10) that the login may see. No server roles are kept here, so every such
     * computer counts as a non-distribution-server resource; resourceType 1 means computers.
     */
    public List<Long> getNonDSResources(Long customGroupId, Integer cgCategory, int resourceType, Long customerId, Long loginId) {
        try {
            Integer category = cgCategory != null ? cgCategory
                    : SMPJdbcUtil.toInt(SMPJdbcUtil.queryValue("SELECT GROUP_CATEGORY FROM CustomGroup WHERE RESOURCE_ID = ?", customGroupId));
            List<Long> groups = null;
            if (category == null || category != SMPResourceUtil.ALL_COMPUTERS_CATEGORY) {
                groups = new ArrayList<>(SMPResourceUtil.expandGroups(customGroupId));
            }
            return SMPResourceUtil.getComputers(groups, null, customerId, loginId);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read the computers of custom group " + customGroupId, e);
            return new ArrayList<>();
        }
    }

    /** "Computer" for type 1 (computers, computer groups), "User" for type 2 (users, user groups); "Computer" otherwise. */
    public String getResourceTypeName(Integer type) {
        return type != null && type == 2 ? "User" : "Computer";
    }

    /** CustomGroup.GROUP_TYPE of the group (1 computer group, 2 user group), or null when unknown. */
    public Integer getCustomGroupType(Long customGroupId) {
        try {
            return SMPJdbcUtil.toInt(SMPJdbcUtil.queryValue("SELECT GROUP_TYPE FROM CustomGroup WHERE RESOURCE_ID = ?", customGroupId));
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read the type of custom group " + customGroupId, e);
            return null;
        }
    }
}
