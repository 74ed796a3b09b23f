/*
 * Exposes a remote SFTP path as an IFile, using SSHJ clients borrowed from SshjConnectionManager:
 * short calls run inside withPooledSftp, and stream reads and writes use dedicated streams. Each
 * node caches a FileInfo snapshot, filled from a directory listing, from a stat in
 * updateFileInfo(), or as a name-only placeholder. Queries that would block (existence, type,
 * symlink, owner, group, readability) first check whether they run on the UI thread and, if so,
 * answer from cached state instead of doing I/O. Cancellation travels as InterruptedIOException:
 * the thread's interrupt flag is restored, and boolean queries rethrow it wrapped in
 * UncheckedIOException.
 */
package com.garmedor.vfs.provider.sftp.sshj;

import com.garmedor.UriInfo;
import com.deltopia.StringUtil;
import com.deltopia.interfaces.ICopyFrom;
import com.deltopia.interfaces.IPrincipal;
import com.deltopia.interfaces.ISyncProgressMonitor;
import com.deltopia.io.FileInfo;
import com.deltopia.io.FileInfoEx;
import com.deltopia.io.IFile;
import com.deltopia.io.Principal;
import com.deltopia.io.StreamUtil;
import com.deltopia.io.UriInfoKey;
import com.deltopia.ui.concurrency.UiExecutor;
import com.deltopia.util.logging.Logger;
import com.deltopia.util.logging.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.schmizz.sshj.sftp.FileAttributes;
import net.schmizz.sshj.sftp.FileMode;
import net.schmizz.sshj.sftp.OpenMode;
import net.schmizz.sshj.sftp.RemoteDirectory;
import net.schmizz.sshj.sftp.RemoteFile;
import net.schmizz.sshj.sftp.RemoteResourceInfo;
import net.schmizz.sshj.sftp.Response;
import net.schmizz.sshj.sftp.SFTPClient;
import net.schmizz.sshj.sftp.SFTPException;
import net.schmizz.sshj.sftp.SftpListing;
import net.schmizz.sshj.xfer.FilePermission;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/** Remote SFTP IFile implementation over SSHJ. */
public class SshjFile implements IFile, ICopyFrom {

	private static final Logger LOG = LoggerFactory.getLogger(SshjFile.class);
	/** Progress update stride for SFTP directory listing (not per-entry). */
	private static final int LIST_FILES_WORKED_CHUNK = 100;
	/** Thread.yield() interval while building SFTP listing nodes. */
	private static final int LIST_FILES_YIELD_INTERVAL = 500;

	/**
	 * The interrupt flag is checked first and is not cleared by isInterrupted(). With a null
	 * monitor only the interrupt flag counts, which is how deleteTree, updateFileInfo and the stat
	 * helpers call it. Both cases throw InterruptedIOException, so callers can tell cancellation
	 * apart from ordinary I/O failure.
	 */
	private static void throwIfSftpCancelled(final IProgressMonitor pm) throws InterruptedIOException {
		if (Thread.currentThread().isInterrupted()) {
			throw new InterruptedIOException("Cancelled");
		}
		if (pm != null && pm.isCanceled()) {
			throw new InterruptedIOException("Cancelled");
		}
	}

	/**
	 * The UI thread must never block on blocking SFTP I/O.
	 */
	private static boolean isSftpUiThreadHazard() {
		return UiExecutor.instance().isUiThread();
	}

	/** True if FileInfo snapshot reflects more than name-only placeholder metadata. */
	private boolean fileInfoHasKnownMetadataForUiReadable() {
		// A null snapshot gives false, so callers fall back to their default answer.
		if (fileInfo == null) {
			return false;
		}
		final int a = fileInfo.attributes();
		// Any mode bits or type flags
		if ((a & 0xfff01e1) != 0) {
			return true;
		}
		return false;
	}

	private boolean fileInfoTrustworthyForReadable() {
		// fileInfoAttributesFromServer is set to true only when a stat in updateFileInfo succeeds.
		return fileInfoAttributesFromServer || fileInfoHasKnownMetadataForUiReadable();
	}

	/**
	 * Connection identity; listing children and resolved children share their parent's instance.
	 */
	private final UriInfo uriInfo;

	/**
	 * Normalized remote path. Only renameTo reassigns it after construction.
	 */
	private String remotePath;

	/**
	 * Null marks the root; getName, getUri and rootlessPath all recurse up through this link.
	 */
	private final SshjFile parent;

	/**
	 * Non-null only for nodes built by listFiles. Its presence makes exists() true without I/O,
	 * and its attributes answer type questions directly.
	 */
	private final RemoteResourceInfo listingEntry;

