/* Stand-in for the host's general server utility (the host server is not available).
 * - getPersistence()/getPersistenceLite(): the persistence stand-in (PersistenceImpl).
 * - getSyMParameter: server parameters from the host table SyMParameter (PARAM_NAME, PARAM_VALUE);
 *   getUserParameter/updateUserParameter: the host table UserParams (USER_ACCOUNT_ID, PARAM_NAME,
 *   PARAM_VALUE), keyed by the user id.
 * - On premise, not a summary server.
 * - convertXMLToDO(byte[]) reads this plain XML form of rows:
 *     <anyRoot>
 *       <ApplicationGroupDetails APP_GROUP_ID="group1" GROUP_NAME="Blocked store apps" PLATFORM_ID="1"/>
 *       <StoreAppRepo STOREAPP_ID="app1" APP_NAME="..."/>
 *       <ACPApplicationGroupToRulesRel APP_GROUP_ID="group1" APP_RULE_ID="rule1"/>
 *     </anyRoot>
 *   One element per row, named after its table; the columns are the attributes. Each element becomes
 *   new Row(table), so a key column the database generates starts with its UniqueValueHolder. A
 *   generated key is written as a placeholder name: an attribute value that is not a number and that is
 *   also the value of a generated key column of some row. That row keeps its holder, and every other
 *   attribute with the same placeholder value gets that same holder, so the rows stay linked until they
 *   are written and the holder is resolved to the generated id. A number in a generated key column is
 *   used as is. Other values are converted to the column's type in the database (BIGINT to Long,
 *   INTEGER/SMALLINT/TINYINT to Integer, BOOLEAN to Boolean, DOUBLE/REAL to Double, others kept as text).
 *   The rows are returned, in document order, as added rows of a WritableDataObject. */
package com.adventnet.sym.server.util;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.adventnet.db.internal.Database;
import com.adventnet.db.internal.TableDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceImpl;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

public class SyMUtil {

    private static final Logger LOGGER = Logger.getLogger(SyMUtil.class.getName());
    private static final SyMUtil INSTANCE = new SyMUtil();

    public static SyMUtil getInstance() {
        return INSTANCE;
    }

    public static Persistence getPersistence() {
        return PersistenceImpl.getInstance();
    }

    public static Persistence getPersistenceLite() {
        return PersistenceImpl.getInstance();
    }

    public static boolean isStringValid(String value) {
        return value != null && !value.trim().isEmpty();
    }

    public static Long getCurrentTime() {
        return System.currentTimeMillis();
    }

    public static Long getCurrentTimeInMillis() {
        return System.currentTimeMillis();
    }

    public static String getDate(long millis) {
        return new SimpleDateFormat("MMM d, yyyy hh:mm a").format(new Date(millis));
    }

    public static boolean isSummaryServerOP() {
        return false;
    }

    /** The value of the server parameter, or null when it is not set. */
    public static String getSyMParameter(String paramName) throws Exception {
        if (Database.getTable("SyMParameter") == null) {
            LOGGER.log(Level.WARNING, "The host table SyMParameter does not exist; parameter {0} is unset", paramName);
            return null;
        }
        DataObject dataObject = getPersistence().get("SyMParameter", new Criteria(Column.getColumn("SyMParameter", "PARAM_NAME"), paramName, QueryConstants.EQUAL));
        Row row = dataObject.getRow("SyMParameter");
        return row == null || row.get("PARAM_VALUE") == null ? null : row.get("PARAM_VALUE").toString();
    }

    /** The user's parameter value, or null when it is not set. */
    public static String getUserParameter(Long userId, String paramName) throws Exception {
        DataObject dataObject = getPersistence().get("UserParams", userParamCriteria(userId, paramName));
        Row row = dataObject.getRow("UserParams");
        return row == null || row.get("PARAM_VALUE") == null ? null : row.get("PARAM_VALUE").toString();
    }

