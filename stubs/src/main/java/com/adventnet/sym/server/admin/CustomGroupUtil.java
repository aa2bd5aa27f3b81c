/* Stand-in for the host's custom-group utility (the host server is not available). Custom groups are host
 * rows: Resource (RESOURCE_ID, NAME, DOMAIN_NETBIOS_NAME, CUSTOMER_ID) plus CustomGroup (RESOURCE_ID,
 * GROUP_TYPE 1 computer / 2 user, GROUP_CATEGORY). Registered custom-group listeners are told about the
 * groups that CustomGroupFactory adds or changes. */
package com.adventnet.sym.server.admin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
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
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupListener;

public class CustomGroupUtil {

    private static final Logger LOGGER = Logger.getLogger(CustomGroupUtil.class.getName());
    static final List<CustomGroupListener> LISTENERS = new CopyOnWriteArrayList<>();

    /**
     * True when a custom group of that name and type ("Computer" = 1, "User" = 2) exists, for the given
     * customer or, with a null customer, for any customer.
     */
    public static Boolean checkIfExist(String groupName, Long customerId, String groupType) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
            query.addJoin(new Join("Resource", "CustomGroup", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("Resource", "NAME"), groupName, QueryConstants.EQUAL);
            if (customerId != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
            }
            if (groupType != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), groupTypeOf(groupType), QueryConstants.EQUAL));
            }
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            DataObject dataObject = SyMUtil.getPersistence().get(query);
            return dataObject.containsTable("Resource");
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not check for custom group " + groupName, e);
            return Boolean.FALSE;
        }
    }

    public static void addCustomGroupListener(CustomGroupListener listener) {
        if (listener != null && !LISTENERS.contains(listener)) {
            LISTENERS.add(listener);
            LOGGER.log(Level.INFO, "Custom group listener registered: {0}", listener.getClass().getName());
        }
    }

    static int groupTypeOf(String groupType) {
        return "User".equalsIgnoreCase(groupType) ? 2 : 1;
    }
}
