package com.garmedor;

import java.util.Set;
import java.util.StringJoiner;

/**
 * Licence information of the add-on.
 */
public final class AddonInfoUtil {

    /** This build reads no licence, so it runs as the unlicensed edition. */
    private static final Addon UNLICENSED = new Addon(Addon.Edition.FREE);

    private AddonInfoUtil() {
    }

    /** The installed add-on: without a licence, the {@link Addon.Edition#FREE} edition. */
    public static Addon addonInfo() {
        return UNLICENSED;
    }

    /**
     * The suffix for the name of a feature that only the given editions have, e.g. " (Pro)";
     * "" if the set is empty (every edition has it).
     */
    public static String constructSuffix(final Set<Addon.Edition> editions) {
        if (editions == null || editions.isEmpty()) {
            return ""; //$NON-NLS-1$
        }
        final StringJoiner names = new StringJoiner(", ", " (", ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        for (final Addon.Edition edition : Addon.Edition.values()) {
            if (editions.contains(edition)) {
                names.add(edition.displayName());
            }
        }
        return names.toString();
    }
}
