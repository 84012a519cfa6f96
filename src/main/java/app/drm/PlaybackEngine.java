package app.drm;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.PlaybackStatsListener;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.session.MediaSession;

import offline.download.DownloadManagerHolder;
import offline.download2.VdoReporter;

/**
 * The one ExoPlayer that the app's players drive: built with the SDK's DRM session provider and
 * load-error policy, buffering as the playback settings say, its statistics session manager
 * listening, and a media session whose controllers get a Stop button.
 */
public final class PlaybackEngine {
    /**
     * There is one engine per application context, and it is replaced only through the
     * synchronized get.
     */
    private static PlaybackEngine instance;

    private final Context context;
    public final ExoPlayer player;
    public final VdoSessionManager sessionManager;
    public final MediaSession mediaSession;
    private final PlaybackStatsListener statsListener = new PlaybackStatsListener(true, null);

    private PlaybackEngine(Context context) {
        this.context = context;
        // Media is read through the download cache's data source factory, so downloaded segments
        // play from the cache.
        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(DownloadManagerHolder.getCacheDataSourceFactory(context))
                .setDrmSessionManagerProvider(new DrmSessionProvider(context))
                .setLoadErrorHandlingPolicy(new LoadErrorPolicy());
        player = new ExoPlayer.Builder(context)
                .setMediaSourceFactory(mediaSourceFactory)
                .setLoadControl(buildLoadControl(context))
                .build();
        // The session manager hears both player events and analytics events.
        sessionManager = new VdoSessionManager(context, player, VdoReporter.getInstance(context), statsListener);
        player.addListener(sessionManager);
        player.addAnalyticsListener(sessionManager);
        mediaSession = new MediaSession.Builder(context, player)
                .setId("vdo-" + System.identityHashCode(this))
                .setCallback(new SessionStopCallback(sessionManager))
                .build();
    }

    public static synchronized PlaybackEngine get(Context context) {
        // The check compares the application context by identity, not by equality.
        if (instance == null || instance.context != context.getApplicationContext()) {
            // a new application (as each test has) gets a new engine, and the old one is released
            if (instance != null) instance.release();
            instance = new PlaybackEngine(context.getApplicationContext());
        }
        return instance;
    }

    private void release() {
        // Listeners are removed before the player is released, so no callback reaches a
        // half-released engine.
        player.removeAnalyticsListener(statsListener);
        player.removeAnalyticsListener(sessionManager);
        player.removeListener(sessionManager);
        sessionManager.detach();
        mediaSession.release();
        player.release();
    }

    /** Buffers ahead as far as the saved playback settings allow. */
    private static DefaultLoadControl buildLoadControl(Context context) {
        SharedPreferences settings = context.getSharedPreferences("com_ralronia_aegis_setting", Context.MODE_PRIVATE);
        // DefaultLoadControl requires max ≥ min ≥ the after-rebuffer time, which is why the saved
        // goal is clamped. A saved goal of 1000 ms becomes 5000 for both min and max. A goal of
        // 20000 ms gives min 20000 and max 20000.
        int maxBufferMs = Math.max(settings.getInt("BUFFERING_GOAL_MS", DefaultLoadControl.DEFAULT_MAX_BUFFER_MS),
                DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS);
        return new DefaultLoadControl.Builder()
                .setBufferDurationsMs(Math.min(DefaultLoadControl.DEFAULT_MIN_BUFFER_MS, maxBufferMs), maxBufferMs,
                        DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS,
                        DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS)
                .build();
    }
}
