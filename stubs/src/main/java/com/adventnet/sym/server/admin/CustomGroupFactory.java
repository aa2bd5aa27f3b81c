/* Stand-in for the host's custom-group factory (the host server is not available). The CGObject it hands
 * out adds, updates and looks up custom groups in the host tables: Resource (RESOURCE_ID, NAME,
 * DOMAIN_NETBIOS_NAME, CUSTOMER_ID, and RESOURCE_TYPE 101 when the table has that column), CustomGroup
 * (RESOURCE_ID, GROUP_TYPE, GROUP_CATEGORY: 12 for the discovery-and-remediation group, else 1 static),
 * CustomGroupExtn (RESOURCE_ID, LAST_MODIFIED_BY = login id) and CustomGroupMemberRel (GROUP_RESOURCE_ID,
 * MEMBER_RESOURCE_ID). Updating a group with member ids replaces its members; removeGroup is the host's
 * deletion of a group. After each change the custom-group listeners registered with CustomGroupUtil get the
 * matching event. */
package com.adventnet.sym.server.admin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.internal.Database;
import com.adventnet.db.internal.TableDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupEvent;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupListener;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

public class CustomGroupFactory {

    private static final Logger LOGGER = Logger.getLogger(CustomGroupFactory.class.getName());
    private static final CGObject CG_OBJECT = new CGObject();

    public static CGObject getCGObject() {
        return CG_OBJECT;
    }

    public static class CGObject {

