package com.deltopia.util;

/**
 * Constants of the running system.
 */
public final class Const {

    /** The user's home folder. */
    public static final String USER_HOME = System.getProperty("user.home"); //$NON-NLS-1$

    private Const() {
    }
}
