package com.garmedor.script;

/**
 * The side of a compare a resource is chosen for.
 */
public enum Role {
    LEFT,
    RIGHT
}
