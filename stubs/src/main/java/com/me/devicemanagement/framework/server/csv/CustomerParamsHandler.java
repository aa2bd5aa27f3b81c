/* Stand-in for the host's per-customer parameter store: rows (CUSTOMER_ID, PARAM_NAME, PARAM_VALUE) of the host table CustomerParams (the host server is not available). */
package com.me.devicemanagement.framework.server.csv;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CustomerParamsHandler {
    private static final Logger LOGGER = Logger.getLogger(CustomerParamsHandler.class.getName());
    private static final String TABLE = "CustomerParams";
    private static final CustomerParamsHandler INSTANCE = new CustomerParamsHandler();

    public static CustomerParamsHandler getInstance() {
        return INSTANCE;
    }

    public synchronized void addOrUpdateParameter(String paramName, String paramValue, Long customerId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn(TABLE, "CUSTOMER_ID"), customerId, 0)
                .and(new Criteria(Column.getColumn(TABLE, "PARAM_NAME"), paramName, 0));
        DataObject dobj = DataAccess.get(TABLE, criteria);
        if (dobj.isEmpty()) {
            Row row = new Row(TABLE);
            row.set("CUSTOMER_ID", customerId);
            row.set("PARAM_NAME", paramName);
            row.set("PARAM_VALUE", paramValue);
            dobj.addRow(row);
            DataAccess.add(dobj);
        } else {
            Row row = dobj.getFirstRow(TABLE);
            row.set("PARAM_VALUE", paramValue);
            dobj.updateRow(row);
            DataAccess.update(dobj);
        }
        LOGGER.log(Level.INFO, "Customer {0} parameter {1} = {2}", new Object[] {customerId, paramName, paramValue});
    }
}
