package com.deltopia;

/**
 * String helpers.
 */
public final class StringUtil {

    /**
     * Only static helpers; the private constructor keeps the class from being instantiated.
     */
    private StringUtil() {
    }

    /**
     * @return true if the string is null or has no characters.
     */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * @return the string, or "" for null.
     */
    public static String makeSafe(String s) {
        return s == null ? "" : s; //$NON-NLS-1$
    }
}
