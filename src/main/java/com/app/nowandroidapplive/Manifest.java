/*
 * Holds two permission name strings as constants inside a nested class for reference elsewhere.
 */
package com.app.nowandroidapplive;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.app.nowandroidapplive.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.example.androidmapsv2.permission.MAPS_RECEIVE";
    }
}
