/*
 * Lets the user pick a remote file or folder by host, port, path and credentials, and turns those
 * fields into a URI string and a UriInfo whose option flags, SSH key and passphrase live in the
 * props() map. Key presses in the host, port, path and username fields queue a showUri refresh,
 * and the options and SSH toolbar menus write straight into the same property map.
 * constructUriInfo reads the fields and choosers, saves password and passphrase to secure
 * preferences and returns the new UriInfo. uriInfoChanged works the other way, filling the fields
 * from a picked UriInfo. testConnection builds the UriInfo, checks that the host name resolves,
 * then resolves the resource on a daemon thread and reports back through showTestResult.
 */
package com.garmedor.vfs.internal.ui.dialogs;

import com.garmedor.PrefKey;
import com.garmedor.UriInfo;
import com.garmedor.ui.Alerts;
import com.garmedor.ui.ControlUtil;
import com.garmedor.ui.EncodingChooser;
import com.garmedor.ui.IAlert;
import com.garmedor.ui.LineEndingChooser;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.UiUtil;
import com.garmedor.vfs.internal.Msg;
import com.garmedor.vfs.internal.SecurePrefsUtil;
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
import com.deltopia.util.Const;
import com.deltopia.util.logging.Logger;
import com.deltopia.util.logging.LoggerFactory;
import com.deltopia.vfs.util.UriUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.vfs2.FileObject;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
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
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * All widget fields are set by createControls, which the constructor calls, so every method below
 * can assume the widgets exist once construction has finished.
 */
public class UserPwdAuthComposite extends AuthComposite {
	/**
	 * Host row cells: server label, host text, port label, port text and options toolbar;
	 * updateToolbarVisibility drops this to 4 when the toolbar is excluded.
	 */
	private static final int CMP_HOST_COL_COUNT = 5;
	/**
	 * Given in dialog units and converted to pixels in createHostControls.
	 */
	private static final int HOST_WIDTH_HINT = 120;
	private static final Logger LOG = LoggerFactory.getLogger(UserPwdAuthComposite.class);

	private Button btnAnonym;
	private Composite cmpHost;
	private Composite cmpPwd;
	private EncodingChooser csChooser;

	/**
	 * Read only by createControls, which preselects a locale if one is set, otherwise this
	 * encoding, and then this line ending.
	 */
	private TextEncoding encoding;

	/**
	 * Maps a control to a label placed beside it; clearIndicators takes one grid column away from
	 * the label's parent for each label it disposes.
	 */
	private Map<Control, Label> indicators;
	private LineEndingChooser leChooser;
	private String lineEnding;
	private Locale locale;

	/**
	 * Shared by the host, port, path, username and password fields; gaining focus selects all
	 * editable text and records in selections whether that text was non-blank, so onMouse can
	 * restore the select-all after the click that gave focus.
	 */
	private final FocusListener onFocus = new FocusListener() {
		@Override
		public void focusGained(FocusEvent event) {
			Text textControl = (Text) event.widget;
			if (textControl.getEditable()) {
				textControl.selectAll();
				// Example: a port field holding "  " trims to empty and records false, so the next
				// mouse-down does not reselect it.
				Boolean hasSelection = textControl.getSelectionText().trim().length() != 0;
				selections.put(textControl, hasSelection);
			}
		}

		@Override
		public void focusLost(FocusEvent event) {
			((Text) event.widget).setSelection(0,0);
		}
	};

	/**
	 * Key events arrive before the Text widget applies the keystroke, so showUri is posted with
	 * asyncExec and runs after the event is handled, when the field already shows the new text.
	 */
	private KeyListener onKey = new KeyAdapter() {
		@Override
		public void keyPressed(KeyEvent event) {
			UiExecutor.instance().asyncExec(event.widget.getDisplay(), new Runnable() {
				@Override
				public void run() {
					showUri(); //Control texts at this point have NOT been updated yet!
				}
			});
		}

	};

	/**
	 * Only the first mouse-down after focus re-selects everything, because the flag is cleared;
	 * later clicks place the caret as usual.
	 */
	private final MouseAdapter onMouse = new MouseAdapter() {
		@Override
		public void mouseDoubleClick(MouseEvent event) {
			((Text) event.widget).selectAll();
		}

		@Override
		public void mouseDown(MouseEvent event) {
			Text textControl = (Text) event.widget;
			Boolean selected = selections.get(textControl);
			if (selected != null && selected) {
				// A mouse-down would otherwise move the caret and undo the select-all made by
				// focusGained.
				textControl.selectAll(); //select all text on repeated mouse-downs
				selections.put(textControl, false);
			}
		}
	};

