/* Stand-in for the host's computer (SoM) utility (the host server is not available): a computer has its
 * agent installed when its ManagedComputer row is in the managed state (MANAGED_STATUS 61). */
package com.adventnet.sym.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.util.SyMUtil;

public class SoMUtil {

    private static final SoMUtil INSTANCE = new SoMUtil();

    public static SoMUtil getInstance() {
        return INSTANCE;
    }

    public boolean isAgentInstalled(Long resourceId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
        Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL));
        query.setCriteria(criteria);
        query.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
        DataObject dataObject = SyMUtil.getPersistence().get(query);
        return dataObject.containsTable("ManagedComputer");
    }
}
