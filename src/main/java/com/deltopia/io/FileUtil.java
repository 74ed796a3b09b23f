package com.deltopia.io;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;

/**
 * Local file helpers.
 */
public final class FileUtil {

    private FileUtil() {
    }

    /**
     * @return true if the local file or folder exists; false for null, "", an invalid path or a
     *         path that cannot be checked
     */
    public static boolean absolutelyExists(String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        try {
            return Files.exists(Paths.get(path));
        } catch (InvalidPathException | SecurityException ex) {
            return false;
        }
    }
}
