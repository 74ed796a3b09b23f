package com.garmedor.resources;

import com.garmedor.UriInfo;
import com.deltopia.io.FileType;
import com.deltopia.io.IFile;

import java.io.IOException;

/**
 * Resolves URIs of one kind of file system into files and resources.
 */
public interface IResourceFactory {

    /** The file the URI names. */
    IFile resolveFile(UriInfo uriInfo) throws IOException;

    /** The file at the root of the URI, with its file info read. */
    IFile resolveRoot(UriInfo uriInfo) throws IOException;

    /** Whether the URI names a file or a folder, {@link FileType#UNKNOWN} if it doesn't exist. */
    FileType getResourceType(UriInfo uriInfo) throws IOException;

    /** The resource the URI names; see {@link #createResource}. */
    IResource resolve(UriInfo uriInfo, boolean createNew, boolean followLinks) throws IOException;

    /**
     * The resource the URI names: a {@link FolderResource} for a folder, a {@link FileResource}
     * otherwise.
     *
     * @param createNew creates the file or folder ({@link UriInfo#fileType()}) if it doesn't exist
     */
    IResource createResource(UriInfo uriInfo, boolean createNew, boolean followLinks) throws IOException;
}
