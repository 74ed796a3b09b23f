package com.garmedor.docreader.internal;

import com.garmedor.DocReaderFactory;
import com.garmedor.interfaces.ICompoundDocReader;

/**
 * A factory for creating instances of the {@link com.garmedor.interfaces.ICompoundDocReader}.
 *
 */
public class CompoundDocReaderFactory extends DocReaderFactory {

    /**
     * Creates a new instance of {@link CompoundDocReader}.
     */
    @Override
    public ICompoundDocReader createReader() {
        // Each call returns a fresh reader; it holds no instance state.
        return new CompoundDocReader();
    }
}