	/**
	 * Replaced as a whole object rather than mutated, so readers see either the old snapshot or
	 * the new one.
	 */
	private volatile FileInfo fileInfo;

	/**
	 * Tri-state cache: null means undecided and lets isReadable work the answer out; TRUE or FALSE
	 * is returned as-is.
	 */
	private Boolean readable;

	// Set when statExistence() shows the path is absent.
	private volatile Boolean pathVerifiedAbsent;

	// True after statExistence() returned real server attributes.
	private volatile boolean fileInfoAttributesFromServer;

	/**
	 * @param remotePath
	 *            remote path to open (absolute path usually)
	 */
	public SshjFile(UriInfo uriInfo, String remotePath, SshjFile parent) {
		if (uriInfo == null) throw new NullPointerException("uriInfo");
		this.uriInfo = uriInfo;
		// remotePath and parent must be assigned before getName() runs on the next lines, because
		// getName uses both isRoot() and the path.
		this.remotePath = SshjRemotePaths.normalizeRemote(remotePath);
		this.parent = parent;
		this.listingEntry = null;
		// Placeholder snapshot: attributes 0, size 0, mtime -1 (unknown), until updateFileInfo
		// replaces it.
		this.fileInfo = new FileInfo(getName(), 0, 0, -1);
	}

	/**
	 * @param entry remote directory listing entry
	 * @param parent parent directory node
	 * @param fileInfo snapshot from listing
	 */
	public SshjFile(RemoteResourceInfo entry, IFile parent, FileInfo fileInfo) {
		if (entry == null) throw new NullPointerException("entry");
		if (fileInfo == null) throw new NullPointerException("fileInfo");
		// The parent must be an SshjFile because its remotePath and uriInfo are read directly.
		if (!(parent instanceof SshjFile)) throw new IllegalArgumentException("parent must be SshjFile");

		SshjFile sshjParent = (SshjFile) parent;
		this.listingEntry = entry;
		this.uriInfo = sshjParent.uriInfo;
		this.parent = sshjParent;
		this.remotePath = SshjRemotePaths.childPath(sshjParent.remotePath, entry.getName());
		this.fileInfo = fileInfo;
		this.readable = null;
	}

	/**
	 * Folds SFTP permissions and type into one int. For example, a directory with USR_R and USR_W
	 * gives 0x10000 | 0x20000 | FileInfo.DIRECTORY. Regular files add no type flag.
	 */
	private static int attributesFrom(FileAttributes fa) {
		int a = 0;
		Set<FilePermission> perms = fa.getPermissions();
		if (perms != null) {
			if (perms.contains(FilePermission.USR_R)) a |= 0x10000;
			if (perms.contains(FilePermission.USR_W)) a |= 0x20000;
			if (perms.contains(FilePermission.USR_X)) a |= 0x40000;
			if (perms.contains(FilePermission.GRP_R)) a |= 0x80000;
			if (perms.contains(FilePermission.GRP_W)) a |= 0x100000;
			if (perms.contains(FilePermission.GRP_X)) a |= 0x200000;
			if (perms.contains(FilePermission.OTH_R)) a |= 0x400000;
			if (perms.contains(FilePermission.OTH_W)) a |= 0x800000;
			if (perms.contains(FilePermission.OTH_X)) a |= 0x1000000;
			if (perms.contains(FilePermission.SUID)) a |= 0x2000000;
			if (perms.contains(FilePermission.SGID)) a |= 0x4000000;
			if (perms.contains(FilePermission.STICKY)) a |= 0x8000000;
		}
		FileMode.Type t = fa.getType();
		if (t == FileMode.Type.DIRECTORY) {
			a |= FileInfo.DIRECTORY;
		}
		if (t == FileMode.Type.SYMLINK) {
			a |= FileInfo.SYMBOLIC_LINK;
		}
		return a;
	}

	/**
	 * SFTP times are in seconds. A value of 5 becomes 5000 ms, and 0 or a negative value becomes
	 * -1, meaning unknown.
	 */
	private static long mtimeMillis(FileAttributes fa) {
		long mtime = fa.getMtime();
		return mtime > 0 ? (mtime * 1000L) : -1L;
	}

	private static long atimeMillis(FileAttributes fa) {
		long atime = fa.getAtime();
		return atime > 0 ? (atime * 1000L) : -1L;
	}

	/** Server rejected OPEN_DIR (path is not a directory handle). */
	private static boolean isSftpOpenDirNotADirectory(final IOException e) {
		// Only an SFTPException carrying NOT_A_DIRECTORY counts; any other IOException gives
		// false, so listFiles rethrows it.
		if (e instanceof SFTPException) {
			final SFTPException se = (SFTPException) e;
			if (se.getStatusCode() == Response.StatusCode.NOT_A_DIRECTORY) {
				return true;
			}
		}
		return false;
	}

