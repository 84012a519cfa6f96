package androidx.media3.exoplayer.hls;

import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.ParserException;
import androidx.media3.common.util.UriUtil;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceUtil;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for media3's HLS media source (media3-exoplayer-hls is not served). It reads the
 * media playlist, or the first variant of a master playlist, and plays its segments joined into
 * one stream with media3's progressive extractors, so a video with its caption files stays one
 * period. DefaultMediaSourceFactory finds its Factory by name.
 */
public final class HlsMediaSource {
    private HlsMediaSource() {
    }

    public static final class Factory implements MediaSource.Factory {
        private final ProgressiveMediaSource.Factory progressiveFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            progressiveFactory = new ProgressiveMediaSource.Factory(() -> new JoinedSegments(dataSourceFactory.createDataSource()));
        }

        @Override
        public Factory setDrmSessionManagerProvider(DrmSessionManagerProvider provider) {
            progressiveFactory.setDrmSessionManagerProvider(provider);
            return this;
        }

        @Override
        public Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy policy) {
            progressiveFactory.setLoadErrorHandlingPolicy(policy);
            return this;
        }

        @Override
        public int[] getSupportedTypes() {
            return new int[] {C.CONTENT_TYPE_HLS};
        }

        @Override
        public MediaSource createMediaSource(MediaItem mediaItem) {
            // Gives media3's ProgressiveMediaSource over the joined segments, where media3's own
            // factory gives an HlsMediaSource that parses the playlist itself and can switch among
            // variants.
            return progressiveFactory.createMediaSource(mediaItem);
        }
    }

    /** The segments of the playlist, following a master playlist to its first variant. */
    public static List<Uri> readSegments(DataSource dataSource, Uri playlistUri) throws IOException {
        String[] lines = new String(read(dataSource, new DataSpec(playlistUri)), StandardCharsets.UTF_8).split("\r?\n");
        if (lines.length == 0 || !lines[0].trim().equals("#EXTM3U")) {
            throw ParserException.createForMalformedManifest("not an HLS playlist: " + playlistUri, null);
        }
        List<Uri> segments = new ArrayList<>();
        for (int i = 1; i < lines.length; i++) {
            String line = lines[i].trim();
            // Only the first variant is ever played; media3 keeps every variant of a multivariant
            // playlist and chooses among them during playback.
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                for (int j = i + 1; j < lines.length; j++) {
                    if (!lines[j].trim().isEmpty() && !lines[j].startsWith("#")) {
                        return readSegments(dataSource, Uri.parse(UriUtil.resolve(playlistUri.toString(), lines[j].trim())));
                    }
                }
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                // Tags between segments, such as EXT-X-KEY, are skipped, so segments are passed on
                // as read; media3 decrypts AES-128 segments.
                segments.add(Uri.parse(UriUtil.resolve(playlistUri.toString(), line)));
            }
        }
        if (segments.isEmpty()) throw ParserException.createForMalformedManifest("no segments: " + playlistUri, null);
        return segments;
    }

    private static byte[] read(DataSource dataSource, DataSpec dataSpec) throws IOException {
        try {
            dataSource.open(dataSpec);
            return DataSourceUtil.readToEnd(dataSource);
        } finally {
            dataSource.close();
        }
    }

    /**
     * Reads a playlist's segments as one stream: opening it reads the playlist and each segment's
     * length, and a position is served from the segment that holds it.
     */
    static final class JoinedSegments implements DataSource {
        private final DataSource upstream;
        private List<Uri> segments = Collections.emptyList();
        private long[] lengths = new long[0];
        @Nullable private Uri uri;
        private int segment;
        private long remaining;
        private boolean opened;

        JoinedSegments(DataSource upstream) {
            this.upstream = upstream;
        }

        @Override
        public void addTransferListener(TransferListener transferListener) {
            upstream.addTransferListener(transferListener);
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            uri = dataSpec.uri;
            // The playlist is read once for the life of this source, so a live playlist is never
            // reloaded as media3 reloads it.
            if (segments.isEmpty()) {
                segments = readSegments(upstream, dataSpec.uri);
                lengths = new long[segments.size()];
                for (int i = 0; i < lengths.length; i++) {
                    lengths[i] = upstream.open(new DataSpec(segments.get(i)));
                    upstream.close();
                    if (lengths[i] == C.LENGTH_UNSET) throw new IOException("segment without length: " + segments.get(i));
                }
            }
            long total = 0;
            for (long length : lengths) total += length;
            long position = dataSpec.position;
            segment = 0;
            while (segment < lengths.length && position >= lengths[segment]) {
                position -= lengths[segment++];
            }
            long available = total - dataSpec.position;
            remaining = dataSpec.length == C.LENGTH_UNSET ? available : Math.min(dataSpec.length, available);
            if (segment < lengths.length) {
                upstream.open(new DataSpec.Builder().setUri(segments.get(segment)).setPosition(position).build());
                opened = true;
            }
            return remaining;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (remaining == 0 || !opened) return C.RESULT_END_OF_INPUT;
            int read = upstream.read(buffer, offset, (int) Math.min(length, remaining));
            while (read == C.RESULT_END_OF_INPUT) {
                upstream.close();
                opened = false;
                if (++segment >= segments.size()) return C.RESULT_END_OF_INPUT;
                upstream.open(new DataSpec(segments.get(segment)));
                opened = true;
                read = upstream.read(buffer, offset, (int) Math.min(length, remaining));
            }
            remaining -= read;
            return read;
        }

        @Nullable
        @Override
        public Uri getUri() {
            return uri;
        }

        @Override
        public Map<String, List<String>> getResponseHeaders() {
            return Collections.emptyMap();
        }

        @Override
        public void close() throws IOException {
            if (opened) upstream.close();
            opened = false;
        }
    }
}
