package com.garmedor.resources;

import com.deltopia.io.IFile;
import com.deltopia.util.Checker;

import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A folder chosen for a compare; its children are listed as resources of the same kind.
 */
public abstract class FolderResource implements IResource {

    private final IFile file;
    private final FolderResource parent;
    private final boolean followLinks;
    private final boolean excluded;

    /**
     * @param parent      the folder this folder was listed in, or null
     * @param followLinks whether symbolic links are followed
     * @param excluded    whether the folder is excluded from the compare; its children are too
     */
    protected FolderResource(final IFile file, final FolderResource parent, final boolean followLinks,
            final boolean excluded) {
        this.file = Checker.notNull(file, "file"); //$NON-NLS-1$
        this.parent = parent;
        this.followLinks = followLinks;
        this.excluded = excluded;
    }

    @Override
    public FolderResource parent() {
        return parent;
    }

    @Override
    public String getUri() {
        return file.getUri();
    }

    public boolean followLinks() {
        return followLinks;
    }

    /**
     * Lists the children of this folder. A symbolic link to a folder is listed as a folder only if
     * links are followed.
     *
     * @param fieldMask which file info fields are needed, passed to {@link IFile#listFiles}
     * @param pm        progress and cancellation, may be null
     */
    public IResource[] listChildren(final int fieldMask, final IProgressMonitor pm) throws IOException {
        final IFile[] files = file.listFiles(fieldMask, pm);
        final IResource[] children = new IResource[files.length];
        for (int i = 0; i < files.length; i++) {
            children[i] = createChildResource(files[i], files[i].isDirectory(followLinks), excluded);
        }
        return children;
    }

    /**
     * Creates the resource for a child of this folder.
     *
     * @param folder   whether the child is a folder
     * @param excluded whether the child is excluded from the compare
     */
    protected abstract IResource createChildResource(IFile file, boolean folder, boolean excluded);

    @Override
    public abstract IResourceFactory factory();

    @Override
    public String toString() {
        return getUri();
    }
}
