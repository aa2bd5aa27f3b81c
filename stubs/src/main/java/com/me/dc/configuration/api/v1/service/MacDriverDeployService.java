/* Stand-in for the host's Mac driver deployment service; only the OS version comparison is used (the host server is not available). */
package com.me.dc.configuration.api.v1.service;

public class MacDriverDeployService {

    private static final MacDriverDeployService INSTANCE = new MacDriverDeployService();

    public static MacDriverDeployService getInstance() {
        return INSTANCE;
    }

    /**
     * True when the dotted version osVersion is at least minVersion (e.g. "12.6" vs "11" is true,
     * "10.15.7" vs "11" is false). A missing or non-numeric version counts as lower.
     */
    public boolean compareVersions(String osVersion, String minVersion) {
        int[] have = parse(osVersion);
        int[] need = parse(minVersion);
        if (have == null) {
            return false;
        }
        if (need == null) {
            return true;
        }
        int length = Math.max(have.length, need.length);
        for (int index = 0; index < length; index++) {
            int left = index < have.length ? have[index] : 0;
            int right = index < need.length ? need[index] : 0;
            if (left != right) {
                return left > right;
            }
        }
        return true;
    }

    private static int[] parse(String version) {
        if (version == null || version.trim().isEmpty()) {
            return null;
        }
        String[] parts = version.trim().split("\\.");
        int[] numbers = new int[parts.length];
        for (int index = 0; index < parts.length; index++) {
            String digits = parts[index].replaceAll("[^0-9].*$", "");
            if (digits.isEmpty()) {
                if (index == 0) {
                    return null;
                }
                numbers[index] = 0;
            } else {
                numbers[index] = Integer.parseInt(digits);
            }
        }
        return numbers;
    }
}
