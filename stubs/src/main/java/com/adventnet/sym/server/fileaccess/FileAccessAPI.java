/* Stand-in for the host's file-access API (the host server is not available): real files on the local
 * disk. A relative path is taken under server.home (system property "server.home", default "server");
 * parent folders are created on write. */
package com.adventnet.sym.server.fileaccess;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

public class FileAccessAPI {

    private static final Logger LOGGER = Logger.getLogger(FileAccessAPI.class.getName());

    public boolean isFileExists(String path) {
        return path != null && resolve(path).exists();
    }

    public void deleteFile(String path) {
        if (path == null) {
            return;
        }
        File file = resolve(path);
        if (file.isFile() && !file.delete()) {
            LOGGER.log(Level.WARNING, "Could not delete {0}", file);
        }
    }

    public void writeFile(String path, byte[] data) {
        File file = resolve(path);
        try {
            File parent = file.getParentFile();
            if (parent != null) {
                Files.createDirectories(parent.toPath());
            }
            Files.write(file.toPath(), data == null ? new byte[0] : data);
            LOGGER.log(Level.FINE, "Wrote {0}", file);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not write " + file, e);
        }
    }

    public void deleteDirectory(String path) {
        if (path == null) {
            return;
        }
        File dir = resolve(path);
        if (!dir.exists()) {
            return;
        }
        try (Stream<java.nio.file.Path> walk = Files.walk(dir.toPath())) {
            walk.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not delete " + dir, e);
        }
    }

    static File resolve(String path) {
        File file = new File(path);
        if (file.isAbsolute()) {
            return file;
        }
        return new File(System.getProperty("server.home", "server"), path);
    }
}
