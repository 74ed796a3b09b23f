/*
 * Builds and returns a description of a remote file or folder (scheme, host, port, path,
 * credentials and per-connection options) from a dialog in which the user either types the parts
 * or picks a recent URI. The constructor fills the scheme map, and createDialogArea then builds
 * the controls, fills the combos and loads the most-recent URI, if one is set, through
 * uriInfoChanged. Keystrokes and scheme changes call showUri, which rebuilds the live URI preview
 * through constructUri. The props map is shared by the option menus, the SSH menu, the credential
 * fields and constructUriInfo, and it is the property bag of the resulting UriInfo. On OK,
 * constructUriInfo writes the password and passphrase into secure preferences, and show() returns
 * the built UriInfo, or null on cancel; a test button runs the same construction and probes the
 * server on a daemon thread.
 */
package com.garmedor.vfs.internal.ui.dialogs;

import com.garmedor.AddonInfoUtil;
import com.garmedor.App;
import com.garmedor.Capability;
import com.garmedor.PrefKey;
import com.garmedor.UriInfo;
import com.garmedor.script.Role;
import com.garmedor.ui.Alerts;
import com.garmedor.ui.ControlUtil;
import com.garmedor.ui.EncodingChooser;
import com.garmedor.ui.IAlert;
import com.garmedor.ui.LineEndingChooser;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.UiUtil;
import com.garmedor.ui.dialogs.AlertTrayDialog;
import com.garmedor.ui.dialogs.ILocalResourceDialog;
import com.garmedor.vfs.internal.Msg;
import com.garmedor.vfs.internal.SecurePrefsUtil;
import com.garmedor.vfs.internal.VfsContextId;
import com.garmedor.vfs.internal.VfsResourceFactory;
import com.garmedor.vfs.provider.sftp.sshj.SshjResourceFactory;
import com.deltopia.ObjectUtil;
import com.deltopia.StringUtil;
import com.deltopia.io.FileType;
import com.deltopia.io.FileUtil;
import com.deltopia.io.TextEncoding;
import com.deltopia.io.UriInfoKey;
import com.deltopia.io.VfsService;
import com.deltopia.io.VfsUtil;
import com.deltopia.jface.util.DialogUtil;
import com.deltopia.ui.OSFileDialog;
import com.deltopia.ui.concurrency.UiExecutor;
import com.deltopia.util.Checker;
import com.deltopia.util.Const;
import com.deltopia.util.OS;
import com.deltopia.util.logging.Logger;
import com.deltopia.util.logging.LoggerFactory;
import com.deltopia.vfs.util.UriUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.provider.UriParser;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Implements ILocalResourceDialog so callers can set encoding, line ending, locale and properties
 * before show(); the filter setters do nothing and the filter getters return null, because a
 * remote URI carries no filter.
 */
public class RemoteResourceDialog extends AlertTrayDialog implements ILocalResourceDialog {

	private static final Logger LOG = LoggerFactory.getLogger(RemoteResourceDialog.class);

	/**
	 * Width of the host field in dialog units; createHostControls converts it to pixels with
	 * convertHorizontalDLUsToPixels, so the field scales with the dialog font.
	 */
	private static final int HOST_WIDTH_HINT = 160;

	private final IPreferenceStore prefs;

	/**
	 * Parsed form of the last URI handed to uriInfoChanged; initializePort reads its port, and the
	 * value stays null when no URI was loaded, so the scheme default is used instead.
	 */
	private URI uri;
	/**
	 * The result: replaced by uriInfoChanged when a recent entry is picked and by constructUriInfo
	 * on OK or test; show() returns it only when the dialog closes with OK.
	 */
	private UriInfo uriInfo;
	/**
	 * When non-null at dialog creation, its settings fill every field, it is preselected in the
	 * recent combo and its SSH passphrase prefills the passphrase dialog.
	 */
	private UriInfo mruUriInfo;
	/**
	 * Preselections for the charset and line-ending choosers; createDialogArea applies them, and
	 * only in file dialogs, so the setters must run before the dialog opens.
	 */
	private Locale locale;
	private TextEncoding encoding;
	private String lineEnding;
	/**
	 * Per-connection options keyed by UriInfoKey (credentials, SSH key and passphrase, FTP modes,
	 * charset, auth token), created lazily by props(); the UriInfo built in constructUriInfo
	 * receives this map.
	 */
	private Map<UriInfoKey, Object> props;

	/**
	 * On focus, selects the whole text of an editable field and records whether that selection
	 * holds non-blank text; onMouse uses the flag so the click that gave the focus keeps the
	 * selection.
	 */
	private final FocusListener onFocus = new FocusListener() {
		@Override
		public void focusGained(FocusEvent event) {
			Text textControl = (Text) event.widget;
			if (textControl.getEditable()) {
				textControl.selectAll();
				// Whitespace-only text counts as no selection, so the next click places the caret
				// normally.
				Boolean hasSelection = textControl.getSelectionText().trim().length() != 0;
				selections.put(textControl, hasSelection);
			}
		}

		@Override
		public void focusLost(FocusEvent event) {
			((Text) event.widget).setSelection(0, 0);
		}
	};
	/**
	 * keyPressed fires before the Text applies the key, so the preview update is queued with
	 * asyncExec to run after the widget text has changed.
	 */
	private KeyListener onKey = new KeyAdapter() {
		@Override
		public void keyPressed(KeyEvent event) {
			UiExecutor.instance().asyncExec(event.widget.getDisplay(), new Runnable() {
				@Override
				public void run() {
					showUri();
				}
			});
		}
	};

	private final MouseAdapter onMouse = new MouseAdapter() {

		@Override
		public void mouseDoubleClick(MouseEvent event) {
			((Text) event.widget).selectAll();
		}

		// A click on a field that focus just selected would move the caret and drop the selection;
		// reselecting once and then clearing the flag keeps the focus selection for that first
		// click only, and later clicks place the caret.
		@Override
		public void mouseDown(MouseEvent event) {
			Text textControl = (Text) event.widget;
			Boolean selected = selections.get(textControl);
			if (selected != null && selected) {
				// Keep the selection made on focus gain for the first click into the widget.
				textControl.selectAll();
				selections.put(textControl, false);
			}
		}
	};

	/**
	 * Chooses file or folder mode: the trailing slash in constructPath, the charset controls, the
	 * recent-list type and the title text.
	 */
	private final boolean fileDialog;
	/**
	 * Opening rather than saving: it picks the title, adds the HTTP and HTTPS schemes for opening
	 * a file, and is passed on to the encoding chooser.
	 */
	private final boolean open;
	private final Role role;
	/**
	 * Per-field flag written on focus gain and consumed on the first mouse-down.
	 */
	private Map<Control, Boolean> selections = new HashMap<Control, Boolean>();

