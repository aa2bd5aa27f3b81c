/* Stand-in for the host's single-configuration helper: input checks, deploy action and the
 * configuration ids the host knows, the rows of the host table Configuration (the host server is not available). */
package com.me.dc.configuration.core;

import com.me.smp.common.util.SMPJdbcUtil;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SingleConfigUtil {

    public static final String DEPLOY_NOW = "deploy";
    public static final String DEPLOY_LATER = "save";

    private static final Logger LOGGER = Logger.getLogger(SingleConfigUtil.class.getName());
    private static final SingleConfigUtil INSTANCE = new SingleConfigUtil();

    public static SingleConfigUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Checks the request map of a single configuration: label, configType ("Computer" or "User"),
     * platform, targetType, targetData with a non-empty cgList, and configDetails whose first entry
     * names the configuration of configType (when configType is a known id).
     */
    public boolean checkValidApiProps(Map configText, int configType) {
        if (configText == null) {
            return false;
        }
        Object label = configText.get("label");
        if (label == null || label.toString().trim().isEmpty()) {
            return false;
        }
        Object type = configText.get("configType");
        if (!(type instanceof String) || !("Computer".equalsIgnoreCase((String) type) || "User".equalsIgnoreCase((String) type))) {
            return false;
        }
        if (configText.get("platform") == null || configText.get("targetType") == null) {
            return false;
        }
        Object targetData = configText.get("targetData");
        if (!(targetData instanceof Map)) {
            return false;
        }
        Object cgList = ((Map) targetData).get("cgList");
        if (!(cgList instanceof Collection) || ((Collection) cgList).isEmpty()) {
            return false;
        }
        Object details = configText.get("configDetails");
        if (!(details instanceof List) || ((List) details).isEmpty() || !(((List) details).get(0) instanceof Map)) {
            return false;
        }
        Object configName = ((Map) ((List) details).get(0)).get("configName");
        if (configName == null || configName.toString().trim().isEmpty()) {
            return false;
        }
        String expected = getConfigName(configType);
        return expected == null || expected.equals(configName.toString());
    }

    /** "deploy" when the collection goes to the agents now, "save" when it waits for the schedule. */
    public Object getDeployAction(Boolean deployFromCG) {
        return Boolean.TRUE.equals(deployFromCG) ? DEPLOY_NOW : DEPLOY_LATER;
    }

    /** The configuration id the host knows for a configuration name, or null. */
    public Integer getConfigId(String configName) {
        return SMPJdbcUtil.toInt(lookup("SELECT CONFIG_ID FROM Configuration WHERE CONFIG_NAME = ?", configName));
    }

    /** The configuration name the host knows for a configuration id, or null. */
    public String getConfigName(Integer configId) {
        Object name = lookup("SELECT CONFIG_NAME FROM Configuration WHERE CONFIG_ID = ?", configId);
        return name == null ? null : name.toString();
    }

    private static Object lookup(String sql, Object value) {
        try {
            return SMPJdbcUtil.queryValue(sql, value);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read the host table Configuration", e);
            return null;
        }
    }
}
