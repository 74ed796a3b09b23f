package com.garmedor.ui;

import com.deltopia.util.logging.Logger;
import com.deltopia.util.logging.LoggerFactory;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Helpers for shells, help and text metrics.
 */
public final class UiUtil {

    private static final Logger LOG = LoggerFactory.getLogger(UiUtil.class);

    /**
     * The part of the help a topic belongs to; each has its own folder of help pages.
     */
    public enum HelpContext {
        DIALOG("dialogs"); //$NON-NLS-1$

        private final String folder;

        HelpContext(String folder) {
            this.folder = folder;
        }

        public String folder() {
            return folder;
        }
    }

    private UiUtil() {
    }

    /**
     * @return the shell of the active workbench window, else the active shell of the current
     *         display; null if there is none (a dialog then opens without a parent)
     */
    public static Shell getActiveWindowShell() {
        if (PlatformUI.isWorkbenchRunning()) {
            IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
            if (window != null) {
                return window.getShell();
            }
        }
        Display display = Display.getCurrent();
        return display != null ? display.getActiveShell() : null;
    }

    /**
     * @return the width in pixels of the text in the font of the control
     */
    public static int stringExtent(String text, Control control) {
        GC gc = new GC(control);
        try {
            gc.setFont(control.getFont());
            return gc.textExtent(text).x;
        } finally {
            gc.dispose();
        }
    }

    /**
     * Links the shell to a context of the workbench help (shown on F1 / the help button).
     */
    public static void setHelpContextId(Shell shell, String contextId) {
        if (PlatformUI.isWorkbenchRunning()) {
            PlatformUI.getWorkbench().getHelpSystem().setHelp(shell, contextId);
        }
    }

    /**
     * Keeps the shell from being resized below the size its contents need now; grows it if it is
     * smaller.
     */
    public static void enforceMinDialogSize(Shell shell) {
        shell.setMinimumSize(shell.computeSize(SWT.DEFAULT, SWT.DEFAULT, true));
    }

    /**
     * The image of an alert line's icon, null for none.
     *
     * @param icon a {@link MessageDialog} kind: NONE, ERROR, INFORMATION, QUESTION or WARNING
     */
    public static Image alertImage(int icon) {
        switch (icon) {
        case MessageDialog.ERROR:
            return JFaceResources.getImage(Dialog.DLG_IMG_MESSAGE_ERROR);
        case MessageDialog.WARNING:
            return JFaceResources.getImage(Dialog.DLG_IMG_MESSAGE_WARNING);
        case MessageDialog.INFORMATION:
        case MessageDialog.QUESTION:
            return JFaceResources.getImage(Dialog.DLG_IMG_MESSAGE_INFO);
        default:
            return null;
        }
    }

    /**
     * Lays the shell out again after its contents changed, growing it downwards if they need more
     * height than it has.
     */
    public static void growToFit(Shell shell) {
        Point size = shell.getSize();
        Point needed = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
        if (needed.y > size.y) {
            shell.setSize(size.x, needed.y);
        }
        shell.layout(true, true);
    }

    /**
     * Shows the help page of the topic, {@code help/<context folder>/<topic>.html} of this bundle,
     * in the workbench help.
     */
    public static void showHelp(String topic, HelpContext context) {
        Bundle bundle = FrameworkUtil.getBundle(UiUtil.class);
        String href = "/" + (bundle != null ? bundle.getSymbolicName() + "/" : "") //$NON-NLS-1$ //$NON-NLS-2$
                + "help/" + context.folder() + "/" + topic + ".html"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        if (bundle == null || !PlatformUI.isWorkbenchRunning()) {
            LOG.warn("No workbench help to show " + href); //$NON-NLS-1$
            return;
        }
        PlatformUI.getWorkbench().getHelpSystem().displayHelpResource(href);
    }
}
