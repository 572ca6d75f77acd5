// Stands in for the Cast client library: the one shared Cast context.
package com.google.android.gms.cast.framework;

import android.content.Context;

public class CastContext {
    /** Off, getSharedInstance throws as it does where Cast can't be had. */
    public static boolean available = true;
    private static CastContext instance;

    private final SessionManager sessionManager = new SessionManager();

    public static synchronized CastContext getSharedInstance(Context context) {
        if (!available) throw new IllegalStateException("Cast is not available on this device");
        if (instance == null) instance = new CastContext();
        return instance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
