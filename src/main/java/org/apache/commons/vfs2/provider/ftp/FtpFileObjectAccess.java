package org.apache.commons.vfs2.provider.ftp;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.vfs2.FileObject;

/**
 * Reads the listing entry of an FTP file, which the stock {@link FtpFileObject} keeps private.
 */
public final class FtpFileObjectAccess {

    private static final VarHandle FTP_FILE;

    static {
        try {
            FTP_FILE = MethodHandles.privateLookupIn(FtpFileObject.class, MethodHandles.lookup())
                    .findVarHandle(FtpFileObject.class, "ftpFile", FTPFile.class); //$NON-NLS-1$
        } catch (final ReflectiveOperationException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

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

    /**
     * Whether the listing of the folder is nothing but the folder's own entry, as vsftpd answers
     * for a folder the user may not read (it lists the folder like "ls -ld").
     */
    public static boolean isListedAsItself(final FtpFileObject folder, final FileObject[] children)
            throws IOException {
        if (children.length != 1 || !(children[0] instanceof FtpFileObject)) {
            return false;
        }
        final String own = entry(folder).getRawListing();
        return own != null && own.equals(entry((FtpFileObject) children[0]).getRawListing());
    }

    /**
     * The entry the file object keeps (private in VFS 2.9.0, with no accessor). Asking the type
     * fills it from the listing of the parent, which the parent keeps for all its children: a
     * folder of N entries is listed once.
     */
    private static FTPFile entry(final FtpFileObject file) throws IOException {
        file.getType();
        final FTPFile entry = (FTPFile) FTP_FILE.getVolatile(file);
        return entry != null ? entry : new FTPFile();
    }
}
