package com.garmedor.vfs.internal;

import com.garmedor.UriInfo;
import com.garmedor.resources.IResource;
import com.garmedor.resources.IResourceFactory;
import com.garmedor.vfs.provider.googledrive.GoogleFileProvider;
import com.garmedor.vfs.provider.googledrive.GoogleFileSystemConfigBuilder;
import com.garmedor.vfs.provider.sftp.sshj.SshjResourceFactory;
import com.deltopia.io.FileType;
import com.deltopia.io.IFile;
import com.deltopia.io.UriInfoKey;
import com.deltopia.io.VfsService;
import com.deltopia.io.VfsUtil;
import com.deltopia.util.logging.Logger;
import com.deltopia.util.logging.LoggerFactory;
import com.deltopia.vfs.util.UriUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.auth.StaticUserAuthenticator;
import org.apache.commons.vfs2.impl.DefaultFileSystemConfigBuilder;
import org.apache.commons.vfs2.impl.StandardFileSystemManager;
import org.apache.commons.vfs2.provider.ftp.FtpFileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.ftps.FtpsDataChannelProtectionLevel;
import org.apache.commons.vfs2.provider.ftps.FtpsFileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.ftps.FtpsMode;
import org.apache.commons.vfs2.provider.sftp.IdentityInfo;
import org.apache.commons.vfs2.provider.sftp.SftpFileSystemConfigBuilder;
import org.eclipse.osgi.util.NLS;

/**
 * Resolves URIs through Commons VFS: FTP, FTPS, HTTP(S), WebDAV, Google Drive, archives and SFTP
 * inside other schemes (JSch). Plain {@code sftp://} URIs go to SSHJ ({@link SshjResourceFactory}).
 * The credentials and connection options come from the {@link UriInfo}.
 */
public final class VfsResourceFactory implements IResourceFactory {

    private static final Logger LOG = LoggerFactory.getLogger(VfsResourceFactory.class);

    private static final VfsResourceFactory INSTANCE = new VfsResourceFactory();

    /** The application name sent to Google Drive. */
    private static final String GOOGLE_APP_NAME = "com.garmedor.vfs"; //$NON-NLS-1$

    /** The port of implicit FTPS, which also picks implicit mode when the mode isn't given. */
    private static final int IMPLICIT_FTPS_PORT = VfsUtil.getDefaultPort(VfsService.FTPS.scheme(), false);

    private static StandardFileSystemManager manager;

    private VfsResourceFactory() {
    }

    public static VfsResourceFactory getInstance() {
        return INSTANCE;
    }

    /** Whether the URI is a plain {@code sftp://} one, which SSHJ serves rather than VFS. */
    public static boolean isPlainSftpUri(final UriInfo uriInfo) {
        final String prefix = VfsService.SFTP.fullScheme();
        return uriInfo.uri().regionMatches(true, 0, prefix, 0, prefix.length());
    }

    public static FileObject staticResolveFile(final UriInfo uriInfo) throws FileSystemException, URIException {
        return staticResolveFile(uriInfo, false);
    }

    /**
     * Resolves the URI with the credentials and options of uriInfo. Doesn't connect by itself;
     * asking the file object (type, content, children) does.
     *
     * @param refresh forgets what is known of the file and its parent folder, so that their state
     *            (e.g. whether the file exists) is read anew from the server
     * @throws URIException if the URI is malformed
     */
    public static FileObject staticResolveFile(final UriInfo uriInfo, final boolean refresh)
            throws FileSystemException, URIException {
        String uri = uriInfo.uri();
        final URI inner = innerUri(uri);
        final FileSystemOptions opts = new FileSystemOptions();

        if (inner != null && inner.getScheme() != null) {
            final String scheme = inner.getScheme().toLowerCase(Locale.ROOT);
            if (VfsService.SFTP.scheme().equals(scheme) && uriInfo.username().isEmpty()) {
                throw new ResolveException(NLS.bind(Msg.VfsResourceFactory_errNoUsername, inner.getHost()));
            }
            if (setOptions(opts, uriInfo, scheme, inner.getPort()) && inner.getPort() < 0) {
                uri = withPort(uri, IMPLICIT_FTPS_PORT);
            }
        }

        if (LOG.isInfoEnabled()) {
            LOG.info("Resolve " + uri); //$NON-NLS-1$
        }

        final FileObject file = manager().resolveFile(decodeNonAscii(uri), opts);

        if (refresh) {
            file.refresh();
            final FileObject parent = file.getParent();
            if (parent != null) {
                parent.refresh();
            }
        }

        return file;
    }

