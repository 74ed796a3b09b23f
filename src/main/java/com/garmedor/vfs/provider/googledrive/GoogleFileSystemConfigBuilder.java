package com.garmedor.vfs.provider.googledrive;

import com.deltopia.io.VfsService;
import com.google.api.client.googleapis.auth.oauth2.GoogleOAuthConstants;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemConfigBuilder;
import org.apache.commons.vfs2.FileSystemOptions;

/**
 * Options of the Google Drive file system. A string option that isn't set is read from the
 * system property {@code vfs.google.<name>} (e.g. {@code vfs.google.rootUrl}), as
 * Commons VFS does for every config builder. The OAuth client and the token URL fall back to the
 * system properties the sign-in flow reads ({@code garmedor.oauth.google.clientId},
 * {@code .clientSecret}, {@code .tokenUrl}): a refresh token is only good for the client it was
 * granted to. The URLs default to Google's own; there is no default client.
 */
public final class GoogleFileSystemConfigBuilder extends FileSystemConfigBuilder {

    private static final GoogleFileSystemConfigBuilder INSTANCE = new GoogleFileSystemConfigBuilder();

    private static final String ACCESS_TOKEN = "accessToken"; //$NON-NLS-1$
    private static final String REFRESH_TOKEN = "refreshToken"; //$NON-NLS-1$
    private static final String CLIENT_ID = "clientId"; //$NON-NLS-1$
    private static final String CLIENT_SECRET = "clientSecret"; //$NON-NLS-1$
    private static final String JSON_FACTORY = "jsonFactory"; //$NON-NLS-1$
    private static final String TRANSPORT = "transport"; //$NON-NLS-1$
    private static final String APP_NAME = "appName"; //$NON-NLS-1$
    private static final String DELETE_IN_TRASH = "deleteInTrash"; //$NON-NLS-1$
    private static final String ROOT_URL = "rootUrl"; //$NON-NLS-1$
    private static final String TOKEN_SERVER_URL = "tokenServerUrl"; //$NON-NLS-1$

    /** The prefix of the system properties of the sign-in flow (CloudAuthFlow). */
    private static final String OAUTH_PROPERTY_PREFIX = "garmedor.oauth." + VfsService.GOOGLE.scheme() + '.'; //$NON-NLS-1$

    /** Shared by all file systems without a transport of their own; it is thread-safe. */
    private static final HttpTransport DEFAULT_TRANSPORT = new NetHttpTransport();

    private GoogleFileSystemConfigBuilder() {
        super(VfsService.GOOGLE.scheme() + '.');
    }

    public static GoogleFileSystemConfigBuilder getInstance() {
        return INSTANCE;
    }

    @Override
    protected Class<? extends FileSystem> getConfigClass() {
        return GoogleFileSystem.class;
    }

    /** The OAuth access token, or null. */
    public String getAccessToken(final FileSystemOptions opts) {
        return getString(opts, ACCESS_TOKEN, null);
    }

    public void setAccessToken(final FileSystemOptions opts, final String token) {
        setParam(opts, ACCESS_TOKEN, token);
    }

    /** The OAuth refresh token, or null. */
    public String getRefreshToken(final FileSystemOptions opts) {
        return getString(opts, REFRESH_TOKEN, null);
    }

    public void setRefreshToken(final FileSystemOptions opts, final String token) {
        setParam(opts, REFRESH_TOKEN, token);
    }

    /** The OAuth client id the tokens were granted to, "" if none is configured. */
    public String getClientId(final FileSystemOptions opts) {
        return getString(opts, CLIENT_ID, System.getProperty(OAUTH_PROPERTY_PREFIX + "clientId", "")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public void setClientId(final FileSystemOptions opts, final String clientId) {
        setParam(opts, CLIENT_ID, clientId);
    }

    /** The OAuth client secret, "" if none is configured. */
    public String getClientSecret(final FileSystemOptions opts) {
        return getString(opts, CLIENT_SECRET, System.getProperty(OAUTH_PROPERTY_PREFIX + "clientSecret", "")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public void setClientSecret(final FileSystemOptions opts, final String clientSecret) {
        setParam(opts, CLIENT_SECRET, clientSecret);
    }

    /** The JSON factory, by default the Gson one. */
    public JsonFactory getJsonFactory(final FileSystemOptions opts) {
        final JsonFactory factory = getParam(opts, JSON_FACTORY);
        return factory != null ? factory : GsonFactory.getDefaultInstance();
    }

    public void setJsonFactory(final FileSystemOptions opts, final JsonFactory factory) {
        setParam(opts, JSON_FACTORY, factory);
    }

    /** The HTTP transport, by default a shared {@link NetHttpTransport}. */
    public HttpTransport getTransport(final FileSystemOptions opts) {
        final HttpTransport transport = getParam(opts, TRANSPORT);
        return transport != null ? transport : DEFAULT_TRANSPORT;
    }

    public void setTransport(final FileSystemOptions opts, final HttpTransport transport) {
        setParam(opts, TRANSPORT, transport);
    }

    /** The application name sent to Google, or null. */
    public String getAppName(final FileSystemOptions opts) {
        return getString(opts, APP_NAME, null);
    }

    public void setAppName(final FileSystemOptions opts, final String appName) {
        setParam(opts, APP_NAME, appName);
    }

    /** Whether deleting moves a file to the trash instead of deleting it for good; false by default. */
    public boolean getDeleteInTrash(final FileSystemOptions opts) {
        return getBoolean(opts, DELETE_IN_TRASH, false);
    }

    public void setDeleteInTrash(final FileSystemOptions opts, final boolean deleteInTrash) {
        setParam(opts, DELETE_IN_TRASH, deleteInTrash);
    }

    /** The root URL of the Drive API, by default {@link Drive#DEFAULT_ROOT_URL}. */
    public String getRootUrl(final FileSystemOptions opts) {
        return getString(opts, ROOT_URL, Drive.DEFAULT_ROOT_URL);
    }

    public void setRootUrl(final FileSystemOptions opts, final String rootUrl) {
        setParam(opts, ROOT_URL, rootUrl);
    }

    /** The URL tokens are refreshed at, by default {@link GoogleOAuthConstants#TOKEN_SERVER_URL}. */
    public String getTokenServerUrl(final FileSystemOptions opts) {
        return getString(opts, TOKEN_SERVER_URL,
                System.getProperty(OAUTH_PROPERTY_PREFIX + "tokenUrl", GoogleOAuthConstants.TOKEN_SERVER_URL)); //$NON-NLS-1$
    }

    public void setTokenServerUrl(final FileSystemOptions opts, final String tokenServerUrl) {
        setParam(opts, TOKEN_SERVER_URL, tokenServerUrl);
    }
}
