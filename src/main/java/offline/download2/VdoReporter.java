package offline.download2;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.Pair;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps each video's resume position with the time it was saved, its offline-played state, the
 * DRM usage syncs and the annotation codes of license sessions, and reports exceptions.
 */
public final class VdoReporter {
    private static VdoReporter instance;

    private final Context context;
    private final SharedPreferences positions;
    /**
     * Held in memory only, so lost with the process.
     */
    private final Map<String, String> annotations = new ConcurrentHashMap<>();

    private VdoReporter(Context context) {
        this.context = context.getApplicationContext();
        positions = context.getApplicationContext().getSharedPreferences("vdo_resume_positions", Context.MODE_PRIVATE);
    }

    public static synchronized VdoReporter getInstance(Context context) {
        // A new application context gets a new reporter.
        if (instance == null || instance.context != context.getApplicationContext()) instance = new VdoReporter(context);
        return instance;
    }

    /** The saved position as text, with the time it was saved, or null when there is none. */
    public Pair<String, Date> getResumePosition(String mediaId) {
        String position = positions.getString(mediaId, null);
        if (position == null) return null;
        // The time reads as 0, the epoch, when its key is missing.
        return Pair.create(position, new Date(positions.getLong(mediaId + ":time", 0)));
    }

    public void insertResumePosition(String mediaId, String position) {
        // A position already saved is kept with its time.
        if (!positions.contains(mediaId)) updateResumePosition(mediaId, position);
    }

    public void updateResumePosition(String mediaId, String position) {
        // The position and its time go in one edit, so they are written together; apply writes to
        // disk later.
        positions.edit().putString(mediaId, position).putLong(mediaId + ":time", System.currentTimeMillis()).apply();
    }

    public void markOfflineState(String mediaId, boolean pending) {
        // The flag shares the file with the positions, under the media id with ":offline" added.
        positions.edit().putBoolean(mediaId + ":offline", pending).apply();
    }

    /** Records a DRM usage sync for the sync id, and whether it ended the usage. */
    public void syncUsage(String syncId, boolean ended) {
        positions.edit().putLong(syncId + ":sync", System.currentTimeMillis()).putBoolean(syncId + ":ended", ended).apply();
    }

    /** Writes the positions of a video that stops playing at once. */
    public void finishMedia(String mediaId) {
        // Committing an empty edit waits on this thread until earlier apply writes are on disk.
        positions.edit().commit();
    }

    public void setSessionAnnotation(String sessionId, String annotationCode) {
        // A null session is ignored; a null code removes the session's entry.
        if (sessionId == null) return;
        if (annotationCode == null) annotations.remove(sessionId);
        else annotations.put(sessionId, annotationCode);
    }

    public void reportException(Exception exception, String extra, boolean handled) {
        Log.e("VdoReporter", (handled ? "handled: " : "unhandled: ") + (extra != null ? extra + " " : "")
                + Log.getStackTraceString(exception));
    }
}
