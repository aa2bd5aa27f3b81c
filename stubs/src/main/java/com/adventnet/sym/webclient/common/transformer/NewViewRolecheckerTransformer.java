/* Stand-in for the host web client's role-aware cell transformer (the host server is not available).
 * Rendering is not rebuilt: the header shows the display name, the cell shows its value, and a column is
 * rendered when checkIfColumnRendererable (every column, unless a subclass says otherwise) allows it. */
package com.adventnet.sym.webclient.common.transformer;

import com.adventnet.client.components.web.TransformerContext;

public class NewViewRolecheckerTransformer {

    protected String columnAlias;

    public boolean canRenderColumn(TransformerContext tableContext) throws Exception {
        return checkIfColumnRendererable(tableContext);
    }

    public void renderHeader(TransformerContext tableContext) {
        columnAlias = tableContext.getPropertyName();
        tableContext.getRenderedAttributes().put("VALUE", tableContext.getDisplayName());
    }

    public void renderCell(TransformerContext tableContext) throws Exception {
        columnAlias = tableContext.getPropertyName();
        tableContext.getRenderedAttributes().put("VALUE", tableContext.getPropertyValue());
    }

    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
        return true;
    }
}
