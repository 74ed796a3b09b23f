package com.deltopia.io;

/**
 * Keys of the properties that come with a URI (credentials, connection options, text options).
 */
public enum UriInfoKey {
    /**
     * Maps keyed by this enum, such as an EnumMap, iterate in the order the constants are
     * declared.
     */
    USERNAME,
    PASSWORD,
    SSH_KEY,
    SSH_PASSPHRASE,
    AUTH_TOKEN,
    EMAIL,
    ACCOUNT_ID,
    ENCODING,
    BOM,
    LOCALE,
    LINE_ENDING,
    /** FTPS: explicit (true) or implicit (false) mode. */
    EXPLICIT_MODE,
    /** FTP: passive mode. */
    PASSIVE_MODE,
    /** FTP/SFTP: paths are relative to the user's directory. */
    USER_DIR_IS_ROOT
}
