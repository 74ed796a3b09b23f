/*
 * Drives VfsResourceFactory and VfsFile against one plain FTP server, started once for the class
 * over a temporary root, with demo's files under root/demo. Tests cover listing with few LIST
 * commands, attributes from the listing, a folder whose listing fails, reading names that need
 * escaping, writing, creating and deleting a tree, renaming, where the path starts, active mode,
 * anonymous login, error messages and FTPS. All tests share the server and its files, and each
 * test that counts commands clears the record first, so a count covers only that test's calls.
 */
package com.garmedor.vfs.internal;

import static com.garmedor.vfs.internal.TestServers.PASSWORD;
import static com.garmedor.vfs.internal.TestServers.USER;
import static com.garmedor.vfs.internal.TestServers.uriInfo;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmedor.UriInfo;
import com.garmedor.resources.FileResource;
import com.garmedor.ui.Alerts;
import com.deltopia.io.IFile;
import com.deltopia.io.UriInfoKey;
import com.deltopia.vfs.util.UriUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** FTP and FTPS through {@link VfsResourceFactory} and {@link VfsFile} against Apache FtpServer. */
class VfsFtpTest {

    /**
     * Credentials for demo, used by most requests and passed again on rename.
     */
    private static final VfsResourceFactory FACTORY = VfsResourceFactory.getInstance();
    private static final Map<UriInfoKey, Object> LOGIN = Map.of(UriInfoKey.USERNAME, USER, UriInfoKey.PASSWORD,
            PASSWORD);

    /**
     * Static, so one folder serves every test in the class and lives until they are all done.
     */
    @TempDir
    static Path root;
    static Path home;
    static TestServers.Ftp ftp;
    static long minute;

    @BeforeAll
    static void start() throws Exception {
        // No key store, so this server speaks plain FTP.
        ftp = new TestServers.Ftp(root, null, false);
        home = root.resolve(USER);
        Files.createDirectories(home.resolve("sub"));
        Files.createDirectories(home.resolve("locked"));
        Files.writeString(home.resolve("a.txt"), "hello");
        Files.writeString(home.resolve("\u00e9t\u00e9.txt"), "summer");
        // a recent time, which the listing gives to the minute
        minute = (System.currentTimeMillis() - 3_600_000L) / 60_000L * 60_000L;
        // Integer division then multiplication drops seconds and milliseconds: 12:34:56.789
        // becomes 12:34:00.000.
        Files.setLastModifiedTime(home.resolve("a.txt"), FileTime.fromMillis(minute));
    }

    @AfterAll
    static void stop() {
        ftp.close();
    }

    private static String url(final String path) {
        return "ftp://127.0.0.1:" + ftp.port + path;
    }

    private static UriInfo login(final String path, final boolean file) {
        // Always logs in as demo; the flag picks FILE or FOLDER as the declared type.
        return new UriInfo(url(path), file ? com.deltopia.io.FileType.FILE : com.deltopia.io.FileType.FOLDER, LOGIN);
    }

    private static IFile resolve(final String path) throws IOException {
        return FACTORY.resolveFile(login(path, true));
    }

    @Test
    void listsRealEntriesWithOneListing() throws IOException {
        final IFile dir = FACTORY.resolveRoot(login("/", false));
        // Cleared after the root is resolved, so only the commands of the listing itself are
        // counted.
        ftp.commands.clear();
        final Map<String, IFile> entries = Arrays.stream(dir.listFiles(0, null))
                .collect(Collectors.toMap(IFile::getName, f -> f));
        // the cache of VFS lists the folder once more when the first child looks up its parent
        assertTrue(ftp.count("LIST") <= 2, ftp.commands::toString);

        final IFile a = entries.get("a.txt");
        // "hello" is 5 bytes.
        assertEquals(5, a.size());
        // Only equal because the stored time is already whole minutes.
        assertEquals(minute, a.getLastModifiedTime());
        assertEquals(0x30000, a.getAttributes()); // -rw-------
        assertFalse(a.isDirectory(false) || a.isSymbolicLink());
        // A plain folder is readable and reads as a directory without following links.
        assertTrue(entries.get("sub").isDirectory(false) && entries.get("sub").isReadable());
        // "summer" is 6 bytes; the name needs non-ASCII characters to match.
        assertEquals(6, entries.get("\u00e9t\u00e9.txt").size());
    }

