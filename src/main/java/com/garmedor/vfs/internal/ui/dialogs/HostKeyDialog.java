package com.garmedor.vfs.internal.ui.dialogs;

import com.garmedor.vfs.internal.Msg;
import com.garmedor.vfs.provider.sftp.hostkey.HostKeyStatus;
import com.garmedor.vfs.provider.sftp.hostkey.PresentedHostKey;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks whether the authenticity of a host can be established: either a host that presented an
 * unknown key, or one that replaced the known key - in which case trusting it replaces the trusted
 * key.
 */
public final class HostKeyDialog extends MessageDialog {
  /**
   * Button indices in the order of the labels passed to the superclass; open() returns the index
   * of the button pressed, so these must follow that order.
   */
  private static final int CANCEL = 0;
  private static final int TRUST = 1;

  private final PresentedHostKey key;

  public HostKeyDialog(Shell parent, PresentedHostKey key) {
    // For a replaced key, Cancel is the default button, so pressing Enter keeps the trusted key;
    // only an unknown key defaults to trusting.
    super(
        parent,
        title(key),
        null,
        message(key),
        changed(key) ? MessageDialog.ERROR : MessageDialog.WARNING,
        new String[] {
          IDialogConstants.CANCEL_LABEL,
          changed(key) ? Msg.HostKeyDialog_replace : Msg.HostKeyDialog_trust
        },
        changed(key) ? CANCEL : TRUST);
    this.key = key;
  }

  /** {@code true} if the operator vouched for the key. Anything else refuses. */
  public boolean ask() {
    // Only the index of the trust or replace button counts as consent; any other return code
    // refuses.
    return open() == TRUST;
  }

  private static boolean changed(PresentedHostKey key) {
    return key.status() == HostKeyStatus.CHANGED;
  }

  private static String title(PresentedHostKey key) {
    return changed(key)
        ? Msg.HostKeyDialog_changedTitle
        : Msg.HostKeyDialog_unknownTitle;
  }

  private static String message(PresentedHostKey key) {
    return NLS.bind(
        changed(key)
            ? Msg.HostKeyDialog_changedMessage
            : Msg.HostKeyDialog_unknownMessage,
        key.displayHost());
  }

  @Override
  protected Control createCustomArea(Composite parent) {
    Composite details = new Composite(parent, SWT.NONE);
    GridLayoutFactory.fillDefaults().numColumns(2).applyTo(details);
    // Indent under the icon the way MessageDialog does with its own message text.
    Image image = getImage();
    // Icon width plus 4 horizontal dialog units. With no icon, the rows start at the left edge.
    int indent =
        image == null ? 0 : image.getBounds().width + convertHorizontalDLUsToPixels(4);
    GridDataFactory.fillDefaults().grab(true, false).indent(indent, 0).applyTo(details);
    addRow(details, Msg.HostKeyDialog_server, key.displayHost());
    addRow(details, Msg.HostKeyDialog_keyType, key.keyType());
    Text fingerprint = addRow(details, Msg.HostKeyDialog_fingerprint, key.fingerprint());
    // The fixed-width font keeps the characters of the fingerprint lined up.
    fingerprint.setFont(JFaceResources.getTextFont());
    return details;
  }

  /**
   * Read-only text rather than a label, so the value can be selected and copied.
   */
  private static Text addRow(Composite parent, String label, String value) {
    Label name = new Label(parent, SWT.NONE);
    name.setText(label);
    GridDataFactory.swtDefaults().align(SWT.BEGINNING, SWT.CENTER).applyTo(name);
    Text text = new Text(parent, SWT.READ_ONLY | SWT.SINGLE);
    text.setText(value);
    // Taking the parent's background makes the read-only field look like a label while keeping it
    // selectable.
    text.setBackground(parent.getBackground());
    GridDataFactory.fillDefaults().grab(true, false).align(SWT.FILL, SWT.CENTER).applyTo(text);
    return text;
  }

  @Override
  protected boolean isResizable() {
    return true;
  }
}