	/**
	 * Flag per text field, set by onFocus and consumed by onMouse; declared below the listeners
	 * but only read when events fire, by which time it is initialized.
	 */
	private Map<Control, Boolean> selections = new HashMap<>();
	private ToolBar tbOptions;
	private ToolBar tbSsh;
	/**
	 * The running test-connection thread; it is set and cleared only while holding this
	 * composite's monitor.
	 */
	private Thread thread;
	private Text txtHost;
	private Text txtPassword;
	private Text txtPath;
	private Text txtPort;
	private Text txtUsername;
	/**
	 * Parsed URI of the last UriInfo given to uriInfoChanged; while it is null, initializePort
	 * falls back to the service's default port.
	 */
	private URI uri;

	protected UserPwdAuthComposite(Composite parent, int style, VfsService service,
			RemoteResourceSheet.IResourceDialogInfo remoteInfo) {
		super(parent, style, service, remoteInfo);
		// Builds all widgets right after the superclass constructor, so a subclass must not expect
		// its own fields to be set while createControls runs.
		createControls();
	}

	private void clearIndicators() {
		// Nothing to undo when no indicator has been recorded.
		if (indicators == null || indicators.isEmpty()) {
			return;
		}
		for (Control indicator : indicators.values()) {
			Composite parent = indicator.getParent();
			((GridLayout) parent.getLayout()).numColumns--;
			indicator.dispose();
			parent.layout();
		}
		indicators.clear();
	}

	/**
	 * Normalizes the path field text: example for a folder dialog, " a\b//c " becomes "a/b//c",
	 * then "a/b/c", then "/a/b/c", then "/a/b/c/", and is finally escaped. Only a truly empty
	 * string is returned unchanged; "  " becomes "/" for a folder and "" for a file.
	 */
	private String constructPath(String path) {
		if (path.isEmpty()) {
			return path;
		}
		path = path.replace('\\', '/').trim(); //convert unusable char and trim it
		path = path.replaceAll("//", "/"); //remove duplicates
		path = path.startsWith("/") ? path : "/" + path; //add leading seperator

		// A file path must not end in a separator, while a folder path always gets one, so the
		// resolver sees the right kind of resource.
		if (dialogInfo().isFileDialog()) {
			//remove trailing seperator
			if (path.endsWith("/")) {
				path = path.substring(0, path.length() -1);
			}
		} else {
			//add trailing seperator
			path = path.endsWith("/") ? path : path + "/";
		}

		return UriUtil.escapeUriComponent(path, "/"); //escape
	}

	/** @param uriInfo isn't used - merely present so we can use our super method. */
	@Override
	protected String constructUri(UriInfo uriInfo, boolean forDisplay) {
		String scheme = service().fullScheme();

		removeProperty(UriInfoKey.USERNAME); //the fields say who connects: none when cleared or anonymous
		removeProperty(UriInfoKey.PASSWORD);
		// When anonymous is ticked both properties stay removed, so the URI carries no
		// credentials.
		if (!isAnonymous()) {
			String username = txtUsername.getText().trim();
			if (!username.isEmpty()) {
				setProperty(UriInfoKey.USERNAME, username);
			}

			String password = txtPassword.getText().trim();
			if (!password.isEmpty()) {
				setProperty(UriInfoKey.PASSWORD, password);
			}
		}

		//construct port (if it has a value and it doesn't contain the default port)
		String strPort = txtPort.getText();
		boolean explicit = isExplicit();

		// A blank or invalid port falls back to the default for the scheme and FTPS mode;
		// verifyPort also shows or clears the out-of-range alert.
		int port = verifyPort(strPort)
			? Integer.parseInt(strPort)
			: VfsUtil.getDefaultPort(scheme, explicit);

		// The default port is left out: if the default equals the field's value nothing is added,
		// while "2222" against a different default gives ":2222".
		strPort = (port == VfsUtil.getDefaultPort(scheme, explicit))
			? ""
			: ":" + Integer.toString(port); // insert preceding seperator


		String uri = getHost() + strPort;

		String path = constructPath(txtPath.getText());

		// Example: empty host and path field "/" in a folder dialog yields just the scheme; an
		// empty path field gives "" from constructPath, so the result is again only the scheme.
		uri = (uri.length() == 0 && path.equals("/"))
				? scheme 			//a bare scheme, no host and no path
				: scheme + uri + path;
		return uri;
	}

