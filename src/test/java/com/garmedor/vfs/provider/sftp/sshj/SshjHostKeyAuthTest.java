/*
 * Drives SshjResourceFactory against fresh SftpTestServer instances to check host key trust and
 * sign-in failures end to end. Host keys go through the store from HostKeys.store(), whose user
 * file lies under the temporary HOME that SftpTestServer sets as user.home. Unknown keys are
 * refused when no prompter can show them, while known and revoked entries in the user's
 * known_hosts act without a prompt, and a changed key is put to the prompter. Sign-in covers
 * right, wrong and missing passwords, plus an encrypted key file with a right, wrong or empty
 * passphrase and a key the server does not accept.
 */
package com.garmedor.vfs.provider.sftp.sshj;

import static com.garmedor.vfs.provider.sftp.sshj.SftpTestServer.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.deltopia.io.FileType;
import com.deltopia.io.UriInfoKey;
import com.deltopia.util.Const;
import com.garmedor.vfs.provider.sftp.hostkey.HostKeyStatus;
import com.garmedor.vfs.provider.sftp.hostkey.HostKeys;
import com.garmedor.vfs.provider.sftp.hostkey.KnownHostsStore;
import com.garmedor.vfs.provider.sftp.hostkey.KnownHostsStore.Trust;
import com.garmedor.vfs.provider.sftp.hostkey.PresentedHostKey;
import com.garmedor.vfs.provider.sftp.hostkey.SftpHostKeyException;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyEncryptionContext;
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyPairResourceWriter;
import org.apache.sshd.common.digest.BuiltinDigests;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Host keys and sign-in through SshjResourceFactory against a real SSH server. */
class SshjHostKeyAuthTest {

    /**
     * Each test gets its own folder; the servers within one test share its root folder but not
     * their host key files.
     */
    @TempDir
    Path dir;

    /**
     * A host key file name not used before makes the server generate a new key, so each name gives
     * a distinct host.
     */
    private SftpTestServer server(String hostKey, int port, KeyPair userKey) throws Exception {
        return new SftpTestServer(dir.resolve("root"), dir.resolve(hostKey), port,
                userKey == null ? null : userKey.getPublic());
    }

    /**
     * Connects with the right password, expects the host key check to fail, and returns the
     * exception for inspection.
     */
    private static SftpHostKeyException refused(SftpTestServer s) {
        return assertThrows(SftpHostKeyException.class,
                () -> SshjResourceFactory.resolveRoot(info(s.uri(PASSWORD, "/"), FileType.FOLDER)));
    }

    @Test
    void unknownKeyIsRefusedWithoutUiAndTrustedOnce() throws Exception {
        List<PresentedHostKey> asked = new ArrayList<>();
        try (SftpTestServer s = server("hk1", 0, null)) {
            // No workbench, so the product's prompter refuses: nobody saw the key.
            SftpHostKeyException e = refused(s);
            // The exception carries the refusal, the presented key's status, and a fingerprint in
            // the same SHA256 form that KeyUtils computes.
            assertEquals(Trust.REFUSED, e.getTrust());
            assertEquals(HostKeyStatus.UNKNOWN, e.getKey().status());
            String fingerprint = KeyUtils.getFingerPrint(BuiltinDigests.sha256, s.hostKey.getPublic());
            assertEquals(fingerprint, e.getKey().fingerprint());
            // The 256-bit key the test server generates is presented as ecdsa-sha2-nistp256.
            assertEquals("ecdsa-sha2-nistp256", e.getKey().keyType());
            assertTrue(e.getMessage().contains(fingerprint), e.getMessage());
        }
        // The second server has a new key and its own port, so the refusal above does not apply
        // here.
        try (SftpTestServer s = server("hk2", 0, null)) {
            int port = s.port();
            KnownHostsStore store = HostKeys.store();
            // ArrayList.add returns true, so this prompter records the key and accepts it.
            assertEquals(Trust.TRUSTED, store.decide(store.present("127.0.0.1", port, s.hostKey.getPublic()),
                    k -> asked.add(k)));
            assertEquals(HostKeyStatus.UNKNOWN, asked.get(0).status());
            // With the key trusted, the same kind of connect now succeeds.
            assertTrue(SshjResourceFactory.resolveRoot(info(s.uri(PASSWORD, "/"), FileType.FOLDER)).exists());
            assertEquals(Trust.TRUSTED, store.decide(store.present("127.0.0.1", port, s.hostKey.getPublic()),
                    k -> asked.add(k)));
            // The second decide finds the stored key and never reaches the prompter.
            assertEquals(1, asked.size());
        }
    }

