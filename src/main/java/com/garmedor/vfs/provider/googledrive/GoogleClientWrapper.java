/*
 * Builds an authenticated Drive client once, at construction, from the token, client-secret,
 * transport, JSON-factory and URL settings held in the file-system options, and keeps it with the
 * root name and options it was made for. The constructor stores the root and options before
 * calling createDrive, which reads them, so that order matters. At least one of an access token or
 * a refresh token must be configured. With only a refresh token, a fresh access token is fetched
 * at once, so construction can make a network call and fail.
 */
package com.garmedor.vfs.provider.googledrive;

import com.deltopia.StringUtil;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.services.drive.Drive;

import java.io.IOException;

import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.UserAuthenticationData;
import org.apache.commons.vfs2.util.UserAuthenticatorUtils;

/**
 * Holds the Google Drive client for a root.
 */
final class GoogleClientWrapper {

    /**
     * Client lent out by the owning file system; it is fixed for the wrapper's lifetime, so
     * changed credentials need a new wrapper.
     */
    protected final Drive drive;
    protected final FileSystemOptions options;
    protected final FileName root;

    GoogleClientWrapper(final FileName rootname, final FileSystemOptions fso) throws FileSystemException {
        this.root = rootname;
        this.options = fso;
        this.drive = createDrive();
    }

    protected Drive createDrive() throws FileSystemException {
        UserAuthenticationData authData = null;
        try {
            final GoogleFileSystemConfigBuilder builder = GoogleFileSystemConfigBuilder.getInstance();

            final String atoken = builder.getAccessToken(options);
            final String rtoken = builder.getRefreshToken(options);
            // Fails early when neither token is set, since the credential built below would have
            // nothing to authorize requests with.
            if (StringUtil.isEmpty(atoken) && StringUtil.isEmpty(rtoken)) {
                throw new FileSystemException("vfs.provider.google/no-access-or-refresh-token");
            }

            final GoogleCredential credential = new GoogleCredential.Builder()
                                                    .setClientSecrets(builder.getClientId(options), builder.getClientSecret(options))
                                                    .setJsonFactory(builder.getJsonFactory(options))
                                                    .setTransport(builder.getTransport(options))
                                                    .setTokenServerEncodedUrl(builder.getTokenServerUrl(options))
                                                    .build();

            if (!StringUtil.isEmpty(rtoken)) {
                credential.setRefreshToken(rtoken);
            }

            // Without an access token, the refresh token set above is exchanged at the configured
            // token server now; an IO failure there is reported as a FileSystemException with a
            // fixed message key.
            if (StringUtil.isEmpty(atoken)) {
                try {
                    credential.refreshToken();
                } catch (IOException e) {
                    throw new FileSystemException("vfs.provider.google/cannot-get-access-token");
                }
            } else {
                credential.setAccessToken(atoken);
            }

            // Reuses the credential's transport and JSON factory so API requests and token
            // refreshes share one HTTP setup; the credential also serves as the request
            // initializer.
            final Drive.Builder gb = new Drive.Builder(credential.getTransport(), credential.getJsonFactory(), credential);
            gb.setRootUrl(builder.getRootUrl(options));
            final String appName = builder.getAppName(options);
            // A null application name leaves the builder's default in place.
            if (appName != null) {
                gb.setApplicationName(appName);
            }

            return gb.build();
        } finally {
            UserAuthenticatorUtils.cleanup(authData);
        }
    }

    @Override
    public String toString() {
        // The identity hash tells apart wrappers made for the same root in log output.
        return "Google @" + System.identityHashCode(this) + " " + root;
    }
}
