/* Stand-in for the host's customer-context utility (the host server is not available). The setup is a
 * single customer, on premise: not MSP, not SAS, not the standalone product. The customers are the rows of
 * the host table CustomerInfo (CUSTOMER_ID); the default (and current) customer is the one with the lowest
 * CUSTOMER_ID. A resource's customer is Resource.CUSTOMER_ID.
 * isACPAddonEnabled() answers only the state that setIsACPAddonEnabledProperty stores here (false at
 * start); no property, setting or start option sets it. */
package com.adventnet.sym.server.admin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;

public class CustomerInfoUtil {

    private static final Logger LOGGER = Logger.getLogger(CustomerInfoUtil.class.getName());
    private static volatile boolean acpAddonEnabled;
    private static final CustomerInfoUtil INSTANCE = new CustomerInfoUtil();

    public static CustomerInfoUtil getInstance() {
        return INSTANCE;
    }

    /** The customer of the current context: with a single customer, the default customer. */
    public Long getCustomerId() {
        return getDefaultCustomer();
    }

    public boolean isMSP() {
        return false;
    }

    public boolean isMSPorSAS() {
        return false;
    }

    public static boolean isSAS() {
        return false;
    }

    public static boolean isACPProduct() {
        return false;
    }

    public Long getDefaultCustomer() {
        Long[] customers = getCustomerIdsFromDB();
        return customers.length > 0 ? customers[0] : null;
    }

    public Long[] getCustomers() {
        return getCustomerIdsFromDB();
    }

    /** Every CustomerInfo.CUSTOMER_ID, lowest first. */
    public Long[] getCustomerIdsFromDB() {
        List<Long> ids = new ArrayList<>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("CustomerInfo"));
            query.addSelectColumn(Column.getColumn("CustomerInfo", "CUSTOMER_ID"));
            query.addSortColumn(new SortColumn(Column.getColumn("CustomerInfo", "CUSTOMER_ID"), true));
            DataObject dataObject = SyMUtil.getPersistence().get(query);
            Iterator rows = dataObject.getRows("CustomerInfo");
            while (rows.hasNext()) {
                Object id = ((Row) rows.next()).get("CUSTOMER_ID");
                if (id instanceof Number) {
                    ids.add(((Number) id).longValue());
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read the customers", e);
        }
        return ids.toArray(new Long[0]);
    }

    /** The CUSTOMER_ID of the first Resource row matching the criteria, or null. */
    public Long getCustomerIDForResource(Criteria criteria) throws SyMException {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
            query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            query.addSelectColumn(Column.getColumn("Resource", "CUSTOMER_ID"));
            query.setCriteria(criteria);
            DataObject dataObject = SyMUtil.getPersistence().get(query);
            Row row = dataObject.getFirstRow("Resource");
            Object id = row == null ? null : row.get("CUSTOMER_ID");
            return id instanceof Number ? Long.valueOf(((Number) id).longValue()) : null;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read the customer of the resources", e);
            return null;
        }
    }

    public Long getCustomerIDForResID(Long resourceId) {
        try {
            return getCustomerIDForResource(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
        } catch (SyMException e) {
            return null;
        }
    }

    public static boolean isACPAddonEnabled() {
        return acpAddonEnabled;
    }

    public static void setIsACPAddonEnabledProperty(String value) {
        acpAddonEnabled = Boolean.parseBoolean(value);
    }
}
