package com.deltopia.util;

/**
 * Argument checks.
 */
public final class Checker {

    private Checker() {
    }

    /**
     * @return value if it is not null
     * @throws NullPointerException naming the argument if value is null
     */
    public static <T> T notNull(T value, String name) {
        if (value == null) {
            throw new NullPointerException(name);
        }
        return value;
    }
}
