/*
 * Starts loopback servers for the VFS tests and helpers around them. Ftp runs Apache FtpServer
 * (plain or FTPS) with a writing user and an anonymous reader, wraps each user's file system in
 * dynamic proxies so that a folder named "locked" lists only itself, and records each command line
 * for the tests to count. http and webdav answer from a folder with the JDK HttpServer, the latter
 * with just enough PROPFIND to list folders. Every server binds port 0, so the system picks a free
 * port, which callers read after start. keystore makes a key store with keytool for the FTPS
 * servers, and uriInfo builds the request descriptions the tests pass in.
 */
package com.garmedor.vfs.internal;

import com.garmedor.UriInfo;
import com.deltopia.io.FileType;
import com.deltopia.io.UriInfoKey;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.filesystem.nativefs.NativeFileSystemFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FileSystemView;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/** Servers on loopback for the VFS tests: FTP(S) by Apache FtpServer, HTTP and WebDAV by the JDK. */
final class TestServers {

    /**
     * Credentials of the user that may write; PASSWORD also protects the key store made by
     * keystore and read by the FTPS listener.
     */
    static final String USER = "demo";
    static final String PASSWORD = "demopw";

    static {
        // Set in a static initializer so the SLF4J simple logger levels are in place before any
        // server is built and starts logging; only errors of FtpServer and MINA are printed.
        System.setProperty("org.slf4j.simpleLogger.log.org.apache.ftpserver", "error");
        System.setProperty("org.slf4j.simpleLogger.log.org.apache.mina", "error");
    }

    private TestServers() {
    }

    /**
     * An FTP server over root. User demo (writes) starts in /demo, as on a server whose users
     * see the whole tree; anonymous (reads only) starts in /. A folder named "locked" lists as
     * its own only entry, as vsftpd lists a folder the user may not read. Records the command
     * lines it receives.
     */
    static final class Ftp implements AutoCloseable {
        /**
         * Server threads append while the test thread reads and clears, so a copy-on-write list is
         * used.
         */
        final List<String> commands = new CopyOnWriteArrayList<>();
        /**
         * The port the system actually chose, read once the server has started.
         */
        final int port;
        private final FtpServer server;

        /** @param keystore null for plain FTP, else FTPS (explicit, or implicit if implicitSsl) */
        Ftp(Path root, Path keystore, boolean implicitSsl) throws Exception {
            // Both users have root as home; demo is moved to /demo at login, so that folder must
            // exist.
            Files.createDirectories(root.resolve(USER));
            final FtpServerFactory factory = new FtpServerFactory();
            final ListenerFactory listener = new ListenerFactory();
            // Control and passive data connections both stay on loopback, on ports chosen by the
            // system.
            listener.setServerAddress("127.0.0.1");
            listener.setPort(0);
            final DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
            data.setPassiveAddress("127.0.0.1");
            if (keystore != null) {
                final SslConfigurationFactory ssl = new SslConfigurationFactory();
                ssl.setKeystoreFile(keystore.toFile());
                ssl.setKeystorePassword(PASSWORD);
                listener.setSslConfiguration(ssl.createSslConfiguration());
                // Set on the control listener and on the data connection alike, so both sides use
                // TLS the same way.
                listener.setImplicitSsl(implicitSsl);
                data.setImplicitSsl(implicitSsl);
            }
            listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
            factory.addListener("default", listener.createListener());

            final PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
            // Passwords are stored and compared as plain text.
            users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
            factory.setUserManager(users.createUserManager());
            // demo gets WritePermission; anonymous gets no authority, so it may only read, and has
            // a null password.
            factory.getUserManager().save(user(USER, PASSWORD, root, List.of(new WritePermission())));
            factory.getUserManager().save(user("anonymous", null, root, List.of()));

            final NativeFileSystemFactory fs = new NativeFileSystemFactory();
            // Every view a user gets is proxied, and the proxy in turn wraps each file it returns.
            factory.setFileSystem(user -> (FileSystemView) lockedListsItself(fs.createFileSystemView(user),
                    FileSystemView.class));
            factory.setFtplets(new HashMap<>(Map.of("rec", new DefaultFtplet() {
                @Override
                public FtpletResult beforeCommand(final FtpSession session, final FtpRequest request) {
                    // Runs before each command, so the list shows every line the client sent,
                    // including failed ones.
                    commands.add(request.getRequestLine());
                    return FtpletResult.DEFAULT;
                }

                @Override
                public FtpletResult onLogin(final FtpSession session, final FtpRequest request) throws
                        org.apache.ftpserver.ftplet.FtpException {
                    // Only demo moves to /demo; anonymous stays in /, which shows the whole tree.
                    if (USER.equals(session.getUser().getName())) {
                        session.getFileSystemView().changeWorkingDirectory("/" + USER);
                    }
                    return FtpletResult.DEFAULT;
                }
            })));
            server = factory.createServer();
            server.start();
            // The stock FtpServer interface has no port getter, so the implementation is cast to
            // read the bound port of the "default" listener.
            port = ((DefaultFtpServer) server).getListener("default").getPort();
        }