	// Controls
	private StyledText txtUri;
	private Combo cbRecent;
	private Combo cbScheme;
	private Button btnAnonym;
	private Text txtPath;
	private Text txtPort;
	private Text txtUsername;
	private Text txtPassword;
	private Text txtHost;
	private ToolBar tbOptions;
	private ToolBar tbSsh;
	private Composite cmpHost;
	private Composite cmpPwd;
	private LineEndingChooser leChooser;
	private EncodingChooser csChooser;
	/**
	 * Authorization panel for cloud schemes; constructUri takes its auth token, and updateButtons
	 * enables OK only when its authorization is done.
	 */
	private WebAuthComposite cloudComposite;

	/**
	 * Indicator controls keyed by the field they mark; each occupies an extra column in that
	 * field's grid, which clearIndicators gives back.
	 */
	private Map<Control, Label> indicators;

	/**
	 * Kept in the same order as the items that addRecentUri puts into cbRecent, so the combo
	 * selection index is used directly as an index into this list.
	 */
	private final List<UriInfo> recentUris = new ArrayList<UriInfo>();

	private final String roleName;

	/**
	 * The running connection test; it is assigned under the dialog's monitor, and the test thread
	 * clears it only if it is still that thread.
	 */
	private Thread thread;

	/**
	 * Display label to scheme; insertion order is kept, so a label's position in iteration equals
	 * its index in cbScheme, which getSchemeIndex relies on.
	 */
	Map<String, String> schemes = new LinkedHashMap<String, String>();


	/**
	 * The scheme list depends only on open and fileDialog, so it is built here once, before any
	 * control exists; the parent is the active window's shell.
	 */
	public RemoteResourceDialog(Role role, boolean fileDialog, boolean open, String roleName, IPreferenceStore prefs) {
		super(UiUtil.getActiveWindowShell());
		this.role = role;
		this.fileDialog = fileDialog;
		this.open = open;
		this.prefs = prefs;
		this.roleName = roleName;
		fillSchemeList();
	}

	/**
	 * Only URIs with a remote scheme that this dialog offers are added, and they go into both the
	 * combo and recentUris at once to keep the indexes aligned; an https URI in a save dialog, for
	 * example, is skipped because https is not in schemes then.
	 */
	private void addRecentUri(UriInfo uriInfo) {
		String uri = uriInfo.uri();
		if (VfsUtil.hasRemoteScheme(uri) && getSchemeIndex(UriParser.extractScheme(uri)) != -1) {
			cbRecent.add(uri);
			recentUris.add(uriInfo);
		}
	}

	private int labelWidthHint;

	/**
	 * Measures the initial-path label text, which names file or folder, and setLabelWidthHint
	 * applies that width to every left-column label so the fields line up.
	 */
	private void calculateLabelWidthHint(Control label) {
		String path = NLS.bind(Msg.RemoteResourceDialog_initialPath,
				fileDialog ? Msg.RemoteResourceDialog_file : Msg.RemoteResourceDialog_folder);
		labelWidthHint = UiUtil.stringExtent(path, label);
	}

	@Override
	protected void cancelPressed() {
		super.cancelPressed();
	}

	/**
	 * Each indicator added a column to its parent grid, so the column count is reduced before
	 * disposing it and the parent is laid out again to keep the other widgets in their cells.
	 */
	private void clearIndicators() {
		if (indicators == null || indicators.isEmpty())
			return;

		for (Control indicator : indicators.values()) {
			Composite parent = indicator.getParent();
			((GridLayout) parent.getLayout()).numColumns--;
			indicator.dispose();
			parent.layout();
		}
		indicators.clear();
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		UiUtil.setHelpContextId(newShell, VfsContextId.REMOTE_RESOURCE_DIALOG);
	}

	/**
	 * Normalizes the typed path: backslashes become slashes, doubled slashes collapse, a leading
	 * slash is added and the trailing slash follows the mode. For example, "docs\\a.txt" becomes
	 * "/docs/a.txt" in a file dialog, and "pub" becomes "/pub/" in a folder dialog; empty input
	 * gives "" in a file dialog and "/" in a folder dialog. The result is escaped with "/" left as
	 * a separator.
	 */
	private String constructPath(String path) {
		path = path.replace('\\', '/').trim();
		path = path.replaceAll("//", "/");
		path = path.startsWith("/") ? path : "/" + path;
		if (fileDialog) {
			if (path.endsWith("/"))
				path = path.substring(0, path.length() - 1);
		} else {
			path = path.endsWith("/") ? path : path + "/";
		}
		return UriUtil.escapeUriComponent(path, "/");
	}

	private String constructUri(boolean forDisplay) {
		String uri;

		// Scheme
		String scheme = getSelectedScheme();
		boolean isCloud = VfsUtil.isCloudScheme(scheme);

		scheme += "://";
		if (isCloud) {
			uri = scheme;
			AuthToken authToken = cloudComposite.getAuthToken();
			if (authToken != null)
				setProperty(UriInfoKey.AUTH_TOKEN, authToken.getToken());
		} else {
			// Username & password
			removeProperty(UriInfoKey.USERNAME); // the fields say who connects: none when cleared or anonymous
			removeProperty(UriInfoKey.PASSWORD);
			// Anonymous mode leaves both credential keys removed, whatever the disabled fields
			// still contain.
			if (!isAnonymous()) {
				String username = txtUsername.getText().trim();
				if (!username.isEmpty())
					setProperty(UriInfoKey.USERNAME, username);
				String password = txtPassword.getText().trim();
				if (!password.isEmpty())
					setProperty(UriInfoKey.PASSWORD, password);
			}
			// Port
			String strPort = txtPort.getText();
			boolean explicit = isExplicit();
			// Empty, non-numeric or out-of-range port text falls back to the default port for the
			// scheme and FTPS mode; verifyPort also shows or clears the range alert.
			int port = verifyPort(strPort) ? Integer.parseInt(strPort) : VfsUtil.getDefaultPort(scheme, explicit);
			strPort = port == VfsUtil.getDefaultPort(scheme, explicit) ? "" : ":" + String.valueOf(port);
			uri = getHost() + strPort;
			String path = constructPath(txtPath.getText());
			uri = uri.length() == 0 && path.equals("/") ? scheme : scheme + uri + path;
		}
		return uri;
	}

