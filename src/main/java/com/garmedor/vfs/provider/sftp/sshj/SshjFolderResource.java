/*
 * Represents a remote folder whose children are built on demand as SSHJ folder or file resources,
 * each linked to this folder as parent and inheriting its follow-links setting.
 */
package com.garmedor.vfs.provider.sftp.sshj;

import com.garmedor.resources.FolderResource;
import com.garmedor.resources.IResource;
import com.garmedor.resources.IResourceFactory;
import com.garmedor.vfs.internal.VfsResourceFactory;
import com.deltopia.io.ContentType;
import com.deltopia.io.IFile;

/**
 * SSHJ-backed folder resource.
 */
public class SshjFolderResource extends FolderResource {
    /**
     * Creates a top-level folder with no parent; only the private constructor links children to a
     * parent.
     */
    public SshjFolderResource(SshjFile file, boolean followLinks, boolean excluded) {
        this(file, null, followLinks, excluded);
    }

    private SshjFolderResource(IFile file, SshjFolderResource parent, boolean followLinks, boolean excluded) {
        super(file, parent, followLinks, excluded);
    }

    @Override
    protected IResource createChildResource(IFile file, boolean folder, boolean excluded) {
        if(folder) {
            return new SshjFolderResource(file, this, followLinks(), excluded);
        } else {
            // Files get no content type and, unlike subfolders, are not given the excluded flag.
            return new SshjFileResource(file, this, ContentType.UNKNOWN, followLinks());
        }
    }

    @Override
    public IResourceFactory factory() {
        return VfsResourceFactory.getInstance();
    }
}
