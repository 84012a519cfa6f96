package androidx.media3.exoplayer.hls.playlist;

import java.io.IOException;

/**
 * Stand-in for media3's HLS playlist tracker (media3-exoplayer-hls is not served): the error
 * that a media playlist stopped updating.
 */
public interface HlsPlaylistTracker {
    final class PlaylistStuckException extends IOException {
        public final String url;

        public PlaylistStuckException(String url) {
            super("playlist stuck: " + url);
            this.url = url;
        }
    }
}
