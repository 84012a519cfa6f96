package v6;

import d6.PlaybackConfigHolder;

/**
 * What a video's metadata says about its playback: the player settings and whether it is audio
 * only.
 */
public class PlaybackData {
    private final PlaybackConfigHolder config;
    private final boolean audio;

    public PlaybackData() {
        this(new PlaybackConfigHolder(null), false);
    }

    public PlaybackData(PlaybackConfigHolder config, boolean audio) {
        this.config = config;
        this.audio = audio;
    }

    public PlaybackConfigHolder getConfig() {
        return config;
    }

    public boolean isAudio() {
        return audio;
    }
}
