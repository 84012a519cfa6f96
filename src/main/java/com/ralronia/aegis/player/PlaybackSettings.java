package com.ralronia.aegis.player;

import android.content.Context;

/**
 * The app's playback settings: how much media to buffer ahead, and whether playback goes on after
 * a back press or after the app is left. {@link #apply(Context)} saves them for later players.
 */
public final class PlaybackSettings extends app.drm.PlaybackSettings {

    public enum PlaybackMode {
        DEFAULT,
        CONTINUE_PLAYBACK_ON_BACK_PRESS,
        CONTINUE_PLAYBACK_ON_APP_EXIT
    }

    /**
     * Private, so settings come only from Builder.build.
     */
    private PlaybackSettings(Builder builder) {
        super(builder);
    }

    public void apply(Context context) {
        saveSettings(context);
    }

    public static final class Builder {
        public PlaybackMode playbackMode = PlaybackMode.DEFAULT;
        /**
         * Has no setter and is set on the field directly.
         */
        public String downloadLocation;
        /** media3's default for the most media that is buffered ahead. */
        public int bufferingGoalMs = 50_000;

        /**
         * Sets the same field as bufferingGoalMs, in milliseconds, with no range check here.
         */
        public Builder setMaxBufferMs(int maxBufferMs) {
            bufferingGoalMs = maxBufferMs;
            return this;
        }

        public Builder setPlaybackMode(PlaybackMode playbackMode) {
            this.playbackMode = playbackMode;
            return this;
        }

        public PlaybackSettings build() {
            return new PlaybackSettings(this);
        }
    }
}
