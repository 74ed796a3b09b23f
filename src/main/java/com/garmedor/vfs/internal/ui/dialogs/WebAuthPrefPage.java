/*
 * Wraps a WebAuthComposite for one VFS service in a preference page titled with the service name
 * plus a suffix built from the editions it is available in. The composite is created in
 * createContents and disabled when the running edition is missing from a non-empty availableIn
 * set; the page then forwards authorization state and the built UriInfo from it.
 */
package com.garmedor.vfs.internal.ui.dialogs;

import com.garmedor.Addon;
import com.garmedor.AddonInfoUtil;
import com.garmedor.UriInfo;
import com.deltopia.io.VfsService;

import java.util.EnumSet;
import java.util.Set;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class WebAuthPrefPage extends PreferencePage
        implements
            RemoteResourceSheet.IRemoteResourcePrefPage {
    /**
     * Holds a copy of the caller's set; empty means no edition restriction.
     */
    private final Set<Addon.Edition> availableIn = EnumSet.noneOf(Addon.Edition.class);

    private WebAuthComposite cmpWebAuth;
    private final RemoteResourceSheet.IResourceDialogInfo dlgInfo;
    private WebAuthComposite.IAuthListener onAuth;
    private final VfsService service;

    public WebAuthPrefPage(
            final VfsService service,
            final WebAuthComposite.IAuthListener onAuth,
            final RemoteResourceSheet.IResourceDialogInfo dlgInfo,
            final Set<Addon.Edition> availableIn) {

        super(service.displayName() + AddonInfoUtil.constructSuffix(availableIn));
        this.onAuth = onAuth;
        this.service = service;
        this.dlgInfo = dlgInfo;
        this.availableIn.addAll(availableIn);
    }

    @Override
    protected Control createContents(final Composite parent) {
        cmpWebAuth = new WebAuthComposite(parent, SWT.NONE, onAuth, service, dlgInfo);
        final Addon.Edition addonType = AddonInfoUtil.addonInfo().edition();
        final boolean licensed = availableIn.contains(addonType);
        // For example, availableIn {A} with a running edition B disables the composite, while an
        // empty set never does.
        if (!availableIn.isEmpty() && !licensed) {
            cmpWebAuth.setEnabled(false);
        }
        return cmpWebAuth;
    }

    @Override
    public boolean isDoneAuthorizing() {
        // Reports false until createContents has built the composite.
        return cmpWebAuth != null ? cmpWebAuth.isDoneAuthorizing() : false;
    }

    @Override
    public final VfsService service() {
        return service;
    }

    @Override
    public UriInfo uriInfo() {
        // Needs createContents to have run; building the UriInfo also persists the current token.
        return cmpWebAuth.constructUriInfo();
    }

}
