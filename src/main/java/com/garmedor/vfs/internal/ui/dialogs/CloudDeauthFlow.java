package com.garmedor.vfs.internal.ui.dialogs;

import com.deltopia.util.logging.Logger;
import com.deltopia.util.logging.LoggerFactory;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.util.Collections;

/**
 * Revokes a token a {@link CloudAuthFlow} got, so the service forgets the grant. The endpoints come from
 * the same system properties as the {@link CloudAuthFlow}'s.
 */
public final class CloudDeauthFlow {
    private static final Logger LOG = LoggerFactory.getLogger(CloudDeauthFlow.class);

    private final CloudAuthFlow.Provider provider;
    private final String token;

    private CloudDeauthFlow(CloudAuthFlow.Provider provider, String token) {
        this.provider = provider;
        this.token = token;
    }

    /**
     * @return the flow revoking the token, or null if there is no token
     * @throws IllegalArgumentException if the scheme is not that of a cloud service
     */
    public static CloudDeauthFlow createFlow(String scheme, AuthToken authToken) {
        CloudAuthFlow.Provider provider = CloudAuthFlow.Provider.of(scheme);
        if (authToken == null || authToken.getToken().isEmpty()) {
            return null;
        }
        return new CloudDeauthFlow(provider, authToken.getToken());
    }

    /**
     * Revokes the token at the service.
     *
     * @throws IOException if the service refused or the request failed
     */
    public void deauth() throws IOException {
        if (provider == CloudAuthFlow.Provider.GOOGLE) {
            // Google revokes access and refresh tokens alike (a refresh token with its access tokens)
            CloudAuthFlow.send(CloudAuthFlow.formRequest(provider.revokeUrl(), Collections.singletonMap("token", token)));
        } else {
            // Dropbox revokes the access token a call is made with, and so its refresh token
            String accessToken;
            try {
                accessToken = CloudAuthFlow.refreshAccessToken(provider, token);
            } catch (IOException ex) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Not a refresh token, revoking it as an access token: " + ex.getMessage());
                }
                accessToken = token;
            }
            CloudAuthFlow.send(HttpRequest.newBuilder(URI.create(provider.revokeUrl()))
                    .header("Authorization", "Bearer " + accessToken)
                    .POST(HttpRequest.BodyPublishers.noBody()));
        }
        if (LOG.isInfoEnabled()) {
            LOG.info("Revoked the " + provider.name() + " token");
        }
    }
}
