/*
 * Saves and loads the BlockedMessageSettings row, which holds the enabled flag and the blocked
 * message text for one settings template of a customer. addUpdateMessageSettingData always goes
 * through getMessageSettingDO, which returns an empty data object when there is no usable template
 * ID. The same empty-check then decides between insert and update. Errors are logged and turned
 * into a -1 or null result.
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

public class MessageSettingsImpl {
    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
    private static String sourceClass = MessageSettingsImpl.class.getName();

    /**
     * Returns the TEMPLATE_ID read back from the saved row, or -1 if loading, building or saving
     * throws. The map must hold "templateID" as a Long or null. "isEnabled" and "blockMsgContent"
     * are written as given, so an absent key writes null.
     */
    public Long addUpdateMessageSettingData(HashMap<String, Object> msgSettingsProperties, Long customerID) {
        String sourceMethod = "addUpdateAppCtrlPolicySettingsData";
        Long templateID = -1L;
        try {
            // The map's template ID is passed straight through, and a null or -1 ID always yields
            // an empty object and so an insert.
            DataObject dataObject = getMessageSettingDO((Long) msgSettingsProperties.get("templateID"), customerID);
            Row messageSettingRow;
            // If there is no policySettings for the provided details in db, a new policySettings will be added to the db
            if (dataObject.isEmpty()) {
                messageSettingRow = new Row("BlockedMessageSettings");
                messageSettingRow.set("TEMPLATE_ID", msgSettingsProperties.get("templateID"));
                messageSettingRow.set("IS_ENABLED", msgSettingsProperties.get("isEnabled"));
                messageSettingRow.set("BLOCKED_MESSAGE_CONTENT", msgSettingsProperties.get("blockMsgContent"));
                dataObject.addRow(messageSettingRow);
            } else {
                // All three columns are overwritten on update, and only the first loaded row is
                // changed.
                messageSettingRow = dataObject.getFirstRow("BlockedMessageSettings");
                messageSettingRow.set("TEMPLATE_ID", msgSettingsProperties.get("templateID"));
                messageSettingRow.set("IS_ENABLED", msgSettingsProperties.get("isEnabled"));
                messageSettingRow.set("BLOCKED_MESSAGE_CONTENT", msgSettingsProperties.get("blockMsgContent"));
                dataObject.updateRow(messageSettingRow);
            }
            SyMUtil.getPersistence().update(dataObject);
            templateID = (Long) dataObject.getRow("BlockedMessageSettings").get("TEMPLATE_ID");
        } catch (Exception e) {
            appCtrlLogger.log(Level.SEVERE, sourceMethod + ":: Exception while adding or Updating PolicySettings Template : ", e);
        }
        return templateID;
    }

    /**
     * Starts from an empty data object, so a null or -1 template ID returns empty rather than
     * null. For a real ID, the query reaches BlockedMessageSettings from the policy details
     * through the policy-to-settings relation. It also joins the policy-to-customer relation, so
     * only a template linked to a policy of this customer matches.
     */
    public DataObject getMessageSettingDO(Long templateID, Long customerID) {
        String sourceMethod = "getMessageSettingDO";
        DataObject msgSettingDO = null;
        try {
            msgSettingDO = SyMUtil.getPersistence().constructDataObject();
            if (templateID != null && templateID != -1) {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ApplicationPolicyDetails"));
                selectQuery.addJoin(new Join("ApplicationPolicyDetails", "AppCtrlPolicyToSettingsRel", new String[]{"APP_POLICY_ID"}, new String[]{"APP_POLICY_ID"}, 2));
                selectQuery.addJoin(new Join("AppCtrlPolicyToSettingsRel", "BlockedMessageSettings", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, 2));
                selectQuery.addJoin(new Join("ApplicationPolicyDetails", "PolicyToCustomerRel", new String[]{"APP_POLICY_ID"}, new String[]{"POLICY_ID"}, 2));
                Criteria criteria = new Criteria(Column.getColumn("BlockedMessageSettings", "TEMPLATE_ID"), templateID, 0);
                criteria = criteria.and(new Criteria(Column.getColumn("PolicyToCustomerRel", "CUSTOMER_ID"), customerID, 0));
                selectQuery.setCriteria(criteria);
                selectQuery.addSelectColumn(new Column("BlockedMessageSettings", "*"));
                msgSettingDO = SyMUtil.getPersistence().get(selectQuery);

            }
        } catch (DataAccessException ex) {
            // If the query throws, the empty object built above is still returned, so the caller
            // sees no existing row and inserts one.
            appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + "Exception while getting Message Setting Details");
        }
        return msgSettingDO;
    }
}
