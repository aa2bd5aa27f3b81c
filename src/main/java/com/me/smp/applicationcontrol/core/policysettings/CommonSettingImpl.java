/*
 * Saves and loads the CommonPolicySettings row of one settings template for a customer.
 * addUpdateCommonSettingData fetches the existing row through getCommonSettingsDO when it is given
 * a real template ID, then adds a new row or edits the first one and writes the data object back.
 * Failures are logged, not thrown, so callers see them only as a -1 or null result.
 */
package com.me.smp.applicationcontrol.core.policysettings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.SyMUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CommonSettingImpl {
    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
    private String sourceClass = CommonSettingImpl.class.getName();
    /**
     * Returns the TEMPLATE_ID read back from the saved row, or -1 when any step throws. The
     * "templateID" value in the map must be a Long or null.
     */
    public Long addUpdateCommonSettingData(HashMap<String, Object> commonSettingsMap, Long customerID) {
        String sourceMethod = "addUpdateCommonSettingData";
        Long templateID = -1L;
        try {
            Long requestedTemplateID = (Long) commonSettingsMap.get("templateID");
            // A null or -1 ID skips the lookup and starts from an empty data object, so a new row
            // is inserted. An ID with no row for this customer also comes back empty and ends in
            // an insert.
            DataObject dataObject = (requestedTemplateID != null && requestedTemplateID != -1)
                    ? getCommonSettingsDO(requestedTemplateID, customerID)
                    : SyMUtil.getPersistence().constructDataObject();
            Row messageSettingRow;
            // If there is no policySettings for the provided details in db, a new policySettings will be added to the db
            Integer isAppRequestable = -1;
            if(commonSettingsMap.containsKey("isAppRequestable")) {
                isAppRequestable = Integer.valueOf(commonSettingsMap.get("isAppRequestable").toString());
            }
            if (dataObject.isEmpty()) {
                messageSettingRow = new Row("CommonPolicySettings");
                messageSettingRow.set("TEMPLATE_ID", commonSettingsMap.get("templateID"));
                if(isAppRequestable != -1){
                    messageSettingRow.set("IS_APP_REQUESTABLE", isAppRequestable);
                }
                dataObject.addRow(messageSettingRow);
            } else {
                // Only the first loaded row is changed.
                messageSettingRow = dataObject.getFirstRow("CommonPolicySettings");
                messageSettingRow.set("TEMPLATE_ID", commonSettingsMap.get("templateID"));
                if(isAppRequestable != -1){
                    messageSettingRow.set("IS_APP_REQUESTABLE", isAppRequestable);
                }
                dataObject.updateRow(messageSettingRow);
            }
            SyMUtil.getPersistence().update(dataObject);
            templateID = (Long) dataObject.getRow("CommonPolicySettings").get("TEMPLATE_ID");
        } catch (Exception e) {
            appCtrlLogger.log(Level.SEVERE, sourceMethod + ":: Exception while adding or Updating PolicySettings Template : ", e);
        }
        return templateID;
    }

    /**
     * Joins the template table to CommonPolicySettings on TEMPLATE_ID and filters by customer.
     * Unless templateID is null or -1, it also filters by template. It selects only
     * CommonPolicySettings columns and returns null if the query throws DataAccessException.
     */
    public DataObject getCommonSettingsDO(Long templateID, Long customerID) {
        String sourceMethod = "getCommonSettingsDO";
        DataObject commonSettingsDO = null;
        Criteria criteria = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AppCtrlPolicySettingsTemplate"));
            selectQuery.addJoin(new Join("AppCtrlPolicySettingsTemplate", "CommonPolicySettings", new
                    String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, 2));
            criteria = new Criteria(Column.getColumn("AppCtrlPolicySettingsTemplate", "CUSTOMER_ID"), customerID, 0);
            // With no template filter, rows for every template of the customer can come back.
            if (templateID != null && templateID != -1) {
                criteria = criteria.and(new Criteria(Column.getColumn("CommonPolicySettings", "TEMPLATE_ID"), templateID, 0));
            }
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(new Column("CommonPolicySettings", "*"));
            commonSettingsDO = SyMUtil.getPersistence().get(selectQuery);
        } catch (DataAccessException ex) {
            appCtrlLogger.log(Level.SEVERE, () -> sourceClass + ":" + sourceMethod + "Exception while getting Message Setting Details");
        }
        return commonSettingsDO;
    }
}
