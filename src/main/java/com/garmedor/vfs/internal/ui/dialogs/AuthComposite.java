package com.garmedor.vfs.internal.ui.dialogs;

import com.garmedor.App;
import com.garmedor.UriInfo;
import com.garmedor.ui.IAlert;
import com.garmedor.ui.UiUtil;
import com.garmedor.vfs.internal.Msg;
import com.deltopia.StringUtil;
import com.deltopia.io.FileType;
import com.deltopia.io.UriInfoKey;
import com.deltopia.io.VfsService;
import com.deltopia.jface.util.DialogUtil;
import com.deltopia.util.Checker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * The part of a remote resource page that all services share: the line showing the URI, the
 * combo of recently used URIs of the service, the properties of the URI being built and an alert
 * line. Subclasses add their controls in {@link #createControls()}, which their constructor calls.
 */
public abstract class AuthComposite extends Composite {

	private final VfsService service;
	private final RemoteResourceSheet.IResourceDialogInfo dialogInfo;

	protected UriInfo uriInfo;
	protected Map<UriInfoKey, Object> props;
	protected StyledText txtUri;

	private Combo cbRecent;
	private final List<UriInfo> recentUris = new ArrayList<UriInfo>();
	private UriInfo mruUriInfo;
	private int labelWidthHint;

	private Composite cmpAlert;
	private Label lblAlertIcon;
	private Label lblAlert;
	private String alertText;

	protected AuthComposite(Composite parent, int style, VfsService service,
			RemoteResourceSheet.IResourceDialogInfo dialogInfo) {
		super(parent, style);
		this.service = Checker.notNull(service, "service");
		this.dialogInfo = Checker.notNull(dialogInfo, "dialogInfo");
		// No margins, so the composite sits flush with its parent.
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);
		setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
	}

	/**
	 * @return the URI built from the controls, or for display
	 * @param uriInfo the resource to build it for, or null for the one being edited
	 */
	protected abstract String constructUri(UriInfo uriInfo, boolean forDisplay);

	/** Creates the URI line and the recent combo; subclasses add their controls below. */
	protected void createControls() {
		txtUri = new StyledText(this, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP);
		txtUri.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// The read-only URI line takes the page's background.
		txtUri.setBackground(getBackground());

		Composite cmp = DialogUtil.createComposite(this, 2, GridData.FILL_HORIZONTAL | GridData.BEGINNING, false);
		Label label = new Label(cmp, SWT.NONE);
		label.setText(Msg.RemoteResourceDialog_recent);
		cbRecent = new Combo(cmp, SWT.READ_ONLY | SWT.DROP_DOWN | SWT.BORDER);
		cbRecent.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
	}

	protected RemoteResourceSheet.IResourceDialogInfo dialogInfo() {
		return dialogInfo;
	}

	/**
	 * Fills the recent combo with the recently used URIs of this service and shows the most
	 * recently used one if it is of this service.
	 */
	protected void fillRecentCombo() {
		// Only recent URIs of the dialog's kind, file or folder, are offered.
		FileType fileType = dialogInfo.isFileDialog() ? FileType.FILE : FileType.FOLDER;
		for (UriInfo recent : App.instance().docBoss().recentUriInfos(fileType, dialogInfo.role())) {
			if (isOfService(recent)) {
				cbRecent.add(recent.uri());
				recentUris.add(recent);
			}
		}
		// isOfService is false for null, so without an MRU of this service nothing is selected.
		if (isOfService(mruUriInfo)) {
			int mruIx = -1;
			// Stops at the first entry with the same URI string; the comparison is exact, case
			// included.
			for (int i = 0; i < recentUris.size() && mruIx == -1; i++) {
				if (recentUris.get(i).uri().equals(mruUriInfo.uri()))
					mruIx = i;
			}
			// An MRU that is not among the recent entries goes first in both the combo and
			// recentUris, so their indexes stay aligned.
			if (mruIx == -1) {
				mruIx = 0;
				cbRecent.add(mruUriInfo.uri(), 0);
				recentUris.add(0, mruUriInfo);
			}
			cbRecent.select(mruIx);
			// Selecting in code sends no Selection event in SWT, so the MRU is taken over here.
			uriInfoChanged(mruUriInfo);
		}
		// Lets the drop-down show every entry without scrolling.
		if (cbRecent.getItemCount() > 0)
			cbRecent.setVisibleItemCount(cbRecent.getItemCount());
	}

	protected UriInfo getMruUriInfo() {
		return mruUriInfo;
	}

	/** Adds the listeners of the shared controls; subclasses add theirs. */
	protected void installListeners() {
		cbRecent.addListener(SWT.Selection, event -> {
			int selIx = cbRecent.getSelectionIndex();
			// Combo indexes map one to one onto recentUris because both are filled in the same
			// order.
			UriInfo selected = selIx == -1 ? null : recentUris.get(selIx);
			uriInfoChanged(selected);
			if (selected != null)
				updateButtons(selected);
		});
	}

	private boolean isOfService(UriInfo uriInfo) {
		String scheme = service.fullScheme();
		return uriInfo != null && uriInfo.uri().regionMatches(true, 0, scheme, 0, scheme.length());
	}

	protected Map<UriInfoKey, Object> props() {
		// Created on first use. Each URI taken over adds its entries, and keys missing from a
		// later URI keep their earlier values.
		if (props == null)
			props = new HashMap<UriInfoKey, Object>(2);
		return props;
	}

	protected VfsService service() {
		return service;
	}

	/** Gives the label the width of the longest label (the initial path's), so the fields line up. */
	protected void setLabelWidthHint(Control label) {
		// The width is measured once, from the initial-path label, and reused for every later
		// label.
		if (labelWidthHint == 0) {
			String path = NLS.bind(Msg.RemoteResourceDialog_initialPath,
					dialogInfo.isFileDialog() ? Msg.RemoteResourceDialog_file : Msg.RemoteResourceDialog_folder);
			labelWidthHint = UiUtil.stringExtent(path, label);
		}
		GridData data = new GridData();
		data.widthHint = labelWidthHint;
		label.setLayoutData(data);
	}

	protected void setMruUriInfo(UriInfo mruUriInfo) {
		this.mruUriInfo = mruUriInfo;
	}

	/** Shows the URI built from the controls in bold on the URI line. */
	protected void showUri() {
		// May run after the controls are disposed; setting text on a disposed StyledText would
		// throw.
		if (txtUri.isDisposed())
			return;
		String uriString = constructUri(null, true);
		txtUri.setText(uriString);
		StyleRange styleRange = new StyleRange();
		styleRange.start = 0;
		// The bold range covers the whole text, for example 0 to 20 for a 20-character URI.
		styleRange.length = uriString.length();
		styleRange.fontStyle = SWT.BOLD;
		txtUri.setStyleRange(styleRange);
	}

	/**
	 * Shows or hides the alert line at the bottom of the composite; call on the UI thread.
	 *
	 * @param icon a {@link MessageDialog} kind: NONE, ERROR, INFORMATION, QUESTION or WARNING
	 */
	protected void showAlert(boolean show, String text, int icon) {
		// The alert controls are created on the first show; hiding before then does nothing.
		if (cmpAlert == null) {
			if (!show)
				return;
			cmpAlert = DialogUtil.createComposite(this, 2, GridData.FILL_HORIZONTAL | GridData.BEGINNING, false);
			lblAlertIcon = new Label(cmpAlert, SWT.NONE);
			lblAlertIcon.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false));
			lblAlert = new Label(cmpAlert, SWT.WRAP);
			lblAlert.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		}
		// alertText stays null while the alert is hidden, and alert() reads that as no alert.
		alertText = show ? StringUtil.makeSafe(text) : null;
		lblAlert.setText(StringUtil.makeSafe(alertText));
		lblAlertIcon.setImage(show ? UiUtil.alertImage(icon) : null);
		// the whole text wraps within the page's width, beside the icon
		int width = getClientArea().width - lblAlertIcon.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x
				- ((GridLayout) cmpAlert.getLayout()).horizontalSpacing;
		// Before layout the client area can be narrower than the icon; the width hint is then left
		// as it was.
		if (width > 0)
			((GridData) lblAlert.getLayoutData()).widthHint = width;
		// Moved to the end so it stays below any controls a subclass added after it.
		cmpAlert.moveBelow(null);
		((GridData) cmpAlert.getLayoutData()).exclude = !show;
		// Excluded from layout as well as hidden, so a hidden alert takes no space.
		cmpAlert.setVisible(show);
		// the page keeps the size it was opened with: let the dialog grow downwards if needed
		UiUtil.growToFit(getShell());
	}

	/** @return the alert shown, or null if none is */
	protected IAlert alert() {
		// Captured now, so the returned alert keeps its text after a later showAlert.
		final String text = alertText;
		if (text == null)
			return null;
		return new IAlert() {
			@Override
			public String getText() {
				return text;
			}
		};
	}

	/** Called when the user picks a recent URI: tells the dialog to update its buttons. */
	protected void updateButtons(UriInfo uriInfo) {
		dialogInfo.updateButtons();
	}

	/** Takes over the URI and its properties; subclasses fill their controls from it. */
	protected void uriInfoChanged(UriInfo uriInfo) {
		// A null URI, such as no selection, leaves the current one in place.
		if (uriInfo == null)
			return;
		this.uriInfo = uriInfo;
		props().putAll(uriInfo.properties());
		showUri();
	}
}
