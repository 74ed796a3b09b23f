package com.garmedor.vfs.provider.googledrive;

import java.util.Collection;
import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileSystem;

/**
 * A Google Drive file system: one account, with a pool of Drive clients. A client is taken for
 * a request (or for the life of a download stream) and put back afterwards.
 */
public final class GoogleFileSystem extends AbstractFileSystem {

    private final Deque<GoogleClientWrapper> idleClients = new ConcurrentLinkedDeque<GoogleClientWrapper>();

    GoogleFileSystem(final FileName rootName, final FileSystemOptions options, final GoogleClientWrapper client) {
        super(rootName, null, options);
        idleClients.push(client);
    }

    @Override
    protected void addCapabilities(final Collection<Capability> caps) {
        caps.addAll(GoogleFileProvider.CAPS);
    }

    @Override
    protected FileObject createFile(final AbstractFileName name) throws Exception {
        return new GoogleFileObject(name, this);
    }

    @Override
    protected void doCloseCommunicationLink() {
        idleClients.clear();
    }

    /** An idle client, or a new one if all are in use. */
    GoogleClientWrapper getClient() throws FileSystemException {
        final GoogleClientWrapper client = idleClients.poll();
        return client != null ? client : new GoogleClientWrapper(getRootName(), getFileSystemOptions());
    }

    /** Gives back a client taken with {@link #getClient()}. */
    void putClient(final GoogleClientWrapper client) {
        if (client != null) {
            idleClients.push(client);
        }
    }
}