    private static synchronized StandardFileSystemManager manager() throws FileSystemException {
        if (manager == null) {
            final StandardFileSystemManager fsm = new StandardFileSystemManager();
            fsm.setClassLoader(VfsResourceFactory.class.getClassLoader());
            fsm.init();
            fsm.addProvider(VfsService.GOOGLE.scheme(), new GoogleFileProvider());
            // the jackrabbit2 WebDAV providers, under the schemes the dialogs build
            fsm.addProvider(VfsService.WEBDAV.scheme(), new WebdavFileProvider(false));
            fsm.addProvider(VfsService.WEBDAVS.scheme(), new WebdavFileProvider(true));
            manager = fsm;
        }
        return manager;
    }

    /**
     * The innermost part of a layered URI ("zip:ftp://host/a.zip!/b" gives "ftp://host/a.zip!/b"),
     * parsed; null if the URI has no "://".
     */
    private static URI innerUri(final String uri) throws URIException {
        final int authority = uri.indexOf("://"); //$NON-NLS-1$
        if (authority < 0) {
            return null;
        }
        final String inner = uri.substring(uri.lastIndexOf(':', authority - 1) + 1);
        return new URI(inner, UriUtil.isEscaped(inner));
    }

    /**
     * The URI with the %XX escapes of non-ASCII characters (UTF-8, as the dialogs write them)
     * decoded: VFS decodes an escape to the character of that one byte. Escapes of ASCII
     * characters and malformed sequences stay.
     */
    static String decodeNonAscii(final String uri) {
        final StringBuilder sb = new StringBuilder(uri.length());
        int i = 0;
        while (i < uri.length()) {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int end = i;
            while (end + 2 < uri.length() && uri.charAt(end) == '%' && Character.digit(uri.charAt(end + 1), 16) >= 8
                    && Character.digit(uri.charAt(end + 2), 16) >= 0) {
                bytes.write(Integer.parseInt(uri.substring(end + 1, end + 3), 16));
                end += 3;
            }
            if (end == i) {
                sb.append(uri.charAt(i++));
                continue;
            }
            try {
                sb.append(StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes.toByteArray())));
            } catch (final CharacterCodingException ex) {
                sb.append(uri, i, end);
            }
            i = end;
        }
        return sb.toString();
    }

    /** The URI with the port added after the host of its innermost part. */
    private static String withPort(final String uri, final int port) {
        int end = uri.indexOf("://") + 3; //$NON-NLS-1$
        while (end < uri.length() && "/?#".indexOf(uri.charAt(end)) < 0) { //$NON-NLS-1$
            end++;
        }
        return uri.substring(0, end) + ':' + port + uri.substring(end);
    }

    /**
     * Puts the credentials and the options of the scheme into opts.
     *
     * @param port the port of the URI, -1 if none
     * @return true for FTPS in implicit mode
     */
    private static boolean setOptions(final FileSystemOptions opts, final UriInfo uriInfo, final String scheme,
            final int port) throws FileSystemException {
        final String user = uriInfo.username();
        String password = uriInfo.password();

        if (!user.isEmpty()) {
            if (password.isEmpty()) {
                password = SecurePrefsUtil.get(UriUtil.constructUriPasswordPrefKey(uriInfo.uri(), user), ""); //$NON-NLS-1$
            }
            DefaultFileSystemConfigBuilder.getInstance().setUserAuthenticator(opts,
                    new StaticUserAuthenticator(null, user, password));
        }

        boolean implicitFtps = false;

        if (VfsService.FTP.scheme().equals(scheme) || VfsService.FTPS.scheme().equals(scheme)) {
            final FtpFileSystemConfigBuilder ftp;

            if (VfsService.FTPS.scheme().equals(scheme)) {
                final FtpsFileSystemConfigBuilder ftps = FtpsFileSystemConfigBuilder.getInstance();
                implicitFtps = !flag(uriInfo, UriInfoKey.EXPLICIT_MODE, port != IMPLICIT_FTPS_PORT);
                ftps.setFtpsMode(opts, implicitFtps ? FtpsMode.IMPLICIT : FtpsMode.EXPLICIT);
                ftps.setDataChannelProtectionLevel(opts, FtpsDataChannelProtectionLevel.P);
                ftp = ftps;
            } else {
                ftp = FtpFileSystemConfigBuilder.getInstance();
            }

            ftp.setPassiveMode(opts, flag(uriInfo, UriInfoKey.PASSIVE_MODE, true));
            // Names are UTF-8 on today's servers (RFC 2640); commons-net would take ISO-8859-1
            ftp.setControlEncoding(opts, StandardCharsets.UTF_8.name());
            ftp.setUserDirIsRoot(opts, uriInfo.isUserDirRoot());
        } else if (VfsService.SFTP.scheme().equals(scheme)) {
            final SftpFileSystemConfigBuilder sftp = SftpFileSystemConfigBuilder.getInstance();
            sftp.setUserDirIsRoot(opts, uriInfo.isUserDirRoot());
            // The exec channel probe hangs against some servers (e.g. Apache SSHD)
            sftp.setDisableDetectExecChannel(opts, true);

            final String key = uriInfo.sshKey();
            if (!key.isEmpty()) {
                String passphrase = uriInfo.sshPassphrase();
                if (passphrase.isEmpty() && !user.isEmpty()) {
                    passphrase = SecurePrefsUtil.get(UriUtil.constructSshPassphrasePrefKey(uriInfo.uri(), user), ""); //$NON-NLS-1$
                }
                sftp.setIdentityProvider(opts, passphrase.isEmpty() ? new IdentityInfo(new File(key))
                        : new IdentityInfo(new File(key), passphrase.getBytes(StandardCharsets.UTF_8)));
            }
        } else if (VfsService.GOOGLE.scheme().equals(scheme)) {
            String token = uriInfo.authToken();
            if (token.isEmpty()) {
                token = SecurePrefsUtil.get(VfsService.GOOGLE.fullScheme() + uriInfo.email(), ""); //$NON-NLS-1$
            }
            /*
             * The token is the refresh token of an offline grant, else an access token. Given as
             * both, an access token serves until it expires, and a refresh token is exchanged for
             * an access token on the first refusal.
             */
            final GoogleFileSystemConfigBuilder google = GoogleFileSystemConfigBuilder.getInstance();
            if (!token.isEmpty()) {
                google.setAccessToken(opts, token);
                google.setRefreshToken(opts, token);
            }
            google.setAppName(opts, GOOGLE_APP_NAME);
        }

        return implicitFtps;
    }

    /** A boolean property, defaultValue if it isn't set. */
    private static boolean flag(final UriInfo uriInfo, final UriInfoKey key, final boolean defaultValue) {
        final Object value = uriInfo.property(key, null);
        return value == null ? defaultValue
                : value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(value.toString());
    }

    /*
     * IResourceFactory interface
     */

    @Override
    public IFile resolveFile(final UriInfo uriInfo) throws IOException {
        if (isPlainSftpUri(uriInfo)) {
            return SshjResourceFactory.resolveFile(uriInfo);
        }
        return new VfsFile(staticResolveFile(uriInfo), null);
    }

    @Override
    public IFile resolveRoot(final UriInfo uriInfo) throws IOException {
        if (isPlainSftpUri(uriInfo)) {
            return SshjResourceFactory.resolveRoot(uriInfo);
        }
        // VfsFile reads the file info when it is made
        return new VfsFile(staticResolveFile(uriInfo), null);
    }

    @Override
    public FileType getResourceType(final UriInfo uriInfo) throws IOException {
        if (isPlainSftpUri(uriInfo)) {
            return SshjResourceFactory.getResourceType(uriInfo);
        }
        final org.apache.commons.vfs2.FileType type = staticResolveFile(uriInfo).getType();
        if (type == org.apache.commons.vfs2.FileType.IMAGINARY) {
            return FileType.UNKNOWN;
        }
        return type.hasChildren() ? FileType.FOLDER : FileType.FILE;
    }

    @Override
    public IResource resolve(final UriInfo uriInfo, final boolean createNew, final boolean followLinks)
            throws IOException {
        return createResource(uriInfo, createNew, followLinks);
    }

    @Override
    public IResource createResource(final UriInfo uriInfo, final boolean createNew, final boolean followLinks)
            throws IOException {
        if (isPlainSftpUri(uriInfo)) {
            return SshjResourceFactory.createResource(uriInfo, createNew, followLinks);
        }

        final FileObject file = staticResolveFile(uriInfo, createNew);

        if (!file.exists()) {
            if (!createNew) {
                throw new FileNotFoundException(
                        NLS.bind(Msg.VfsResourceFactory_errNoResource, file.getName().getFriendlyURI()));
            }
            if (uriInfo.fileType().isFile()) {
                file.createFile();
            } else {
                file.createFolder();
            }
        }

        if (file.getType().hasChildren()) {
            return new VfsFolderResource(file, followLinks, false);
        }
        return new VfsFileResource(file, uriInfo.contentType(), followLinks);
    }

    /** A {@link FileSystemException} with a message of its own rather than a Commons VFS message code. */
    private static final class ResolveException extends FileSystemException {

        private static final long serialVersionUID = 1L;

        ResolveException(final String message) {
            super(message);
        }

        @Override
        public String getMessage() {
            return getCode();
        }
    }
}
