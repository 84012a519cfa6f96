package session;

import java.util.HashMap;
import java.util.Map;

import b6.DownloadOptions;

/**
 * Hands out one statistics session, and so one analytics record, per video id, streamed and
 * offline apart, until it is released.
 */
public final class VdoSessionFactory {
    private static final VdoSessionFactory INSTANCE = new VdoSessionFactory();

    private final Map<String, VdoSession> sessions = new HashMap<>();

    private VdoSessionFactory() {
    }

    public static VdoSessionFactory getInstance() {
        return INSTANCE;
    }

    private static String key(String id, boolean offline) {
        // The prefixes keep a video's streamed and offline sessions apart.
        return (offline ? "offline:" : "stream:") + id;
    }

    private synchronized VdoSession get(String id, boolean offline, boolean sync) {
        VdoSession session = sessions.get(key(id, offline));
        if (session == null) {
            // sync counts only when the session is made: after getOptions has made one with false,
            // obtain with true returns that one.
            session = new VdoSession(id, new DownloadOptions(), sync);
            sessions.put(key(id, offline), session);
        }
        return session;
    }

    /** The analytics record of a video's session. */
    public DownloadOptions getOptions(String id, boolean offline) {
        return get(id, offline, false).getOptions();
    }

    /** The session of a streamed video; sync marks one whose DRM usage is synced. */
    public VdoSession obtain(String id, boolean sync) {
        return get(id, false, sync);
    }

    public synchronized void release(VdoSession session) {
        // A session not held does nothing; the next call for its key makes a new one.
        sessions.values().remove(session);
    }

    /** Drops every session, so each video starts a new one. */
    public synchronized void clearSessions() {
        sessions.clear();
    }
}