	private static FileInfo fileInfoFromSftpAttrs(final String name, final FileAttributes attrs) {
		final int a = attributesFrom(attrs);
		// Directories always report size 0, whatever size the server sent.
		final long size = (attrs.getType() == FileMode.Type.DIRECTORY) ? 0L : attrs.getSize();
		final long mtime = mtimeMillis(attrs);
		// FileInfoEx, which carries uid and gid, is built only when the server sent UIDGID. atime
		// falls back to mtime when ACMODTIME is absent or its value is not positive, and ctime is
		// taken from mtime.
		if (attrs.has(FileAttributes.Flag.UIDGID)) {
			long atime = mtime;
			if (attrs.has(FileAttributes.Flag.ACMODTIME)) {
				atime = atimeMillis(attrs);
			}
			if (atime < 0) {
				atime = mtime;
			}
			final long ctime = (mtime >= 0) ? mtime : -1L;
			return new FileInfoEx(name, a, size, mtime, atime, ctime, attrs.getUID(), attrs.getGID());
		} else {
			return new FileInfo(name, a, size, mtime);
		}
	}

	private FileAttributes listingAttributesOrNull() {
		return (listingEntry != null) ? listingEntry.getAttributes() : null;
	}

	private static void deleteTree(final SFTPClient sftp, final String path) throws IOException {
		// Entry point starting at depth 0. A path that no longer exists returns quietly, so
		// deleting something already gone counts as success.
		deleteTree(sftp, path, 0);
	}

