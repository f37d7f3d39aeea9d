/*
 * Declares the permission name string as a compile-time constant so other code can reference it by
 * field instead of by literal.
 */
package com.alririx.dzgz;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.alririx.dzcl.permission.JPUSH_MESSAGE";
    }
}
