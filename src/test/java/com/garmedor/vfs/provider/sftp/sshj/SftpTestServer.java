package com.garmedor.vfs.provider.sftp.sshj;

import com.deltopia.io.FileType;
import com.deltopia.io.UriInfoKey;
import com.garmedor.UriInfo;
import com.garmedor.vfs.provider.sftp.hostkey.HostKeys;
import com.garmedor.vfs.provider.sftp.hostkey.KnownHostsStore;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.PublicKey;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.sftp.server.FileHandle;
import org.apache.sshd.sftp.server.SftpEventListener;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystem;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * An in-process SFTP server on 127.0.0.1 for user demo/demopw (and one public key), serving
 * {@code root}, where the user's directory is {@code /home/demo}.
 */
final class SftpTestServer implements AutoCloseable {

    static final String USER = "demo";
    static final String PASSWORD = "demopw";

    /** user.home of this JVM, set before the product's Const reads it: ~/.ssh/known_hosts lives here. */
    static final Path HOME;

    static {
        try {
            HOME = Files.createTempDirectory("sftp-home");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Only code that reads user.home after this class loads sees the temporary home.
        System.setProperty("user.home", HOME.toString());
    }

    final Path root;
    final KeyPair hostKey;
    /** The SSH_FXP_READ requests the server received. */
    final AtomicInteger readRequests = new AtomicInteger();
    private final SshServer sshd;

    /**
     * @param hostKeyFile the host key, made when missing
     * @param port 0 for any
     * @param userKey the key the user may sign in with, or null
     */
    SftpTestServer(Path root, Path hostKeyFile, int port, PublicKey userKey) throws IOException {
        this.root = root;
        // The virtual file system roots the SFTP view at root, so /home/demo on the wire is
        // root/home/demo on disk.
        Files.createDirectories(root.resolve("home/demo"));
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(port);
        // The key is written to hostKeyFile when it is missing, so a server started again on the
        // same file presents the same host key.
        SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider(hostKeyFile);
        keys.setKeySize(256);
        // The first loaded key is the one offered and the one trust() registers.
        hostKey = keys.loadKeys(null).iterator().next();
        sshd.setKeyPairProvider(KeyPairProvider.wrap(hostKey));
        sshd.setPasswordAuthenticator((user, pwd, session) -> USER.equals(user) && PASSWORD.equals(pwd));
        // With a null userKey, key.equals(null) is false, so only the password signs in.
        sshd.setPublickeyAuthenticator((user, key, session) -> USER.equals(user) && key.equals(userKey));
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(root));
        // Counts every read request, so a test can bound how many reads one download takes.
        SftpEventListener counter = new SftpEventListener() {
            @Override
            public void reading(ServerSession session, String remoteHandle, FileHandle localHandle, long offset,
                    byte[] data, int dataOffset, int dataLen) {
                readRequests.incrementAndGet();
            }
        };
        SftpSubsystemFactory sftp = new SftpSubsystemFactory() {
            @Override
            public Command createSubsystem(ChannelSession channel) {
                SftpSubsystem subsystem = new SftpSubsystem(channel, this) {
                    @Override
                    public void setFileSystem(FileSystem fileSystem) {
                        super.setFileSystem(fileSystem);
                        // Set after super so that "." and relative paths resolve to /home/demo.
                        // The USER_DIR_IS_ROOT tests depend on this.
                        defaultDir = fileSystem.getPath("/home/demo"); // as a real server's login directory
                    }
                };
                subsystem.addSftpEventListener(counter);
                return subsystem;
            }
        };
        sshd.setSubsystemFactories(List.of(sftp));
        sshd.start();
    }

    int port() {
        return sshd.getPort();
    }

    /** Closes the sessions the server has open, as a dropped connection would. */
    void dropSessions() {
        // close(true) closes at once instead of gracefully.
        sshd.getActiveSessions().forEach(s -> s.close(true));
    }

    /** A URI of this server with the user (and password, if given) in it. */
    String uri(String password, String path) {
        return "sftp://" + USER + (password != null ? ":" + password : "") + "@127.0.0.1:" + port() + path;
    }

    /**
     * keyValues alternate key and value. An odd count or a non-UriInfoKey key throws.
     */
    static UriInfo info(String uri, FileType type, Object... keyValues) {
        Map<UriInfoKey, Object> props = new EnumMap<>(UriInfoKey.class);
        for (int i = 0; i < keyValues.length; i += 2) {
            props.put((UriInfoKey) keyValues[i], keyValues[i + 1]);
        }
        return new UriInfo(uri, type, props);
    }

    /** Trusts this server's key in the product's store, through a prompter that says yes. */
    KnownHostsStore.Trust trust() {
        KnownHostsStore store = HostKeys.store();
        // The entry is keyed by host and this server's port. The yes-prompter makes a new or
        // changed key trusted.
        return store.decide(store.present("127.0.0.1", port(), hostKey.getPublic()), key -> true);
    }

    @Override
    public void close() throws IOException {
        sshd.stop(true);
    }
}
