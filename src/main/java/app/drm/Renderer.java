package app.drm;

/**
 * How a video is delivered to the player: streamed, or played from a download with its license
 * stored or fetched online, or from a local file.
 */
final class Renderer {
    private final String mediaId;
    private final boolean offline;
    private final boolean onlineLicense;
    private final boolean local;
    private final boolean captions;

    Renderer(String mediaId, boolean offline, boolean onlineLicense, boolean local, boolean captions) {
        this.mediaId = mediaId;
        this.offline = offline;
        this.onlineLicense = onlineLicense;
        this.local = local;
        this.captions = captions;
    }

    String getMediaId() {
        return mediaId;
    }

    boolean isOffline() {
        return offline;
    }

    /**
     * Streaming only means not offline, so a local file also counts as streaming unless offline is
     * set too; the flags are never checked against each other.
     */
    boolean isStreaming() {
        return !offline;
    }

    boolean isOnlineLicense() {
        return onlineLicense;
    }

    boolean isLocal() {
        return local;
    }

    boolean hasCaptions() {
        return captions;
    }
}
