/*
 * Reads advanced application group rows for a customer and turns them into a bean or a global
 * settings JSON. Both builders go through getAdvAppGroupDO, which filters ApplicationGroupDetails
 * by group types, customer and category; a second overload accepts several customers at once.
 * Database errors are logged and swallowed, so callers get an empty bean, a null DataObject, or a
 * JSON without the settings entry instead of an exception.
 */
package com.me.smp.applicationcontrol.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.smp.applicationcontrol.api.v1.model.AppGroupBean;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.constants.AppCtrlJSONConstants;
import com.me.smp.common.collections.SMPMetaDataUtil;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AppCtrlAdvDBUtil {

	private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
	/**
	 * Class name prefixed, together with the method name, to each error message.
	 */
	private static String sourceClass = AppCtrlAdvDBUtil.class.getName();


	/**
	 * Only the first matching row is used; if nothing matches or the query fails, the bean comes
	 * back with no fields set rather than null, so callers have to check its group ID.
	 */
	public AppGroupBean getAdvanceAppGroupByType(Long customerId, Integer[] groupTypes,
			Integer groupCategory) {
		String sourceMethod = "getAdvanceAppGroupByType";
		AppGroupBean appGroupBean = new AppGroupBean();
		try {
			DataObject advanceAppGrpDO = getAdvAppGroupDO(customerId, groupTypes, groupCategory);
			// getAdvAppGroupDO returns null when its query throws, so the null check has to come
			// before isEmpty.
			if (advanceAppGrpDO != null && !advanceAppGrpDO.isEmpty()) {
				Row groupRow = advanceAppGrpDO.getFirstRow("ApplicationGroupDetails");

				Long groupID = (Long) groupRow.get("APP_GROUP_ID");
				Integer grpType = (Integer) groupRow.get("GROUP_TYPE");
				// The casts assume Long, Integer and Boolean column types; any other stored type
				// throws ClassCastException, which the DataAccessException catch below does not
				// handle.
				Boolean manualElevationEnabled = (Boolean) groupRow.get("MANUAL_ELEVATION");

				appGroupBean.setGroupID(groupID);
				appGroupBean.setAppGroupType(grpType);
				appGroupBean.setManualElevationEnabled(manualElevationEnabled);

			}
		} catch (DataAccessException e) {
			AppCtrlLogUtil.addLog(appCtrlLogger, Level.SEVERE, "{0}::{1}::Exception Occurred in getAdvanceAppGroupByType ", new Object[]{sourceClass, sourceMethod}, e);
		}
		return appGroupBean;
	}

	public DataObject getAdvAppGroupDO(Long customerId, Integer[] groupTypes, Integer groupCategory) {
		String sourceMethod = "getAdvAppGroupDO";
		DataObject returnDO = null;
		try {
			// Three conditions are combined with and: group type tested against the whole
			// groupTypes array, then customer and category each tested against a single value.
			Criteria typeCriteria = new Criteria(Column.getColumn("ApplicationGroupDetails", "GROUP_TYPE"), groupTypes, 8);
			typeCriteria = typeCriteria.and(Column.getColumn("ApplicationGroupDetails", "CUSTOMER_ID"), customerId, 0);
			typeCriteria = typeCriteria.and(Column.getColumn("ApplicationGroupDetails", "GROUP_CATEGORY"), groupCategory, 0);
			returnDO = DataAccess.get("ApplicationGroupDetails", typeCriteria);
		} catch (Exception ex) {
			AppCtrlLogUtil.addLog(appCtrlLogger, Level.SEVERE, "{0}::{1}::Exception Occurred", new Object[]{sourceClass, sourceMethod}, ex);
		}
		return returnDO;
	}

	/**
	 * Same query as above, except the customer condition takes the list as an array so one read
	 * covers several customers; a null list throws inside the try and yields null.
	 */
	public DataObject getAdvAppGroupDO(List<Long> customerIds, Integer[] groupTypes, Integer groupCategory) {
		String sourceMethod = "getAdvAppGroupDO";
		DataObject returnDO = null;
		try {
			Criteria typeCriteria = new Criteria(Column.getColumn("ApplicationGroupDetails", "GROUP_TYPE"), groupTypes, 8);
			typeCriteria = typeCriteria.and(Column.getColumn("ApplicationGroupDetails", "CUSTOMER_ID"), customerIds.toArray(), 8);
			typeCriteria = typeCriteria.and(Column.getColumn("ApplicationGroupDetails", "GROUP_CATEGORY"), groupCategory, 0);
			returnDO = DataAccess.get("ApplicationGroupDetails", typeCriteria);
		} catch (Exception ex) {
			AppCtrlLogUtil.addLog(appCtrlLogger, Level.SEVERE, "{0}::{1}::Exception Occurred", new Object[]{sourceClass, sourceMethod}, ex);
		}
		return returnDO;
	}

	/**
	 * The result holds one key, acpGlobalSettingsData, whose object has filePath plus one entry
	 * per advanced group row, keyed through GLOBAL_SETTINGS_KEY and holding that group's file name
	 * and version.
	 */
	public JSONObject getGlobalSettingsJSON(Long customerID) {
        String methodName = "getGlobalSettingsJSON";
		JSONObject trackerJson = new JSONObject();
        try {
            /**
             * Taking the values for globalsettings json and setting into the json.
             */
            JSONObject globalSettings = new JSONObject();
            globalSettings.put("filePath", SMPMetaDataUtil.getFolderPathForAppGroups(customerID));

            // The advanced group type collection is copied into an array because the criteria
            // compares against an array of values.
            Integer[] globalSettingsTypes = AppCtrlConstants.ADVANCE_APPGROUP.stream().toArray(Integer[]::new);
            DataObject appGrpDataObj = getAdvAppGroupDO(customerID, globalSettingsTypes, Integer.valueOf(0));
            // If the query failed, appGrpDataObj is null and isEmpty throws; the catch then
            // returns trackerJson without the settings key.
            if (!appGrpDataObj.isEmpty()) {

                Iterator appGrpIterator = appGrpDataObj.getRows("ApplicationGroupDetails");

                while (appGrpIterator.hasNext()) {
                    StringBuffer stringBuffer = new StringBuffer();
                    JSONObject indi = new JSONObject();
                    Row appGrpRow = (Row) appGrpIterator.next();

                    // For example, a row with APP_GROUP_ID 42 and LAST_UPDATED_TIME 1700 gives
                    // fileName 42.json and version 1700.
                    stringBuffer.append(appGrpRow.get("APP_GROUP_ID"));
                    stringBuffer.append(".json");

                    indi.put("fileName", stringBuffer.toString());
                    indi.put("version", appGrpRow.get("LAST_UPDATED_TIME"));

                    // GROUP_TYPE goes through toString and parseInt, so any numeric column type
                    // works. Two rows of one type overwrite each other, and a type missing from
                    // the map gives a null key, which JSONObject.put rejects, ending in the catch.
                    globalSettings.put(AppCtrlJSONConstants.GLOBAL_SETTINGS_KEY.get(Integer.valueOf(Integer.parseInt(appGrpRow.get("GROUP_TYPE").toString()))), indi);
                }
            }
            // The settings object is attached only after every row is processed, so any exception
            // above leaves the result empty.
            trackerJson.put("acpGlobalSettingsData", (Object) globalSettings);


        } catch (Exception e) {
            appCtrlLogger.log(Level.SEVERE, sourceClass + " " + methodName + " Exception occurred while construction of globalSettings jsonObject", e);
        }
        return trackerJson;
	}
}
