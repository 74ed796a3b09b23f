package com.deltopia.interfaces;

import java.io.IOException;
import java.io.InputStream;

/**
 * A target that can store a stream as its content.
 */
public interface ICopyFrom {

    /**
     * Stores the stream's content (the stream is not closed).
     *
     * @param displayName      the name of the content shown to people
     * @param mimeType         the content's MIME type, may be null
     * @param lastModifiedTime ms since the epoch
     * @param spm              progress and cancellation, may be null
     * @return the number of bytes copied
     */
    long copyFrom(InputStream is, String displayName, String mimeType, long lastModifiedTime,
            ISyncProgressMonitor spm) throws IOException;
}