	private static void deleteTree(final SFTPClient sftp, final String path, final int depth) throws IOException {
		throwIfSftpCancelled(null);
		// Emits a diagnostic marker at depths 32, 64, 96 and so on, to spot very deep trees
		// without logging every level.
		if (depth > 0 && (depth % 32) == 0) {
			SftpInstrumentation.mark("deleteTree.depth", "depth=" + depth + " path=" + path);
		}
		// lstat: a link is deleted as a link, never followed into the folder it points to
		final FileAttributes fa = SftpInstrumentation.timeIO("lstat(deleteTree)", path, () -> {
			try {
				return sftp.lstat(path);
			} catch (SFTPException e) {
				if (e.getStatusCode() == Response.StatusCode.NO_SUCH_FILE) {
					return null;
				}
				throw e;
			}
		});
		// NO_SUCH_FILE was mapped to null above; any other lstat error has already propagated.
		if (fa == null) {
			return;
		}
		final FileMode.Type t = fa.getType();
		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("[sftp] deleteTree visit depth=%d type=%s path=%s", depth, String.valueOf(t), path));
		}
		// Depth-first: every child is removed before rmdir, because the directory must be empty
		// for rmdir to succeed.
		if (t == FileMode.Type.DIRECTORY) {
			throwIfSftpCancelled(null);
			final List<RemoteResourceInfo> entries =
					SftpInstrumentation.timeIO("ls(deleteTree)", path, () -> sftp.ls(path));
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("[sftp] deleteTree listed depth=%d entries=%d path=%s", depth, entries.size(), path));
			}
			for (RemoteResourceInfo e : entries) {
				final String n = e.getName();
				// Skipping these entries stops the recursion from revisiting the directory itself
				// or climbing into its parent.
				if (".".equals(n) || "..".equals(n)) {
					continue;
				}
				throwIfSftpCancelled(null);
				deleteTree(sftp, SshjRemotePaths.childPath(path, n), depth + 1);
			}
			throwIfSftpCancelled(null);
			SftpInstrumentation.runIO("rmdir", path, () -> sftp.rmdir(path));
		} else if (t == FileMode.Type.SYMLINK) {
			if (LOG.isInfoEnabled()) {
				LOG.info("[sftp] deleteTree symlink path=" + path);
			}
			throwIfSftpCancelled(null);
			SftpInstrumentation.runIO("rm(symlink)", path, () -> sftp.rm(path));
		} else {
			throwIfSftpCancelled(null);
			SftpInstrumentation.runIO("rm", path, () -> sftp.rm(path));
		}
	}

	// ------------------------------------------------------------------------
	// IFile Interface
	// ------------------------------------------------------------------------

	@Override
	public long copyFrom(InputStream is, String displayName, String mimeType, long lastModifiedTime,
			ISyncProgressMonitor spm) throws IOException {
		// Opens a dedicated output stream, so the remote file is created or replaced. The stream
		// is closed even when the copy fails, and the copy uses a 32768-byte buffer.
		OutputStream os = createOutputStream(true);
		try {
			return StreamUtil.copyStream(is, os, 32768, spm);
		} finally {
			StreamUtil.closeSilently(os);
		}
	}

	@Override
	public long createdTime() {
		// Returns the cached modification time, since that is the only time kept here.
		return getLastModifiedTime();
	}

	@Override
	public InputStream createInputStream(boolean buffered) throws IOException {
		// Marks the readable cache TRUE before the stream is opened.
		readable = Boolean.TRUE;
		return SshjConnectionManager.openDedicatedInputStream(uriInfo, remotePath, buffered);
	}

	@Override
	public void createNewFile() throws IOException {
		SshjConnectionManager.withPooledSftp(uriInfo, sftp -> {
			SftpInstrumentation.runIO("createNewFile", remotePath, () -> {
				// TRUNC empties an existing file, and both resources are closed at once, so the
				// result is an empty file. updateFileInfo then refreshes the snapshot.
				try (RemoteFile rf = sftp.open(remotePath, EnumSet.of(OpenMode.WRITE, OpenMode.CREAT, OpenMode.TRUNC));
						OutputStream os = rf.new RemoteFileOutputStream(0)) {
					// ensure created and closed
				}
			});
			return null;
		});
		updateFileInfo();
	}

	@Override
	public OutputStream createOutputStream(boolean buffered) throws IOException {
		return SshjConnectionManager.openDedicatedOutputStream(uriInfo, remotePath, buffered);
	}

	@Override
	public void createSymbolicLink(IFile srcFile) throws IOException {
		// The new link receives the same target text as srcFile's link, not srcFile's own path.
		final String target = srcFile.readSymbolicLink();
		SshjConnectionManager.withPooledSftp(uriInfo, sftp -> {
			SftpInstrumentation.runIO("symlink", remotePath + " -> " + target,
					() -> sftp.symlink(target, remotePath)); // OpenSSH reads SSH_FXP_SYMLINK as (target, link)
			return null;
		});
		updateFileInfo();
	}

	@Override
	public boolean delete() {
		// Never throws: it returns true on success and false on failure or cancellation, and on
		// cancellation it restores the interrupt flag.
		SftpInstrumentation.mark("delete.start", remotePath);
		try {
			SshjConnectionManager.withPooledSftp(uriInfo, sftp -> {
				deleteTree(sftp, remotePath);
				return null;
			});
			SftpInstrumentation.mark("delete.done", remotePath);
			return true;
		} catch (InterruptedIOException e) {
			Thread.currentThread().interrupt();
			SftpInstrumentation.mark("delete.cancelled", remotePath);
			return false;
		} catch (IOException e) {
			if (LOG.isWarnEnabled()) {
				LOG.warn("delete() failed for " + remotePath, e);
			}
			SftpInstrumentation.mark("delete.fail", remotePath + " err=" + e.getClass().getName());
			return false;
		}
	}

	// Blocking stat — used only for off-UI checks.
	private boolean statExistenceRemote() {
		try {
			// statExistence yields null for a missing path, so null maps to false. Any
			// non-cancellation IOException also gives false, while cancellation is rethrown
			// unchecked.
			return Boolean.TRUE.equals(SshjConnectionManager.withPooledSftp(uriInfo, sftp -> {
				throwIfSftpCancelled(null);
				SftpDebugCounters.recordStatExistence();
				final boolean ok = SftpInstrumentation.timeIO("statExistence", remotePath, () -> sftp.statExistence(remotePath)) != null;
				throwIfSftpCancelled(null);
				return ok;
			}));
		} catch (InterruptedIOException e) {
			Thread.currentThread().interrupt();
			throw new UncheckedIOException(e);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public boolean exists() {
		// Listing rows came from the server, so they count as existing without another round trip.
		if (listingEntry != null) {
			return true;
		}
		// Off the UI thread every call does a fresh stat. On the UI thread an unknown state counts
		// as existing; only a confirmed absence from updateFileInfo gives false.
		if (isSftpUiThreadHazard()) {
			// No pooled SFTP on UI. pathVerifiedAbsent is set by statExistence() in updateFileInfo().
			return !Boolean.TRUE.equals(pathVerifiedAbsent);
		}
		return statExistenceRemote();
	}

	@Override
	public int getAttributes() {
		// Reads the cached snapshot only; no I/O.
		return (fileInfo != null) ? fileInfo.attributes() : 0;
	}

	@Override
	public String getDisplayUri() {
		return getUri();
	}

	@Override
	public FileInfo getFileInfo() {
		return fileInfo;
	}

	@Override
	public IPrincipal getGroup() {
		if (fileInfo == null) {
			return null;
		}
		// A gid cached by a UIDGID stat or listing avoids a round trip. Otherwise one gid call is
		// made off the UI thread, and on the UI thread or on failure the result is null.
		if (fileInfo instanceof FileInfoEx) {
			Object gid = ((FileInfoEx)fileInfo).getGid();
			if (gid != null) {
				return new Principal(gid);
			}
		}
		if (isSftpUiThreadHazard()) {
			return null;
		}
		try {
			return SshjConnectionManager.withPooledSftp(uriInfo, sftp -> {
				int gid = SftpInstrumentation.timeIO("gid", remotePath, () -> sftp.gid(remotePath));
				return new Principal(gid);
			});
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public long getLastModifiedTime() {
		return (fileInfo != null) ? fileInfo.lastModifiedTime() : -1L;
	}

	@Override
	public String getName() {
		// Examples: "/home/u/a.txt" gives "a.txt", "/home/u/dir/" gives "dir", "x" gives "x", and
		// the root gives "".
		if (isRoot()) {
			return "";
		}
		final String p = remotePath;
		int slash = p.lastIndexOf('/');
		if (slash < 0) {
			return p;
		}
		if (slash == p.length() - 1) {
			// Trailing slash (directories may use this style)
			String s = p.substring(0, p.length() - 1);
			int j = s.lastIndexOf('/');
			return (j < 0) ? s : s.substring(j + 1);
		}
		return p.substring(slash + 1);
	}

	@Override
	public IPrincipal getOwner() {
		if (fileInfo == null) {
			return null;
		}
		// Mirrors getGroup: the cached uid first, then one uid call off the UI thread, with null
		// on the UI thread or on error.
		if (fileInfo instanceof FileInfoEx) {
			Object uid = ((FileInfoEx)fileInfo).getUid();
			if (uid != null) {
				return new Principal(uid);
			}
		}
		if (isSftpUiThreadHazard()) {
			return null;
		}
		try {
			return SshjConnectionManager.withPooledSftp(uriInfo, sftp -> {
				int uid = SftpInstrumentation.timeIO("uid", remotePath, () -> sftp.uid(remotePath));
				return new Principal(uid);
			});
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public String getParentUri() {
		return (parent == null) ? null : parent.getUri();
	}

	@Override
	public String getPath() {
		return remotePath;
	}

	@Override
	public String getUri() {
		// Builds the URI recursively from the root's uriInfo.uri(). A parent URI ending "/home"
		// plus the child "a" gives "/home/a", and a parent ending in "/" is joined without an
		// extra slash.
		if (parent == null) {
			return uriInfo.uri();
		}
		final String pUri = parent.getUri();
		if (pUri.endsWith("/")) {
			return pUri + getName();
		} else {
			return pUri + "/" + getName();
		}
	}

	@Override
	public boolean isDirectory(boolean followLinks) {
		final FileAttributes listed = listingAttributesOrNull();
		// Listing attributes settle the answer unless followLinks is set and the entry is a
		// symlink; that case needs a stat of the target.
		if (listed != null) {
			if (!followLinks) {
				return listed.getType() == FileMode.Type.DIRECTORY;
			}
			if (listed.getType() != FileMode.Type.SYMLINK) {
				return listed.getType() == FileMode.Type.DIRECTORY;
			}
		}
		// On the UI thread a symlink that must be followed reports false, and other nodes use the
		// cached snapshot.
		if (isSftpUiThreadHazard()) {
			if (listed != null && followLinks && listed.getType() == FileMode.Type.SYMLINK) {
				// Dereference symlink requires stat; UI cannot block on SFTP.
				return false;
			}
			return fileInfo != null && fileInfo.isDirectory();
		}
		try {
			return Boolean.TRUE.equals(SshjConnectionManager.withPooledSftp(uriInfo, sftp -> {
				throwIfSftpCancelled(null);
				try {
					FileAttributes fa;
					// stat follows links and lstat does not. Any non-cancellation failure, such as
					// a missing path, yields false.
					if (followLinks) {
						SftpDebugCounters.recordStat();
						fa = SftpInstrumentation.timeIO("stat", remotePath, () -> sftp.stat(remotePath));
					} else {
						SftpDebugCounters.recordLstat();
						fa = SftpInstrumentation.timeIO("lstat", remotePath, () -> sftp.lstat(remotePath));
					}
					throwIfSftpCancelled(null);
					return fa.getType() == FileMode.Type.DIRECTORY;
				} catch (IOException ioe) {
					if (ioe instanceof InterruptedIOException) {
						throw (InterruptedIOException) ioe;
					}
					return false;
				}
			}));
		} catch (InterruptedIOException e) {
			Thread.currentThread().interrupt();
			throw new UncheckedIOException(e);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public boolean isHidden() {
		final String n = getName();
		// Dot-prefixed names count as hidden; the root's empty name does not.
		return !n.isEmpty() && n.charAt(0) == '.';
	}

	@Override
	public boolean isLocal() {
		return false;
	}

	@Override
	public boolean isMoveToTrashSupported() {
		return false;
	}

	@Override
	public boolean isReadable() {
		// Order of checks: cached decision, then listing metadata, then the UI-thread fallback,
		// and finally a blocking existence check.
		if (readable != null) {
			return readable;
		}
		// A listing row with attributes uses their permission bits; without attributes it is
		// assumed readable.
		if (listingEntry != null) {
			final FileInfo fi = fileInfo;
			if (fi == null) {
				return true;
			}
			if (listingAttributesOrNull() != null) {
				return fi.isReadable();
			}
			return true;
		}
		if (isSftpUiThreadHazard()) {
			// On the UI thread the root, and files whose metadata cannot be trusted, default to
			// readable; a failed stat has already cached FALSE in readable.
			if (isRoot()) {
				return true;
			}
			// Directories: use the cached metadata; no blocking SFTP I/O on the UI thread.
			if (fileInfo != null && fileInfo.isDirectory()) {
				return fileInfo.isReadable();
			}
			// Files (or unknown): use cached metadata only when it is trustworthy.
			if (fileInfoTrustworthyForReadable()) {
				return fileInfo.isReadable();
			}
			return true;
		}
		try {
			if (isRoot()) {
				return true;
			}
			// Directories: use stat-derived FileInfo only.
			if (fileInfo != null && fileInfo.isDirectory()) {
				return fileInfo.isReadable();
			}
			// Files: stat existence only.
			if (!exists()) {
				return false;
			}
			if (fileInfo != null && fileInfoTrustworthyForReadable()) {
				return fileInfo.isReadable();
			}
			return true;
		} catch (UncheckedIOException ue) {
			final Throwable c = ue.getCause();
			if (c instanceof InterruptedIOException) {
				Thread.currentThread().interrupt();
			}
			throw ue;
		} catch (Exception e) {
			return false;
		}
	}

	/** Listing rows are treated as readable; otherwise defers to isReadable(). */
	public boolean isReadableFast() {
		// Skips the permission bits that isReadable would consult for listing rows.
		if (listingEntry != null) {
			return true;
		}
		return isReadable();
	}

	@Override
	public boolean isRoot() {
		// Any node built without a parent is a root, including one built by resolveFile-style
		// construction with a null parent.
		return (parent == null);
	}

	@Override
	public boolean isSymbolicLink() {
		final FileAttributes listed = listingAttributesOrNull();
		// Listing attributes describe the entry itself, not a link target, so they answer this
		// directly.
		if (listed != null) {
			return listed.getType() == FileMode.Type.SYMLINK;
		}
		if (isSftpUiThreadHazard()) {
			return fileInfo != null && fileInfo.isSymbolicLink();
		}
		try {
			// Uses lstat so the link itself is inspected; a failed lstat gives false.
			return Boolean.TRUE.equals(SshjConnectionManager.withPooledSftp(uriInfo, sftp -> {
				throwIfSftpCancelled(null);
				try {
					SftpDebugCounters.recordLstat();
					FileAttributes fa = SftpInstrumentation.timeIO("lstat(symlink?)", remotePath, () -> sftp.lstat(remotePath));
					final boolean sym = (fa.getType() == FileMode.Type.SYMLINK);
					throwIfSftpCancelled(null);
					return sym;
				} catch (IOException ioe) {
					if (ioe instanceof InterruptedIOException) {
						throw (InterruptedIOException) ioe;
					}
					return false;
				}
			}));
		} catch (InterruptedIOException e) {
			Thread.currentThread().interrupt();
			throw new UncheckedIOException(e);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public boolean isWritable() {
		// Only a cached snapshot without write permission refuses; an unknown state allows the
		// write.
		if (fileInfo != null) {
			if (!fileInfo.isWritable()) {
				// FileInfo says not writable, deny immediately.
				return false;
			}
		}
		// Otherwise allow and let the SFTP server enforce permissions at write time.
		return true;
	}

	@Override
	public long lastOpenedTime() {
		return getLastModifiedTime();
	}

	@Override
	public IFile[] listFiles(final int fieldMask, final IProgressMonitor pm) throws IOException {
		// A null monitor is replaced, so the cancel checks below never need null guards.
		final IProgressMonitor monitor = (pm != null) ? pm : new NullProgressMonitor();
		SftpInstrumentation.mark("listFiles.enter", remotePath);
		return SshjConnectionManager.withPooledSftp(uriInfo, sftp -> {
			// Listing is rejected outright on the UI thread, rather than answered from cache.
			UiExecutor.instance().requireNotUiThread();
			if (monitor.isCanceled()) {
				throw new InterruptedIOException("Listing cancelled");
			}

			final Object listTrace = SftpInstrumentation.start("listFiles", remotePath);
			final List<RemoteResourceInfo> entries;
			// The directory handle is opened and scanned within try-with-resources, so it is
			// closed on success, cancellation or error. The trace is marked done or failed on each
			// path.
			try (RemoteDirectory dir = SftpInstrumentation.timeIO("openDir", remotePath, () -> sftp.getSFTPEngine().openDir(remotePath))) {
				entries = SftpListing.scanCancelable(dir, monitor);
				SftpInstrumentation.done(listTrace);
			} catch (InterruptedIOException e) {
				SftpInstrumentation.fail(listTrace, e);
				throw e;
			} catch (IOException e) {
				SftpInstrumentation.fail(listTrace, e);
				// A path that is not a directory lists as empty instead of failing.
				if (isSftpOpenDirNotADirectory(e)) {
					return IFile.NO_FILES;
				}
				throw e;
			}

			final long t0Build = System.nanoTime();
			final List<IFile> result = new ArrayList<>(entries.size());
			int pendingWorked = 0;
			int built = 0;
			for (RemoteResourceInfo e : entries) {
				if (monitor.isCanceled()) {
					throw new InterruptedIOException("Listing cancelled");
				}
				// Progress is reported in batches. For 250 entries that means worked(100) twice
				// here, then worked(50) after the loop.
				if (++pendingWorked >= LIST_FILES_WORKED_CHUNK) {
					monitor.worked(pendingWorked);
					pendingWorked = 0;
				}
				final FileAttributes attrs = e.getAttributes();
				final String name = e.getName();
				// Entries without attributes get the name-only placeholder, which
				// fileInfoHasKnownMetadataForUiReadable treats as unknown.
				final FileInfo fi = (attrs != null)
						? fileInfoFromSftpAttrs(name, attrs)
						: new FileInfo(name, 0, 0, -1);
				result.add(new SshjFile(e, this, fi));
				// Yields after every 500 nodes built, giving other threads a turn during long
				// listings.
				if (++built % LIST_FILES_YIELD_INTERVAL == 0) {
					Thread.yield();
				}
			}
			if (pendingWorked > 0) {
				monitor.worked(pendingWorked);
			}
			final long buildMs = (System.nanoTime() - t0Build) / 1_000_000L;
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("NODE BUILD count=%d timeMs=%d", built, buildMs));
			}

			return result.toArray(new IFile[0]);
		});
	}

	@Override
	public void mkdir() throws IOException {
		SshjConnectionManager.withPooledSftp(uriInfo, sftp -> {
			// mkdirs also creates any missing ancestor directories.
			SftpInstrumentation.runIO("mkdirs", remotePath, () -> sftp.mkdirs(remotePath));
			return null;
		});
		updateFileInfo();
	}

	@Override
	public boolean moveToTrash() {
		// Delegates to delete(), which removes the path, and for a directory its whole tree, on
		// the server.
		return delete();
	}

	@Override
	public IFile parent() {
		return parent;
	}

	@Override
	public String readSymbolicLink() throws IOException {
		// Returns the link's target text exactly as the server reports it.
		return SshjConnectionManager.withPooledSftp(uriInfo, sftp ->
				SftpInstrumentation.timeIO("readlink", remotePath, () -> sftp.readlink(remotePath)));
	}

	@Override
	public void renameTo(final String name, final Map<UriInfoKey,Object> uriProps, boolean move)
			throws IOException {
		// Only renames within the parent directory are supported; moving across paths isn't.
		if (move) throw new IOException("Moving SFTP resources across paths is not supported");
		if (parent == null) throw new IOException("Cannot rename SFTP root");
		// The new path sits under the same parent. remotePath changes only after the server rename
		// succeeds, and the refresh then stats the new path.
		final String newRemote = SshjRemotePaths.childPath(parent.remotePath, name);
		SshjConnectionManager.withPooledSftp(uriInfo, sftp -> {
			SftpInstrumentation.runIO("rename", remotePath + " -> " + newRemote,
					() -> sftp.rename(remotePath, newRemote));
			return null;
		});
		remotePath = newRemote;
		updateFileInfo();
	}

	@Override
	public IFile resolveFile(String name, IFile p, boolean create) throws IOException {
		// A non-null p must be an SshjFile, or the cast throws ClassCastException.
		final SshjFile base = (SshjFile) ((p != null) ? p : this);
		final String child = SshjRemotePaths.childPath(base.remotePath, name);
		SshjFile f = new SshjFile(uriInfo, child, base);
		// With create set, the stat is skipped and the node keeps its placeholder; nothing is
		// created on the server here.
		if (!create) {
			f.updateFileInfo();
		}
		return f;
	}

	@Override
	public long resourceForkSize() {
		return 0;
	}

	@Override
	public String rootlessPath() {
		// Path relative to the root: the root gives "", its child gives "home", and a grandchild
		// gives "home/u".
		final String parentPath = (parent != null) ? parent.rootlessPath() : "";
		final String name = getName();
		if (!StringUtil.isEmpty(parentPath)) {
			return !parentPath.endsWith("/") ? (parentPath + "/" + name) : (parentPath + name);
		} else {
			return (parent == null) ? "" : name;
		}
	}

	@Override
	public String scheme() {
		return "sftp";
	}

	@Override
	public void setAttributes(int attributes) throws IOException {
		// Local-only update; attributes are not pushed to the server.
		if (fileInfo == null) {
			// Seed from current metadata (if available) so attributes are preserved.
			updateFileInfo();
		}
		// Replaces the snapshot with a copy carrying the new attributes; a snapshot that is still
		// null is left as it is.
		if (fileInfo != null) {
			fileInfo = fileInfo.cloneUsingNewAttributes(attributes);
		}
	}

	@Override
	public void setFileInfo(FileInfo fileInfo) throws IOException {
		// Null input is rejected before the unsupported-operation warning is logged.
		if (fileInfo == null) throw new NullPointerException("fileInfo");
		LOG.warn("setFileInfo() not supported for SSHJ SFTP: " + remotePath);
	}

	@Override
	public void setHidden(boolean hidden) throws IOException {
		LOG.warn("setHidden() not supported for SSHJ SFTP: " + remotePath);
	}

	@Override
	public void setLastModifiedTime(long time) throws IOException {
		LOG.warn("setLastModifiedTime() not supported for SSHJ SFTP: " + remotePath);
	}

	@Override
	public boolean setWritable(boolean writable) throws IOException {
		LOG.warn("setWritable() not supported for SSHJ SFTP: " + remotePath);
		// Returns false to report that nothing changed.
		return false;
	}

	@Override
	public long size() {
		// Cached size; directories and placeholder snapshots report 0.
		return (fileInfo != null) ? fileInfo.size() : 0L;
	}

	@Override
	public String toString() {
		return getUri();
	}

	public void updateFileInfo() {
		// Returns on the UI thread without touching any cached state.
		if (isSftpUiThreadHazard()) {
			return;
		}
		try {
			SshjConnectionManager.withPooledSftp(uriInfo, sftp -> {
				throwIfSftpCancelled(null);
				SftpDebugCounters.recordStatExistence();
				FileAttributes fa = SftpInstrumentation.timeIO("statExistence(updateFileInfo)", remotePath, () -> sftp.statExistence(remotePath));
				throwIfSftpCancelled(null);
				if (fa == null) {
					// Confirmed absent: the placeholder snapshot is restored, readable is cached
					// FALSE, and pathVerifiedAbsent lets exists() on the UI thread answer false.
					fileInfo = new FileInfo(getName(), 0, 0, -1);
					readable = Boolean.FALSE;
					pathVerifiedAbsent = Boolean.TRUE;
					fileInfoAttributesFromServer = false;
				} else {
					fileInfo = fileInfoFromSftpAttrs(getName(), fa);
					// readable is reset to null so that the next isReadable() call recomputes it
					// from the fresh attributes.
					readable = null;
					pathVerifiedAbsent = null;
					fileInfoAttributesFromServer = true;
				}
				return null;
			});
		} catch (InterruptedIOException e) {
			Thread.currentThread().interrupt();
			readable = Boolean.FALSE;
			// Clearing pathVerifiedAbsent means absence is unknown again, so exists() on the UI
			// thread reports true, while readable stays FALSE.
			pathVerifiedAbsent = null;
			fileInfoAttributesFromServer = false;
		} catch (IOException e) {
			// updateFileInfo stays off-UI. UI callers must not rely on readable from here.
			readable = Boolean.FALSE;
			// On a plain I/O failure the state is set as for cancellation: readable FALSE, absence
			// unknown, server metadata not trusted.
			pathVerifiedAbsent = null;
			fileInfoAttributesFromServer = false;
			if (LOG.isWarnEnabled()) {
				LOG.warn("updateFileInfo() failed for " + remotePath, e);
			}
		}
	}

}
