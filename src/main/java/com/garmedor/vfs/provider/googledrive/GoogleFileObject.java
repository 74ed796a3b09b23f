/*
 * Represents one Drive file or folder as a VFS file object, caching its Drive metadata record in a
 * field that resolveFile fills lazily by ID, or with a shared sentinel when Drive answers 404.
 * Every remote call borrows a client from the owning file system and hands it back in a finally
 * block, except reads, where the returned stream keeps the client until it is closed. Children are
 * named by their Drive IDs, not their titles, and listing pre-fills each child's record so later
 * type, size and date queries need no extra request. Uploads go through copyFrom, which creates a
 * new file under the parent's ID or updates an existing one in place.
 */
package com.garmedor.vfs.provider.googledrive;

import com.garmedor.vfs.extensions.IFileObjectWithId;
import com.deltopia.StringUtil;
import com.deltopia.interfaces.ICopyFrom;
import com.deltopia.interfaces.IMimeTypeAccessor;
import com.deltopia.interfaces.ISyncProgressMonitor;
import com.deltopia.io.ProgressMonitorInputStream;
import com.deltopia.util.logging.Logger;
import com.deltopia.util.logging.LoggerFactory;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveRequest;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.NameScope;
import org.apache.commons.vfs2.RandomAccessContent;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileObject;
import org.apache.commons.vfs2.provider.UriParser;
import org.apache.commons.vfs2.util.MonitorInputStream;
import org.apache.commons.vfs2.util.RandomAccessMode;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Holds a file for Google.
 */
