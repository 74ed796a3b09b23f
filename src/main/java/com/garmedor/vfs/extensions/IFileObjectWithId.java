package com.garmedor.vfs.extensions;

/**
 * An extension interface to the vfs {@code FileObject} that provides a user-friendly
 * display name for a resource. This might be particularly useful if the backend service
 * provides id-like paths and a friendly display string.
 */
public interface IFileObjectWithId {
    /**
     * Display text only; the object's path keeps the id-like form.
     */
    public String getDisplayName();
}