        /** The id of the customer's custom group with that name and domain, or null. */
        public Long getGroupResourceId(String groupName, Long customerId, String domainName) {
            try {
                SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
                query.addJoin(new Join("Resource", "CustomGroup", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                Criteria criteria = new Criteria(Column.getColumn("Resource", "NAME"), groupName, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
                if (domainName != null) {
                    criteria = criteria.and(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL));
                }
                query.setCriteria(criteria);
                query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
                query.addSortColumn(new SortColumn(Column.getColumn("Resource", "RESOURCE_ID"), true));
                DataObject dataObject = SyMUtil.getPersistence().get(query);
                Row row = dataObject.getFirstRow("Resource");
                return row == null ? null : toLong(row.get("RESOURCE_ID"));
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Could not look up custom group " + groupName, e);
                return null;
            }
        }

        public void addGroup(CustomGroupDetails details) {
            try {
                DataObject dataObject = new WritableDataObject();
                Row resourceRow = new Row("Resource");
                if (resourceRow.get("RESOURCE_ID") == null) {
                    resourceRow.set("RESOURCE_ID", nextId("Resource", "RESOURCE_ID"));
                }
                resourceRow.set("NAME", details.groupName);
                resourceRow.set("DOMAIN_NETBIOS_NAME", details.domainName);
                resourceRow.set("CUSTOMER_ID", details.customerId);
                if (hasColumn("Resource", "RESOURCE_TYPE")) {
                    resourceRow.set("RESOURCE_TYPE", 101);
                }
                dataObject.addRow(resourceRow);
                Object groupId = resourceRow.get("RESOURCE_ID");

                Row groupRow = new Row("CustomGroup");
                groupRow.set("RESOURCE_ID", groupId);
                groupRow.set("GROUP_TYPE", details.groupType);
                groupRow.set("GROUP_CATEGORY", categoryOf(details));
                dataObject.addRow(groupRow);

                Row extnRow = new Row("CustomGroupExtn");
                extnRow.set("RESOURCE_ID", groupId);
                extnRow.set("LAST_MODIFIED_BY", currentLoginId());
                dataObject.addRow(extnRow);

                Set<Long> members = memberSet(details.resourceIds);
                for (Long member : members) {
                    Row memberRow = new Row("CustomGroupMemberRel");
                    memberRow.set("GROUP_RESOURCE_ID", groupId);
                    memberRow.set("MEMBER_RESOURCE_ID", member);
                    dataObject.addRow(memberRow);
                }
                SyMUtil.getPersistence().add(dataObject);
                Long newId = toLong(resourceRow.get("RESOURCE_ID"));
                details.resourceIdStr = String.valueOf(newId);
                LOGGER.log(Level.INFO, "Custom group {0} added with id {1}", new Object[]{details.groupName, newId});
                notifyListeners(1, newId, details, new ArrayList<>(members), new ArrayList<>());
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Could not add custom group " + details.groupName, e);
            }
        }

        public void updateGroup(CustomGroupDetails details) {
            try {
                Long groupId = details.resourceIdStr != null && !details.resourceIdStr.trim().isEmpty() && !"null".equals(details.resourceIdStr.trim())
                        ? Long.valueOf(details.resourceIdStr.trim())
                        : getGroupResourceId(details.groupName, details.customerId, details.domainName);
                if (groupId == null) {
                    LOGGER.log(Level.WARNING, "No custom group to update for {0}", details.groupName);
                    return;
                }
                DataObject dataObject = SyMUtil.getPersistence().get("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), groupId, QueryConstants.EQUAL));
                Row resourceRow = dataObject.getRow("Resource");
                if (resourceRow != null) {
                    resourceRow.set("NAME", details.groupName);
                    resourceRow.set("DOMAIN_NETBIOS_NAME", details.domainName);
                    dataObject.updateRow(resourceRow);
                }
                DataObject groupDO = SyMUtil.getPersistence().get("CustomGroup", new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), groupId, QueryConstants.EQUAL));
                Row groupRow = groupDO.getRow("CustomGroup");
                if (groupRow != null) {
                    groupRow.set("GROUP_TYPE", details.groupType);
                    groupRow.set("GROUP_CATEGORY", categoryOf(details));
                    groupDO.updateRow(groupRow);
                    dataObject.merge(groupDO);
                }
                DataObject extnDO = SyMUtil.getPersistence().get("CustomGroupExtn", new Criteria(Column.getColumn("CustomGroupExtn", "RESOURCE_ID"), groupId, QueryConstants.EQUAL));
                Row extnRow = extnDO.getRow("CustomGroupExtn");
                if (extnRow == null) {
                    extnRow = new Row("CustomGroupExtn");
                    extnRow.set("RESOURCE_ID", groupId);
                    extnRow.set("LAST_MODIFIED_BY", currentLoginId());
                    dataObject.addRow(extnRow);
                } else {
                    extnRow.set("LAST_MODIFIED_BY", currentLoginId());
                    extnDO.updateRow(extnRow);
                    dataObject.merge(extnDO);
                }

                List<Long> added = new ArrayList<>();
                List<Long> removed = new ArrayList<>();
                if (details.resourceIds != null) {
                    Set<Long> wanted = memberSet(details.resourceIds);
                    Set<Long> current = getMembers(groupId);
                    for (Long member : wanted) {
                        if (!current.contains(member)) {
                            added.add(member);
                            Row memberRow = new Row("CustomGroupMemberRel");
                            memberRow.set("GROUP_RESOURCE_ID", groupId);
                            memberRow.set("MEMBER_RESOURCE_ID", member);
                            dataObject.addRow(memberRow);
                        }
                    }
                    for (Long member : current) {
                        if (!wanted.contains(member)) {
                            removed.add(member);
                        }
                    }
                }
                SyMUtil.getPersistence().update(dataObject);
                deleteMembers(groupId, removed);
                LOGGER.log(Level.INFO, "Custom group {0} updated: {1} members added, {2} removed", new Object[]{groupId, added.size(), removed.size()});
                notifyListeners(2, groupId, details, added, removed);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Could not update custom group " + details.groupName, e);
            }
        }

        public void removeMemberfromGroup(Long groupId, Long[] resourceIds) {
            if (groupId == null || resourceIds == null || resourceIds.length == 0) {
                return;
            }
            try {
                List<Long> removed = new ArrayList<>(getMembers(groupId));
                removed.retainAll(Arrays.asList(resourceIds));
                deleteMembers(groupId, removed);
                if (!removed.isEmpty()) {
                    notifyListeners(2, groupId, detailsOf(groupId), new ArrayList<>(), removed);
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Could not remove members from custom group " + groupId, e);
            }
        }

        /** The host's deletion of a custom group: its rows go, and the listeners get its former members as GroupMemberList. */
        public void removeGroup(Long groupId) {
            try {
                CustomGroupDetails details = detailsOf(groupId);
                List<Long> members = new ArrayList<>(getMembers(groupId));
                deleteMembers(groupId, members);
                for (String table : new String[]{"CustomGroupExtn", "CustomGroup", "Resource"}) {
                    DeleteQuery deleteQuery = new DeleteQueryImpl(table);
                    deleteQuery.setCriteria(new Criteria(Column.getColumn(table, "RESOURCE_ID"), groupId, QueryConstants.EQUAL));
                    SyMUtil.getPersistence().delete(deleteQuery);
                }
                LOGGER.log(Level.INFO, "Custom group {0} removed with {1} members", new Object[]{groupId, members.size()});
                notifyListeners(3, groupId, details, new ArrayList<>(), members);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Could not remove custom group " + groupId, e);
            }
        }

        private CustomGroupDetails detailsOf(Long groupId) throws Exception {
            CustomGroupDetails details = new CustomGroupDetails();
            DataObject dataObject = SyMUtil.getPersistence().get("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), groupId, QueryConstants.EQUAL));
            Row resourceRow = dataObject.getRow("Resource");
            if (resourceRow != null) {
                details.groupName = (String) resourceRow.get("NAME");
                details.customerId = toLong(resourceRow.get("CUSTOMER_ID"));
            }
            return details;
        }

        private Set<Long> getMembers(Long groupId) throws Exception {
            Set<Long> members = new LinkedHashSet<>();
            DataObject dataObject = SyMUtil.getPersistence().get("CustomGroupMemberRel",
                    new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), groupId, QueryConstants.EQUAL));
            Iterator rows = dataObject.getRows("CustomGroupMemberRel");
            while (rows.hasNext()) {
                Long member = toLong(((Row) rows.next()).get("MEMBER_RESOURCE_ID"));
                if (member != null) {
                    members.add(member);
                }
            }
            return members;
        }

        private void deleteMembers(Long groupId, List<Long> members) throws Exception {
            if (members.isEmpty()) {
                return;
            }
            DeleteQuery deleteQuery = new DeleteQueryImpl("CustomGroupMemberRel");
            Criteria criteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), groupId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"), members.toArray(), QueryConstants.IN));
            deleteQuery.setCriteria(criteria);
            SyMUtil.getPersistence().delete(deleteQuery);
        }
    }

