package com.garmedor.ui.dialogs;

import com.garmedor.ui.IAlert;
import com.garmedor.ui.UiUtil;
import com.deltopia.StringUtil;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * A tray dialog with an alert line between its dialog area and its buttons: an icon and a text
 * telling the user about the outcome of an action or a wrong entry.
 */
public class AlertTrayDialog extends TrayDialog {

    private IAlert alert;
    private Composite alertLine;
    private Label alertIcon;
    private Label alertText;

    public AlertTrayDialog(Shell parentShell) {
        super(parentShell);
    }

    /**
     * @return the alert shown, null if none is
     */
    public IAlert alert() {
        return alert;
    }

    /**
     * Shows or hides the alert; the dialog grows if the text needs more room. Call on the UI
     * thread; before the dialog's controls exist the alert is shown once they do.
     *
     * @param show false to hide the alert line's content
     * @param icon a {@link MessageDialog} kind: NONE, ERROR, INFORMATION, QUESTION or WARNING
     */
    public void showAlert(boolean show, String text, int icon) {
        alert = show ? new Alert(StringUtil.makeSafe(text), icon) : null;
        if (alertText == null || alertText.isDisposed()) {
            return;
        }
        alertIcon.setImage(alert != null ? UiUtil.alertImage(icon) : null);
        alertText.setText(alert != null ? alert.getText() : ""); //$NON-NLS-1$
        // Wrap at the width the label has, then let the dialog grow downwards if needed.
        int width = alertText.getSize().x;
        if (width > 0) {
            ((GridData) alertText.getLayoutData()).widthHint = width;
        }
        UiUtil.growToFit(getShell());
    }

    /**
     * Shows the help topic of the web help when help is asked for (F1, help button) while the focus
     * is in the control.
     */
    public void attachWebHelp(Control control, UiUtil.HelpContext context, String topic) {
        setHelpAvailable(true);
        control.addHelpListener(event -> UiUtil.showHelp(topic, context));
    }

    @Override
    protected Control createButtonBar(Composite parent) {
        createAlertLine(parent);
        return super.createButtonBar(parent);
    }

    private void createAlertLine(Composite parent) {
        alertLine = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
        layout.marginHeight = 0;
        alertLine.setLayout(layout);
        alertLine.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        alertIcon = new Label(alertLine, SWT.NONE);
        alertIcon.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false));
        alertText = new Label(alertLine, SWT.WRAP);
        GridData data = new GridData(SWT.FILL, SWT.TOP, true, false);
        // The dialog's other controls set its width; the text wraps within it.
        data.widthHint = convertHorizontalDLUsToPixels(IDialogConstants.BUTTON_WIDTH);
        alertText.setLayoutData(data);
        alertText.setFont(parent.getFont());
        if (alert != null) {
            alertIcon.setImage(UiUtil.alertImage(((Alert) alert).icon));
            alertText.setText(alert.getText());
        }
    }

    private static final class Alert implements IAlert {
        private final String text;
        private final int icon;

        Alert(String text, int icon) {
            this.text = text;
            this.icon = icon;
        }

        @Override
        public String getText() {
            return text;
        }
    }
}
