package com.garmedor;

/**
 * Keys of the product's preferences; {@link #toString()} is the name in the preference store.
 */
public enum PrefKey {
    /** Remote resources: FTPS connects in explicit mode. */
    R_EXPLICIT_MODE("remote.explicitMode"), //$NON-NLS-1$
    /** Remote resources: FTP connects in passive mode. */
    R_PASSIVE_MODE("remote.passiveMode"), //$NON-NLS-1$
    /** Remote resources: FTP and SFTP paths are relative to the user's directory. */
    R_USER_DIR_IS_ROOT("remote.userDirIsRoot"); //$NON-NLS-1$

    private final String name;

    PrefKey(final String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
