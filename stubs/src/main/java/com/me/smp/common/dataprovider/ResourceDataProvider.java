/* Stand-in for the host's SMP resource data provider: names, customers and custom group categories of
 * resources, read from the host tables Resource, ManagedComputer and CustomGroup (the host server is not
 * available). */
package com.me.smp.common.dataprovider;

import com.me.smp.common.util.SMPJdbcUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ResourceDataProvider {

    private static final Logger LOGGER = Logger.getLogger(ResourceDataProvider.class.getName());

    /** Resource.NAME of the resource (a custom group, computer or user), or null when unknown. */
    public static String getGroupName(Long resourceId) {
        try {
            Object name = SMPJdbcUtil.queryValue("SELECT NAME FROM Resource WHERE RESOURCE_ID = ?", resourceId);
            return name != null ? name.toString() : null;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read the name of resource " + resourceId, e);
            return null;
        }
    }

    /** ManagedComputer.FRIENDLY_NAME of a computer, else its Resource.NAME; null when unknown. */
    public static String getResourceFriendlyName(Long resourceId) {
        try {
            Object name = SMPJdbcUtil.queryValue("SELECT COALESCE(mc.FRIENDLY_NAME, r.NAME) FROM Resource r"
                    + " LEFT JOIN ManagedComputer mc ON mc.RESOURCE_ID = r.RESOURCE_ID WHERE r.RESOURCE_ID = ?", resourceId);
            return name != null ? name.toString() : null;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read the friendly name of resource " + resourceId, e);
            return null;
        }
    }

    /** CustomGroup.GROUP_CATEGORY of a custom group of the customer (any customer when null), or -1 when there is none. */
    public static Integer getCGCategoryID(Long customGroupId, Long customerId) {
        try {
            Object category = customerId != null
                    ? SMPJdbcUtil.queryValue("SELECT cg.GROUP_CATEGORY FROM CustomGroup cg JOIN Resource r ON r.RESOURCE_ID = cg.RESOURCE_ID"
                            + " WHERE cg.RESOURCE_ID = ? AND r.CUSTOMER_ID = ?", customGroupId, customerId)
                    : SMPJdbcUtil.queryValue("SELECT GROUP_CATEGORY FROM CustomGroup WHERE RESOURCE_ID = ?", customGroupId);
            Integer value = SMPJdbcUtil.toInt(category);
            return value != null ? value : Integer.valueOf(-1);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read the category of custom group " + customGroupId, e);
            return -1;
        }
    }

    /** RESOURCE_ID of the customer's resource with this name (lowest id first), or null when there is none. */
    public static Long getResourceID(String name, Long customerId) {
        try {
            Object id = customerId != null
                    ? SMPJdbcUtil.queryValue("SELECT RESOURCE_ID FROM Resource WHERE NAME = ? AND CUSTOMER_ID = ? ORDER BY RESOURCE_ID", name, customerId)
                    : SMPJdbcUtil.queryValue("SELECT RESOURCE_ID FROM Resource WHERE NAME = ? ORDER BY RESOURCE_ID", name);
            if (id == null) {
                LOGGER.log(Level.WARNING, "No resource named {0} for customer {1}", new Object[]{name, customerId});
            }
            return SMPJdbcUtil.toLong(id);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read the resource named " + name, e);
            return null;
        }
    }

    /** Resource.CUSTOMER_ID of the resource, or null when unknown. */
    public static Long getCustomerIdForResource(Long resourceId) {
        try {
            return SMPJdbcUtil.toLong(SMPJdbcUtil.queryValue("SELECT CUSTOMER_ID FROM Resource WHERE RESOURCE_ID = ?", resourceId));
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read the customer of resource " + resourceId, e);
            return null;
        }
    }
}
