/*
 * Table transformer for custom-group views that decides which columns show and rewrites cell
 * values after the parent renders them. checkIfColumnRendererable hides Action, COMPLETEDPERCENT
 * and FLEX in exports. It also hides Action unless the user holds both the AppCtrl_Admin and
 * AppCtrl_Write roles. renderCell branches on the view's unique ID. For AppCtrlManagedCGs it maps
 * group type, group category and flexibility codes to labels and sums four request counts. For
 * AppCtrlCGComputerSummary it maps status codes to localized labels. Exceptions are logged as
 * warnings and not rethrown.
 */
package com.me.smp.applicationcontrol.core.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.webclient.common.transformer.NewViewRolecheckerTransformer;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.util.AppCtrlLogUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class AppCtrlCGResourceTransformer extends NewViewRolecheckerTransformer {

    private Logger logger = Logger.getLogger("WebClientLogger");
    private static String sourceClass = AppCtrlCGResourceTransformer.class.getName();

    @Override
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
        HttpServletRequest request = tableContext.getViewContext().getRequest();
        String columnAlias = tableContext.getPropertyName();
        String isExport = request.getParameter("isExport");

        // isExport is compared case-insensitively, so "TRUE" also hides these three columns.
        if ((columnAlias.equals("Action") || columnAlias.equals("COMPLETEDPERCENT") || columnAlias.equals("FLEX")) && isExport != null && isExport.equalsIgnoreCase("true")) {
            return false;
        }
        // Action shows only when the user is in both roles. A user in just one role, for example
        // AppCtrl_Admin alone, does not see it.
        if (columnAlias.equals("Action") && (!request.isUserInRole("AppCtrl_Admin") || !request.isUserInRole("AppCtrl_Write"))) {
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
            ViewContext viewCtx = tableContext.getViewContext();
            String viewName = viewCtx.getUniqueId();

            if (viewName.equals("AppCtrlManagedCGs")) {
                if (columnAlias.equals("CustomGroup.GROUP_TYPE")) {
                    // Group type 1 shows "Computer" and 2 shows "User". Any other value keeps the
                    // parent's rendering.
                    if (presentValue != null && presentValue.equals(1)) {
                        columnProperties.put("VALUE", "Computer");
                    } else if (presentValue != null && presentValue.equals(2)) {
                        columnProperties.put("VALUE", "User");
                    }
                } else if (columnAlias.equals("CustomGroup.GROUP_CATEGORY")) {
                    // Category 1, 5 and 2 map to the static, unique and dynamic labels. Any other
                    // value, including null, is written back unchanged as the raw value.
                    if (presentValue != null && presentValue.equals(1)) {
                        columnProperties.put("VALUE", I18N.getMsg("dc.admin.cg.group_static"));
                    } else if (presentValue != null && presentValue.equals(5)) {
                        columnProperties.put("VALUE", I18N.getMsg("dc.admin.cg.group_unique"));
                    } else if (presentValue != null && presentValue.equals(2)) {
                        columnProperties.put("VALUE", I18N.getMsg("dc.admin.cg.group_dynamic"));
                    } else {
                        columnProperties.put("VALUE", presentValue);
                    }
                } else if (columnAlias.equals("FLEX")) {
                    // The flexibility code is read from the associated FLEX property, not from the
                    // cell value. A null or unmatched code keeps the unmonitored label set just
                    // below.
                    presentValue = tableContext.getAssociatedPropertyValue("FLEX");
                    Object alterValue = I18N.getMsg("smp.appctrl.deployment.unmonitored");

                    if (presentValue != null && presentValue.equals(AppCtrlConstants.LOW_FLEXIBILITY)) {
                        alterValue = I18N.getMsg("smp.appctrl.apppolicy.strict_mode");
                    } else if (presentValue != null && presentValue.equals(AppCtrlConstants.MEDIUM_FLEXIBILITY)) {
                        alterValue = I18N.getMsg("smp.appctrl.apppolicy.medium_flexibility");
                    } else if (presentValue != null && presentValue.equals(AppCtrlConstants.HIGH_FLEXIBILITY)) {
                        alterValue = I18N.getMsg("smp.appctrl.apppolicy.audit_mode");
                    }
                    columnProperties.put("VALUE", alterValue);
                } else if (columnAlias.equals("REQUESTCOUNT")) {
                    // Each null count is treated as 0, so counts of 3, null, 2 and 1 give a cell
                    // value of 6. A non-Integer value throws ClassCastException, which the catch
                    // below logs.
                    Integer requestedProductsCount = tableContext.getAssociatedPropertyValue("REQUESTEDPRODUCTSCOUNT") != null ? (Integer) tableContext.getAssociatedPropertyValue("REQUESTEDPRODUCTSCOUNT") : 0;
                    Integer requestedExecutablesCount = tableContext.getAssociatedPropertyValue("REQUESTEDEXECUTABLESCOUNT") != null ? (Integer) tableContext.getAssociatedPropertyValue("REQUESTEDEXECUTABLESCOUNT") : 0;
                    Integer requestedFileHashCount = tableContext.getAssociatedPropertyValue("REQUESTEDFILEHASHCOUNT") != null ? (Integer) tableContext.getAssociatedPropertyValue("REQUESTEDFILEHASHCOUNT") : 0;
                    Integer requestedStoreAppsCount = tableContext.getAssociatedPropertyValue("REQUESTEDSTOREAPPSCOUNT") != null ? (Integer) tableContext.getAssociatedPropertyValue("REQUESTEDSTOREAPPSCOUNT") : 0;

                    columnProperties.put("VALUE", requestedProductsCount + requestedExecutablesCount + requestedFileHashCount + requestedStoreAppsCount);
                }
            } else if (viewName.equals("AppCtrlCGComputerSummary")) {
                if (columnAlias.equals("STATUS")) {
                    // A null value becomes -1 and a non-numeric value throws NumberFormatException
                    // into the catch. Codes 3, 6 and 7 map to in progress, succeeded and failed.
                    // Any other code keeps the parent's value.
                    int status = presentValue != null ? Integer.parseInt(presentValue.toString()) : -1;
                    if (presentValue != null && status == 3) {
                        columnProperties.put("VALUE", I18N.getMsg("dc.db.config.status.in_progress"));
                    } else if (presentValue != null && status == 6) {
                        columnProperties.put("VALUE", I18N.getMsg("dc.db.config.status.succeeded"));
                    } else if (presentValue != null && status == 7) {
                        columnProperties.put("VALUE", I18N.getMsg("dc.db.config.status.failed"));
                    }
                }
            }
        } catch (Exception e) {
            AppCtrlLogUtil.addLog(logger, Level.WARNING, "{0} : renderCell : Exception occurred while rendering cell for column : {1}",
                    new Object[]{
                        sourceClass,
                        columnAlias
                    }, e);
        }
    }
}
