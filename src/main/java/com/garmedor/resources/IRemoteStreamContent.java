package com.garmedor.resources;

import java.io.IOException;
import java.io.InputStream;

/**
 * A resource whose content is read as a stream from a remote host: it is read once, front to
 * back, and never opened in place.
 */
public interface IRemoteStreamContent {

    /** Opens a new stream over the content; the caller closes it. */
    InputStream createContentStream() throws IOException;
}
