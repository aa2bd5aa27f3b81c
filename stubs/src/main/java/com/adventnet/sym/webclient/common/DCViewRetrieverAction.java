/* Stand-in for the host web client's table-view retriever action (the host server is not available).
 * Rendering is not rebuilt; subclasses override setCriteria/setSortColumn and call these plain versions:
 * - setCriteria: applies the view filters (DMViewRetriver) and the search of this stand-in's convention,
 *   request parameter pairs "searchColumn" ("Table.COLUMN") / "searchValue", as case-insensitive
 *   substring criteria;
 * - setSortColumn: request parameters "sortColumn" ("Table.COLUMN" or a column alias) and "sortOrder"
 *   ("asc"/"desc") add a sort column;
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

    /** Adds the search criteria of the request ("searchColumn"/"searchValue" pairs) to the query. */
    protected void applySearch(SelectQuery query, ViewContext viewCtx) {
        HttpServletRequest request = viewCtx.getRequest();
        if (query == null || request == null) {
            return;
        }
        String[] columns = request.getParameterValues("searchColumn");
        String[] values = request.getParameterValues("searchValue");
        if (columns == null || values == null) {
            return;
        }
        Criteria criteria = query.getCriteria();
        for (int i = 0; i < columns.length && i < values.length; i++) {
            Column column = toColumn(columns[i]);
            if (column == null || values[i] == null || values[i].isEmpty()) {
                continue;
            }
            Criteria search = new Criteria(column, values[i], QueryConstants.CONTAINS, false);
            criteria = criteria == null ? search : criteria.and(search);
        }
        query.setCriteria(criteria);
    }

    /** Adds the sort of the request ("sortColumn", "sortOrder") to the query. */
    protected void applySort(SelectQuery query, ViewContext viewCtx) {
        HttpServletRequest request = viewCtx == null ? null : viewCtx.getRequest();
        if (query == null || request == null) {
            return;
        }
        String sortColumn = request.getParameter("sortColumn");
        if (sortColumn == null || sortColumn.isEmpty()) {
            return;
        }
        boolean ascending = !"desc".equalsIgnoreCase(request.getParameter("sortOrder"));
        Column column = toColumn(sortColumn);
        if (column == null) {
            for (Column selected : query.getSelectColumns()) {
                if (sortColumn.equals(selected.getColumnAlias())) {
                    column = selected;
                    break;
                }
            }
        }
        if (column != null) {
            query.addSortColumn(new SortColumn(column, ascending), 0);
        }
    }

    private static Column toColumn(String spec) {
        int dot = spec == null ? -1 : spec.indexOf('.');
        if (dot <= 0 || dot == spec.length() - 1) {
            return null;
        }
        return Column.getColumn(spec.substring(0, dot), spec.substring(dot + 1));
    }
}
