/*
 * Wraps an SSHJ-backed file as a FileResource that also serves remote stream content, refuses
 * writes when its URI starts with http, and hands out the shared VFS resource factory.
 */
package com.garmedor.vfs.provider.sftp.sshj;

import com.garmedor.resources.FileResource;
import com.garmedor.resources.IRemoteStreamContent;
import com.garmedor.resources.IResourceFactory;
import com.garmedor.vfs.internal.VfsResourceFactory;
import com.deltopia.io.ContentType;
import com.deltopia.io.IFile;

import java.io.IOException;

public class SshjFileResource extends FileResource implements IRemoteStreamContent {

  /**
   * Public entry point for a resource with no parent folder.
   */
  public SshjFileResource(final SshjFile file, final ContentType cType, final boolean followLinks) {
    this(file, null, cType, followLinks);
  }

  /**
   * Package-private constructor taking an explicit parent folder.
   */
  SshjFileResource(final IFile file, final SshjFolderResource parent,
      final ContentType cType, final boolean followLinks) {
    super(file, parent, cType, followLinks);
  }

  @Override
  public boolean canEverWrite() throws IOException {
    // Disallow writing http(s) representations.
    final String uri = this.getUri().toLowerCase();
    // The URI is lowercased first, so a URI starting with HTTPS also gives false, whatever the
    // superclass allows.
    return super.canEverWrite() && !(uri.startsWith("http") || uri.startsWith("https"));
  }

  public IResourceFactory factory() {
    return VfsResourceFactory.getInstance();
  }
}
