/* Stand-in for the host web client's table-view retriever action (the host server is not available).
 * Rendering is not rebuilt; subclasses override setCriteria/setSortColumn and call these plain versions:
 * - setCriteria: applies the view filters (DMViewRetriver) and the host's search, request parameters
 *   SEARCH_COLUMN and SEARCH_VALUE (comma lists of the aliases the query selects, and their values), as
 *   case-insensitive substring criteria;
 * - setSortColumn: the host's request parameters _SB (an alias the query selects) and _SO ("A" ascending,
 *   else descending) add a sort column;
 * - getRBCAQuery: role-based scoping from the host's user tables: a login without the
 *   "All_Managed_Computer" role only sees the computers mapped to it in UserResourceMapping. */
package com.adventnet.sym.webclient.common;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import com.adventnet.client.components.table.web.DMViewRetriver;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

public class DCViewRetrieverAction {

    private static final Logger LOGGER = Logger.getLogger("WebClientLogger");

    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        if (selectQuery == null || viewCtx == null) {
            return;
        }
        DMViewRetriver.criteria(selectQuery, viewCtx);
        applySearch(selectQuery, viewCtx);
    }

    public void setSortColumn(SelectQuery query, ViewContext viewCtx) throws Exception {
        applySort(query, viewCtx);
    }

    protected SelectQuery getRBCAQuery(SelectQuery query, ViewContext viewCtx) {
        if (query == null) {
            return null;
        }
        try {
            Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            if (loginId == null || DCCoreUserHandler.isUserInRole(loginId, "All_Managed_Computer")) {
                return query;
            }
            if (query.getTableList().contains(new Table("ManagedComputer")) && !query.getTableList().contains(new Table("UserResourceMapping"))) {
                query.addJoin(new Join("ManagedComputer", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                Criteria loginCrit = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
                query.setCriteria(query.getCriteria() == null ? loginCrit : query.getCriteria().and(loginCrit));
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not apply the role-based scope to the view query", e);
        }
        return query;
    }

    /** Adds the search criteria of the request (SEARCH_COLUMN/SEARCH_VALUE) to the query. */
    protected void applySearch(SelectQuery query, ViewContext viewCtx) {
        HttpServletRequest request = viewCtx.getRequest();
        if (query == null || request == null || request.getParameter("SEARCH_COLUMN") == null || request.getParameter("SEARCH_VALUE") == null) {
            return;
        }
        String[] columns = request.getParameter("SEARCH_COLUMN").split(",");
        String[] values = request.getParameter("SEARCH_VALUE").split(",");
        Criteria criteria = query.getCriteria();
        for (int i = 0; i < columns.length && i < values.length; i++) {
            Column column = selected(query, columns[i]);
            if (column == null || column.getFunction() != null || values[i].isEmpty()) {
                continue;
            }
            Criteria search = new Criteria(column, values[i], QueryConstants.CONTAINS, false);
            criteria = criteria == null ? search : criteria.and(search);
        }
        query.setCriteria(criteria);
    }

    /** Adds the sort of the request (_SB, _SO) to the query. */
    protected void applySort(SelectQuery query, ViewContext viewCtx) {
        HttpServletRequest request = viewCtx == null ? null : viewCtx.getRequest();
        Column column = query == null || request == null || request.getParameter("_SB") == null ? null : selected(query, request.getParameter("_SB"));
        if (column != null) {
            query.addSortColumn(new SortColumn(column, "A".equals(request.getParameter("_SO"))), 0);
        }
    }

    /** The select column of the query with that alias (or column name, when it has no alias). */
    private static Column selected(SelectQuery query, String alias) {
        for (Column column : query.getSelectColumns()) {
            if (alias.equals(column.getColumnAlias() != null ? column.getColumnAlias() : column.getColumnName())) {
                return column;
            }
        }
        return null;
    }
}
