package com.garmedor.vfs.internal;

import com.garmedor.UriInfo;
import com.garmedor.vfs.extensions.IFileObjectWithId;
import com.garmedor.vfs.provider.googledrive.GoogleFileObject;
import com.deltopia.StringUtil;
import com.deltopia.interfaces.ICopyFrom;
import com.deltopia.interfaces.IPrincipal;
import com.deltopia.interfaces.ISyncProgressMonitor;
import com.deltopia.io.FileInfo;
import com.deltopia.io.IFile;
import com.deltopia.io.Principal;
import com.deltopia.io.StreamUtil;
import com.deltopia.io.UriInfoKey;
import com.deltopia.io.VfsService;
import com.deltopia.io.VfsUtil;
import com.deltopia.util.DateFormatUtil;
import com.deltopia.util.logging.Logger;
import com.deltopia.util.logging.LoggerFactory;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.httpclient.URIException;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.vfs2.AllFileSelector;
import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileContent;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.provider.ftp.FtpFileObject;
import org.apache.commons.vfs2.provider.ftp.FtpFileObjectAccess;
import org.apache.commons.vfs2.provider.gzip.GzipFileObject;
import org.apache.commons.vfs2.provider.sftp.SftpFileObject;
import org.apache.commons.vfs2.provider.sftp.SftpFileObjectAccess;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;

public class VfsFile implements IFile, ICopyFrom
{
	/**
	 * Shared by all instances and keyed by the numeric SFTP group ID, so every file with the same
	 * gid gets an equal Principal. Entries are never removed.
	 */
	private static final Map<Object, Principal> groupCache = new ConcurrentHashMap<Object, Principal>(2);

	private static final Logger LOG = LoggerFactory.getLogger(VfsFile.class);

	/**
	 * Shared by all instances and keyed by the numeric SFTP user ID. Entries are never removed.
	 */
	private static final Map<Object, Principal> ownerCache = new ConcurrentHashMap<Object, Principal>(2);

	/** Schemes for which no file info is read. */
	private static final Set<String> SCHEMES_NO_INFO_UPDATE = Set.of("http", "https");

	/*
	 * Attribute bits: 0x1 directory, 0x40 symbolic link, 0x10000..0x1000000 owner/group/world
	 * read/write/execute, 0x2000000 setuid, 0x4000000 setgid, 0x8000000 sticky.
	 */
	private static final int fromFtpAttributes(final FtpFileObject file)
	{
		// FTPFile carries no setuid, setgid or sticky information, so bits 0x2000000..0x8000000
		// are never set here.
		final FTPFile ftpAttr = FtpFileObjectAccess.getFileInfo(file);
		int attributes = 0;

		if (ftpAttr.hasPermission(FTPFile.USER_ACCESS, FTPFile.READ_PERMISSION))
		{
			attributes |= 0x10000;
		}

		if (ftpAttr.hasPermission(FTPFile.USER_ACCESS, FTPFile.WRITE_PERMISSION))
		{
			attributes |= 0x20000;
		}

		if (ftpAttr.hasPermission(FTPFile.USER_ACCESS, FTPFile.EXECUTE_PERMISSION))
		{
			attributes |= 0x40000;
		}

		if (ftpAttr.hasPermission(FTPFile.GROUP_ACCESS, FTPFile.READ_PERMISSION))
		{
			attributes |= 0x80000;
		}

		if (ftpAttr.hasPermission(FTPFile.GROUP_ACCESS, FTPFile.WRITE_PERMISSION))
		{
			attributes |= 0x100000;
		}

		if (ftpAttr.hasPermission(FTPFile.GROUP_ACCESS, FTPFile.EXECUTE_PERMISSION))
		{
			attributes |= 0x200000;
		}

		if (ftpAttr.hasPermission(FTPFile.WORLD_ACCESS, FTPFile.READ_PERMISSION))
		{
			attributes |= 0x400000;
		}

		if (ftpAttr.hasPermission(FTPFile.WORLD_ACCESS, FTPFile.WRITE_PERMISSION))
		{
			attributes |= 0x800000;
		}

		if (ftpAttr.hasPermission(FTPFile.WORLD_ACCESS, FTPFile.EXECUTE_PERMISSION))
		{
			attributes |= 0x1000000;
		}

		if (ftpAttr.isDirectory())
		{
			attributes |= FileInfo.DIRECTORY;
		}

		if (ftpAttr.isSymbolicLink())
		{
			attributes |= FileInfo.SYMBOLIC_LINK;
		}

		return attributes;
	}

