/*
 * Checks VfsResourceFactory against a WebDAV server from TestServers.webdav, serving a temporary
 * tree whose folder dav holds a.txt, an empty folder sub and a child folder also named dav. The
 * single test addresses folders without a trailing slash, lists and reads them, then creates a
 * file, writes it through VfsFile.copyFrom, and confirms the result both on disk and in a fresh
 * listing from the server.
 */
package com.garmedor.vfs.internal;

import static com.garmedor.vfs.internal.TestServers.uriInfo;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.garmedor.resources.FileResource;
import com.garmedor.resources.FolderResource;
import com.deltopia.io.IFile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** WebDAV through {@link VfsResourceFactory} against a loopback server that answers as Apache's mod_dav does. */
class VfsWebdavTest {

    private static final VfsResourceFactory FACTORY = VfsResourceFactory.getInstance();

    @TempDir
    static Path root;
    static HttpServer dav;

    @BeforeAll
    static void start() throws Exception {
        // a child with the folder's own name, which is listed once
        Files.createDirectories(root.resolve("dav/dav"));
        Files.createDirectories(root.resolve("dav/sub"));
        Files.writeString(root.resolve("dav/a.txt"), "hello");
        dav = TestServers.webdav(root);
    }

    @AfterAll
    static void stop() {
        dav.stop(0);
    }

    private static String url(final String path) {
        return "webdav://127.0.0.1:" + dav.getAddress().getPort() + path;
    }

    @Test
    void listsReadsAndWritesInFoldersAddressedWithoutSlash() throws IOException {
        assertInstanceOf(FolderResource.class, FACTORY.createResource(uriInfo(url("/dav"), false), false, true));
        final IFile[] children = FACTORY.resolveRoot(uriInfo(url("/dav"), false)).listFiles(0, null);
        // The names are sorted before comparing, so listing order does not matter; "dav" appearing
        // exactly once shows the folder is not returned as its own child.
        assertEquals(List.of("a.txt", "dav", "sub"), Arrays.stream(children).map(IFile::getName).sorted().toList());
        final IFile a = Arrays.stream(children).filter(child -> "a.txt".equals(child.getName())).findAny().get();
        // 5 is the length of "hello".
        assertEquals(5, a.size());

        try (InputStream in = assertInstanceOf(FileResource.class,
                FACTORY.createResource(uriInfo(url("/dav/a.txt"), true), false, true)).createContentStream()) {
            assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        // a new file: its parent folder is asked for its type
        FACTORY.createResource(uriInfo(url("/dav/sub/new.txt"), true), true, true);
        final VfsFile file = (VfsFile) FACTORY.resolveFile(uriInfo(url("/dav/sub/new.txt"), true));
        // The bytes go to the server, and the assertion below reads them back from the folder it
        // serves.
        file.copyFrom(new ByteArrayInputStream("saved".getBytes(StandardCharsets.UTF_8)), file.getName(), null, 0, null);
        assertEquals("saved", Files.readString(root.resolve("dav/sub/new.txt")));
        // sub was created empty, so index 0 of its listing can only be the file just written.
        assertEquals("new.txt", FACTORY.resolveRoot(uriInfo(url("/dav/sub"), false)).listFiles(0, null)[0].getName());
    }
}
