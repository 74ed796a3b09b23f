package com.garmedor.vfs.internal.ui.dialogs;

import com.deltopia.StringUtil;
import com.deltopia.io.VfsService;
import com.deltopia.net.http.HttpParamList;
import com.deltopia.util.Checker;
import com.deltopia.util.logging.Logger;
import com.deltopia.util.logging.LoggerFactory;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The OAuth 2 authorization code flow (with PKCE and a state check) of a cloud service: {@link #initFlow()}
 * gives the address to open in the browser, the service sends the browser back to the redirect URL with a
 * code, and {@link #finishFlow(HttpParamList)} exchanges that code for a token and reads the account.
 * <p>
 * The endpoints and the client (app) credentials are read from system properties
 * <code>garmedor.oauth.&lt;scheme&gt;.&lt;key&gt;</code>, keys <code>authorizeUrl</code>, <code>tokenUrl</code>,
 * <code>revokeUrl</code>, <code>accountUrl</code>, <code>scope</code>, <code>clientId</code> (the app key for
 * Dropbox) and <code>clientSecret</code>. The endpoints default to the real services'; there is no default
 * client id or secret.
 */
public final class CloudAuthFlow {
    private static final Logger LOG = LoggerFactory.getLogger(CloudAuthFlow.class);

    private static final Duration TIMEOUT = Duration.ofSeconds(60);
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(30))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The cloud services and their endpoints. */
    enum Provider {
        GOOGLE(VfsService.GOOGLE, "https://accounts.google.com/o/oauth2/v2/auth",
                "https://oauth2.googleapis.com/token",
                "https://oauth2.googleapis.com/revoke",
                "https://openidconnect.googleapis.com/v1/userinfo",
                "openid email profile https://www.googleapis.com/auth/drive"),
        DROPBOX(VfsService.DROPBOX, "https://www.dropbox.com/oauth2/authorize",
                "https://api.dropboxapi.com/oauth2/token",
                "https://api.dropboxapi.com/2/auth/token/revoke",
                "https://api.dropboxapi.com/2/users/get_current_account",
                "");

        private final VfsService service;
        private final String authorizeUrl;
        private final String tokenUrl;
        private final String revokeUrl;
        private final String accountUrl;
        private final String scope;

        Provider(VfsService service, String authorizeUrl, String tokenUrl, String revokeUrl, String accountUrl,
                String scope) {
            this.service = service;
            this.authorizeUrl = authorizeUrl;
            this.tokenUrl = tokenUrl;
            this.revokeUrl = revokeUrl;
            this.accountUrl = accountUrl;
            this.scope = scope;
        }

        /** @throws IllegalArgumentException if the scheme is not that of a cloud service */
        static Provider of(String scheme) {
            for (Provider provider : values()) {
                if (provider.service.scheme().equalsIgnoreCase(scheme)) {
                    return provider;
                }
            }
            throw new IllegalArgumentException("Not a cloud scheme: " + scheme);
        }

        private String property(String key, String defaultValue) {
            return System.getProperty("garmedor.oauth." + service.scheme() + "." + key, defaultValue);
        }

        String authorizeUrl() {
            return property("authorizeUrl", authorizeUrl);
        }

        String tokenUrl() {
            return property("tokenUrl", tokenUrl);
        }

        String revokeUrl() {
            return property("revokeUrl", revokeUrl);
        }

        String accountUrl() {
            return property("accountUrl", accountUrl);
        }

        String scope() {
            return property("scope", scope);
        }

        /** @throws IllegalStateException if no client id is configured */
        String clientId() {
            String clientId = property("clientId", "");
            if (clientId.isEmpty()) {
                throw new IllegalStateException("No client id for " + service.displayName()
                        + ": set the system property garmedor.oauth." + service.scheme() + ".clientId");
            }
            return clientId;
        }

        String clientSecret() {
            return property("clientSecret", "");
        }

        /** Puts the client id, and the secret if there is one, into a token request. */
        void putClient(Map<String, String> form) {
            form.put("client_id", clientId());
            String secret = clientSecret();
            if (!secret.isEmpty()) {
                form.put("client_secret", secret);
            }
        }
    }

    private final Provider provider;
    private final String redirectUrl;
    private final boolean offline;
    private String state;
    private String codeVerifier;

    private CloudAuthFlow(Provider provider, String redirectUrl, boolean offline) {
        this.provider = provider;
        this.redirectUrl = redirectUrl;
        this.offline = offline;
    }

    /**
     * @param scheme the scheme of the cloud service
     * @param redirectUrl where the service sends the browser back to
     * @param offline true to ask for a grant that outlives the session: the token of the flow is then
     *            the refresh token, else the access token
     * @throws IllegalArgumentException if the scheme is not that of a cloud service
     */
    public static CloudAuthFlow createFlow(String scheme, String redirectUrl, boolean offline) {
        return new CloudAuthFlow(Provider.of(scheme), Checker.notNull(redirectUrl, "redirectUrl"), offline);
    }

    /**
     * Starts a new authorization.
     *
     * @return the address of the service's authorization page, to open in the browser
     * @throws IllegalStateException if no client id is configured
     */
    public synchronized String initFlow() {
        state = randomToken();
        codeVerifier = randomToken();

        Map<String, String> query = new LinkedHashMap<>();
        query.put("response_type", "code");
        query.put("client_id", provider.clientId());
        query.put("redirect_uri", redirectUrl);
        query.put("state", state);
        query.put("code_challenge", base64Url(sha256(codeVerifier)));
        query.put("code_challenge_method", "S256");
        if (!provider.scope().isEmpty()) {
            query.put("scope", provider.scope());
        }
        if (offline) {
            if (provider == Provider.GOOGLE) {
                query.put("access_type", "offline");
                // a refresh token only comes with a consent
                query.put("prompt", "consent");
            } else {
                query.put("token_access_type", "offline");
            }
        }
        String url = provider.authorizeUrl();
        return url + (url.indexOf('?') == -1 ? "?" : "&") + formEncode(query);
    }

    /**
     * Ends the authorization with the parameters the service sent the browser back with: exchanges the
     * code for a token and reads the account it was granted for.
     *
     * @throws IOException if the service refused, the answer is not that of this flow, or a request failed
     */
    public synchronized AuthToken finishFlow(HttpParamList params) throws IOException {
        String error = params.getValue("error", false);
        if (!StringUtil.isEmpty(error)) {
            String description = params.getValue("error_description", false);
            throw new IOException(StringUtil.isEmpty(description) ? error : error + ": " + description);
        }
        if (state == null) {
            throw new IOException("No authorization in progress");
        }
        if (!state.equals(params.getValue("state", false))) {
            throw new IOException("The answer does not belong to this authorization");
        }
        String code = params.getValue("code", false);
        if (StringUtil.isEmpty(code)) {
            throw new IOException("The answer holds no authorization code");
        }
        String verifier = codeVerifier;
        state = null;
        codeVerifier = null;

        Map<String, String> form = new LinkedHashMap<>();
        form.put("grant_type", "authorization_code");
        form.put("code", code);
        form.put("redirect_uri", redirectUrl);
        form.put("code_verifier", verifier);
        provider.putClient(form);
        JsonObject reply = send(formRequest(provider.tokenUrl(), form));
        String accessToken = string(reply, "access_token");
        if (accessToken.isEmpty()) {
            throw new IOException("The service granted no access token");
        }
        String refreshToken = string(reply, "refresh_token");
        if (offline && refreshToken.isEmpty()) {
            throw new IOException("The service granted no refresh token");
        }

        CloudAccount account = readAccount(accessToken);
        if (LOG.isInfoEnabled()) {
            LOG.info("Authorized " + provider.service.displayName() + " account " + account.getId());
        }
        return new AuthToken(offline ? refreshToken : accessToken, account);
    }

    private CloudAccount readAccount(String accessToken) throws IOException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(provider.accountUrl()))
                .header("Authorization", "Bearer " + accessToken);
        if (provider == Provider.GOOGLE) {
            JsonObject info = send(request.GET());
            return new CloudAccount(string(info, "sub"), string(info, "name"), string(info, "email"));
        }
        JsonObject info = send(request.POST(HttpRequest.BodyPublishers.noBody()));
        JsonElement name = info.get("name");
        String displayName = name != null && name.isJsonObject() ? string(name.getAsJsonObject(), "display_name") : "";
        return new CloudAccount(string(info, "account_id"), displayName, string(info, "email"));
    }

    /** @return a new access token for the refresh token */
    static String refreshAccessToken(Provider provider, String refreshToken) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("grant_type", "refresh_token");
        form.put("refresh_token", refreshToken);
        provider.putClient(form);
        String accessToken = string(send(formRequest(provider.tokenUrl(), form)), "access_token");
        if (accessToken.isEmpty()) {
            throw new IOException("The service granted no access token");
        }
        return accessToken;
    }

    /** @return a POST of the form, url-encoded */
    static HttpRequest.Builder formRequest(String url, Map<String, String> form) {
        return HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(formEncode(form), StandardCharsets.UTF_8));
    }

    /**
     * Sends the request and reads the JSON object it answers with (empty if the answer is no object).
     *
     * @throws IOException if the request failed or was answered with an error status
     */
    static JsonObject send(HttpRequest.Builder builder) throws IOException {
        HttpRequest request = builder.timeout(TIMEOUT).header("Accept", "application/json").build();
        HttpResponse<String> response;
        try {
            response = HTTP.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted: " + request.method() + " " + request.uri());
        }
        JsonObject body = parseObject(response.body());
        int status = response.statusCode();
        if (status / 100 != 2) {
            String url = request.uri().getScheme() + "://" + request.uri().getAuthority() + request.uri().getPath();
            throw new IOException(request.method() + " " + url + " answered " + status + ": "
                    + errorMessage(body, response.body()));
        }
        return body;
    }

    private static JsonObject parseObject(String text) {
        try {
            JsonElement element = StringUtil.isEmpty(text) ? null : JsonParser.parseString(text);
            return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        } catch (JsonParseException ex) {
            return new JsonObject();
        }
    }

    /** The error the service gave: OAuth's error(_description), Dropbox's error_summary or Google's error.message. */
    private static String errorMessage(JsonObject body, String text) {
        for (String name : new String[] { "error_description", "error_summary", "error" }) {
            if (!string(body, name).isEmpty()) {
                return string(body, name);
            }
        }
        JsonElement error = body.get("error");
        if (error != null && error.isJsonObject() && !string(error.getAsJsonObject(), "message").isEmpty()) {
            return string(error.getAsJsonObject(), "message");
        }
        text = StringUtil.makeSafe(text).trim();
        return text.length() > 200 ? text.substring(0, 200) + "..." : text;
    }

    /** @return the string member, "" if absent or not a string */
    static String string(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : "";
    }

    private static String formEncode(Map<String, String> values) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    private static String randomToken() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return base64Url(bytes);
    }

    private static String base64Url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.US_ASCII));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
