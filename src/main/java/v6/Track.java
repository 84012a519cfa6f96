package v6;

import androidx.annotation.Nullable;
import androidx.media3.common.C;

/**
 * A track of a video: a quality, an audio language or a caption. The key names the player's
 * track group and the track within it as "group:track".
 */
public class Track {
    /** Selects no caption. */
    public static final Track CAPTION_OFF = new Track(-1, C.TRACK_TYPE_TEXT, "off", null, 0, null, null, null, 0, 0);
    /** Lets the player pick the video quality. */
    public static final Track AUTO = new Track(-2, C.TRACK_TYPE_VIDEO, "auto", null, 0, null, null, null, 0, 0);

    /**
     * The two fixed tracks take negative ids: -1 for caption off and -2 for auto.
     */
    public final int id;
    /** 1 audio, 2 video, 3 text, as media3's track types. */
    public final int type;
    /**
     * Identity is type, key and groupId. Id, bitrate, label and the other fields take no part in
     * equals.
     */
    public final String key;
    public final String groupId;
    public final int bitrate;
    public final String language;
    public final String label;
    public final String codec;
    public final int width;
    public final int height;

    public Track(int id, int type, String key, String groupId, int bitrate, String language, String label,
                 String codec, int width, int height) {
        this.id = id;
        this.type = type;
        this.key = key;
        this.groupId = groupId;
        this.bitrate = bitrate;
        this.language = language;
        this.label = label;
        this.codec = codec;
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (this == other) return true;
        if (!(other instanceof Track)) return false;
        Track track = (Track) other;
        // key must not be null, because equals is called on it directly. groupId may be null, and
        // both fixed tracks have none.
        return type == track.type && key.equals(track.key) && java.util.Objects.equals(groupId, track.groupId);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal tracks always hash alike.
        return java.util.Objects.hash(type, key, groupId);
    }
}
