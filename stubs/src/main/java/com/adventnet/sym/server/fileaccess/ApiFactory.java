/* Stand-in for the host's file-access factory (the host server is not available): hands out the local-disk
 * FileAccessAPI. */
package com.adventnet.sym.server.fileaccess;

public class ApiFactory {

    private static final FileAccessAPI FILE_ACCESS_API = new FileAccessAPI();

    public static FileAccessAPI getFileAccessAPI() {
        return FILE_ACCESS_API;
    }
}
