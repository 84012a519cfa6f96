package media;

import v6.Track;
import y6.MediaSource;

/**
 * A player's state to rebuild it from: the video, the position, the selected caption, the tracks,
 * the volume and whether it was muted.
 */
public class PlayerSnapshot {
    public final MediaSource mediaInfo;
    public final long position;
    public final String captionKey;
    public final Track[] tracks;
    public final float volume;
    public final boolean muted;

    /**
     * Stores the references as given. The tracks array is not copied, so changing it later changes
     * the snapshot.
     */
    public PlayerSnapshot(MediaSource mediaInfo, long position, String captionKey, Track[] tracks, float volume, boolean muted) {
        this.mediaInfo = mediaInfo;
        this.position = position;
        this.captionKey = captionKey;
        this.tracks = tracks;
        this.volume = volume;
        this.muted = muted;
    }
}
