package com.deltopia.io;

/**
 * Whether a resource is a file or a folder.
 */
public enum FileType {
    FILE,
    FOLDER,
    UNKNOWN;

    public boolean isFile() {
        return this == FILE;
    }

    public boolean isFolder() {
        return this == FOLDER;
    }
}
