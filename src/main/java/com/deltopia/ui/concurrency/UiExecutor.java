package com.deltopia.ui.concurrency;

import com.deltopia.util.logging.Logger;
import com.deltopia.util.logging.LoggerFactory;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Runs code on the SWT user-interface thread, and tells whether the current thread is that thread.
 */
public final class UiExecutor {

    private static final Logger LOG = LoggerFactory.getLogger(UiExecutor.class);

    private static final UiExecutor INSTANCE = new UiExecutor();

    private UiExecutor() {
    }

    public static UiExecutor instance() {
        return INSTANCE;
    }

    /**
     * Queues the runnable on the UI thread of the display, also when called from that thread (so it
     * runs after the current event). Dropped if the display is gone.
     *
     * @param display the display, or null for the application's display
     */
    public void asyncExec(Display display, Runnable runnable) {
        Display d = display != null ? display : display();
        if (d == null || d.isDisposed()) {
            LOG.debug("Display disposed, not run: " + runnable); //$NON-NLS-1$
            return;
        }
        d.asyncExec(runnable);
    }

    /**
     * Runs the runnable on the UI thread: at once if the caller is the UI thread, otherwise queued
     * without waiting for it.
     */
    public void execute(Runnable runnable) {
        if (isUiThread()) {
            runnable.run();
        } else {
            asyncExec(null, runnable);
        }
    }

    /**
     * @return true if the current thread runs an SWT display.
     */
    public boolean isUiThread() {
        try {
            return Display.getCurrent() != null;
        } catch (LinkageError e) {
            // SWT cannot be loaded here (no native UI libraries): no thread can be the UI thread.
            return false;
        }
    }

    /**
     * @throws IllegalStateException if called on the UI thread, which must never block on I/O
     */
    public void requireNotUiThread() {
        if (isUiThread()) {
            throw new IllegalStateException("Must not run on the UI thread: " + Thread.currentThread().getName()); //$NON-NLS-1$
        }
    }

    /** The workbench's display while it runs, else the default display. */
    private static Display display() {
        if (PlatformUI.isWorkbenchRunning()) {
            return PlatformUI.getWorkbench().getDisplay();
        }
        return Display.getDefault();
    }
}
