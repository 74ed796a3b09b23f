package org.apache.commons.vfs2.provider.sftp;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.provider.UriParser;

/**
 * Attributes and symbolic links of SFTP files (JSch provider), which the stock
 * {@link SftpFileObject} doesn't offer. Lives in the provider's package for the channel pool of
 * the {@link SftpFileSystem} ({@code getChannel()}/{@code putChannel()}). Paths are relative to
 * the channel's working folder, as the file object's own.
 */
public final class SftpFileObjectAccess {

    private SftpFileObjectAccess() {
    }

    /**
     * The attributes of the file itself (a symbolic link is not followed).
     *
     * @throws UncheckedIOException if the server can't be asked or the file doesn't exist
     */
    public static SftpATTRS getAttributes(final SftpFileObject file) {
        final SftpFileSystem fileSystem = (SftpFileSystem) file.getFileSystem();

        try {
            final ChannelSftp channel = fileSystem.getChannel();
            try {
                return channel.lstat(relPath(fileSystem, file.getName()));
            } finally {
                fileSystem.putChannel(channel);
            }
        } catch (final IOException ex) {
            throw new UncheckedIOException(ex);
        } catch (final SftpException ex) {
            throw new UncheckedIOException(new IOException(ex.getMessage() + ": " + file.getName().getFriendlyURI(), ex)); //$NON-NLS-1$
        }
    }

    /**
     * Creates a symbolic link.
     *
     * @param link   the path of the link in the file system of file (as {@code FileName.getPath()})
     * @param target the target the link holds, as it is
     */
    public static void createSymbolicLink(final SftpFileObject file, final String link, final String target)
            throws IOException {
        final SftpFileSystem fileSystem = (SftpFileSystem) file.getFileSystem();
        final FileName linkName = fileSystem.getFileSystemManager().resolveName(fileSystem.getRootName(), link);
        final ChannelSftp channel = fileSystem.getChannel();

        try {
            // JSch sends (target, link), the order OpenSSH's server reads
            channel.symlink(target, relPath(fileSystem, linkName));
        } catch (final SftpException ex) {
            throw new IOException(ex.getMessage() + ": " + link + " -> " + target, ex); //$NON-NLS-1$ //$NON-NLS-2$
        } finally {
            fileSystem.putChannel(channel);
        }

        file.refresh();
    }

    /** The target of a symbolic link. */
    public static String readSymbolicLink(final SftpFileObject file) throws IOException {
        final SftpFileSystem fileSystem = (SftpFileSystem) file.getFileSystem();
        final ChannelSftp channel = fileSystem.getChannel();

        try {
            return channel.readlink(relPath(fileSystem, file.getName()));
        } catch (final SftpException ex) {
            throw new IOException(ex.getMessage() + ": " + file.getName().getFriendlyURI(), ex); //$NON-NLS-1$
        } finally {
            fileSystem.putChannel(channel);
        }
    }

    /**
     * Sets the modification time and the permission bits of the file.
     *
     * @param mtime       milliseconds since the epoch; not set if not positive (not known)
     * @param permissions the POSIX permission bits (07777); not set if 0 (none known)
     */
    public static void setAttributes(final SftpFileObject file, final long mtime, final int permissions)
            throws IOException, SftpException {
        final SftpFileSystem fileSystem = (SftpFileSystem) file.getFileSystem();
        final String path = relPath(fileSystem, file.getName());
        final ChannelSftp channel = fileSystem.getChannel();

        try {
            if (permissions != 0) {
                channel.chmod(permissions, path);
            }

            if (mtime > 0) {
                channel.setMtime(path, (int) (mtime / 1000));
            }
        } finally {
            fileSystem.putChannel(channel);
        }

        file.refresh();
    }

    /** The path relative to the root, as {@link SftpFileObject} builds it. */
    private static String relPath(final SftpFileSystem fileSystem, final FileName name) throws FileSystemException {
        return UriParser.decode(fileSystem.getRootName().getRelativeName(name));
    }
}
