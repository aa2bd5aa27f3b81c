/* Stand-in for the host's agent metadata utility (the host server is not available). Paths are real
 * folders under server.home (system property "server.home", default "server"):
 *   client data          <server.home>/client-data
 *   customer data        <client data>/<customerId>
 *   collection folder    <customer data>/collections/<collectionId>
 *   collection XML       <collection folder>/<file name>; a configuration's file is config-<configId>.xml
 *   domain metadata      <customer data>/domain-data/<domain>/<file name>
 * generateXML writes a DataObject as XML, one element per row named after its table with the columns as
 * attributes (the form SyMUtil.convertXMLToDO reads). Metadata keys registered for a domain are kept in
 * <domain metadata>/meta-data.properties (key = time of the last change) and generateMetaData writes
 * <domain metadata>/meta-data.json from them; customer metadata parameters are kept in
 * <customer data>/customer-meta-params.properties and written as <customer data>/customer-meta-data.json.
 * The agent-settings XML is agent bookkeeping and is logged. */
package com.adventnet.sym.server.deploy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.som.core.DcMetaDataObject;
import com.me.devicemanagement.framework.server.exception.SyMException;

public class DCMetaDataUtil {

    private static final Logger LOGGER = Logger.getLogger(DCMetaDataUtil.class.getName());
    private static final DCMetaDataUtil INSTANCE = new DCMetaDataUtil();
    private static final String META_KEYS_FILE = "meta-data.properties";

    public static DCMetaDataUtil getInstance() {
        return INSTANCE;
    }

    public String getClientDataParentDir() {
        return new File(System.getProperty("server.home", "server"), "client-data").getAbsolutePath();
    }

    public String getClientDataDir(Long customerId) {
        return getClientDataParentDir() + File.separator + customerId;
    }

    public String getCollnFolderPath(Long customerId, Long collectionId) {
        return getClientDataDir(customerId) + File.separator + "collections" + File.separator + collectionId;
    }

    public String getConfigFileName(Integer configId) {
        return "config-" + configId + ".xml";
    }

    public String getXMLFilePathForColln(Long customerId, Long collectionId, String fileName) {
        return getCollnFolderPath(customerId, collectionId) + File.separator + fileName;
    }

    public String getXMLFilePathForDomain(Long customerId, String nameSpace, String fileName) {
        return domainDir(customerId, nameSpace) + File.separator + fileName;
    }

    /**
     * The base query of the collections of a customer: Collection rows (all columns) whose id is one of
     * the customer's collections (CollnToCustomerRel). Callers add the target, platform and policy joins.
     */
    public SelectQuery getCollectionMetaDataBaseQuery(Long customerId, String nameSpace, Integer targetType, int applyType,
                                                      Integer platformId, Object collectionType) throws DataAccessException {
        List<Long> collectionIds = new ArrayList<>();
        DataObject relations = SyMUtil.getPersistence().get("CollnToCustomerRel",
                new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        Iterator rows = relations.getRows("CollnToCustomerRel");
        while (rows.hasNext()) {
            Object id = ((Row) rows.next()).get("COLLECTION_ID");
            if (id instanceof Number && !collectionIds.contains(((Number) id).longValue())) {
                collectionIds.add(((Number) id).longValue());
            }
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("Collection"));
        query.addSelectColumn(Column.getColumn("Collection", "*"));
        query.setCriteria(new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionIds.toArray(), QueryConstants.IN));
        return query;
    }