	private static final int fromSftpAttributes(final SftpFileObject file)
	{
		final SftpATTRS sftpAttr = SftpFileObjectAccess.getAttributes(file);
		int attributes = 0;

		// The mode is read only when the server sent the permissions field. Otherwise only the
		// directory and link bits can be set.
		if ((sftpAttr.getFlags() & SftpATTRS.SSH_FILEXFER_ATTR_PERMISSIONS) != 0)
		{
			final int permissions = sftpAttr.getPermissions();

			if ((permissions & S_IRUSR) != 0)
			{
				attributes |= 0x10000;
			}

			if ((permissions & S_IWUSR) != 0)
			{
				attributes |= 0x20000;
			}

			if ((permissions & S_IXUSR) != 0)
			{
				attributes |= 0x40000;
			}

			if ((permissions & S_IRGRP) != 0)
			{
				attributes |= 0x80000;
			}

			if ((permissions & S_IWGRP) != 0)
			{
				attributes |= 0x100000;
			}

			if ((permissions & S_IXGRP) != 0)
			{
				attributes |= 0x200000;
			}

			if ((permissions & S_IROTH) != 0)
			{
				attributes |= 0x400000;
			}

			if ((permissions & S_IWOTH) != 0)
			{
				attributes |= 0x800000;
			}

			if ((permissions & S_IXOTH) != 0)
			{
				attributes |= 0x1000000;
			}

			if ((permissions & S_ISUID) != 0)
			{
				attributes |= 0x2000000;
			}

			if ((permissions & S_ISGID) != 0)
			{
				attributes |= 0x4000000;
			}

			if ((permissions & S_ISVTX) != 0)
			{
				attributes |= 0x8000000;
			}
		}

		if (sftpAttr.isDir())
		{
			attributes |= FileInfo.DIRECTORY;
		}

		if (sftpAttr.isLink())
		{
			attributes |= FileInfo.SYMBOLIC_LINK;
		}

		return attributes;
	}

	/**
	 * Inverse of the permission part of fromSftpAttributes. The directory and symbolic link bits
	 * are dropped. For example, 0x10000|0x20000|0x80000|0x400000 gives 0400|0200|040|04 = 0644,
	 * shown as "rw-r--r--".
	 */
	private static final int toSftpPermissions(final FileInfo fileInfo)
	{
		int permissions = 0;

		if (fileInfo.hasPermission(0x10000))
		{
			permissions |= S_IRUSR;
		}

		if (fileInfo.hasPermission(0x20000))
		{
			permissions |= S_IWUSR;
		}

		if (fileInfo.hasPermission(0x40000))
		{
			permissions |= S_IXUSR;
		}

		if (fileInfo.hasPermission(0x80000))
		{
			permissions |= S_IRGRP;
		}

		if (fileInfo.hasPermission(0x100000))
		{
			permissions |= S_IWGRP;
		}

		if (fileInfo.hasPermission(0x200000))
		{
			permissions |= S_IXGRP;
		}

		if (fileInfo.hasPermission(0x400000))
		{
			permissions |= S_IROTH;
		}

		if (fileInfo.hasPermission(0x800000))
		{
			permissions |= S_IWOTH;
		}

		if (fileInfo.hasPermission(0x1000000))
		{
			permissions |= S_IXOTH;
		}

		if (fileInfo.hasPermission(0x2000000))
		{
			permissions |= S_ISUID;
		}

		if (fileInfo.hasPermission(0x4000000))
		{
			permissions |= S_ISGID;
		}

		if (fileInfo.hasPermission(0x8000000))
		{
			permissions |= S_ISVTX;
		}

		return permissions;
	}

	private FileObject file;

	private volatile FileInfo fileInfo;
	private IFile parent;

	/**
	 * Cached result of {@code isReadable()}; set to {@code false} when listing the children fails.
	 */
	private Boolean readable = null;

	public VfsFile(final FileObject file, final IFile parent)
	{
		this(file, parent, false);
	}

	/**
	 * Calling this constructor with {@code create == true} skips the initialization of the
	 * {@code fileInfo}.
	 *
	 * @param file
	 * @param parent
	 * @param create
	 */
	public VfsFile(final FileObject file, final IFile parent, final boolean create)
	{
		if (file == null)
		{
			throw new NullPointerException("file");
		}

		this.file = file;

		if (parent != null)
		{
			this.parent = parent;
		}
		else
		{
			// Without a given parent, the whole ancestor chain is built recursively up to the
			// root. Each ancestor gets the same create flag and so reads its own file info unless
			// create is true. If getParent() fails, parent stays null.
			try
			{
				final FileObject parentFile = file.getParent();

				if (parentFile != null)
				{
					this.parent = new VfsFile(parentFile, null, create);
				}
			}
			catch (final FileSystemException ex)
			{
				LOG.warn("getParent() failed for " + file, ex); //$NON-NLS-1$
			}
		}

		if (!create)
		{
			updateFileInfo();
		}
	}

