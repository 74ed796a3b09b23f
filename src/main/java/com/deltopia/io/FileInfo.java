package com.deltopia.io;

/**
 * A snapshot of a file's metadata.
 * <p>
 * Attribute bits: 0x1 directory, 0x40 symbolic link, 0x10000..0x1000000 owner/group/world
 * read/write/execute (0x10000 owner read, 0x20000 owner write, 0x40000 owner execute, 0x80000
 * group read, ..., 0x1000000 world execute), 0x2000000 setuid, 0x4000000 setgid, 0x8000000 sticky.
 */
public class FileInfo {

    public static final int DIRECTORY = 0x1;
    public static final int SYMBOLIC_LINK = 0x40;
    /** Read bits of owner, group and world. */
    private static final int ANY_READ = 0x10000 | 0x80000 | 0x400000;
    /** Write bits of owner, group and world. */
    private static final int ANY_WRITE = 0x20000 | 0x100000 | 0x800000;

    private final String name;
    private final int attributes;
    private final long size;
    private final long lastModifiedTime;

    /**
     * @param lastModifiedTime ms since the epoch, negative if unknown
     */
    public FileInfo(String name, int attributes, long size, long lastModifiedTime) {
        this.name = name;
        this.attributes = attributes;
        this.size = size;
        this.lastModifiedTime = lastModifiedTime;
    }

    public String name() {
        return name;
    }

    public int attributes() {
        return attributes;
    }

    public long size() {
        return size;
    }

    public long lastModifiedTime() {
        return lastModifiedTime;
    }

    /** @return true if the attribute bit (or any of the bits) is set */
    public boolean hasPermission(int bit) {
        // Any one set bit is enough, so a mask of several bits tests "any", not "all".
        return (attributes & bit) != 0;
    }

    /**
     * @return true if owner, group or world may read: who we are on the server is not known,
     *         the server has the last word.
     */
    public boolean isReadable() {
        // ANY_READ is 0x10000 | 0x80000 | 0x400000, so a file with only world read (0x400000)
        // still counts as readable.
        return hasPermission(ANY_READ);
    }

    /** @return true if owner, group or world may write (see {@link #isReadable()}) */
    public boolean isWritable() {
        return hasPermission(ANY_WRITE);
    }

    public boolean isDirectory() {
        return hasPermission(DIRECTORY);
    }

    public boolean isSymbolicLink() {
        return hasPermission(SYMBOLIC_LINK);
    }

    /** @return a copy with another name */
    public FileInfo cloneUsingNewName(String newName) {
        // The copy keeps attributes, size and time; the fields are final and there are no setters,
        // so changes go through such copies.
        return new FileInfo(newName, attributes, size, lastModifiedTime);
    }

    /** @return a copy with other attributes */
    public FileInfo cloneUsingNewAttributes(int newAttributes) {
        return new FileInfo(name, newAttributes, size, lastModifiedTime);
    }

    @Override
    public String toString() {
        // Attributes print in hex: a directory with owner read and write shows as 0x30001 (0x1 |
        // 0x10000 | 0x20000).
        return name + " [attributes=0x" + Integer.toHexString(attributes) + ", size=" + size //$NON-NLS-1$ //$NON-NLS-2$
                + ", lastModified=" + lastModifiedTime + ']'; //$NON-NLS-1$
    }
}
