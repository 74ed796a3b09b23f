/*
 * Builds slash-separated remote SFTP paths: joining a child name to a parent, finding where a
 * URI's root lies on the server, and stripping trailing slashes. Only the root lookup contacts the
 * server, and only for URIs rooted at the user's home directory.
 */
package com.garmedor.vfs.provider.sftp.sshj;

import com.garmedor.UriInfo;

import java.io.IOException;
import java.net.URI;

import net.schmizz.sshj.sftp.SFTPClient;

/**
 * Remote path helpers for SSHJ URIs.
 */
final class SshjRemotePaths {
    private SshjRemotePaths() {
    }

    /**
     * Join a remote parent path and child name.
     */
    static String childPath(String parentRemote, String childName) {
        // "/" plus "a" gives "/a"; "/home" plus "a" gives "/home/a".
        if(parentRemote.endsWith("/")) {
            return parentRemote + childName;
        } else {
            return parentRemote + "/" + childName;
        }
    }

    /**
     * Resolve the remote path for the root of this URI.
     */
    static String rootRemotePath(UriInfo uriInfo, SFTPClient sftp) throws IOException {
        URI parsedUri = URI.create(uriInfo.uri());
        String path = parsedUri.getPath();
        // getPath returns null for opaque URIs; treating that as empty resolves them to the root.
        if(path == null) {
            path = "";
        }

        if(uriInfo.isUserDirRoot()) {
			// The server resolves "." to the login directory, so with home "/home/u" and URI path
			// "/docs" the result is "/home/u/docs".
			String home = SftpInstrumentation.timeIO("canonicalize(.)", uriInfo.uri(), () -> sftp.canonicalize("."));
            if(path.isEmpty() || "/".equals(path)) {
                return home;
            }
            String rel = path.startsWith("/") ? path.substring(1) : path;
            rel = rel.replace('\\', '/');
            if(rel.isEmpty()) {
                return home;
            }
            return home + "/" + rel;
        }

        if(path.isEmpty() || "/".equals(path)) {
            return "/";
        } else {
            return path.replace('\\', '/');
        }
    }

    /**
     * Remove trailing separators and normalize to forward slashes.
     */
    static String normalizeRemote(String remotePath) {
        if(remotePath == null || remotePath.isEmpty()) {
            return "/";
        }
        String p = remotePath.replace('\\', '/');
        // Requiring length above one keeps a lone "/" intact, so "/a//" becomes "/a" while "/"
        // stays "/".
        while(p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }
}
