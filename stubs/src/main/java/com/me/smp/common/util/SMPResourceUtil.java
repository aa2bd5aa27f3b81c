/* Stand-in for the host's SMP resource utility: custom groups resolved to computers, and resource names and
 * types (the host server is not available). Works on the host tables Resource, ManagedComputer
 * (MANAGED_STATUS 61 = managed), Computer (OS_PLATFORM), SecurityManagedResource, CustomGroup and
 * CustomGroupMemberRel. The members of a custom group, dynamic ones included, are its CustomGroupMemberRel
 * rows (member groups are expanded); the all-managed-computers group (category 10) holds every managed
 * computer of its customer. Only security-managed computers are returned. */
package com.me.smp.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.resource.ResourceDataProvider;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SMPResourceUtil {

    private static final Logger LOGGER = Logger.getLogger(SMPResourceUtil.class.getName());

    /** Category of the all-managed-computers custom group. */
    static final int ALL_COMPUTERS_CATEGORY = 10;

    /**
     * The managed, security-managed computers of the custom group on the given platforms (all platforms when
     * null or empty) of the customer (any customer when null). A null category is read from the group.
     */
    public List<Long> getComputersForCG(Long customGroupId, Integer cgCategory, List<Integer> platforms, Long customerId) {
        try {
            Integer category = cgCategory != null ? cgCategory
                    : SMPJdbcUtil.toInt(SMPJdbcUtil.queryValue("SELECT GROUP_CATEGORY FROM CustomGroup WHERE RESOURCE_ID = ?", customGroupId));
            List<Long> groups = null;
            if (category == null || category != ALL_COMPUTERS_CATEGORY) {
                groups = new ArrayList<>(expandGroups(customGroupId));
            }
            return getComputers(groups, platforms, customerId, null);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read the computers of custom group " + customGroupId, e);
            return new ArrayList<>();
        }
    }

    /** The group and every group that is (directly or through other groups) a member of it. */
    static Set<Long> expandGroups(Long customGroupId) throws Exception {
        Set<Long> groups = new LinkedHashSet<>();
        List<Long> pending = new ArrayList<>();
        pending.add(customGroupId);
        while (!pending.isEmpty()) {
            Long id = pending.remove(0);
            if (id == null || !groups.add(id)) {
                continue;
            }
            pending.addAll(SMPJdbcUtil.queryLongs("SELECT m.MEMBER_RESOURCE_ID FROM CustomGroupMemberRel m"
                    + " JOIN CustomGroup cg ON cg.RESOURCE_ID = m.MEMBER_RESOURCE_ID WHERE m.GROUP_RESOURCE_ID = ?", id));
        }
        return groups;
    }

    /**
     * Managed, security-managed computers: members of the groups (every computer when groups is null), on the
     * platforms, of the customer, and, when loginId is given, within that login's scope.
     */
    static List<Long> getComputers(List<Long> groups, List<Integer> platforms, Long customerId, Long scopeLoginId) throws Exception {
        if (groups != null && groups.isEmpty()) {
            return new ArrayList<>();
        }
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT DISTINCT mc.RESOURCE_ID FROM ManagedComputer mc"
                + " JOIN Resource r ON r.RESOURCE_ID = mc.RESOURCE_ID"
                + " JOIN Computer c ON c.RESOURCE_ID = mc.RESOURCE_ID"
                + " JOIN SecurityManagedResource s ON s.RESOURCE_ID = mc.RESOURCE_ID");
        if (groups != null) {
            sql.append(" JOIN CustomGroupMemberRel m ON m.MEMBER_RESOURCE_ID = mc.RESOURCE_ID AND m.GROUP_RESOURCE_ID IN (")
                    .append(SMPJdbcUtil.marks(groups.size())).append(")");
            params.addAll(groups);
        }
        if (scopeLoginId != null && !SMPJdbcUtil.isFullScope(scopeLoginId)) {
            sql.append(" JOIN UserResourceMapping u ON u.RESOURCE_ID = mc.RESOURCE_ID AND u.LOGIN_ID = ?");
            params.add(scopeLoginId);
        }
        sql.append(" WHERE mc.MANAGED_STATUS = ?");
        params.add(SMPJdbcUtil.MANAGED);
        if (customerId != null) {
            sql.append(" AND r.CUSTOMER_ID = ?");
            params.add(customerId);
        }
        if (platforms != null && !platforms.isEmpty()) {
            sql.append(" AND c.OS_PLATFORM IN (").append(SMPJdbcUtil.marks(platforms.size())).append(")");
            params.addAll(platforms);
        }
        return SMPJdbcUtil.queryLongs(sql.append(" ORDER BY mc.RESOURCE_ID").toString(), params.toArray());
    }

    /**
     * The computers of a dynamic custom group as a query on ManagedComputer, joined (inner) with
     * CustomGroupMemberRel (the group's rows), SecurityManagedResource, Resource (the customer's) and Computer
     * (on the platforms, when given). The conditions are in the joins and also set as the query's criteria,
     * for callers that take over the criteria. No select columns.
     */
    public SelectQuery getDynamicCGQuery(Long customGroupId, List<Integer> platforms, Long customerId) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
        Criteria member = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), customGroupId, QueryConstants.EQUAL);
        query.addJoin(new Join("ManagedComputer", "CustomGroupMemberRel", new Criteria(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"),
                Column.getColumn("ManagedComputer", "RESOURCE_ID"), QueryConstants.EQUAL).and(member), Join.INNER_JOIN));
        query.addJoin(new Join("ManagedComputer", "SecurityManagedResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        Criteria criteria = member;
        Criteria resourceOn = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), Column.getColumn("ManagedComputer", "RESOURCE_ID"), QueryConstants.EQUAL);
        if (customerId != null) {
            Criteria customer = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            resourceOn = resourceOn.and(customer);
            criteria = criteria.and(customer);
        }
        query.addJoin(new Join("ManagedComputer", "Resource", resourceOn, Join.INNER_JOIN));
        Criteria computerOn = new Criteria(Column.getColumn("Computer", "RESOURCE_ID"), Column.getColumn("ManagedComputer", "RESOURCE_ID"), QueryConstants.EQUAL);
        if (platforms != null && !platforms.isEmpty()) {
            Criteria platform = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), platforms.toArray(new Integer[0]), QueryConstants.IN);
            computerOn = computerOn.and(platform);
            criteria = criteria.and(platform);
        }
        query.addJoin(new Join("ManagedComputer", "Computer", computerOn, Join.INNER_JOIN));
        query.setCriteria(criteria);
        return query;
    }

    /**
     * The one resource type all the resources share (the types of the host resource data provider: 101
     * custom group, 1 computer, 2 user); DCAPIException when there are none or they differ.
     */
    public int getTargetResourceType(List<Long> resourceIds) throws DCAPIException {
        Set<Integer> types = new LinkedHashSet<>();
        if (resourceIds != null) {
            for (Long resourceId : resourceIds) {
                types.add(ResourceDataProvider.getResourceType(resourceId));
            }
        }
        if (types.size() != 1 || types.contains(null)) {
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Resources do not belong to one type: " + resourceIds);
        }
        return types.iterator().next();
    }

    /** Resource.NAME of the resource, or null when unknown. */
    public String getGroupName(Long resourceId) {
        return com.me.smp.common.dataprovider.ResourceDataProvider.getGroupName(resourceId);
    }

    /**
     * The customer's (any customer's when null) managed, security-managed computers on the platforms (all when
     * null or empty), with their ManagedComputer, Resource and Computer rows; extra criteria are ANDed when given.
     */
    public DataObject getSecurityManagedComputers(List<Integer> platforms, Long customerId, Criteria extraCriteria) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
            query.addJoin(new Join("ManagedComputer", "SecurityManagedResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ManagedComputer", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(SMPJdbcUtil.MANAGED), QueryConstants.EQUAL);
            if (customerId != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
            }
            if (platforms != null && !platforms.isEmpty()) {
                criteria = criteria.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), platforms.toArray(new Integer[0]), QueryConstants.IN));
            }
            if (extraCriteria != null) {
                criteria = criteria.and(extraCriteria);
            }
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("ManagedComputer", "*"));
            query.addSelectColumn(Column.getColumn("Resource", "*"));
            query.addSelectColumn(Column.getColumn("Computer", "*"));
            return DataAccess.get(query);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read the security-managed computers", e);
            return new WritableDataObject();
        }
    }

    /** Resource id to Resource.NAME, for the given resources that exist. */
    public static HashMap<Long, String> getResourceNames(List<Long> resourceIds) {
        HashMap<Long, String> names = new LinkedHashMap<>();
        if (resourceIds == null || resourceIds.isEmpty()) {
            return names;
        }
        try {
            for (Object[] row : SMPJdbcUtil.query("SELECT RESOURCE_ID, NAME FROM Resource WHERE RESOURCE_ID IN ("
                    + SMPJdbcUtil.marks(resourceIds.size()) + ") ORDER BY RESOURCE_ID", resourceIds.toArray())) {
                names.put(SMPJdbcUtil.toLong(row[0]), row[1] != null ? row[1].toString() : null);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read the names of resources " + resourceIds, e);
        }
        return names;
    }
}
