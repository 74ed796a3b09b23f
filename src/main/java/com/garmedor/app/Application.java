/*
 * Sets the product's defaults for passive FTP and user-directory roots in the plug-in's preference
 * store, then creates the display and runs the workbench with one perspective and a titled 900×650
 * window. start blocks until the workbench ends and turns its return code into a restart or a
 * normal exit. stop may be called from another thread and closes a running workbench on the
 * display thread.
 */
package com.garmedor.app;

import com.garmedor.PrefKey;
import com.garmedor.vfs.internal.VfsPlugin;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * The product's part in this project's start: runs the workbench whose Remote menu calls the plug-in
 * (see {@link RemoteHandler}).
 */
public class Application implements IApplication {

    private static final String PERSPECTIVE_ID = "com.garmedor.app.perspective"; //$NON-NLS-1$

    @Override
    public Object start(final IApplicationContext context) throws Exception {
        // the product's defaults of the preferences the dialogs read
        final IPreferenceStore prefs = VfsPlugin.getDefault().getPreferenceStore();
        // These are only defaults, so a value the user stored still wins; they are set before the
        // workbench runs, so the dialogs opened from its menu already see them.
        prefs.setDefault(PrefKey.R_PASSIVE_MODE.toString(), true);
        prefs.setDefault(PrefKey.R_USER_DIR_IS_ROOT.toString(), true);
        final Display display = PlatformUI.createDisplay();
        try {
            final int rc = PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
                @Override
                public String getInitialWindowPerspectiveId() {
                    return PERSPECTIVE_ID;
                }

                @Override
                public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(final IWorkbenchWindowConfigurer configurer) {
                    return new WorkbenchWindowAdvisor(configurer) {
                        @Override
                        public void preWindowOpen() {
                            configurer.setInitialSize(new Point(900, 650));
                            configurer.setTitle("Garmedor remote files"); //$NON-NLS-1$
                        }
                    };
                }
            });
            // Only RETURN_RESTART becomes EXIT_RESTART; every other return code maps to EXIT_OK.
            return rc == PlatformUI.RETURN_RESTART ? IApplication.EXIT_RESTART : IApplication.EXIT_OK;
        } finally {
            // The finally block releases the display even when creating or running the workbench
            // throws.
            display.dispose();
        }
    }

    @Override
    public void stop() {
        // There is nothing to close if the workbench never started or has already ended.
        if (!PlatformUI.isWorkbenchRunning()) {
            return;
        }
        final IWorkbench workbench = PlatformUI.getWorkbench();
        final Display display = workbench.getDisplay();
        // syncExec runs the close on the display's UI thread; the isDisposed check skips a display
        // torn down in the meantime.
        display.syncExec(() -> {
            if (!display.isDisposed()) {
                workbench.close();
            }
        });
    }

    /** The one perspective: an empty window with the Remote menu. */
    public static class Perspective implements IPerspectiveFactory {
        @Override
        public void createInitialLayout(final IPageLayout layout) {
            // With no editor area, the window shows only its menus and the empty page.
            layout.setEditorAreaVisible(false);
        }
    }
}
