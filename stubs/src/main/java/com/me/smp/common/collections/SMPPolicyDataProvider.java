/* Stand-in for the host's SMP policy data provider: policies, their collections and the custom groups they
 * are deployed to (the host server is not available). Works on the host tables through plain JDBC and the
 * persistence replacement. The association chain is the host's:
 *   Policy -(CFGDataToPolicy)- ConfigData -(CfgDataToCollection)- Collection -(FilterToCollection)- Filter
 *   -(FilterToCustomGroupRel.GROUP_RESOURCE_ID)- CustomGroup,
 * a policy belongs to a customer through PolicyToCustomerRel and a collection through CollnToCustomerRel. */
package com.me.smp.common.collections;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.smp.common.util.SMPJdbcUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SMPPolicyDataProvider implements ISMPPolicyDataProvider {

    private static final Logger LOGGER = Logger.getLogger(SMPPolicyDataProvider.class.getName());

    /** Policy (p) to the custom groups it is deployed to (fcg.GROUP_RESOURCE_ID), through its collections (cdc). */
    private static final String POLICY_CG_CHAIN = " FROM Policy p"
            + " JOIN CFGDataToPolicy cdp ON cdp.POLICY_ID = p.POLICY_ID"
            + " JOIN CfgDataToCollection cdc ON cdc.CONFIG_DATA_ID = cdp.CONFIG_DATA_ID"
            + " JOIN FilterToCollection ftc ON ftc.COLLECTION_ID = cdc.COLLECTION_ID"
            + " JOIN FilterToCustomGroupRel fcg ON fcg.FILTER_ID = ftc.FILTER_ID";

    private static final String CUSTOMER_JOIN = " JOIN PolicyToCustomerRel pc ON pc.POLICY_ID = p.POLICY_ID";

    // ---- association lookups ---------------------------------------------------------------------------

    @Override
    public Long getCollectionIDAssociatedToGroup(Long customGroupId, Long customerId, String policyType) {
        try {
            List<Object> params = new ArrayList<>();
            String sql = "SELECT DISTINCT cdc.COLLECTION_ID" + POLICY_CG_CHAIN + (customerId != null ? CUSTOMER_JOIN : "")
                    + " WHERE fcg.GROUP_RESOURCE_ID = ? AND p.POLICY_TYPE = ?";
            params.add(customGroupId);
            params.add(policyType);
            sql += conditions(params, null, customerId);
            List<Long> ids = SMPJdbcUtil.queryLongs(sql + " ORDER BY cdc.COLLECTION_ID", params.toArray());
            return ids.isEmpty() ? Long.valueOf(-1L) : ids.get(0);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read the collection of custom group " + customGroupId, e);
            return -1L;
        }
    }

    @Override
    public List<Long> getPolicyIDAssociatedToGroup(Long customGroupId, String policyType, Long customerId) {
        List<Long> cgIds = new ArrayList<>();
        cgIds.add(customGroupId);
        HashMap<Long, List<Long>> map = getPolicyIDAssociatedToGroup(cgIds, policyType, customerId);
        List<Long> ids = map.get(customGroupId);
        return ids != null ? ids : new ArrayList<>();
    }

    /** Custom group id to the policies of this type (and customer) deployed to it; every given group is a key. */
    public HashMap<Long, List<Long>> getPolicyIDAssociatedToGroup(List<Long> customGroupIds, String policyType, Long customerId) {
        HashMap<Long, List<Long>> map = new LinkedHashMap<>();
        if (customGroupIds == null || customGroupIds.isEmpty()) {
            return map;
        }
        for (Long cgId : customGroupIds) {
            map.put(cgId, new ArrayList<>());
        }
        try {
            List<Object> params = new ArrayList<>(customGroupIds);
            String sql = "SELECT DISTINCT fcg.GROUP_RESOURCE_ID, p.POLICY_ID" + POLICY_CG_CHAIN
                    + (customerId != null ? CUSTOMER_JOIN : "")
                    + " WHERE fcg.GROUP_RESOURCE_ID IN (" + SMPJdbcUtil.marks(customGroupIds.size()) + ")";
            sql += conditions(params, policyType, customerId);
            for (Object[] row : SMPJdbcUtil.query(sql + " ORDER BY p.POLICY_ID", params.toArray())) {
                Long cgId = SMPJdbcUtil.toLong(row[0]);
                map.computeIfAbsent(cgId, k -> new ArrayList<>()).add(SMPJdbcUtil.toLong(row[1]));
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read the policies of custom groups " + customGroupIds, e);
        }
        return map;
    }

    @Override
    public List<Long> getCustomGroupIDAssociatedToPolicy(Long policyId, String policyType) throws DCAPIException {
        List<Long> policyIds = new ArrayList<>();
        policyIds.add(policyId);
        return getCGIdAssociatedToPolicy(policyIds, policyType);
    }

    public List<Long> getCGIdAssociatedToPolicy(List<Long> policyIds, String policyType) {
        if (policyIds == null || policyIds.isEmpty()) {
            return new ArrayList<>();
        }
        try {
            List<Object> params = new ArrayList<>(policyIds);
            String sql = "SELECT DISTINCT fcg.GROUP_RESOURCE_ID" + POLICY_CG_CHAIN
                    + " WHERE p.POLICY_ID IN (" + SMPJdbcUtil.marks(policyIds.size()) + ")";
            sql += conditions(params, policyType, null);
            return SMPJdbcUtil.queryLongs(sql + " ORDER BY fcg.GROUP_RESOURCE_ID", params.toArray());
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read the custom groups of policies " + policyIds, e);
            return new ArrayList<>();
        }
    }

    @Override
    public HashMap<Long, Integer> getCustomGroupDetailsAssociatedToPolicy(Long policyId, String policyType, Long customerId) {
        HashMap<Long, Integer> map = new LinkedHashMap<>();
        try {
            List<Object> params = new ArrayList<>();
            String sql = "SELECT DISTINCT fcg.GROUP_RESOURCE_ID, cg.GROUP_CATEGORY" + POLICY_CG_CHAIN
                    + (customerId != null ? CUSTOMER_JOIN : "")
                    + " LEFT JOIN CustomGroup cg ON cg.RESOURCE_ID = fcg.GROUP_RESOURCE_ID WHERE p.POLICY_ID = ?";
            params.add(policyId);
            sql += conditions(params, policyType, customerId);
            for (Object[] row : SMPJdbcUtil.query(sql + " ORDER BY fcg.GROUP_RESOURCE_ID", params.toArray())) {
                Integer category = SMPJdbcUtil.toInt(row[1]);
                map.put(SMPJdbcUtil.toLong(row[0]), category != null ? category : Integer.valueOf(-1));
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read the custom groups of policy " + policyId, e);
        }
        return map;
    }

    /**
     * Index 0: custom group id to the ids of its policies of this type; index 1: custom group id to the ids of
     * the collections deploying them. Every given group is a key of both maps.
     */
    public List<HashMap<Long, Set<Long>>> getPolicyIdAndCollnIdAssociatedToGroup(List<Long> customGroupIds, String policyType) {
        HashMap<Long, Set<Long>> policies = new LinkedHashMap<>();
        HashMap<Long, Set<Long>> collections = new LinkedHashMap<>();
        List<HashMap<Long, Set<Long>>> result = new ArrayList<>();
        result.add(policies);
        result.add(collections);
        if (customGroupIds == null || customGroupIds.isEmpty()) {
            return result;
        }
        for (Long cgId : customGroupIds) {
            policies.put(cgId, new LinkedHashSet<>());
            collections.put(cgId, new LinkedHashSet<>());
        }
        try {
            List<Object> params = new ArrayList<>(customGroupIds);
            String sql = "SELECT fcg.GROUP_RESOURCE_ID, p.POLICY_ID, cdc.COLLECTION_ID" + POLICY_CG_CHAIN
                    + " WHERE fcg.GROUP_RESOURCE_ID IN (" + SMPJdbcUtil.marks(customGroupIds.size()) + ")";
            sql += conditions(params, policyType, null);
            for (Object[] row : SMPJdbcUtil.query(sql + " ORDER BY p.POLICY_ID, cdc.COLLECTION_ID", params.toArray())) {
                Long cgId = SMPJdbcUtil.toLong(row[0]);
                policies.computeIfAbsent(cgId, k -> new LinkedHashSet<>()).add(SMPJdbcUtil.toLong(row[1]));
                collections.computeIfAbsent(cgId, k -> new LinkedHashSet<>()).add(SMPJdbcUtil.toLong(row[2]));
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read the policies and collections of custom groups " + customGroupIds, e);
        }
        return result;
    }

    @Override
    public HashMap<Long, Boolean> getCollectionAssociatedToPolicy(List<Long> policyIds, boolean markExclusiveCollections, Long customerId) {
        HashMap<Long, Boolean> map = new LinkedHashMap<>();
        if (policyIds == null || policyIds.isEmpty()) {
            return map;
        }
        try {
            List<Object> params = new ArrayList<>(policyIds);
            String sql = "SELECT DISTINCT cdc.COLLECTION_ID FROM Policy p"
                    + " JOIN CFGDataToPolicy cdp ON cdp.POLICY_ID = p.POLICY_ID"
                    + " JOIN CfgDataToCollection cdc ON cdc.CONFIG_DATA_ID = cdp.CONFIG_DATA_ID"
                    + (customerId != null ? CUSTOMER_JOIN : "")
                    + " WHERE p.POLICY_ID IN (" + SMPJdbcUtil.marks(policyIds.size()) + ")";
            sql += conditions(params, null, customerId);
            for (Long collectionId : SMPJdbcUtil.queryLongs(sql + " ORDER BY cdc.COLLECTION_ID", params.toArray())) {
                boolean exclusive = false;
                if (markExclusiveCollections) {
                    // The collection belongs to these policies alone when it deploys no other policy.
                    List<Long> all = SMPJdbcUtil.queryLongs("SELECT DISTINCT cdp.POLICY_ID FROM CfgDataToCollection cdc"
                            + " JOIN CFGDataToPolicy cdp ON cdp.CONFIG_DATA_ID = cdc.CONFIG_DATA_ID WHERE cdc.COLLECTION_ID = ?", collectionId);
                    exclusive = policyIds.containsAll(all);
                }
                map.put(collectionId, exclusive);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read the collections of policies " + policyIds, e);
        }
        return map;
    }

    /** Collections of this policy type (and customer) that target a dynamic custom group (category 2). */
    public List<HashMap<String, Object>> getCollectionIDsForDynamicCGs(Long customerId, String policyType) {
        List<HashMap<String, Object>> list = new ArrayList<>();
        try {
            List<Object> params = new ArrayList<>();
            String sql = "SELECT DISTINCT cdc.COLLECTION_ID, fcg.GROUP_RESOURCE_ID, p.POLICY_ID" + POLICY_CG_CHAIN
                    + (customerId != null ? CUSTOMER_JOIN : "")
                    + " JOIN CustomGroup cg ON cg.RESOURCE_ID = fcg.GROUP_RESOURCE_ID WHERE cg.GROUP_CATEGORY = 2";
            sql += conditions(params, policyType, customerId);
            for (Object[] row : SMPJdbcUtil.query(sql + " ORDER BY cdc.COLLECTION_ID", params.toArray())) {
                HashMap<String, Object> entry = new HashMap<>();
                entry.put("COLLECTION_ID", SMPJdbcUtil.toLong(row[0]));
                entry.put("GROUP_RESOURCE_ID", SMPJdbcUtil.toLong(row[1]));
                entry.put("POLICY_ID", SMPJdbcUtil.toLong(row[2]));
                list.add(entry);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read the collections of dynamic custom groups", e);
        }
        return list;
    }

    // ---- collections --------------------------------------------------------------------------------------

    @Override
    public Long getCustomerIDFromCollection(Long collectionId) {
        try {
            Object id = SMPJdbcUtil.queryValue("SELECT CUSTOMER_ID FROM CollnToCustomerRel WHERE COLLECTION_ID = ?", collectionId);
            if (id != null) {
                return SMPJdbcUtil.toLong(id);
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "CollnToCustomerRel could not be read; the customer is taken from the policies", e);
        }
        try {
            Object id = SMPJdbcUtil.queryValue("SELECT pc.CUSTOMER_ID FROM CfgDataToCollection cdc"
                    + " JOIN CFGDataToPolicy cdp ON cdp.CONFIG_DATA_ID = cdc.CONFIG_DATA_ID"
                    + " JOIN PolicyToCustomerRel pc ON pc.POLICY_ID = cdp.POLICY_ID WHERE cdc.COLLECTION_ID = ?", collectionId);
            return SMPJdbcUtil.toLong(id);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read the customer of collection " + collectionId, e);
            return null;
        }
    }

    @Override
    public List<Long> getResourceIDsAssociatedToCollection(Long collectionId) {
        try {
            return SMPJdbcUtil.queryLongs("SELECT DISTINCT fcg.GROUP_RESOURCE_ID FROM FilterToCollection ftc"
                    + " JOIN FilterToCustomGroupRel fcg ON fcg.FILTER_ID = ftc.FILTER_ID WHERE ftc.COLLECTION_ID = ?"
                    + " ORDER BY fcg.GROUP_RESOURCE_ID", collectionId);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read the targets of collection " + collectionId, e);
            return new ArrayList<>();
        }
    }

    @Override
    public HashMap<String, List<Long>> getDomainNameResourceMap(Long customerId, List<Long> resourceIds, HashMap<String, List<Long>> domainResourceMap) {
        HashMap<String, List<Long>> map = domainResourceMap != null ? domainResourceMap : new HashMap<>();
        if (resourceIds == null) {
            return map;
        }
        for (Long resourceId : resourceIds) {
            try {
                for (String domain : getDomainsOfResource(resourceId, customerId)) {
                    List<Long> ids = map.computeIfAbsent(domain, k -> new ArrayList<>());
                    if (!ids.contains(resourceId)) {
                        ids.add(resourceId);
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Could not read the domains of resource " + resourceId, e);
            }
        }
        return map;
    }

    /** A computer's own domain; for a custom group the domains of its member computers (all managed ones for category 10). */
    private Set<String> getDomainsOfResource(Long resourceId, Long customerId) throws Exception {
        Set<String> domains = new LinkedHashSet<>();
        Integer category = SMPJdbcUtil.toInt(SMPJdbcUtil.queryValue("SELECT GROUP_CATEGORY FROM CustomGroup WHERE RESOURCE_ID = ?", resourceId));
        boolean isGroup = SMPJdbcUtil.queryValue("SELECT RESOURCE_ID FROM CustomGroup WHERE RESOURCE_ID = ?", resourceId) != null;
        List<Object[]> rows;
        if (!isGroup) {
            rows = SMPJdbcUtil.query("SELECT DOMAIN_NETBIOS_NAME FROM Resource WHERE RESOURCE_ID = ?", resourceId);
        } else if (category != null && category == 10) {
            List<Object> params = new ArrayList<>();
            params.add(SMPJdbcUtil.MANAGED);
            String sql = "SELECT DISTINCT r.DOMAIN_NETBIOS_NAME FROM ManagedComputer mc JOIN Resource r ON r.RESOURCE_ID = mc.RESOURCE_ID"
                    + " WHERE mc.MANAGED_STATUS = ?";
            if (customerId != null) {
                sql += " AND r.CUSTOMER_ID = ?";
                params.add(customerId);
            }
            rows = SMPJdbcUtil.query(sql, params.toArray());
        } else {
            rows = SMPJdbcUtil.query("SELECT DISTINCT r.DOMAIN_NETBIOS_NAME FROM CustomGroupMemberRel m"
                    + " JOIN Resource r ON r.RESOURCE_ID = m.MEMBER_RESOURCE_ID WHERE m.GROUP_RESOURCE_ID = ?", resourceId);
            if (rows.isEmpty()) {
                rows = SMPJdbcUtil.query("SELECT DOMAIN_NETBIOS_NAME FROM Resource WHERE RESOURCE_ID = ?", resourceId);
            }
        }
        for (Object[] row : rows) {
            if (row[0] != null && !row[0].toString().trim().isEmpty()) {
                domains.add(row[0].toString());
            }
        }
        return domains;
    }

    @Override
    public HashMap<String, Object> getCollectionMetaData(Long collectionId) {
        try {
            Integer configId = SMPJdbcUtil.toInt(SMPJdbcUtil.queryValue("SELECT cd.CONFIG_ID FROM CfgDataToCollection cdc"
                    + " JOIN ConfigData cd ON cd.CONFIG_DATA_ID = cdc.CONFIG_DATA_ID WHERE cdc.COLLECTION_ID = ?"
                    + " ORDER BY cd.CONFIG_DATA_ID", collectionId));
            if (configId == null) {
                return null;
            }
            Integer platformId = SMPJdbcUtil.toInt(SMPJdbcUtil.queryValue("SELECT p.PLATFORM_ID FROM CfgDataToCollection cdc"
                    + " JOIN CFGDataToPolicy cdp ON cdp.CONFIG_DATA_ID = cdc.CONFIG_DATA_ID JOIN Policy p ON p.POLICY_ID = cdp.POLICY_ID"
                    + " WHERE cdc.COLLECTION_ID = ? ORDER BY p.POLICY_ID", collectionId));
            // User groups (GROUP_TYPE 2) are user targeting (2); everything else is computer targeting (1).
            List<Long> userGroups = SMPJdbcUtil.queryLongs("SELECT cg.RESOURCE_ID FROM FilterToCollection ftc"
                    + " JOIN FilterToCustomGroupRel fcg ON fcg.FILTER_ID = ftc.FILTER_ID"
                    + " JOIN CustomGroup cg ON cg.RESOURCE_ID = fcg.GROUP_RESOURCE_ID WHERE ftc.COLLECTION_ID = ? AND cg.GROUP_TYPE = 2", collectionId);
            HashMap<String, Object> meta = new HashMap<>();
            meta.put("configID", configId);
            // Config 2001 (discovery and remediation) is applied once (1), the others always (2).
            meta.put("applyType", configId == 2001 ? 1 : 2);
            meta.put("targetType", userGroups.isEmpty() ? 1 : 2);
            meta.put("platFormID", platformId != null && platformId > 0 ? platformId : Integer.valueOf(1));
            return meta;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read the meta data of collection " + collectionId, e);
            return null;
        }
    }

    /**
     * The collection meta data rows (Collection, Filter, ...) of the customer's collections of one config
     * (collnType) that target resources of the given type in one domain: the host's collection meta data base
     * query narrowed by getTargetBasedCollectionMetaDataQuery. Empty when nothing matches.
     */
    public DataObject getCollectionMetaData(Long customerId, String nameSpace, int targetType, int applyType, int platformId,
            int collnType, Long collectionId, int targetResourceType) {
        try {
            SelectQuery query = DCMetaDataUtil.getInstance().getCollectionMetaDataBaseQuery(customerId, nameSpace, targetType,
                    applyType, platformId, null);
            query = getTargetBasedCollectionMetaDataQuery(query, collnType, collectionId != null ? collectionId : -1L,
                    targetResourceType, platformId);
            if (!hasTable(query, "Filter")) {
                query.addJoin(new Join("FilterToCollection", "Filter", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.LEFT_JOIN));
            }
            query.addSelectColumn(Column.getColumn("Filter", "*"));
            return DataAccess.get(query);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read the collection meta data of config " + collnType, e);
            return new WritableDataObject();
        }
    }

    /**
     * Narrows a collection meta data query (which starts at Collection or one of its relation tables) to the
     * collections of config collnType, and of one collection when collectionId is positive, that target
     * resources of targetResourceType (101: custom groups). The tables of the chain that are missing
     * (CfgDataToCollection, ConfigData, CFGDataToPolicy, Policy, FilterToCollection, FilterToCustomGroupRel and,
     * for 101, CustomGroup) are joined, so the caller can join on from Policy. The platform narrowing is left to
     * the caller, which filters the application groups of the policies by platform.
     */
    public SelectQuery getTargetBasedCollectionMetaDataQuery(SelectQuery query, int collnType, long collectionId,
            int targetResourceType, int platformId) {
        String anchor = null;
        for (String table : new String[]{"Collection", "CfgDataToCollection", "CollnToCustomerRel", "FilterToCollection"}) {
            if (hasTable(query, table)) {
                anchor = table;
                break;
            }
        }
        if (anchor == null) {
            LOGGER.log(Level.WARNING, "The collection meta data query has no collection table: {0}", query.getTableList());
            return query;
        }
        if (!hasTable(query, "CfgDataToCollection")) {
            query.addJoin(new Join(anchor, "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        }
        if (!hasTable(query, "ConfigData")) {
            query.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        }
        if (!hasTable(query, "CFGDataToPolicy")) {
            query.addJoin(new Join("CfgDataToCollection", "CFGDataToPolicy", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        }
        if (!hasTable(query, "Policy")) {
            query.addJoin(new Join("CFGDataToPolicy", "Policy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
        }
        if (!hasTable(query, "FilterToCollection")) {
            query.addJoin(new Join("CfgDataToCollection", "FilterToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        }
        if (!hasTable(query, "FilterToCustomGroupRel")) {
            query.addJoin(new Join("FilterToCollection", "FilterToCustomGroupRel", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
        }
        if (targetResourceType == 101 && !hasTable(query, "CustomGroup")) {
            query.addJoin(new Join("FilterToCustomGroupRel", "CustomGroup", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        }
        Criteria criteria = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), Integer.valueOf(collnType), QueryConstants.EQUAL);
        if (collectionId > 0) {
            criteria = criteria.and(new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), Long.valueOf(collectionId), QueryConstants.EQUAL));
        }
        query.setCriteria(query.getCriteria() != null ? query.getCriteria().and(criteria) : criteria);
        return query;
    }

    /** Removes the policy links of the collection's config data (CFGDataToPolicy rows). */
    @Override
    public void deleteConfigIDToPolicyMapping(Long collectionId) {
        try {
            int n = SMPJdbcUtil.update("DELETE FROM CFGDataToPolicy WHERE CONFIG_DATA_ID IN"
                    + " (SELECT CONFIG_DATA_ID FROM CfgDataToCollection WHERE COLLECTION_ID = ?)", collectionId);
            LOGGER.log(Level.INFO, "Removed {0} policy links of collection {1}", new Object[]{n, collectionId});
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not remove the policy links of collection " + collectionId, e);
        }
    }

    // ---- policies ---------------------------------------------------------------------------------------

    /**
     * Base query of the policy to custom group association: Policy joined (inner) through CFGDataToPolicy,
     * CfgDataToCollection and FilterToCollection to FilterToCustomGroupRel, whose GROUP_RESOURCE_ID is the
     * custom group. No select columns, no criteria: the callers add them.
     */
    public SelectQuery getPolicyCustomGroupAssociationQuery() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Policy"));
        query.addJoin(new Join("Policy", "CFGDataToPolicy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("CFGDataToPolicy", "CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("CfgDataToCollection", "FilterToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("FilterToCollection", "FilterToCustomGroupRel", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
        return query;
    }

    /** The Policy rows of this type of the customer. */
    public DataObject getPolicyMetaData(String policyType, Long customerId) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Policy"));
            query.addJoin(new Join("Policy", "PolicyToCustomerRel", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), policyType, QueryConstants.EQUAL);
            if (customerId != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("PolicyToCustomerRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
            }
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("Policy", "*"));
            return DataAccess.get(query);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read the policies of type " + policyType, e);
            return new WritableDataObject();
        }
    }

    /**
     * Fills a Policy row from the policy properties (policyName, description, policyType, platformID,
     * currenttime, createdUserID, modifiedUserID). A new row (isModify false) also gets the type, the creation
     * values and STATUS 3 (yet to deploy); an edit keeps the type and the creation values.
     */
    public Row setPolicyRow(Row policyRow, HashMap<String, Object> policyProps, boolean isModify) {
        Object time = policyProps.get("currenttime");
        Long currentTime = time instanceof Number && ((Number) time).longValue() > 0 ? ((Number) time).longValue() : System.currentTimeMillis();
        Object modifiedBy = policyProps.get("modifiedUserID");
        if (policyProps.get("policyName") != null) {
            policyRow.set("POLICY_NAME", policyProps.get("policyName"));
        }
        if (policyProps.get("description") != null) {
            policyRow.set("DESCRIPTION", policyProps.get("description"));
        }
        Integer platformId = SMPJdbcUtil.toInt(policyProps.get("platformID"));
        if (platformId != null && (platformId > 0 || !isModify)) {
            policyRow.set("PLATFORM_ID", platformId);
        }
        policyRow.set("MODIFIED_TIME", currentTime);
        policyRow.set("MODIFIED_BY", SMPJdbcUtil.toLong(modifiedBy));
        if (!isModify) {
            // Policies created through this path are application-control policies; "AppGroup" is the type
            // when the caller gives none.
            Object type = policyProps.get("policyType");
            policyRow.set("POLICY_TYPE", type != null && !type.toString().isEmpty() ? type.toString() : "AppGroup");
            policyRow.set("CREATED_TIME", currentTime);
            Object createdBy = policyProps.get("createdUserID");
            policyRow.set("CREATED_BY", SMPJdbcUtil.toLong(createdBy != null ? createdBy : modifiedBy));
            policyRow.set("STATUS", Integer.valueOf(3));
        }
        return policyRow;
    }

    public void updatePolicyMeta(Long policyId, Long modifiedTime, Long modifiedBy) {
        try {
            SMPJdbcUtil.update("UPDATE Policy SET MODIFIED_TIME = COALESCE(?, MODIFIED_TIME), MODIFIED_BY = ? WHERE POLICY_ID = ?",
                    modifiedTime, modifiedBy, policyId);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not update policy " + policyId, e);
        }
    }

    /** The first name of the user (AaaUser.FIRST_NAME), or "--" when unknown. */
    public String getAppUserName(Long userId) {
        try {
            Object name = SMPJdbcUtil.queryValue("SELECT FIRST_NAME FROM AaaUser WHERE USER_ID = ?", userId);
            return name != null ? name.toString() : "--";
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read user " + userId, e);
            return "--";
        }
    }

    /**
     * Deletes the customer's policies among the given ones, with the rows that depend on them (what the
     * host's foreign keys cascade to): temporary access and application policy details, group links,
     * settings links, resource status, collection links and customer links. False when the delete fails.
     */
    public boolean deletePolicy(List<Long> policyIds, Long customerId) {
        if (policyIds == null || policyIds.isEmpty()) {
            return true;
        }
        List<Long> ids;
        try {
            if (customerId != null) {
                ids = SMPJdbcUtil.queryLongs("SELECT POLICY_ID FROM PolicyToCustomerRel WHERE CUSTOMER_ID = ? AND POLICY_ID IN ("
                        + SMPJdbcUtil.marks(policyIds.size()) + ")", SMPJdbcUtil.args(customerId, policyIds));
            } else {
                ids = new ArrayList<>(new LinkedHashSet<>(policyIds));
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read the policies to delete " + policyIds, e);
            return false;
        }
        if (ids.isEmpty()) {
            return true;
        }
        String in = "(" + SMPJdbcUtil.marks(ids.size()) + ")";
        String taIds = "(SELECT TEMPORARY_ACCESS_ID FROM TemporaryAccess WHERE POLICY_ID IN " + in + ")";
        String[] statements = {
                "DELETE FROM TempAccessStatus WHERE TEMPORARY_ACCESS_ID IN " + taIds,
                "DELETE FROM TempAccessToResource WHERE TEMPORARY_ACCESS_ID IN " + taIds,
                "DELETE FROM TempAccessToUser WHERE TEMPORARY_ACCESS_ID IN " + taIds,
                "DELETE FROM TemporaryAccess WHERE POLICY_ID IN " + in,
                "DELETE FROM ApplicationAccessDetails WHERE POLICY_ID IN " + in,
                "DELETE FROM AppCtrlPolicyToSettingsRel WHERE APP_POLICY_ID IN " + in,
                "DELETE FROM ApplicationPolicyToGroupRel WHERE APP_POLICY_ID IN " + in,
                "DELETE FROM ApplicationPolicyDetails WHERE APP_POLICY_ID IN " + in,
                "DELETE FROM ResourcePolicy WHERE POLICY_ID IN " + in,
                "DELETE FROM CFGDataToPolicy WHERE POLICY_ID IN " + in,
                "DELETE FROM PolicyToCustomerRel WHERE POLICY_ID IN " + in,
                "DELETE FROM Policy WHERE POLICY_ID IN " + in};
        try (Connection conn = SMPJdbcUtil.getConnection()) {
            conn.setAutoCommit(false);
            try {
                for (String sql : statements) {
                    if (!tableExists(conn, sql.substring("DELETE FROM ".length(), sql.indexOf(' ', "DELETE FROM ".length())))) {
                        continue;
                    }
                    try (PreparedStatement ps = conn.prepareStatement(sql)) {
                        for (int i = 0; i < ids.size(); i++) {
                            ps.setObject(i + 1, ids.get(i));
                        }
                        ps.executeUpdate();
                    }
                }
                conn.commit();
            } catch (Exception e) {
                conn.rollback();
                throw e;
            } finally {
                conn.setAutoCommit(true);
            }
            LOGGER.log(Level.INFO, "Deleted policies {0}", ids);
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not delete policies " + ids, e);
            return false;
        }
    }

    private static boolean tableExists(Connection conn, String table) throws Exception {
        try (java.sql.ResultSet rs = conn.getMetaData().getTables(null, null, table.toUpperCase(), null)) {
            return rs.next();
        }
    }

    // ---- resources ----------------------------------------------------------------------------------------

    /** True when every given resource is a managed, security-managed computer of one of the platforms. */
    public boolean isSecurityManagedResource(List<Long> resourceIds, List<Integer> platforms) {
        if (resourceIds == null) {
            return false;
        }
        Set<Long> ids = new LinkedHashSet<>(resourceIds);
        ids.remove(null);
        if (ids.isEmpty()) {
            return resourceIds.isEmpty();
        }
        try {
            List<Object> params = new ArrayList<>();
            params.add(SMPJdbcUtil.MANAGED);
            params.addAll(ids);
            String sql = "SELECT DISTINCT mc.RESOURCE_ID FROM ManagedComputer mc"
                    + " JOIN SecurityManagedResource s ON s.RESOURCE_ID = mc.RESOURCE_ID"
                    + " JOIN Computer c ON c.RESOURCE_ID = mc.RESOURCE_ID"
                    + " WHERE mc.MANAGED_STATUS = ? AND mc.RESOURCE_ID IN (" + SMPJdbcUtil.marks(ids.size()) + ")";
            if (platforms != null && !platforms.isEmpty()) {
                sql += " AND c.OS_PLATFORM IN (" + SMPJdbcUtil.marks(platforms.size()) + ")";
                params.addAll(platforms);
            }
            return SMPJdbcUtil.queryLongs(sql, params.toArray()).size() == ids.size();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not check the security-managed computers " + resourceIds, e);
            return false;
        }
    }

    /** Distinct domain names of the computers: the managed ones (status 61) when managedOnly, else all of them. */
    public Set<String> getManagedDomainNames(boolean managedOnly) {
        Set<String> domains = new LinkedHashSet<>();
        try {
            String sql = "SELECT DISTINCT r.DOMAIN_NETBIOS_NAME FROM ManagedComputer mc JOIN Resource r ON r.RESOURCE_ID = mc.RESOURCE_ID"
                    + (managedOnly ? " WHERE mc.MANAGED_STATUS = ?" : "") + " ORDER BY r.DOMAIN_NETBIOS_NAME";
            List<Object[]> rows = managedOnly ? SMPJdbcUtil.query(sql, SMPJdbcUtil.MANAGED) : SMPJdbcUtil.query(sql);
            for (Object[] row : rows) {
                if (row[0] != null && !row[0].toString().trim().isEmpty()) {
                    domains.add(row[0].toString());
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read the managed domains", e);
        }
        return domains;
    }

    private static boolean hasTable(SelectQuery query, String tableName) {
        for (Table table : query.getTableList()) {
            if (table != null && tableName.equalsIgnoreCase(table.getTableName())) {
                return true;
            }
        }
        return false;
    }

    /** The optional policy-type and customer conditions of the chain queries; their values go into params. */
    private static String conditions(List<Object> params, String policyType, Long customerId) {
        String sql = "";
        if (policyType != null) {
            sql += " AND p.POLICY_TYPE = ?";
            params.add(policyType);
        }
        if (customerId != null) {
            sql += " AND pc.CUSTOMER_ID = ?";
            params.add(customerId);
        }
        return sql;
    }
}
