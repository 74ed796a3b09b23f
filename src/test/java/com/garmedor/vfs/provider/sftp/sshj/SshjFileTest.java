/*
 * Runs SshjFile and SshjResourceFactory against one SftpTestServer started for the whole class.
 * The server's host key is trusted up front, and its docs folder holds a file with a fixed time
 * and mode, a subfolder and a relative link. Tests resolve roots with and without
 * USER_DIR_IS_ROOT, list and read entries, write through copyFrom, and make, rename, link and
 * delete paths, each time checking the result on the local file system behind the server. The last
 * test reads the connection pool's metrics to show that calls reuse pooled sessions and that a
 * dropped session is replaced by exactly one new connect.
 */
package com.garmedor.vfs.provider.sftp.sshj;

import static com.garmedor.vfs.provider.sftp.sshj.SftpTestServer.*;
import static org.junit.jupiter.api.Assertions.*;

import com.deltopia.io.FileInfo;
import com.deltopia.io.FileType;
import com.deltopia.io.IFile;
import com.deltopia.io.Principal;
import com.deltopia.io.UriInfoKey;
import com.garmedor.UriInfo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Browse, read, write and the file operations of SshjFile against a real SFTP server. */
class SshjFileTest {

    @TempDir
    static Path dir;
    static SftpTestServer server;
    static Path docs;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the server pick a free port; with no user key, only the password signs in.
        server = new SftpTestServer(dir.resolve("root"), dir.resolve("hk"), 0, null);
        // Without a trusted host key, every resolveRoot here would be refused.
        server.trust();
        docs = Files.createDirectories(server.root.resolve("home/demo/docs"));
        Files.writeString(docs.resolve("a.txt"), "alpha\n");
        // A fixed time and mode let the listing test compare exact values.
        Files.setLastModifiedTime(docs.resolve("a.txt"), FileTime.fromMillis(1_600_000_000_000L));
        Files.setPosixFilePermissions(docs.resolve("a.txt"), PosixFilePermissions.fromString("rw-r-----"));
        Files.createDirectories(docs.resolve("sub"));
        // The link target is relative, so readSymbolicLink later gives back just "a.txt".
        Files.createSymbolicLink(docs.resolve("link"), Path.of("a.txt"));
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    private static UriInfo info(String path, boolean userDirIsRoot) {
        // The password rides in the URI, so no stored secret is needed.
        return SftpTestServer.info(server.uri(PASSWORD, path), FileType.FOLDER, UriInfoKey.USER_DIR_IS_ROOT, userDirIsRoot);
    }

    private static SshjFile docs() throws Exception {
        return SshjResourceFactory.resolveRoot(info("/docs", true));
    }

