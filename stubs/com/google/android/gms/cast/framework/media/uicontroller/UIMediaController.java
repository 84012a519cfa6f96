/*
 * Stand-in for Google Cast, which no registry here serves: binds views to the current cast
 * session's media, keeps them current from its status and progress, and sends the views' clicks
 * to the receiver. Images are not fetched: an image view shows its placeholder.
 */
package com.google.android.gms.cast.framework.media.uicontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.ImageHints;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UIMediaController extends RemoteMediaClient.Callback implements RemoteMediaClient.ProgressListener {
    private final Activity activity;
    private final List<Runnable> updaters = new ArrayList<>();
    private RemoteMediaClient client;

    public UIMediaController(Activity activity) {
        this.activity = activity;
        attach();
    }

    public RemoteMediaClient getRemoteMediaClient() {
        attach();
        return client;
    }

    private void attach() {
        CastSession session = CastContext.getSharedInstance(activity).getSessionManager().getCurrentCastSession();
        RemoteMediaClient current = session != null ? session.getRemoteMediaClient() : null;
        if (current == client) return;
        if (client != null) {
            client.unregisterCallback(this);
            client.removeProgressListener(this);
        }
        client = current;
        if (client != null) {
            client.registerCallback(this);
            client.addProgressListener(this, 1000);
        }
    }

    @Override
    public void onStatusUpdated() {
        attach();
        for (Runnable updater : updaters) updater.run();
    }

    @Override
    public void onProgressUpdated(long progressMs, long durationMs) {
        onStatusUpdated();
    }

    private void bind(Runnable updater) {
        updaters.add(updater);
        updater.run();
    }

    private MediaInfo mediaInfo() {
        return client != null ? client.getMediaInfo() : null;
    }

    public void bindTextViewToMetadataOfCurrentItem(TextView view, String key) {
        bind(() -> {
            MediaInfo info = mediaInfo();
            view.setText(info != null && info.getMetadata() != null && info.getMetadata().getString(key) != null
                    ? info.getMetadata().getString(key) : "");
        });
    }

    public void bindImageViewToImageOfCurrentItem(ImageView view, ImageHints hints, int placeholderResId) {
        view.setImageResource(placeholderResId);
    }

    /**
     * updateIntervalMs is ignored. The bar is refreshed on every status and progress call, about
     * once a second while playing.
     */
    public void bindSeekBar(SeekBar seekBar, long updateIntervalMs) {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && client != null) client.seek(new MediaSeekOptions.Builder().setPosition(progress).build());
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        bind(() -> {
            seekBar.setMax(client != null ? (int) client.getStreamDuration() : 0);
            seekBar.setProgress(client != null ? (int) client.getApproximateStreamPosition() : 0);
        });
    }

    /**
     * showHours is ignored. format always gives minutes and seconds, and minutes past 59 keep
     * counting: 3,725,000 ms is 3725 s, which shows as 62:05.
     */
    public void bindTextViewToStreamPosition(TextView view, boolean showHours) {
        bind(() -> view.setText(format(client != null ? client.getApproximateStreamPosition() : 0)));
    }

    public void bindTextViewToStreamDuration(TextView view) {
        bind(() -> view.setText(format(client != null ? client.getStreamDuration() : 0)));
    }

    /** Shows the play image while paused and the pause image while playing; a click toggles. */
    public void bindImageViewToPlayPauseToggle(ImageView view, Drawable playDrawable, Drawable pauseDrawable,
                                               Drawable stopDrawable, View loadingIndicator, boolean hideWhenNoMedia) {
        view.setOnClickListener(v -> {
            if (client == null) return;
            if (client.isPaused()) client.play();
            else client.pause();
        });
        // stopDrawable, loadingIndicator and hideWhenNoMedia are never used. While buffering, idle
        // or with no session, the play image shows.
        bind(() -> view.setImageDrawable(client != null && client.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING
                ? pauseDrawable : playDrawable));
    }

    /** A click lists the media's text tracks, and "Off"; the one picked becomes the active track. */
    public void bindViewToClosedCaption(View view) {
        view.setOnClickListener(v -> {
            MediaInfo info = mediaInfo();
            if (info == null) return;
            List<MediaTrack> tracks = new ArrayList<>();
            for (MediaTrack track : info.getMediaTracks()) if (track.getType() == MediaTrack.TYPE_TEXT) tracks.add(track);
            String[] names = new String[tracks.size() + 1];
            for (int i = 0; i < tracks.size(); i++) names[i] = tracks.get(i).getName();
            names[tracks.size()] = "Off";
            new AlertDialog.Builder(activity).setItems(names, (dialog, which) ->
                    client.setActiveMediaTracks(which < tracks.size() ? new long[] {tracks.get(which).getId()} : new long[0]))
                    .show();
        });
    }

    public void bindViewToForward(View view, long skipStepMs) {
        view.setOnClickListener(v -> skip(skipStepMs));
    }

    public void bindViewToRewind(View view, long skipStepMs) {
        view.setOnClickListener(v -> skip(-skipStepMs));
    }

    private void skip(long deltaMs) {
        if (client != null) {
            client.seek(new MediaSeekOptions.Builder().setPosition(client.getApproximateStreamPosition() + deltaMs).build());
        }
    }

    private static String format(long ms) {
        long seconds = ms / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