        long count(final String command) {
            // Prefix match: count("PROT P") counts lines starting with "PROT P"; count("PORT")
            // does not match "EPRT".
            return commands.stream().filter(c -> c.startsWith(command)).count();
        }

        @Override
        public void close() {
            server.stop();
        }
    }

    private static BaseUser user(final String name, final String password, final Path home,
            final List<Authority> authorities) {
        final BaseUser user = new BaseUser();
        user.setName(name);
        user.setPassword(password);
        user.setHomeDirectory(home.toString());
        // The authorities are copied into a new ArrayList before being set.
        user.setAuthorities(new ArrayList<>(authorities));
        return user;
    }

    /** Wraps the view and its files so that a folder named "locked" lists itself. */
    private static Object lockedListsItself(final Object target, final Class<?> type) {
        // The proxy implements only the given interface and sends every call to a Locked handler
        // around the target.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new Locked(target));
    }

    private record Locked(Object target) implements InvocationHandler {
        @Override
        public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
            // The cast runs only when the method is listFiles, which an FtpFile has; for a folder
            // named "locked" the listing is the proxy itself, one entry under the same name.
            if ("listFiles".equals(method.getName()) && "locked".equals(((FtpFile) target).getName())) {
                return List.of(proxy);
            }
            // Arguments that are proxies made here are replaced by their targets, so the target
            // receives the objects it handed out rather than wrappers; any proxy argument is
            // assumed to have a Locked handler.
            for (int i = 0; args != null && i < args.length; i++) {
                if (args[i] != null && Proxy.isProxyClass(args[i].getClass())) {
                    args[i] = ((Locked) Proxy.getInvocationHandler(args[i])).target;
                }
            }
            try {
                final Object result = method.invoke(target, args);
                // A returned file is wrapped again, and so is each element of a returned list, so
                // files reached through getFile, the working directory or a listing keep the
                // "locked" behaviour.
                if (result instanceof FtpFile) {
                    return lockedListsItself(result, FtpFile.class);
                }
                return result instanceof List ? ((List<?>) result).stream()
                        .map(f -> lockedListsItself(f, FtpFile.class)).toList() : result;
            } catch (final InvocationTargetException ex) {
                // Rethrows what the target threw instead of the reflection wrapper, so FtpServer
                // sees its own exceptions.
                throw ex.getCause();
            }
        }
    }

    /**
     * An HTTP server of the files under root: HEAD and GET with Content-Length and
     * Last-Modified, 404 for anything else.
     */
    static HttpServer http(final Path root) throws Exception {
        // Port 0 lets the system pick a free port; backlog 0 means the system default.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // The path without its leading slash is resolved under root, so "/sub/a.txt" reads
            // root/sub/a.txt.
            final Path file = root.resolve(ex.getRequestURI().getPath().substring(1));
            if (!Files.isRegularFile(file)) {
                // Length -1 means the response has no body; folders and missing paths get the same
                // 404.
                ex.sendResponseHeaders(404, -1);
            } else {
                final byte[] bytes = Files.readAllBytes(file);
                ex.getResponseHeaders().set("Last-Modified", httpDate(file));
                ex.getResponseHeaders().set("Content-Length", Integer.toString(bytes.length));
                final boolean head = "HEAD".equals(ex.getRequestMethod());
                // For HEAD the length is -1 so no body is sent, while the Content-Length header
                // set above still gives the file size.
                ex.sendResponseHeaders(200, head ? -1 : bytes.length);
                if (!head) {
                    ex.getResponseBody().write(bytes);
                }
            }
            // Closing the exchange ends the response; each branch above relies on it.
            ex.close();
        });
        server.start();
        return server;
    }

    /**
     * A WebDAV server of the files under root that answers as Apache's mod_dav does: 301 to the
     * path with a slash for a folder addressed without it (whatever the method), and path-only
     * hrefs. PROPFIND (all properties, depth 0 or 1), GET and PUT; 405 for anything else.
     */
    static HttpServer webdav(final Path root) throws Exception {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            final String path = ex.getRequestURI().getPath();
            final Path file = root.resolve(path.substring(1));
            final String method = ex.getRequestMethod();
            // Checked before the method, so a folder path without its slash is redirected for PUT
            // and PROPFIND too; the Location is absolute, built from the bound port.
            if (Files.isDirectory(file) && !path.endsWith("/")) {
                ex.getResponseHeaders().set("Location", "http://127.0.0.1:" + server.getAddress().getPort() + path + "/");
                ex.sendResponseHeaders(301, -1);
            } else if ("PUT".equals(method)) {
                // PUT writes any path it is given, replacing an existing file, and answers 201
                // with no body.
                Files.write(file, ex.getRequestBody().readAllBytes());
                ex.sendResponseHeaders(201, -1);
            } else if (!Files.exists(file)) {
                ex.sendResponseHeaders(404, -1);
            } else if ("GET".equals(method)) {
                final byte[] bytes = Files.readAllBytes(file);
                ex.sendResponseHeaders(200, bytes.length);
                ex.getResponseBody().write(bytes);
            } else if ("PROPFIND".equals(method)) {
                final StringBuilder xml = new StringBuilder("<D:multistatus xmlns:D=\"DAV:\">");
                // Depth "0" or a file lists only the entry itself; any other value, or no Depth
                // header (getFirst gives null), adds the folder's direct children.
                try (Stream<Path> children = "0".equals(ex.getRequestHeaders().getFirst("Depth"))
                        || !Files.isDirectory(file) ? Stream.empty() : Files.list(file)) {
                    for (final Path entry : Stream.concat(Stream.of(file), children).toList()) {
                        final boolean dir = Files.isDirectory(entry);
                        // The href is "/" plus the path relative to root, with a trailing slash
                        // for folders: root/sub gives "/sub/", root/sub/a.txt gives "/sub/a.txt".
                        xml.append("<D:response><D:href>/").append(root.relativize(entry)).append(dir ? "/" : "")
                                .append("</D:href><D:propstat><D:prop><D:resourcetype>")
                                .append(dir ? "<D:collection/>" : "").append("</D:resourcetype><D:getcontentlength>")
                                .append(dir ? 0 : Files.size(entry)).append("</D:getcontentlength><D:getlastmodified>")
                                .append(httpDate(entry))
                                .append("</D:getlastmodified></D:prop><D:status>HTTP/1.1 200 OK</D:status>")
                                .append("</D:propstat></D:response>");
                    }
                }
                final byte[] bytes = xml.append("</D:multistatus>").toString().getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
                // 207 is the multistatus status that a PROPFIND answer carries, sent with the
                // exact byte length.
                ex.sendResponseHeaders(207, bytes.length);
                ex.getResponseBody().write(bytes);
            } else {
                ex.sendResponseHeaders(405, -1);
            }
            ex.close();
        });
        server.start();
        return server;
    }

    /** The file's modification time as HTTP and WebDAV give it (RFC 1123). */
    private static String httpDate(final Path file) throws IOException {
        // The time is converted to UTC, so RFC_1123_DATE_TIME prints it with "GMT".
        return DateTimeFormatter.RFC_1123_DATE_TIME.format(Files.getLastModifiedTime(file).toInstant()
                .atOffset(ZoneOffset.UTC));
    }

    /** A PKCS12 key store with a self-signed key for 127.0.0.1, password {@link #PASSWORD}. */
    static Path keystore(final Path dir) throws Exception {
        final Path file = dir.resolve("server.p12");
        // Runs the keytool of the running JDK; inheritIO shows its output in the test log, and the
        // key is valid for two days.
        final Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keyalg", "RSA", "-alias", "server", "-dname", "CN=127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", file.toString(), "-storepass", PASSWORD).inheritIO().start();
        // A non-zero exit code means no usable key store was written.
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        return file;
    }

    /**
     * keysAndValues alternates keys and values; an odd count fails with an index error at i + 1,
     * and a key that isn't a UriInfoKey fails with a cast error.
     */
    static UriInfo uriInfo(final String uri, final boolean file, final Object... keysAndValues) {
        final Map<UriInfoKey, Object> props = new EnumMap<>(UriInfoKey.class);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            props.put((UriInfoKey) keysAndValues[i], keysAndValues[i + 1]);
        }
        // The flag chooses between FILE and FOLDER; no other type can be made here.
        return new UriInfo(uri, file ? FileType.FILE : FileType.FOLDER, props);
    }
}
