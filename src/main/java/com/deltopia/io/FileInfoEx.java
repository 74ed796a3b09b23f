/*
 * Adds access time, creation time, owner id and group id to a FileInfo. The public constructor
 * boxes the int ids once, and the private one takes the boxed values, so both clone methods can
 * hand over the stored Integer objects as they are. Each clone replaces only the name or only the
 * attributes and copies everything else.
 */
package com.deltopia.io;

/**
 * {@link FileInfo} with access and creation time and the numeric owner and group.
 */
public class FileInfoEx extends FileInfo {

    private final long lastAccessTime;
    private final long creationTime;
    /**
     * Kept as Integer so that getUid and getGid can return them as Object without boxing again.
     */
    private final Integer uid;
    private final Integer gid;

    public FileInfoEx(String name, int attributes, long size, long lastModifiedTime, long lastAccessTime,
            long creationTime, int uid, int gid) {
        this(name, attributes, size, lastModifiedTime, lastAccessTime, creationTime, Integer.valueOf(uid),
                Integer.valueOf(gid));
    }

    private FileInfoEx(String name, int attributes, long size, long lastModifiedTime, long lastAccessTime,
            long creationTime, Integer uid, Integer gid) {
        super(name, attributes, size, lastModifiedTime);
        this.lastAccessTime = lastAccessTime;
        this.creationTime = creationTime;
        this.uid = uid;
        this.gid = gid;
    }

    public long lastAccessTime() {
        return lastAccessTime;
    }

    public long creationTime() {
        return creationTime;
    }

    /** @return the numeric user id of the owner */
    public Object getUid() {
        return uid;
    }

    /** @return the numeric group id */
    public Object getGid() {
        return gid;
    }

    /**
     * Both overrides pass all four extra fields, so the copy is again a FileInfoEx with the same
     * times and ids.
     */
    @Override
    public FileInfo cloneUsingNewName(String newName) {
        return new FileInfoEx(newName, attributes(), size(), lastModifiedTime(), lastAccessTime, creationTime, uid,
                gid);
    }

    @Override
    public FileInfo cloneUsingNewAttributes(int newAttributes) {
        return new FileInfoEx(name(), newAttributes, size(), lastModifiedTime(), lastAccessTime, creationTime, uid,
                gid);
    }
}
