/* Stand-in for the host's resource data provider (the host server is not available): answers from the
 * host table Resource (RESOURCE_ID, NAME; RESOURCE_TYPE when the table has that column). Without a
 * RESOURCE_TYPE column the type is derived: a CustomGroup row gives 101 (custom group), a ManagedComputer
 * or Computer row gives 1 (computer), any other resource 2 (user). */
package com.adventnet.sym.server.resource;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.db.internal.Database;
import com.adventnet.db.internal.TableDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.SyMUtil;

public class ResourceDataProvider {

    private static final Logger LOGGER = Logger.getLogger(ResourceDataProvider.class.getName());

    /** The resource's type (1 computer, 2 user, 101 custom group), or null for an unknown resource. */
    public static Integer getResourceType(Long resourceId) {
        try {
            Row resourceRow = getRow("Resource", resourceId);
            if (resourceRow == null) {
                return null;
            }
            TableDefinition definition = Database.getTable("Resource");
            if (definition != null && definition.hasColumn("RESOURCE_TYPE") && resourceRow.get("RESOURCE_TYPE") instanceof Number) {
                return ((Number) resourceRow.get("RESOURCE_TYPE")).intValue();
            }
            if (getRow("CustomGroup", resourceId) != null) {
                return 101;
            }
            if (getRow("ManagedComputer", resourceId) != null || getRow("Computer", resourceId) != null) {
                return 1;
            }
            return 2;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read the type of resource " + resourceId, e);
            return null;
        }
    }

    /** Resource.NAME, or null for an unknown resource. */
    public static String getResourceName(Long resourceId) {
        try {
            Row resourceRow = getRow("Resource", resourceId);
            return resourceRow == null || resourceRow.get("NAME") == null ? null : resourceRow.get("NAME").toString();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read the name of resource " + resourceId, e);
            return null;
        }
    }

    private static Row getRow(String table, Long resourceId) throws Exception {
        if (resourceId == null || Database.getTable(table) == null) {
            return null;
        }
        DataObject dataObject = SyMUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
        return dataObject.getRow(table);
    }
}
