/* Stand-in for the host's upload name check: a name is rejected when it could leave its folder or is not a valid file name (the host server is not available). */
package com.me.devicemanagement.framework.webclient.common;

public class FileUploadUtil {

    /** True for names with "..", path separators, characters not allowed in file names, or control characters. */
    public static boolean hasVulnerabilityInFileName(String fileName) {
        if (fileName == null) {
            return false;
        }
        if (fileName.contains("..")) {
            return true;
        }
        for (char c : fileName.toCharArray()) {
            if (c < 0x20 || c == 0x7f || "/\\:*?\"<>|".indexOf(c) >= 0) {
                return true;
            }
        }
        return false;
    }
}
