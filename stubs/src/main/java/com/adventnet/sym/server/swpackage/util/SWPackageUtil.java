/* Stand-in for the host's software-package utility (the host server is not available): the name of a
 * platform id (1 Windows, 2 Mac, 3 Linux). */
package com.adventnet.sym.server.swpackage.util;

public class SWPackageUtil {

    private static final SWPackageUtil INSTANCE = new SWPackageUtil();

    public static SWPackageUtil getInstance() {
        return INSTANCE;
    }

    public String getPlatformInStr(Integer platformId) {
        if (platformId == null) {
            return null;
        }
        switch (platformId) {
            case 1:
                return "Windows";
            case 2:
                return "Mac";
            case 3:
                return "Linux";
            default:
                return String.valueOf(platformId);
        }
    }
}