    @Test
    void marksFolderUnreadableWhenListingFails() throws IOException {
        // The server lists this folder as containing only itself.
        final IFile locked = FACTORY.resolveFile(login("/locked", false));
        // Before a listing is tried, the folder still reads as a readable directory.
        assertTrue(locked.isDirectory(false) && locked.isReadable());
        assertThrows(IOException.class, () -> locked.listFiles(0, null));
        // The failed listing turns the folder unreadable.
        assertFalse(locked.isReadable());
    }

    @Test
    void readsThroughResource() throws IOException {
        assertEquals("hello", read(login("/a.txt", true)));
        // the dialogs escape paths as UTF-8
        assertEquals("summer", read(login(UriUtil.escapeUriComponent("/\u00e9t\u00e9.txt", "/"), true)));
    }

    private static String read(final UriInfo uriInfo) throws IOException {
        // Fails unless the factory returns a FileResource, which assertInstanceOf then returns
        // already cast.
        final FileResource resource = assertInstanceOf(FileResource.class, FACTORY.createResource(uriInfo, false, true));
        try (InputStream in = resource.createContentStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void writesNewFile() throws IOException {
        final UriInfo uriInfo = login("/out.txt", true);
        FACTORY.createResource(uriInfo, true, true);
        final VfsFile file = (VfsFile) FACTORY.resolveFile(uriInfo);
        // copyFrom returns the number of bytes written, 7 for "written".
        assertEquals(7, file.copyFrom(new ByteArrayInputStream("written".getBytes()), "out.txt", null, 0, null));
        assertEquals("written", Files.readString(home.resolve("out.txt")));
        file.setLastModifiedTime(minute); // VFS can't set it over FTP: left as it is, no failure
    }

    @Test
    void createsAndDeletesFolderTree() throws IOException {
        // Parents are made before children; each path is resolved as a file.
        resolve("/tree").mkdir();
        resolve("/tree/sub").mkdir();
        resolve("/tree/sub/new.txt").createNewFile();
        assertTrue(Files.isRegularFile(home.resolve("tree/sub/new.txt")));

        // Deleting the folder removes the whole tree, nested file included.
        assertTrue(FACTORY.resolveFile(login("/tree", false)).delete());
        assertFalse(Files.exists(home.resolve("tree")));
    }

    @Test
    void renamesButNotOntoExistingName() throws IOException {
        Files.writeString(home.resolve("old.txt"), "x");
        final IFile file = resolve("/old.txt");
        file.renameTo("new.txt", LOGIN, false);
        // The same IFile object takes the new name.
        assertEquals("new.txt", file.getName());
        assertTrue(Files.exists(home.resolve("new.txt")) && !Files.exists(home.resolve("old.txt")));

        // Renaming onto an existing name must fail and leave the existing file's content
        // untouched.
        final IOException ex = assertThrows(IOException.class, () -> file.renameTo("a.txt", LOGIN, false));
        assertTrue(ex.getMessage().contains("already exists"), ex::getMessage);
        assertEquals("hello", Files.readString(home.resolve("a.txt")));
    }

    @Test
    void userDirIsRootByDefault() throws IOException {
        // By default the path starts in demo's login folder, so /a.txt is /demo/a.txt.
        assertTrue(FACTORY.resolveFile(login("/a.txt", true)).exists());
        final Map<UriInfoKey, Object> fromTop = Map.of(UriInfoKey.USERNAME, USER, UriInfoKey.PASSWORD, PASSWORD,
                UriInfoKey.USER_DIR_IS_ROOT, false);
        // With USER_DIR_IS_ROOT false the path starts at the top of the server tree, where a.txt
        // doesn't exist but /demo/a.txt does.
        assertFalse(VfsResourceFactory.staticResolveFile(new UriInfo(url("/a.txt"), null, fromTop)).exists());
        assertTrue(VfsResourceFactory.staticResolveFile(new UriInfo(url("/demo/a.txt"), null, fromTop)).exists());
    }

    @Test
    void activeModeWhenNotPassive() throws IOException {
        ftp.commands.clear();
        // PASSIVE_MODE false must make the client open data connections the active way.
        final IFile dir = FACTORY.resolveRoot(uriInfo(url("/sub/"), false, UriInfoKey.USERNAME, USER,
                UriInfoKey.PASSWORD, PASSWORD, UriInfoKey.PASSIVE_MODE, false));
        dir.listFiles(0, null);
        // No PASV, and at least one PORT or EPRT, whichever the client sends.
        assertEquals(0, ftp.count("PASV"), ftp.commands::toString);
        assertTrue(ftp.count("PORT") + ftp.count("EPRT") > 0, ftp.commands::toString);
    }

    @Test
    void anonymousLogin() throws IOException {
        ftp.commands.clear();
        // No credentials, so the client logs in as anonymous, which starts in / and sees the demo
        // folder.
        final IFile top = FACTORY.resolveRoot(uriInfo(url("/"), false));
        assertTrue(Arrays.stream(top.listFiles(0, null)).anyMatch(f -> f.getName().equals(USER)));
        assertTrue(ftp.commands.contains("USER anonymous"), ftp.commands::toString);
    }

    @Test
    void errorsTestConnectionShows() throws IOException {
        // wrong password: the dialogs mark the user and password fields on " as user "
        final FileSystemException refused = assertThrows(FileSystemException.class, () -> VfsResourceFactory
                .staticResolveFile(uriInfo(url("/"), false, UriInfoKey.USERNAME, USER, UriInfoKey.PASSWORD, "wrong"))
                .getType());
        // The message must name the user in quotes.
        assertTrue(Alerts.fetchErrorMessage(refused).contains(" as user \"demo\""), Alerts.fetchErrorMessage(refused));
        // missing path: invalid URI
        assertEquals(FileType.IMAGINARY, VfsResourceFactory.staticResolveFile(login("/missing/", false)).getType());
        // unknown host
        final FileSystemException unknown = assertThrows(FileSystemException.class, () -> VfsResourceFactory
                .staticResolveFile(uriInfo("ftp://no-such-host.invalid/", false)).getType());
        assertTrue(Alerts.fetchErrorMessage(unknown).contains("no-such-host.invalid"), Alerts.fetchErrorMessage(unknown));
    }

    @Test
    void ftpsExplicitAndImplicit() throws Exception {
        // One key store serves both servers.
        final Path keystore = TestServers.keystore(root);
        for (final boolean implicit : new boolean[] {false, true}) {
            // Each mode gets its own root, "ftpsfalse" or "ftpstrue", with its own demo folder.
            final Path dir = Files.createDirectories(root.resolve("ftps" + implicit));
            Files.writeString(Files.createDirectories(dir.resolve(USER)).resolve("s.txt"), "secure");
            // try-with-resources stops each server before the next one starts.
            try (TestServers.Ftp ftps = new TestServers.Ftp(dir, keystore, implicit)) {
                // EXPLICIT_MODE is the opposite of implicit, so client and server agree on how TLS
                // starts.
                final UriInfo uriInfo = uriInfo("ftps://127.0.0.1:" + ftps.port + "/s.txt", true, UriInfoKey.USERNAME,
                        USER, UriInfoKey.PASSWORD, PASSWORD, UriInfoKey.EXPLICIT_MODE, !implicit);
                assertEquals("secure", read(uriInfo));
                // Explicit mode upgrades the plain connection with one AUTH; implicit mode starts
                // in TLS and sends none.
                assertEquals(implicit ? 0 : 1, ftps.count("AUTH"), ftps.commands::toString);
                // In both modes the client sends PROT P once, so data connections are encrypted
                // too.
                assertEquals(1, ftps.count("PROT P"), ftps.commands::toString);
            }
        }
    }
}
