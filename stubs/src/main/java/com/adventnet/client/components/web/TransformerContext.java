/* Stand-in for the host web client's per-cell rendering context (the host server is not available): the
 * column being rendered, its value, the other values of the same row (by column alias) and the attributes
 * the transformers fill in for the cell (e.g. "VALUE", "PAYLOAD"). */
package com.adventnet.client.components.web;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import com.adventnet.client.view.web.ViewContext;

public class TransformerContext {

    private final ViewContext viewContext;
    private final String propertyName;
    private final String displayName;
    private final Object propertyValue;
    private final Map<String, Object> rowValues;
    private final HashMap<String, Object> renderedAttributes = new HashMap<>();

    public TransformerContext(ViewContext viewContext, String propertyName, String displayName, Object propertyValue, Map<String, Object> rowValues) {
        this.viewContext = viewContext;
        this.propertyName = propertyName;
        this.displayName = displayName;
        this.propertyValue = propertyValue;
        this.rowValues = rowValues == null ? new HashMap<>() : rowValues;
    }

    /** Raw, as callers read it both as HashMap<String, Object> and as HashMap<String, String>. */
    public HashMap getRenderedAttributes() {
        return renderedAttributes;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public HttpServletRequest getRequest() {
        return viewContext == null ? null : viewContext.getRequest();
    }

    public ViewContext getViewContext() {
        return viewContext;
    }

    public Object getPropertyValue() {
        return propertyValue;
    }

    public Object getAssociatedPropertyValue(String columnAlias) {
        return rowValues.get(columnAlias);
    }

    public String getDisplayName() {
        return displayName;
    }
}
