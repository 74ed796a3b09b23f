package com.garmedor.vfs.internal.ui.dialogs;

import com.garmedor.Addon;
import com.garmedor.Capability;
import com.garmedor.UriInfo;
import com.garmedor.script.Role;
import com.garmedor.ui.UiUtil;
import com.garmedor.ui.dialogs.IResourceDialog;
import com.garmedor.ui.dialogs.PreferenceSheet;
import com.deltopia.io.VfsService;
import com.deltopia.io.VfsUtil;
import com.deltopia.ui.concurrency.UiExecutor;

import java.util.Set;

import org.apache.commons.vfs2.provider.UriParser;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Button;

/**
 * A preference sheet shown when the *Open remote resource* dialog is shown.
 *
 * The layout and behavior, in broad brushstrokes, is similar to
 * {@link org.eclipse.jface.preference.PreferenceDialog}.
 *
 */
public class RemoteResourceSheet extends PreferenceSheet
		implements IResourceDialog {
	/**
	 * The editions that include cloud storage; the web authorization pages receive this set.
	 */
	private static Set<Addon.Edition> availableIn = Capability.CLOUD_STORAGE.editions();

	/**
	 * Reads the fields when called rather than copying them, so pages always see the sheet's
	 * current values.
	 */
	private IResourceDialogInfo dialogInfo = new IResourceDialogInfo() {
		@Override
		public boolean isFileDialog() {
			return fileDialog;
		}

		@Override
		public boolean isOpen() {
			return open;
		}

		@Override
		public UriInfo mruUriInfo() {
			return mruUriInfo;
		}

		@Override
		public IPreferenceStore prefs() {
			return getPreferenceStore();
		}

		@Override
		public Role role() {
			return role;
		}

		@Override
		public String roleName() {
			return roleName;
		}

		@Override
		public void updateButtons() {
			RemoteResourceSheet.this.updateButtons();
		}
	};
	private final boolean fileDialog;
	private UriInfo mruUriInfo;
	/**
	 * Both authorizing and de-authorizing change whether a cloud page may finish, so both
	 * re-evaluate the OK button.
	 */
	private WebAuthComposite.IAuthListener onAuth = new WebAuthComposite.IAuthListener() {
		@Override
		public void successfulAuth(AuthToken token) {
			updateButtons();
		}

		@Override
		public void successfulDeAuth(AuthToken token) {
			updateButtons();
		}
	};
	private final boolean open;
	private final Role role;
	private final String roleName;
	private UriInfo uriInfo;

	/**
	 * Constructs a new preference sheet to be shown when an *Open remote resource* dialog is shown.
	 *
	 * @param role
	 *            The {@link Role} the resource is chosen for.
	 * @param fileDialog
	 *            <code>true</code> if the dialog selects a file. HTTP pages are only offered when
	 *            a file is opened.
	 * @param open
	 *            <code>true</code> if the dialog opens a resource.
	 * @param roleName
	 *            The name of the {@link Role}.
	 * @param prefs
	 *            The {@link IPreferenceStore} backing this sheet.
	 * @param mruUriInfo
	 *            The most recently used resource for this role; its scheme selects the initially
	 *            shown page.
	 */
	public RemoteResourceSheet(
			Role role,
			boolean fileDialog,
			boolean open,
			String roleName,
			IPreferenceStore prefs,
			UriInfo mruUriInfo) {
		super(UiUtil.getActiveWindowShell());

		this.role = role;
		this.fileDialog = fileDialog;
		this.open = open;

		setPreferenceStore(prefs);

		this.roleName = roleName;
		this.mruUriInfo = mruUriInfo;

		// Must stay after the field assignments: createPages reads open and fileDialog, and the
		// pages read the rest through dialogInfo.
		createPages();
	}

	/**
	 * Creates the pages for this sheet.
	 */
	private void createPages() {
		PreferenceManager prefMgr = getPreferenceManager();
		VfsService srv;

		srv = VfsService.FTP;
		// Pages appear in the order they are added to the root.
		prefMgr.addToRoot(
				new PreferenceNode(srv.scheme(), new UserPwdAuthPage(srv, dialogInfo)));

		srv = VfsService.SFTP;
		prefMgr.addToRoot(
				new PreferenceNode(srv.scheme(), new UserPwdAuthPage(srv, dialogInfo)));

		srv = VfsService.FTPS;
		prefMgr.addToRoot(
				new PreferenceNode(srv.scheme(), new UserPwdAuthPage(srv, dialogInfo)));

		// HTTP and HTTPS can only fetch, so they are offered just when a file is being opened.
		if (open && fileDialog) {
			srv = VfsService.HTTP;
			prefMgr.addToRoot(
					new PreferenceNode(srv.scheme(), new UserPwdAuthPage(VfsService.HTTP, dialogInfo)));

			srv = VfsService.HTTPS;
			prefMgr.addToRoot(
					new PreferenceNode(srv.scheme(), new UserPwdAuthPage(srv, dialogInfo)));
		}

		srv = VfsService.WEBDAV;
		prefMgr.addToRoot(
				new PreferenceNode(srv.scheme(), new UserPwdAuthPage(srv, dialogInfo)));

		srv = VfsService.WEBDAVS;
		prefMgr.addToRoot(
				new PreferenceNode(srv.scheme(), new UserPwdAuthPage(srv, dialogInfo)));

		// Cloud pages are added only where the capability is presented; elsewhere no Dropbox or
		// Google page exists.
		if (Capability.CLOUD_STORAGE.isPresented()) {
			srv = VfsService.DROPBOX;
			prefMgr.addToRoot(
					new PreferenceNode(srv.scheme(),
							new WebAuthPrefPage(VfsService.DROPBOX, onAuth, dialogInfo, availableIn)));

			srv = VfsService.GOOGLE;
			prefMgr.addToRoot(
					new PreferenceNode(srv.scheme(),
							new WebAuthPrefPage(srv, onAuth, dialogInfo, availableIn)));
		}
	}

	protected void onHelpPressed() {
		UiUtil.showHelp("open-remote-file", UiUtil.HelpContext.DIALOG);
	}

	@Override
	protected void okPressed() {
		// Captured before super.okPressed() closes the sheet and disposes the pages.
		uriInfo = selectedPage().uriInfo();
		super.okPressed();
	}

	public IRemoteResourcePrefPage selectedPage() {
		// The cast assumes every root node holds an IRemoteResourcePrefPage, as createPages adds.
		return (IRemoteResourcePrefPage) getSelectedPage();
	}

	public UriInfo show() {
		if (mruUriInfo != null) {
			String uri = mruUriInfo.uri();
			if (!uri.isEmpty()) {
				PreferenceManager prefMgr = getPreferenceManager();
				IPreferenceNode[] pages = prefMgr.getRootSubNodes();

				// With no scheme in the URI, no page matches and the default selection stays.
				String scheme = UriParser.extractScheme(uri);
				for (IPreferenceNode node : pages) {
					IRemoteResourcePrefPage page = (IRemoteResourcePrefPage) node.getPage();

					if (page.service().scheme().equals(scheme)) {
						setSelectedNode(node.getId());

						break;
					}
				}
			}
		}

		// Returns null when the sheet is cancelled or closed without OK.
		return super.open() == Window.OK ? uriInfo : null;
	}

	public void updateButtons() {
		// Deferred to the UI thread so it can be called from any thread. The OK button is null
		// until the button bar exists, so nothing happens before then.
		UiExecutor.instance().asyncExec(getParentShell().getDisplay(), new Runnable() {
			@Override
			public void run() {
				Button btnOk = getButton(IDialogConstants.OK_ID);
				if (btnOk != null) {
					IRemoteResourcePrefPage selPage = selectedPage();
					String scheme = selPage.service().scheme();
					boolean success = true;

					// Only cloud schemes wait for authorization; all other pages always allow OK.
					if (VfsUtil.isCloudScheme(scheme)) {
						success = selPage.isDoneAuthorizing();
					}

					btnOk.setEnabled(success);
				}
			}
		});
	}

	/**
	 * Exposes the fields of this sheet to its pages.
	 */
	interface IResourceDialogInfo {
		boolean isFileDialog();

		boolean isOpen();

		UriInfo mruUriInfo();

		IPreferenceStore prefs();

		Role role();

		String roleName();

		void updateButtons();
	}

	/**
	 * This allows us to get the URI and service regardless of the active page, and to find out
	 * whether the OK button may be enabled.
	 */
	interface IRemoteResourcePrefPage {
		boolean isDoneAuthorizing();

		VfsService service();

		UriInfo uriInfo();
	}
}
