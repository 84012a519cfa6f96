package media;

/**
 * The DRM side of a playing item: whether its license use is synced with the server, and the id
 * it is synced under. Offline licenses are synced.
 */
public class DrmInfo {
    private final boolean sync;
    private final String syncId;

    /**
     * syncId is kept even when sync is false.
     */
    public DrmInfo(boolean sync, String syncId) {
        this.sync = sync;
        this.syncId = syncId;
    }

    public boolean shouldSync() {
        return sync;
    }

    public String getSyncId() {
        return syncId;
    }
}
