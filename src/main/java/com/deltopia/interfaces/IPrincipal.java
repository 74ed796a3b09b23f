package com.deltopia.interfaces;

/**
 * The owner or group of a file.
 */
public interface IPrincipal {

    /** @return what identifies the principal (a name or a numeric id) */
    Object id();
}
