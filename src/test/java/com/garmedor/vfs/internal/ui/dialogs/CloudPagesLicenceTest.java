/*
 * Checks that the Google and Dropbox pages of the remote resource sheet carry the " (Pro)" title
 * suffix and, when a display can be opened, render disabled while the running edition is not among
 * those the cloud-storage capability lists. The first two assertions establish that precondition.
 * The dialog info and auth listener are minimal, and the listener fails the test if any sign-in or
 * sign-out is reported.
 */
package com.garmedor.vfs.internal.ui.dialogs;

import static org.junit.jupiter.api.Assertions.*;

import com.deltopia.io.VfsService;
import com.garmedor.AddonInfoUtil;
import com.garmedor.Capability;
import com.garmedor.UriInfo;
import com.garmedor.script.Role;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/** Without a licence, the sheet's Google and Dropbox pages show with the edition suffix and stay disabled. */
class CloudPagesLicenceTest {

    @Test
    void cloudPagesStayDisabledWithoutLicence() {
        assertTrue(Capability.CLOUD_STORAGE.isPresented());
        assertFalse(Capability.CLOUD_STORAGE.editions().contains(AddonInfoUtil.addonInfo().edition()));
        RemoteResourceSheet.IResourceDialogInfo info = new RemoteResourceSheet.IResourceDialogInfo() {
            public boolean isFileDialog() { return true; }
            public boolean isOpen() { return true; }
            public UriInfo mruUriInfo() { return null; }
            public IPreferenceStore prefs() { return new PreferenceStore(); }
            public Role role() { return Role.LEFT; }
            public String roleName() { return "Left"; }
            public void updateButtons() { }
        };
        WebAuthComposite.IAuthListener onAuth = new WebAuthComposite.IAuthListener() {
            public void successfulAuth(AuthToken token) { fail("signed in"); }
            public void successfulDeAuth(AuthToken token) { fail("signed out"); }
        };
        // Display.getDefault throws SWTError or UnsatisfiedLinkError where no native display is
        // available; display then stays null, so the title check still runs and only the widget
        // check is skipped.
        Display display;
        try {
            display = Display.getDefault();
        } catch (SWTError | UnsatisfiedLinkError e) {
            display = null;
        }
        for (VfsService service : new VfsService[] { VfsService.GOOGLE, VfsService.DROPBOX }) {
            WebAuthPrefPage page = new WebAuthPrefPage(service, onAuth, info, Capability.CLOUD_STORAGE.editions());
            assertEquals(service.displayName() + " (Pro)", page.getTitle());
            // the page's own enable logic needs widgets: a display (e.g. xvfb-run)
            Assumptions.assumeTrue(display != null, "no display");
            Shell shell = new Shell(display);
            try {
                Control contents = page.createContents(shell);
                assertFalse(contents.getEnabled());
            } finally {
                // Disposing in finally frees the shell's widgets even when the assertion fails.
                shell.dispose();
            }
        }
    }
}
