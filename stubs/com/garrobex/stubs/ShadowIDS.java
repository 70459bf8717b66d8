package com.garrobex.stubs;

import com.garrobex.ids.IDS;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native part of the sign-in library (libids): its version and the client id
 * that the sign-in stand-in knows. Nothing here comes from the real library.
 */
@Implements(IDS.class)
public class ShadowIDS {
    /** The stand-in's client id, known to SignInServer. */
    public static final String CLIENT_ID = "StandInClient42";

    @Implementation
    protected static String getVersionString() {
        return "1.0.0";
    }

    @Implementation
    protected static int getVersion() {
        return 10000;
    }

    @Implementation
    protected static String getProdClientString() {
        return CLIENT_ID;
    }

    @Implementation
    protected static String getDevClientString() {
        return CLIENT_ID;
    }
}
