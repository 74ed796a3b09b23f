package com.deltopia.util;

import java.util.Locale;

/**
 * The operating system we run on.
 */
public final class OS {

    private static final String NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT); //$NON-NLS-1$ //$NON-NLS-2$

    /** True on macOS. */
    public static final boolean OSX = NAME.startsWith("mac") || NAME.contains("darwin"); //$NON-NLS-1$ //$NON-NLS-2$

    private OS() {
    }
}
