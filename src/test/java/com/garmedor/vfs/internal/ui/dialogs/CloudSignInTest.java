/*
 * Runs the sign-in and sign-out round trip for Google and Dropbox against a CloudStandIn server,
 * whose endpoints reach the code through the system properties it publishes. The test acts as the
 * browser: it fetches the authorize page, follows the Allow or Deny link and every redirect, and
 * lands on the WebAuthServer callback, whose handler finishes the flow and stores the token. After
 * a successful sign-in, the Google token is used to list the drive. A denial and a forged callback
 * must both answer 400, and revoking the grant a second time must fail.
 */
package com.garmedor.vfs.internal.ui.dialogs;

import static org.junit.jupiter.api.Assertions.*;

import com.deltopia.io.FileType;
import com.deltopia.io.UriInfoKey;
import com.garmedor.UriInfo;
import com.garmedor.stubs.CloudStandIn;
import com.garmedor.vfs.internal.VfsResourceFactory;
import com.garmedor.webauth.WebAuthServer;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.io.TempDir;

/** Sign-in and sign-out through WebAuthServer, CloudAuthFlow and CloudDeauthFlow; the test plays the browser. */
class CloudSignInTest {

    @TempDir
    static Path dir;
    static CloudStandIn cloud;
    /**
     * With NORMAL redirects a single send follows the chain through to the final callback page.
     */
    static final HttpClient BROWSER = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();

    @BeforeAll
    static void start() throws IOException {
        cloud = new CloudStandIn(dir).start(0);
        // The properties are set before any flow is created, so the flows pick up the server's
        // endpoints.
        cloud.systemProperties().forEach(System::setProperty);
    }

    @AfterAll
    static void stop() {
        cloud.stop();
    }

    static HttpResponse<String> get(String url) throws Exception {
        return BROWSER.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Opens the service's authorize page, follows its Allow or Deny link and the redirects; the last answer. */
    static HttpResponse<String> consent(String authorizeUrl, String answer) throws Exception {
        // answer is spliced into the pattern, so it must be "allow" or "deny" literally; only the
        // first matching link on the page is used.
        Matcher link = Pattern.compile("href=\"(/consent/" + answer + "/[^\"]+)\"").matcher(get(authorizeUrl).body());
        assertTrue(link.find());
        return get(URI.create(authorizeUrl).resolve(link.group(1)).toString());
    }

    @ParameterizedTest
    @ValueSource(strings = { "google", "dropbox" })
    void signsInOpensAndSignsOut(String scheme) throws Exception {
        WebAuthServer server = WebAuthServer.getInstance();
        CloudAuthFlow flow = CloudAuthFlow.createFlow(scheme, server.getRedirectUrl(scheme), true);
        AtomicReference<AuthToken> token = new AtomicReference<>();
        // The handler runs when the callback arrives; it finishes the flow, keeps the token for
        // the assertions, and its return value is the page body the browser receives.
        server.startWebServer(params -> {
            token.set(flow.finishFlow(params));
            return "Signed in";
        });
        try {
            HttpResponse<String> page = consent(flow.initFlow(), "allow");
            assertEquals(200, page.statusCode());
            assertEquals("Signed in", page.body());
            assertEquals(cloud.email, token.get().getAccount().getEmail());
            // Only the ending is compared, so an account id that carries a prefix before the
            // server's id still passes.
            assertTrue(token.get().getAccount().getId().endsWith(cloud.accountId));
            if (scheme.equals("google")) {
                UriInfo drive = new UriInfo("google:///", FileType.FOLDER, Map.of(UriInfoKey.AUTH_TOKEN,
                        token.get().getToken(), UriInfoKey.EMAIL, token.get().getAccount().getEmail()));
                // Nothing was written into dir, so the drive root lists no entries.
                assertEquals(0, VfsResourceFactory.getInstance().resolveFile(drive).listFiles(0, new NullProgressMonitor()).length);
            }

            // Each attempt starts with a fresh initFlow; on a denial the redirect carries
            // access_denied and the callback answers 400.
            page = consent(flow.initFlow(), "deny");
            assertEquals(400, page.statusCode());
            assertTrue(page.body().contains("access_denied"), page.body());
            // A code and state that the flow never issued must be refused.
            page = get(server.getRedirectUrl(scheme) + "?code=forged&state=forged");
            assertEquals(400, page.statusCode());

            CloudDeauthFlow.createFlow(scheme, token.get()).deauth();
            // the grant is gone: revoking again is refused
            assertThrows(IOException.class, () -> CloudDeauthFlow.createFlow(scheme, token.get()).deauth());
        } finally {
            // The web server is stopped in finally, so the next parameter's run can start it
            // again.
            server.stopWebServer();
        }
    }
}
