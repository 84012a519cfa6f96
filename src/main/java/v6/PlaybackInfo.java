package v6;

/**
 * What the player knows of the loaded video: its delivery type (1 streaming, 2 offline or local),
 * id, title, description and duration.
 */
public class PlaybackInfo {
    public final int type;
    public final String id;
    public final String title;
    public final String description;
    /**
     * Milliseconds in an int, so the longest duration it can hold is about 24.8 days.
     */
    public final int durationMs;

    public PlaybackInfo(int type, String id, String title, String description, int durationMs) {
        this.type = type;
        this.id = id;
        this.title = title;
        this.description = description;
        this.durationMs = durationMs;
    }
}
