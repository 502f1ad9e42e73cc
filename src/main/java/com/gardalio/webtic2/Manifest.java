/*
 * Exposes one permission name as a string constant, nested under a lowercase permission holder
 * class.
 */
package com.gardalio.webtic2;

public final class Manifest {
    public static final class permission {
        /** Permission for receiving cloud-to-device messages. */
        public static final java.lang.String C2D_MESSAGE="it.gardalio.ilregnodelcinema.permission.C2D_MESSAGE";
    }
}
