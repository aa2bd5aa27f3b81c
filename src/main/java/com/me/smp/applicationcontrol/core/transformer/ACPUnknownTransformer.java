/*
 * Table transformer that, after the parent renders a cell, shows "--" for any column whose value
 * is the string "unknown-acp". Exceptions are logged as warnings with the column alias and are not
 * rethrown.
 */
package com.me.smp.applicationcontrol.core.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.sym.webclient.common.transformer.NewViewRolecheckerTransformer;
import com.me.smp.applicationcontrol.core.util.AppCtrlLogUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ACPUnknownTransformer extends NewViewRolecheckerTransformer {

    private Logger logger = Logger.getLogger("WebClientLogger");
    private static String sourceClass = ACPUnknownTransformer.class.getName();

    @Override
    public void renderCell(TransformerContext tableContext) {
        String columnAlias = null;
        try {
            super.renderCell(tableContext);
            columnAlias = tableContext.getPropertyName();
            HashMap columnProperties = tableContext.getRenderedAttributes();
            Object presentValue = tableContext.getPropertyValue();

            // Only an exact, case-sensitive String match is replaced. Every other value keeps the
            // parent's rendering.
            if (presentValue != null && presentValue.equals("unknown-acp")) {
                columnProperties.put("VALUE", "--");
            }

        } catch (Exception ex) {
            AppCtrlLogUtil.addLog(logger, Level.WARNING, "{0} : renderCell : Exception occurred while rendering cell for column : {1}", new Object[]{sourceClass, columnAlias}, ex);
        }
    }
}
