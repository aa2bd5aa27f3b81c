/*
 * Stand-in for the host's table-view framework (the host server is not available): GET /api/v1/views/{viewName}
 * renders a view of conf/ApplicationControl/views.json as the host does: the base query of the definition (or the
 * retriever's own getSelectQuery), paging (start, limit), the retriever's setSortColumn and setCriteria (an export,
 * isExport=true, is not paged), the query on the persistence stand-in, then canRenderColumn, renderHeader and
 * renderCell of each configured column's transformer. Each row gives per column alias its VALUE (and PAYLOAD).
 */
package standin;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.adventnet.sym.webclient.common.metaqueryfw.DCMetaQueryVRAction;

import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.json.JSONArray;
import org.json.JSONObject;

@Path("views/{viewName}")
public class TableViews {
    private static final String MODULE = "com.me.smp.applicationcontrol.core.";
    /** "[LEFT ]JOIN Table [alias] ON a.COLUMN = b.COLUMN", one side being the joined table. */
    private static final Pattern JOIN = Pattern.compile("(LEFT )?JOIN (\\w+)(?: (\\w+))? ON (\\w+)\\.(\\w+) = (\\w+)\\.(\\w+)");
    private static JSONObject views;

    @GET
    public Response render(@PathParam("viewName") String viewName, @Context HttpServletRequest http, @Context SecurityContext security)
            throws Exception {
        JSONObject definition = definition(viewName);
        if (definition == null) {
            return Response.status(404).type(MediaType.APPLICATION_JSON)
                    .entity(new JSONObject().put("error_description", "No view " + viewName).toString()).build();
        }
        // The roles of the signed-in user are known to the sign-in, not to the servlet request.
        HttpServletRequest request = new HttpServletRequestWrapper(http) {
            @Override
            public boolean isUserInRole(String role) {
                return security.isUserInRole(role);
            }
        };
        ViewContext context = new ViewContext(viewName, request, null);
        DCViewRetrieverAction retriever = (DCViewRetrieverAction) create("webclient." + definition.getString("retriever"));
        SelectQuery query = retriever instanceof DCMetaQueryVRAction ? ((DCMetaQueryVRAction) retriever).getSelectQuery(viewName, context)
                : baseQuery(definition.getJSONObject("query"));
        // Only "true", in any case, makes an export; any other value or no value is treated as a
        // paged request.
        boolean export = "true".equalsIgnoreCase(request.getParameter("isExport"));
        if (!export && query != null && request.getParameter("limit") != null) {
            String start = request.getParameter("start");
            // start defaults to 0 but limit has no default, so without limit no range is set here;
            // for example start=20&limit=10 gives Range(20, 10).
            query.setRange(new Range(start == null ? 0 : Integer.parseInt(start), Integer.parseInt(request.getParameter("limit"))));
        }
        retriever.setSortColumn(query, context);
        retriever.setCriteria(query, context);
        // Clearing the range after setSortColumn and setCriteria also drops any range those set,
        // so an export returns every matching row.
        if (export && query != null) {
            query.setRange(null);
        }
        List<Map<String, Object>> rows = run(query);

        JSONArray columns = new JSONArray();
        List<String> aliases = new ArrayList<>();
        List<Object> transformers = new ArrayList<>();
        for (Object column : definition.getJSONArray("columns")) {
            String alias = column instanceof JSONArray ? ((JSONArray) column).getString(0) : (String) column;
            Object transformer = column instanceof JSONArray ? create("transformer." + ((JSONArray) column).getString(1)) : null;
            TransformerContext header = new TransformerContext(context, alias, alias, null, null);
            if (transformer != null && !(Boolean) call(transformer, "canRenderColumn", header)) {
                continue;
            }
            if (transformer != null) {
                call(transformer, "renderHeader", header);
            }
            columns.put(new JSONObject().put("alias", alias).put("header", header.getRenderedAttributes().getOrDefault("VALUE", alias)));
            aliases.add(alias);
            transformers.add(transformer);
        }
        JSONArray rendered = new JSONArray();
        for (Map<String, Object> row : rows) {
            JSONObject cells = new JSONObject();
            for (int i = 0; i < aliases.size(); i++) {
                TransformerContext cell = new TransformerContext(context, aliases.get(i), aliases.get(i), row.get(aliases.get(i)), row);
                Map<?, ?> attributes = cell.getRenderedAttributes();
                try {
                    if (transformers.get(i) == null) {
                        cell.getRenderedAttributes().put("VALUE", row.get(aliases.get(i)));
                    } else {
                        call(transformers.get(i), "renderCell", cell);
                    }
                } catch (Exception e) {
                    // A cell whose rendering throws shows this text instead of failing the whole
                    // response.
                    cell.getRenderedAttributes().put("VALUE", "[CELL Rendering Exception]");
                }
                JSONObject value = new JSONObject().put("VALUE", attributes.get("VALUE") == null ? JSONObject.NULL : attributes.get("VALUE"));
                cells.put(aliases.get(i), attributes.containsKey("PAYLOAD") ? value.put("PAYLOAD", attributes.get("PAYLOAD")) : value);
            }
            rendered.put(cells);
        }
        return Response.ok(new JSONObject().put("view", viewName).put("columns", columns).put("rows", rendered).toString(),
                MediaType.APPLICATION_JSON).build();
    }

