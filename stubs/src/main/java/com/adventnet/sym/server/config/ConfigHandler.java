/* Stand-in for the host's collection lifecycle handler (the host server is not available). The collection
 * rows are written by the configuration deploy service before these steps run, so construct, persist and
 * deploy hand their properties back (deploy adds "collectionDO", the collection's CollnToCustomerRel
 * rows, when it is missing). Deleting a collection removes its rows from CfgDataToCollection,
 * FilterToCollection, CollnToCustomerRel and Collection; metadata folders are deleted from disk. Version
 * bumps and per-collection domain metadata are agent bookkeeping and are logged. */
package com.adventnet.sym.server.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.model.ConfigCollection;
import com.me.devicemanagement.framework.server.exception.SyMException;

public class ConfigHandler {

    private static final Logger LOGGER = Logger.getLogger(ConfigHandler.class.getName());
    private static final String[] COLLECTION_TABLES = {"CfgDataToCollection", "FilterToCollection", "CollnToCustomerRel", "Collection"};
    private static ConfigHandler instance;

    public static synchronized ConfigHandler getInstance() {
        if (instance == null) {
            instance = new ConfigHandler();
        }
        return instance;
    }

    public Properties constructSingleConfigProps(ConfigCollection collnObject, String action, Long loginId) throws DCAPIException {
        Properties props = new Properties();
        if (action != null) {
            props.put("action", action);
        }
        if (loginId != null) {
            props.put("loginId", loginId);
        }
        if (collnObject != null) {
            props.put("isUserDefTemplate", collnObject.isUserDefTemplate);
            if (collnObject.platform != null) {
                props.put("platformID", collnObject.platform);
            }
            if (collnObject.targetData != null) {
                props.put("targetData", collnObject.targetData);
            }
        }
        return props;
    }

    public Properties persistCollection(Properties props) throws SyMException {
        return props;
    }

    public Properties persistModifiedCollection(Properties props) throws SyMException {
        return props;
    }

    public Properties deployCollection(Properties props) throws SyMException {
        if (props != null && props.get("collectionId") instanceof Long && !props.containsKey("collectionDO")) {
            Long collectionId = (Long) props.get("collectionId");
            try {
                DataObject collectionDO = SyMUtil.getPersistence().get("CollnToCustomerRel",
                        new Criteria(Column.getColumn("CollnToCustomerRel", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
                props.put("collectionDO", collectionDO);
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Could not read the customer of collection " + collectionId, e);
            }
        }
        return props;
    }

    public Properties deleteCollection(Long collectionId) {
        Properties props = new Properties();
        if (collectionId == null) {
            return props;
        }
        props.put("collectionId", collectionId);
        boolean deleted = true;
        for (String table : COLLECTION_TABLES) {
            try {
                DeleteQuery deleteQuery = new DeleteQueryImpl(table);
                deleteQuery.setCriteria(new Criteria(Column.getColumn(table, "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
                SyMUtil.getPersistence().delete(deleteQuery);
            } catch (Exception e) {
                deleted = false;
                LOGGER.log(Level.WARNING, "Could not delete the " + table + " rows of collection " + collectionId, e);
            }
        }
        props.put("status", deleted);
        LOGGER.log(Level.INFO, "Collection {0} deleted", collectionId);
        return props;
    }

    public void deleteCollectionMetaDataFolders(List folders) {
        if (folders == null) {
            return;
        }
        for (Object folder : new ArrayList<Object>(folders)) {
            if (folder != null) {
                ApiFactory.getFileAccessAPI().deleteDirectory(folder.toString());
            }
        }
    }

    public void updateVersionsAndGenerateXml(ArrayList<Long> collectionIds) {
        LOGGER.log(Level.INFO, "Collection versions increased for {0}", collectionIds);
    }

    public void addorUpdateCollectionMetaData(Long collectionId, String collnDataDirPath, String netBiosName) {
        LOGGER.log(Level.INFO, "Collection {0} metadata at {1} now covers domain {2}", new Object[]{collectionId, collnDataDirPath, netBiosName});
    }
}