	/**
	 * Produces the result for OK and for the connection test: the URI from constructUri plus
	 * props, with charset and line ending added in file dialogs. It stores the result in uriInfo,
	 * and writes a non-empty password or SSH passphrase to secure preferences under keys made from
	 * the URI and username, the same password key that uriInfoChanged reads back.
	 */
	private UriInfo constructUriInfo() {
		String strUri = constructUri(false);
		FileType fType = FileType.FOLDER;
		if (fileDialog) {
			Locale locale = null;
			TextEncoding encoding = null;
			// The chooser holds either a charset or a locale; a charset adds the encoding and BOM
			// entries, otherwise the selected locale is added.
			if (csChooser.isCharsetSelected()) {
				encoding = csChooser.getSelectedEncoding(false);
				if (encoding != null) {
					props().put(UriInfoKey.ENCODING, encoding.charset());
					props().put(UriInfoKey.BOM, encoding.bom());
				}
			}
			else {
				locale = csChooser.getSelectedLocale();
				if (locale != null)
					props().put(UriInfoKey.LOCALE, locale);
			}
			String ending = leChooser.getSelectedLineEnding();
			if (!StringUtil.isEmpty(ending))
				props().put(UriInfoKey.LINE_ENDING, ending);

			fType = FileType.FILE;
		}

		// Stores the preference default for the user-dir-is-root property if it is not set yet
		isUserDirRoot();
		setProperty(UriInfoKey.EXPLICIT_MODE, isExplicit()); // the FTPS mode decides the port the URI leaves out
		// The URI text no longer contains credentials, so the username, password and passphrase
		// are read back from the props this UriInfo received.
		uriInfo = new UriInfo(strUri, fType, null, null, props());
		String username = uriInfo.username();
		String password = uriInfo.password();
		String passphrase = uriInfo.sshPassphrase();
		// Empty values are not written, so a secret stored earlier under the same key stays.
		if (!passphrase.isEmpty()) {
			String key = UriUtil.constructSshPassphrasePrefKey(strUri, username);
			SecurePrefsUtil.put(key, passphrase);
		}
		if (!password.isEmpty()) {
			String key = UriUtil.constructUriPasswordPrefKey(strUri, username);
			SecurePrefsUtil.put(key, password);
		}
		return uriInfo;
	}

	/**
	 * Builds three three-column rows: the anonymous check box spanning the row, the username field
	 * spanning two columns, and the password field followed by the SSH toolbar, whose column
	 * updateToolbarVisibility adds or removes.
	 */
	private void createAuthenticationControls(Composite parent) {
		Composite indentArea = DialogUtil.createComposite(parent, 3, GridData.FILL_HORIZONTAL | GridData.BEGINNING, false);
		btnAnonym = new Button(indentArea, SWT.CHECK);
		btnAnonym.setText(Msg.RemoteResourceDialog_anonymous);
		btnAnonym.setSelection(false);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, false, false);
		data.horizontalSpan = 3;
		btnAnonym.setLayoutData(data);

		Composite cmpUsername = DialogUtil.createComposite(parent, 3, GridData.FILL_HORIZONTAL | GridData.BEGINNING, false);
		Label label = new Label(cmpUsername, SWT.NONE);
		label.setText(Msg.RemoteResourceDialog_username);
		setLabelWidthHint(label);

		txtUsername = new Text(cmpUsername, SWT.BORDER);
		data = new GridData(SWT.FILL, SWT.NONE, true, false);
		data.horizontalSpan = 2;
		txtUsername.setLayoutData(data);

		cmpPwd = DialogUtil.createComposite(parent, 3, GridData.FILL_HORIZONTAL | GridData.BEGINNING, false);
		label = new Label(cmpPwd, SWT.NONE);
		label.setText(Msg.RemoteResourceDialog_password);
		setLabelWidthHint(label);

		txtPassword = new Text(cmpPwd, SWT.PASSWORD | SWT.BORDER);
		data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		txtPassword.setLayoutData(data);

