/*
 * Holds the app's custom map-receive permission name as a string constant.
 */
package com.solsavo.wsds;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.solsavo.wsds.permission.MAPS_RECEIVE";
    }
}