    private static int categoryOf(CustomGroupDetails details) {
        return details.isDiscoveryAndRemediationCG ? 12 : 1;
    }

    private static Set<Long> memberSet(Long[] resourceIds) {
        Set<Long> members = new LinkedHashSet<>();
        if (resourceIds != null) {
            for (Long id : resourceIds) {
                if (id != null) {
                    members.add(id);
                }
            }
        }
        return members;
    }

    private static void notifyListeners(int operation, Long groupId, CustomGroupDetails details, List<Long> added, List<Long> removed) {
        for (CustomGroupListener listener : CustomGroupUtil.LISTENERS) {
            try {
                CustomGroupEvent event = new CustomGroupEvent();
                event.customerID = details.customerId;
                event.customGroupID = groupId;
                Properties props = new Properties();
                if (details.groupName != null) {
                    props.put("cgName", details.groupName);
                }
                props.put("newDomainAdded", Boolean.FALSE);
                props.put("domainRemoved", Boolean.FALSE);
                props.put("newResourceAdded", !added.isEmpty());
                props.put("newlyAddedResourcesLongList", added);
                props.put("resourcesRemoved", !removed.isEmpty());
                props.put("removedResourcesLongList", removed);
                if (operation == 3) {
                    props.put("GroupMemberList", removed);
                }
                event.cgProperties = props;
                if (operation == 1) {
                    listener.customGroupAdded(event);
                } else if (operation == 3) {
                    listener.customGroupDeleted(event);
                } else {
                    listener.customGroupModified(event);
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Custom group listener failed: " + listener.getClass().getName(), e);
            }
        }
    }

    private static Long currentLoginId() {
        try {
            return ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean hasColumn(String table, String column) {
        TableDefinition definition = Database.getTable(table);
        return definition != null && definition.hasColumn(column);
    }

    /** The next free id of a key column the database does not generate. */
    private static synchronized Long nextId(String table, String column) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT COALESCE(MAX(" + column + "), 0) + 1 FROM " + table);
             ResultSet resultSet = statement.executeQuery()) {
            resultSet.next();
            return resultSet.getLong(1);
        }
    }

    private static Long toLong(Object value) {
        return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : null;
    }
}
