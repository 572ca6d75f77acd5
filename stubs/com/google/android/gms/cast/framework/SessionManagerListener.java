// Stands in for the Cast client library: session events.
package com.google.android.gms.cast.framework;

/**
 * Session event callbacks; unlike the Cast library, which leaves onSessionStarting abstract, this
 * stub gives it an empty default.
 */
public interface SessionManagerListener<T extends Session> {
    void onSessionStarted(T session, String sessionId);
    void onSessionStartFailed(T session, int error);
    void onSessionEnding(T session);
    void onSessionEnded(T session, int error);
    void onSessionResuming(T session, String sessionId);
    void onSessionResumed(T session, boolean wasSuspended);
    void onSessionResumeFailed(T session, int error);
    void onSessionSuspended(T session, int reason);

    default void onSessionStarting(T session) {
    }
}