    /** Writes the DataObject's rows as XML to the file (parent folders are created). */
    public void generateXML(DataObject dataObject, String filePath) throws DataAccessException {
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = document.createElement("DataObject");
            document.appendChild(root);
            if (dataObject != null) {
                for (String table : dataObject.getTableNames()) {
                    Iterator rows = dataObject.getRows(table);
                    while (rows.hasNext()) {
                        Row row = (Row) rows.next();
                        Element element = document.createElement(row.getTableName());
                        for (String column : row.getColumns()) {
                            Object value = row.get(column);
                            if (value instanceof UniqueValueHolder) {
                                value = ((UniqueValueHolder) value).getValue();
                            }
                            if (value != null) {
                                element.setAttribute(column, value.toString());
                            }
                        }
                        root.appendChild(element);
                    }
                }
            }
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            StringWriter xml = new StringWriter();
            transformer.transform(new DOMSource(document), new StreamResult(xml));
            write(new File(filePath), xml.toString());
            LOGGER.log(Level.FINE, "XML written to {0}", filePath);
        } catch (DataAccessException e) {
            throw e;
        } catch (Exception e) {
            throw new DataAccessException("Could not write XML to " + filePath, e);
        }
    }

    /** Registers the metadata key for the customer's domain. */
    public void addOrUpdateMetaData(String metaKey, Long customerId, String nameSpace) throws SyMException {
        File keysFile = new File(domainDir(customerId, nameSpace), META_KEYS_FILE);
        Properties keys = load(keysFile);
        keys.setProperty(metaKey, String.valueOf(System.currentTimeMillis()));
        store(keys, keysFile);
    }

    /** Registers the metadata key for each of the customer's domains. */
    public void addOrUpdateMetaData(String metaKey, Long customerId, Set<String> nameSpaces) throws SyMException {
        if (nameSpaces == null) {
            return;
        }
        for (String nameSpace : nameSpaces) {
            addOrUpdateMetaData(metaKey, customerId, nameSpace);
        }
    }

    /** Writes meta-data.json of each domain of the request from the keys registered for that domain. */
    public void generateMetaData(DcMetaDataObject metaDataObject) throws SyMException {
        if (metaDataObject == null) {
            return;
        }
        for (String nameSpace : metaDataObject.getDomains()) {
            File dir = new File(domainDir(metaDataObject.getCustomerId(), nameSpace));
            Properties keys = load(new File(dir, META_KEYS_FILE));
            JSONObject meta = new JSONObject();
            for (String key : new TreeSet<>(keys.stringPropertyNames())) {
                meta.put(key, Long.valueOf(keys.getProperty(key)));
            }
            write(new File(dir, "meta-data.json"), meta.toString());
        }
        LOGGER.log(Level.FINE, "Metadata generated for customer {0}, domains {1}", new Object[]{metaDataObject.getCustomerId(), metaDataObject.getDomains()});
    }

    public void addOrUpdateCustomerMetaDataParam(String key, String value, Long customerId) {
        File paramsFile = new File(getClientDataDir(customerId), "customer-meta-params.properties");
        Properties params = load(paramsFile);
        params.setProperty(key, value == null ? "" : value);
        store(params, paramsFile);
    }

    public void generateCustomerMetaData(Long customerId, boolean notifyAgents) {
        Properties params = load(new File(getClientDataDir(customerId), "customer-meta-params.properties"));
        JSONObject meta = new JSONObject();
        for (String key : new TreeSet<>(params.stringPropertyNames())) {
            meta.put(key, params.getProperty(key));
        }
        write(new File(getClientDataDir(customerId), "customer-meta-data.json"), meta.toString());
    }

    public void generateAgentSettingsXML(Long customerId) {
        LOGGER.log(Level.INFO, "Agent settings XML regenerated for customer {0}", customerId);
    }

    private String domainDir(Long customerId, String nameSpace) {
        String safe = nameSpace == null ? "null" : nameSpace.replaceAll("[^A-Za-z0-9._-]", "_");
        return getClientDataDir(customerId) + File.separator + "domain-data" + File.separator + safe;
    }

    private static Properties load(File file) {
        Properties props = new Properties();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Could not read " + file, e);
            }
        }
        return props;
    }

    private static void store(Properties props, File file) {
        try {
            Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
            try (OutputStream out = new FileOutputStream(file)) {
                props.store(out, null);
            }
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Could not write " + file, e);
        }
    }

    private static void write(File file, String content) {
        if (!file.isAbsolute()) {
            file = new File(System.getProperty("server.home", "server"), file.getPath());
        }
        try {
            Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
            Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Could not write " + file, e);
        }
    }
}
