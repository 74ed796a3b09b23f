package com.garmedor.resources;

/**
 * A file or folder chosen for a compare.
 */
public interface IResource {

    /** The folder this resource was listed in, null for a resource resolved from a URI. */
    FolderResource parent();

    /** The URI of the file behind this resource. */
    String getUri();

    /** The factory that resolves resources of this kind. */
    IResourceFactory factory();
}
