/*
 * Exercises VfsResourceFactory over plain HTTP and over zip and gzip archives fetched by HTTP. A
 * class-wide setup writes a text file, a file with a non-ASCII name, a zip holding a folder and a
 * file, and a gzip file into a temporary folder, then serves that folder through TestServers.http.
 * Every test builds its URLs from that server's port, so start must run before any test, and stop
 * shuts the server down after all of them. The resource and read helpers resolve a URI into a
 * FileResource and read it fully as UTF-8.
 */
package com.garmedor.vfs.internal;

import static com.garmedor.vfs.internal.TestServers.uriInfo;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmedor.resources.FileResource;
import com.garmedor.resources.FolderResource;
import com.deltopia.io.IFile;
import com.deltopia.vfs.util.UriUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpServer;

import org.apache.commons.vfs2.FileType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** HTTP, and archives inside a VFS location, through {@link VfsResourceFactory} against the JDK HttpServer. */
class VfsHttpTest {

    private static final VfsResourceFactory FACTORY = VfsResourceFactory.getInstance();

    @TempDir
    static Path root;
    static HttpServer http;

    @BeforeAll
    static void start() throws Exception {
        Files.writeString(root.resolve("a.txt"), "hello");
        Files.writeString(root.resolve("\u00e9t\u00e9.txt"), "summer");
        // The folder entry comes before the file entry, so the archive root holds one child, dir,
        // which the archive test takes at index 0.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(root.resolve("a.zip")))) {
            zip.putNextEntry(new ZipEntry("dir/"));
            zip.putNextEntry(new ZipEntry("dir/in.txt"));
            zip.write("inside".getBytes(StandardCharsets.UTF_8));
        }
        try (OutputStream gz = new GZIPOutputStream(Files.newOutputStream(root.resolve("b.txt.gz")))) {
            gz.write("gzipped".getBytes(StandardCharsets.UTF_8));
        }
        // The server starts only after all four files are written, so it can serve each of them;
        // url reads its port back from the bound address.
        http = TestServers.http(root);
    }

    @AfterAll
    static void stop() {
        // A delay of 0 stops the server at once, without waiting for open exchanges to finish.
        http.stop(0);
    }

    private static String url(final String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    private static FileResource resource(final String uri) throws IOException {
        // assertInstanceOf both checks the type and returns the result cast, so a folder or any
        // other resource fails the test here rather than later.
        return assertInstanceOf(FileResource.class, FACTORY.createResource(uriInfo(uri, true), false, true));
    }

    private static String read(final String uri) throws IOException {
        try (InputStream in = resource(uri).createContentStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void readsNeverWritable() throws IOException {
        assertEquals("hello", read(url("/a.txt")));
        assertFalse(resource(url("/a.txt")).canEverWrite());
        // the dialogs escape paths as UTF-8
        assertEquals("summer", read(url(UriUtil.escapeUriComponent("/\u00e9t\u00e9.txt", "/"))));
    }

    @Test
    void missingFileIsInvalidUri() throws IOException {
        // A missing HTTP file still resolves, as a FileObject of type IMAGINARY, while
        // createResource on the same URI throws instead of returning a resource.
        assertEquals(FileType.IMAGINARY, VfsResourceFactory.staticResolveFile(uriInfo(url("/missing.txt"), true))
                .getType());
        assertThrows(FileNotFoundException.class, () -> FACTORY.createResource(uriInfo(url("/missing.txt"), true),
                false, true));
    }

    @Test
    void archivesOpenThroughTheirScheme() throws IOException {
        // "!/" separates the outer URL from the path inside the archive; with nothing after it the
        // archive root is meant, so it is addressed as a folder.
        final String zip = "zip:" + url("/a.zip") + "!/";
        assertInstanceOf(FolderResource.class, FACTORY.createResource(uriInfo(zip, false), false, true));
        final IFile top = FACTORY.resolveRoot(uriInfo(zip, false));
        assertTrue(top.isReadable());
        final IFile dir = top.listFiles(0, null)[0];
        assertTrue(dir.isDirectory(false) && dir.isReadable());
        final IFile in = dir.listFiles(0, null)[0];
        assertEquals("in.txt", in.getName());
        // 6 is the byte count of "inside" in UTF-8.
        assertEquals(6, in.size());
        assertEquals("inside", read(zip + "dir/in.txt"));
        assertFalse(resource(zip + "dir/in.txt").canEverWrite());

        // gzip doesn't know the size of its content
        final String gz = "gz:" + url("/b.txt.gz") + "!/b.txt";
        // The size reads 0 although the content is 7 bytes, yet reading still returns the whole
        // text.
        assertEquals(0, FACTORY.resolveFile(uriInfo(gz, true)).size());
        assertEquals("gzipped", read(gz));
    }
}
