/*
 * Wraps a commons-vfs FileObject as a file resource that is never writable for web URIs and whose
 * factory is the shared VfsResourceFactory instance.
 */
package com.garmedor.vfs.internal;

import com.garmedor.resources.FileResource;
import com.garmedor.resources.IResourceFactory;
import com.deltopia.io.ContentType;
import com.deltopia.io.IFile;

import java.io.IOException;

import org.apache.commons.vfs2.FileObject;

public class VfsFileResource extends FileResource {
    
    public VfsFileResource(final FileObject fileObject, final ContentType cType, final boolean followLinks){
        this(new VfsFile(fileObject, null), null, cType, followLinks);
    }
    
    VfsFileResource(final IFile file, final VfsFolderResource parent, final ContentType cType, final boolean followLinks){
        super(file, parent, cType, followLinks);
    }
    
    @Override
    public boolean canEverWrite() throws IOException {
        // Lower-casing first lets HTTP: and HTTPS: URIs match too, so a web file is reported as
        // never writable even when the superclass would allow it.
        final String uri = getUri().toLowerCase();
        // is webtype. These should always be readonly.
        if (super.canEverWrite() 
                && !(uri.startsWith("http") || uri.startsWith("https"))) 
            return true;
        return false;
    }

    public IResourceFactory factory() {
        return VfsResourceFactory.getInstance();
    }
}
