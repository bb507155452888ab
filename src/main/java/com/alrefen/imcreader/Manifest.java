/*
 * Holds custom permission name strings as constants, grouped under a nested permission class for
 * lookup.
 */
package com.alrefen.imcreader;

/**
 * Custom permission definition names.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.im.HHnewsstand.permission.C2D_MESSAGE";
        public static final String UA_DATA = "com.im.HHnewsstand.permission.UA_DATA";
    }
}
