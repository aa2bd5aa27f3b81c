/* Stand-in for the host's SMP meta data utility: where the agent JSON files of application control live
 * (the host server is not available). Real paths under server.home, in the customer's client data folder of
 * DCMetaDataUtil; the folder getters create the folder.
 * Layout (W = <server.home>, C = W/client-data/<customerId>/appcontrol):
 *   app groups          C/appgroups/<appGroupId>.json
 *   policy settings     C/policysettings/<templateId>.json
 *   policies            C/policies/<policyId>.json (and C/policies/appctrl-policy-meta-data.json)
 *   discovery policies  C/discovery/<policyId>.json
 *   global settings     C/globalsettings/ (acp-global-settings.json)
 * A "meta path" is the agents' path of a file: its path below W with '/' separators, e.g.
 * /client-data/1/appcontrol/policies/7.json. */
package com.me.smp.common.collections;

import com.adventnet.sym.server.deploy.DCMetaDataUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SMPMetaDataUtil {

    private static final Logger LOGGER = Logger.getLogger(SMPMetaDataUtil.class.getName());

    private static final SMPMetaDataUtil INSTANCE = new SMPMetaDataUtil();

    public static SMPMetaDataUtil getInstance() {
        return INSTANCE;
    }

    /** <server.home>: the root the agents download from. */
    private static File webRoot() {
        return new File(System.getProperty("server.home", "server")).getAbsoluteFile();
    }

    /** <customer's client data folder>/appcontrol/<name>, created when missing. */
    private static String folder(Long customerId, String name) {
        File dir = new File(new File(DCMetaDataUtil.getInstance().getClientDataDir(customerId), "appcontrol"), name);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            LOGGER.log(Level.WARNING, "Could not create the folder {0}", dir);
        }
        return dir.getPath();
    }

    public static String getFolderPathForAppGroups(Long customerId) {
        return folder(customerId, "appgroups");
    }

    public static String getJsonPathForAppGroups(Long customerId, Long appGroupId) {
        return getFolderPathForAppGroups(customerId) + File.separator + appGroupId + ".json";
    }

    public static String getFolderPathForPolicySettings(Long customerId) {
        return folder(customerId, "policysettings");
    }

    public static String getJsonPathForPolicySettings(Long customerId, Long templateId) {
        return getFolderPathForPolicySettings(customerId) + File.separator + templateId + ".json";
    }

    public static String checkAndCreateAppCtrlPolicyDir(Long customerId) {
        return folder(customerId, "policies");
    }

    public static String getJsonPathForAppCtrlPolicy(Long customerId, Long policyId) {
        return checkAndCreateAppCtrlPolicyDir(customerId) + File.separator + policyId + ".json";
    }

    public static String getJsonMetaPathForAppCtrlPolicy(Long customerId, Long policyId) {
        return toMetaPath(getJsonPathForAppCtrlPolicy(customerId, policyId));
    }

    public static String getJsonPathForAppCtrlDiscoveryAndRemediation(Long customerId, Long policyId) {
        return folder(customerId, "discovery") + File.separator + policyId + ".json";
    }

    /** The meta path of a discovery policy file given by its full path. */
    public static String getJsonMetaPathForDiscoveryAndRemediation(String policyFilePath) {
        return toMetaPath(policyFilePath);
    }

    public static String checkAndCreateAppCtrlGlobalSettingsDir(Long customerId) {
        return folder(customerId, "globalsettings");
    }

    /** File name of the domain meta data XML of a meta data key, e.g. ACMComputerMetaData gives acm-computer-meta-data.xml. */
    public String getMetaDataFileNameForKey(String key) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            boolean wordStart = Character.isUpperCase(c) && i > 0
                    && (Character.isLowerCase(key.charAt(i - 1)) || (i + 1 < key.length() && Character.isLowerCase(key.charAt(i + 1))));
            if (wordStart) {
                sb.append('-');
            }
            sb.append(Character.toLowerCase(c));
        }
        return sb.append(".xml").toString();
    }

    /** The path below <server.home> with '/' separators; a path outside it is returned unchanged. */
    private static String toMetaPath(String path) {
        if (path == null) {
            return null;
        }
        String root = webRoot().getPath();
        String full = new File(path).getAbsolutePath();
        if (full.startsWith(root + File.separator)) {
            return full.substring(root.length()).replace(File.separatorChar, '/');
        }
        return path.replace(File.separatorChar, '/');
    }
}
