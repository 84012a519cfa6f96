/*
 * Builds the player's views in code and creates a PlayerDelegate over them once both a listener
 * and a view exist, whichever comes second: initialize stores the listener, and onViewCreated
 * picks it up if the view came later. The caption, annotation and size callbacks feed player
 * output into the views. onDestroyView releases the player and drops the container but keeps the
 * listener, so the next view gets a new player on its own.
 */
package com.ralronia.aegis.player;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.media3.exoplayer.text.TextOutput;
import androidx.media3.ui.SubtitleView;

import java.lang.ref.WeakReference;

import app.drm.PlaybackEngine;
import app.drm.PlaybackListener;
import app.drm.PlayerDelegate;
import app.drm.VideoContainer;

/**
 * A fragment that hosts a player: the video with its captions and annotations, and the
 * VdoPlayer that plays into it, handed to the caller of {@link #initialize}.
 */
public class VdoPlayerSupportFragment extends Fragment implements PlayerHost {
    /**
     * Set in onCreateView and cleared in onDestroyView; initialize treats a null container as
     * having no view yet.
     */
    private VideoContainer container;
    private SubtitleView subtitleView;
    private TextView annotationView;
    private PlayerDelegate player;
    private InitializationListener listener;

    // the views' listeners, held here because the player keeps them weakly
    private final TextOutput cueOutput = cueGroup -> subtitleView.setCues(cueGroup.cues);
    /**
     * Shows the first sample's text, and clears the label when no samples arrive.
     */
    private final PlaybackListener.TracksCallback annotationOutput =
            samples -> annotationView.setText(samples.length > 0 ? samples[0].text : "");
    /**
     * Only width and height are kept, e.g. 1920 and 1080 give the description "1920x1080"; the
     * pixel ratio is dropped.
     */
    private final PlaybackListener.ProgressCallback sizeOutput = (width, height, pixelRatio) -> {
        container.setContentDescription(width + "x" + height);
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, @Nullable Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(requireContext());
        container = new VideoContainer(requireContext());
        subtitleView = new SubtitleView(requireContext());
        annotationView = new TextView(requireContext());
        annotationView.setTextColor(Color.WHITE);
        // Added in this order so the subtitles draw over the video and the annotation label draws
        // over both.
        root.addView(container, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        root.addView(subtitleView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        root.addView(annotationView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Covers initialize being called before the view existed, and rebuilding after a view was
        // destroyed while the listener stayed.
        if (listener != null && player == null) createPlayer();
    }

    /** Builds the player, now or once the view exists, and hands it to the listener. */
    @Override
    public void initialize(InitializationListener listener) {
        this.listener = listener;
        if (container != null) {
            // An existing player is handed over again with playWhenReady false, unlike the true
            // given after a fresh creation.
            if (player == null) createPlayer();
            else listener.onInitializationSuccess(this, player, false);
        }
    }

    private void createPlayer() {
        player = new PlayerDelegate(requireContext(), PlaybackEngine.get(requireContext()).player, container,
                new WeakReference<>(cueOutput), new WeakReference<>(sizeOutput), new WeakReference<>(annotationOutput),
                playbackData -> { });
        player.initialize(String.valueOf(getId()), null);
        listener.onInitializationSuccess(this, player, true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onDeinitialized is sent only when a player was released, so a view destroyed before one
        // was built sends nothing.
        if (player != null) {
            player.release();
            player = null;
            if (listener != null) listener.onDeinitialized();
        }
        container = null;
    }
}