	/**
	 * Examples: parent path "/a" and name "b" give "/a/b", and parent path "/" gives "/b". In
	 * rootless mode, a file without a parent yields "".
	 */
	private String constructPath(final boolean rootless)
	{
		final String parentPath = parentPath(rootless);
		final String name = getName();

		if (!StringUtil.isEmpty(parentPath))
		{
			if (!parentPath.endsWith("/"))
			{
				return parentPath + '/' + name;
			}
			else
			{
				return parentPath + name;
			}
		}
		else
		{
			return rootless && (parent == null) ? "" : name;
		}
	}

	/*
	 * ICopyFrom interface
	 */

	@Override
	public long copyFrom(final InputStream is, final String displayName, final String mimeType,
		final long lastModifiedTime, final ISyncProgressMonitor spm) throws IOException
	{
		// Delegates when the underlying object copies by itself. Otherwise the content is
		// overwritten, not appended. The output stream is closed even if the copy fails, and the
		// input stream is left to the caller.
		if (file instanceof ICopyFrom)
		{
			return ((ICopyFrom) file).copyFrom(is, displayName, mimeType, lastModifiedTime, spm);
		}

		final OutputStream os = file.getContent().getOutputStream(false);

		try
		{
			return StreamUtil.copyStream(is, os, 0, spm);
		}
		finally
		{
			StreamUtil.closeSilently(os);
		}
	}

	/*
	 * IFile interface
	 */

	public long createdTime()
	{
		return getLastModifiedTime();
	}

	public InputStream createInputStream(final boolean buffered) throws IOException
	{
		// Always returns an un-cached stream
		return file.getContent().getInputStream();
	}

	public void createNewFile() throws IOException
	{
		file.createFile();
	}

	public OutputStream createOutputStream(final boolean buffered) throws IOException
	{
		/*
		 * Callers must not assume that passing true or false makes any difference. If they want to create
		 * a cached stream, they have to use StreamUtil.createCachedOutputStream(..).
		 */
		return file.getContent().getOutputStream();
	}

	/**
	 * srcFile must itself be a symbolic link, since its target is read and reused. Other file
	 * systems get an ordinary new file in place of a link.
	 */
	public void createSymbolicLink(final IFile srcFile) throws IOException
	{
		if (file instanceof SftpFileObject)
		{
			final String linkPath = this.getPath();
			final String targetPath = srcFile.readSymbolicLink();
			SftpFileObjectAccess.createSymbolicLink((SftpFileObject) file, linkPath, targetPath);
		}
		else
		{
			LOG.warn("The API for accessing the destination file system does not support creation of symbolic links. Creating a new VFS file instead.");
			createNewFile();
		}
	}

	public boolean delete()
	{
		try
		{
			// Also deletes the contents of a folder. The result is true only if at least one
			// object was removed.
			if (file.delete(new AllFileSelector()) > 0)
			{
				return true;
			}

			return false;
		}
		catch (final FileSystemException ex)
		{
			LOG.error("delete() failed for " + file, ex); //$NON-NLS-1$
			return false;
		}
	}

	public boolean exists()
	{
		try
		{
			return file.exists();
		}
		catch (final FileSystemException ex)
		{
			LOG.error("exists() failed for " + file, ex); //$NON-NLS-1$
			return false;
		}
	}

	private String friendlyUri()
	{
		return file.getName().getFriendlyURI();
	}

	public int getAttributes()
	{
		return fileInfo != null ? fileInfo.attributes() : 0;
	}

	@Override
	public String getDisplayUri()
	{
		// Builds the URI from display names up the parent chain. Each non-root file therefore
		// needs a parent. The startsWith check keeps the service prefix, already present in a
		// non-root parent's display URI, from being added twice.
		if (file instanceof IFileObjectWithId)
		{
			String service = VfsService.GOOGLE.fullScheme();

			if (isRoot())
			{
				return service + '/';
			}
			else
			{
				String uri = (parent.isRoot() ? "" : parent.getDisplayUri()) + '/' + getName();
				return uri.startsWith(service) ? uri : service + uri;
			}
		}
		else
		{
			return getUri();
		}
	}

