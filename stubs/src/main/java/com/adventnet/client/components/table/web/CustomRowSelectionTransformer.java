/* Stand-in for the host web client's row-selection (checkbox) cell transformer (the host server is not
 * available). Rendering is not rebuilt: the column is shown, the header is the display name and the cell
 * value is passed through. */
package com.adventnet.client.components.table.web;

import com.adventnet.client.components.web.TransformerContext;

public class CustomRowSelectionTransformer {

    public boolean canRenderColumn(TransformerContext tableContext) throws Exception {
        return true;
    }

    public void renderHeader(TransformerContext tableContext) {
        tableContext.getRenderedAttributes().put("VALUE", tableContext.getDisplayName());
    }

    public void renderCell(TransformerContext tableContext) throws Exception {
        tableContext.getRenderedAttributes().put("VALUE", tableContext.getPropertyValue());
    }
}
