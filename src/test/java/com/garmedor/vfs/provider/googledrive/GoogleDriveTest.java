/*
 * Drives Google Drive access through VfsResourceFactory, VfsFile and the Google file system
 * against a CloudStandIn server built over a temporary folder. Setup writes four files with
 * Drive-native extensions, which are listed under exported names such as Report.docx, and five
 * text files under docs, each holding ten digits followed by "content of " and its path, so byte
 * offsets and contents are predictable. One grant serves as AUTH_TOKEN for every test except the
 * token-refresh one. Each test works through the VFS on its own files in the shared folder, then
 * checks the outcome on disk.
 */
package com.garmedor.vfs.provider.googledrive;

import static org.junit.jupiter.api.Assertions.*;

import com.deltopia.io.FileType;
import com.deltopia.io.IFile;
import com.deltopia.io.UriInfoKey;
import com.garmedor.UriInfo;
import com.garmedor.stubs.CloudStandIn;
import com.garmedor.vfs.internal.VfsFile;
import com.garmedor.vfs.internal.VfsResourceFactory;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.RandomAccessContent;
import org.apache.commons.vfs2.util.RandomAccessMode;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Google Drive through VfsResourceFactory, VfsFile and GoogleFileObject, against the Drive stand-in. */
class GoogleDriveTest {

    @TempDir
    static Path dir;
    static CloudStandIn drive;
    /**
     * Immutable and shared by resolve and by the UriInfos the tests build themselves.
     */
    static Map<UriInfoKey, Object> props;

    @BeforeAll
    static void start() throws IOException {
        for (String n : new String[] { "Report.gdoc", "Budget.gsheet", "Deck.gslides", "Sketch.gdraw", "docs/a.txt",
                "docs/b.txt", "docs/c.txt", "docs/d.txt", "docs/e.txt" }) {
            Files.createDirectories(dir.resolve(n).getParent());
            // The leading digits make offsets easy to check: the byte at offset 3 is '3'.
            Files.writeString(dir.resolve(n), "0123456789content of " + n);
        }
        drive = new CloudStandIn(dir).start(0);
        drive.systemProperties().forEach(System::setProperty);
        // Every test but the refresh one reuses this token.
        props = Map.of(UriInfoKey.AUTH_TOKEN, drive.grant("google"));
    }

    @AfterAll
    static void stop() {
        drive.stop();
    }

    static IFile resolve(String uri) throws IOException {
        return VfsResourceFactory.getInstance().resolveFile(new UriInfo(uri, FileType.FILE, props));
    }

    static IFile child(IFile folder, String name) throws IOException {
        // The folder is listed afresh on each call, so the result reflects earlier renames and
        // deletes; it is null when no child has that name.
        return Arrays.stream(folder.listFiles(0, new NullProgressMonitor())).filter(f -> f.getName().equals(name))
                .findFirst().orElse(null);
    }

