package v6;

import java.util.Collections;
import java.util.List;

import app.player.model.SeekOption;
import d6.PlaybackConfigHolder;

/**
 * What a video's metadata says about its playback: the player settings, whether it is audio
 * only, its captions, posters and chapters.
 */
public class PlaybackData {
    /**
     * Kept as given; the no-argument constructor builds it from a null config.
     */
    private final PlaybackConfigHolder config;
    private final boolean audio;
    private final List<OfflineSource> captions;
    private final List<Poster> posters;
    /**
     * Starts as an empty list rather than null, so callers can iterate it before any chapters are
     * set.
     */
    private List<SeekOption> seekOptions = Collections.emptyList();

    public PlaybackData() {
        this(new PlaybackConfigHolder(null), false);
    }

    public PlaybackData(PlaybackConfigHolder config, boolean audio) {
        this(config, audio, Collections.emptyList(), Collections.emptyList());
    }

    /**
     * The lists are stored as passed in, so a caller that changes its list afterwards changes what
     * the getters return.
     */
    public PlaybackData(PlaybackConfigHolder config, boolean audio, List<OfflineSource> captions, List<Poster> posters) {
        this.config = config;
        this.audio = audio;
        this.captions = captions;
        this.posters = posters;
    }

    public List<OfflineSource> getCaptions() {
        return captions;
    }

    public List<Poster> getPosters() {
        return posters;
    }

    /** The video's chapters, which a viewer can seek to. */
    public List<SeekOption> getSeekOptions() {
        return seekOptions;
    }

    /**
     * Returns this so the call can be chained after a constructor; seekOptions is the only field
     * that can change after construction.
     */
    public PlaybackData setSeekOptions(List<SeekOption> seekOptions) {
        this.seekOptions = seekOptions;
        return this;
    }

    /** A poster image of the video. */
    public static class Poster {
        private final String url;

        public Poster(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    public PlaybackConfigHolder getConfig() {
        return config;
    }

    public boolean isAudio() {
        return audio;
    }
}
