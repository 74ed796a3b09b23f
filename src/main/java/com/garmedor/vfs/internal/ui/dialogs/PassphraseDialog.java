package com.garmedor.vfs.internal.ui.dialogs;

import com.deltopia.StringUtil;

import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Lets a user enter the passphrase used to unlock a SSH private key.
 *
 */
public class PassphraseDialog extends TrayDialog {
	private String passphrase;
	private Text txtPassphrase;

	/**
	 * Initializes this dialog with its parent shell.
	 *
	 * @param shell
	 *            The SWT parent shell for this modal dialog.
	 */
	public PassphraseDialog(final Shell shell) {
		super(shell);
	}

	@Override
	protected void cancelPressed() {
		super.cancelPressed();
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		// Set here because the shell is configured before the button bar is built, so no help
		// button is created.
		setHelpAvailable(false);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite dialogArea = (Composite) super.createDialogArea(parent);

		getShell().setText("Specify SSH Passphrase");

		Label label = new Label(dialogArea, SWT.NONE);
		label.setText("Type passphrase:");

		txtPassphrase = new Text(dialogArea, SWT.PASSWORD | SWT.BORDER);
		txtPassphrase.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// A null or empty preset leaves the field blank.
		if (!StringUtil.isEmpty(passphrase)) {
			txtPassphrase.setText(passphrase);
		}

		applyDialogFont(dialogArea);

		return dialogArea;
	}

	/**
	 * Gets the passphrase that was entered into this dialog.
	 *
	 * @return The entered passphrase, or the one set beforehand if the dialog was cancelled.
	 */
	public String getPassphrase() {
		return passphrase;
	}

	@Override
	protected void okPressed() {
		// Read before super.okPressed(), which closes the dialog and disposes the text field.
		passphrase = txtPassphrase.getText();
		super.okPressed();
	}

	@Override
	public int open() {
		// Added on every open; OR-ing keeps the existing style bits, so repeated opens do not
		// accumulate anything new.
		setShellStyle(getShellStyle() | SWT.SHEET);
		return super.open();
	}

	/**
	 * Sets the passphrase to be present by default.
	 *
	 * @param passphrase
	 *            The passphrase to populate this modal dialog by default.
	 */
	public void setPassphrase(String passphrase) {
		this.passphrase = passphrase;
	}
}
