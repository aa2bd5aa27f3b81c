/* Stand-in for the host's collection utility (the host server is not available): a collection's
 * configuration id is ConfigData.CONFIG_ID of the ConfigData row linked by CfgDataToCollection. */
package com.adventnet.sym.server.config;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.SyMUtil;

public class CollectionUtil {

    private static final Logger LOGGER = Logger.getLogger(CollectionUtil.class.getName());

    /** The CONFIG_ID of the collection, or null when it has none. */
    public static Integer getConfigIdForCollectionId(Long collectionId) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("CfgDataToCollection"));
            query.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
            query.setCriteria(new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
            query.addSelectColumn(Column.getColumn("ConfigData", "CONFIG_DATA_ID"));
            query.addSelectColumn(Column.getColumn("ConfigData", "CONFIG_ID"));
            DataObject dataObject = SyMUtil.getPersistence().get(query);
            Row row = dataObject.getFirstRow("ConfigData");
            Object configId = row == null ? null : row.get("CONFIG_ID");
            return configId instanceof Number ? Integer.valueOf(((Number) configId).intValue()) : null;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read the configuration of collection " + collectionId, e);
            return null;
        }
    }
}
