package app.drm;

import androidx.media3.common.C;
import androidx.media3.common.Timeline;

import y6.VideoSize;

/**
 * The player's timeline at one moment: the first window's duration and whether it is live. The
 * timeline carries no picture size, so the size stays unknown.
 */
class PlayerSnapshot extends VideoSize {
    final long durationMs;
    final boolean live;

    PlayerSnapshot(Timeline timeline) {
        super(0, 0, 1f);
        // An empty timeline has no window, so the duration stays C.TIME_UNSET and the video counts
        // as not live.
        Timeline.Window window = timeline.isEmpty() ? null : timeline.getWindow(0, new Timeline.Window());
        durationMs = window == null ? C.TIME_UNSET : window.getDurationMs();
        live = window != null && window.isLive();
    }
}
