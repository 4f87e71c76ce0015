/*
 * Holds the app's custom C2D_MESSAGE permission name.
 */
package us.talvotix;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "us.talvotix.permission.C2D_MESSAGE";
    }
}