    @Test
    void userKnownHostsAreTrustedSilentlyAndNeverWritten() throws Exception {
        // If another test read user.home before SftpTestServer set it, Const.USER_HOME points
        // elsewhere and the user file written here would not be seen, so the test is skipped.
        assumeTrue(HOME.toString().equals(Const.USER_HOME), "another test read user.home first");
        Path userFile = Files.createDirectories(HOME.resolve(".ssh")).resolve("known_hosts");
        String content;
        int port;
        try (SftpTestServer known = server("hk4", 0, null); SftpTestServer revoked = server("hk5", 0, null)) {
            port = known.port();
            // The non-default port needs the bracketed host form; the @revoked line covers every
            // host.
            content = "[127.0.0.1]:" + known.port() + " " + PublicKeyEntry.toString(known.hostKey.getPublic())
                    + "\n@revoked * " + PublicKeyEntry.toString(revoked.hostKey.getPublic()) + "\n";
            Files.writeString(userFile, content);
            // The user file's entry is trusted without any prompt.
            assertTrue(SshjResourceFactory.resolveRoot(info(known.uri(PASSWORD, "/"), FileType.FOLDER)).exists());
            assertEquals(Trust.REVOKED, refused(revoked).getTrust());
            // Even a prompter that says yes cannot override a revoked key.
            assertEquals(Trust.REVOKED, HostKeys.store().decide(
                    HostKeys.store().present("127.0.0.1", revoked.port(), revoked.hostKey.getPublic()), k -> true));
        }
        // The known server with another key: the replace question.
        try (SftpTestServer changed = server("hk6", port, null)) {
            KnownHostsStore store = HostKeys.store();
            // Same address and port as the known entry, but a different key, because hk6 is a new
            // key file.
            PresentedHostKey key = store.present("127.0.0.1", port, changed.hostKey.getPublic());
            assertEquals(HostKeyStatus.CHANGED, key.status());
            List<HostKeyStatus> asked = new ArrayList<>();
            // The prompter sees CHANGED once and, since add returns true, accepts.
            assertEquals(Trust.TRUSTED, store.decide(key, k -> asked.add(k.status())));
            assertEquals(List.of(HostKeyStatus.CHANGED), asked);
            assertTrue(SshjResourceFactory.resolveRoot(info(changed.uri(PASSWORD, "/x"), FileType.FOLDER)).isRoot());
        }
        // The user's known_hosts is byte for byte what the test wrote, so trusting the changed key
        // did not write into it.
        assertEquals(content, Files.readString(userFile));
    }

    @Test
    void passwordAndKeyAuthentication() throws Exception {
        KeyPair userKey = KeyUtils.generateKeyPair("ssh-ed25519", 256);
        Path keyFile = dir.resolve("id_ed25519");
        // The private key is encrypted with the passphrase using AES-256.
        OpenSSHKeyEncryptionContext encryption = new OpenSSHKeyEncryptionContext();
        encryption.setPassword("secret phrase");
        encryption.setCipherName("AES");
        encryption.setCipherType("256");
        try (OutputStream out = Files.newOutputStream(keyFile)) {
            OpenSSHKeyPairResourceWriter.INSTANCE.writePrivateKey(userKey, "test", encryption, out);
        }
        // Confirms that the writer produced the OpenSSH private key format.
        assertTrue(Files.readString(keyFile).contains("BEGIN OPENSSH PRIVATE KEY"));
        try (SftpTestServer s = server("hk7", 0, userKey)) {
            // The host key has to be trusted before any sign-in can be tried.
            assertEquals(Trust.TRUSTED, s.trust());
            String host = "127.0.0.1:" + s.port();
            // With no USER_DIR_IS_ROOT entry, "/" resolves to the login directory.
            assertEquals("/home/demo", SshjResourceFactory.resolveRoot(info(s.uri(PASSWORD, "/"), FileType.FOLDER)).getPath());

            SftpAuthException wrong = assertThrows(SftpAuthException.class,
                    () -> SshjResourceFactory.resolveRoot(info(s.uri("nope", "/"), FileType.FOLDER)));
            assertEquals(SftpAuthFailureKind.PASSWORD_REJECTED, wrong.getKind());
            // The message names the host as address and port in curly quotes, then gives the
            // reason on a second line.
            assertEquals("Authentication failed for \u201c" + host + "\u201d.\n"
                    + "The username or password was rejected by the server.", wrong.getMessage());
            // A saved session without its password (nothing in the secure storage here).
            SftpAuthException gone = assertThrows(SftpAuthException.class,
                    () -> SshjResourceFactory.resolveRoot(info(s.uri(null, "/"), FileType.FOLDER)));
            // A URI with no password and no key gives MISSING_PASSWORD rather than
            // PASSWORD_REJECTED.
            assertEquals(SftpAuthFailureKind.MISSING_PASSWORD, gone.getKind());
            assertTrue(gone.getMessage().contains("no longer has a stored password"), gone.getMessage());

            // A wrong or missing passphrase (first: the pool keeps one session per key file).
            for (String phrase : new String[] { "wrong phrase", "" }) {
                SftpAuthException e = assertThrows(SftpAuthException.class, () -> SshjResourceFactory.resolveRoot(
                        info(s.uri(null, "/"), FileType.FOLDER, UriInfoKey.SSH_KEY, keyFile.toString(),
                                UriInfoKey.SSH_PASSPHRASE, phrase)));
                // A wrong passphrase and an empty one both end as KEY_REJECTED.
                assertEquals(SftpAuthFailureKind.KEY_REJECTED, e.getKind(), phrase);
            }
            // The right passphrase signs in with the key alone.
            SshjFile root = SshjResourceFactory.resolveRoot(info(s.uri(null, "/"), FileType.FOLDER,
                    UriInfoKey.SSH_KEY, keyFile.toString(), UriInfoKey.SSH_PASSPHRASE, "secret phrase"));
            assertTrue(root.isDirectory(false));
            // A key the server does not know.
            Path other = dir.resolve("id_other");
            try (OutputStream out = Files.newOutputStream(other)) {
                // Written without encryption, so the failure can only come from the server not
                // knowing the key.
                OpenSSHKeyPairResourceWriter.INSTANCE.writePrivateKey(
                        KeyUtils.generateKeyPair("ssh-ed25519", 256), "other", null, out);
            }
            SftpAuthException rejected = assertThrows(SftpAuthException.class, () -> SshjResourceFactory.resolveRoot(
                    info(s.uri(null, "/"), FileType.FOLDER, UriInfoKey.SSH_KEY, other.toString())));
            assertEquals(SftpAuthFailureKind.KEY_REJECTED, rejected.getKind());
            assertTrue(rejected.getMessage().contains("private key was rejected"), rejected.getMessage());
        }
    }
}
