package com.torbelor.presentation;

public final class Manifest {

    /**
     * Permission name scoped to this app's own package.
     */
    public static final class permission {
        public static final String C2D_MESSAGE = "com.torbelor.presentation.permission.C2D_MESSAGE";
    }
}
