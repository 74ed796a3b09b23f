package com.deltopia.ui;

import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * The native file dialog of the operating system.
 */
public class OSFileDialog extends FileDialog {

    /**
     * @param style SWT.OPEN or SWT.SAVE, optionally SWT.MULTI
     */
    public OSFileDialog(Shell parent, int style) {
        super(parent, style);
    }

    /**
     * SWT's default check throws when a widget class is subclassed outside SWT; the empty override
     * allows this subclass.
     */
    @Override
    protected void checkSubclass() {
        // Subclassing only sets up the dialog; SWT's own implementation does the work.
    }
}
