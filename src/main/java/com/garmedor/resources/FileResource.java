package com.garmedor.resources;

import com.deltopia.io.ContentType;
import com.deltopia.io.IFile;
import com.deltopia.util.Checker;

import java.io.IOException;
import java.io.InputStream;

/**
 * A file chosen for a compare.
 */
public abstract class FileResource implements IResource {

    private final IFile file;
    private final FolderResource parent;
    private final ContentType contentType;
    private final boolean followLinks;

    /**
     * @param parent      the folder the file was listed in, or null
     * @param cType       the kind of content, null if not known
     * @param followLinks whether symbolic links are followed
     */
    protected FileResource(final IFile file, final FolderResource parent, final ContentType cType,
            final boolean followLinks) {
        this.file = Checker.notNull(file, "file"); //$NON-NLS-1$
        this.parent = parent;
        this.contentType = cType != null ? cType : ContentType.UNKNOWN;
        this.followLinks = followLinks;
    }

    @Override
    public FolderResource parent() {
        return parent;
    }

    @Override
    public String getUri() {
        return file.getUri();
    }

    /** The kind of content, {@link ContentType#UNKNOWN} if not known. */
    public ContentType contentType() {
        return contentType;
    }

    public boolean followLinks() {
        return followLinks;
    }

    /**
     * Whether the file can be written at all: subclasses refuse read-only kinds of locations.
     */
    public boolean canEverWrite() throws IOException {
        return file.isWritable();
    }

    /**
     * Opens a new stream over the file's content; the caller closes it.
     */
    public InputStream createContentStream() throws IOException {
        return file.createInputStream(true);
    }

    @Override
    public abstract IResourceFactory factory();

    @Override
    public String toString() {
        return getUri();
    }
}
