/*
 * Plugs Google Drive into the VFS provider framework: the constructor installs the shared name
 * parser, and each new file system gets one client wrapper built from its options. The capability
 * list and the config builder are fixed singletons that are handed to the framework on request.
 */
package com.garmedor.vfs.provider.googledrive;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemConfigBuilder;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.AbstractOriginatingFileProvider;

/**
 * Creates a Google Drive FileSystemProvider.
 */
public final class GoogleFileProvider extends AbstractOriginatingFileProvider {

    /** The provided capabilities. */
    final static Collection<Capability> CAPS = Collections.unmodifiableCollection(Arrays.asList(
            Capability.CREATE,
            Capability.DELETE,
            Capability.GET_LAST_MODIFIED,
            Capability.GET_TYPE,
            Capability.LIST_CHILDREN,
            Capability.RANDOM_ACCESS_READ,
            Capability.READ_CONTENT,
            Capability.RENAME,
            Capability.SET_LAST_MODIFIED_FILE,
            Capability.SET_LAST_MODIFIED_FOLDER,
            Capability.URI,
            Capability.WRITE_CONTENT));

    /**
     * Constructs a new provider.
     */
    public GoogleFileProvider() {
        // Every name for this provider is parsed with the shared parser instance.
        setFileNameParser(GoogleFileNameParser.getInstance());
    }

    @Override
    protected FileSystem doCreateFileSystem(final FileName name, FileSystemOptions options) throws FileSystemException {
        // Null options become an empty set so the wrapper's option lookups have something to read;
        // with no tokens in it, the wrapper then throws.
        if (options == null) {
            options = new FileSystemOptions();
        }

        // The wrapper authenticates at once, so bad credentials make file-system creation fail
        // rather than the first file operation.
        final GoogleClientWrapper client = new GoogleClientWrapper(name, options);

        return new GoogleFileSystem(name, options, client);
    }

    @Override
    public Collection<Capability> getCapabilities() {
        return CAPS;
    }

    @Override
    public FileSystemConfigBuilder getConfigBuilder() {
        return GoogleFileSystemConfigBuilder.getInstance();
    }
}
