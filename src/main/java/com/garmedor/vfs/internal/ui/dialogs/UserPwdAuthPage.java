package com.garmedor.vfs.internal.ui.dialogs;

import com.garmedor.UriInfo;
import com.deltopia.io.VfsService;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A page that allows username/password credentials to be provided.<br>
 * Unlike {@link WebAuthPrefPage}, this page never waits for an authorization before the
 * <code>OK</code> button can be used.
 *
 * @see WebAuthPrefPage
 */
public class UserPwdAuthPage extends PreferencePage
		implements RemoteResourceSheet.IRemoteResourcePrefPage {
	private UserPwdAuthComposite cmpUserPwdAuth;
	private final RemoteResourceSheet.IResourceDialogInfo dlgInfo;
	private final VfsService service;

	/**
	 * Constructs a new page with the {@link VfsService} and flattened dialog information.
	 *
	 * @param service
	 *            The VFS service, and names the page.
	 * @param dlgInfo
	 *            The relevant fields from the parent {@link RemoteResourceSheet}.
	 */
	public UserPwdAuthPage(VfsService service,
			RemoteResourceSheet.IResourceDialogInfo dlgInfo) {
		// The service's display name titles the page in the sheet's list.
		super(service.displayName());

		this.dlgInfo = dlgInfo;
		this.service = service;
	}

	@Override
	protected Control createContents(Composite parent) {
		cmpUserPwdAuth = new UserPwdAuthComposite(parent, SWT.NONE, service, dlgInfo);
		return cmpUserPwdAuth;
	}

	@Override
	public boolean isDoneAuthorizing() {
		// Username and password need no prior authorization, so OK is never held back by this
		// page.
		return true;
	}

	@Override
	public final VfsService service() {
		return service;
	}

	@Override
	public UriInfo uriInfo() {
		// Valid only after createContents has built the composite; before that the field is null.
		return cmpUserPwdAuth.constructUriInfo();
	}
}
