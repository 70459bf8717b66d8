/*
 * Answers the library's version and client-string queries with fixed values, the same client id
 * for prod and dev, and reset() clears its statics, token slots and sign-in lock by reflection
 * between tests.
 */
package com.garrobex.stubs;

import com.garrobex.ids.IDS;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Semaphore;

/**
 * Stand-in for the native part of the sign-in library (libids): its version and the client id
 * that the sign-in stand-in knows. Nothing here comes from the real library.
 */
@Implements(IDS.class)
public class ShadowIDS {
    /** The stand-in's client id, known to SignInServer. */
    public static final String CLIENT_ID = "StandInClient42";

    /**
     * Makes the next test a new process for the library (Robolectric resets only Android's own
     * statics): it is initialised again, and a worker still waiting for an unfinished sign-in
     * page of the last test is let go.
     */
    public static void reset() throws Exception {
        ReflectionHelpers.setStaticField(IDS.class, "initialized", false);
        // The token slots of the cache are loaded once per process.
        if (ReflectionHelpers.getStaticField(IDS.class, "tokenCache") != null) {
            Class<?> cache = Class.forName("com.garrobex.ids.TokenTempCache");
            for (java.lang.reflect.Field field : cache.getDeclaredFields()) {
                if (field.getType().getSimpleName().equals("TokenInfo")) {
                    Object slot = ReflectionHelpers.getStaticField(field);
                    ReflectionHelpers.setField(slot, "token", "");
                    ReflectionHelpers.setField(slot, "tokenSecret", "");
                    ReflectionHelpers.setField(slot, "expiry", 0L);
                }
            }
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("IDS-worker".equals(thread.getName())) {
                thread.interrupt();
            }
        }
        Thread.sleep(200);
        Semaphore lock = ReflectionHelpers.getStaticField(IDS.class, "challengeLock");
        lock.drainPermits();
        lock.release();
    }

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