    @Test
    void browseReadWriteAndUserDirIsRoot() throws Exception {
        // With USER_DIR_IS_ROOT true, a path is taken under the login directory /home/demo; with
        // false, it stays absolute.
        assertEquals("/home/demo/docs", docs().getPath());
        assertEquals("/home/demo/docs", SshjResourceFactory.resolveRoot(info("/home/demo/docs", false)).getPath());
        assertEquals("/home/demo", SshjResourceFactory.resolveRoot(info("/", true)).getPath());
        assertEquals("/", SshjResourceFactory.resolveRoot(info("/", false)).getPath());
        assertEquals(FileType.FOLDER, SshjResourceFactory.getResourceType(info("/docs", true)));
        assertInstanceOf(SshjFolderResource.class, SshjResourceFactory.createResource(info("/docs", true), false, false));

        Map<String, IFile> children = new TreeMap<>();
        for (IFile f : docs().listFiles(0, new NullProgressMonitor())) {
            children.put(f.getName(), f);
        }
        // TreeMap sorts the names, so the order in which the server lists them does not matter.
        assertEquals("[a.txt, link, sub]", children.keySet().toString());
        FileInfo a = children.get("a.txt").getFileInfo();
        assertEquals(6, a.size());
        assertEquals(1_600_000_000_000L, a.lastModifiedTime());
        assertEquals(0x10000 | 0x20000 | 0x80000, a.attributes()); // rw-r-----
        assertTrue(children.get("sub").isDirectory(false));
        assertTrue(children.get("link").isSymbolicLink());
        assertTrue(children.get("link").getFileInfo().isSymbolicLink());
        // Following the link leads to a.txt, which is a file.
        assertFalse(children.get("link").isDirectory(true));

        SshjFile file = (SshjFile) docs().resolveFile("a.txt", null, false);
        // Counts the read requests the server receives for this six-byte file; the check requires
        // fewer than 100 of them.
        int reads = server.readRequests.get();
        try (InputStream in = file.createInputStream(true)) {
            assertEquals("alpha\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertTrue(server.readRequests.get() - reads < 100, "read requests: " + (server.readRequests.get() - reads));
        SshjFile out = (SshjFile) docs().resolveFile("new.txt", null, true);
        // copyFrom returns the number of bytes it wrote: 5 for "saved".
        assertEquals(5, out.copyFrom(new ByteArrayInputStream("saved".getBytes()), "new.txt", null, 0, null));
        assertEquals("saved", Files.readString(docs.resolve("new.txt")));
        // For FILE the factory gives a file resource, where for FOLDER it gave a folder resource.
        assertInstanceOf(SshjFileResource.class, SshjResourceFactory.createResource(
                SftpTestServer.info(server.uri(PASSWORD, "/docs/new.txt"), FileType.FILE), false, false));
    }

    @Test
    void fileOperations() throws Exception {
        SshjFile root = docs();
        IFile nested = root.resolveFile("x/y/z", null, true);
        // One mkdir makes x, y and z together, as the next line checks.
        nested.mkdir();
        assertTrue(Files.isDirectory(docs.resolve("x/y/z")));
        assertTrue(nested.exists() && nested.isDirectory(false));

        IFile empty = root.resolveFile("x", null, true).resolveFile("y", null, true).resolveFile("empty.txt", null, true);
        empty.createNewFile();
        assertEquals(0, Files.size(docs.resolve("x/y/empty.txt")));
        assertTrue(empty.exists());
        assertFalse(empty.isDirectory(false));
        // renameTo also updates the name this object reports.
        empty.renameTo("renamed.txt", null, false);
        assertEquals("renamed.txt", empty.getName());
        assertFalse(Files.exists(docs.resolve("x/y/empty.txt")));
        assertTrue(Files.exists(docs.resolve("x/y/renamed.txt")));

        // A link made with the target another link has.
        IFile link = root.resolveFile("link", null, false);
        assertEquals("a.txt", link.readSymbolicLink());
        IFile copy = root.resolveFile("copy", null, true);
        // The new link takes the target the given link has, "a.txt", not a path to the link
        // itself.
        copy.createSymbolicLink(link);
        assertEquals(Path.of("a.txt"), Files.readSymbolicLink(docs.resolve("copy")));
        assertTrue(copy.isSymbolicLink());
        assertFalse(link.isDirectory(true));

        IFile a = root.resolveFile("a.txt", null, false);
        // Owner and group are compared as the numeric ids the local file system reports.
        int uid = (Integer) Files.getAttribute(docs.resolve("a.txt"), "unix:uid");
        int gid = (Integer) Files.getAttribute(docs.resolve("a.txt"), "unix:gid");
        assertEquals(new Principal(uid), a.getOwner());
        assertEquals(new Principal(gid), a.getGroup());
        assertFalse(a.isSymbolicLink());
        Display display = Display.getDefault(); // this thread is the UI thread now: it must not wait for the server
        try {
            // On the UI thread, a freshly resolved file answers null for its owner instead of
            // fetching it; disposing the Display in finally ends that state.
            assertNull(root.resolveFile("a.txt", null, false).getOwner());
        } finally {
            display.dispose();
        }

        // A link to a folder is deleted as a link: the folder keeps what it holds.
        Files.createDirectories(docs.resolve("x/kept"));
        Files.writeString(docs.resolve("x/kept/k.txt"), "k");
        Files.createSymbolicLink(docs.resolve("x/dirlink"), Path.of("kept"));
        assertTrue(root.resolveFile("x/dirlink", null, false).delete());
        // NOFOLLOW_LINKS checks the link itself; following it would test the kept folder instead.
        assertFalse(Files.exists(docs.resolve("x/dirlink"), LinkOption.NOFOLLOW_LINKS));
        assertTrue(Files.exists(docs.resolve("x/kept/k.txt")));

        // Deleting x succeeds even though it still holds y and kept with their files, so the
        // contents go with it.
        assertTrue(root.resolveFile("x", null, false).delete());
        assertFalse(Files.exists(docs.resolve("x")));
        assertFalse(root.resolveFile("x", null, false).exists());
    }

    @Test
    void cancelledListingAndPooledSessions() throws Exception {
        SshjFile root = docs();
        NullProgressMonitor cancelled = new NullProgressMonitor();
        cancelled.setCanceled(true);
        // A monitor that is already cancelled makes the listing throw InterruptedIOException.
        assertThrows(InterruptedIOException.class, () -> root.listFiles(0, cancelled));

        SshjConnectionManager.PoolMetrics before = SshjConnectionManager.metricsSnapshot();
        int count = root.listFiles(0, null).length;
        root.resolveFile("a.txt", null, false).exists();
        SshjConnectionManager.PoolMetrics after = SshjConnectionManager.metricsSnapshot();
        // No new connect was made: the listing, the lookup and exists together took at least three
        // sessions from the pool.
        assertEquals(before.poolConnects, after.poolConnects);
        assertTrue(after.poolHits() >= before.poolHits() + 3, after.toString());

        // The server drops the connection: the dead session is dropped and a new one made.
        server.dropSessions();
        Thread.sleep(300); // the client sees the end of the connection
        // After the drop, the listing returns the same count, and exactly one new connect was
        // made.
        assertEquals(count, root.listFiles(0, null).length);
        assertEquals(after.poolConnects + 1, SshjConnectionManager.metricsSnapshot().poolConnects);
    }
}
