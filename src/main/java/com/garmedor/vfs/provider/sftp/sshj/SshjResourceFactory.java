package com.garmedor.vfs.provider.sftp.sshj;

import com.garmedor.UriInfo;
import com.garmedor.resources.IResource;
import com.deltopia.io.FileType;

import java.io.IOException;

/**
 * Resource factory that wires URIs to the SSHJ-backed VFS.
 */
public final class SshjResourceFactory {
    private SshjResourceFactory() {
    }

    /**
     * Resolve the file that represents the current URI.
     */
    public static SshjFile resolveFile(UriInfo uriInfo) throws IOException {
        // Same result as resolveRoot: a URI always resolves to its root path.
        return resolveRoot(uriInfo);
    }

    /**
     * Resolve the root file for the current URI.
     */
    public static SshjFile resolveRoot(UriInfo uriInfo) throws IOException {
        // The remote path is resolved and file info loaded while the pooled SFTP client is held.
        return SshjConnectionManager.withPooledSftp(uriInfo, sftp -> {
            String rp = SshjRemotePaths.rootRemotePath(uriInfo, sftp);
            SshjFile f = new SshjFile(uriInfo, rp, null);
            f.updateFileInfo();
            return f;
        });
    }

    /**
     * Determine the resource type for the current URI.
     */
    public static FileType getResourceType(UriInfo uriInfo) throws IOException {
        // Each call resolves the root again, which costs a remote lookup.
        SshjFile root = resolveRoot(uriInfo);
        if(!root.exists()) {
            return FileType.UNKNOWN;
        } else {
            return root.isDirectory(false) ? FileType.FOLDER : FileType.FILE;
        }
    }

    /**
     * Resolve a resource for the URI.
     */
    public static IResource resolve(UriInfo uriInfo, boolean createNew, boolean followLinks) throws IOException {
        return createResource(uriInfo, createNew, followLinks);
    }

    /**
     * Create a resource for this URI.
     */
    public static IResource createResource(UriInfo uriInfo, boolean createNew, boolean followLinks) throws IOException {
        SshjFile root = resolveRoot(uriInfo);
        // Creation happens only when the entry is missing. The URI's file type decides between an
        // empty file and a folder.
        if(createNew && !root.exists()) {
            if(uriInfo.fileType().isFile()) {
                root.createNewFile();
            } else {
                root.mkdir();
            }
        }
        // Refreshed after a possible create so that the directory check sees the new entry.
        root.updateFileInfo();
        if(root.isDirectory(false)) {
            return new SshjFolderResource(root, followLinks, false);
        } else {
            return new SshjFileResource(root, uriInfo.contentType(), followLinks);
        }
    }
}
