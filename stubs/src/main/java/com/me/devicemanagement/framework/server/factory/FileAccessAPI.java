/* Stand-in for the host's file API (reached through ApiFactoryProvider.getFileAccessAPI()): real files; a relative path is taken from server.home (the host server is not available). */
package com.me.devicemanagement.framework.server.factory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileAccessAPI {
    FileAccessAPI() {
    }

    public void writeFile(String fileName, byte[] data) throws IOException {
        File file = resolve(fileName);
        File parent = file.getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.write(file.toPath(), data);
    }

    public boolean isFileExists(String fileName) {
        return fileName != null && resolve(fileName).exists();
    }

    private static File resolve(String fileName) {
        File file = new File(fileName);
        if (file.isAbsolute()) {
            return file;
        }
        return new File(ApiFactoryProvider.getUtilAccessAPI().getServerHome(), fileName);
    }
}
