/*
 * Stand-in for Google Cast, which no registry here serves: the current cast session and its
 * listeners. A device connects through startSession, as the cast button's route would start it.
 */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;

import java.util.concurrent.CopyOnWriteArrayList;

public class SessionManager {
    private final CopyOnWriteArrayList<SessionManagerListener<CastSession>> listeners = new CopyOnWriteArrayList<>();
    private CastSession current;
    private int sessions;

    @SuppressWarnings("unchecked")
    public <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> type) {
        // The type is ignored, so every listener hears cast sessions, where Cast passes only
        // sessions of the given class.
        listeners.addIfAbsent((SessionManagerListener<CastSession>) listener);
    }

    public <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> type) {
        listeners.remove(listener);
    }

    public CastSession getCurrentCastSession() {
        return current;
    }

    /** Connects to the device: the session starts and its listeners hear of it. */
    public CastSession startSession(CastDevice device) {
        CastSession session = new CastSession("session-" + (++sessions), device);
        for (SessionManagerListener<CastSession> listener : listeners) listener.onSessionStarting(session);
        current = session;
        for (SessionManagerListener<CastSession> listener : listeners) listener.onSessionStarted(session, session.getSessionId());
        return session;
    }

    public void endCurrentSession(boolean stopCasting) {
        CastSession session = current;
        if (session == null) return;
        for (SessionManagerListener<CastSession> listener : listeners) listener.onSessionEnding(session);
        if (stopCasting) session.getRemoteMediaClient().stop();
        session.connected = false;
        current = null;
        for (SessionManagerListener<CastSession> listener : listeners) listener.onSessionEnded(session, 0);
    }
}
