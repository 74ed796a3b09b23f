/*
 * Supplies the single shared name parser that the provider installs; it adds no rules to the
 * generic parser.
 */
package com.garmedor.vfs.provider.googledrive;

import org.apache.commons.vfs2.provider.local.GenericFileNameParser;

/**
 * Parser for google file names.
 */
final class GoogleFileNameParser extends GenericFileNameParser {
    protected static GoogleFileNameParser INSTANCE = new GoogleFileNameParser();

    public static GenericFileNameParser getInstance() {
        return INSTANCE;
    }

    public GoogleFileNameParser() {
    }
}
