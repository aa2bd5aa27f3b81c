/*
 * Table transformer that hides team ID, bundle ID and hash-type columns when the request's
 * platformID is 1. In cells it shows "--" for the "unknown-acp" marker, and it maps hash-type
 * values 1 and 2 to "SHA-256" and "CD HASH". Both cell rules apply after the parent has rendered
 * the cell.
 */
package com.me.smp.applicationcontrol.core.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.sym.webclient.common.transformer.NewViewRolecheckerTransformer;
import com.me.smp.applicationcontrol.core.util.AppCtrlLogUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ACPPlatformTransformer extends NewViewRolecheckerTransformer {

    private Logger logger = Logger.getLogger("WebClientLogger");
    private static String sourceClass = ACPPlatformTransformer.class.getName();

    @Override
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
        ViewContext viewContext = tableContext.getViewContext();
        HttpServletRequest request = viewContext.getRequest();
        String platformId = request.getParameter("platformID");
        String columnAlias = tableContext.getPropertyName();

        // Hidden only when the request's platformID is exactly 1; "all" or no platformID shows
        // the column.
        if ((columnAlias.contains("TEAM_ID") || columnAlias.contains("BUNDLE_ID") || columnAlias.contains("HASH_TYPE") || columnAlias.contains("ACPVendorDetails.TEAM_ID") || columnAlias.contains("ACPProductDetails.BUNDLE_ID") || columnAlias.contains("ACPFileHashDetails.HASH_TYPE")) && "1".equals(platformId)) {
            return false;
        }
        return true;
    }

    @Override
    public void renderCell(TransformerContext tableContext) {
        String columnAlias = null;
        try {
            super.renderCell(tableContext);
            columnAlias = tableContext.getPropertyName();
            HashMap columnProperties = tableContext.getRenderedAttributes();
            Object presentValue = tableContext.getPropertyValue();

            // The marker check runs for every column, before the hash-type mapping.
            if (presentValue != null && presentValue.equals("unknown-acp")) {
                columnProperties.put("VALUE", "--");
            }
            if((columnAlias.equals("ACPFileHashDetails.HASH_TYPE") || columnAlias.equals("HASH_TYPE")) && presentValue != null) {
                // Only boxed Integer 1 or 2 match. Any other value keeps what the parent rendered.
                if(presentValue.equals(1) || presentValue.equals(2)) {
                    columnProperties.put("VALUE", presentValue.equals(1) ? "SHA-256" : "CD HASH");
                }
            }
        } catch (Exception ex) {
            AppCtrlLogUtil.addLog(logger, Level.WARNING, "{0} : renderCell : Exception occurred while rendering cell for column : {1}", new Object[]{sourceClass, columnAlias}, ex);
        }
    }
}