    public static void updateUserParameter(Long userId, String paramName, String paramValue) {
        try {
            DataObject dataObject = getPersistence().get("UserParams", userParamCriteria(userId, paramName));
            Row row = dataObject.getRow("UserParams");
            if (row == null) {
                row = new Row("UserParams");
                row.set("USER_ACCOUNT_ID", userId);
                row.set("PARAM_NAME", paramName);
                row.set("PARAM_VALUE", paramValue);
                dataObject.addRow(row);
            } else {
                row.set("PARAM_VALUE", paramValue);
                dataObject.updateRow(row);
            }
            getPersistence().update(dataObject);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Could not store user parameter " + paramName + " of user " + userId, e);
        }
    }

    /** The user id of the current request's user. */
    public Long getLoggedInUserID() {
        try {
            return ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "No logged-in user", e);
            return null;
        }
    }

    /** Reads the plain row XML described at the top of this file into a DataObject of added rows. */
    public static DataObject convertXMLToDO(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document document = builder.parse(new ByteArrayInputStream(xml));
        Element root = document.getDocumentElement();

        List<Row> rows = new ArrayList<>();
        List<Map<String, String>> attributes = new ArrayList<>();
        List<Set<String>> placeholderKeys = new ArrayList<>();
        Map<String, UniqueValueHolder> placeholders = new HashMap<>();

        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element element = (Element) node;
            Row row = new Row(element.getTagName());
            Map<String, String> attrs = new LinkedHashMap<>();
            Set<String> keys = new HashSet<>();
            NamedNodeMap attributeMap = element.getAttributes();
            for (int a = 0; a < attributeMap.getLength(); a++) {
                Node attribute = attributeMap.item(a);
                String name = attribute.getNodeName();
                String value = attribute.getNodeValue();
                attrs.put(name, value);
                Object current = row.get(name);
                if (current instanceof UniqueValueHolder && !isNumber(value)) {
                    placeholders.put(value, (UniqueValueHolder) current);
                    keys.add(name);
                }
            }
            rows.add(row);
            attributes.add(attrs);
            placeholderKeys.add(keys);
        }

        DataObject dataObject = new WritableDataObject();
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            for (Map.Entry<String, String> attr : attributes.get(i).entrySet()) {
                if (placeholderKeys.get(i).contains(attr.getKey())) {
                    continue;
                }
                String value = attr.getValue();
                if (!isNumber(value) && placeholders.containsKey(value)) {
                    row.set(attr.getKey(), placeholders.get(value));
                } else {
                    row.set(attr.getKey(), convert(row.getTableName(), attr.getKey(), value));
                }
            }
            dataObject.addRow(row);
        }
        return dataObject;
    }

    private static Criteria userParamCriteria(Long userId, String paramName) {
        return new Criteria(Column.getColumn("UserParams", "USER_ACCOUNT_ID"), userId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("UserParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL));
    }

    private static boolean isNumber(String value) {
        if (value == null || value.trim().isEmpty()) {
            return false;
        }
        try {
            Double.parseDouble(value.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static Object convert(String table, String column, String value) {
        TableDefinition definition = Database.getTable(table);
        String type = definition == null ? null : definition.getDataType(column);
        if (value == null || type == null) {
            return value;
        }
        String v = value.trim();
        try {
            if (type.contains("BIGINT")) {
                return Long.valueOf(v);
            }
            if (type.contains("INT")) {
                return Integer.valueOf(v);
            }
            if (type.contains("BOOL") || type.equals("BIT")) {
                return "1".equals(v) || Boolean.parseBoolean(v);
            }
            if (type.contains("DOUBLE") || type.contains("REAL") || type.contains("FLOAT")) {
                return Double.valueOf(v);
            }
        } catch (NumberFormatException e) {
            LOGGER.log(Level.WARNING, "Value {0} of {1}.{2} does not fit type {3}; kept as text", new Object[]{value, table, column, type});
        }
        return value;
    }
}
