package com.garmedor.interfaces;

import com.deltopia.io.ContentType;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads documents of several formats: their text, and the pages of PDFs.
 */
public interface ICompoundDocReader {

    /**
     * Opens a PDF for rendering its pages; the caller closes the document. The stream is read
     * completely.
     */
    IPdfDocument openPdf(InputStream is) throws IOException;

    /**
     * Whether the PDF has pages but none with text (a scan, for instance).
     */
    boolean isPdfWithoutText(InputStream is) throws IOException;

    /**
     * The text of the document.
     *
     * @param cType the format of the document
     * @throws TextExtractionException if no text can be extracted, with the reason why
     */
    String extractText(InputStream is, ContentType cType) throws Throwable;
}
