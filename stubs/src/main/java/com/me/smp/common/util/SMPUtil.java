/* Stand-in for the host's SMP utility: scope checks of computers, agent on-demand requests, queue item
 * validation and string helpers (the host server is not available). An on-demand request to agents is only
 * logged: there are no agents to contact here. */
package com.me.smp.common.util;

import com.me.devicemanagement.framework.server.queue.DCQueueData;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SMPUtil {

    private static final Logger LOGGER = Logger.getLogger(SMPUtil.class.getName());

    /**
     * True when every resource is a managed, security-managed computer on one of the platforms (any platform
     * when null or empty) within the scope of the current login.
     */
    public static boolean isAuthorizedResource(List<Long> resourceIds, List<Integer> platforms) {
        if (resourceIds == null) {
            return false;
        }
        Set<Long> ids = new LinkedHashSet<>(resourceIds);
        if (ids.contains(null)) {
            return false;
        }
        if (ids.isEmpty()) {
            return true;
        }
        try {
            Long loginId = SMPJdbcUtil.getCurrentLoginId();
            List<Object> params = new ArrayList<>();
            StringBuilder sql = new StringBuilder("SELECT DISTINCT mc.RESOURCE_ID FROM ManagedComputer mc"
                    + " JOIN Computer c ON c.RESOURCE_ID = mc.RESOURCE_ID"
                    + " JOIN SecurityManagedResource s ON s.RESOURCE_ID = mc.RESOURCE_ID");
            if (!SMPJdbcUtil.isFullScope(loginId)) {
                sql.append(" JOIN UserResourceMapping u ON u.RESOURCE_ID = mc.RESOURCE_ID AND u.LOGIN_ID = ?");
                params.add(loginId);
            }
            sql.append(" WHERE mc.MANAGED_STATUS = ? AND mc.RESOURCE_ID IN (").append(SMPJdbcUtil.marks(ids.size())).append(")");
            params.add(SMPJdbcUtil.MANAGED);
            params.addAll(ids);
            if (platforms != null && !platforms.isEmpty()) {
                sql.append(" AND c.OS_PLATFORM IN (").append(SMPJdbcUtil.marks(platforms.size())).append(")");
                params.addAll(platforms);
            }
            return SMPJdbcUtil.queryLongs(sql.toString(), params.toArray()).size() == ids.size();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not check the scope of resources " + resourceIds, e);
            return false;
        }
    }

    public static boolean isAuthorizedResource(Long resourceId, List<Integer> platforms) {
        if (resourceId == null) {
            return false;
        }
        List<Long> ids = new ArrayList<>();
        ids.add(resourceId);
        return isAuthorizedResource(ids, platforms);
    }

    /** Asks the agents of the computers to run the task now. There are no agents here, so it is logged. */
    public void invokeAgentOnDemandRequest(String taskName, String poolName, int requestType, List<Long> resourceIds) {
        LOGGER.log(Level.INFO, "Agent on-demand request {0} (type {1}, pool {2}) for computers {3}: no agent to contact",
                new Object[]{taskName, requestType, poolName, resourceIds});
    }

    /** The trimmed, non-empty parts of a comma separated string. */
    public static List<String> convertStringtoArray(String value) {
        List<String> list = new ArrayList<>();
        if (value != null) {
            for (String part : value.split(",")) {
                if (!part.trim().isEmpty()) {
                    list.add(part.trim());
                }
            }
        }
        return list;
    }

    /**
     * True when the queue item belongs to a managed computer of its customer: the resource id is read from the
     * item's JSON data under the key (else the item's resourceId is used), must agree with the item's
     * resourceId when both are present, and must be a ManagedComputer whose Resource is of the item's customer.
     */
    public static boolean validateQueueResourceID(DCQueueData queueData, String jsonKey) {
        if (queueData == null) {
            return false;
        }
        Long resourceId = null;
        try {
            if (queueData.queueData != null) {
                String text = queueData.queueData.toString().trim();
                if (text.startsWith("{")) {
                    JSONObject json = new JSONObject(text);
                    if (jsonKey != null && json.has(jsonKey)) {
                        resourceId = SMPJdbcUtil.toLong(json.get(jsonKey));
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Queue data of type " + queueData.queueDataType + " is not readable JSON", e);
            return false;
        }
        if (resourceId == null) {
            resourceId = queueData.resourceId;
        } else if (queueData.resourceId != null && queueData.resourceId > 0 && !queueData.resourceId.equals(resourceId)) {
            LOGGER.log(Level.WARNING, "Queue data of type {0} names resource {1} but was posted for resource {2}",
                    new Object[]{queueData.queueDataType, resourceId, queueData.resourceId});
            return false;
        }
        if (resourceId == null) {
            LOGGER.log(Level.WARNING, "Queue data of type {0} has no resource id under {1}", new Object[]{queueData.queueDataType, jsonKey});
            return false;
        }
        try {
            List<Object[]> rows = SMPJdbcUtil.query("SELECT r.CUSTOMER_ID FROM ManagedComputer mc JOIN Resource r ON r.RESOURCE_ID = mc.RESOURCE_ID"
                    + " WHERE mc.RESOURCE_ID = ?", resourceId);
            if (rows.isEmpty()) {
                LOGGER.log(Level.WARNING, "Queue data of type {0} is for unknown computer {1}", new Object[]{queueData.queueDataType, resourceId});
                return false;
            }
            Long customerId = SMPJdbcUtil.toLong(rows.get(0)[0]);
            if (queueData.customerID != null && customerId != null && !queueData.customerID.equals(customerId)) {
                LOGGER.log(Level.WARNING, "Queue data of type {0}: computer {1} is not of customer {2}",
                        new Object[]{queueData.queueDataType, resourceId, queueData.customerID});
                return false;
            }
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not validate the resource of queue data type " + queueData.queueDataType, e);
            return false;
        }
    }
}
