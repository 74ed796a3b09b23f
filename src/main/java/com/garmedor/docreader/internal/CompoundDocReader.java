package com.garmedor.docreader.internal;

import com.garmedor.interfaces.ICompoundDocReader;
import com.garmedor.interfaces.IPdfDocument;
import com.garmedor.interfaces.TextExtractionException;
import com.deltopia.io.ContentType;
import com.deltopia.util.logging.Logger;
import com.deltopia.util.logging.LoggerFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.rtf.RTFEditorKit;

import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.OldFileFormatException;
import org.apache.poi.extractor.ExtractorFactory;
import org.apache.poi.extractor.POITextExtractor;
import org.apache.poi.openxml4j.exceptions.NotOfficeXmlFileException;
import org.eclipse.osgi.util.NLS;

/**
 * Document Reader for handling different documents at once.
 *
 */
public class CompoundDocReader implements ICompoundDocReader {

    /**
     * Logger for CompoundDocReader.
     */
    private static final Logger LOG = LoggerFactory.getLogger(CompoundDocReader.class);

    /**
     * Upper bound for PDFBox main memory (in bytes). Larger documents may be temporarily stored on
     * disk. Small and moderate documents stay in memory.
     */
    private static final long PDF_MAX_MAIN_MEMORY_BYTES = 32L << 20;

    /**
     * Loads a PDF from the given stream with a bounded main-memory budget so that very large PDFs
     * can spill temporary data to disk instead of exhausting the heap.
     *
     * @param is The document stream.
     * @return The loaded {@link PDDocument}.
     * @throws IOException If the PDF cannot be parsed.
     */
    private static PDDocument loadPdf(InputStream is) throws IOException {
        // The mixed setting keeps up to 32 << 20 = 33,554,432 bytes (32 MiB) in memory and backs
        // anything beyond that with temporary files.
        return PDDocument.load(is, MemoryUsageSetting.setupMixed(PDF_MAX_MAIN_MEMORY_BYTES));
    }

    /**
     * Checks whether the given text contains any meaningful content, including whitespace-like
     * characters (regular, non-breaking and zero-width) as well as invisible separators.
     *
     * @param text The text to check.
     * @return True if the text is empty or consists only of whitespace-like characters.
     */
    private static boolean isBlank(String text) {
        // An empty string never enters the loop and counts as blank.
        for (int index = 0; index < text.length(); index++) {
            final char c = text.charAt(index);
            // Java treats the four listed format characters as neither whitespace nor space
            // characters, so they need explicit checks.
            if (!Character.isWhitespace(c) && !Character.isSpaceChar(c) && c != '\u200B'
                    && c != '\u200C' && c != '\u200D' && c != '\uFEFF') {
                return false;
            }
        }
        return true;
    }

    @Override
    public IPdfDocument openPdf(InputStream is) throws IOException {
        return new PdfBoxDocument(loadPdf(is));
    }

    @Override
    public boolean isPdfWithoutText(InputStream is) throws IOException {
        try (PDDocument pdDoc = loadPdf(is)) {
            final int pageCount = pdDoc.getNumberOfPages();
            // A PDF with no pages is not reported as lacking text.
            if (pageCount == 0) {
                return false;
            }
            final PDFTextStripper stripper = new PDFTextStripper();
            // Pages are 1-based and inclusive; stripping one page at a time lets the scan stop at
            // the first page with text.
            for (int page = 1; page <= pageCount; page++) {
                stripper.setStartPage(page);
                stripper.setEndPage(page);
                final String pageText = stripper.getText(pdDoc);
                if (!isBlank(pageText)) {
                    return false;
                }
            }
            return true;
        }
    }

    @Override
    public String extractText(InputStream is, ContentType cType) throws Throwable {
        try {
            return extractTextCore(is, cType);
        } catch (Throwable t) {
            // Errors such as OutOfMemoryError also arrive here, so callers only ever see a
            // TextExtractionException.
            throw classify(t);
        }
    }

