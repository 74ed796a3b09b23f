/*
 * Provides a dialog panel that authorizes a cloud storage account through the system browser and
 * keeps the resulting token. Pressing the authorize button starts a local web server, builds an
 * auth flow with that server's redirect URL and opens the flow's start URL in the browser. The
 * server later passes the redirect parameters to finishAuthorization, which completes the flow and
 * stores the token. The token field is guarded by the instance lock, and widget updates are posted
 * to the display through UiExecutor. Tokens are saved in the URI properties and in secure
 * preferences under a key made of the full scheme plus the account e-mail.
 */
package com.garmedor.vfs.internal.ui.dialogs;

import com.garmedor.UriInfo;
import com.garmedor.vfs.internal.Msg;
import com.garmedor.vfs.internal.SecurePrefsUtil;
import com.garmedor.webauth.IWebAuthListener;
import com.garmedor.webauth.WebAuthServer;
import com.deltopia.StringUtil;
import com.deltopia.io.ContentType;
import com.deltopia.io.FileType;
import com.deltopia.io.UriInfoKey;
import com.deltopia.io.VfsService;
import com.deltopia.jface.util.DialogUtil;
import com.deltopia.net.http.HttpParamList;
import com.deltopia.ui.concurrency.UiExecutor;
import com.deltopia.util.logging.Logger;
import com.deltopia.util.logging.LoggerFactory;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class WebAuthComposite extends AuthComposite {
    private static final Logger LOG = LoggerFactory.getLogger(WebAuthComposite.class);
    
    /**
     * Set by startAuthorization and read by finishAuthorization, so the server callback depends on
     * a flow having been started first.
     */
    private CloudAuthFlow authFlow = null;
    /**
     * Guarded by this; null means not authorized, which also keeps the deauthorize button
     * disabled.
     */
    private AuthToken authToken = null;
    
    private Button btnAuth;
    private Button btnDeauth;

    private final IAuthListener onAuth;
    /**
     * Stops the server this composite started once the widget is disposed.
     */
    private final DisposeListener onDispose =
            e -> stopWebServer();
    
    /**
     * One listener serves both buttons and dispatches on the event's widget.
     */
    private final SelectionListener onSelection = new SelectionAdapter()
            {
                public void widgetSelected(SelectionEvent e) {
                    if (e.widget == btnAuth) {
                        startAuthorization();
                    } else if (e.widget == btnDeauth) {
                        removeAuthToken();
                    }
                }
            };

    /**
     * Receives the redirect's parameters from the web server; the returned string is the
     * confirmation text handed back to it.
     */
    private final IWebAuthListener onWebAuth =
            (HttpParamList params)
                    -> finishAuthorization(params);
    /**
     * Null until the first authorization attempt, and reset to null only after a successful stop.
     */
    private WebAuthServer server = null;
        
    public WebAuthComposite(
            final Composite parent,
            final int style,
            final IAuthListener onAuth,
            final VfsService service,
            final RemoteResourceSheet.IResourceDialogInfo dlgInfo) {
        super(parent, style, service, dlgInfo);
        if (onAuth == null) {
            throw new NullPointerException("onAuth");
        }
        this.onAuth = onAuth;
        // Runs after the field initializers, since addButton attaches onSelection and
        // createControls attaches onDispose.
        createControls();
    }

    private Button addButton(final Composite parent, final String text) {
        final Button button = new Button(parent, SWT.NONE);
        button.setText(text);
        button.addSelectionListener(onSelection);
        return button;
    }

    @Override
    protected String constructUri(UriInfo uriInfo, boolean forDisplay) {
        // Falls back to the composite's current UriInfo and gives an empty string when neither
        // exists.
        if (uriInfo == null) {
            uriInfo = this.uriInfo;
        }
        if (uriInfo == null) {
            return "";
        }
        final String uri = uriInfo.uri();
        final String email = uriInfo.email();
        if (email.isEmpty()) {
            return uri;
        }
        // insert the account e-mail right after the scheme
        final String fullScheme = service().fullScheme();
        return fullScheme
                + email
                + uri.substring(fullScheme.length(), uri.length());
    }

    public UriInfo constructUriInfo() {
        // Persists the current token into props and secure preferences first, so the new UriInfo
        // built from props carries it.
        final AuthToken authToken = getAuthToken();
        if (authToken != null) {
            writeAuthToken(authToken);
        }
        // File dialogs yield a FILE with UNKNOWN content type, other dialogs a FOLDER with FOLDER
        // content type; the result also replaces this.uriInfo.
        final FileType fType = dialogInfo().isFileDialog() ?
                FileType.FILE
                : FileType.FOLDER;
        final ContentType cType = (fType.isFolder()) ? ContentType.FOLDER : ContentType.UNKNOWN;
        uriInfo = new UriInfo(service().fullScheme(), fType, cType, null, props());
        return uriInfo;
    }

    @Override
    protected void createControls() {
        super.createControls();

        final Composite cmpAuth = DialogUtil.createComposite(this, 2, GridData.BEGINNING, false);
        btnAuth = addButton(cmpAuth, Msg.WebAuthComposite_auth);
        btnDeauth = addButton(cmpAuth, Msg.WebAuthComposite_deauth);

        // Starts with no token so deauthorize stays disabled until a token is read or obtained.
        setAuthToken(null);

        addDisposeListener(onDispose);
        installListeners();

        final UriInfo mruUriInfo = dialogInfo().mruUriInfo();
        setMruUriInfo(mruUriInfo);
        // Restores the token saved for the most recently used URI, if there is one.
        if (mruUriInfo != null && !mruUriInfo.isEmpty()) {
            readAuthToken(mruUriInfo);
        }
        fillRecentCombo();
        showUri();
    }

    private String finishAuthorization(final HttpParamList params)
            throws IOException {
        if (LOG.isInfoEnabled()) {
            LOG.info(">>> Finish authorization");
        }
        try {
            AuthToken token = authFlow.finishFlow(params);
            if (LOG.isInfoEnabled()) {
                LOG.info("<<< Finish authorization");
            }
            setAuthToken(token);
            // Runs after setAuthToken, so isDoneAuthorizing already reports true while the
            // listener runs.
            onAuth.successfulAuth(token);
            final String msg = NLS.bind(Msg.WebAuthComposite_authSucceeded,
                    service().displayName());
            reportStatus(msg, null);
            return NLS.bind(Msg.WebAuthComposite_authConfirm, service().displayName());
        } catch (final Exception ex) {
            final String msg = NLS.bind(Msg.WebAuthComposite_authFailed,
                    service().displayName(), ex.getMessage());
            reportStatus(msg, ex);
            throw new IOException(msg, ex);
        }
    }

    public AuthToken getAuthToken() {
        synchronized (this) {
            return this.authToken;
        }
    }
    
    public boolean isDoneAuthorizing() {
        synchronized (this) {
            return authToken != null;
        }
    }

    private void openUrl(final String url) throws IOException {
        if (LOG.isInfoEnabled()) {
            LOG.info("Open URL: " + url);
        }
        final URI uri = URI.create(url);
        // Opens the system's default browser; failures propagate to startAuthorization, which
        // reports them.
        Desktop.getDesktop().browse(uri);
    }

    public void readAuthToken(final UriInfo uriInfo) {
        final String email = uriInfo.email();
        // Same key as writeAuthToken; a token found in secure preferences takes precedence over
        // the one in the URI.
        final String prefKey = service().fullScheme() + uriInfo.email();
        String token = SecurePrefsUtil.get(prefKey, "");
        if (token.isEmpty()) {
            token = uriInfo.authToken();
        }
        if (!token.isEmpty()) {
            CloudAccount account = null;
            // An account is built only when both e-mail and account id are non-empty, otherwise
            // the token has a null account.
            if (!email.isEmpty()) {
                final String accountId = uriInfo.accountId();
                if (!accountId.isEmpty()) {
                    account = new CloudAccount(accountId, "", email);
                }
            }
            setAuthToken(new AuthToken(token, account));
        }
        // Refreshes the dialog buttons even when no token was found; in that case the current
        // token is left unchanged.
        dialogInfo().updateButtons();
    }
    
    private void removeAuthToken() {
        final AuthToken authToken = getAuthToken();
        final CloudDeauthFlow flow = CloudDeauthFlow.createFlow(
                service().scheme(),
                authToken);
        // When no flow is returned nothing happens and the token stays.
        if (flow != null) {
            try {
                flow.deauth();
                // Cleared only after deauth succeeds; the listener then receives the token that
                // was removed.
                setAuthToken(null);
                onAuth.successfulDeAuth(authToken);
                final String msg = NLS.bind(Msg.WebAuthComposite_deauthSucceeded,
                        service().displayName());
                reportStatus(msg, null);
                UiExecutor.instance()
                        .asyncExec(getDisplay(), () -> btnDeauth.setEnabled(false));
            } catch (final Exception ex) {
                final String msg = NLS.bind(Msg.WebAuthComposite_deauthFailed,
                        service().displayName(), ex.getMessage());
                reportStatus(msg, ex);
            }
        }
    }
    
    /**
     * Failures are also logged; the alert is posted to the UI thread and skipped if the composite
     * was disposed before it runs.
     */
    private void reportStatus(final String msg, final Exception ex) {
        if (ex != null) {
            LOG.warn(msg, ex);
        }
        UiExecutor.instance().asyncExec(getDisplay(), () -> {
            if (!isDisposed()) {
                if (ex == null) {
                    showAlert(true, msg, MessageDialog.NONE);
                } else {
                    showAlert(true, msg, MessageDialog.ERROR);
                }
            }
        });
    }

    private void setAuthToken(final AuthToken authToken) {
        final boolean enabled;
        synchronized (this) {
            this.authToken = authToken;
            // Computed under the lock so the posted button update matches the value just stored.
            enabled = authToken != null;
        }
        UiExecutor.instance().asyncExec(getDisplay(), () -> {
            if (!isDisposed()) {
                btnDeauth.setEnabled(enabled);
            }
        });
    }

    private void startAuthorization() {
        if (LOG.isInfoEnabled()) {
            LOG.info(">>> Start authorization");
        }
        try {
            startWebServer();
            // The server must run first because the redirect URL comes from it.
            final String redirectUrl =
                    server.getRedirectUrl(service().scheme());
            authFlow =
                    CloudAuthFlow.createFlow(service().scheme(), redirectUrl, true);
            // Returns the browser URL; completion then arrives through onWebAuth into
            // finishAuthorization.
            final String url = authFlow.initFlow();
            openUrl(url);
            if (LOG.isInfoEnabled()) {
                LOG.info("<<< Start authorization");
            }

        } catch (final Exception ex) {
            final String msg = NLS.bind(Msg.WebAuthComposite_authFailed,
                    service().displayName(), ex.getMessage());
            reportStatus(msg, ex);
        }
    }

    private void startWebServer() throws IOException {
        // Started at most once while the field is set; later clicks reuse the running server.
        if (server == null) {
            server = WebAuthServer.getInstance();
            server.startWebServer(onWebAuth);
        }
    }
    
    private void stopWebServer() {
        if (server != null) {
            try {
                this.server.stopWebServer();
                this.server = null;
            } catch (Exception e) {
                LOG.warn("Failed to stop web server", e);
            }
        }
    }
    
    @Override
    protected void updateButtons(UriInfo uriInfo) {
        readAuthToken(uriInfo);
    }

    public void writeAuthToken(final AuthToken authToken) {
        // Stores the token, the e-mail passed through StringUtil.makeSafe and, when non-empty, the
        // account id.
        props().put(UriInfoKey.AUTH_TOKEN, authToken.getToken());
        CloudAccount account = authToken.getAccount();
        final String email = StringUtil.makeSafe(account.getEmail());
        props().put(UriInfoKey.EMAIL, email);
        final String accountId = account.getId();
        if (!accountId.isEmpty()) {
            props().put(UriInfoKey.ACCOUNT_ID, accountId);
        }
        // Same key that readAuthToken looks up, so a later dialog for this account can recover the
        // token.
        final String prefKey = service().fullScheme() + email;
        SecurePrefsUtil.put(prefKey, authToken.getToken());
    }

    /**
     * Notified after the token has been set or cleared.
     */
    public interface IAuthListener {
        void successfulAuth(final AuthToken token);
        void successfulDeAuth(final AuthToken token);
    }
}
