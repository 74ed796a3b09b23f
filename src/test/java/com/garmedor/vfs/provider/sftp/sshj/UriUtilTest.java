/*
 * Calls the private static extractRootUri of SshjConnectionManager through reflection. It checks
 * that the password and passphrase preference keys UriUtil builds are the same whether made from a
 * full URI or from its root, and that port, host, user and kind of secret each change the key.
 */
package com.garmedor.vfs.provider.sftp.sshj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.deltopia.vfs.util.UriUtil;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

/**
 * A password or pass phrase the dialogs store under the key of the full URI is found by
 * SshjConnectionManager, which looks it up with the root URI of its (private) extractRootUri.
 */
class UriUtilTest {

    private static String extractRootUri(String uri) throws Exception {
        final Method m = SshjConnectionManager.class.getDeclaredMethod("extractRootUri", String.class);
        // setAccessible is needed because the method is private; invoke passes null as the
        // receiver because the method is static.
        m.setAccessible(true);
        return (String) m.invoke(null, uri);
    }

    @Test
    void keyStoredByDialogIsFoundFromRootUri() throws Exception {
        // The cases cover a plain path, a mixed-case host with a port and a space in the name, a
        // user inside the URI, and an sftp URI nested in a zip URI.
        for (String uri : new String[] { "sftp://example.com/home/bob/dir/", "sftp://Example.COM:2222/home/bob/a b.txt",
                "sftp://bob@example.com:2222/", "zip:sftp://example.com:2222/x/a.zip!/entry" }) {
            final String root = extractRootUri(uri);
            assertEquals(UriUtil.constructUriPasswordPrefKey(uri, "bob"), UriUtil.constructUriPasswordPrefKey(root, "bob"), uri);
            assertEquals(UriUtil.constructSshPassphrasePrefKey(uri, "bob"), UriUtil.constructSshPassphrasePrefKey(root, "bob"), uri);
        }
    }

    @Test
    void keyTellsServersAndUsersApart() throws Exception {
        final String key = UriUtil.constructUriPasswordPrefKey(extractRootUri("sftp://example.com:2222/a/"), "bob");
        // Dropping the port, changing the host or the user, or building the passphrase key instead
        // each give a different key.
        assertNotEquals(key, UriUtil.constructUriPasswordPrefKey("sftp://example.com/a/", "bob"));
        assertNotEquals(key, UriUtil.constructUriPasswordPrefKey("sftp://example.org:2222/a/", "bob"));
        assertNotEquals(key, UriUtil.constructUriPasswordPrefKey("sftp://example.com:2222/a/", "alice"));
        assertNotEquals(key, UriUtil.constructSshPassphrasePrefKey("sftp://example.com:2222/a/", "bob"));
    }
}
