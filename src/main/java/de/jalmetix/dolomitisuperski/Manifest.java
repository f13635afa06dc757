/*
 * Holds the app-scoped C2D_MESSAGE permission name as a string constant.
 */
package de.jalmetix.dolomitisuperski;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="de.jalmetix.dolomitisuperski.permission.C2D_MESSAGE";
    }
}
