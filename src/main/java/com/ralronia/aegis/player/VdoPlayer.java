package com.ralronia.aegis.player;

import A6.CaptionListener;

import config.PlayerConfig;

import license.DrmListener;

import v6.PlaybackData;
import v6.PlaybackInfo;
import v6.Track;
import v6.VdoErrorInfo;
import y6.MediaSource;
import y6.VideoSize;

/**
 * The SDK's public player: loads a video from its init params and controls its playback, on this
 * device or on a cast receiver.
 */
public interface VdoPlayer {
    void load(MediaSource mediaSource);

    void play();

    void pause();

    void stop();

    void release();

    boolean isPlaying();

    boolean isLoading();

    boolean isBuffering();

    boolean getPlayWhenReady();

    void setPlayWhenReady(boolean playWhenReady);

    /** 1 idle, 2 buffering, 3 ready, 4 ended. */
    int getPlaybackState();

    void seekTo(long positionMs);

    long getCurrentPosition();

    long getDuration();

    long getBufferedPosition();

    int getBufferedPercentage();

    float getPlaybackSpeed();

    void setPlaybackSpeed(float speed);

    float getVolume();

    void setVolume(float volume);

    boolean isMuted();

    void setMuted(boolean muted);

    Track[] getAvailableTracks();

    Track[] getSelectedTracks();

    void selectTracks(Track[] tracks);

    /** Looks up the captions of the selected caption file that are in the given language. */
    void setSubtitle(String language, CaptionListener listener);

    VideoSize getVideoSize();

    PlaybackInfo getMediaMeta();

    PlaybackData getPlaybackData();

    /** A playback statistic by name, such as "totalPlayed", or null. */
    Object getExtra(String key);

    void setDrmListener(DrmListener listener);

    /** Whether the current media is a live stream. */
    default boolean isLive() {
        return false;
    }

    /** Whether a seek is under way. */
    default boolean isSeeking() {
        return false;
    }

    /** Prepares the current media again; a player that prepares on load does nothing. */
    default void prepare() {
    }

    /** Forgets the current media; a player that keeps none does nothing. */
    default void reset() {
    }

    /** Takes the player's settings; a player without settings of its own does nothing. */
    default void setConfig(PlayerConfig config) {
    }

    void addPlaybackEventListener(PlaybackEventListener listener);

    void removePlaybackEventListener(PlaybackEventListener listener);

    /**
     * Every callback has an empty default, so a listener overrides only what it needs and new
     * callbacks leave existing listeners compiling.
     */
    interface PlaybackEventListener {
        default void onLoading(MediaSource mediaSource) {
        }

        default void onLoaded(MediaSource mediaSource) {
        }

        default void onLoadError(MediaSource mediaSource, VdoErrorInfo errorInfo) {
        }

        default void onError(MediaSource mediaSource, VdoErrorInfo errorInfo) {
        }

        default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }

        default void onProgress(long positionMs) {
        }

        default void onDurationUpdate(long durationMs) {
        }

        default void onMediaEnded(MediaSource mediaSource) {
        }

        default void onTracksChanged(Track[] availableTracks, Track[] selectedTracks) {
        }

        default void onPlaybackSpeedChanged(float speed) {
        }

        default void onTimelineChanged(VideoSize videoSize, int reason) {
        }

        default void onMetadata(PlaybackData playbackData) {
        }
    }
}
