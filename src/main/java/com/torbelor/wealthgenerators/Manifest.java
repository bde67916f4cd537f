package com.torbelor.wealthgenerators;

/**
 * Holds the app-scoped C2D_MESSAGE permission name as a constant.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.torbelor.wealthgenerators.permission.C2D_MESSAGE";
    }
}
