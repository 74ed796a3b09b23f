package com.deltopia.io;

import com.deltopia.interfaces.IPrincipal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A file or folder of some file system (local, remote through Commons VFS, SFTP through SSHJ).
 * The attribute bits of {@link #getAttributes()} are those of {@link FileInfo}.
 */
public interface IFile {

    /** An empty listing. */
    IFile[] NO_FILES = new IFile[0];

    long createdTime();

    InputStream createInputStream(boolean buffered) throws IOException;

    void createNewFile() throws IOException;

    OutputStream createOutputStream(boolean buffered) throws IOException;

    /** Makes this file a symbolic link with the target of the link srcFile. */
    void createSymbolicLink(IFile srcFile) throws IOException;

    /** Deletes the file or the whole folder tree; false if that failed. */
    boolean delete();

    boolean exists();

    int getAttributes();

    /** The URI shown to people (may differ from {@link #getUri()} for cloud files). */
    String getDisplayUri();

    FileInfo getFileInfo();

    IPrincipal getGroup();

    long getLastModifiedTime();

    String getName();

    IPrincipal getOwner();

    String getParentUri();

    String getPath();

    String getUri();

    boolean isDirectory(boolean followLinks);

    boolean isHidden();

    boolean isLocal();

    boolean isMoveToTrashSupported();

    boolean isReadable();

    boolean isRoot();

    boolean isSymbolicLink();

    boolean isWritable();

    long lastOpenedTime();

    /**
     * @param fieldMask which file info fields the caller needs
     * @param pm        progress and cancellation, may be null
     * @return the children, {@link #NO_FILES} if there are none
     */
    IFile[] listFiles(int fieldMask, IProgressMonitor pm) throws IOException;

    void mkdir() throws IOException;

    boolean moveToTrash();

    IFile parent();

    String readSymbolicLink() throws IOException;

    void renameTo(String name, Map<UriInfoKey, Object> uriProps, boolean move) throws IOException;

    IFile resolveFile(String name, IFile parent, boolean create) throws IOException;

    long resourceForkSize();

    /** The path below the root, "" for the root. */
    String rootlessPath();

    String scheme();

    void setAttributes(int attributes) throws IOException;

    void setFileInfo(FileInfo fileInfo) throws IOException;

    void setHidden(boolean hidden) throws IOException;

    void setLastModifiedTime(long time) throws IOException;

    boolean setWritable(boolean writable) throws IOException;

    long size();
}