		createSshToolbar(cmpPwd);
		cmpPwd.layout();
	}

	/**
	 * Puts Cancel before OK on macOS and OK first elsewhere; OK is the default button on both.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		if (OS.OSX) {
			createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
			createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		}
		else {
			createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
			createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		}
	}

	/**
	 * Two-column grid holding one label-and-chooser row for encoding and one for line ending.
	 */
	private void createCharsetChooser(Composite parent, IPreferenceStore prefs) {
		Composite indentArea = DialogUtil.createComposite(parent, 2, GridData.FILL_HORIZONTAL | GridData.BEGINNING, false);
		createEncodingControls(indentArea, prefs);
		createDelimiterControls(indentArea, prefs);
	}

	@Override
	protected Control createContents(Composite parent) {
		Control contents = super.createContents(parent);
		// Runs after super has built the contents, so the minimum size accounts for every control.
		UiUtil.enforceMinDialogSize(getShell());
		return contents;
	}

	private void createDelimiterControls(Composite parent, IPreferenceStore prefs) {
		GridData gridData = new GridData();
		gridData.verticalAlignment = SWT.TOP;
		Label lblDelimiter = new Label(parent, SWT.NONE);
		lblDelimiter.setLayoutData(gridData);
		lblDelimiter.setText(UIMsg.FileDlg_lineEnding);

		leChooser = new LineEndingChooser(parent, SWT.DROP_DOWN | SWT.READ_ONLY, false, true, prefs);
		leChooser.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
	}

	/**
	 * Order matters here: the combos are filled only after their controls exist, listeners are
	 * installed after every field exists, and the stored URI is loaded before initializePort so
	 * the port field shows that URI's port rather than the default.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite dialogArea = (Composite) super.createDialogArea(parent);
		String resource = fileDialog ? Msg.RemoteResourceDialog_file : Msg.RemoteResourceDialog_folder;
		String title = open ? Msg.RemoteResourceDialog_selectTitle : Msg.RemoteResourceDialog_saveTitle;
		getShell().setText(NLS.bind(title, roleName, resource));
		createUriControl(dialogArea);
		createRecentControl(dialogArea);

		// Host
		DialogUtil.insertSpace(dialogArea, true);
		createHostControls(dialogArea);
		fillSchemeCombo();
		fillRecentCombo();

		// Authentication
		DialogUtil.insertSpace(dialogArea, true);
		createAuthenticationControls(dialogArea);

		// Charset
		if (fileDialog) {
			DialogUtil.insertSpace(dialogArea, true);
			createCharsetChooser(dialogArea, prefs);
			if (locale != null)
				csChooser.setSelectedLocale(locale);
			else if (encoding != null)
				csChooser.setSelectedEncoding(encoding);
			if (!StringUtil.isEmpty(lineEnding))
				leChooser.setSelectedDelimiter(lineEnding);
		}

		// Cloud authorization
		cloudComposite = new WebAuthComposite(parent, SWT.NONE, new WebAuthComposite.IAuthListener() {

			@Override
			public void successfulAuth(AuthToken authToken) {
				UiExecutor.instance().asyncExec(getParentShell().getDisplay(), new Runnable() {

					@Override
					public void run() {
						updateButtons();
					}
				});
			}

			@Override
			public void successfulDeAuth(AuthToken authToken) {
				UiExecutor.instance().asyncExec(getParentShell().getDisplay(), new Runnable() {

					@Override
					public void run() {
						updateButtons();
					}
				});
			}
		} , VfsService.DROPBOX, new RemoteResourceSheet.IResourceDialogInfo() {
			@Override public boolean isFileDialog() { return fileDialog; }
			@Override public boolean isOpen() { return open; }
			@Override public UriInfo mruUriInfo() { return mruUriInfo; }
			@Override public IPreferenceStore prefs() { return prefs; }
			@Override public Role role() { return role; }
			@Override public String roleName() { return roleName; }
			@Override public void updateButtons() { RemoteResourceDialog.this.updateButtons(); }
		});
		if (!Capability.CLOUD_STORAGE.editions().contains(AddonInfoUtil.addonInfo().edition()))
			cloudComposite.setEnabled(false); // as WebAuthPrefPage: cloud storage only for licensed editions

		createTestControl(dialogArea);
		installListeners();

		if (mruUriInfo != null)
			uriInfoChanged(mruUriInfo);

		// Sets the enabled state of the credential fields from the check box, which the stored URI
		// may have just changed, and refreshes the preview.
		toggleAnonymousUser();

		initializePort();
		updateToolbarVisibility();
		// The read-only preview is skipped by Tab, so keyboard focus moves only through the
		// editable fields.
		DialogUtil.removeControlFromTabOrder(txtUri, dialogArea);
		applyDialogFont(dialogArea);
		txtHost.setFocus();
		attachWebHelp(dialogArea, UiUtil.HelpContext.DIALOG, "open-remote-file");

		return dialogArea;
	}

	private void createEncodingControls(Composite parent, IPreferenceStore prefs) {
		GridData gridData = new GridData();
		gridData.verticalAlignment = SWT.TOP;
		Label label = new Label(parent, SWT.NONE);
		label.setLayoutData(gridData);
		label.setText(UIMsg.FileDlg_encoding);

		csChooser = new EncodingChooser(parent, SWT.DROP_DOWN | SWT.READ_ONLY, false, open, prefs);
		csChooser.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
	}

	/**
	 * Builds three rows: protocol and port, host with the options toolbar, and the path. The port
	 * field is sized for five digits, enough for 65535.
	 */
	private void createHostControls(Composite parent) {
		Composite cmp = DialogUtil.createComposite(parent, 4, GridData.FILL_HORIZONTAL | GridData.BEGINNING, false);
		Label label = new Label(cmp, SWT.NONE);
		label.setText("Protocol:");
		setLabelWidthHint(label);
		cbScheme = new Combo(cmp, SWT.READ_ONLY | SWT.DROP_DOWN | SWT.BORDER);
		cbScheme.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		label = new Label(cmp, SWT.NONE);
		label.setText(Msg.RemoteResourceDialog_port);
		txtPort = new Text(cmp, SWT.BORDER);
		GridData data = new GridData(GridData.FILL, SWT.CENTER, false, false);
		data.widthHint = UiUtil.stringExtent("99999", txtPort);
		txtPort.setLayoutData(data);

		cmpHost = DialogUtil.createComposite(parent, 3, GridData.FILL_HORIZONTAL | GridData.BEGINNING, false);
		label = new Label(cmpHost, SWT.NONE);
		label.setText(Msg.RemoteResourceDialog_server);
		setLabelWidthHint(label);
		data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.widthHint = convertHorizontalDLUsToPixels(HOST_WIDTH_HINT);

		txtHost = new Text(cmpHost, SWT.BORDER);
		txtHost.setLayoutData(data);

		createOptionsToolbar(cmpHost);
		cmpHost.layout();

		Composite cmpPath = DialogUtil.createComposite(parent, 4, GridData.FILL_HORIZONTAL | GridData.BEGINNING, false);
		label = new Label(cmpPath, SWT.NONE);
		String resource = fileDialog ? Msg.RemoteResourceDialog_file : Msg.RemoteResourceDialog_folder;
		label.setText(NLS.bind(Msg.RemoteResourceDialog_initialPath, resource));
		setLabelWidthHint(label);
		txtPath = new Text(cmpPath, SWT.BORDER);
		data = new GridData(SWT.FILL, SWT.NONE, true, false);
		data.horizontalSpan = 3;
		txtPath.setLayoutData(data);
		txtPath.setToolTipText(NLS.bind(Msg.RemoteResourceDialog_pathTooltip, resource.toLowerCase()));
	}

	/**
	 * Builds a new menu from the current scheme and props each time it opens. FTPS gets the
	 * explicit-mode toggle, FTP and FTPS get passive mode, and all three FTP-style schemes get
	 * user-dir-as-root; every toggle writes its value straight into props.
	 */
	private Menu createOptionsMenu(Composite parent) {
		assert parent != null;
		Menu menu = new Menu(parent);
		String scheme = getSelectedScheme();
		if ("ftps".equals(scheme)) {
			MenuItem miExplicit = new MenuItem(menu, SWT.CHECK);
			miExplicit.setText(Msg.RemoteResourceDialog_explicit);
			boolean explicit = isExplicit();
			miExplicit.setSelection(explicit);
			miExplicit.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent event) {
					setProperty(UriInfoKey.EXPLICIT_MODE, miExplicit.getSelection());
					// The default port depends on explicit mode, so schemeChanged(null) rewrites
					// the port field from the scheme default for the new mode and refreshes the
					// preview.
					schemeChanged(null);
				}
			});
		}
		if ("ftp".equals(scheme) || "ftps".equals(scheme)) {
			MenuItem miPassive = new MenuItem(menu, SWT.CHECK);
			miPassive.setText(Msg.RemoteResourceDialog_passive);
			boolean passive = isPassive();
			miPassive.setSelection(passive);
			miPassive.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent event) {
					setProperty(UriInfoKey.PASSIVE_MODE, miPassive.getSelection());
				}
			});
		}
		assert "ftp".equals(scheme) || "sftp".equals(scheme) || "ftps".equals(scheme);

		MenuItem miUserRoot = new MenuItem(menu, SWT.CHECK);
		miUserRoot.setText(Msg.RemoteResourceDialog_userDir);
		boolean userRoot = isUserDirRoot();
		miUserRoot.setSelection(userRoot);
		miUserRoot.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				setProperty(UriInfoKey.USER_DIR_IS_ROOT, miUserRoot.getSelection());
			}
		});

		return menu;
	}

	/**
	 * The drop-down item opens the options menu just below itself; the item bounds are converted
	 * to display coordinates because Menu.setLocation expects them.
	 */
	private void createOptionsToolbar(Composite parent) {
		assert parent != null;
		tbOptions = new ToolBar(parent, SWT.NONE);
		tbOptions.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER, false, false));
		final ToolItem ti = new ToolItem(tbOptions, SWT.DROP_DOWN);
		ti.setText(Msg.RemoteResourceDialog_options);
		ti.setToolTipText(Msg.RemoteResourceDialog_optionsTooltip);
		ti.addSelectionListener(new SelectionAdapter() {
			private Menu menu; // the menu shown last: disposed when the next one is made

			@Override
			public void widgetSelected(SelectionEvent event) {
				Rectangle rcItem = ti.getBounds();
				Point pt = new Point(rcItem.x, rcItem.y + rcItem.height);
				pt = tbOptions.toDisplay(pt);
				if (menu != null)
					menu.dispose();
				menu = createOptionsMenu(parent);
				menu.setLocation(pt.x, pt.y);
				menu.setVisible(true);
			}
		});
		tbOptions.pack();
	}

	private void createRecentControl(Composite parent) {
		Composite cmp = DialogUtil.createComposite(parent, 2, GridData.FILL_HORIZONTAL | GridData.BEGINNING, false);
		Label label = new Label(cmp, SWT.NONE);
		label.setText(Msg.RemoteResourceDialog_recent);
		cbRecent = new Combo(cmp, SWT.READ_ONLY | SWT.DROP_DOWN | SWT.BORDER);
		cbRecent.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
	}

	/**
	 * The SSH menu is built once: choose a key file (starting in ~/.ssh, else the home folder),
	 * enter a passphrase, or clear both. uriInfoChanged reads the first toolbar item, created
	 * here, to show the chosen key path as its tooltip.
	 */
	private void createSshToolbar(Composite parent) {
		tbSsh = new ToolBar(parent, SWT.NONE);
		tbSsh.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER, false, false));

		final Menu menu = new Menu(parent);
		MenuItem miKey = new MenuItem(menu, SWT.PUSH);
		miKey.setText(Msg.RemoteResourceDialog_selectKey);
		miKey.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				String path = Const.USER_HOME + "/.ssh";
				if (!FileUtil.absolutelyExists(path))
					path = Const.USER_HOME;
				FileDialog dialog = new OSFileDialog(getShell(), SWT.OPEN);
				if (FileUtil.absolutelyExists(path)) {
					dialog.setFilterPath(path);
					dialog.setFileName("id_rsa");
				}
				path = dialog.open();
				if (path == null)
					return; // cancelled: the key chosen before stays
				// A chosen path that isn't an existing regular file removes the SSH key.
				if (FileUtil.absolutelyExists(path) && new File(path).isFile())
					setProperty(UriInfoKey.SSH_KEY, path);
				else
					removeProperty(UriInfoKey.SSH_KEY);
			}
		});
		MenuItem miPassphrase = new MenuItem(menu, SWT.PUSH);
		miPassphrase.setText(Msg.RemoteResourceDialog_specifyPassphrase);
		miPassphrase.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				PassphraseDialog dlg = new PassphraseDialog(getShell());
				String passphrase = "";
				// Prefills from the most-recent URI's passphrase; a cancelled dialog leaves the
				// stored passphrase as it was.
				if (mruUriInfo != null) {
					passphrase = mruUriInfo.sshPassphrase();
					if (!passphrase.isEmpty())
						dlg.setPassphrase(passphrase);
				}
				if (dlg.open() == Window.OK) {
					passphrase = dlg.getPassphrase();
					setProperty(UriInfoKey.SSH_PASSPHRASE, passphrase);
				}
			}
		});
		final ToolItem ti = new ToolItem(tbSsh, SWT.DROP_DOWN);

		MenuItem miClear = new MenuItem(menu, SWT.PUSH);
		miClear.setText(Msg.RemoteResourceDialog_clearSettings);
		miClear.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				removeProperty(UriInfoKey.SSH_KEY);
				removeProperty(UriInfoKey.SSH_PASSPHRASE);
				ti.setToolTipText(Msg.RemoteResourceDialog_sshTooltip);
			}
		});
		ti.setText(Msg.RemoteResourceDialog_ssh);
		ti.setToolTipText(Msg.RemoteResourceDialog_sshTooltip);
		ti.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				Rectangle rcItem = ti.getBounds();
				Point pt = new Point(rcItem.x, rcItem.y + rcItem.height);
				pt = tbSsh.toDisplay(pt);
				menu.setLocation(pt.x, pt.y);
				menu.setVisible(true);
			}
		});
		tbSsh.pack();
	}

	private void createTestControl(Composite parent) {
		Composite cmp = DialogUtil.createComposite(parent, 1, GridData.FILL_HORIZONTAL | GridData.BEGINNING, false);
		Button btnTest = new Button(cmp, SWT.NONE);
		btnTest.setText(Msg.RemoteResourceDialog_testConnection);
		btnTest.setLayoutData(new GridData(SWT.END, SWT.NONE, true, false));
		btnTest.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				testConnection();
			}
		});
	}

	private void createUriControl(Composite cmpDialog) {
		txtUri = new StyledText(cmpDialog, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP);
		txtUri.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		txtUri.setBackground(cmpDialog.getBackground());
	}

	/**
	 * Loads the recent URIs for this dialog's file or folder type and role; the most-recent URI is
	 * preselected only when at least one entry passed the filter in addRecentUri.
	 */
	private void fillRecentCombo() {
		List<UriInfo> uris = App.instance().docBoss().recentUriInfos(fileDialog ? FileType.FILE : FileType.FOLDER, role);
		for (UriInfo uriInfo : uris) {
			addRecentUri(uriInfo);
		}
		int itemCount = cbRecent.getItemCount();
		if (itemCount > 0)
			selectMruUriInRecentCombo();
	}

	/**
	 * The first label, FTP, is the default selection; the visible item count equals the item count
	 * so the whole list opens without scrolling.
	 */
	private void fillSchemeCombo() {
		cbScheme.setItems(schemes.keySet().toArray(new String[schemes.size()]));
		cbScheme.select(0);
		cbScheme.setVisibleItemCount(cbScheme.getItemCount());
	}

	/**
	 * Insertion order is the combo order and defines each scheme's index, so reordering these
	 * calls changes which index getSchemeIndex returns.
	 */
	private void fillSchemeList() {
		schemes.put(Msg.RemoteResourceDialog_scheme_ftp, VfsService.FTP.scheme());
		schemes.put(Msg.RemoteResourceDialog_scheme_sftp, VfsService.SFTP.scheme());
		schemes.put(Msg.RemoteResourceDialog_scheme_ftps, VfsService.FTPS.scheme());
		if (open && fileDialog) {
			schemes.put(Msg.RemoteResourceDialog_scheme_http, VfsService.HTTP.scheme());
			schemes.put(Msg.RemoteResourceDialog_scheme_https, VfsService.HTTPS.scheme());
		}
		schemes.put(Msg.RemoteResourceDialog_scheme_webdav, VfsService.WEBDAV.scheme());
		schemes.put(Msg.RemoteResourceDialog_scheme_webdavs, VfsService.WEBDAVS.scheme());
		schemes.put(Msg.RemoteResourceDialog_scheme_dropbox, VfsService.DROPBOX.scheme());
		schemes.put(Msg.RemoteResourceDialog_scheme_googleDrive, VfsService.GOOGLE.scheme());
	}

	@Override
	public String[] getFilterExtensions() {
		return null;
	}

	@Override
	public String[] getFilterNames() {
		return null;
	}

	@Override
	protected int getShellStyle() {
		return super.getShellStyle() | SWT.RESIZE | SWT.SHEET;
	};

	@Override
	public String getFilterPath() {
		return null;
	}

	private String getHost() {
		String scheme = getSelectedScheme() + "://";
		String host = txtHost.getText().trim();
		if (host.startsWith(scheme))
			host = host.substring(scheme.length(), host.length());
		if (scheme.equalsIgnoreCase("webdav://") && host.startsWith("http://"))
			host = host.substring("http://".length(), host.length());
		if (scheme.equalsIgnoreCase("webdavs://") && host.startsWith("https://"))
			host = host.substring("https://".length(), host.length());

		if (host.endsWith("/"))
			host = host.substring(0, host.length() - 1);
		return host;
	}

	private String getMruUri() {
		return mruUriInfo != null ? mruUriInfo.uri() : "";
	}

	/**
	 * A port written in the URI wins; otherwise the default port for the URI's scheme, or for the
	 * selected scheme when there is no URI, is used under the current FTPS mode.
	 */
	private int getPort(URI uri) {
		int port = uri != null ? uri.getPort() : -1;
		if (port != -1)
			return port;

		String scheme = uri != null ? uri.getScheme() : getSelectedScheme();
		return VfsUtil.getDefaultPort(scheme, isExplicit());
	}

	@Override
	public Object getProperty(UriInfoKey key) {
		return props().get(key);
	}

	/**
	 * Lowercases the scheme and returns its position in the scheme map, which is also its combo
	 * index, so "SFTP" matches "sftp"; it returns -1 when the dialog doesn't offer the scheme.
	 */
	private int getSchemeIndex(String scheme) {
		scheme = StringUtil.makeSafe(scheme).toLowerCase();
		int index = 0;
		for (Map.Entry<String, String> entry : schemes.entrySet()) {
			if (entry.getValue().equals(scheme))
				return index;
			index++;
		}
		return -1;
	}

	/**
	 * The combo shows display labels, so the label is mapped back to the scheme string.
	 */
	private String getSelectedScheme() {
		return schemes.get(cbScheme.getText());
	}

	/**
	 * Fills the preview and lays out the shell before super computes the initial size, so the
	 * wrapped URI text is included in the dialog height.
	 */
	@Override
	protected void initializeBounds() {
		showUri();
		getShell().layout(true, true);
		super.initializeBounds();
	}

	private void initializePort() {
		txtPort.setText(Integer.toString(getPort(uri)));
	}

	private void installListeners() {
		cbRecent.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				int selIx = cbRecent.getSelectionIndex();
				uriInfoChanged(selIx == -1 ? null : recentUris.get(selIx));
			}
		});

		cbScheme.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				schemeChanged(null);
			}
		});

		btnAnonym.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				toggleAnonymousUser();
			}
		});

		txtHost.addKeyListener(onKey);
		txtPath.addKeyListener(onKey);
		txtPort.addKeyListener(onKey);
		txtUsername.addKeyListener(onKey);

		txtHost.addFocusListener(onFocus);
		txtHost.addMouseListener(onMouse);
		txtPort.addFocusListener(onFocus);
		txtPort.addMouseListener(onMouse);
		txtPath.addFocusListener(onFocus);
		txtPath.addMouseListener(onMouse);
		txtUsername.addFocusListener(onFocus);
		txtUsername.addMouseListener(onMouse);
		txtPassword.addFocusListener(onFocus);
		txtPassword.addMouseListener(onMouse);
	}

	private boolean isAnonymous() {
		return btnAnonym.getSelection();
	}

	/**
	 * An explicit-mode value in props overrides the preference default.
	 */
	private boolean isExplicit() {
		Boolean prop = (Boolean) getProperty(UriInfoKey.EXPLICIT_MODE);
		boolean explicit;
		if (prop != null)
			explicit = prop;
		else
			explicit = prefs.getBoolean(PrefKey.R_EXPLICIT_MODE.toString());
		return explicit;
	}

	/**
	 * A passive-mode value in props overrides the preference default.
	 */
	private boolean isPassive() {
		Boolean prop = (Boolean) getProperty(UriInfoKey.PASSIVE_MODE);
		boolean passive;
		if (prop != null)
			passive = prop;
		else
			passive = prefs.getBoolean(PrefKey.R_PASSIVE_MODE.toString());
		return passive;
	}

	/**
	 * Unlike the two mode getters, this one writes the preference default into props when no value
	 * is set, so the menu check and the resulting UriInfo both carry a concrete value.
	 */
	private boolean isUserDirRoot() {
		boolean userRoot = true;
		Boolean prop = (Boolean) getProperty(UriInfoKey.USER_DIR_IS_ROOT);
		if (prop != null)
			userRoot = prop;
		else {
			userRoot = prefs.getBoolean(PrefKey.R_USER_DIR_IS_ROOT.toString());
			setProperty(UriInfoKey.USER_DIR_IS_ROOT, userRoot);
		}
		return userRoot;
	}

	/**
	 * The result must be built while the widgets still exist, that is, before super closes and
	 * disposes them.
	 */
	@Override
	protected void okPressed() {
		constructUriInfo();
		super.okPressed();
	}

	/**
	 * Created on first use; the initial capacity is only a sizing hint.
	 */
	private Map<UriInfoKey, Object> props() {
		if (props == null)
			props = new HashMap<UriInfoKey, Object>(2);
		return props;
	}

	@Override
	public void removeProperty(UriInfoKey key) {
		props().remove(key);
	}

	/**
	 * Rewrites the port field from the given URI, or from the scheme default when uri is null, so
	 * a port typed earlier is replaced after a scheme switch; it then refreshes the preview,
	 * toolbars and OK state.
	 */
	private void schemeChanged(URI uri) {
		txtPort.setText(Integer.toString(getPort(uri)));
		showUri();
		updateToolbarVisibility();
		updateButtons();
	}

	/**
	 * If the most-recent URI is already first in recentUris, it is only selected; otherwise its
	 * text is inserted at the top of the combo and selected.
	 */
	private void selectMruUriInRecentCombo() {
		if (mruUriInfo == null)
			return;

		String uri = getMruUri();
		assert !uri.isEmpty();

		int uriIx = recentUris.indexOf(mruUriInfo);
		if (uriIx == 0)
			cbRecent.select(0);
		else {
			cbRecent.add(uri, 0);
			cbRecent.select(0);
			cbRecent.setVisibleItemCount(cbRecent.getItemCount());
		}
	}

	/**
	 * Sets the check box and then applies its effect on the fields and the preview.
	 */
	private void setAnonymous(boolean anonymous) {
		btnAnonym.setSelection(anonymous);
		toggleAnonymousUser();
	}

	@Override
	public void setFilterExtensions(String[] extensions) {
	}

	@Override
	public void setFilterNames(String[] names) {
	}

	@Override
	public void setFilterPath(String string) {
	}

	private void setLabelWidthHint(Control label) {
		if (labelWidthHint == 0)
			calculateLabelWidthHint(label);
		GridData data = new GridData();
		data.widthHint = labelWidthHint;
		label.setLayoutData(data);
	}

	@Override
	public void setProperty(UriInfoKey key, Object value) {
		props().put(key, value);
	}

	@Override
	public void setSelectedEncoding(TextEncoding encoding) {
		this.encoding = Checker.notNull(encoding, "encoding");
	}

	@Override
	public void setSelectedLineEnding(String lineDelimiter) {
		lineEnding = lineDelimiter;
	}

	@Override
	public void setSelectedLocale(Locale locale) {
		this.locale = locale;
	}

	@Override
	public void setShowLineEnding(boolean show) {
	}

	/**
	 * open() returns once the dialog closes; the result is returned only for OK, and null signals
	 * cancel.
	 */
	@Override
	public UriInfo show() {
		return open() == OK ? uriInfo : null;
	}

	private void showIndicator(Control control) {
	}

	/**
	 * Called from the test thread: the alert work is handed to the UI executor, and the disposed
	 * check is repeated inside the runnable because the dialog may close before the runnable runs.
	 */
	private void showTestResult(final Shell shell, final boolean showAlert, final String alertText,
			final int alertIcon, final Control control) {
		if (shell.isDisposed())
			return;

		UiExecutor.instance().execute(new Runnable() {

			@Override
			public void run() {
				if (!shell.isDisposed()) {
					showAlert(showAlert, alertText, alertIcon);
					if (control != null)
						showIndicator(control);
				}
			}
		});
	}

	/**
	 * Reports the host text as typed and names the host field as the field at fault.
	 */
	private void showUnknownHostError() {
		String alertText = NLS.bind(Msg.RemoteResourceDialog_unknownHost, txtHost.getText());
		showTestResult(getShell(), true, alertText, MessageDialog.ERROR, txtHost);
	}

	/**
	 * The preview is replaced as a whole and styled bold across its full length.
	 */
	private void showUri() {
		String uriString = constructUri(true);
		txtUri.setText(uriString);
		StyleRange styleRange = new StyleRange();
		styleRange.start = 0;
		styleRange.length = uriString.length();
		styleRange.fontStyle = SWT.BOLD;
		txtUri.setStyleRange(styleRange);
	}

	/**
	 * Checks the current settings: an empty host does nothing. The host name is resolved on the UI
	 * thread first, and an unresolvable host stops the test with an error. A daemon thread then
	 * resolves the target: plain SFTP URIs through the SSH factory's root, and everything else
	 * through the VFS, where an IMAGINARY type means nothing exists at the path. Building the
	 * UriInfo here also stores the password and passphrase, just as OK does.
	 */
	private void testConnection() {
		if (StringUtil.isEmpty(txtHost.getText()))
			return;

		final Shell shell = getShell();

		showAlert(true, NLS.bind(Msg.RemoteResourceDialog_connecting, cbScheme.getText()), MessageDialog.INFORMATION);
		clearIndicators();

		final String scheme = getSelectedScheme();
		// The monitor guards the thread field, which the finally block of the previous test thread
		// may be clearing at the same time.
		synchronized (this) {
			constructUriInfo();

			try {
				URI uri = new URI(uriInfo.uri(), true);
				String host = uri.getHost();
				// Only checks that the name resolves; the connection itself is opened later on the
				// background thread.
				InetAddress.getByName(host);
			}
			catch (UnknownHostException | URIException e1) {
				LOG.warn("Cannot construct URI from: " + uriInfo, e1);
				showUnknownHostError();
				return;
			}

			thread = new Thread() {

				@Override
				public void run() {
					try {
						String alertText;
						try {
							if (VfsResourceFactory.isPlainSftpUri(uriInfo)) {
								boolean exists = SshjResourceFactory.resolveRoot(uriInfo).exists();
								if (!exists) {
									alertText = Msg.RemoteResourceDialog_invalidUri;
									showTestResult(shell, true, alertText, MessageDialog.ERROR, txtPath);
									return;
								}
							}
							else {
								FileObject fileObject = VfsResourceFactory.staticResolveFile(uriInfo);
								if (fileObject.getType() == org.apache.commons.vfs2.FileType.IMAGINARY) {
									alertText = Msg.RemoteResourceDialog_invalidUri;
									showTestResult(shell, true, alertText, MessageDialog.ERROR, txtPath);
									return;
								}
							}
						}
						catch (IOException ex) {
							LOG.warn("Failed to connect to remote resource: " + uriInfo, ex);
							alertText = Alerts.fetchErrorMessage(ex);
							// Errors whose message contains " as user " are credential failures,
							// so the result is reported against both the username and the password
							// field.
							if (alertText.indexOf(" as user ") != -1) {
								showTestResult(shell, true, alertText, MessageDialog.ERROR, txtUsername);
								showTestResult(shell, true, alertText, MessageDialog.ERROR, txtPassword);
							}
							else
								showTestResult(shell, true, alertText, MessageDialog.ERROR, null);
							return;
						}
						catch (Throwable ex) {
							LOG.warn("Failed to connect to remote resource: " + uriInfo, ex);
							showTestResult(shell, true, Alerts.fetchErrorMessage(ex), MessageDialog.ERROR, null);
							return;
						}
						alertText = NLS.bind(Msg.RemoteResourceDialog_connectSucceeded, scheme);
						showTestResult(shell, true, alertText, MessageDialog.INFORMATION, null);
					}
					finally {
						// A newer test may have replaced the field, so only the thread that is
						// still recorded clears it.
						synchronized (RemoteResourceDialog.this) {
							if (thread == Thread.currentThread())
								thread = null;
						}
					}
				}
			};
			// A daemon thread doesn't keep the JVM alive if the application exits while a slow
			// server is still being probed.
			thread.setDaemon(true);
			thread.start();
		}
	}

	/**
	 * Disables the credential fields but keeps their text; constructUri skips them while anonymous
	 * is checked.
	 */
	private void toggleAnonymousUser() {
		ControlUtil.enableControls(new Control[] { txtUsername, txtPassword }, !btnAnonym.getSelection());
		showUri();
	}

	/**
	 * Cloud schemes enable OK only after authorization is complete, and other schemes always
	 * enable it; getButton returns null before the button bar exists, so an early call changes
	 * nothing.
	 */
	private void updateButtons() {
		String scheme = getSelectedScheme();
		boolean enabled = true;
		if (VfsUtil.isCloudScheme(scheme))
			enabled = cloudComposite.isDoneAuthorizing();
		Button button = getButton(IDialogConstants.OK_ID);
		if (button != null)
			button.setEnabled(enabled);
	}

	/**
	 * Toggling a toolbar's exclude flag together with its grid's column count keeps a hidden
	 * toolbar from leaving an empty cell. For example, WebDAV hides both toolbars, so the host and
	 * password rows drop to two columns; SFTP shows both.
	 */
	private void updateToolbarVisibility() {
		String scheme = getSelectedScheme();
		txtHost.setToolTipText(NLS.bind(Msg.RemoteResourceDialog_hostTooltip, (scheme + "://")));

		boolean showOptionsTB = "sftp".equals(scheme) || "ftp".equals(scheme) || "ftps".equals(scheme);
		((GridData) tbOptions.getLayoutData()).exclude = !showOptionsTB;
		((GridLayout) cmpHost.getLayout()).numColumns = showOptionsTB ? 3 : 2;

		boolean showSshTB = "sftp".equals(scheme);
		((GridData) tbSsh.getLayoutData()).exclude = !showSshTB;
		((GridLayout) cmpPwd.getLayout()).numColumns = showSshTB ? 3 : 2;

		getShell().layout(true, true);
	}

	/**
	 * Loads a URI into the fields: props are replaced by the URI's own properties, and the
	 * password is read back from secure preferences under the key constructUriInfo writes. An
	 * empty username or "anonymous" checks the anonymous box. The scheme is selected and
	 * schemeChanged then sets the port from the parsed URI. An empty URI string stops after the
	 * props are copied, and a parse failure is logged with the fields left as they are.
	 */
	private void uriInfoChanged(UriInfo uriInfo) {
		assert uriInfo != null;
		this.uriInfo = uriInfo;

		props().clear(); // the settings of a URI picked before don't carry over
		Map<UriInfoKey, Object> uriProps = uriInfo.properties();
		if (!uriProps.isEmpty()) {
			props().putAll(uriProps);
		}

		String uri = uriInfo.uri();
		if (StringUtil.isEmpty(uri))
			return;

		try {
			// The second argument tells the parser whether the text is already escaped, so URIs
			// are read the same way whether or not they were escaped when stored.
			this.uri = new URI(uri, UriUtil.isEscaped(uri));
			String username = uriInfo.username();
			String password = "";
			if (!username.isEmpty()) {
				String pwdKey = UriUtil.constructUriPasswordPrefKey(uri, username);
				password = SecurePrefsUtil.get(pwdKey, "");
			}
			boolean anonymous = StringUtil.isEmpty(username) || username.equalsIgnoreCase("anonymous");
			String path = StringUtil.makeSafe(this.uri.getPath());
			if (anonymous) {
				setAnonymous(true);
			}
			else {
				txtUsername.setText(username);
				txtPassword.setText(password);
			}
			txtPath.setText(path);
			txtHost.setText(StringUtil.makeSafe(this.uri.getHost()));
			int schemeIx = getSchemeIndex(this.uri.getScheme());
			if (schemeIx != -1)
				cbScheme.select(schemeIx);
			schemeChanged(this.uri);
			ToolItem tiSshKey = tbSsh.getItem(0);
			String sshKey = (String) uriInfo.property(UriInfoKey.SSH_KEY, "");
			if (!sshKey.isEmpty())
				tiSshKey.setToolTipText(sshKey);

			txtHost.setToolTipText(NLS.bind(Msg.RemoteResourceDialog_hostTooltip, this.uri.getScheme() + "://"));
		}
		catch (URIException ex) {
			LOG.error("Couldn't create URI for " + uri, ex);
		}
	}

	/**
	 * Accepts 0 through 65535. A valid port clears the alert only when it is the port-range alert,
	 * leaving other alerts in place; "70000" or "abc" shows the range error and returns false, so
	 * constructUri falls back to the default port.
	 */
	private boolean verifyPort(String strPort) {
		if (StringUtil.isEmpty(strPort))
			return false;
		try {
			int newPort = Integer.parseInt(txtPort.getText());
			if (newPort < 0 || newPort > 65535)
				throw new NumberFormatException();
			IAlert alert = alert();
			if (ObjectUtil.areEqual(alert != null ? alert.getText() : null,
					Msg.RemoteResourceDialog_portNumberOutOfRange)) {
				showAlert(false, "", MessageDialog.NONE);
			}
		}
		catch (NumberFormatException ex) {
			showAlert(true, Msg.RemoteResourceDialog_portNumberOutOfRange, MessageDialog.ERROR);
			LOG.error(null, ex);
			return false;
		}
		return true;
	}
}
