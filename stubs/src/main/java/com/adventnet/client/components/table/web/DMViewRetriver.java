/* Stand-in for the host web client's view filter helper (the host server is not available).
 * Rendering is not rebuilt; the plain filter convention of this stand-in is: each request parameter pair
 * "filterColumn" ("Table.COLUMN") / "filterValue" (same position) adds an equality criterion to the query. */
package com.adventnet.client.components.table.web;

import javax.servlet.http.HttpServletRequest;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;

public class DMViewRetriver {

    public static void criteria(SelectQuery query, ViewContext viewCtx) {
        if (query == null || viewCtx == null || viewCtx.getRequest() == null) {
            return;
        }
        HttpServletRequest request = viewCtx.getRequest();
        String[] columns = request.getParameterValues("filterColumn");
        String[] values = request.getParameterValues("filterValue");
        if (columns == null || values == null) {
            return;
        }
        Criteria criteria = query.getCriteria();
        for (int i = 0; i < columns.length && i < values.length; i++) {
            int dot = columns[i] == null ? -1 : columns[i].indexOf('.');
            if (dot <= 0 || values[i] == null) {
                continue;
            }
            Column column = Column.getColumn(columns[i].substring(0, dot), columns[i].substring(dot + 1));
            Criteria filter = new Criteria(column, values[i], QueryConstants.EQUAL);
            criteria = criteria == null ? filter : criteria.and(filter);
        }
        query.setCriteria(criteria);
    }
}
