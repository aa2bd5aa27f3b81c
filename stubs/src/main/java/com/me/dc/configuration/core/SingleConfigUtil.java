/* Stand-in for the host's single-configuration helper: input checks, deploy action and the
 * configuration ids the host knows (the host server is not available). */
package com.me.dc.configuration.core;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SingleConfigUtil {

    public static final String DEPLOY_NOW = "deploy";
    public static final String DEPLOY_LATER = "save";

    private static final SingleConfigUtil INSTANCE = new SingleConfigUtil();
    /** The host's configuration ids and names of the configurations this module deploys. */
    private static final Map<Integer, String> CONFIG_NAMES = new LinkedHashMap<>();

    static {
        CONFIG_NAMES.put(2000, "APP_CONTROL");
        CONFIG_NAMES.put(2001, "APP_CONTROL_DISCOVERY_REMEDIATION");
    }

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
        String expected = CONFIG_NAMES.get(configType);
        return expected == null || expected.equals(configName.toString());
    }

    /** "deploy" when the collection goes to the agents now, "save" when it waits for the schedule. */
    public Object getDeployAction(Boolean deployFromCG) {
        return Boolean.TRUE.equals(deployFromCG) ? DEPLOY_NOW : DEPLOY_LATER;
    }

    /** The configuration id the host knows for a configuration name, or null. */
    public Integer getConfigId(String configName) {
        for (Map.Entry<Integer, String> entry : CONFIG_NAMES.entrySet()) {
            if (entry.getValue().equals(configName)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** The configuration name the host knows for a configuration id, or null. */
    public String getConfigName(Integer configId) {
        return CONFIG_NAMES.get(configId);
    }
}