	/**
	 * May return null when no file info was read, for example for a root or an http/https file.
	 */
	public FileInfo getFileInfo()
	{
		if (LOG.isInfoEnabled())
		{
			LOG.info("Get file info: " + fileInfo + " of " + this); //$NON-NLS-1$
		}

		return fileInfo;
	}

	public IPrincipal getGroup()
	{
		if (file instanceof SftpFileObject)
		{
			final SftpATTRS sftpAttr = SftpFileObjectAccess.getAttributes((SftpFileObject) file);

			// Uses the numeric ID instead of resolving a name on the server
			final int gid = sftpAttr.getGId();

			Principal principal = groupCache.get(gid);

			if (principal == null)
			{
				final Principal value = new Principal(gid);
				// put() replaces any entry another thread stored since the get() and returns it.
				// That earlier instance is returned here, while the map keeps the new one.
				principal = groupCache.put(gid, value);

				if (principal == null)
				{
					principal = value;
				}
			}

			return principal;
		}

		return null;
	}

	/**
	 * Returns the last modification time of this {@code IFile}.
	 *
	 * @return the last modification time of the {@code fileInfo} object, or 0 if there is none.
	 */
	public long getLastModifiedTime()
	{
		final long time = fileInfo != null ? fileInfo.lastModifiedTime() : 0L;

		if (LOG.isInfoEnabled())
		{
			LOG.info("Get last modified " + DateFormatUtil.formatTechnical(time) + " of " + this); //$NON-NLS-1$
		}

		return time;
	}

	public String getName()
	{
		String name;

		if (file instanceof IFileObjectWithId)
		{
			final IFileObjectWithId withId = (IFileObjectWithId) file;
			name = withId.getDisplayName();
		}
		else
		{
			// The cached name is preferred because renameTo updates it without rereading the file.
			name = fileInfo != null ? fileInfo.name() : file.getName().getBaseName();
		}

		// Only a root may have an empty name
		if (!isRoot() && StringUtil.isEmpty(name))
		{
			throw new IllegalStateException("Returns invalid name " + name + " of " + this); //$NON-NLS-1$
		}

		return name;
	}

	public IPrincipal getOwner()
	{
		if (file instanceof SftpFileObject)
		{
			final SftpATTRS sftpAttr = SftpFileObjectAccess.getAttributes((SftpFileObject) file);

			// Uses the numeric ID instead of resolving a name on the server
			final int uid = sftpAttr.getUId();

			Principal principal = ownerCache.get(uid);

			if (principal == null)
			{
				final Principal value = new Principal(uid);
				principal = ownerCache.put(uid, value);

				if (principal == null)
				{
					principal = value;
				}
			}

			return principal;
		}

		return null;
	}

	public String getParentUri()
	{
		final FileName parent = file.getName().getParent();
		return parent == null ? null : parent.getURI();
	}

	@Override
	public String getPath()
	{
		return file.getName().getPath();
	}

	public String getUri()
	{
		return file.getName().getURI();
	}

	public boolean isDirectory(final boolean followLinks)
	{
		try
		{
			if (file.getType() == FileType.FOLDER)
			{
				return true;
			}
			return false;
		}
		catch (FileSystemException e)
		{
			LOG.error("Couldn't get the file type");
			return false;
		}
	}

	public boolean isHidden()
	{
		boolean hidden = false;

		try
		{
			hidden = file.isHidden();
		}
		catch (final FileSystemException ex)
		{
			ex.printStackTrace();
		}

		return hidden;
	}

	public boolean isLocal()
	{
		return !(VfsUtil.hasVfsScheme(getUri()));
	}

	public boolean isMoveToTrashSupported()
	{
		return false;
	}

	public boolean isReadable()
	{
		// The answer is cached for the life of the instance, including the false set by a failed
		// listFiles().
		if (readable != null)
		{
			return readable.booleanValue();
		}

		if (VfsUtil.isArchiveExtension(file.getName().getScheme()))
		{
			readable = true;
			return true;
		}

		/*
		 * fileInfo is used below, so we must return readable = true, if isRoot() === true.
		 */
		if (isRoot())
		{
			readable = true;
			return true;
		}

		if (fileInfo == null)
		{
			LOG.warn("fileInfo is 'null' for " + friendlyUri() + ", file=" + file.getName()); //$NON-NLS-1$

			updateFileInfoImpl();

			if (fileInfo == null)
			{
				readable = true;
				return true;
			}
		}

		// The directory and symbolic link flags alone don't count as permissions; without any
		// permission bits the file is treated as readable.
		final int attributes = fileInfo.attributes() & ~FileInfo.DIRECTORY & ~FileInfo.SYMBOLIC_LINK;
		readable = (attributes != 0) ? fileInfo.isReadable() : true;
		return readable;
	}

