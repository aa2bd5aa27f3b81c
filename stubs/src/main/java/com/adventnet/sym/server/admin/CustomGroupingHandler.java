/* Stand-in for the host's custom-grouping handler (the host server is not available): the "all managed
 * computers" group of a customer is its CustomGroup row with GROUP_CATEGORY 10 and the asked GROUP_TYPE
 * (1 = computers), whose Resource row carries the customer. */
package com.adventnet.sym.server.admin;

import java.util.logging.Level;
import java.util.logging.Logger;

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

public class CustomGroupingHandler {

    private static final Logger LOGGER = Logger.getLogger(CustomGroupingHandler.class.getName());

    /** The id of the customer's all-managed-computers group, or null when there is none. */
    public static Long getAllManagedGroupResourceId(Long customerId, int groupType) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("CustomGroup"));
            query.addJoin(new Join("CustomGroup", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), 10, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), groupType, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"));
            query.addSortColumn(new SortColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"), true));
            DataObject dataObject = SyMUtil.getPersistence().get(query);
            Row row = dataObject.getFirstRow("CustomGroup");
            Object id = row == null ? null : row.get("RESOURCE_ID");
            return id instanceof Number ? Long.valueOf(((Number) id).longValue()) : null;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read the all-managed-computers group of customer " + customerId, e);
            return null;
        }
    }
}
