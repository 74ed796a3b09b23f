package com.garmedor.vfs.provider.sftp.sshj;

import com.garmedor.UriInfo;

public enum SshjAuthMode {
    /** No / empty {@link UriInfo#sshKey()}: password-based authentication. */
    PASSWORD,
    /** Non-empty {@link UriInfo#sshKey()}: explicit private-key authentication. */
    EXPLICIT_KEY;

    /**
     * A null uriInfo or a null or empty key gives PASSWORD; a whitespace-only key counts as
     * explicit.
     */
    public static SshjAuthMode forUriInfo(UriInfo uriInfo) {
        final String key = uriInfo != null ? uriInfo.sshKey() : null;
        if (key != null && !key.isEmpty()) {
            return EXPLICIT_KEY;
        }
        return PASSWORD;
    }
}
