/* Stand-in for the host's scheduler service (reached through ApiFactoryProvider.getSchedulerAPI()): schedules are rows of the host table Schedule; one-off tasks and due daily schedules run their SchedulerExecutionInterface class on a background executor (the host server is not available). */
package com.me.devicemanagement.framework.server.factory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SchedulerAPI {
    private static final Logger LOGGER = Logger.getLogger("SchedulerLogger");
    private static final String TABLE = "Schedule";

    /** Runs the tasks, one at a time, in the order they fall due. */
    private static final ScheduledExecutorService TASK_EXECUTOR = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "scheduler-tasks"));
    /** Checks the Schedule rows for due daily schedules. */
    private static final ScheduledExecutorService CHECKER = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "scheduler-daily-check"));
    private static final List<Submitted> SUBMITTED = new ArrayList<>();
    private static boolean checkerStarted;

    private static final class Submitted {
        final long dueTime;
        final ScheduledFuture<?> future;

        Submitted(long dueTime, ScheduledFuture<?> future) {
            this.dueTime = dueTime;
            this.future = future;
        }
    }

    SchedulerAPI() {
        startDailyChecker();
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    /** Runs the task class once, at the time given by taskInfo "schedulerTime" (epoch millis; now when absent or past). */
    public void executeAsynchronousWithDelay(String className, HashMap taskInfo, Properties taskProps) {
        long now = System.currentTimeMillis();
        long dueTime = now;
        Object schedulerTime = taskInfo == null ? null : taskInfo.get("schedulerTime");
        if (schedulerTime != null) {
            try {
                dueTime = Long.parseLong(schedulerTime.toString());
            } catch (NumberFormatException e) {
                LOGGER.log(Level.WARNING, "Invalid schedulerTime {0}, running now", schedulerTime);
            }
        }
        Object taskName = taskInfo == null ? null : taskInfo.get("taskName");
        Properties props = taskProps == null ? new Properties() : taskProps;
        LOGGER.log(Level.INFO, "Task {0} ({1}) scheduled in {2} ms", new Object[] {taskName, className, Math.max(0L, dueTime - now)});
        submit(className, props, dueTime);
    }

    public boolean isScheduleCreated(String scheduleName) {
        try {
            return !DataAccess.get(TABLE, nameCriteria(scheduleName)).isEmpty();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Cannot read schedule " + scheduleName, e);
            return false;
        }
    }

    /**
     * Stores the schedule row. Name from "schedulerName" (else "taskName"), class from "className", type from "schType".
     * A new schedule is disabled unless the map says "enabled" true; setSchedulerState turns it on or off.
     */
    public void createScheduler(HashMap schedulerProps) throws Exception {
        String name = string(schedulerProps.get("schedulerName"));
        if (name == null) {
            name = string(schedulerProps.get("taskName"));
        }
        if (name == null) {
            throw new IllegalArgumentException("No schedulerName in " + schedulerProps);
        }
        JSONObject props = new JSONObject();
        for (String key : new String[] {"date", "time", "dailyIntervalType", "skip_missed_schedule"}) {
            if (schedulerProps.get(key) != null) {
                props.put(key, schedulerProps.get(key).toString());
            }
        }
        Object enabled = schedulerProps.get("enabled");
        DataObject existing = DataAccess.get(TABLE, nameCriteria(name));
        Row row = existing.isEmpty() ? new Row(TABLE) : existing.getFirstRow(TABLE);
        row.set("SCHEDULE_NAME", name);
        row.set("TASK_NAME", string(schedulerProps.get("taskName")));
        row.set("CLASS_NAME", string(schedulerProps.get("className")));
        row.set("SCHEDULE_TYPE", string(schedulerProps.get("schType")));
        row.set("PROPS", props.toString());
        if (existing.isEmpty()) {
            row.set("ENABLED", enabled != null && Boolean.parseBoolean(enabled.toString()));
            DataObject dobj = new WritableDataObject();
            dobj.addRow(row);
            DataAccess.add(dobj);
        } else {
            if (enabled != null) {
                row.set("ENABLED", Boolean.parseBoolean(enabled.toString()));
            }
            existing.updateRow(row);
            DataAccess.update(existing);
        }
        LOGGER.log(Level.INFO, "Schedule {0} stored: {1}", new Object[] {name, props});
    }

    public void setSchedulerState(boolean enabled, String scheduleName) {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl(TABLE);
            updateQuery.setUpdateColumn("ENABLED", enabled);
            updateQuery.setCriteria(nameCriteria(scheduleName));
            DataAccess.update(updateQuery);
            LOGGER.log(Level.INFO, "Schedule {0} enabled={1}", new Object[] {scheduleName, enabled});
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Cannot change the state of schedule " + scheduleName, e);
        }
    }

    /**
     * For tests: waits until every submitted task that falls due before the timeout ends has finished
     * (tasks due later are not waited for). Returns whether they all finished in time.
     */
    public static boolean awaitTasks(long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            List<Submitted> waiting = new ArrayList<>();
            synchronized (SUBMITTED) {
                SUBMITTED.removeIf(s -> s.future.isDone());
                for (Submitted s : SUBMITTED) {
                    if (s.dueTime <= deadline) {
                        waiting.add(s);
                    }
                }
            }
            if (waiting.isEmpty()) {
                return true;
            }
            for (Submitted s : waiting) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    s.future.get(left, TimeUnit.MILLISECONDS);
                } catch (java.util.concurrent.TimeoutException e) {
                    return false;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                } catch (Exception e) {
                    // The task failed; it is logged by the task wrapper.
                }
            }
        }
    }

    private static void submit(String className, Properties props, long dueTime) {
        long delay = Math.max(0L, dueTime - System.currentTimeMillis());
        synchronized (SUBMITTED) {
            ScheduledFuture<?> future = TASK_EXECUTOR.schedule(() -> runTask(className, props), delay, TimeUnit.MILLISECONDS);
            SUBMITTED.add(new Submitted(dueTime, future));
        }
    }

    private static void runTask(String className, Properties props) {
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Class<?> taskClass = Class.forName(className, true, loader != null ? loader : SchedulerAPI.class.getClassLoader());
            SchedulerExecutionInterface task = (SchedulerExecutionInterface) taskClass.getDeclaredConstructor().newInstance();
            LOGGER.log(Level.INFO, "Running task {0}", className);
            task.executeTask(props);
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, "Task " + className + " failed", t);
        }
    }

    private static synchronized void startDailyChecker() {
        if (checkerStarted) {
            return;
        }
        checkerStarted = true;
        long interval = Long.getLong("scheduler.check.interval", 60000L);
        CHECKER.scheduleWithFixedDelay(SchedulerAPI::runDueDailySchedules, interval, interval, TimeUnit.MILLISECONDS);
    }

    /** Runs each enabled daily schedule whose latest time of day has passed since its last run (missed runs are not repeated). */
    private static void runDueDailySchedules() {
        try {
            DataObject dobj = DataAccess.get(TABLE, new Criteria(Column.getColumn(TABLE, "ENABLED"), Boolean.TRUE, 0));
            Iterator rows = dobj.getRows(TABLE);
            long now = System.currentTimeMillis();
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                if (!"Daily".equalsIgnoreCase(string(row.get("SCHEDULE_TYPE")))) {
                    continue;
                }
                Long latestDue = latestDailyDue(string(row.get("PROPS")), now);
                Object lastRun = row.get("LAST_RUN");
                if (latestDue == null || (lastRun != null && Long.parseLong(lastRun.toString()) >= latestDue)) {
                    continue;
                }
                UpdateQuery updateQuery = new UpdateQueryImpl(TABLE);
                updateQuery.setUpdateColumn("LAST_RUN", now);
                updateQuery.setCriteria(new Criteria(Column.getColumn(TABLE, "SCHEDULE_ID"), row.get("SCHEDULE_ID"), 0));
                DataAccess.update(updateQuery);
                Properties props = new Properties();
                props.setProperty("schedulerName", string(row.get("SCHEDULE_NAME")));
                if (row.get("TASK_NAME") != null) {
                    props.setProperty("taskName", row.get("TASK_NAME").toString());
                }
                LOGGER.log(Level.INFO, "Daily schedule {0} is due", row.get("SCHEDULE_NAME"));
                submit(string(row.get("CLASS_NAME")), props, now);
            }
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, "Daily schedule check failed", t);
        }
    }

    /** The latest time-of-day occurrence at or before now, not before the first date and time; null if none yet. */
    private static Long latestDailyDue(String propsJson, long now) {
        try {
            JSONObject props = new JSONObject(propsJson == null ? "{}" : propsJson);
            LocalTime time = props.has("time") ? LocalTime.parse(props.getString("time")) : LocalTime.MIDNIGHT;
            ZoneId zone = ZoneId.systemDefault();
            LocalDateTime nowDate = LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(now), zone);
            LocalDateTime due = nowDate.toLocalDate().atTime(time);
            if (due.isAfter(nowDate)) {
                due = due.minusDays(1);
            }
            if (props.has("date")) {
                LocalDateTime first = LocalDate.parse(props.getString("date"), DateTimeFormatter.ofPattern("MM/dd/yyyy")).atTime(time);
                if (due.isBefore(first)) {
                    return null;
                }
            }
            return due.atZone(zone).toInstant().toEpochMilli();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Invalid schedule properties " + propsJson, e);
            return null;
        }
    }

    private static Criteria nameCriteria(String scheduleName) {
        return new Criteria(Column.getColumn(TABLE, "SCHEDULE_NAME"), scheduleName, 0);
    }

    private static String string(Object value) {
        return value == null ? null : value.toString();
    }
}
