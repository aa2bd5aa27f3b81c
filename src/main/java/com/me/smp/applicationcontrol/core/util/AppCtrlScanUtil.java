/*
 * Records the latest application-control scan result for one resource in the
 * AppCtrlClientScanStatus table. It inserts a row the first time and updates that row on later
 * calls. The method loads the current row, then writes either a fixed agent-not-installed status
 * or the caller's status, remarks and, for some statuses, scan timestamps. It then adds or updates
 * the row through the same persistence handle. Any exception is logged as a warning and not
 * rethrown, so callers get no sign that the write failed.
 */
package com.me.smp.applicationcontrol.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.util.SyMUtil;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppCtrlScanUtil {
    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
    private static String sourceClass = AppCtrlScanUtil.class.getName();

    public void updateClientScanStatus(final Long resourceID, final int statusId, final String remarks, final String remarksArgs, final int scanDiff, final Long agentScanTime) {
        try {
            final Persistence persistence = SyMUtil.getPersistence();
            final Criteria criteria = new Criteria(Column.getColumn("AppCtrlClientScanStatus", "RESOURCE_ID"), resourceID, 0);
            // An empty result means no status has been stored for this resource yet, and the same
            // check decides at the end whether to insert or update.
            DataObject dataObject = persistence.get("AppCtrlClientScanStatus", criteria);
            appCtrlLogger.log(Level.FINE, "resourceID :::: " + resourceID);
            appCtrlLogger.log(Level.FINE, "dataObject :::: " + dataObject);
            Row scanStatusRow = null;
            if (dataObject.isEmpty()) {
                scanStatusRow = new Row("AppCtrlClientScanStatus");
            }
            else {
                scanStatusRow = dataObject.getRow("AppCtrlClientScanStatus");
            }
            final boolean agentInstalled = SoMUtil.getInstance().isAgentInstalled(resourceID);
            // Without an agent, the caller's statusId, remarks and timestamps are all ignored:
            // status 229 with a fixed remark key is stored, and REMARKS_ARGS is cleared so
            // arguments from an earlier remark do not stay on the row.
            if (!agentInstalled) {
                scanStatusRow.set("RESOURCE_ID", resourceID);
                scanStatusRow.set("SCAN_STATUS_ID", 229);
                scanStatusRow.set("REMARKS", "dc.common.AGENT_NOT_INSTALLED");
                scanStatusRow.set("REMARKS_ARGS", null);
                appCtrlLogger.log(Level.INFO, "Scan error - Agent not installed | Resource_ID:" + resourceID);
            }
            else {
                scanStatusRow.set("RESOURCE_ID", resourceID);
                // One timestamp feeds every time column set in this call, so for status 228
                // LAST_SCAN_TIME, LAST_SUCCESSFUL_SCAN and LAST_SCAN_DIFF_TIME get the same value.
                final long timestamp = new Date().getTime();
                // Only statuses 226 and 228 touch LAST_SCAN_TIME; any other status leaves all
                // stored times as they were.
                if (statusId == 226 || statusId == 228) {
                    scanStatusRow.set("LAST_SCAN_TIME", timestamp);
                }
                if (statusId == 228) {
                    appCtrlLogger.log(Level.INFO, "Updated the app ctrl scan status with diff value : " + timestamp);
                    scanStatusRow.set("LAST_SUCCESSFUL_SCAN", timestamp);
                    // A scanDiff of 0 writes nothing, so a SCAN_DIFF of 1 stored by an earlier
                    // call stays in place.
                    if (scanDiff == 1) {
                        scanStatusRow.set("SCAN_DIFF", new Integer(scanDiff));
                        scanStatusRow.set("LAST_SCAN_DIFF_TIME", new Long(timestamp));
                    }
                    // A null agent time keeps the previously stored LAST_SCAN_TIME_AGENT and is
                    // only logged.
                    if (agentScanTime != null) {
                        scanStatusRow.set("LAST_SCAN_TIME_AGENT", agentScanTime);
                    }
                    else {
                        appCtrlLogger.log(Level.INFO, "Scan error - LAST_SCAN_TIME_AGENT is empty | Resource_ID:" + resourceID);
                    }
                }
                // Status and remarks are overwritten for every status, so null remarks or
                // arguments clear the stored ones.
                scanStatusRow.set("SCAN_STATUS_ID", statusId);
                scanStatusRow.set("REMARKS", remarks);
                scanStatusRow.set("REMARKS_ARGS", remarksArgs);
            }
            appCtrlLogger.log(Level.FINE, "scanStatusRow :::: " + scanStatusRow);
            // dataObject still refers to the fetched result here, so this repeats the earlier
            // choice: a new row needs a fresh data object and an add, while a fetched row is
            // written back with update.
            if (dataObject.isEmpty()) {
                dataObject = persistence.constructDataObject();
                dataObject.addRow(scanStatusRow);
                persistence.add(dataObject);
            }
            else {
                dataObject.updateRow(scanStatusRow);
                persistence.update(dataObject);
            }
        }
        catch (Exception ex) {
            appCtrlLogger.log(Level.WARNING, "Caught exception while updating APPCTRLCLIENTSCANSTATUS for the resource " + resourceID + " with status constant " + statusId, ex);
        }
    }
}
