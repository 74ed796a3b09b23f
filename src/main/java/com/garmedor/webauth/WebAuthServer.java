/*
 * Runs a local HTTP server that receives authorization redirects, one endpoint per cloud scheme,
 * and hands each request's query parameters to a listener. A lazily created singleton precomputes
 * the redirect URL for every scheme; callers pass a getRedirectUrl value to the remote service and
 * then call startWebServer, which replaces any running server. Each request is answered with the
 * listener's text as a 200 reply, or with the failure's message as a 400 reply.
 */
package com.garmedor.webauth;

import com.deltopia.io.VfsUtil;
import com.deltopia.net.http.HttpParamList;
import com.deltopia.util.logging.Logger;
import com.deltopia.util.logging.LoggerFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;

public class WebAuthServer {
    private static final class AcceptHandler implements HttpHandler {
        private final IWebAuthListener listener;
        
        private AcceptHandler(IWebAuthListener listener) {
            this.listener = listener;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                URI uriIn = exchange.getRequestURI();
                HttpParamList params = new HttpParamList.Builder().parseFromUri(uriIn).build();
                // Only the path is logged; the query carries the authorization code
                if(LOG.isInfoEnabled()) LOG.info("Get URL params for: " + uriIn.getPath());

                params.getValue("code", false);
                String msg = listener.finishAuth(params);
                sendResponse(exchange, false, msg);
            } catch(Throwable ex) {
                LOG.error("Failed to validate token", ex);
                sendResponse(exchange, true, ex.getMessage() != null ? ex.getMessage() : ex.toString());
            }
        }
        
        private void sendResponse(HttpExchange t, boolean isError, String message) {
            try {
                byte[] body = message.getBytes();
                // The exact body length is declared up front; an empty message gives length 0,
                // which this API treats as a chunked reply with an empty body.
                t.sendResponseHeaders(isError ? 400 : 200, body.length);
                OutputStream os = t.getResponseBody();
                os.write(body);
                os.close();
            } catch(Exception e) {
                LOG.error("Failed to send response", e);
            } finally {
                // Closing in finally ends the exchange even when writing fails.
                t.close();
            }
        }
    }

    private static final String ADDRESS = "localhost";
    private static WebAuthServer INSTANCE = null;
    
    /**
     * Synchronized so concurrent first calls create a single instance.
     */
    public static final synchronized WebAuthServer getInstance() throws IOException {
        if(INSTANCE == null) {
            INSTANCE = new WebAuthServer();
        }
        return INSTANCE;
    }
    
    private static final Logger LOG = LoggerFactory.getLogger(WebAuthServer.class);
    
    private static final int PORT = 8000;

    private final HashMap<String, URL> schemeToUrl;

    private HttpServer server = null;

    private WebAuthServer() {
        schemeToUrl = new HashMap<>(VfsUtil.CLOUD_SCHEMES.size());
        for(String scheme : VfsUtil.CLOUD_SCHEMES) {
            // For a scheme "abc" this yields the path "/auth-finish-abc" on port 8000 of
            // localhost.
            String strUrl = "http://" + ADDRESS + ":" + PORT + "/auth-finish-" + scheme;
            URL url;
            try {
                url = new URL(strUrl);
            } catch(MalformedURLException e) {
                throw new IllegalStateException(e);
            }
            schemeToUrl.put(scheme, url);
        }
    }
    
    public String getRedirectUrl(String scheme) {
        if(!VfsUtil.isCloudScheme(scheme)) {
            throw new IllegalArgumentException("Not-cloud scheme: " + scheme);
        }
        return schemeToUrl.get(scheme).toExternalForm();
    }

    public void startWebServer(IWebAuthListener listener) throws IOException {
        if(listener == null) {
            throw new NullPointerException("listener");
        }

        // Stopping first frees port 8000 before it is bound again, so repeated calls replace the
        // running server with one wired to the new listener.
        stopWebServer();

        if(LOG.isInfoEnabled()) LOG.info("-> Start web server");

        // Set up a simple local web server for the auth redirects
        HttpServer server = HttpServer.create(new InetSocketAddress(ADDRESS, PORT), 0);
        // A null executor selects the default, which runs handlers on the server's own dispatcher
        // thread, so requests are handled one at a time.
        server.setExecutor(null);

        // Place all handlers in the server
        for(URL url : schemeToUrl.values()) {
            String path = url.getPath();
            if(!path.startsWith("/")) {
                path = "/" + path;
            }
            server.createContext(path, new AcceptHandler(listener));
        }

        // Start server
        server.start();
        
        // Remember server, try to be thread-safe
        synchronized(this) {
            this.server = server;
        }

        if(LOG.isInfoEnabled()) LOG.info("<- Start web server");
    }

    public void stopWebServer()  throws IOException {
        HttpServer tmpServer;
        // Taking and clearing the field under the lock means only one caller receives a given
        // server to stop.
        synchronized(this) {
            // To access multi-threaded copy it
            tmpServer = server;
            server = null;
        }
        if(tmpServer != null) { 
            if(LOG.isInfoEnabled()) LOG.info("-> Stop web server");

            // Waits at most one second for exchanges in progress before closing.
            tmpServer.stop(1);

            server = null;

            if(LOG.isInfoEnabled()) LOG.info("<- Stop web server");
        }
    }
}