public final class GoogleFileObject extends AbstractFileObject<GoogleFileSystem>
                                            implements FileObject, ICopyFrom, IFileObjectWithId, IMimeTypeAccessor {

        private static final String NAME_FIELD = "name",
                                    LAST_MODIFIED_TIME_FIELD = "modifiedTime",
                                    PARENTS_FIELD = "parents",
                                    TRASHED_FIELD = "trashed";
        /**
         * Fields the cached record needs for type, size, date, name and parent queries; requests
         * whose response replaces the cached record ask for this set.
         */
        private static final String FIELDS_FOR_GET_FILE = NAME_FIELD + "," + LAST_MODIFIED_TIME_FIELD + ",id,mimeType,size," + TRASHED_FIELD + "," + PARENTS_FIELD + ",quotaBytesUsed";
        /**
         * The same fields wrapped for a paged list response, plus nextPageToken so the listing
         * loop knows when to stop.
         */
        private static final String FIELDS_FOR_LIST_FILES = "nextPageToken,files(name,modifiedTime,id,mimeType,size,trashed,parents,quotaBytesUsed)";

        /**
         * Export target for a native Drive format that has no downloadable bytes of its own: the
         * MIME type to export to and the extension added to display names.
         */
        private static final class GoogleMimeType {
            public final String exportMime;
            public final String extension;

            private GoogleMimeType(final String exportMime, final String extension) {
                this.exportMime = exportMime;
                this.extension = extension;
            }

            /**
             * Adds the extension only when it is missing, e.g. 'Budget' becomes 'Budget.xlsx'
             * while 'Budget.xlsx' stays as it is.
             */
            private String appendExtension(String name) {
                if (!name.endsWith(extension)) {
                    name += extension;
                }
                return name;
            }

            @Override
            public String toString() {
                return "mime='" + exportMime + ", extension=" + extension;
            }
        }

        /**
         * Download stream that owns the borrowed client and returns it to the file system on
         * close; nulling the field keeps a second close from returning it twice.
         */
        private class WrappedInputStream extends MonitorInputStream {

            private GoogleClientWrapper client = null;

            public WrappedInputStream(final GoogleClientWrapper client, final InputStream is) {
                super(is);
                if (LOG.isInfoEnabled()) {
                    LOG.info("Create stream for: " + GoogleFileObject.this);
                }
                this.client = client;
            }

            @Override
            protected void onClose() throws IOException {
                if (LOG.isInfoEnabled()) {
                    LOG.info("Close stream for: " + GoogleFileObject.this);
                }
                if (client != null) {
                    getFS().putClient(client);
                    client = null;
                }
            }
        }

        private static final Logger LOG = LoggerFactory.getLogger(GoogleFileObject.class);
        /**
         * The google-apps prefix starts every native Drive format; it decides between quota bytes
         * and size, and prefixes every key in MIME_TYPE_MAP.
         */
        private static final String MIME_TYPE_FOLDER = "application/vnd.google-apps.folder",
                                    MIME_TYPE_GOOGLE_APPS = "application/vnd.google-apps.",
                                    MIME_TYPE_UNKNOWN = "application/vnd.google-apps.unknown";
        /**
         * Native formats that can be read only by export; any MIME type not listed here is
         * downloaded as raw media.
         */
        private static final Map<String, GoogleMimeType> MIME_TYPE_MAP = new LinkedHashMap<String, GoogleMimeType>();
        /**
         * Sentinel record for a path Drive reported as missing; it is compared by identity and all
         * its fields are unset.
         */
        private static final File UNKNOWN = new File();

        static {
            MIME_TYPE_MAP.put(MIME_TYPE_GOOGLE_APPS + "spreadsheet", new GoogleMimeType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", ".xlsx"));
            MIME_TYPE_MAP.put(MIME_TYPE_GOOGLE_APPS + "document", new GoogleMimeType("application/vnd.openxmlformats-officedocument.wordprocessingml.document", ".docx"));
            MIME_TYPE_MAP.put(MIME_TYPE_GOOGLE_APPS + "presentation", new GoogleMimeType("application/vnd.openxmlformats-officedocument.presentationml.presentation", ".pptx"));
            MIME_TYPE_MAP.put(MIME_TYPE_GOOGLE_APPS + "drawing", new GoogleMimeType("application/pdf", ".pdf"));
        }

        /**
         * Cached Drive metadata: null means not fetched yet, UNKNOWN means missing, anything else
         * is the last record read or written.
         */
        private File file = null;
        /**
         * Set while super.refresh runs so that a nested refresh of this object returns at once.
         */
        private boolean inRefresh = false;
        /**
         * Path below the file-system root, URL-decoded and always starting with '/'; '/' alone
         * marks the root.
         */
        private String relPath = null;

        public GoogleFileObject(final AbstractFileName name, final GoogleFileSystem fileSystem) throws FileSystemException {
                super(name, fileSystem);
                // For example a relative name of '.' becomes '/', and 'a/b' becomes '/a/b'.
                this.relPath = UriParser.decode(fileSystem.getRootName().getRelativeName(name));
                if (relPath.equals(".")) {
                    relPath = "/";
                } else if (!relPath.startsWith("/")) {
                    relPath = "/" + relPath;
                }
        }

        @Override
        public long copyFrom(final InputStream is, final String displayName, final String mimeType, final long lastModifiedTime, final ISyncProgressMonitor spm) throws IOException {
            // A fetched record with an ID means the upload replaces that file's content; otherwise
            // a new file is created under the parent.
            final boolean replace = (file != null) && (file.getId() != null);

            File inFile;
            if (replace) {
                // The update body carries only name, type and date, so the file's parents on Drive
                // are left as they are.
                inFile = new File();
                inFile.setName(displayName);
                inFile.setMimeType(mimeType);
                inFile.setModifiedTime(new DateTime(lastModifiedTime));
            } else {
                inFile = createFile(displayName, mimeType, lastModifiedTime);
            }

            // Counts bytes as Drive reads the source, which drives the progress reports and gives
            // the return value.
            final ProgressMonitorInputStream wrap = new ProgressMonitorInputStream(displayName, is, spm);
            final InputStreamContent content = new InputStreamContent(inFile.getMimeType(), wrap);

            final GoogleClientWrapper client = getFS().getClient();
            try {
                final Drive.Files files = client.drive.files();
                final DriveRequest<File> request;

                if (replace) {
                    request = files.update(file.getId(), inFile, content);
                } else {
                    request =files.create(inFile, content);
                }
                // Asking for the full field set lets the response replace the cached record
                // directly.
                request.setFields(FIELDS_FOR_GET_FILE);

                final File outFile = request.execute();
                if (outFile == null) {
                    LOG.warn("GD API returns null on " + (replace ? "updated" : "created") + " file: " + inFile);
                    throw new IOException("Cannot upload file " + displayName);
                } else {
                    if (LOG.isInfoEnabled()) {
                        LOG.info((replace ? "Replace" : "Create") + " file " + outFile.getName() + ", ID=" + outFile.getId() +
                                    ", mimeType=" + outFile.getMimeType() + ", date=" + outFile.getModifiedTime() + ", required=" + inFile.getModifiedTime());
                    }
                }

                // Caching the response keeps later type, size and date calls off the network.
                file = outFile;
                try {
                    // A failure in the base class's post-write step is only logged, since Drive
                    // already holds the uploaded content.
                    endOutput();
                } catch (Exception e) {
                    LOG.warn("Cannot finish output", e);
                }
                // Returns the number of bytes read from the source stream, not a size reported by
                // Drive.
                return wrap.getTotalBytes();
            } finally {
                getFS().putClient(client);
            }
        }

        /**
         * Builds metadata for a new entry: the name, the MIME type (application/octet-stream when
         * none is given), a modified time left unset when zero, and the parent's ID as the only
         * parent; directly under the root the parents list stays empty.
         */
        private File createFile(final String displayName, final String mimeType, final long lastModifiedTime) throws IOException {
            if (StringUtil.isEmpty(displayName)) {
                throw new IllegalArgumentException("No display name");
            }
            String rmime = mimeType;
            if (StringUtil.isEmpty(rmime)) {
                LOG.warn("Unknown mime type when create: " + displayName);
                rmime = "application/octet-stream";
            }

            final File file = new File();
            file.setName(displayName);
            file.setMimeType(rmime);

            if (lastModifiedTime == 0) {
                LOG.warn("No valid date defined for: " + displayName);
            }
            file.setModifiedTime(lastModifiedTime != 0 ? new DateTime(lastModifiedTime) : null);

            final List<String> parents = new LinkedList<String>();
            if (!isRoot()) {
                final GoogleFileObject parent = (GoogleFileObject)getParent();
                // Fetches the parent's metadata if it is not cached, so that its Drive ID is
                // known.
                parent.resolveFile();
                parents.add(parent.file.getId());
            }
            file.setParents(parents);
            return file;
        }

    @Override
    protected void doCreateFolder() throws Exception {
        final GoogleClientWrapper client = getFS().getClient();
        try {
            // A zero modified time leaves the date unset on the new folder.
            final File inFile = createFile(getName().getBaseName(), MIME_TYPE_FOLDER, 0);

            final Drive.Files.Create request = client.drive.files().create(inFile);
            request.setFields(FIELDS_FOR_GET_FILE);
            // The returned record replaces any cached one, including the UNKNOWN sentinel, so this
            // object now reports FOLDER.
            this.file = request.execute();
        } finally {
            getFS().putClient(client);
        }
    }

    @Override
    protected void doDelete() throws Exception {
        resolveFile();

        final GoogleClientWrapper client = getFS().getClient();
        try {
            final FileSystemOptions opts = getFS().getFileSystemOptions();
            // The option picks between a permanent delete and a patch that sets trashed to true;
            // trashed items drop out of listings because the list query filters them.
            final boolean deleteInTrash = GoogleFileSystemConfigBuilder.getInstance().getDeleteInTrash(opts);

            final DriveRequest<?> request;
            if (!deleteInTrash) {
                request = client.drive.files().delete(getIDForRequest());
            } else {
                final File newFile = new File();
                newFile.setTrashed(true);
                request = client.drive.files().update(getIDForRequest(), newFile);
            }
            request.execute();
        } finally {
            getFS().putClient(client);
        }
    }

    @Override
    protected void doDetach() {
    }

    @Override
    protected long doGetContentSize() throws Exception {
        resolveFile();

        final String mimeType = file.getMimeType();
        // Folders and the unknown native type have no content, so their size is 0.
        if (mimeType.equals(MIME_TYPE_FOLDER) || mimeType.equals(MIME_TYPE_UNKNOWN)) {
            return 0;
        }

        final Long size;
        // Native formats have no byte size, so the quota bytes used stand in for it; an absent or
        // non-positive value yields -1.
        if (mimeType.startsWith(MIME_TYPE_GOOGLE_APPS)) {
            size = file.getQuotaBytesUsed();
            if ((size == null) || (size <= 0)) {
                return -1;
            }
        } else {
            // Ordinary files report their stored byte size; a missing size also yields -1 below.
            size = file.getSize();
        }

        if (size == null) {
            LOG.warn("No size for " + this);
            return -1;
        } else {
            if (LOG.isInfoEnabled()) {
                LOG.info("Size of file: " + this + " mimeType=" + mimeType + ": " + size);
            }
            return size;
        }
    }

    @Override
    protected InputStream doGetInputStream() throws Exception {
        resolveFile();

        // The client is borrowed here and leaves this method inside the returned stream, which
        // gives it back on close.
        final GoogleClientWrapper client = getFS().getClient();
        // Types found in the map are exported, e.g. a spreadsheet is read as .xlsx content; all
        // other types are fetched as raw media.
        final GoogleMimeType googleMime = MIME_TYPE_MAP.get(file.getMimeType());
        final HttpResponse response;
        try {
            if (googleMime == null) {
                if (LOG.isInfoEnabled()) {
                    LOG.info("Use direct download for " + this);
                }

                final Drive.Files.Get request = client.drive.files().get(file.getId());
                response = request.executeMedia();
            } else {
                LOG.info("Use export download for mime " + googleMime + " for " + this);

                final Drive.Files.Export request = client.drive.files().export(file.getId(), googleMime.exportMime);
                response = request.executeMedia();
            }

            return new WrappedInputStream(client, response.getContent());
        } catch (final IOException | RuntimeException e) {
            getFS().putClient(client); // no stream gives it back
            throw e;
        }
    }

    @Override
    protected long doGetLastModifiedTime() throws Exception {
        resolveFile();

        // A record without a date yields 0 rather than an error.
        final DateTime modifiedTime = file.getModifiedTime();
        if (modifiedTime == null) {
            LOG.warn("Cannot determine date of " + this);
            return 0;
        } else {
            return modifiedTime.getValue();
        }
    }

    @Override
    protected OutputStream doGetOutputStream(boolean append) throws Exception {
        throw new IOException("doGetOutputStream not implemented");
    }

    @Override
    protected RandomAccessContent doGetRandomAccessContent(final RandomAccessMode mode) {
        return new GoogleRandomAccessContent(this, mode);
    }

    @Override
    protected FileType doGetType() throws Exception {
        resolveFile();

        // Identity check on the sentinel: a 404 during resolution makes the path imaginary, which
        // VFS treats as not existing.
        if (file == UNKNOWN) {
            return FileType.IMAGINARY;
        }

        if (file.getMimeType().equals(MIME_TYPE_FOLDER)) {
            return FileType.FOLDER;
        }

        // Every type other than a folder, native formats included, counts as a regular file.
        return FileType.FILE;
    }

    @Override
    protected String[] doListChildren() throws Exception {
        return doListChildren(null);
    }

    /**
     * Returns the base names of the resolved children in listing order; these are Drive IDs, not
     * titles.
     */
    protected String[] doListChildren(IProgressMonitor pm) throws Exception {
        final FileObject[] list = doListChildrenResolved(pm);
        final String[] out = new String[list.length];
        for (int i = 0; i < list.length; ++i) {
            out[i] = list[i].getName().getBaseName();
        }
        return out;
    }

    @Override
    protected FileObject[] doListChildrenResolved() throws Exception {
        return doListChildrenResolved(null);
    }

    /**
     * Lists the children page by page, keeps the first entry for each title, and pre-fills each
     * child's record.
     */
    protected FileObject[] doListChildrenResolved(final IProgressMonitor pm) throws Exception {
        resolveFile();

        final Map<String, FileObject> result = new LinkedHashMap<String, FileObject>();

        final GoogleClientWrapper client = getFS().getClient();
        try {
            final Drive.Files.List request = client.drive.files().list();
            request.setFields(FIELDS_FOR_LIST_FILES);
            // Selects items that are not trashed and whose parents include this folder; for the
            // root, getIDForRequest gives Drive's 'root' alias.
            request.setQ("'" + getIDForRequest() + "' in parents AND " + TRASHED_FIELD + "=false");
            // With a monitor, smaller pages make cancellation checks more frequent: 300 entries
            // between checks instead of 1000.
            request.setPageSize(pm != null ? 300 : 1000);

            FileList response;
            while (true) {
                response = request.execute();

                resolveList(response.getFiles(), result);   // use remote ids

                final String pageToken = response.getNextPageToken();
                // A missing or empty token marks the last page.
                if (pageToken == null || pageToken.isEmpty()) {
                    break;
                }
                // Cancellation is checked only between pages and surfaces as
                // InterruptedIOException; the finally block still returns the client.
                if (pm != null && pm.isCanceled()) {
                    if (LOG.isInfoEnabled()) {
                        LOG.info("Cancelled list of " + this);
                    }
                    throw new InterruptedIOException();
                }
                request.setPageToken(pageToken);
            }
        } finally {
            getFS().putClient(client);
        }

        // The map keeps Drive's response order, and a later entry whose title was already seen has
        // been dropped.
        return result.values().toArray(FileObject.EMPTY_ARRAY);
    }

    @Override
    protected void doRename(final FileObject newfile) throws Exception {
            resolveFile();

            final GoogleClientWrapper client = getFS().getClient();
            try {
                final File patchFile = new File();
                // Only the name is patched and requested back, so the cached record keeps its
                // other fields and takes just the new name.
                patchFile.setName(newfile.getName().getBaseName());
                final Drive.Files.Update request = client.drive.files().update(this.file.getId(), patchFile);
                request.setFields(NAME_FIELD);

                final File updatedFile = request.execute();
                // The target object shares this record, so it refers to the same Drive ID without
                // another request.
                this.file.setName(updatedFile.getName());
                ((GoogleFileObject)newfile).file = this.file;
            } finally {
                getFS().putClient(client);
            }
    }

    @Override
    protected boolean doSetLastModifiedTime(final long modtime) throws Exception {
        resolveFile();

        final GoogleClientWrapper client = getFS().getClient();
        try {
            final File patchFile = new File();
            // Only the modified time is patched; the value Drive returns is copied into the cached
            // record, and true is returned whenever the request completes.
            patchFile.setModifiedTime(new DateTime(modtime));
            final String fileId = file.getId();
            final Drive.Files.Update request = client.drive.files().update(fileId, patchFile);
            request.setFields(LAST_MODIFIED_TIME_FIELD);
            final File updatedFile = request.execute();
            file.setModifiedTime(updatedFile.getModifiedTime());
        } finally {
            getFS().putClient(client);
        }
        return true;
    }

    @Override
    public String getDisplayName() {
        // Gives the title plus the export extension for native formats, e.g. a document titled
        // 'Notes' shows as 'Notes.docx'; with no title known it falls back to the request ID.
        String name = null;
        if (file != null) {
            name = file.getName();
            final GoogleMimeType googleMime = MIME_TYPE_MAP.get(file.getMimeType());
            if (googleMime != null) {
                name = googleMime.appendExtension(name);
            }
        }
        if (name == null) {
            LOG.warn("Cannot find name of " + this);
            name = getIDForRequest();
        }
        return name;
    }

    private GoogleFileSystem getFS() {
        return (GoogleFileSystem)getFileSystem();
    }

        /**
         * 'root' is Drive's alias for the root folder; an unresolved object falls back to its base
         * name, which is the Drive ID for children created by listing.
         */
        private String getIDForRequest() {
            if (isRoot()) {
                return "root";
            }

            if ((file != null) && (file.getId() != null)) {
                return file.getId();
            }

            LOG.warn("File is not resolved: " + this);
            return getName().getBaseName();
        }

        private boolean isRoot() {
            return relPath.equals("/");
        }

        /**
         * Gives the type a reader receives: the export target for native formats, the stored type
         * otherwise, and null for folders and missing paths.
         */
        public String mimeType() throws IOException {
            resolveFile();
            if ((file == null) || (file == UNKNOWN)) {
                return null;
            }

            if (file.getMimeType().equals(MIME_TYPE_FOLDER)) {
                return null;
            }

            GoogleMimeType googleMime = MIME_TYPE_MAP.get(file.getMimeType());
            return googleMime != null ? googleMime.exportMime : file.getMimeType();
        }

        @Override
        protected void onChange() throws IOException {
                if (getType().equals(FileType.IMAGINARY)) {
                    if (LOG.isInfoEnabled()) {
                        LOG.info("OnChange for missing file: " + this);
                    }
                    file = UNKNOWN;
                } else {
                    if (LOG.isInfoEnabled()) {
                        LOG.info("OnChange for existing file: " + this);
                    }
                    resolveFile();
                }
        }

    @Override
    public void refresh() throws FileSystemException {
        if (!inRefresh) {
            try {
                inRefresh = true;
                super.refresh();
            } finally {
                inRefresh = false;
            }
        }
    }

    /**
     * Fetches metadata only while the cache is empty. A 404 stores the sentinel so the lookup is
     * not repeated; other errors propagate and leave the field empty.
     */
    private void resolveFile() throws IOException {
        if (file == null) {
            final String id = getIDForRequest();

            final GoogleClientWrapper client = getFS().getClient();
            try {
                final Drive.Files.Get request = client.drive.files().get(id);
                request.setFields(FIELDS_FOR_GET_FILE);
                file = request.execute();
                if (file == null) {
                    throw new IOException("Null returned on execute");
                }

                if (LOG.isInfoEnabled()) {
                    LOG.info("Resolve file: " + this);
                }
            } catch (GoogleJsonResponseException e) {
                if (e.getStatusCode() != 404) {
                    throw e;
                }
                LOG.warn("Cannot resolve " + this + ": ", e);
                file = UNKNOWN;
            } finally {
                getFS().putClient(client);
            }
        }
    }

    /**
     * Each Drive entry becomes a child named by its URL-encoded ID, and its record is set
     * directly, so no per-child get request is needed.
     */
    private void resolveList(final List<File> in, final Map<String, FileObject> out) throws FileSystemException {
        final FileSystemManager fsm = getFS().getFileSystemManager();
        for (File nextFile : in) {
            final FileName name = fsm.resolveName(getName(), UriParser.encode(nextFile.getId()), NameScope.CHILD);
            final GoogleFileObject fo = (GoogleFileObject)getFS().resolveFile(name);
            fo.file = nextFile;

            String displayName = nextFile.getName();
            // Titles may repeat within a Drive folder; only the first entry with a given title is
            // kept, and the others are logged.
            if (!out.containsKey(displayName)) {
                out.put(displayName, fo);
            } else {
                LOG.warn("Duplicated file which will not be used: " + displayName + " [" + nextFile.getId() + "]");
            }
        }
    }

    @Override
    public String toString() {
        // Shows the relative path, plus the cached title and ID when a record exists.
        return relPath + (file != null ? (" (" + file.getName() + " [" + file.getId() + "])") : " (No file)");
    }
}
