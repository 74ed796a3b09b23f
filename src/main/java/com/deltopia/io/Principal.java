package com.deltopia.io;

import com.deltopia.interfaces.IPrincipal;

import java.util.Objects;

/**
 * An owner or group, known by its id (e.g. the numeric uid/gid of an SFTP server).
 */
public final class Principal implements IPrincipal {

    private final Object id;

    public Principal(Object id) {
        this.id = Objects.requireNonNull(id, "id"); //$NON-NLS-1$
    }

    @Override
    public Object id() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Principal && id.equals(((Principal) obj).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return String.valueOf(id);
    }
}
