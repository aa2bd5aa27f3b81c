/*
 * Turns vendor verification values into localized certified or uncertified labels. The parent
 * role-checking transformer renders the cell first. VALUE is then overwritten only when the column
 * is a verification column and its value equals one of the two vendor constants.
 */
package com.me.smp.applicationcontrol.core.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.webclient.common.transformer.NewViewRolecheckerTransformer;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.util.AppCtrlLogUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VendorStatusTransformer extends NewViewRolecheckerTransformer{
	private Logger logger = Logger.getLogger("WebClientLogger");
	private static String sourceClass = VendorStatusTransformer.class.getName();
	@Override
    public void renderCell(TransformerContext tableContext)
    {
		try
		{
		super.renderCell(tableContext);
  		// columnAlias is the inherited field and is set before the checks below, so the catch
  		// block can report it.
  		columnAlias = tableContext.getPropertyName();
  		HashMap columnProperties = tableContext.getRenderedAttributes();
  		Object presentValue = tableContext.getPropertyValue();
        // contains matches any alias holding either substring, whether bare or qualified with a
        // table name.
        if (columnAlias.contains("IS_VERIFIED") || columnAlias.contains("VERIFICATION_STATUS"))
        {
        	// The null checks keep equals from being called on a missing value; a value matching
        	// neither constant keeps the parent's rendering.
        	if (presentValue != null && presentValue.equals(AppCtrlConstants.UNCERTIFIED_VENDOR )) {
        		columnProperties.put("VALUE", I18N.getMsg("smp.appctrl.vendor.uncertified"));
        	}
        	else if (presentValue != null && presentValue.equals(AppCtrlConstants.CERTIFIED_VENDOR )) {
        		columnProperties.put("VALUE", I18N.getMsg("smp.appctrl.vendor.certified"));
        	}
        }
		}
        catch(Exception ex)
        {
  			// A failure is only logged, and VALUE stays as the parent set it.
  			AppCtrlLogUtil.addLog(logger, Level.WARNING, "{0} : renderCell : Exception occurred while rendering cell for column : {1}", new Object[]{sourceClass,columnAlias}, ex);
        }
    }
}
