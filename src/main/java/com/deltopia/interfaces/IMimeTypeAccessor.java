package com.deltopia.interfaces;

import java.io.IOException;

/**
 * Something that knows the MIME type of its content.
 */
public interface IMimeTypeAccessor {

    /** @return the MIME type, e.g. "application/pdf" */
    String mimeType() throws IOException;
}
