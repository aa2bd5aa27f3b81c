/*
 * Rewrites the displayed value of event-time columns in a table view. The parent role-checking
 * transformer renders the cell first, and then the Long timestamp is replaced with the text that
 * Utils.getEventTime builds from it.
 */
package com.me.smp.applicationcontrol.core.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.sym.webclient.common.transformer.NewViewRolecheckerTransformer;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.smp.applicationcontrol.core.util.AppCtrlLogUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppCtrlEventTimeTransformer extends NewViewRolecheckerTransformer
{
	private Logger logger = Logger.getLogger("WebClientLogger");
	private static String sourceClass = AppCtrlEventTimeTransformer.class.getName();

	@Override
	public void renderCell(TransformerContext tableContext)
	{
		try
		{
			super.renderCell(tableContext);
			// columnAlias is not declared here, so it is the inherited field; setting it before
			// anything can throw lets the catch block name the column.
			columnAlias = tableContext.getPropertyName();
			HashMap columnProperties = tableContext.getRenderedAttributes();
			Object presentValue = tableContext.getPropertyValue();

			// Matches both the bare alias and the form qualified with the report table.
			if(columnAlias.equals("EVENT_TIME") || columnAlias.equals("ACPAppCtrlEventReport.EVENT_TIME")){
				// The cast expects a Long; any other type throws, the exception is logged below,
				// and the cell keeps what the parent rendered.
				String value = Utils.getEventTime((Long) presentValue); 
				columnProperties.put("VALUE", value);
			}
		}
		catch (Exception ex)
		{
			AppCtrlLogUtil.addLog(logger, Level.WARNING, "{0} : renderCell : Exception occurred while rendering cell for column : {1}", new Object[]{sourceClass,columnAlias}, ex);
		}
	}

}
