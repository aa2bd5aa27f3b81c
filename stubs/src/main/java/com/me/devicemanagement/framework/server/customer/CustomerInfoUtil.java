/* Stand-in for the host framework's customer information: single customer, on-premise; customers are the rows of the host table CustomerInfo, the lowest CUSTOMER_ID being the default (and current) customer (the host server is not available). */
package com.me.devicemanagement.framework.server.customer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CustomerInfoUtil {
    private static final Logger LOGGER = Logger.getLogger(CustomerInfoUtil.class.getName());
    private static final CustomerInfoUtil INSTANCE = new CustomerInfoUtil();

    public static CustomerInfoUtil getInstance() {
        return INSTANCE;
    }

    /** The customer of the current request: the default customer. */
    public Long getCustomerId() {
        List<Long> ids = getAllCustomerIDs();
        return ids.isEmpty() ? null : ids.get(0);
    }

    public Long[] getCustomerIdsFromDB() {
        return getAllCustomerIDs().toArray(new Long[0]);
    }

    public Long[] getCustomers() {
        return getAllCustomerIDs().toArray(new Long[0]);
    }

    /** All customer ids, lowest first. */
    public List<Long> getAllCustomerIDs() {
        List<Long> ids = new ArrayList<>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("CustomerInfo"));
            query.addSelectColumn(Column.getColumn("CustomerInfo", "CUSTOMER_ID"));
            query.addSortColumn(new SortColumn("CustomerInfo", "CUSTOMER_ID", true));
            DataObject dobj = DataAccess.get(query);
            Iterator rows = dobj.getRows("CustomerInfo");
            while (rows.hasNext()) {
                ids.add((Long) ((Row) rows.next()).get("CUSTOMER_ID"));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Cannot read the customers", e);
        }
        return ids;
    }

    public boolean isMSP() {
        return false;
    }

    public boolean isMSPorSAS() {
        return false;
    }
}
