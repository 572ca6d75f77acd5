// Stands in for the Cast client library: holds the session with the one stand-in route and tells listeners of it.
package com.google.android.gms.cast.framework;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressWarnings({"rawtypes", "unchecked"})
public class SessionManager {
    private final List<SessionManagerListener> listeners = new CopyOnWriteArrayList<>();
    private CastSession session;

    public <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> type) {
        listeners.add(listener);
    }

    public <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> type) {
        listeners.remove(listener);
    }

    public CastSession getCurrentCastSession() {
        return session;
    }

    /** Connects a new session to the route (what picking the route does). */
    public void startSession() {
        CastSession s = session = new CastSession();
        for (SessionManagerListener l : listeners) l.onSessionStarting(s);
        s.connected = true;
        for (SessionManagerListener l : listeners) l.onSessionStarted(s, String.valueOf(s.hashCode()));
    }

    public void endCurrentSession(boolean stopCasting) {
        CastSession s = session;
        if (s == null) return;
        for (SessionManagerListener l : listeners) l.onSessionEnding(s);
        s.connected = false;
        session = null;
        for (SessionManagerListener l : listeners) l.onSessionEnded(s, 0);
    }

    /** The device stops answering: the session stays current but is no longer connected. */
    public void suspendCurrentSession(int reason) {
        CastSession s = session;
        if (s == null) return;
        s.connected = false;
        for (SessionManagerListener l : listeners) l.onSessionSuspended(s, reason);
    }
}
