/*
 * Builds the per-computer blocked-count report for this customer's computers whose managed status
 * is 61. A derived table of counts by system is inner-joined to ManagedComputer and Resource, rows
 * are made distinct and sorted by count from highest to lowest, and the TopBlackListSystems view
 * keeps only a short range. If anything fails it is logged and the parent setCriteria is skipped.
 */
package com.me.smp.applicationcontrol.core.webclient;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlEventReportUtil;

import java.util.logging.Logger;

public class AppCtrlBlackSystemTRAction extends DCViewRetrieverAction {

    private static final String SOURCE_CLASS = "AppCtrlScanSystemsTRAction";
    private static final Logger LOGGER = Logger.getLogger("WebClientLogger");

    @Override
    public void setCriteria(final SelectQuery selectQuery, final ViewContext viewCtx) {
        final String sourceMethod = "setCriteria";
        final String viewName = viewCtx.getUniqueId();
        Criteria criteria = null;
        // The derived count table is addressed by the name BlackListCountBySystem, so this column
        // works only while the derived table carries that name. The same column is both selected
        // and used as the sort key.
        Column column = new Column("BlackListCountBySystem", "COUNT", "COUNT"); //NO I18N
        try {
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0));

            DerivedTable dTab = new AppCtrlEventReportUtil().getDerivedBlackListCountBySystems(customerID);
            // The inner join drops computers that have no row in the derived count table.
            selectQuery.addJoin(new Join(new Table("ManagedComputer"), dTab, new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN)); //NO I18N
            selectQuery.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));//NO I18N

            selectQuery.addSelectColumn(column);
            selectQuery.setDistinct(true);
            selectQuery.setCriteria(criteria);
            // Only the widget view is limited, through Range(0,10); other views return all rows.
            if(viewName.equalsIgnoreCase("TopBlackListSystems")){
                selectQuery.setRange(new com.adventnet.ds.query.Range(0,10));
            }
            // false gives a descending order, so the highest counts come first.
            selectQuery.addSortColumn(new SortColumn(column, false));
            // The parent is called inside the try block, so an exception above also skips it; the
            // error is only logged, not rethrown.
            super.setCriteria(selectQuery, viewCtx);
        }
        catch (final Exception ee) {
            SyMLogger.error(LOGGER, SOURCE_CLASS, sourceMethod, "Exception while setting the criteria for the viewName: " + viewName, ee);
        }
    }
}
