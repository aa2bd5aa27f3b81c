/* Stand-in for the host's unified-endpoint-security parameter store (the host server is not available): the
 * parameters are the rows of the host table UESParameter (PARAM_NAME, PARAM_VALUE). */
package com.me.smp.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.SyMUtil;

public class UESParamUtil {

    /** The stored value of the parameter, or null when it is not set. */
    public static String getUESParameterFromDB(String key) throws Exception {
        Row row = SyMUtil.getPersistence().get("UESParameter",
                new Criteria(Column.getColumn("UESParameter", "PARAM_NAME"), key, QueryConstants.EQUAL)).getRow("UESParameter");
        return row == null || row.get("PARAM_VALUE") == null ? null : row.get("PARAM_VALUE").toString();
    }
}
