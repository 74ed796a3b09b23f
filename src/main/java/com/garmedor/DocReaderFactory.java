package com.garmedor;

import com.garmedor.interfaces.ICompoundDocReader;

/**
 * Creates the readers that extract the text of documents (PDF, office, RTF).
 */
public abstract class DocReaderFactory {

    /** A new reader; readers keep no state between calls. */
    public abstract ICompoundDocReader createReader();
}
