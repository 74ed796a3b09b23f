package com.deltopia.io;

/**
 * The remote services reached through Commons VFS.
 */
public enum VfsService {
    /**
     * The first argument is the URI scheme, the second the name shown to people.
     */
    FTP("ftp", "FTP"), //$NON-NLS-1$ //$NON-NLS-2$
    SFTP("sftp", "SFTP"), //$NON-NLS-1$ //$NON-NLS-2$
    FTPS("ftps", "FTPS"), //$NON-NLS-1$ //$NON-NLS-2$
    HTTP("http", "HTTP"), //$NON-NLS-1$ //$NON-NLS-2$
    HTTPS("https", "HTTPS"), //$NON-NLS-1$ //$NON-NLS-2$
    WEBDAV("webdav", "WebDAV"), //$NON-NLS-1$ //$NON-NLS-2$
    WEBDAVS("webdavs", "WebDAVS"), //$NON-NLS-1$ //$NON-NLS-2$
    DROPBOX("dropbox", "Dropbox"), //$NON-NLS-1$ //$NON-NLS-2$
    GOOGLE("google", "Google Drive"); //$NON-NLS-1$ //$NON-NLS-2$

    private final String scheme;
    private final String displayName;

    VfsService(String scheme, String displayName) {
        this.scheme = scheme;
        this.displayName = displayName;
    }

    /** @return the URI scheme, e.g. "sftp" */
    public String scheme() {
        return scheme;
    }

    /** @return the scheme with "://", e.g. "sftp://" */
    public String fullScheme() {
        return scheme + "://"; //$NON-NLS-1$
    }

    /** @return the name shown to people */
    public String displayName() {
        return displayName;
    }
}
