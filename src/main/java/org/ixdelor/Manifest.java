/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package org.ixdelor;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "org.ixdelor.permission.C2D_MESSAGE";
    }
}
