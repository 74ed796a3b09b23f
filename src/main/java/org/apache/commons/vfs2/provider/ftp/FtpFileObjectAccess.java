package org.apache.commons.vfs2.provider.ftp;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.vfs2.provider.UriParser;

/**
 * Reads the listing entry of an FTP file, which the stock {@link FtpFileObject} keeps private.
 * Lives in the provider's package for {@link FtpFileObject#getRelPath()}; lists through the
 * client pool of the {@link FtpFileSystem}, as the file object does.
 */
public final class FtpFileObjectAccess {

    private FtpFileObjectAccess() {
    }

    /**
     * The entry of the file in the listing of its parent folder: permissions, size, timestamp,
     * type and link target. For the root a folder entry; for a file that isn't listed an entry
     * of unknown type without permissions.
     *
     * @throws UncheckedIOException if the parent folder can't be listed
     */
    public static FTPFile getFileInfo(final FtpFileObject file) {
        try {
            return entry(file);
        } catch (final IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * The target of a symbolic link, as the server lists it.
     *
     * @throws IOException if the file isn't a symbolic link or can't be listed
     */
    public static String readSymbolicLink(final FtpFileObject file) throws IOException {
        final FTPFile entry = entry(file);

        if (!entry.isSymbolicLink() || entry.getLink() == null) {
            throw new IOException("Not a symbolic link: " + file.getName().getFriendlyURI()); //$NON-NLS-1$
        }

        return entry.getLink();
    }

    private static FTPFile entry(final FtpFileObject file) throws IOException {
        final FtpFileObject parent = (FtpFileObject) file.getParent();

        if (parent == null) {
            final FTPFile root = new FTPFile();
            root.setType(FTPFile.DIRECTORY_TYPE);
            return root;
        }

        final String name = UriParser.decode(file.getName().getBaseName());
        final FtpFileSystem fileSystem = (FtpFileSystem) file.getFileSystem();
        final FtpClient client = fileSystem.getClient();

        try {
            final FTPFile[] entries = client.listFiles(parent.getRelPath());

            if (entries != null) {
                for (final FTPFile entry : entries) {
                    if (entry != null && name.equals(entry.getName())) {
                        return entry;
                    }
                }
            }
        } finally {
            fileSystem.putClient(client);
        }

        return new FTPFile();
    }
}
