package com.garmedor;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * A feature that only some editions of the add-on have.
 */
public enum Capability {
    /** Dropbox and Google Drive: shown in every edition, usable in the Pro edition. */
    CLOUD_STORAGE(true, EnumSet.of(Addon.Edition.PRO));

    private final boolean advertised;
    private final Set<Addon.Edition> editions;

    /**
     * @param advertised whether editions without the feature show it (disabled)
     */
    Capability(final boolean advertised, final Set<Addon.Edition> editions) {
        this.advertised = advertised;
        this.editions = Collections.unmodifiableSet(editions);
    }

    /** The editions that have the feature. */
    public Set<Addon.Edition> editions() {
        return editions;
    }

    /** Whether the feature is shown: it is advertised, or the installed edition has it. */
    public boolean isPresented() {
        return advertised || editions.contains(AddonInfoUtil.addonInfo().edition());
    }
}
