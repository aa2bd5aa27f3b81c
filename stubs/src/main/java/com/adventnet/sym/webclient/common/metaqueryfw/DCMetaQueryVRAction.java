/* Stand-in for the host web client's meta-query view retriever (the host server is not available): a view
 * whose query is an outer "meta" query over a derived table holding the base query. Rendering is not
 * rebuilt; the overridable hooks have plain defaults, joins are not rearranged, and search, sort and
 * role-based scoping follow DCViewRetrieverAction. */
package com.adventnet.sym.webclient.common.metaqueryfw;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;

public class DCMetaQueryVRAction extends DCViewRetrieverAction {

    protected SelectQuery getBaseQuery(ViewContext viewCtx) {
        return null;
    }

    protected SelectQuery getMetaQuery(DerivedTable baseQueryDtab) {
        return null;
    }

    protected SelectQuery getReferenceQuery() {
        return null;
    }

    public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception {
        SelectQuery baseQuery = getBaseQuery(viewCtx);
        if (baseQuery == null) {
            return null;
        }
        return getMetaQuery(getBaseDerivedTable(baseQuery));
    }

    public DerivedTable getBaseDerivedTable(SelectQuery selectQuery) throws Exception {
        return new DerivedTable("baseQuery", selectQuery);
    }

    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewContext) throws Exception {
        DataObject viewConfig = viewContext.getModel().getViewConfiguration();
        Object customViewId = viewConfig.getFirstValue("ACTableViewConfig", "CVNAME");
        return getSelectQuery(customViewId, viewContext);
    }

    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        super.setCriteria(getBaseQueryFromMetaQuery(selectQuery), viewCtx);
    }

    /** No rearrangement: the meta query is used as built. */
    public SelectQuery rearrangeJoins(SelectQuery metaQuery, SelectQuery originalQuery, ViewContext viewCtx) {
        return metaQuery;
    }

    /** The query inside the first derived table of the meta query (the meta query itself when there is none). */
    public SelectQuery getBaseQueryFromMetaQuery(SelectQuery metaQuery) {
        if (metaQuery == null) {
            return null;
        }
        for (Table table : metaQuery.getTableList()) {
            if (table instanceof DerivedTable && ((DerivedTable) table).getSubQuery() != null) {
                return ((DerivedTable) table).getSubQuery();
            }
        }
        return metaQuery;
    }

    public void setSearchCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        applySearch(selectQuery, viewCtx);
    }

    public void setColumnSort(SelectQuery selectQuery, ViewContext viewCtx) {
        applySort(selectQuery, viewCtx);
    }
}
