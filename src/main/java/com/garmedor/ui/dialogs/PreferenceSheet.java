package com.garmedor.ui.dialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * A preference dialog with pages of its own, used to make a choice rather than to edit settings:
 * subclasses add their pages to {@link #getPreferenceManager()}; the dialog closes with OK. Help
 * (F1, the help button) goes to {@link #onHelpPressed()}.
 */
public class PreferenceSheet extends PreferenceDialog {

    public PreferenceSheet(Shell parentShell) {
        super(parentShell, new PreferenceManager());
        setHelpAvailable(true);
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        // The help button and F1 notify the first control, from the focus upwards, that listens.
        newShell.addHelpListener(event -> onHelpPressed());
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        super.createButtonsForButtonBar(parent);
        Button ok = getButton(IDialogConstants.OK_ID);
        if (ok != null) {
            ok.setText(IDialogConstants.OK_LABEL);
        }
    }

    @Override
    protected void helpPressed() {
        onHelpPressed();
    }

    /**
     * Shows the help of the sheet; by default that of the current page.
     */
    protected void onHelpPressed() {
        IPreferencePage page = getCurrentPage();
        if (page != null) {
            page.performHelp();
        }
    }
}
