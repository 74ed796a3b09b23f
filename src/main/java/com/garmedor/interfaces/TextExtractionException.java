package com.garmedor.interfaces;

import java.io.IOException;

/**
 * The text of a document could not be extracted; {@link #getReason()} tells why.
 */
public class TextExtractionException extends IOException {

    private static final long serialVersionUID = 1L;

    /**
     * Why the text could not be extracted.
     */
    public enum Reason {
        /** The format has no text extractor. */
        UNSUPPORTED_FORMAT("The document format is not supported."), //$NON-NLS-1$
        /** The document needs more memory than there is. */
        OUT_OF_MEMORY("Not enough memory to read the document."), //$NON-NLS-1$
        /** A part of the extractor can't be loaded. */
        MISSING_COMPONENT("A component needed to read the document is missing."), //$NON-NLS-1$
        /** The document is protected by a password. */
        ENCRYPTED("The document is encrypted."), //$NON-NLS-1$
        /** The document exceeds a size or safety limit. */
        TOO_LARGE("The document is too large."), //$NON-NLS-1$
        /** The document is corrupt or not of its format. */
        DAMAGED("The document is damaged."), //$NON-NLS-1$
        /** Any other failure. */
        FAILED("The text of the document could not be extracted."); //$NON-NLS-1$

        private final String description;

        Reason(final String description) {
            this.description = description;
        }
    }

    private final Reason reason;

    /**
     * @param detail what exactly failed, or null
     * @param cause  the failure, or null
     */
    public TextExtractionException(final Reason reason, final String detail, final Throwable cause) {
        super(detail == null || detail.isEmpty() ? reason.description : reason.description + ' ' + detail, cause);
        this.reason = reason;
    }

    public Reason getReason() {
        return reason;
    }
}
