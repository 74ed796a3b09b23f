package com.garmedor.ui;

import org.eclipse.swt.widgets.Control;

/**
 * Helpers for groups of controls.
 */
public final class ControlUtil {

    private ControlUtil() {
    }

    /**
     * Enables or disables each control; null and disposed ones are skipped.
     */
    public static void enableControls(Control[] controls, boolean enabled) {
        for (Control control : controls) {
            if (control != null && !control.isDisposed()) {
                control.setEnabled(enabled);
            }
        }
    }
}
