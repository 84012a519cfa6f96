package offline;

import java.util.List;

import v6.OfflineSource;
import v6.Track;

/**
 * What a video offers to download: its id, manifest and license URLs, the credentials its license
 * request carries, its poster, captions and tracks, and its title, description and duration.
 */
public class DownloadOptions {
    public final String mediaId;
    public final String manifestUrl;
    public final String licenseUrl;
    /** The otp or token that opens the video. */
    public final String authToken;
    /** The license request's JSON: the token with the video id and, from an otp, the playbackInfo. */
    public final String authData;
    /** The key set of a license already stored, null before one is. */
    public final String keySetId;
    public final String posterUrl;
    public final String scrubUrl;
    public final List<OfflineSource> captions;
    /**
     * DownloadRequest.trackIndices index into this array.
     */
    public final Track[] tracks;
    /**
     * Milliseconds; 0 when the metadata gives no duration.
     */
    public final long durationMs;
    public final Metadata metadata;

    public DownloadOptions(String mediaId, String manifestUrl, String licenseUrl, String authToken, String authData,
                           String posterUrl, List<OfflineSource> captions, Track[] tracks, long durationMs, Metadata metadata) {
        this.mediaId = mediaId;
        this.manifestUrl = manifestUrl;
        this.licenseUrl = licenseUrl;
        this.authToken = authToken;
        this.authData = authData;
        // This constructor never sets a key set or a scrub URL, so both stay null.
        this.keySetId = null;
        this.posterUrl = posterUrl;
        this.scrubUrl = null;
        this.captions = captions;
        this.tracks = tracks;
        this.durationMs = durationMs;
        this.metadata = metadata;
    }

    /** The video's id, title and description, as a download keeps them. */
    public static class Metadata {
        public final String mediaId;
        public final String title;
        public final String description;

        public Metadata(String mediaId, String title, String description) {
            this.mediaId = mediaId;
            this.title = title;
            this.description = description;
        }
    }
}
