package com.garmedor;

/**
 * The installed add-on as far as licensing goes: its edition.
 */
public final class Addon {

    /**
     * The editions of the add-on, from the unlicensed one up.
     */
    public enum Edition {
        /** No licence. */
        FREE("Free"), //$NON-NLS-1$
        STANDARD("Standard"), //$NON-NLS-1$
        PRO("Pro"); //$NON-NLS-1$

        private final String displayName;

        Edition(final String displayName) {
            this.displayName = displayName;
        }

        public String displayName() {
            return displayName;
        }
    }

    private final Edition edition;

    Addon(final Edition edition) {
        this.edition = edition;
    }

    /** The edition the licence gives. */
    public Edition edition() {
        return edition;
    }
}