    static String read(IFile file) throws IOException {
        try (InputStream in = file.createInputStream(false)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static long copy(IFile file, String name, String text, long time) throws IOException {
        // Returns copyFrom's result, which the upload test expects to be the byte count written (5
        // for "first").
        return ((VfsFile) file).copyFrom(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), name,
                "text/plain", time, null);
    }

    @Test
    void listsPagesAndReadsWithExport() throws IOException {
        // With two entries per page, the five root entries span three pages, so the full listing
        // only comes out if every page is fetched.
        drive.maxPageSize = 2;
        IFile root = resolve("google:///");
        String[] names = Arrays.stream(root.listFiles(0, new NullProgressMonitor())).map(IFile::getName).sorted()
                .toArray(String[]::new);
        // Native documents appear under their export extensions; the sort puts the capitalised
        // names before "docs".
        assertArrayEquals(new String[] { "Budget.xlsx", "Deck.pptx", "Report.docx", "Sketch.pdf", "docs" }, names);
        assertEquals("0123456789content of Report.gdoc", read(child(root, "Report.docx")));
        assertEquals("0123456789content of Sketch.gdraw", read(child(root, "Sketch.pdf")));
        IFile a = child(child(root, "docs"), "a.txt");
        assertEquals("0123456789content of docs/a.txt", read(a));
        assertEquals(Files.size(dir.resolve("docs/a.txt")), a.size());
        // Size and modification time come back from the server and match the file on disk.
        assertEquals(Files.getLastModifiedTime(dir.resolve("docs/a.txt")).toMillis(), a.getLastModifiedTime());

        // A download the server refuses gives its Drive client back to the file system.
        IFile e = child(child(root, "docs"), "e.txt");
        // The same file is resolved as a FileObject to reach the file system that hands out Drive
        // clients.
        GoogleFileSystem fs = (GoogleFileSystem) VfsResourceFactory.staticResolveFile(
                new UriInfo(e.getUri(), FileType.FILE, props)).getFileSystem();
        GoogleClientWrapper client = fs.getClient();
        // After taking a client and putting it back, the assertSame below shows the failed read
        // returned that same client.
        fs.putClient(client);
        // The file is deleted on disk after being listed, so the server refuses its download.
        Files.delete(dir.resolve("docs/e.txt"));
        assertThrows(IOException.class, () -> read(e));
        assertSame(client, fs.getClient());
    }

    @Test
    void uploadsNewAndReplacesThenReadsAtRandom() throws IOException {
        IFile docs = child(resolve("google:///"), "docs");
        // The time passed to copyFrom becomes the new file's modification time on disk.
        assertEquals(5, copy(resolve(docs.getUri() + "/new.txt"), "new.txt", "first", 1_600_000_000_000L));
        assertEquals("first", Files.readString(dir.resolve("docs/new.txt")));
        assertEquals(1_600_000_000_000L, Files.getLastModifiedTime(dir.resolve("docs/new.txt")).toMillis());

        IFile uploaded = child(docs, "new.txt");
        // Copying onto the listed file replaces its content in place rather than adding a second
        // new.txt.
        copy(uploaded, "new.txt", "0123456789 replaced", 1_700_000_000_000L);
        assertEquals("0123456789 replaced", Files.readString(dir.resolve("docs/new.txt")));
        FileObject fo = VfsResourceFactory.staticResolveFile(new UriInfo(uploaded.getUri(), FileType.FILE, props));
        // 19 bytes: ten digits, one space and the 8 bytes of "replaced".
        assertEquals(19, fo.getContent().getSize());
        assertEquals(1_700_000_000_000L, fo.getContent().getLastModifiedTime());

        RandomAccessContent rac = fo.getContent().getRandomAccessContent(RandomAccessMode.READ);
        byte[] tail = new byte[8];
        // Offset 11 skips the ten digits and the space, so the 8 bytes read are "replaced".
        rac.seek(11);
        rac.readFully(tail);
        assertEquals("replaced", new String(tail, StandardCharsets.UTF_8));
        // Seeking backwards works too.
        rac.seek(3);
        assertEquals('3', rac.readByte());
        assertEquals(19, rac.length());
        rac.close();
    }

    @Test
    void createsFolderRenamesAndSetsTime() throws IOException {
        IFile docs = child(resolve("google:///"), "docs");
        long now = System.currentTimeMillis();
        resolve(docs.getUri() + "/New folder").mkdir();
        assertTrue(Files.isDirectory(dir.resolve("docs/New folder")));
        // Subtracting 60 000 ms leaves a minute of slack for coarse or skewed timestamps.
        assertTrue(Files.getLastModifiedTime(dir.resolve("docs/New folder")).toMillis() > now - 60_000);

        IFile b = child(docs, "b.txt");
        b.renameTo("renamed.txt", props, false);
        // The same IFile instance reports the new name, so later calls on b reach renamed.txt.
        assertEquals("renamed.txt", b.getName());
        assertTrue(Files.exists(dir.resolve("docs/renamed.txt")));
        assertFalse(Files.exists(dir.resolve("docs/b.txt")));

        // Set through the renamed instance, so it lands on the file under its new name.
        b.setLastModifiedTime(1_500_000_000_000L);
        assertEquals(1_500_000_000_000L, Files.getLastModifiedTime(dir.resolve("docs/renamed.txt")).toMillis());
    }

    @Test
    void deletesToTrashWhenTheOptionSaysSo() throws IOException {
        IFile docs = child(resolve("google:///"), "docs");
        // The property is cleared in finally, so the later delete of d.txt runs without the trash
        // option.
        System.setProperty("vfs.google.deleteInTrash", "true");
        try {
            assertTrue(child(docs, "c.txt").delete());
        } finally {
            System.clearProperty("vfs.google.deleteInTrash");
        }
        assertTrue(Files.exists(dir.resolve("docs/.trashed~c.txt"))); // the stand-in's trash
        assertNull(child(docs, "c.txt"));

        assertTrue(child(docs, "d.txt").delete());
        // Without the option, no file whose name ends in d.txt remains, not even a trashed copy.
        assertArrayEquals(new String[0], dir.resolve("docs").toFile().list((d, n) -> n.endsWith("d.txt")));
    }

    @Test
    void missingIdIsImaginary() throws IOException {
        UriInfo missing = new UriInfo("google:///no-such-id", FileType.FILE, props);
        // The unknown id resolves to IMAGINARY, getResourceType reports it as UNKNOWN, and
        // createResource throws.
        assertEquals(org.apache.commons.vfs2.FileType.IMAGINARY, VfsResourceFactory.staticResolveFile(missing).getType());
        assertEquals(FileType.UNKNOWN, VfsResourceFactory.getInstance().getResourceType(missing));
        assertThrows(FileNotFoundException.class, () -> VfsResourceFactory.getInstance().createResource(missing, false, true));
    }

    @Test
    void refreshesAnExpiredAccessToken() throws IOException {
        // a token of its own: a file system of its own, whose first request is refused and refreshes
        Map<UriInfoKey, Object> own = Map.of(UriInfoKey.AUTH_TOKEN, drive.grant("google"));
        IFile root = VfsResourceFactory.getInstance().resolveFile(new UriInfo("google:///", FileType.FOLDER, own));
        assertNotNull(child(root, "docs"));
        // The same root IFile is listed again after expiry, so the token is renewed within the
        // file system it already holds.
        drive.expireAccessTokens();
        assertNotNull(child(root, "docs"));

        // Resolving with a token that was never granted still succeeds; the refusal surfaces only
        // when the folder is listed.
        IFile refused = VfsResourceFactory.getInstance().resolveFile(
                new UriInfo("google:///", FileType.FOLDER, Map.of(UriInfoKey.AUTH_TOKEN, "not-a-grant")));
        assertThrows(IOException.class, () -> refused.listFiles(0, new NullProgressMonitor()));
    }
}
