/*
 * Wraps a commons-vfs FileObject as a folder resource; createChildResource turns each child IFile
 * into a VfsFolderResource or a VfsFileResource that has this folder as parent and inherits its
 * follow-links setting.
 */
package com.garmedor.vfs.internal;

import com.garmedor.resources.FolderResource;
import com.garmedor.resources.IResource;
import com.garmedor.resources.IResourceFactory;
import com.deltopia.io.ContentType;
import com.deltopia.io.IFile;

import org.apache.commons.vfs2.FileObject;

public class VfsFolderResource extends FolderResource {
    
    public VfsFolderResource(final FileObject fileObject, final boolean followLinks, final boolean excluded){
        this(new VfsFile(fileObject, null),null, followLinks, excluded);
    }
    
    private VfsFolderResource(final IFile file, final VfsFolderResource parent, final boolean followLinks, final boolean excluded){
        super(file, parent, followLinks, excluded);
    }

    protected IResource createChildResource(final IFile file, final boolean folder, final boolean excluded) {
        final IResource resource;
        if (folder) {
            resource = new VfsFolderResource(file, this, followLinks(), excluded);
        } else {
            // Child files always start with ContentType.UNKNOWN, whereas the public
            // VfsFileResource constructor takes a content type from its caller.
            resource = new VfsFileResource(file, this, ContentType.UNKNOWN, followLinks());
        }
        return resource;
    }

    public IResourceFactory factory() {
        return VfsResourceFactory.getInstance();
    }
}
