/*
 * Checks that the SFTP UserPwdAuthPage builds its UriInfo from what its widgets currently show.
 * Each test renders the page into a shell on the default display, finds widgets by button text or
 * combo item, and drives them by setting their state and firing Selection events by hand. One test
 * starts from a recent URI that carries a user name and checks that ticking anonymous clears it.
 * The other adds two recent URIs and picks them in turn, checking that only the picked one's
 * settings remain.
 */
package com.garmedor.vfs.internal.ui.dialogs;

import static org.junit.jupiter.api.Assertions.*;

import com.deltopia.io.FileType;
import com.deltopia.io.UriInfoKey;
import com.deltopia.io.VfsService;
import com.garmedor.App;
import com.garmedor.UriInfo;
import com.garmedor.script.Role;
import com.garmedor.vfs.internal.Msg;

import java.util.Arrays;
import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** What the dialogs connect with is what their fields and the recent URI picked last say (needs a display, e.g. xvfb-run). */
class CredentialFieldsTest {

    /**
     * Only a path string: the file is never read, and the test only checks that it reaches the
     * page's UriInfo.
     */
    static final String KEY = "/home/demo/.ssh/id_ed25519";

    /**
     * Depth-first search that returns the first match in child order, or null. A Button matches on
     * its text; any other control of the wanted type is cast to Combo and matches if one of its
     * items equals text, so type must be Button or Combo.
     */
    static <T extends Control> T find(Composite parent, Class<T> type, String text) {
        for (Control child : parent.getChildren()) {
            if (type.isInstance(child) && (child instanceof Button ? ((Button) child).getText().equals(text)
                    : Arrays.asList(((Combo) child).getItems()).contains(text))) {
                return type.cast(child);
            }
            T found = child instanceof Composite ? find((Composite) child, type, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @AfterAll
    static void dispose() {
        Display.getDefault().dispose(); // this thread is no UI thread for the tests that follow
    }

    static void pick(Combo recent, String uri) {
        // select fires no event, so the Selection listener is notified by hand afterwards.
        recent.select(recent.indexOf(uri));
        recent.notifyListeners(SWT.Selection, new Event());
    }

    /**
     * Only the dialog kind and the recent URI vary; prefs returns a fresh empty store on each
     * call.
     */
    static UserPwdAuthPage sftpPage(boolean fileDialog, UriInfo mru) {
        return new UserPwdAuthPage(VfsService.SFTP, new RemoteResourceSheet.IResourceDialogInfo() {
            public boolean isFileDialog() { return fileDialog; }
            public boolean isOpen() { return true; }
            public UriInfo mruUriInfo() { return mru; }
            public IPreferenceStore prefs() { return new PreferenceStore(); }
            public Role role() { return Role.LEFT; }
            public String roleName() { return "Left"; }
            public void updateButtons() { }
        });
    }

    @Test
    void anonymousLoginDropsTheUserName() {
        UserPwdAuthPage page = sftpPage(false, new UriInfo("sftp://127.0.0.1:2222/", FileType.FOLDER,
                Map.of(UriInfoKey.USERNAME, "demo", UriInfoKey.PASSWORD, "demopw")));
        Shell shell = new Shell(Display.getDefault());
        try {
            page.createContents(shell);
            assertEquals("demo", page.uriInfo().username());
            // Looked up by the same message string the page uses, so the match follows whatever
            // text that message holds.
            Button anonymous = find(shell, Button.class, Msg.RemoteResourceDialog_anonymous);
            anonymous.setSelection(true);
            // setSelection fires no event, hence the explicit notification that makes the page
            // react.
            anonymous.notifyListeners(SWT.Selection, new Event());
            // An anonymous login gives an empty user name rather than null.
            assertEquals("", page.uriInfo().username());
        } finally {
            shell.dispose();
        }
    }

    @Test
    void recentUriBringsOnlyItsOwnSettings() {
        UriInfo withKey = new UriInfo("sftp://127.0.0.1:2222/a.txt", FileType.FILE,
                Map.of(UriInfoKey.USERNAME, "demo", UriInfoKey.SSH_KEY, KEY));
        UriInfo withPassword = new UriInfo("sftp://127.0.0.1:2222/b.txt", FileType.FILE,
                Map.of(UriInfoKey.USERNAME, "demo2", UriInfoKey.PASSWORD, "demo2pw"));
        // Both entries are added under Role.LEFT, the role the page's dialog info reports, so both
        // appear in its recent-URI combo.
        App.instance().docBoss().addRecentUriInfo(withKey, Role.LEFT);
        App.instance().docBoss().addRecentUriInfo(withPassword, Role.LEFT);
        UserPwdAuthPage page = sftpPage(true, null);
        Shell shell = new Shell(Display.getDefault());
        try {
            page.createContents(shell);
            // The combo that holds withKey's URI is the recent-URI combo.
            Combo recent = find(shell, Combo.class, withKey.uri());
            pick(recent, withKey.uri());
            assertEquals(KEY, page.uriInfo().sshKey());
            pick(recent, withPassword.uri());
            assertEquals("demo2", page.uriInfo().username());
            // Switching from the key URI to the password URI clears the key instead of carrying it
            // over.
            assertEquals("", page.uriInfo().sshKey());
        } finally {
            shell.dispose();
        }
    }
}
