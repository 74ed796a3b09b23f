/*
 * Holds the user-visible strings for the host key dialog, the remote resource dialog, SFTP host
 * key checks, the resource factory and the web authorization composite as public static fields.
 * The static initializer at the end of the class hands the class to Eclipse NLS, which reads the
 * properties bundle named by BUNDLE_NAME and assigns each field the entry whose key equals the
 * field name, so a field renamed here must be renamed in the bundle too. Fields are filled once,
 * when the class is loaded.
 */
package com.garmedor.vfs.internal;

import org.eclipse.osgi.util.NLS;

/**
 * This class provides externalized messages.
 */
public class Msg extends NLS {

    /**
     * Because the bundle name is the fully qualified class name, NLS looks for Msg.properties and
     * its locale variants in the same package folder as this class on the class path.
     */
    private static final String BUNDLE_NAME = Msg.class.getName();

    // ------------------------------------------------------------------------
    // GENERIC
    // ------------------------------------------------------------------------

    public static String common_anonymous;

    // ------------------------------------------------------------------------
    // HostKeyDialog
    // ------------------------------------------------------------------------

    public static String HostKeyDialog_changedTitle;
    /**
     * As with every field here, the key in the bundle is the full field name including the
     * HostKeyDialog_ prefix.
     */
    public static String HostKeyDialog_changedMessage;
    public static String HostKeyDialog_unknownMessage;
    public static String HostKeyDialog_unknownTitle;
    public static String HostKeyDialog_replace;
    public static String HostKeyDialog_trust;
    public static String HostKeyDialog_server;
    public static String HostKeyDialog_fingerprint;
    public static String HostKeyDialog_keyType;

    // ------------------------------------------------------------------------
    // RemoteResourceDialog
    // ------------------------------------------------------------------------

    public static String RemoteResourceDialog_connectSucceeded;
    /**
     * Fields must stay public, static and non-final for NLS to assign them; a final or private
     * field would be left unset.
     */
    public static String RemoteResourceDialog_connecting;
    public static String RemoteResourceDialog_error;
    public static String RemoteResourceDialog_invalidUri;
    public static String RemoteResourceDialog_unknownHost;
    public static String RemoteResourceDialog_server;
    public static String RemoteResourceDialog_hostTooltip;
    public static String RemoteResourceDialog_port;
    /**
     * A field with no matching bundle entry is not left null: NLS fills it with a placeholder
     * naming the missing key, so a typo shows up as odd text rather than a NullPointerException.
     */
    public static String RemoteResourceDialog_portNumberOutOfRange;
    public static String RemoteResourceDialog_username;
    public static String RemoteResourceDialog_anonymous;
    public static String RemoteResourceDialog_password;
    public static String RemoteResourceDialog_initialPath;
    public static String RemoteResourceDialog_pathTooltip;
    public static String RemoteResourceDialog_options;
    public static String RemoteResourceDialog_optionsTooltip;
    public static String RemoteResourceDialog_ssh;
    public static String RemoteResourceDialog_sshTooltip;
    public static String RemoteResourceDialog_explicit;
    public static String RemoteResourceDialog_passive;
    public static String RemoteResourceDialog_testConnection;
    public static String RemoteResourceDialog_selectTitle;
    public static String RemoteResourceDialog_clearSettings;
    public static String RemoteResourceDialog_selectKey;
    public static String RemoteResourceDialog_specifyPassphrase;
    public static String RemoteResourceDialog_recent;
    public static String RemoteResourceDialog_userDir;
    public static String RemoteResourceDialog_folder;
    public static String RemoteResourceDialog_file;
    public static String RemoteResourceDialog_saveTitle;

    /**
     * One label per URI scheme name; these are looked up by name like all other fields, so adding
     * a scheme means adding both a field here and a key in the bundle.
     */
    public static String RemoteResourceDialog_scheme_ftp;
    public static String RemoteResourceDialog_scheme_ftps;
    public static String RemoteResourceDialog_scheme_http;
    public static String RemoteResourceDialog_scheme_https;
    public static String RemoteResourceDialog_scheme_sftp;
    public static String RemoteResourceDialog_scheme_webdav;
    public static String RemoteResourceDialog_scheme_webdavs;
    public static String RemoteResourceDialog_scheme_dropbox;
    public static String RemoteResourceDialog_scheme_googleDrive;

    // ------------------------------------------------------------------------
    // SftpHostKey
    // ------------------------------------------------------------------------

    public static String SftpHostKey_revoked;
    public static String SftpHostKey_refused;
    public static String SftpHostKey_unsupported;

    // ------------------------------------------------------------------------
    // VfsResourceFactory
    // ------------------------------------------------------------------------

    public static String VfsResourceFactory_errNoUsername;
    public static String VfsResourceFactory_errNoResource;

    // ------------------------------------------------------------------------
    // WebAuthComposite
    // ------------------------------------------------------------------------

    public static String WebAuthComposite_authConfirm;
    public static String WebAuthComposite_authFailed;
    public static String WebAuthComposite_authSucceeded;
    public static String WebAuthComposite_auth;
    public static String WebAuthComposite_deauthFailed;
    public static String WebAuthComposite_deauthSucceeded;
    public static String WebAuthComposite_deauth;

    // ------------------------------------------------------------------------
    // SETUP
    // ------------------------------------------------------------------------

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Msg.class);
    }
}