	@Override
	public boolean isRoot()
	{
		// Depth 0 in the file name marks the root.
		if (file.getName().getDepth() == 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	private boolean isSupported(final Field field) throws FileSystemException
	{
		final FileSystem fs = file.getFileSystem();

		switch (field)
		{
		case SET_HIDDEN:
		case SET_READ_ONLY:
			return fs.hasCapability(Capability.ATTRIBUTES);

		// A file whose type is neither folder nor file, such as an imaginary one, never supports
		// setting the time.
		case SET_LAST_MODIFIED:
			final FileType fileType = file.getType();

			if (fileType == FileType.FOLDER)
			{
				return fs.hasCapability(Capability.SET_LAST_MODIFIED_FOLDER);
			}
			else if (fileType == FileType.FILE)
			{
				return fs.hasCapability(Capability.SET_LAST_MODIFIED_FILE);
			}
			else
			{
				return false;
			}

		default:
			return false;
		}
	}

	public boolean isSymbolicLink()
	{
		return fileInfo != null ? fileInfo.isSymbolicLink() : false;
	}

	public boolean isWritable()
	{
		try
		{
			return file.isWriteable();
		}
		catch (final FileSystemException ex)
		{
			if (LOG.isWarnEnabled())
			{
				LOG.warn("canWrite() failed for " + file, ex); //$NON-NLS-1$
			}

			return false;
		}
	}

	/**
	 * No last-opened time is available, so the last-modified time stands in.
	 */
	public long lastOpenedTime()
	{
		return getLastModifiedTime();
	}

	public IFile[] listFiles(final int fieldMask, final IProgressMonitor pm) throws IOException
	{
		/*
		 * Implementations of listFiles(..) always must return an array, never null.
		 */
		IFile[] ifiles = IFile.NO_FILES;

		try
		{
			if (file.getType() != FileType.FOLDER)
			{
				return ifiles;
			}

			final FileObject[] children = file.getChildren();
			final int childCount = children.length;

			// A server that lists a folder as containing itself is taken to mean the folder cannot
			// be read.
			if (file instanceof FtpFileObject && FtpFileObjectAccess.isListedAsItself((FtpFileObject) file, children))
			{
				throw new IOException(NLS.bind("Can''t read the folder ''{0}''.", getPath()));  //$NON-NLS-1$
			}

			if ((childCount == 0) || (pm != null && pm.isCanceled()))
			{
				return IFile.NO_FILES;
			}

			ifiles = new IFile[childCount];

			for (int fileIx = 0; fileIx < childCount; fileIx++)
			{
				ifiles[fileIx] = new VfsFile(children[fileIx], this);
			}
		}
		catch (final Throwable ex)
		{
			// A failed listing is remembered as "not readable"
			readable = false;

			throw new IOException(ex.getLocalizedMessage(), ex);
		}

		return ifiles;
	}

	public void mkdir() throws IOException
	{
		file.createFolder();
	}

	public boolean moveToTrash()
	{
		return delete();
	}

	public IFile parent()
	{
		return parent;
	}

	/**
	 * Returns the (rootless) path of the parent object, if non-null. Without a parent, the rootless
	 * path is empty and the plain path is taken from {@code file}.
	 */
	private String parentPath(final boolean rootless)
	{
		if (parent != null)
		{
			return rootless ? parent.rootlessPath() : parent.getPath();
		}

		// Only a file without a parent gets here.
		return rootless ? "" : file.getName().getPath(); //$NON-NLS-1$
	}

	@Override
	public String readSymbolicLink() throws IOException
	{
		// Other file types always yield "".
		String link = ""; //$NON-NLS-1$

		if (file instanceof SftpFileObject)
		{
			link = SftpFileObjectAccess.readSymbolicLink((SftpFileObject) file);
		}
		else if (file instanceof FtpFileObject)
		{
			link = FtpFileObjectAccess.readSymbolicLink((FtpFileObject) file);
		}

		return link;
	}

	public void renameTo(final String name, final Map<UriInfoKey, Object> uriProps, final boolean move)
		throws IOException
	{
		if (move)
			throw new IOException("Moving VFS resources across paths via renameTo is not supported");

		com.deltopia.io.FileType fType = isDirectory(false) ? com.deltopia.io.FileType.FOLDER
			: com.deltopia.io.FileType.FILE;
		// The new name is always resolved in the same parent folder, which is why move == true is
		// rejected above.
		String newUri = getParentUri() + '/' + name;
		UriInfo uriInfo = new UriInfo(newUri, fType, uriProps);
		FileObject newFile;

		try
		{
			newFile = VfsResourceFactory.staticResolveFile(uriInfo, true);
		}
		catch (FileSystemException | URIException ex)
		{
			throw new IOException(NLS.bind("Couldn''t rename ''{0}'' to ''{1}''.", getPath(), name), ex);
		}

		// A target that resolves to this very object, by identity or URL, does not count as a
		// clash.
		if (newFile.exists() && !sameFileObject(file, newFile))
		{
			throw new IOException(NLS.bind(
				"A resource named ''{0}'' already exists in this folder.\n\n" + "Please choose a different name.", name));
		}

		if (!file.canRenameTo(newFile))
			throw new IOException(
				NLS.bind("Couldn''t rename ''{0}'' to ''{1}'' \u2014 rename is not supported for this location.",
					getPath(), name));

		try
		{
			file.moveTo(newFile);
		}
		catch (final FileSystemException ex)
		{
			throw new IOException(NLS.bind("Couldn''t rename ''{0}'' to ''{1}''.", getPath(), name), ex);
		}

		// From here on the instance refers to the renamed object. fileInfo must be non-null, since
		// it is cloned with the new name rather than reread.
		file = newFile;

		if (file instanceof IFileObjectWithId)
		{
			final IFileObjectWithId withId = (IFileObjectWithId) file;
			fileInfo = fileInfo.cloneUsingNewName(withId.getDisplayName());
		}
		else
		{
			fileInfo = fileInfo.cloneUsingNewName(newFile.getName().getBaseName());
		}

		if (LOG.isInfoEnabled())
		{
			LOG.info("Rename to: " + file + ", name=" + getName()); //$NON-NLS-1$
		}
	}

	/**
	 * Tries to determine if a and b reference the same file object, by identity or by URL.
	 */
	private static boolean sameFileObject(final FileObject a, final FileObject b)
	{
		if (a == null || b == null)
		{
			return false;
		}
			
		try
		{
			if (a.equals(b) || a.getURL().equals(b.getURL()))
			{
				return true;
			}
		}
		catch (FileSystemException e)
		{
			return false;
		}
		
		return false;
	}

	public IFile resolveFile(final String uri, final IFile parent, final boolean create) throws IOException
	{
		return new VfsFile(file.resolveFile(uri), parent, create);
	}

	public long resourceForkSize()
	{
		return 0;
	}

	@Override
	public String rootlessPath()
	{
		final String path = constructPath(true/* rootless */);
		if (LOG.isDebugEnabled())
		{
			LOG.debug("VFS rootless path: " + path);
		}

		return path;
	}

	/**
	 * Returns the URL scheme of this file.
	 */
	public String scheme()
	{
		return file.getName().getScheme();
	}

	public void setAttributes(final int attributes) throws IOException
	{
		// Requires fileInfo to be non-null. The new attributes go through setFileInfo, so they
		// reach the server only for SFTP.
		setFileInfo(fileInfo.cloneUsingNewAttributes(attributes));
	}

	public void setFileInfo(final FileInfo fileInfo) throws IOException
	{
		if (fileInfo == null)
		{
			throw new NullPointerException("fileInfo");
		}

		if (LOG.isInfoEnabled())
		{
			LOG.info("Set file info: " + fileInfo + " of " + this); //$NON-NLS-1$
		}

		// For SFTP, both the time and the permissions are written, and the cached fileInfo is
		// replaced only after the server accepted them. The other branch writes only the
		// last-modified time and never replaces the cached fileInfo.
		if (file instanceof SftpFileObject)
		{
			try
			{
				final int sftpPermissions = toSftpPermissions(fileInfo);

				if (LOG.isDebugEnabled())
				{
					LOG.debug("Set SFTP perms: " + sftpPermToString(sftpPermissions) + " of " + this);
				}

				SftpFileObjectAccess.setAttributes((SftpFileObject) file, fileInfo.lastModifiedTime(), sftpPermissions);
				this.fileInfo = fileInfo;
			}
			catch (final IOException ex)
			{
				if (LOG.isWarnEnabled())
				{
					LOG.warn("setFileInfo() failed for " + friendlyUri(), ex);
				}
				throw ex;
			}
			catch (final SftpException ex)
			{
				if (LOG.isWarnEnabled())
				{
					LOG.warn("setFileInfo() failed for " + friendlyUri(), ex);
				}
				throw new IOException(ex);
			}
		}
		/*
		 * Google Drive files are left unchanged here.
		 */
		else if (!(file instanceof GoogleFileObject))
		{
			boolean canSet = false;

			// Only the last-modified time can be set on this path.
			switch (file.getType())
			{
				case FOLDER:
					if (file.getFileSystem().hasCapability(Capability.SET_LAST_MODIFIED_FOLDER))
					{
						canSet = true;
					}
					break;

				case FILE:
					if (file.getFileSystem().hasCapability(Capability.SET_LAST_MODIFIED_FILE))
					{
						canSet = true;
					}
					break;

				// When the type is ambiguous, either last-modified capability is enough.
				case FILE_OR_FOLDER:
					if (file.getFileSystem().hasCapability(Capability.SET_LAST_MODIFIED_FOLDER)
								|| file.getFileSystem().hasCapability(Capability.SET_LAST_MODIFIED_FILE))
					{
						canSet = true;
					}
					break;

				default:
					// FileType.IMAGINARY
					break;
			}

			if (canSet)
			{
				file.getContent().setLastModifiedTime(fileInfo.lastModifiedTime());
			}
			else
			{
				LOG.warn("Calling setFileInfo() for an object whose attributes cannot be modified: " + this);
			}
		}
	}

	public void setHidden(final boolean hidden) throws IOException
	{
		if (isSupported(Field.SET_HIDDEN))
		{
			file.getContent().setAttribute(Field.SET_HIDDEN.toString(), hidden);
		}
		else
		{
			LOG.warn("setHidden() not supported for " + friendlyUri()); //$NON-NLS-1$
		}
	}

	public void setLastModifiedTime(final long time) throws IOException
	{
		if (isSupported(Field.SET_LAST_MODIFIED))
		{
			file.getContent().setLastModifiedTime(time);
		}
		else
		{
			LOG.warn("setLastModified() not supported for " + friendlyUri()); //$NON-NLS-1$
		}
	}

	public boolean setWritable(final boolean writable) throws IOException
	{
		if (isSupported(Field.SET_READ_ONLY))
		{
			// Returns true only when the readOnly attribute was actually written. Requires
			// fileInfo to be non-null.
			if (fileInfo.isWritable() != writable)
			{
				// readOnly = !writable
				file.getContent().setAttribute(Field.SET_READ_ONLY.toString(), !writable);
				return true;
			}

			if (LOG.isInfoEnabled())
			{
				LOG.info("setWritable() not changed " + this);
			}
		}
		else
		{
			LOG.warn("setWritable() not supported for " + friendlyUri()); //$NON-NLS-1$
		}

		return false;
	}

	public long size()
	{
		return fileInfo != null ? fileInfo.size() : 0L;
	}

	@Override
	public String toString()
	{
		return friendlyUri();
	}

	public void updateFileInfo()
	{
		try
		{
			final FileType fileType = file.getType();

			// Nothing is read for imaginary files or the root, so fileInfo stays as it was, which
			// is null for a new instance.
			if (fileType == FileType.IMAGINARY || isRoot())
			{
				return;
			}

			updateFileInfoImpl();
		}
		catch (final FileSystemException ex)
		{
			LOG.error("updateFileInfo()  failed for " + file, ex); //$NON-NLS-1$
		}
	}

	private void updateFileInfoImpl()
	{
		if (file == null)
		{
			LOG.warn("Cannot update 'fileInfo' as 'file' is 'null'");
			return;
		}

		int attributes = 0;
		long size = 0;
		long lastModified = 0;

		try
		{
			String scheme = file.getURI().getScheme();

			if (SCHEMES_NO_INFO_UPDATE.contains(scheme))
			{
				return;
			}

			if (file instanceof FtpFileObject)
			{
				final FtpFileObject ftpFile = (FtpFileObject) file;
				attributes = fromFtpAttributes(ftpFile);

				final FTPFile ff = FtpFileObjectAccess.getFileInfo(ftpFile);
				size = ff.getSize();

				final Calendar timestamp = ff.getTimestamp();

				if (timestamp == null)
				{
					if (file.getFileSystem().hasCapability(Capability.GET_LAST_MODIFIED))
					{
						LOG.warn("No timestamp of FTP file " + ftpFile);
					}
					else if (LOG.isInfoEnabled())
					{
						LOG.info("No timestamp of FTP file " + ftpFile);
					}

					// -1 marks an unknown FTP time. The warning is raised only when the file
					// system claims it can report last-modified times.
					lastModified = -1;
				}
				else
				{
					lastModified = timestamp.getTimeInMillis();
				}
			}
			else
			{
				final FileType fileType = file.getType();
				final FileContent content = file.getContent();

				if (content != null)
				{
					lastModified = content.getLastModifiedTime();

					if (fileType == FileType.FILE)
					{
						size = content.getSize();

						if (size == -1)
						{
							/*
							 * An unknown size of GZIP content is reset to 0.
							 */
							if (content.getFile() instanceof GzipFileObject)
							{
								// Only GZIP content turns an unknown size into 0. Other content
								// keeps -1.
								size = 0;
							}
						}
					}
				}
				else
				{
					LOG.warn("content == null");
				}

				if (file instanceof SftpFileObject)
				{
					final SftpFileObject sftpFile = (SftpFileObject) file;
					attributes = fromSftpAttributes(sftpFile);
				}
			}
		}
		catch (final FileSystemException ex)
		{
			LOG.error("updateFileInfo()  failed for " + file, ex); //$NON-NLS-1$
		}

		// Runs even after a FileSystemException, so a failed read still replaces fileInfo, with
		// whatever was gathered so far and zeros for the rest. Only the http/https early return
		// leaves the previous fileInfo in place.
		fileInfo = new FileInfo(file.getName().getBaseName(), attributes, size, lastModified);
	}

	/**
	 * Standard POSIX mode bits, read by fromSftpAttributes and written by toSftpPermissions. For
	 * example, S_IRUSR is 1 << 8 = 256 (octal 0400) and S_ISUID is 0x800 (octal 04000).
	 */
	private final static int S_IRUSR = 1 << 8;
	private final static int S_IWUSR = 1 << 7;
	private final static int S_IXUSR = 1 << 6;
	private final static int S_IRGRP = 1 << 5;
	private final static int S_IWGRP = 1 << 4;
	private final static int S_IXGRP = 1 << 3;
	private final static int S_IROTH = 1 << 2;
	private final static int S_IWOTH = 1 << 1;
	private final static int S_IXOTH = 1 << 0;
	private final static int S_ISUID = 0x800;
	private final static int S_ISGID = 0x400;

	private final static int S_ISVTX = 0x200;

	/**
	 * toString() yields the attribute name handed to FileContent.setAttribute.
	 */
	private enum Field
	{
		SET_HIDDEN("hidden"), //$NON-NLS-1$
		SET_LAST_MODIFIED("lastModified"), //$NON-NLS-1$
		SET_READ_ONLY("readOnly"); //$NON-NLS-1$

		private final String name;

		Field(final String name)
		{
			this.name = name;
		}

		@Override
		public String toString()
		{
			return name;
		}
	}

	/**
	 * Builds the nine-character "rwxrwxrwx" form for logging. A set setuid or setgid bit prints
	 * 's' in place of the execute slot whether or not execute is set, and the sticky bit is not
	 * shown. For example, 04755 gives "rwsr-xr-x".
	 */
	private static final String sftpPermToString(int permissions)
	{
		final StringBuilder buf = new StringBuilder(10);

		if ((permissions & S_IRUSR) != 0)
		{
			buf.append('r');
		}
		else
		{
			buf.append('-');
		}

		if ((permissions & S_IWUSR) != 0)
		{
			buf.append('w');
		}
		else
		{
			buf.append('-');
		}

		if ((permissions & S_ISUID) != 0)
		{
			buf.append('s');
		}
		else if ((permissions & S_IXUSR) != 0)
		{
			buf.append('x');
		}
		else
		{
			buf.append('-');
		}

		if ((permissions & S_IRGRP) != 0)
		{
			buf.append('r');
		}
		else
		{
			buf.append('-');
		}

		if ((permissions & S_IWGRP) != 0)
		{
			buf.append('w');
		}
		else
		{
			buf.append('-');
		}

		if ((permissions & S_ISGID) != 0)
		{
			buf.append('s');
		}
		else if ((permissions & S_IXGRP) != 0)
		{
			buf.append('x');
		}
		else
		{
			buf.append('-');
		}

		if ((permissions & S_IROTH) != 0)
		{
			buf.append('r');
		}
		else
		{
			buf.append('-');
		}

		if ((permissions & S_IWOTH) != 0)
		{
			buf.append('w');
		}
		else
		{
			buf.append('-');
		}

		if ((permissions & S_IXOTH) != 0)
		{
			buf.append('x');
		}
		else
		{
			buf.append('-');
		}

		return buf.toString();
	}
}
