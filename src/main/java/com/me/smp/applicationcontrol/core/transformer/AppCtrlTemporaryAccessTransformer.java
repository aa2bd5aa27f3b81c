/*
 * Renders cells for the temporary-access views and decides which admin-only columns appear.
 * renderCell first lets the parent render, then overwrites VALUE based on the column alias. A
 * blank value becomes "--", duration type codes become text, and the all-users group gets a
 * shorter label. Policy status codes become localized text, and an initiated status that has gone
 * stale is shown as failed. checkIfColumnRendererable hides the checkbox and action columns from
 * users without AppCtrl_Admin, and hides the action column during export.
 */
package com.me.smp.applicationcontrol.core.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.common.transformer.NewViewRolecheckerTransformer;
import com.me.smp.applicationcontrol.core.util.AppCtrlTemporaryAccessUtil;

import java.util.HashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class AppCtrlTemporaryAccessTransformer extends NewViewRolecheckerTransformer {
    private static final String SOURCE_CLASS = "AppCtrlTemporaryAccessTransformer";
    private static final Logger LOGGER = Logger.getLogger("WebClientLogger");

    @Override
    public void renderCell(TransformerContext tableContext) {

        String sourceMethod = "renderCell";

        // These values are read outside the try so that the catch block can log viewName.
        ViewContext viewCtx = tableContext.getViewContext();
        String viewName = viewCtx.getUniqueId();
        String displayColumn = tableContext.getDisplayName();
        String columnAlias = tableContext.getPropertyName();

        SyMLogger.info(LOGGER, SOURCE_CLASS, sourceMethod, "Entered into StatusTransformer.renderCell() for the viewName: " + viewName + "and displayColumn: " + displayColumn);

        try {
            super.renderCell(tableContext);

            // A null value becomes an empty string, so the validity check below sends it to "--"
            // instead of throwing.
            String typeID = tableContext.getPropertyValue() == null ? "" : tableContext.getPropertyValue().toString();
            HashMap columnProperties = tableContext.getRenderedAttributes();

            // This branch comes before every alias check, so an invalid value shows "--" in any
            // column, not only the three handled below.
            if (!SyMUtil.isStringValid(typeID)) {
                columnProperties.put("VALUE", "--");
            } else if (columnAlias.equalsIgnoreCase("TemporaryAccess.DURATION_TYPE")) {
                // parseInt throws on non-numeric text; the catch block then shows "--".
                columnProperties.put("VALUE", AppCtrlTemporaryAccessUtil.getTADurationType(Integer.parseInt(typeID)));
            }
            else if(columnAlias.equalsIgnoreCase("UR.NAME")){
            	columnProperties.put("VALUE", typeID.equalsIgnoreCase("All Users Group")? "All users" : typeID);

            }
            else if (columnAlias.equalsIgnoreCase("Policy.STATUS")) {
                // Only codes 6, 7 and 3 are mapped; any other status code keeps the value the
                // parent rendered.
                if (typeID.equalsIgnoreCase("6")) {
                    columnProperties.put("VALUE", I18N.getMsg("dc.db.config.status.succeeded"));
                } else if (typeID.equalsIgnoreCase("7")) {
                    columnProperties.put("VALUE", I18N.getMsg("dc.db.config.status.failed"));
                } else if (typeID.equalsIgnoreCase("3")) {
                    // A null modified time fails when it is unboxed in the comparison, and the
                    // cell then falls back to "--".
                    Long modifiedTime = (Long)tableContext.getAssociatedPropertyValue("Policy.MODIFIED_TIME");
                    // still initiated after five minutes is reported as failed
                    if (modifiedTime + 5 * 60 * 1000l < SyMUtil.getCurrentTimeInMillis()) {
                        columnProperties.put("VALUE", I18N.getMsg("dc.db.config.status.failed"));
                    } else {
                        columnProperties.put("VALUE", I18N.getMsg("dc.db.config.status.in_progress"));
                    }
                }
            }

        } catch (Exception ex) {
            // Any failure leaves the cell showing "--" rather than a partial value.
            SyMLogger.error(LOGGER, SOURCE_CLASS, sourceMethod, "Exception occured while rendering cell value for appcontrol tempaccess view: " + viewName, ex);
            HashMap<String, String> columnProperties = tableContext.getRenderedAttributes();
            columnProperties.put("VALUE", "--");
        }
    }
    

	@Override
	protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
		ViewContext viewContext = tableContext.getViewContext();
	    HttpServletRequest request = viewContext.getRequest();
	    String columnalias = tableContext.getPropertyName();
	    String isExport = request.getParameter("isExport");
		// Checkbox and STATUS_ACTION are shown only to AppCtrl_Admin; this check runs before the
		// export check, so non-admins lose both columns in every mode.
		if ( (columnalias.equals("checkbox") || (columnalias.equals("STATUS_ACTION"))) && !request.isUserInRole("AppCtrl_Admin") ) {
	    	return false;
	    }
		else if(columnalias.equalsIgnoreCase("STATUS_ACTION") && isExport != null && isExport.equalsIgnoreCase("true")) { 
			return false;
		}
		return super.checkIfColumnRendererable(tableContext);
	}
    
}
