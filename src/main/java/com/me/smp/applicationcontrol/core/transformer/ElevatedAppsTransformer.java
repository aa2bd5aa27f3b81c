/*
 * Replaces blank values in elevated-application table cells after the parent has rendered them.
 * Hash, path, file name and reason columns show "--" for missing values. Blank user and computer
 * names show the localized unknown text.
 */
package com.me.smp.applicationcontrol.core.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.webclient.common.transformer.NewViewRolecheckerTransformer;
import com.me.smp.applicationcontrol.core.util.AppCtrlLogUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ElevatedAppsTransformer extends NewViewRolecheckerTransformer {
	private Logger logger = Logger.getLogger("WebClientLogger");
	private static String sourceClass = ACPUnknownTransformer.class.getName();

	@Override
	public void renderCell(TransformerContext tableContext) {
		// Declared outside the try so that the catch block can log the column even when a later
		// step fails.
		String columnAlias = null;

		try {
			super.renderCell(tableContext);
			columnAlias = tableContext.getPropertyName();
			HashMap columnProperties = tableContext.getRenderedAttributes();
			Object presentValue = tableContext.getPropertyValue();

			if (columnAlias.equals("ACPFileHashDetails.SHA256_HASH")
					|| columnAlias.equals("ACPResourceExecutableList.FILE_PATH")
					|| columnAlias.equals("ACPExecutableDetails.FILE_NAME")
					|| columnAlias.equals("ElevatedApplications.ELEVATED_REASON")) {
				// Besides null and empty values, the literal "unknown-acp" is treated as missing;
				// any other value keeps the parent's rendering.
				if (presentValue == null || presentValue.equals("unknown-acp") || presentValue.toString().isEmpty()) {
					columnProperties.put("VALUE", "--");
				}

			} else if ((columnAlias.equals("USER_NAME") || columnAlias.equals("COMPUTER_NAME")) && (presentValue == null || presentValue.toString().isEmpty())) {
				columnProperties.put("VALUE", I18N.getMsg("dc.common.UNKNOWN"));
			}

		}

		catch (Exception ex) {
			// The exception is logged and not rethrown, so the cell keeps whatever was set before
			// the failure.
			AppCtrlLogUtil.addLog(logger, Level.WARNING,
					"{0} : renderCell : Exception occurred while rendering cell for column : {1}",
					new Object[] { sourceClass, columnAlias }, ex);
		}

	}

}