    /**
     * The actual extraction, without the classifying wrapper.
     *
     * @param is    The document stream.
     * @param cType The {@link ContentType} of the document.
     * @return The extracted text.
     * @throws TextExtractionException If the format is not extractable as text.
     * @throws Throwable               Whatever the underlying extractor throws, classified by the
     *                                 caller.
     */
    private static String extractTextCore(InputStream is, ContentType cType) throws Throwable {
        // A null cType makes the switch throw NullPointerException, which classify maps to
        // DAMAGED.
        switch (cType) {
            case PDF:
                try (PDDocument pdDoc = loadPdf(is)) {
                    PDFTextStripper stripper = new PDFTextStripper();
                    return stripper.getText(pdDoc);
                }
            case OFFICE:
                case OFFICE2007:
                    // The leading bytes decide whether the stream is ODF, which goes to the ODF
                    // extractor; everything else is handed to POI.
                    final InputStream in = is.markSupported() ? is : new BufferedInputStream(is);
                    // The mark limit equals the peek size, so reset stays valid after reading the
                    // head.
                    in.mark(OdfTextExtractor.PEEK_LENGTH);
                    // A short stream yields fewer bytes, so the real head.length is passed on
                    // rather than PEEK_LENGTH.
                    final byte[] head = in.readNBytes(OdfTextExtractor.PEEK_LENGTH);
                    in.reset();
                    if (OdfTextExtractor.isOdf(head, head.length)) {
                        return OdfTextExtractor.extract(in);
                    }
                    // After reset, POI sees the stream from its first byte, including the peeked
                    // header.
                    try (POITextExtractor extractor = ExtractorFactory.createExtractor(in)) {
                        return extractor.getText();
                    }
            case TEXT_RTF:
                DefaultStyledDocument dsd = new DefaultStyledDocument();
                new RTFEditorKit().read(is, dsd, 0);
                return dsd.getText(0, dsd.getLength());
                default:
                    // This exception passes through classify unchanged, keeping
                    // UNSUPPORTED_FORMAT.
                    LOG.warn(NLS.bind("Text extraction is not supported for {0}.", cType.toString()));
                    throw new TextExtractionException(TextExtractionException.Reason.UNSUPPORTED_FORMAT,
                            cType.toString(), null);
        }
    }

    /**
     * A one-line, self-contained description of the failure, including the {@link Throwable}'s own
     * localized message.
     */
    private static String describe(Throwable t) {
        final String msg = t.getLocalizedMessage();
        // A null or empty message gives just the class name, e.g. "EOFException"; otherwise
        // "EOFException: msg".
        return (msg == null || msg.isEmpty())
                ? t.getClass().getSimpleName()
                : t.getClass().getSimpleName() + ": " + msg;
    }

