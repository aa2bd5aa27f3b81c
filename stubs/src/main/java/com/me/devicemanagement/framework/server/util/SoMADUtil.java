/* Stand-in for the host's directory (AD) settings helper: whether computers must be identified by a unique id, read from the customer parameter UNIQUE_ID_STATUS in the host table CustomerParams (default false) (the host server is not available). */
package com.me.devicemanagement.framework.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SoMADUtil {
    private static final Logger LOGGER = Logger.getLogger(SoMADUtil.class.getName());
    private static final SoMADUtil INSTANCE = new SoMADUtil();

    public static SoMADUtil getInstance() {
        return INSTANCE;
    }

    public boolean getUniqueIDStatus(Long customerId) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("CustomerParams", "CUSTOMER_ID"), customerId, 0)
                    .and(new Criteria(Column.getColumn("CustomerParams", "PARAM_NAME"), "UNIQUE_ID_STATUS", 0));
            DataObject dobj = DataAccess.get("CustomerParams", criteria);
            if (dobj.isEmpty()) {
                return false;
            }
            Object value = dobj.getFirstRow("CustomerParams").get("PARAM_VALUE");
            return value != null && Boolean.parseBoolean(value.toString());
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot read the unique id status of customer " + customerId, e);
            return false;
        }
    }
}
