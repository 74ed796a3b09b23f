package com.deltopia.io;

/**
 * The kind of content of a resource, as far as reading its text is concerned.
 */
public enum ContentType {
    /** A PDF document. */
    PDF,
    /** A binary (pre-2007) or OpenDocument office document. */
    OFFICE,
    /** An Office Open XML (2007+) document. */
    OFFICE2007,
    /** Rich text. */
    TEXT_RTF,
    /** A folder. */
    FOLDER,
    /** Not known (yet). */
    UNKNOWN
}
