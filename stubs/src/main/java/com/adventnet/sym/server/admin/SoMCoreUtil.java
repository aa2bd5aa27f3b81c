/* Stand-in for the host's computer (SoM) core utility (the host server is not available): an agent's
 * computer is found by name and domain (case-insensitive) within its customer, in Resource joined to
 * ManagedComputer. */
package com.adventnet.sym.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.som.core.Computer;

public class SoMCoreUtil {

    private static final SoMCoreUtil INSTANCE = new SoMCoreUtil();

    public static SoMCoreUtil getInstance() {
        return INSTANCE;
    }

    /** The RESOURCE_ID of the managed computer, or null when no managed computer matches. */
    public Long getManagedCompResourceId(Computer computer) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
        query.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("Resource", "NAME"), computer.getName(), QueryConstants.EQUAL, true);
        criteria = criteria.and(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), computer.getDomain(), QueryConstants.EQUAL, true));
        if (computer.getCustomerId() != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), computer.getCustomerId(), QueryConstants.EQUAL));
        }
        query.setCriteria(criteria);
        query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        query.addSortColumn(new SortColumn(Column.getColumn("Resource", "RESOURCE_ID"), true));
        DataObject dataObject = SyMUtil.getPersistence().get(query);
        Row row = dataObject.getFirstRow("Resource");
        Object id = row == null ? null : row.get("RESOURCE_ID");
        return id instanceof Number ? Long.valueOf(((Number) id).longValue()) : null;
    }
}