    /** The view's definition, a "same" entry being the named view's with its own keys over it; null when there is none. */
    private static synchronized JSONObject definition(String viewName) throws Exception {
        if (views == null) {
            views = new JSONObject(new String(TableViews.class.getResourceAsStream("/conf/ApplicationControl/views.json").readAllBytes(),
                    StandardCharsets.UTF_8));
        }
        JSONObject own = views.optJSONObject(viewName);
        if (own == null || !own.has("same")) {
            return own;
        }
        JSONObject definition = new JSONObject(definition(own.getString("same")).toMap());
        own.keySet().forEach(key -> definition.put(key, own.get(key)));
        return definition;
    }

    /** The base query: the root table, its joins and the selected columns ("Table.COLUMN", aliased so, or "... AS alias"). */
    private static SelectQuery baseQuery(JSONObject json) {
        SelectQuery query = new SelectQueryImpl(Table.getTable(json.getString("from")));
        for (Object join : json.optJSONArray("joins", new JSONArray())) {
            Matcher m = JOIN.matcher((String) join);
            if (!m.matches()) {
                throw new IllegalArgumentException("Not a join: " + join);
            }
            String alias = m.group(3) != null ? m.group(3) : m.group(2);
            // The side of the ON clause whose prefix equals the alias holds the joined table's
            // column; for example "JOIN Resource r ON r.RESOURCE_ID = mc.RESOURCE_ID" gives
            // joined=4, so mc.RESOURCE_ID is joined to r.RESOURCE_ID.
            int joined = m.group(4).equals(alias) ? 4 : 6;
            int other = joined == 4 ? 6 : 4;
            query.addJoin(new Join(Table.getTable(m.group(other)), Table.getTable(m.group(2), alias), new String[]{m.group(other + 1)},
                    new String[]{m.group(joined + 1)}, m.group(1) != null ? Join.LEFT_JOIN : Join.INNER_JOIN));
        }
        for (Object select : json.optJSONArray("select", new JSONArray())) {
            String[] parts = ((String) select).split(" AS ");
            int dot = parts[0].indexOf('.');
            query.addSelectColumn(Column.getColumn(parts[0].substring(0, dot), parts[0].substring(dot + 1), parts[parts.length - 1]));
        }
        return query;
    }

    /** The rows of the query, each by the labels of its select columns (alias, else column name). */
    private static List<Map<String, Object>> run(SelectQuery query) throws Exception {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             DataSet data = RelationalAPI.getInstance().executeQuery(query, connection)) {
            List<Column> columns = query.getSelectColumns();
            while (data.next()) {
                Map<String, Object> row = new HashMap<>();
                for (int i = 0; i < columns.size(); i++) {
                    Column column = columns.get(i);
                    row.put(column.getColumnAlias() != null ? column.getColumnAlias() : column.getColumnName(), data.getValue(i + 1));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    private static Object create(String className) throws Exception {
        return Class.forName(MODULE + className).getDeclaredConstructor().newInstance();
    }

    private static Object call(Object transformer, String method, TransformerContext context) throws Exception {
        try {
            return transformer.getClass().getMethod(method, TransformerContext.class).invoke(transformer, context);
        } catch (InvocationTargetException e) {
            // Unwrapping the reflective wrapper lets the transformer's own exception reach the
            // per-cell catch.
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }
}
