package com.deltopia.io;

import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Helpers for the schemes and URIs of Commons VFS.
 */
public final class VfsUtil {

    /** The schemes of the cloud services (signed in through OAuth, not a user and password). */
    public static final List<String> CLOUD_SCHEMES = List.of(VfsService.DROPBOX.scheme(), VfsService.GOOGLE.scheme());

    /** The schemes of the archive providers of Commons VFS. */
    private static final Set<String> ARCHIVE_SCHEMES = Set.of("zip", "jar", "war", "ear", "sar", "par", "ejb3", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
            "tar", "tgz", "tbz2", "gz", "bz2"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

    private VfsUtil() {
    }

    /**
     * @param scheme with or without "://"
     * @return true for the scheme of a cloud service
     */
    public static boolean isCloudScheme(String scheme) {
        return CLOUD_SCHEMES.contains(bareScheme(scheme));
    }

    /**
     * @return true if the URI starts with a scheme other than "file" (a scheme has at least two
     *         characters, so "C:/" is a drive)
     */
    public static boolean hasVfsScheme(String uri) {
        final String scheme = schemeOf(uri);
        return scheme != null && !"file".equals(scheme); //$NON-NLS-1$
    }

    /**
     * @return true if the URI starts with the scheme of a remote service ({@link VfsService})
     */
    public static boolean hasRemoteScheme(String uri) {
        final String scheme = schemeOf(uri);
        if (scheme != null) {
            for (VfsService service : VfsService.values()) {
                if (service.scheme().equals(scheme)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return true if the scheme is one of the archive file systems (zip, jar, tar, gz, ...)
     */
    public static boolean isArchiveExtension(String scheme) {
        return ARCHIVE_SCHEMES.contains(bareScheme(scheme));
    }

    /**
     * @param scheme   with or without "://"
     * @param explicit for FTPS: explicit mode (port 21) or implicit (port 990)
     * @return the default port of the scheme, -1 if it has none
     */
    public static int getDefaultPort(String scheme, boolean explicit) {
        switch (bareScheme(scheme)) {
            case "ftp": //$NON-NLS-1$
                return 21;
            case "ftps": //$NON-NLS-1$
                return explicit ? 21 : 990;
            case "sftp": //$NON-NLS-1$
                return 22;
            case "http": //$NON-NLS-1$
            case "webdav": //$NON-NLS-1$
                return 80;
            case "https": //$NON-NLS-1$
            case "webdavs": //$NON-NLS-1$
                return 443;
            default:
                return -1;
        }
    }

    /**
     * Takes the root off a URI whose scheme (and its ':') were already taken off, like VFS's
     * host file name parser: from "//user@host:port/path" the authority is removed, name keeps
     * "/path" and "//user@host:port/" is returned. A name that does not start with "//" (a
     * nested URI such as "sftp://..." of "zip:sftp://...", or a bare path) stays as it is.
     *
     * @return the root "//authority/", or null if the name has no authority
     */
    public static String getRootName(StringBuilder name) {
        if (name.length() < 2 || name.charAt(0) != '/' || name.charAt(1) != '/') {
            return null;
        }
        int end = 2;
        while (end < name.length()) {
            final char ch = name.charAt(end);
            if (ch == '/' || ch == '?' || ch == '#') {
                break;
            }
            end++;
        }
        final String root = name.substring(0, end) + '/';
        name.delete(0, end);
        return root;
    }

    /** The scheme without "://" or ":", lower case; "" for null. */
    private static String bareScheme(String scheme) {
        if (scheme == null) {
            return ""; //$NON-NLS-1$
        }
        String s = scheme.trim();
        final int colon = s.indexOf(':');
        if (colon >= 0) {
            s = s.substring(0, colon);
        }
        return s.toLowerCase(Locale.ROOT);
    }

    /** The lower case scheme of the URI (RFC 3986 syntax, two characters or more), or null. */
    private static String schemeOf(String uri) {
        if (uri == null) {
            return null;
        }
        for (int pos = 0; pos < uri.length(); pos++) {
            final char ch = uri.charAt(pos);
            if (ch == ':') {
                return pos > 1 ? uri.substring(0, pos).toLowerCase(Locale.ROOT) : null;
            }
            final boolean letter = (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z');
            if (!letter && (pos == 0 || !((ch >= '0' && ch <= '9') || ch == '+' || ch == '-' || ch == '.'))) {
                return null;
            }
        }
        return null;
    }
}
