/*
 * Holds a single permission name string as a constant under Manifest.permission.
 */
package com.example.jasmine.dominicanmeet;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.dominicanmeet.dominicanmeet.permission.C2D_MESSAGE";
    }
}
