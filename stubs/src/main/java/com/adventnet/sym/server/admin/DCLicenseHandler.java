/* Stand-in for the host's licence handler (the host server is not available). Licence state stays closed;
 * it only answers which schedules of the scheduler stand-in (host table Schedule) run a task. */
package com.adventnet.sym.server.admin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.SyMUtil;

public class DCLicenseHandler {

    private static final Logger LOGGER = Logger.getLogger(DCLicenseHandler.class.getName());

    /** The names of the schedules that run the task. */
    public static List getSchedulerList(String taskName) {
        List<String> schedules = new ArrayList<>();
        try {
            Iterator rows = SyMUtil.getPersistence().get("Schedule",
                    new Criteria(Column.getColumn("Schedule", "TASK_NAME"), taskName, QueryConstants.EQUAL)).getRows("Schedule");
            while (rows.hasNext()) {
                schedules.add((String) ((Row) rows.next()).get("SCHEDULE_NAME"));
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot read the schedules of task " + taskName, e);
        }
        return schedules;
    }
}
