package app.drm;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A start and end position in milliseconds with an enabled flag; nothing checks that start is at
 * or before end.
 */
public class PlaybackRange implements Parcelable {

    public final long startPosition;
    public final long endPosition;
    public boolean enabled;

    public static final Creator<PlaybackRange> CREATOR = new Creator<PlaybackRange>() {
        @Override
        public PlaybackRange createFromParcel(Parcel in) {
            return new PlaybackRange(in);
        }

        @Override
        public PlaybackRange[] newArray(int size) {
            return new PlaybackRange[size];
        }
    };

    /**
     * Disabled empty playback range
     */
    public PlaybackRange() {
        // Both ends are 0 and the range is disabled, so this never limits playback.
        this.startPosition = 0L;
        this.endPosition = 0L;
        this.enabled = false;
    }

    /**
     * Create playback range with fixed start and end positions in milliseconds. This range is
     * immediately enabled after creation.
     *
     * @param startPositionMs the start position of playback range in milliseconds
     * @param endPositionMs the end position of playback range in milliseconds
     */
    public PlaybackRange(long startPositionMs, long endPositionMs) {
        this.startPosition = startPositionMs;
        this.endPosition = endPositionMs;
        this.enabled = true;
    }

    /**
     * Fields are read in the same order writeToParcel writes them: start, end, then enabled as one
     * byte.
     */
    protected PlaybackRange(Parcel in) {
        startPosition = in.readLong();
        endPosition = in.readLong();
        enabled = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(startPosition);
        dest.writeLong(endPosition);
        // Enabled is stored as a byte, 1 for true and 0 for false; on reading, any non-zero byte
        // means enabled.
        dest.writeByte((byte) (this.enabled ? 1 : 0));
    }
}
