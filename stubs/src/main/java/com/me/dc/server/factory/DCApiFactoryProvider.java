/* Stand-in for the host's API factory provider: scheduler switch, report dialect, in-memory caches,
 * and the configuration-id to ConfigAPIFactory lookup the host keeps in its configuration
 * (the host server is not available). */
package com.me.dc.server.factory;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DCApiFactoryProvider {

    private static final Logger LOGGER = Logger.getLogger(DCApiFactoryProvider.class.getName());

    /** Which class handles the collections of a configuration id (the host reads this from its configuration). */
    private static final Map<Integer, String> CONFIG_API_FACTORIES = new HashMap<>();

    static {
        CONFIG_API_FACTORIES.put(2000, "com.me.smp.applicationcontrol.api.v1.controller.AppCtrlConfigImplement");
        CONFIG_API_FACTORIES.put(2001, "com.me.smp.applicationcontrol.api.v1.controller.AppCtrlConfigImplement");
    }

    private static final SchedulerAPI SCHEDULER_API = new SchedulerAPI();
    private static final ReportAPI REPORT_API = new ReportAPI();
    private static final CacheAccessAPI CACHE_ACCESS_API = new CacheAccessAPI();

    private DCApiFactoryProvider() {
    }

    public static SchedulerAPI getSchedulerAPI() {
        return SCHEDULER_API;
    }

    public static ReportAPI getReportAPI() {
        return REPORT_API;
    }

    public static CacheAccessAPI getCacheAccessAPI() {
        return CACHE_ACCESS_API;
    }

    /**
     * The collection lifecycle handler of a configuration id, a new instance of the class the host
     * configuration names, or null when the id has none.
     */
    public static ConfigAPIFactory getConfigAPIFactory(Integer configId) {
        String className = CONFIG_API_FACTORIES.get(configId);
        if (className == null) {
            return null;
        }
        try {
            return (ConfigAPIFactory) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "No collection handler for configuration " + configId, ex);
            return null;
        }
    }

    /** Turns the host schedules of a task on or off. */
    public static class SchedulerAPI {

        public void setSchedulerState(Boolean enable, String taskName) {
            if (enable == null) {
                LOGGER.log(Level.WARNING, "No scheduler state given for {0}", taskName);
                return;
            }
            ApiFactoryProvider.getSchedulerAPI().setSchedulerState(enable, taskName);
        }
    }

    /** Facts about the database used for reports. */
    public static class ReportAPI {

        /** True only on a SQL Server database older than 2012 (major version 11). */
        public Boolean isOldMSSQL() {
            try (Connection connection = RelationalAPI.getInstance().getConnection()) {
                DatabaseMetaData metaData = connection.getMetaData();
                String product = metaData.getDatabaseProductName();
                return product != null && product.toLowerCase().contains("microsoft sql server") && metaData.getDatabaseMajorVersion() < 11;
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "Could not read the database product", ex);
                return Boolean.FALSE;
            }
        }
    }

    /** Named in-memory caches of the server process; the int is the cache type. */
    public static class CacheAccessAPI {

        private final Map<String, Object> caches = new ConcurrentHashMap<>();

        public Object getCache(String name, int type) {
            return caches.get(type + ":" + name);
        }

        public void putCache(String name, Object value, int type) {
            if (value == null) {
                caches.remove(type + ":" + name);
            } else {
                caches.put(type + ":" + name, value);
            }
        }
    }
}
