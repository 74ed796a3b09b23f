package com.deltopia.io;

import java.util.Objects;

/**
 * A text encoding: a charset and whether a byte order mark is written.
 */
public final class TextEncoding {

    private final String charset;
    private final boolean bom;

    /**
     * @param charset the charset name, e.g. "UTF-8"
     * @param bom     true if the text starts with a byte order mark
     */
    public TextEncoding(String charset, boolean bom) {
        this.charset = Objects.requireNonNull(charset, "charset"); //$NON-NLS-1$
        this.bom = bom;
    }

    /** @return the charset name */
    public String charset() {
        return charset;
    }

    /** @return true if the text starts with a byte order mark */
    public boolean bom() {
        return bom;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TextEncoding)) {
            return false;
        }
        final TextEncoding other = (TextEncoding) obj;
        return bom == other.bom && charset.equalsIgnoreCase(other.charset);
    }

    @Override
    public int hashCode() {
        return charset.toUpperCase(java.util.Locale.ROOT).hashCode() * 31 + (bom ? 1 : 0);
    }

    @Override
    public String toString() {
        return bom ? charset + " (BOM)" : charset; //$NON-NLS-1$
    }
}
