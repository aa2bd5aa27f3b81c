/*
 * Builds the query for the application-groups list view. It joins AaaUser twice under the aliases
 * createduser and modifieduser to show the names of the creator and last modifier. It filters by
 * current customer, group category 0, primary group types and the optional type and platform
 * request filters. It also joins a derived table that counts the custom groups associated with
 * each application group, and sorts by group name. setSortColumn lets the request sort by that
 * count, but only when no sort column is in place yet.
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
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.util.AppCtrlLogUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class AppCtrlAppGroupRetrieverAction extends DCViewRetrieverAction {

    /**
     * Set once in the constructor and used by both overridden methods for warnings.
     */
    private Logger logger;

    public AppCtrlAppGroupRetrieverAction() {
        logger = Logger.getLogger("AppCtrlLogger");
    }

    @Override
    public void setCriteria(final SelectQuery selectQuery, final ViewContext viewCtx) {
        try {
            final HttpServletRequest request = viewCtx.getRequest();
            // "all" or an absent value means no group-type filter; the same rule applies to
            // platformFilter below.
            String appGroupType = request.getParameter("appGroupFilter");
            String platformType = request.getParameter("platformFilter");
            final String viewName = viewCtx.getUniqueId();
            final Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            Criteria criteria = null;
            if (viewName.equals("ApplicationGroups")) {
                selectQuery.addJoin(new Join("ApplicationGroupDetails", "AaaUser", new String[]{"CREATED_BY"}, new String[]{"USER_ID"}, "ApplicationGroupDetails", "createduser", 2));
                // A second AaaUser join with a different alias, so creator and modifier names can
                // be selected side by side.
                selectQuery.addJoin(new Join("ApplicationGroupDetails", "AaaUser", new String[]{"LAST_MODIFIED_BY"}, new String[]{"USER_ID"}, "ApplicationGroupDetails", "modifieduser", 2));
                criteria = new Criteria(new Column("ApplicationGroupDetails", "CUSTOMER_ID"), customerId, 0);
                criteria = criteria.and(new Criteria(new Column("ApplicationGroupDetails", "GROUP_CATEGORY"), 0, 0));
				// Restricts rows to the primary group types first. A specific appGroupFilter below
				// can then only narrow within them.
				criteria = criteria.and(new Criteria(new Column("ApplicationGroupDetails", "GROUP_TYPE"), AppCtrlConstants.PRIMARY_APPGROUPS, 8));
				if (appGroupType != null && !appGroupType.equalsIgnoreCase("all")) {
					criteria = criteria.and(new Criteria(new Column("ApplicationGroupDetails", "GROUP_TYPE"), appGroupType, 0));
				}
				if (platformType != null && !platformType.equalsIgnoreCase("all")) {
					criteria = criteria.and(new Criteria(new Column("ApplicationGroupDetails", "PLATFORM_ID"), platformType, 0));
				}

				// The derived table's name, CustomGroupCountTable, is what the COUNT select column
				// and the COUNT sort refer to.
				final DerivedTable deviceDerivedTable = new AppCtrlWebClientUtil()
						.getDerivedAppGroupAssociatedCustomGroupCountTable();
				// This join uses type 1, while the user joins above use type 2.
				selectQuery.addJoin(new Join(Table.getTable("ApplicationGroupDetails"), deviceDerivedTable,
						new String[] { "APP_GROUP_ID" }, new String[] { "APP_GROUP_ID" }, 1));
				selectQuery.addSelectColumn(new Column("CustomGroupCountTable", "COUNT", "COUNT"));
				selectQuery.addSelectColumn(Column.getColumn("createduser", "FIRST_NAME", "CREATED_USER"));
				selectQuery.addSelectColumn(Column.getColumn("modifieduser", "FIRST_NAME", "MODIFIED_USER"));
				selectQuery.addSortColumn(new SortColumn(Column.getColumn("ApplicationGroupDetails", "GROUP_NAME"), true));
            }
            // For any view other than ApplicationGroups, criteria is still null here and is passed
            // on as is.
            selectQuery.setCriteria(criteria);
        }
        catch (final Exception ex) {
            // Errors are logged and swallowed, and super.setCriteria still runs on the partly
            // built query.
            logger.log(Level.WARNING, "AppCtrlAppGroupRetrieverAction : setCriteria : Exception occurred while setting criteria for View:", ex);
        }
        super.setCriteria(selectQuery, viewCtx);
    }
    
    @Override
	public void setSortColumn(SelectQuery query, ViewContext viewCtx) throws Exception {
		// The parent sort runs first. For ApplicationGroups, setCriteria has already added a
		// GROUP_NAME sort, so a non-empty list here skips the request-driven COUNT sort.
		super.setSortColumn(query, viewCtx);
		try {
			List<SortColumn> sortCols = query.getSortColumns();

			HttpServletRequest request = viewCtx.getRequest();

			String sortOrder = request.getParameter("_SO"); // 'A', means ASC
			String sortColName = request.getParameter("_SB");

			if (sortCols.isEmpty()) { // No sort column set yet
				if ((sortOrder != null) && (sortColName != null)) {

					Boolean isAsc = false;
					// Only "A" gives ascending order; any other _SO value gives descending.
					if (sortOrder.equals("A")) {
						isAsc = true;
					}
					Column sortCol = null;

					if ((sortOrder != null) && (sortColName != null) // NO I18N
							&& (sortColName.equals("COUNT"))) { // NO I18N
						// Sorts on the plain COUNT column of the derived table. No aggregate is
						// needed because this query is not grouped.
						sortCol = new Column("CustomGroupCountTable", "COUNT", "COUNT"); // NO I18N
					}
					// An _SB value other than COUNT adds nothing, and no fallback sort is applied
					// in that case.
					if (sortCol != null) {
						query.addSortColumn(new SortColumn(sortCol, isAsc));
					}
				}
			}
		} catch (Exception e) {
			// Sorting errors are logged and swallowed, so the view still renders.
			AppCtrlLogUtil.addLog(logger, Level.WARNING, "{0} : setSortColumn : Exception occurred while setting sort column for view : {1}",
					new Object[] { AppCtrlAppGroupRetrieverAction.class.getName(), viewCtx.getUniqueId() }, e);
		}
	}
}
