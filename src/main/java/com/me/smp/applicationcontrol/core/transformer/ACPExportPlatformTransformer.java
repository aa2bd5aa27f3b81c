/*
 * Table transformer that shows a column only when isExport is "true" (case-insensitive) and
 * relabels platform columns. The only exception is Computer.OS_PLATFORM in the
 * ACPTemporaryAccessPolicyListView view, which stays hidden even in exports. Outside exports,
 * renderHeader replaces the header of the four platform aliases with a localized OS platform
 * title. renderCell maps platform values 1 and 2 to localized Windows and Mac labels.
 */
package com.me.smp.applicationcontrol.core.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.webclient.common.transformer.NewViewRolecheckerTransformer;
import com.me.smp.applicationcontrol.core.util.AppCtrlLogUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ACPExportPlatformTransformer extends NewViewRolecheckerTransformer {

    private Logger logger = Logger.getLogger("WebClientLogger");
    private static String sourceClass = ACPExportPlatformTransformer.class.getName();
    @Override
    public void renderHeader(TransformerContext tableContext) {
        super.renderHeader(tableContext);

        HashMap headerProperties = tableContext.getRenderedAttributes();
        String columnAlias = tableContext.getPropertyName();
        HttpServletRequest request = tableContext.getRequest();
        String isExport = request.getParameter("isExport");
        // The header is relabeled only when isExport is missing or "false". Any other value, such
        // as "true", keeps the header set by the parent.
        if ((columnAlias.equals("ApplicationGroupDetails.PLATFORM_ID") || columnAlias.equals("PLATFORM_ID") || columnAlias.equals("OS_PLATFORM") || columnAlias.equals("Computer.OS_PLATFORM")) && (isExport == null || isExport.equalsIgnoreCase("false"))) {
            headerProperties.put("VALUE", I18N.getMsg("dc.som.allSoMComputers.os_platform"));
        }
    }

    @Override
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
        ViewContext viewContext = tableContext.getViewContext();
        HttpServletRequest request = viewContext.getRequest();
        String isExport = request.getParameter("isExport");
        String viewName = viewContext.getUniqueId();
        String columnAlias = tableContext.getPropertyName();

        // A missing isExport, or any value other than "true", hides the column.
        if (isExport != null && isExport.equalsIgnoreCase("true")) {
            if (viewName.equals("ACPTemporaryAccessPolicyListView") && columnAlias.equals("Computer.OS_PLATFORM")) {
                return false;
            } else {
                return true;
            }
        }

        return false;
    }

    @Override
    public void renderCell(TransformerContext tableContext) {
        String columnAlias = null;
        try {
            super.renderCell(tableContext);
            columnAlias = tableContext.getPropertyName();
            HashMap columnProperties = tableContext.getRenderedAttributes();
            Object presentValue = tableContext.getPropertyValue();

            if ((columnAlias.equals("ApplicationGroupDetails.PLATFORM_ID") || columnAlias.equals("PLATFORM_ID") || columnAlias.equals("OS_PLATFORM") || columnAlias.equals("Computer.OS_PLATFORM")) && presentValue != null) {
                // The value is compared with boxed Integers, so a Long or String 1 does not match
                // and keeps the parent's rendering. Other numbers, such as 3, are left unchanged
                // too.
                if(presentValue.equals(2) || presentValue.equals(1)){
                    columnProperties.put("VALUE", presentValue.equals(1) ? I18N.getMsg("dc.common.WINDOWS") : I18N.getMsg("dc.common.MAC"));
                }
            }
        } catch (Exception ex) {
            // columnAlias is still null in this log when the parent's renderCell threw.
            AppCtrlLogUtil.addLog(logger, Level.WARNING, "{0} : renderCell : Exception occurred while rendering cell for column : {1}", new Object[]{sourceClass, columnAlias}, ex);
        }
    }
}
