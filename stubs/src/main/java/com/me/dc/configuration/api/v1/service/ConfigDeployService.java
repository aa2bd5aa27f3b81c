/* Stand-in for the host's configuration deploy service (the host server is not available).
 * Persisting a single configuration writes the host's collection rows: Collection, ConfigData,
 * CfgDataToCollection, CFGDataToPolicy (one per policy of the configuration), Filter,
 * FilterToCollection, FilterToCustomGroupRel (one per target custom group) and CollnToCustomerRel.
 * Then the collection handler of the configuration (a ConfigAPIFactory) builds its properties and
 * runs its deploy step (the base ConfigHandler adds the collection's CollnToCustomerRel rows as
 * "collectionDO"); a failure of either step fails the request. Sending the collection to the agents
 * is only logged.
 * Columns beyond the keys are written only when the table has them. */
package com.me.dc.configuration.api.v1.service;

import com.adventnet.db.api.RelationalAPI;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.model.ConfigCollection;
import com.me.dc.configuration.core.SingleConfigUtil;
import com.me.dc.server.factory.ConfigAPIFactory;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.uac.api.v1.model.DCUser;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigDeployService {

    private static final Logger LOGGER = Logger.getLogger(ConfigDeployService.class.getName());
    /** Serialises collection writes, so ids taken as MAX + 1 stay unique. */
    private static final Object WRITE_LOCK = new Object();

    /**
     * Persists a new single configuration for the customer and deploys it.
     * Returns {"collectionId": Long, "configId": Integer, "label": String}.
     */
    public Hashtable persistConfiguration(Long customerId, Map configText, DCUser dcUser) throws DCAPIException {
        ConfigRequest request = ConfigRequest.parse(configText);
        Long userId = dcUser != null ? dcUser.getUserID() : null;
        long now = System.currentTimeMillis();
        Long collectionId;
        Integer configId;
        synchronized (WRITE_LOCK) {
            Connection connection = null;
            try {
                connection = RelationalAPI.getInstance().getConnection();
                connection.setAutoCommit(false);
                configId = resolveConfigId(connection, request.configName);

                Map<String, Object> collection = collectionColumns(request, customerId, configId, userId, now);
                collection.put("CREATED_TIME", now);
                collection.put("CREATED_BY", userId);
                collection.put("IS_DELETED", Boolean.FALSE);
                collectionId = insert(connection, "Collection", "COLLECTION_ID", collection);

                Long configDataId = insert(connection, "ConfigData", "CONFIG_DATA_ID", values("CONFIG_ID", configId));
                insert(connection, "CfgDataToCollection", null, values("CONFIG_DATA_ID", configDataId, "COLLECTION_ID", collectionId));
                for (Long policyId : request.policyIds) {
                    insert(connection, "CFGDataToPolicy", null, values("CONFIG_DATA_ID", configDataId, "POLICY_ID", policyId));
                }
                Long filterId = insert(connection, "Filter", "FILTER_ID", new LinkedHashMap<>());
                insert(connection, "FilterToCollection", null, values("FILTER_ID", filterId, "COLLECTION_ID", collectionId));
                for (Long cgId : request.cgIds) {
                    insert(connection, "FilterToCustomGroupRel", null, values("FILTER_ID", filterId, "GROUP_RESOURCE_ID", cgId));
                }
                insert(connection, "CollnToCustomerRel", null, values("COLLECTION_ID", collectionId, "CUSTOMER_ID", customerId));
                connection.commit();
            } catch (Exception ex) {
                rollback(connection);
                LOGGER.log(Level.SEVERE, "Could not persist the configuration " + request.label, ex);
                if (ex instanceof DCAPIException) {
                    throw (DCAPIException) ex;
                }
                throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Unable to persist the configuration: " + ex.getMessage());
            } finally {
                close(connection);
            }
        }
        LOGGER.log(Level.INFO, "Collection {0} created for configuration {1} ({2}), policies {3}, custom groups {4}",
                new Object[]{String.valueOf(collectionId), String.valueOf(configId), request.label, request.policyIds, request.cgIds});
        deploy(configId, request, collectionId, customerId, dcUser);

        Hashtable result = new Hashtable();
        result.put("collectionId", collectionId);
        result.put("configId", configId);
        result.put("label", request.label);
        return result;
    }

    /**
     * Persists the changed configuration text of an existing collection (name, platform, policies,
     * target custom groups) and deploys it again. Returns the same keys as persistConfiguration.
     */
    public Hashtable persistModifiedSingleConfig(Long collectionId, Long customerId, Map configText, DCUser dcUser) throws DCAPIException {
        ConfigRequest request = ConfigRequest.parse(configText);
        Long userId = dcUser != null ? dcUser.getUserID() : null;
        long now = System.currentTimeMillis();
        Integer configId;
        synchronized (WRITE_LOCK) {
            Connection connection = null;
            try {
                connection = RelationalAPI.getInstance().getConnection();
                connection.setAutoCommit(false);
                if (selectLongs(connection, "Collection", "COLLECTION_ID", "COLLECTION_ID", collectionId).isEmpty()) {
                    throw new DCAPIException(Response.Status.NOT_FOUND, DCAPIErrorCodes.INVALID_DATA, "Collection " + collectionId + " does not exist");
                }
                configId = resolveConfigId(connection, request.configName);
                update(connection, "Collection", "COLLECTION_ID", collectionId, collectionColumns(request, customerId, configId, userId, now));

                List<Long> configDataIds = selectLongs(connection, "CfgDataToCollection", "CONFIG_DATA_ID", "COLLECTION_ID", collectionId);
                if (configDataIds.isEmpty()) {
                    Long configDataId = insert(connection, "ConfigData", "CONFIG_DATA_ID", values("CONFIG_ID", configId));
                    insert(connection, "CfgDataToCollection", null, values("CONFIG_DATA_ID", configDataId, "COLLECTION_ID", collectionId));
                    configDataIds.add(configDataId);
                }
                for (Long configDataId : configDataIds) {
                    delete(connection, "CFGDataToPolicy", "CONFIG_DATA_ID", configDataId);
                }
                for (Long policyId : request.policyIds) {
                    insert(connection, "CFGDataToPolicy", null, values("CONFIG_DATA_ID", configDataIds.get(0), "POLICY_ID", policyId));
                }

                List<Long> filterIds = selectLongs(connection, "FilterToCollection", "FILTER_ID", "COLLECTION_ID", collectionId);
                if (filterIds.isEmpty()) {
                    Long filterId = insert(connection, "Filter", "FILTER_ID", new LinkedHashMap<>());
                    insert(connection, "FilterToCollection", null, values("FILTER_ID", filterId, "COLLECTION_ID", collectionId));
                    filterIds.add(filterId);
                }
                for (Long filterId : filterIds) {
                    delete(connection, "FilterToCustomGroupRel", "FILTER_ID", filterId);
                }
                for (Long cgId : request.cgIds) {
                    insert(connection, "FilterToCustomGroupRel", null, values("FILTER_ID", filterIds.get(0), "GROUP_RESOURCE_ID", cgId));
                }
                connection.commit();
            } catch (Exception ex) {
                rollback(connection);
                LOGGER.log(Level.SEVERE, "Could not persist the modified collection " + collectionId, ex);
                if (ex instanceof DCAPIException) {
                    throw (DCAPIException) ex;
                }
                throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Unable to persist the modified configuration: " + ex.getMessage());
            } finally {
                close(connection);
            }
        }
        LOGGER.log(Level.INFO, "Collection {0} modified: policies {1}, custom groups {2}", new Object[]{String.valueOf(collectionId), request.policyIds, request.cgIds});
        deploy(configId, request, collectionId, customerId, dcUser);

        Hashtable result = new Hashtable();
        result.put("collectionId", collectionId);
        result.put("configId", configId);
        result.put("label", request.label);
        return result;
    }

    /**
     * Lets the configuration's collection handler build the collection properties and run its
     * deploy step (it writes the collection's agent files); the hand-over to the agents is logged.
     */
    private void deploy(Integer configId, ConfigRequest request, Long collectionId, Long customerId, DCUser dcUser) throws DCAPIException {
        ConfigAPIFactory factory = DCApiFactoryProvider.getConfigAPIFactory(configId);
        Properties props = null;
        if (factory != null) {
            ConfigCollection collection = new ConfigCollection();
            collection.platform = request.platformId;
            collection.targetData = new JSONObject().put("cgList", new JSONArray(request.cgIds)).toString();
            try {
                props = factory.constructSingleConfigProps(collection, request.deployAction, dcUser != null ? dcUser.getLoginID() : null);
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "Collection properties not built for collection " + collectionId, ex);
                throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Unable to build the collection properties: " + ex.getMessage());
            }
        }
        if (props == null) {
            props = new Properties();
        }
        props.put("collectionId", collectionId);
        props.put("configId", configId);
        props.put("CONFIG_TYPE", request.configType);
        props.put("collectionName", request.label);
        props.put("deployAction", request.deployAction);
        props.put("generateJSONFromDO", Boolean.TRUE);
        if (customerId != null) {
            props.put("customerId", customerId);
        }
        if (!props.containsKey("platformID")) {
            props.put("platformID", request.platformId);
        }
        if (!props.containsKey("selectedCGList")) {
            props.put("selectedCGList", new ArrayList<>(request.cgIds));
        }
        if (factory != null) {
            try {
                factory.deployCollection(props);
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "Deploy step of collection " + collectionId + " failed", ex);
                throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Unable to deploy the collection: " + ex.getMessage());
            }
        }
        if (SingleConfigUtil.DEPLOY_NOW.equals(request.deployAction)) {
            LOGGER.log(Level.INFO, "Collection {0} sent to the agents of custom groups {1}", new Object[]{String.valueOf(collectionId), request.cgIds});
        } else {
            LOGGER.log(Level.INFO, "Collection {0} saved; the agents of custom groups {1} get it at their next refresh", new Object[]{String.valueOf(collectionId), request.cgIds});
        }
    }

    private static Map<String, Object> collectionColumns(ConfigRequest request, Long customerId, Integer configId, Long userId, long now) {
        Map<String, Object> columns = new LinkedHashMap<>();
        columns.put("COLLECTION_NAME", request.label);
        columns.put("CUSTOMER_ID", customerId);
        columns.put("CONFIG_ID", configId);
        columns.put("CONFIG_TYPE", request.configType);
        columns.put("PLATFORM_ID", request.platformId);
        // Target type of the collection metadata: 1 computer configuration, 2 user configuration.
        columns.put("TARGET_TYPE", "Computer".equalsIgnoreCase(request.configType) ? 1 : 2);
        columns.put("APPLY_TYPE", configId != null && configId == 2001 ? 1 : 2);
        columns.put("COLLECTION_TYPE", request.collectionType);
        columns.put("CONFIG_CATEGORY", request.configCategory);
        columns.put("MODIFIED_TIME", now);
        columns.put("MODIFIED_BY", userId);
        return columns;
    }

    /** The id of a configuration name: the Configuration row, else the host's known id (its row is then added). */
    private static Integer resolveConfigId(Connection connection, String configName) throws SQLException {
        String table = tableName(connection, "Configuration");
        Map<String, ColumnInfo> columns = columns(connection, table);
        String sql = "SELECT " + quote(columns.get("CONFIG_ID").name) + " FROM " + quote(table) + " WHERE " + quote(columns.get("CONFIG_NAME").name) + " = ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, configName);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    return resultSet.getInt(1);
                }
            }
        }
        Integer configId = SingleConfigUtil.getInstance().getConfigId(configName);
        if (configId == null) {
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, "Unknown configuration " + configName);
        }
        if (selectLongs(connection, "Configuration", "CONFIG_ID", "CONFIG_ID", configId).isEmpty()) {
            insert(connection, "Configuration", null, values("CONFIG_ID", configId, "CONFIG_NAME", configName));
        }
        return configId;
    }

    // ---- the configuration request map ----

    /** The parts of a single-configuration request map that the collection rows need. */
    static final class ConfigRequest {
        String label;
        String configType;
        String configName;
        Integer platformId;
        Integer collectionType;
        Integer configCategory;
        String deployAction;
        final List<Long> policyIds = new ArrayList<>();
        final List<Long> cgIds = new ArrayList<>();

        static ConfigRequest parse(Map configText) {
            if (configText == null) {
                throw invalid("No configuration given");
            }
            ConfigRequest request = new ConfigRequest();
            Object label = configText.get("label");
            request.label = label != null ? label.toString() : null;
            Object configType = configText.get("configType");
            request.configType = configType != null ? configType.toString() : "Computer";
            request.platformId = platformId(configText.get("platform"));
            request.collectionType = intValue(configText.get("collectionType"));
            request.configCategory = intValue(configText.get("configCategory"));
            Object deployAction = configText.get("deployAction");
            request.deployAction = deployAction != null ? deployAction.toString() : SingleConfigUtil.DEPLOY_NOW;

            Object details = configText.get("configDetails");
            if (!(details instanceof List) || ((List) details).isEmpty()) {
                throw invalid("configDetails is missing");
            }
            Set<Long> policies = new LinkedHashSet<>();
            for (Object entry : (List) details) {
                if (!(entry instanceof Map)) {
                    throw invalid("configDetails entries must be objects");
                }
                Map detailMap = (Map) entry;
                if (request.configName == null && detailMap.get("configName") != null) {
                    request.configName = detailMap.get("configName").toString();
                }
                Object policyList = detailMap.get("details");
                if (policyList instanceof Collection) {
                    for (Object policy : (Collection) policyList) {
                        if (policy instanceof Map && ((Map) policy).get("policyID") != null) {
                            policies.add(Long.valueOf(((Map) policy).get("policyID").toString()));
                        }
                    }
                }
            }
            if (request.configName == null) {
                throw invalid("configName is missing");
            }
            request.policyIds.addAll(policies);

            Object targetData = configText.get("targetData");
            Object cgList = null;
            if (targetData instanceof Map) {
                cgList = ((Map) targetData).get("cgList");
            } else if (targetData instanceof String && !((String) targetData).trim().isEmpty()) {
                JSONObject target = new JSONObject((String) targetData);
                cgList = target.has("cgList") ? target.getJSONArray("cgList").toList() : null;
            }
            if (cgList instanceof Collection) {
                Set<Long> cgIds = new LinkedHashSet<>();
                for (Object cgId : (Collection) cgList) {
                    cgIds.add(Long.valueOf(cgId.toString()));
                }
                request.cgIds.addAll(cgIds);
            }
            if (request.cgIds.isEmpty()) {
                throw invalid("targetData has no cgList");
            }
            if (request.label == null || request.label.trim().isEmpty()) {
                request.label = request.configName;
            }
            return request;
        }

        /** The platform id from its number or name (1 Windows, 2 Mac, 3 Linux). */
        private static Integer platformId(Object platform) {
            if (platform instanceof Number) {
                return ((Number) platform).intValue();
            }
            String text = platform == null ? "" : platform.toString().trim().toLowerCase();
            if (text.matches("[0-9]+")) {
                return Integer.valueOf(text);
            }
            if (text.contains("win")) {
                return 1;
            }
            if (text.contains("mac")) {
                return 2;
            }
            if (text.contains("linux")) {
                return 3;
            }
            throw invalid("Unknown platform " + platform);
        }

        private static Integer intValue(Object value) {
            if (value instanceof Number) {
                return ((Number) value).intValue();
            }
            if (value != null && value.toString().trim().matches("-?[0-9]+")) {
                return Integer.valueOf(value.toString().trim());
            }
            return null;
        }

        private static DCAPIException invalid(String message) {
            return new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, message);
        }
    }

    // ---- plain JDBC on the host tables (names resolved from the database, every value a parameter) ----

    static final class ColumnInfo {
        final String name;
        final int sqlType;
        final boolean generated;

        ColumnInfo(String name, int sqlType, boolean generated) {
            this.name = name;
            this.sqlType = sqlType;
            this.generated = generated;
        }
    }

    static Map<String, Object> values(Object... namesAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int index = 0; index + 1 < namesAndValues.length; index += 2) {
            map.put((String) namesAndValues[index], namesAndValues[index + 1]);
        }
        return map;
    }

    static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    /** The table's name as the database stores it (matched ignoring case). */
    static String tableName(Connection connection, String table) throws SQLException {
        DatabaseMetaData metaData = connection.getMetaData();
        String currentSchema = connection.getSchema();
        String found = null;
        for (String candidate : new String[]{table, table.toUpperCase(), table.toLowerCase()}) {
            try (ResultSet resultSet = metaData.getTables(null, null, candidate, null)) {
                while (resultSet.next()) {
                    String name = resultSet.getString("TABLE_NAME");
                    String schema = resultSet.getString("TABLE_SCHEM");
                    if (!name.equalsIgnoreCase(table)) {
                        continue;
                    }
                    if (currentSchema == null || currentSchema.equalsIgnoreCase(schema)) {
                        return name;
                    }
                    if (found == null) {
                        found = name;
                    }
                }
            }
        }
        if (found == null) {
            throw new SQLException("Table " + table + " does not exist");
        }
        return found;
    }

    /** Upper-case column name to its stored name, type and whether the database generates it. */
    static Map<String, ColumnInfo> columns(Connection connection, String storedTable) throws SQLException {
        Map<String, ColumnInfo> columns = new LinkedHashMap<>();
        String currentSchema = connection.getSchema();
        try (ResultSet resultSet = connection.getMetaData().getColumns(null, null, storedTable, null)) {
            while (resultSet.next()) {
                String schema = resultSet.getString("TABLE_SCHEM");
                if (!storedTable.equals(resultSet.getString("TABLE_NAME"))
                        || (currentSchema != null && schema != null && !currentSchema.equalsIgnoreCase(schema))) {
                    continue;
                }
                String name = resultSet.getString("COLUMN_NAME");
                String autoIncrement = resultSet.getString("IS_AUTOINCREMENT");
                String generated = resultSet.getString("IS_GENERATEDCOLUMN");
                columns.put(name.toUpperCase(), new ColumnInfo(name, resultSet.getInt("DATA_TYPE"),
                        "YES".equalsIgnoreCase(autoIncrement) || "YES".equalsIgnoreCase(generated)));
            }
        }
        return columns;
    }

    /** The value as the column's type takes it, or null when it does not fit (the column is then left out). */
    private static Object fit(ColumnInfo column, Object value) {
        switch (column.sqlType) {
            case Types.BIGINT:
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
            case Types.NUMERIC:
            case Types.DECIMAL:
                return value instanceof Number ? value : null;
            case Types.BOOLEAN:
            case Types.BIT:
                return value instanceof Boolean ? value : null;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.CLOB:
                return String.valueOf(value);
            default:
                return value;
        }
    }

    /**
     * Inserts one row with the given values that the table has columns for. When idColumn is given
     * the new id is returned: generated by the database, or the next free one.
     */
    static Long insert(Connection connection, String table, String idColumn, Map<String, Object> values) throws SQLException {
        String storedTable = tableName(connection, table);
        Map<String, ColumnInfo> columns = columns(connection, storedTable);
        List<String> names = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        Long id = null;
        ColumnInfo idInfo = idColumn != null ? columns.get(idColumn.toUpperCase()) : null;
        if (idColumn != null && idInfo == null) {
            throw new SQLException("Table " + table + " has no column " + idColumn);
        }
        if (idInfo != null && !idInfo.generated) {
            id = nextId(connection, storedTable, idInfo.name);
            names.add(idInfo.name);
            params.add(id);
        }
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            ColumnInfo column = columns.get(entry.getKey().toUpperCase());
            if (column == null || entry.getValue() == null || column == idInfo) {
                continue;
            }
            Object value = fit(column, entry.getValue());
            if (value != null) {
                names.add(column.name);
                params.add(value);
            }
        }
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(quote(storedTable));
        if (names.isEmpty()) {
            sql.append(" DEFAULT VALUES");
        } else {
            sql.append(" (");
            for (int index = 0; index < names.size(); index++) {
                sql.append(index > 0 ? ", " : "").append(quote(names.get(index)));
            }
            sql.append(") VALUES (");
            for (int index = 0; index < names.size(); index++) {
                sql.append(index > 0 ? ", ?" : "?");
            }
            sql.append(")");
        }
        boolean generatedId = idInfo != null && idInfo.generated;
        try (PreparedStatement statement = generatedId
                ? connection.prepareStatement(sql.toString(), new String[]{idInfo.name})
                : connection.prepareStatement(sql.toString(), Statement.NO_GENERATED_KEYS)) {
            for (int index = 0; index < params.size(); index++) {
                statement.setObject(index + 1, params.get(index));
            }
            statement.executeUpdate();
            if (generatedId) {
                try (ResultSet keys = statement.getGeneratedKeys()) {
                    if (keys.next()) {
                        id = keys.getLong(1);
                    }
                }
            }
        }
        return id;
    }

    private static Long nextId(Connection connection, String storedTable, String storedColumn) throws SQLException {
        String sql = "SELECT COALESCE(MAX(" + quote(storedColumn) + "), 0) + 1 FROM " + quote(storedTable);
        try (PreparedStatement statement = connection.prepareStatement(sql); ResultSet resultSet = statement.executeQuery()) {
            resultSet.next();
            return resultSet.getLong(1);
        }
    }

    /** Updates the given values that the table has columns for, on the row with the key value. */
    static void update(Connection connection, String table, String keyColumn, Object keyValue, Map<String, Object> values) throws SQLException {
        String storedTable = tableName(connection, table);
        Map<String, ColumnInfo> columns = columns(connection, storedTable);
        ColumnInfo key = columns.get(keyColumn.toUpperCase());
        StringBuilder sql = new StringBuilder("UPDATE ").append(quote(storedTable)).append(" SET ");
        List<Object> params = new ArrayList<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            ColumnInfo column = columns.get(entry.getKey().toUpperCase());
            if (column == null || column == key || entry.getValue() == null) {
                continue;
            }
            Object value = fit(column, entry.getValue());
            if (value != null) {
                sql.append(params.isEmpty() ? "" : ", ").append(quote(column.name)).append(" = ?");
                params.add(value);
            }
        }
        if (params.isEmpty()) {
            return;
        }
        sql.append(" WHERE ").append(quote(key.name)).append(" = ?");
        params.add(keyValue);
        try (PreparedStatement statement = connection.prepareStatement(sql.toString())) {
            for (int index = 0; index < params.size(); index++) {
                statement.setObject(index + 1, params.get(index));
            }
            statement.executeUpdate();
        }
    }

    static void delete(Connection connection, String table, String keyColumn, Object keyValue) throws SQLException {
        String storedTable = tableName(connection, table);
        ColumnInfo key = columns(connection, storedTable).get(keyColumn.toUpperCase());
        String sql = "DELETE FROM " + quote(storedTable) + " WHERE " + quote(key.name) + " = ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setObject(1, keyValue);
            statement.executeUpdate();
        }
    }

    /** The values of one column over the rows whose whereColumn equals the value, in stored order. */
    static List<Long> selectLongs(Connection connection, String table, String column, String whereColumn, Object value) throws SQLException {
        String storedTable = tableName(connection, table);
        Map<String, ColumnInfo> columns = columns(connection, storedTable);
        String sql = "SELECT " + quote(columns.get(column.toUpperCase()).name) + " FROM " + quote(storedTable)
                + " WHERE " + quote(columns.get(whereColumn.toUpperCase()).name) + " = ? ORDER BY 1";
        List<Long> result = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setObject(1, value);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    long id = resultSet.getLong(1);
                    if (!resultSet.wasNull()) {
                        result.add(id);
                    }
                }
            }
        }
        return result;
    }

    /** The row whose keyColumn equals the value, as upper-case column name to value; null when absent. */
    static Map<String, Object> selectRow(Connection connection, String table, String keyColumn, Object keyValue) throws SQLException {
        String storedTable = tableName(connection, table);
        Map<String, ColumnInfo> columns = columns(connection, storedTable);
        String sql = "SELECT * FROM " + quote(storedTable) + " WHERE " + quote(columns.get(keyColumn.toUpperCase()).name) + " = ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setObject(1, keyValue);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) {
                    return null;
                }
                Map<String, Object> row = new HashMap<>();
                for (int index = 1; index <= resultSet.getMetaData().getColumnCount(); index++) {
                    row.put(resultSet.getMetaData().getColumnLabel(index).toUpperCase(), resultSet.getObject(index));
                }
                return row;
            }
        }
    }

    private static void rollback(Connection connection) {
        if (connection != null) {
            try {
                connection.rollback();
            } catch (SQLException ex) {
                LOGGER.log(Level.WARNING, "Rollback failed", ex);
            }
        }
    }

    static void close(Connection connection) {
        if (connection != null) {
            try {
                if (!connection.getAutoCommit()) {
                    connection.setAutoCommit(true);
                }
                connection.close();
            } catch (SQLException ex) {
                LOGGER.log(Level.WARNING, "Closing the connection failed", ex);
            }
        }
    }
}