    /**
     * Whether the {@link Throwable}'s own message contains one of the given fragments, ignoring
     * case.
     */
    private static boolean messageContains(Throwable t, String... fragments) {
        final String msg = t.getMessage();
        if (msg == null) {
            return false;
        }
        // Locale.ROOT keeps lowercasing independent of the default locale (for example the Turkish
        // dotted and dotless i).
        final String lower = msg.toLowerCase(java.util.Locale.ROOT);
        for (final String needle : fragments) {
            if (lower.contains(needle.toLowerCase(java.util.Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maximum number of causes to walk; also bounds cyclic cause chains.
     */
    private static final int MAX_CAUSE_DEPTH = 16;

    /**
     * Collects the cause chain into a list for the classification rules to walk, starting with the
     * given {@link Throwable} itself.
     */
    private static java.util.List<Throwable> causeChain(Throwable t) {
        final java.util.List<Throwable> chain = new java.util.ArrayList<>();
        Throwable cause = t;
        // The chain is capped at 16 entries; a cause cycle just repeats entries until the cap.
        while (cause != null && chain.size() < MAX_CAUSE_DEPTH) {
            chain.add(cause);
            cause = cause.getCause();
        }
        return chain;
    }

    /**
     * Maps any {@link Throwable} thrown by an extractor onto a
     * {@link TextExtractionException.Reason}.
     *
     * <p>
     * Each rule is tested against every {@link Throwable} in the cause chain. The first matching
     * rule wins, so the test order is significant; anything matching no rule is reported as
     * {@code FAILED}.
     */
    static TextExtractionException classify(Throwable t) {
        // Reasons already assigned by extractTextCore are kept rather than reclassified.
        if (t instanceof TextExtractionException tee) {
            return tee;
        }

        // Each rule scans the whole chain before the next rule runs, so an earlier rule wins even
        // on a deeper cause: an IOException wrapping an EncryptedDocumentException gives
        // ENCRYPTED, not DAMAGED.
        final java.util.List<Throwable> chain = causeChain(t);

        // Out of memory anywhere in the chain.
        for (final Throwable cause : chain) {
            if (cause instanceof OutOfMemoryError) {
                return new TextExtractionException(TextExtractionException.Reason.OUT_OF_MEMORY, null, t);
            }
        }

        // Raised when the extractor classes themselves cannot be loaded — a broken deployment.
        for (final Throwable cause : chain) {
            if (cause instanceof LinkageError) {
                return new TextExtractionException(TextExtractionException.Reason.MISSING_COMPONENT,
                        cause.getLocalizedMessage(), t);
            }
        }

        // Dedicated encryption exceptions, or any message mentioning a password.
        for (final Throwable cause : chain) {
            // Any message containing "password", in any case, counts as encryption.
            if (cause instanceof EncryptedDocumentException
                    || cause instanceof org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException
                    || messageContains(cause, "password")) {
                return new TextExtractionException(TextExtractionException.Reason.ENCRYPTED,
                        describe(cause), t);
            }
        }

        // Size and safety limits of the parsers, recognised by their messages.
        for (final Throwable cause : chain) {
            // Fragments are lowercased before comparison, so their mixed case here is harmless.
            if (messageContains(cause, "zip bomb", "max. ratio",
                    "Tried to allocate an array", "maximum length",
                    "exceed the max", "exceeds the max", "potentially malicious",
                    "setMaxFileCount", "setMaxEntrySize", "setMaxTextSize")) {
                return new TextExtractionException(TextExtractionException.Reason.TOO_LARGE,
                        describe(cause), t);
            }
        }

        // A file that could not be resolved to any supported document type.
        for (final Throwable cause : chain) {
            if (cause instanceof OldFileFormatException
                    || messageContains(cause, "unsupported file type", "No supported documents found")) {
                return new TextExtractionException(TextExtractionException.Reason.UNSUPPORTED_FORMAT,
                        cause.getLocalizedMessage(), t);
            }
        }

        // A parser's verdict that the bytes are not a valid document, a corrupt container, a parser
        // that ran off the end of a stream, or an unhandled runtime failure — damage the file carries.
        for (final Throwable cause : chain) {
            // This rule catches every IOException, so it must stay after the message-based rules,
            // which would otherwise never see I/O failures.
            if (cause instanceof NotOfficeXmlFileException
                    || cause instanceof org.apache.poi.openxml4j.exceptions.InvalidFormatException
                    || cause instanceof org.apache.poi.ooxml.POIXMLException
                    || cause instanceof org.apache.poi.util.RecordFormatException
                    || cause instanceof java.util.zip.ZipException
                    || cause instanceof java.io.EOFException
                    || cause instanceof IndexOutOfBoundsException
                    || cause instanceof IllegalArgumentException
                    || cause instanceof IllegalStateException
                    || cause instanceof NullPointerException
                    || cause instanceof ClassCastException
                    || cause instanceof javax.swing.text.BadLocationException
                    || cause instanceof IOException) {
                return new TextExtractionException(TextExtractionException.Reason.DAMAGED,
                        describe(cause), t);
            }
        }

        // Only the top-level Throwable is described when no rule matched.
        return new TextExtractionException(TextExtractionException.Reason.FAILED, describe(t), t);
    }
}