	/** Construct a URI from the different text fields. */
	public UriInfo constructUriInfo() {
		String strUri = constructUri(null, false);
		FileType fType = FileType.FOLDER;

		if (dialogInfo().isFileDialog()) {
			Locale locale = null;
			TextEncoding encoding = null;
			// Only one branch writes, but entries loaded earlier by uriInfoChanged stay in props,
			// so an older LOCALE can sit beside a new ENCODING.
			if (csChooser.isCharsetSelected()) {
					encoding = csChooser.getSelectedEncoding(false);
					if (encoding != null) {
						props().put(UriInfoKey.ENCODING, encoding.charset());
						props().put(UriInfoKey.BOM, encoding.bom());
					}
			} else {
				locale = csChooser.getSelectedLocale();
				if (locale != null) {
					props().put(UriInfoKey.LOCALE, locale);
				}
			}

			String ending = leChooser.getSelectedLineEnding();
			if (!StringUtil.isEmpty(ending)) {
				props().put(UriInfoKey.LINE_ENDING, ending);
			}
			fType = FileType.FILE;
		}

		isUserDirRoot(); //stores the preference default in the properties if not set yet
		// Stored here so that the UriInfo always records the mode constructUri used to decide on
		// leaving out the default port.
		setProperty(UriInfoKey.EXPLICIT_MODE, isExplicit()); //the FTPS mode decides the port the URI leaves out

		// The UriInfo is built over props(), which already holds the credentials written by
		// constructUri above.
		uriInfo = new UriInfo(strUri, fType, null, null, props());

		//store password and passphrase in the secure prefs
		String username = uriInfo.username();
		String password = uriInfo.password();
		String passphrase = uriInfo.sshPassphrase();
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
	 * Builds three rows: the anonymous checkbox across three columns, username label and text
	 * spanning two, and password label, text and SSH toolbar, whose column updateToolbarVisibility
	 * removes for non-SFTP schemes.
	 */
	private void createAuthControls() {
		Composite indentArea = DialogUtil.createComposite(this, 3, GridData.BEGINNING, false);

		btnAnonym = new Button(indentArea, SWT.CHECK);
		btnAnonym.setText(Msg.RemoteResourceDialog_anonymous);
		btnAnonym.setSelection(false);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, false, false);
		data.horizontalSpan = 3;
		btnAnonym.setLayoutData(data);

		Composite cmpUsername = DialogUtil.createComposite(this, 3, GridData.FILL_HORIZONTAL | GridData.BEGINNING, false);

		Label label = new Label(cmpUsername, SWT.NONE);
		label.setText(Msg.RemoteResourceDialog_username);
		setLabelWidthHint(label);

		txtUsername = new Text(cmpUsername, SWT.BORDER);
		data = new GridData(SWT.FILL, SWT.NONE, true, false);
		data.horizontalSpan = 2;
		txtUsername.setLayoutData(data);

		cmpPwd = DialogUtil.createComposite(this, 3, GridData.FILL_HORIZONTAL | GridData.BEGINNING, false);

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
	 * Two-column area holding a label and a chooser on each row, for encoding and then for line
	 * ending.
	 */
	private void createCharsetChooser(IPreferenceStore prefs) {
		Composite indentArea = DialogUtil.createComposite(this, 2, GridData.BEGINNING, false);
		createEncodingControls(indentArea, prefs);
		createDelimiterControls(indentArea, prefs);
	}

	@Override
	protected void createControls() {
		super.createControls();

		String resource = dialogInfo().isFileDialog()
				            ? Msg.RemoteResourceDialog_file
				            : Msg.RemoteResourceDialog_folder;

		// The title is bound with the dialog's role name and the word for file or folder.
		String title = dialogInfo().isOpen()
	            	? Msg.RemoteResourceDialog_selectTitle
	           		: Msg.RemoteResourceDialog_saveTitle;

		getShell().setText(NLS.bind(title, dialogInfo().roleName(), resource));
		DialogUtil.insertSpace(this, true);
		createHostControls();
		DialogUtil.insertSpace(this, true);
		createAuthControls();

		if (dialogInfo().isFileDialog()) {
			DialogUtil.insertSpace(this, true);
			createCharsetChooser(dialogInfo().prefs());

			// A preset locale takes priority over a preset encoding.
			if (locale != null) {
				csChooser.setSelectedLocale(locale);
			} else if (encoding != null) {
				csChooser.setSelectedEncoding(encoding);
			}

			if (!StringUtil.isEmpty(lineEnding)) {
				leChooser.setSelectedDelimiter(lineEnding);
			}
		}

		createTestControl();
		installListeners();

		setMruUriInfo(dialogInfo().mruUriInfo());
		fillRecentCombo();
		toggleAnonymousUser();
		// Runs after the MRU entry is applied, so the port reflects the parsed uri or, without
		// one, the scheme default.
		initializePort();
		updateToolbarVisibility();
		// txtUri is taken out of the tab order so that tabbing moves only through the editable
		// fields.
		DialogUtil.removeControlFromTabOrder(txtUri, this);
		txtHost.setFocus();
		UiUtil.enforceMinDialogSize(getShell());
		showUri(); //show uri based on text contents, not based on uri from uri-info!
	}

	private void createDelimiterControls(Composite parent, IPreferenceStore prefs) {
        // Top-aligned so the label lines up with the chooser's first row.
        GridData gridData = new GridData();
        gridData.verticalAlignment = SWT.TOP;
        Label lblDelimiter = new Label(parent, SWT.NONE);
        lblDelimiter.setLayoutData(gridData);

        lblDelimiter.setText(UIMsg.FileDlg_lineEnding);
        leChooser = new LineEndingChooser(parent, SWT.DROP_DOWN | SWT.READ_ONLY,
                                             false, true, prefs);
        GridData data = new GridData(SWT.FILL, SWT.TOP, true, false);
        leChooser.setLayoutData(data);
	}

	private void createEncodingControls (Composite parent, IPreferenceStore prefs) {
        GridData gridData = new GridData();
        gridData.verticalAlignment = SWT.TOP;

        Label label = new Label(parent, SWT.NONE);
        label.setLayoutData(gridData);
        label.setText(UIMsg.FileDlg_encoding);

        // The chooser is told whether the dialog opens or saves.
        csChooser = new EncodingChooser(parent,
                SWT.DROP_DOWN | SWT.READ_ONLY, false, dialogInfo().isOpen(), prefs);
        GridData data = new GridData(SWT.FILL, SWT.TOP, true, false);
        csChooser.setLayoutData(data);
	}

	/**
	 * Host row uses CMP_HOST_COL_COUNT columns; the path row below has four, with the path text
	 * spanning three after its label.
	 */
	private void createHostControls() {
		cmpHost = DialogUtil.createComposite(this, CMP_HOST_COL_COUNT, GridData.BEGINNING, false);

		Label label = new Label(cmpHost, SWT.NONE);
		label.setText(Msg.RemoteResourceDialog_server);
		setLabelWidthHint(label);

		GridData data = new GridData(SWT.FILL, SWT.CENTER, false, false);
		data.widthHint = DialogUtil.convertDLUsToPixels(HOST_WIDTH_HINT, true);
		txtHost = new Text(cmpHost, SWT.BORDER);
		txtHost.setLayoutData(data);

		label = new Label(cmpHost, SWT.NONE);
		label.setText(Msg.RemoteResourceDialog_port);

		txtPort = new Text(cmpHost, SWT.BORDER);
		data = new GridData(SWT.FILL, SWT.CENTER, false, false);

		// Wide enough for five digits, which covers the largest port 65535.
		data.widthHint = UiUtil.stringExtent("99999", txtPort);
		txtPort.setLayoutData(data);
		createOptionsToolbar(cmpHost);
		cmpHost.layout();

		Composite cmpPath = DialogUtil.createComposite(this, 4, GridData.FILL_HORIZONTAL | GridData.BEGINNING, false);
		label = new Label(cmpPath, SWT.NONE);

		String resource = dialogInfo().isFileDialog() ?
							Msg.RemoteResourceDialog_file :
								Msg.RemoteResourceDialog_folder;

		label.setText(NLS.bind(Msg.RemoteResourceDialog_initialPath, resource));
		setLabelWidthHint(label);

		txtPath = new Text(cmpPath, SWT.BORDER);
		data = new GridData(SWT.FILL, SWT.NONE, true, false);
		data.horizontalSpan = 3;
		txtPath.setLayoutData(data);
		txtPath.setToolTipText(NLS.bind(Msg.RemoteResourceDialog_pathTooltip, resource.toLowerCase()));
	}

	/**
	 * A fresh menu is built on every click, so each check item reflects the current properties:
	 * explicit only for ftps, passive for ftp and ftps, and user directory as root for every
	 * scheme reaching this point.
	 */
	private Menu createOptionsMenu(Composite parent) {
		assert parent != null;

		Menu menu = new Menu(parent);
		String scheme = service().scheme();

		if ("ftps".equals(scheme)) {
			final MenuItem miExplicit = new MenuItem(menu, SWT.CHECK);
			miExplicit.setText(Msg.RemoteResourceDialog_explicit);

			boolean explicit = isExplicit();
			miExplicit.setSelection(explicit);
			miExplicit.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent event) {
					setProperty(UriInfoKey.EXPLICIT_MODE, miExplicit.getSelection());
					// Switching the mode calls schemeChanged(null), which replaces the port field
					// with the default port for the new mode and refreshes the URI.
					schemeChanged(null);
				}
			});
		}

		if ("ftp".equals(scheme) || "ftps".equals(scheme)) {
			final MenuItem miPassive = new MenuItem(menu, SWT.CHECK);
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

		//valid only for FTP- and SFTP-dialogs
		assert "ftp".equals(scheme) || "sftp".equals(scheme) || "ftps".equals(scheme);

		final MenuItem miUserRoot = new MenuItem(menu, SWT.CHECK);
		miUserRoot.setText(Msg.RemoteResourceDialog_userDir);

		// isUserDirRoot also copies the preference default into the properties when none is set,
		// so the first menu opening fixes that value.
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
	 * The drop-down item opens createOptionsMenu just below itself; only one menu instance is kept
	 * alive at a time.
	 */
	private void createOptionsToolbar(Composite parent) {
		assert parent != null;
		tbOptions = new ToolBar(parent, SWT.NONE);
		tbOptions.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));

		final ToolItem ti = new ToolItem(tbOptions, SWT.DROP_DOWN);
		ti.setText(Msg.RemoteResourceDialog_options);
		ti.setToolTipText(Msg.RemoteResourceDialog_optionsTooltip);

		ti.addSelectionListener(new SelectionAdapter() {
			private Menu menu; //the menu shown last: disposed when the next one is made

			@Override
			public void widgetSelected(SelectionEvent event) {
				// Item bounds are relative to the toolbar, so the bottom-left corner is mapped to
				// display coordinates before placing the popup.
				Rectangle rcItem = ti.getBounds();
			    Point pt = new Point(rcItem.x, rcItem.y + rcItem.height);
			    pt = tbOptions.toDisplay(pt);

				if (menu != null) {
					menu.dispose();
				}
			    menu = createOptionsMenu(parent);
				menu.setLocation(pt.x, pt.y);
				menu.setVisible(true);
			}
		});

		tbOptions.pack();
	}

	/**
	 * Unlike the options menu, this menu is built once and reused; it sets or clears the SSH key
	 * path and passphrase properties.
	 */
	private void createSshToolbar(Composite parent) {
		tbSsh = new ToolBar(parent, SWT.NONE);
		tbSsh.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));

		final Menu menu = new Menu(parent);
		final MenuItem miKey = new MenuItem(menu, SWT.PUSH);
		miKey.setText(Msg.RemoteResourceDialog_selectKey);
		miKey.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Starts the file dialog in the user's .ssh folder when it exists, otherwise in
				// the home folder, and suggests id_rsa only when that start folder exists.
				String path = Const.USER_HOME + "/.ssh";
				if (!FileUtil.absolutelyExists(path)) {
					path = Const.USER_HOME;
				}
				FileDialog dialog = new OSFileDialog(getShell(), SWT.OPEN);
				if (FileUtil.absolutelyExists(path)) {
					dialog.setFilterPath(path);
					dialog.setFileName("id_rsa");
				}

				path = dialog.open();
				if (path == null) {
					return; //cancelled: the key chosen before stays
				}
				// Only an existing regular file is kept as the key; choosing anything else removes
				// a previously set key.
				if (FileUtil.absolutelyExists(path) && new File(path).isFile()) {
					setProperty(UriInfoKey.SSH_KEY, path);
				} else {
					removeProperty(UriInfoKey.SSH_KEY);
				}
			}
		});


		final MenuItem miPassphrase = new MenuItem(menu, SWT.PUSH);
		miPassphrase.setText(Msg.RemoteResourceDialog_specifyPassphrase);
		miPassphrase.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// The passphrase is prefilled from the MRU UriInfo, not from the current
				// properties; cancelling leaves the property untouched.
				PassphraseDialog dlg = new PassphraseDialog(getShell());
				String passphrase = "";
				UriInfo mruUriInfo = getMruUriInfo();
				if (mruUriInfo != null) {
					passphrase = mruUriInfo.sshPassphrase();
					if (!passphrase.isEmpty()) {
						dlg.setPassphrase(passphrase);
					}
				}

				if (dlg.open() == Window.OK) {
					passphrase = dlg.getPassphrase();
					setProperty(UriInfoKey.SSH_PASSPHRASE, passphrase);
				}
			}
		});

		// Created before the clear item so that clearing can reset its tooltip, which
		// uriInfoChanged may have set to the key path.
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

	/**
	 * Adds a right-aligned button that runs testConnection.
	 */
	private void createTestControl() {
		Composite cmp = DialogUtil.createComposite(this, 1, GridData.FILL_HORIZONTAL | GridData.BEGINNING, false);
		Button btnTest = new Button(cmp , SWT.NONE);
		btnTest.setText(Msg.RemoteResourceDialog_testConnection);
		btnTest.setLayoutData(new GridData(SWT.END, SWT.NONE, true, false));
		btnTest.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				testConnection();
			}
		});
	}
	private String getHost() {
		String scheme = service().scheme() + "://";
		String host = txtHost.getText().trim();

		//unless cut off, would result in "host://host:port/path", and we
		//obviously don't want this!
		if (host.startsWith(scheme)) {
			host = host.substring(scheme.length(), host.length());
		}

		//neither want "host:port/http://host:port" (user typed it in full-length URL)
		if (scheme.equalsIgnoreCase("webdav://") && host.startsWith("http://")) {
			host = host.substring("http://".length(), host.length());
		}

		//neither want "host:port/https://host:port" (user typed it in full-length URL)
		if (scheme.equalsIgnoreCase("webdavs://") && host.startsWith("https://")) {
			host = host.substring("https://".length(), host.length());
		}

		// we obviously don't want the default root path on the host display
		if (host.endsWith("/")) {
			host = host.substring(0, host.length() - 1);
		}

		return host;
	}

	/**
	 * A port written in the uri wins; otherwise the default for the uri's scheme, or the service's
	 * scheme when uri is null, in the current FTPS mode.
	 */
	private int getPort(URI uri) {
		//user may have written port into uri
		int port = uri != null ? uri.getPort() : -1;
		if (port != -1) {
			return port;
		}

		//otherwise get the default port
		String scheme = uri != null ? uri.getScheme() : service().scheme();
		return VfsUtil.getDefaultPort(scheme, isExplicit());
	}

	/**
	 * Reads straight from the shared property map; the option menus and constructUriInfo use these
	 * accessors.
	 */
	public Object getProperty(UriInfoKey key) {
		return props().get(key);
	}

	private void initializePort() {
		txtPort.setText(Integer.toString(getPort(uri)));
	}

	/**
	 * The password field gets the focus and mouse listeners but no key listener, so typing a
	 * password does not refresh the shown URI.
	 */
	@Override
	protected void installListeners() {
		super.installListeners();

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
	 * The property wins; without it the preference is used but not stored, unlike isUserDirRoot.
	 */
	private boolean isExplicit() {
		Boolean prop = (Boolean) getProperty(UriInfoKey.EXPLICIT_MODE);
		boolean explicit = prop != null
				? prop.booleanValue()
				: dialogInfo().prefs().getBoolean(PrefKey.R_EXPLICIT_MODE.toString());
		return explicit;
	}

	private boolean isPassive() {
		Boolean prop = (Boolean) getProperty(UriInfoKey.PASSIVE_MODE);
		boolean passive = prop != null
				           ? prop.booleanValue()
				           : dialogInfo().prefs().getBoolean(PrefKey.R_PASSIVE_MODE.toString());
		return passive;
	}

	/**
	 * When the property is missing, the preference value is read and written into the properties,
	 * so later calls and the built UriInfo see it.
	 */
	private boolean isUserDirRoot() {
		boolean userRoot = true;
		Boolean prop = (Boolean) getProperty(UriInfoKey.USER_DIR_IS_ROOT);
		if (prop != null) {
			userRoot =  prop.booleanValue();
		} else {
			userRoot = dialogInfo().prefs().getBoolean(PrefKey.R_USER_DIR_IS_ROOT.toString());
			setProperty(UriInfoKey.USER_DIR_IS_ROOT, userRoot);
		}
		return userRoot;
	}

	public void removeProperty(UriInfoKey key) {
		props().remove(key);
	}


	/** @param uri may be null, then the default port of the service's scheme is used */
	private void schemeChanged(URI uri) {
		txtPort.setText(Integer.toString(getPort(uri)));
		showUri();
		updateToolbarVisibility();
	}

	/**
	 * Sets the checkbox and applies its effect at once, since setSelection fires no selection
	 * event.
	 */
	private void setAnonymous(boolean anonymous) {
		btnAnonym.setSelection(anonymous);
		toggleAnonymousUser();
	}

	public void setProperty(UriInfoKey key, Object value) {
		props().put(key, value);
	}

	private void showIndicator(Control control) {

	}

	/**
	 * Can be called from the test thread; the work is handed to UiExecutor, and the runnable
	 * checks isDisposed first so that a result arriving after the composite is gone is dropped.
	 */
	private void showTestResult(final boolean showAlert,
			final String alertText, final int alertIcon, final Control control) {

		UiExecutor.instance().execute(new Runnable() {
			@Override
			public void run() {
				if (isDisposed()) {
					return;
				}

				showAlert(showAlert, alertText, alertIcon);
				if (control != null && !control.isDisposed()) {
					showIndicator(control);
				}
			}
		});
	}

	private void showUnknownHostError() {
		String alertText = NLS.bind(Msg.RemoteResourceDialog_unknownHost, txtHost.getText());
		// The error is tied to the host field.
		showTestResult(true, alertText, MessageDialog.ERROR, txtHost);
	}

	/** Resolves the entered URI on a daemon thread and shows the result as an alert. */
	private void testConnection() {
		// Without a host there is nothing to test.
		if (StringUtil.isEmpty(txtHost.getText())) {
			return;
		}

		showAlert(true, NLS.bind(Msg.RemoteResourceDialog_connecting, service().displayName()), MessageDialog.INFORMATION);
		clearIndicators();
		final String scheme = service().scheme();

		// Building the UriInfo, checking the host and starting the thread all happen under this
		// composite's monitor, the same one the thread's cleanup takes.
		synchronized (this) {
			constructUriInfo();
			//enforce perfect URI string or exit:
			try {
				// The URI string is parsed as already escaped, and the host is looked up on the
				// calling thread; a parse failure is reported as an unknown host too, and then no
				// thread is started.
				URI uri = new URI(uriInfo.uri(), true);
				String host = uri.getHost();
				InetAddress.getByName(host);
			} catch (UnknownHostException | URIException e1) {
				LOG.warn("Cannot construct URI from: " + uriInfo + ", error: " + e1);
				showUnknownHostError();
				return;
			}

		// A test started while another runs replaces the field; the earlier thread's cleanup then
		// leaves it alone because it no longer matches.
		thread = new Thread() {
			@Override
			public void run() {
				try {
					try {
						// Plain SFTP URIs are checked through the sshj root, all others through
						// Commons VFS, where IMAGINARY marks a file that does not exist.
						if (VfsResourceFactory.isPlainSftpUri(uriInfo)) { 	//plain sftp uri
							if (!SshjResourceFactory.resolveRoot(uriInfo).exists()) {
								String alertText = Msg.RemoteResourceDialog_invalidUri;
								showTestResult(true, alertText, MessageDialog.ERROR, txtPath);
								return;
							}
						} else {
							FileObject fileObject = VfsResourceFactory.staticResolveFile(uriInfo);
							if (fileObject.getType() == org.apache.commons.vfs2.FileType.IMAGINARY) {
								String alertText = Msg.RemoteResourceDialog_invalidUri;
								showTestResult(true, alertText, MessageDialog.ERROR, txtPath);
								return;
							}
						}
					} catch (IOException ex) {
						LOG.warn("Failed to connect to remote resource: " + uriInfo, ex);
						String alertText = Alerts.fetchErrorMessage(ex);

						// A message containing " as user " is treated as a login failure and tied
						// to both credential fields.
						if (alertText.indexOf(" as user ") != -1) { //user name error
							showTestResult(true, alertText, MessageDialog.ERROR, txtUsername);
							showTestResult(true, alertText, MessageDialog.ERROR, txtPassword);
						} else {
							showTestResult(true, alertText, MessageDialog.ERROR, null);
						}
						return;
					} catch (Throwable ex) {
						LOG.warn("Failed to connect to remote resource: " + uriInfo, ex);
						showTestResult(true, Alerts.fetchErrorMessage(ex), MessageDialog.ERROR, null);
						return;
					}

					String alertText = NLS.bind(Msg.RemoteResourceDialog_connectSucceeded, scheme);
					showTestResult(true, alertText, MessageDialog.INFORMATION, null);
				} finally {
					//clean-up
					synchronized (UserPwdAuthComposite.this) {
						if (thread == Thread.currentThread()) {
							thread = null;
						}
					}
				}
			} //running
		}; //the thread object

		thread.setDaemon(true); //a waiting daemon thread won't block the vm
		thread.start();
		} //synchronized
	}

	/**
	 * Anonymous disables both credential fields, and constructUri then leaves the credentials out
	 * of the URI.
	 */
	private void toggleAnonymousUser() {
		ControlUtil.enableControls(new Control[] {txtUsername, txtPassword}, !btnAnonym.getSelection());
		showUri();
	}

	/** visibility of the toolbars is scheme-dependent */
	private void updateToolbarVisibility() {
		String scheme = service().scheme();

		txtHost.setToolTipText(NLS.bind(Msg.RemoteResourceDialog_hostTooltip, scheme + "://"));

		boolean showOptionsTB = "sftp".equals(scheme)
				|| "ftp".equals(scheme) || "ftps".equals(scheme);
		((GridData) tbOptions.getLayoutData()).exclude = !showOptionsTB;
		((GridLayout) cmpHost.getLayout()).numColumns = showOptionsTB
				? CMP_HOST_COL_COUNT : CMP_HOST_COL_COUNT -1;

		boolean showSshTB = "sftp".equals(scheme);
		((GridData) tbSsh.getLayoutData()).exclude = !showSshTB;
		((GridLayout) cmpPwd.getLayout()).numColumns = showSshTB ? 3 : 2;

		getShell().layout(true, true);
	}

	public UriInfo uriInfo() {
		return uriInfo;
	}

	@Override
	protected void uriInfoChanged(UriInfo uriInfo) {
		if (uriInfo == null) {
			LOG.warn("uriInfo = null");
			return;
		}
		this.uriInfo = uriInfo;

		props().clear(); //the settings of a URI picked before don't carry over
		Map<UriInfoKey, Object> uriProps = uriInfo.properties();
		if (!uriProps.isEmpty()) {
			props().putAll(uriProps);
		}

		String strUri = uriInfo.uri();
		// With no URI string the fields keep their text, though the properties were already
		// replaced.
		if (StringUtil.isEmpty(strUri)) {
			return;
		}

		try {
			uri = new URI(strUri, UriUtil.isEscaped(strUri));

			String username = uriInfo.username();
			String password = "";
			if (!username.isEmpty()) {
				// The password is read from secure preferences under the same key constructUriInfo
				// uses when storing it.
				String pwdKey = UriUtil.constructUriPasswordPrefKey(strUri, username);
				password = SecurePrefsUtil.get(pwdKey, "");
			}

			// An empty username, or "anonymous" in any letter case, ticks the anonymous box
			// instead of filling the credential fields.
			boolean anonymous = StringUtil.isEmpty(username) || username.equalsIgnoreCase("anonymous");
			String path = StringUtil.makeSafe(uri.getPath());

			if (anonymous) {
				setAnonymous(true);
			} else {
				txtUsername.setText(username);
				txtPassword.setText(password);
			}
			txtPath.setText(path);
			txtHost.setText(StringUtil.makeSafe(uri.getHost()));

			// Sets the port from the parsed uri, or the scheme default when it has none.
			schemeChanged(uri);

			// Item 0 is the SSH drop-down item, the only item on that toolbar; its tooltip shows
			// the stored key path.
			ToolItem tiSshKey = tbSsh.getItem(0);
			String sshKey = (String) uriInfo.property(UriInfoKey.SSH_KEY, "");
			if (!sshKey.isEmpty()) {
				tiSshKey.setToolTipText(sshKey);
			}

			txtHost.setToolTipText(NLS.bind(Msg.RemoteResourceDialog_hostTooltip, uri.getScheme() + "://"));
		} catch (URIException ex) {
			// Fields filled before the failure keep their new values.
			LOG.error("Couldn't create URI for " + uri, ex); //$NON-NLS-1$
		}
	}

	/**
	 * Empty text returns false with no alert, so constructUri falls back to the default port.
	 * Example: "70000" or "abc" shows the out-of-range alert and returns false, while "8080"
	 * returns true and clears that alert if it is the one showing.
	 */
	private boolean verifyPort(String strPort) {
		if (StringUtil.isEmpty(strPort)) {
			return false;
		}

		try {
			int newPort = Integer.parseInt(txtPort.getText());
			if (newPort < 0 || newPort > 65535) {
				throw new NumberFormatException();
			}
			IAlert alert = alert();
			// Only the out-of-range alert is cleared; an alert about anything else stays visible.
			if (ObjectUtil.areEqual(alert != null ? alert.getText() : null, Msg.RemoteResourceDialog_portNumberOutOfRange)) {
				showAlert(false, "", MessageDialog.NONE); //no recent forgotten alert from previous user errors
			}

			return true;
		} catch (NumberFormatException ex) { //translate to user-legible string, at least less cryptic
			showAlert(true, Msg.RemoteResourceDialog_portNumberOutOfRange, MessageDialog.ERROR);
			LOG.error(null, ex);
			return false;
		}
	}

}
