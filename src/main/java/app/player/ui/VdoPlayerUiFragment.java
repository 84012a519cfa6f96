/*
 * Wraps a player support fragment with a controls layer that handles fullscreen,
 * picture-in-picture, casting, audio focus, saving videos offline and menu picks. The player
 * fragment reports through initializationListener, which wires the new local player to the control
 * view and to the listeners defined here. initialize must run first so that those callbacks have a
 * playerUiListener to forward to. Playback is routed to either the local player or a cast player
 * by switchActivePlayer, which carries the resume position and play state across in initParams.
 * Fullscreen moves controlsHolder between its own parent and a black LinearLayout placed in the
 * activity's content view. The controlsEnabled flag, set from arguments or layout attributes,
 * decides whether this UI work happens here or is left to the embedding code.
 */
package app.player.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.A_2;
import androidx.fragment.app.n_2;
import androidx.lifecycle.j_2;

import app.vdo.session.DownloadOptions;
import app.vdo.session.VdoSessionFactory;

import com.google.android.gms.cast.framework.CastContext;
import com.ralronia.aegis.cast.internal.CastConnectView;
import com.ralronia.aegis.player.VdoPlayerSupportFragment;
import com.ralronia.aegis.ui.view.VdoPlayerControlView;

import app.media.AudioFocusHelper;
import app.media.ItemCallback;
import app.media.OfflineVideosSheet;
import app.media.OptionSelectorDialog;
import app.media.OptionsCallback;
import app.media.PlayerGestureListener;

import app.vdo.codec.InitParamsCodec;
import app.vdo.guard.ThreadGuard;
import app.vdo.media.MediaSource;
import app.vdo.media.VideoSize;
import app.vdo.playback.PlayerError;
import app.vdo.playback.PlaybackData;
import app.vdo.playback.SeekOption;
import app.vdo.playback.Track;
import app.vdo.util.PlayerUtils;
import app.vdo.util.ToolkitInfoObserver;

import app.offline.download.DownloadManager;
import app.offline.download.DownloadRequest;
import app.offline.download.DownloadSource;
import app.offline.download.DownloadStatus;
import app.offline.download.TrackSelection;

import callback.Consumer;

import cast.CastVdoPlayer;
import cast.Listener;

import device.DeviceUtil;

import navigation.OnBackPressedCallback;

import offline.download2.VdoReporter;

import res.DrawableRes;
import res.IdRes;
import res.LayoutRes;
import res.Styleable;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;

public class VdoPlayerUiFragment extends n_2 {
    private final String logTag = "VdoPlayerUIFragment";
    /**
     * Optional extra listener, registered on the local player when initialization succeeds and
     * removed again in s1 together with playbackEventListener.
     */
    com.ralronia.aegis.player.b_2.a_2 playerListener;
    /**
     * Set by initialize. The three initializationListener callbacks forward to it without a null
     * check, so initialize must run before the player fragment reports.
     */
    private com.ralronia.aegis.player.a_2.a_3 playerUiListener;

    /**
     * When false, t1 returns before wiring views, cast, audio focus and back handling, and the
     * public fullscreen methods only log, so layout is left to the embedding code.
     */
    private boolean controlsEnabled = true;
    private RelativeLayout overlayLayout;
    private TextView titleLabel, subtitleLabel;

    /**
     * controlsHolder is the view that moves into fullscreenLayout on entering fullscreen and back
     * into parentContainer on leaving it.
     */
    private RelativeLayout controlsHolder;
    private RelativeLayout parentContainer;
    private VdoPlayerControlView controlView;
    private CastConnectView castConnectView;
    private VdoPlayerSupportFragment playerFragment;
    /**
     * Built lazily by createFullscreenLayout the first time fullscreen or picture-in-picture needs
     * it, so it is null until then.
     */
    LinearLayout fullscreenLayout;
    private ThreadGuard screenLock;
    /**
     * Whichever of localPlayer or castPlayer is active. switchActivePlayer changes it, and the
     * cast handover in the playback listener's y callback sets it directly.
     */
    private com.ralronia.aegis.player.b_2 currentPlayer;
    private com.ralronia.aegis.player.b_2 localPlayer;
    private CastVdoPlayer castPlayer;
    /**
     * Holds the CastContext only when cast is available on the device. Every use checks both the
     * reference and its target for null.
     */
    private WeakReference castContextRef;
    private boolean fullscreen;
    /**
     * Layout params of the player fragment's view as first found in t1. They are used when the
     * orientation is neither portrait nor landscape.
     */
    private ViewGroup.LayoutParams defaultLayoutParams;
    private int orientation;
    /**
     * Last analytics event sent by setFullscreen. Starting empty lets the first enter or exit
     * through, and a repeated request for the same state returns early.
     */
    private String lastFullscreenEvent = "";
    /**
     * Set when the fragment starts in landscape, or when a configuration change arrives in
     * landscape with localPlayer.q().a() below 1. It selects the portrait layout branch in
     * onConfigurationChanged.
     */
    private boolean landscapeRequested;
    private AudioFocusHelper audioFocusHelper;
    private DownloadOptions analytics = null;
    private boolean playing;
    /**
     * Orientation request the activity had in t1, put back when fullscreen is left.
     */
    private int requestedOrientation;
    /**
     * Set when picture-in-picture moves the controls into the fullscreen container.
     * restoreFullscreenAfterPip clears it once the layout has been put back.
     */
    private boolean restoreFullscreenPending = false;

    /**
     * Credentials of the loaded media, filled in the y callback or restored from saved state. They
     * feed the save-offline dialog, the feedback dialog and media id lookups.
     */
    private volatile String otp;
    private volatile String playbackInfo;
    private volatile String customPlayerId;
    /**
     * Starts true, so u1 first shows the saved, inactive button and handleOptionsCheck ignores
     * queued results until a check has shown the active button.
     */
    private volatile boolean savedOffline = true;

    private FullscreenListener fullscreenListener;

    private MediaSource initParams = null;
    private boolean fullscreenBackEnabled = true;
    /**
     * True after a failed or broken initialization. Gesture, audio-focus and playback callbacks do
     * nothing while it is set.
     */
    private boolean initFailed;
    /**
     * System UI flags of the window captured in U0, restored when fullscreen is left.
     */
    private int systemUiVisibility;
    private boolean actionBarShowing;
    /**
     * Secure-info or feedback dialog opened from the settings menu, kept so dismissDialogs can
     * close it.
     */
    private Dialog dialog = null;
    private Listener castCallback = new Listener() {
        @Override
        public void start() {
            // With controls disabled only the analytics event is sent, and swapping the views is
            // left to the embedding code.
            if (controlsEnabled) {
                if (null == castPlayer) {
                    return;
                }
                // switchActivePlayer first saves the local position and play state into
                // initParams, then hands them to the cast session.
                switchActivePlayer(castPlayer, false);

                if (null != localPlayer) {
                    castPlayer.m(localPlayer.o());
                }
                castConnectView.setVisibility(View.VISIBLE);
                castConnectView.e(true, playbackInfo, castPlayer.getPlaybackInfo());
                controlView.setVisibility(View.GONE);
            }
            sendAnalyticsEvent("chromecastStarted");
        }

        @Override
        public void stop() {
            if (controlsEnabled) {
                // switch back to local
                switchActivePlayer(localPlayer, false);
                castConnectView.e(false, playbackInfo, null);
                castConnectView.setVisibility(View.GONE);
                controlView.setVisibility(View.VISIBLE);
            }
            sendAnalyticsEvent("chromecastEnded");
        }
    };
    /* default constructor */
    public VdoPlayerUiFragment() {
        actionBarShowing = false;
    }

    /**
     * Moves controlsHolder out of parentContainer into fullscreenLayout, which is placed on top of
     * the activity's content view. detachFullscreenContainer reverses this.
     */
    private void attachFullscreenContainer() {

        final ViewGroup containerView = j().findViewById(android.R.id.content);
        // A view can have only one parent, and addView throws for a child that already has one, so
        // any earlier parent is removed first.
        if (fullscreenLayout.getParent() != null)
            ((ViewGroup) fullscreenLayout
                    .getParent())
                    .removeView(fullscreenLayout);
        containerView.addView(fullscreenLayout);

        // Clears whatever a previous attach left behind, so controlsHolder ends up as the only
        // child.
        fullscreenLayout.removeAllViews();

        parentContainer.removeView(controlsHolder);
        fullscreenLayout.addView(controlsHolder);

        fullscreenLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Finds each sheet by the tag it was shown with, which is its class name in
     * showSaveOfflineDialog and menuListener. Those tags must stay in step with the lookups here.
     */
    private void dismissDialogs() {
        n_2 optionDialog = W().k0(com.ralronia.aegis.ui.view.internal.a_2.class.getName());
        if (optionDialog != null)
            ((com.ralronia.aegis.ui.view.internal.a_2) optionDialog).o2();
        n_2 offlineDialog = W().k0(OfflineVideosSheet.class.getName());
        if (offlineDialog != null)
            ((OfflineVideosSheet) offlineDialog).o2();
        n_2 saveOfflineDialog = W().k0(OptionSelectorDialog.class.getName());
        if (saveOfflineDialog != null)
            ((OptionSelectorDialog) saveOfflineDialog).o2();

        if (controlView != null)
            controlView.d1();

        // Clearing the field keeps a later call from dismissing the same dialog again.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Shows the controls when the fullscreen flag is cleared, as happens when the system bars come
     * back. Hiding the bars does not hide the controls here.
     */
    private void onSystemUiVisibility(int visibility) {
        Log.v(logTag, "onSystemUiVisibilityChange");
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            Log.v(logTag, "system ui visible, making controls visible");
            // system bar is now visible
            boolean showControls = true;
            setControlsVisible(showControls);
        }
    }

    /**
     * Applies the fullscreen field to the window. Fullscreen sets immersive flags and hides the
     * action bar. Otherwise the flags captured in U0 are restored, and the action bar is shown
     * only if it was showing then. Returns early while j() is null.
     */
    private void applyFullscreenState() {
        if (j() == null)
            return;
        if (fullscreen) {
            U1().getWindow().getDecorView().setSystemUiVisibility(
                    // lay the content out under the system bars
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            // hide navigation and status bars
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            // immersive mode
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

            if (U1() instanceof androidx.appcompat.app.c_2 && ((androidx.appcompat.app.c_2) U1()).Q0() != null) {
                androidx.appcompat.app.a_2 actionBar = ((androidx.appcompat.app.c_2) U1()).Q0();
                Objects.requireNonNull(actionBar).k();
            }
        } else {
            U1().getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
            if (U1() instanceof androidx.appcompat.app.c_2 && ((androidx.appcompat.app.c_2) U1()).Q0() != null && actionBarShowing) {
                androidx.appcompat.app.a_2 actionBar = ((androidx.appcompat.app.c_2) U1()).Q0();
                Objects.requireNonNull(actionBar).z();
            }
        }

        // The control view is updated last so its fullscreen button matches the window state.
        if (controlView != null)
            controlView.setFullscreenState(fullscreen);
    }

    private void onSaveOfflineClick(View v) {
        showSaveOfflineDialog(otp, playbackInfo, customPlayerId);
    }

    /**
     * Posts the restore 200 ms later on a Handler bound to the calling thread's looper.
     */
    private void restoreLayoutDelayed() {
        new Handler().postDelayed(this::restoreFullscreenAfterPip, 200);
    }

    /**
     * Driven by lifecycleObserver. pip.a() decides whether the controls are shown, then the
     * control view's m1 runs in either case and a delayed layout restore is scheduled.
     */
    private void onPictureInPictureChanged(A_2 pip) {
        setControlsVisible(pip.a());
        controlView.setPictureInPictureMode(pip.a());
        // also collapse control overlays if any
        controlView.m1();
        restoreLayoutDelayed();

        // on pip, dismiss all child dialogs
        if (pip.a()) {
            // Sheets and dialogs are closed whenever pip.a() is true.
            dismissDialogs();
        }
    }

    /**
     * Starts the chosen player from initParams. When playWhenReady is true and the player is
     * local, nothing happens here, because initializationListener has already passed initParams to
     * player.v before calling switchActivePlayer.
     */
    private void switchPlayer(com.ralronia.aegis.player.b_2 player, boolean playWhenReady) {
        // an active cast player only resumes its session with the current video
        if (castPlayer != null && castPlayer.isActive()) {
            if (initParams != null)
                castPlayer.tryResumeSession(initParams);
            return;
        }
        // Without a player or loaded media there is nothing to resume.
        if (null == player || initParams == null) {
            return;
        }

        if (player == castPlayer && castPlayer != null) {
            // When resuming the session fails, initParams are handed to castPlayer.v instead.
            if (!castPlayer.tryResumeSession(initParams)) {
                castPlayer.v(initParams);
            }
        } else if (!playWhenReady) {
            // For the local player, the resumePosition and autoPlay values saved by
            // switchActivePlayer are passed to m and i.
            player.m(initParams.resumePosition);
            player.i(initParams.autoPlay);
        }
    }

    private void updateCastVisibility(Boolean isVisible) {
        controlView.setCastVisibility(isVisible);
    }

    /**
     * Events are dropped until the y callback has created the analytics session, so a fullscreen
     * change made before loading is not reported.
     */
    private void sendAnalyticsEvent(String key) {
        if (analytics != null)
            analytics.sendEvent(key, "");
    }

    /**
     * The user's choice comes back through optionsListener, which enqueues the download.
     */
    private void showSaveOfflineDialog(String otp, String playbackInfo, String customPlayerId) {
        OptionSelectorDialog selectorDialog =
                new OptionSelectorDialog(otp, playbackInfo, customPlayerId, optionsListener, null, null);
        selectorDialog.C2(W(), OptionSelectorDialog.class.getName());
    }

    /**
     * Builds a request from the chosen source and the array of selected indices. startNow picks
     * between enqueueAndStart and enqueue. A rejected request is logged and shown as a short toast
     * rather than thrown.
     */
    private void enqueueDownload(DownloadSource source, int[] selectedIaSelectedFor, boolean startNow) {

        TrackSelection selection = new TrackSelection(source, selectedIaSelectedFor);
        DownloadRequest request = new DownloadRequest.Builder(selection).build();

        DownloadManager manager = DownloadManager.getInstance(W1());
        try {
            if (startNow) {
                manager.enqueueAndStart(request);
            } else {
                manager.enqueue(request);
            }
        } catch (IllegalArgumentException | IllegalStateException e) {
            String msg = "enqueue failed: " + e.getMessage();
            Log.e(logTag, msg);
            Toast.makeText(W1(), msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Resolves the media id and runs two asynchronous queries, one for downloads and one for
     * queued downloads, whose callbacks update the save-offline button. The id decoded from
     * playbackInfo wins over initParams.mediaId. A decoding error leaves the id null and skips
     * both queries.
     */
    private void checkOfflineStatus(MediaSource initParams) {
        if (getContext() == null)
            return; // not attached

        DownloadManager manager = DownloadManager.getInstance(W1());

        String mediaId;
        try {
            mediaId = playbackInfo != null ? InitParamsCodec.getMediaId(playbackInfo) : initParams.mediaId;
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            InitParamsCodec.logError(logTag, Log.getStackTraceString(e));
            mediaId = null;
        } catch (JSONException e) {
            InitParamsCodec.logError(logTag, Log.getStackTraceString(e));
            mediaId = null;
        }
        if (mediaId != null) {
            DownloadManager.Target target = new DownloadManager.Target();
            // An id that the target rejects is logged and ends the check.
            try {
                target.setMediaId(mediaId);
            } catch (Exception e) {
                InitParamsCodec.logError(logTag, e.getMessage());
                return;
            }
            manager.getDownloads(target, statuses -> handleDownloadCheck(initParams, statuses));
            manager.getQueuedDownloads(target, snapshots ->
                    handleOptionsCheck(initParams, snapshots));
        }
    }

    /**
     * Any existing download marks the video as saved. Without playbackInfo or otp, the button is
     * also shown in its saved, inactive form. Only otherwise does the active save button appear.
     */
    private void handleDownloadCheck(MediaSource initParams, List statuses) {
        if (!statuses.isEmpty()) {
            showSavedOfflineState();
        } else if (initParams.playbackInfo == null || initParams.otp == null) {
            showSavedOfflineState();
        } else {
            showSaveOfflineButton();
        }
    }

    /**
     * Returns true after calling setFullscreen, reporting the request as handled.
     */
    private boolean onFullscreenRequested(boolean enter) {
        setFullscreen(enter);
        return true;
    }

    /**
     * Makes newActivePlayer the current player. Before switching, it stores the outgoing player's
     * f() value in playing and its o() value as the resume position in initParams. It then quiets
     * whichever player loses control. Does nothing when the player is unchanged or no media is
     * loaded.
     */
    private void switchActivePlayer(com.ralronia.aegis.player.b_2 newActivePlayer, boolean playWhenReady) {
        if (currentPlayer == newActivePlayer) {
            return;
        }
        if (initParams == null) {
            return;
        }

        if (currentPlayer != null) {
            playing = currentPlayer.f();
            final long playbackPosition = currentPlayer.o();
            // without a position from the player, fall back to the stored one
            long playbackTime = 0;
            // A zero from o() falls back to the first element of the reporter's stored playback
            // record for this media id, parsed as an integer. For example, a stored "42" gives a
            // resume position of 42. Any failure, such as a missing record, leaves 0.
            if (playbackPosition == 0) {
                try {
                    playbackTime = Integer.parseInt((String) VdoReporter.get(getContext()).getPlaybackRecord(initParams.mediaId).first);
                } catch (Exception ignored) {
                }
            } else {
                playbackTime = playbackPosition;
            }
            // The position is narrowed to int for the builder, and autoPlay takes the f() value
            // read above.
            initParams = initParams.buildUpon()
                    .setResumePosition((int) playbackTime)
                    .setAutoPlay(playing)
                    .build();
        }

        // A null target stops the outgoing player. Switching to cast calls i(false) on the local
        // player, and switching to local stops any cast player.
        if (newActivePlayer == null) {
            if (currentPlayer != null) {
                currentPlayer.stop();
            }
        } else {
            if (newActivePlayer == castPlayer) {
                if (null != localPlayer) {
                    localPlayer.i(false);
                }
            } else if (castPlayer != null) {
                castPlayer.stop();
            }
        }

        currentPlayer = newActivePlayer;
        switchPlayer(newActivePlayer, playWhenReady);
    }

    private void onOptionsSelected(DownloadSource downloadSource, int[] selectedIaSelectedFor, boolean startNow) {
        Log.i(logTag, selectedIaSelectedFor.length + " options selected: " + Arrays.toString(selectedIaSelectedFor));
        enqueueDownload(downloadSource, selectedIaSelectedFor, startNow);
    }

    /**
     * Skips while savedOffline is true, which is also its starting value, so queued downloads only
     * change the button after it has been set to the active state. The checks then mirror
     * handleDownloadCheck.
     */
    private void handleOptionsCheck(MediaSource initParams, List snapshots) {
        if (savedOffline)
            return;

        if (!snapshots.isEmpty()) {
            showSavedOfflineState();
        } else if (initParams.playbackInfo == null || initParams.otp == null) {
            showSavedOfflineState();
        } else {
            showSaveOfflineButton();
        }
    }

    /**
     * Reached from U0 arguments and from g1 layout attributes, so the guard is created here if
     * needed, whichever of those runs first.
     */
    private void setShowControls(boolean showControls) {
        if (null == screenLock) {
            screenLock = ThreadGuard.get(W1());
        }
        screenLock.check();
        this.controlsEnabled = showControls;
    }

    /**
     * Shows the saved icon, removes the click handler so the button starts no further download,
     * and hides the cast button.
     */
    private void showSavedOfflineState() {
        savedOffline = true;
        ImageButton fullscreenButton = controlView.findViewById(IdRes.saveOffline);
        fullscreenButton.setImageResource(DrawableRes.savedOffline);
        fullscreenButton.setOnClickListener(null);
        controlView.setSavedOffline(true);
        controlView.setCastVisibility(false);
    }

    private void setControlsVisible(boolean visible) {
        Log.v(logTag, (visible ? "show" : "hide") + " controls");
        if (visible) {
            controlView.J1();
        } else {
            controlView.m1();
        }
    }

    /**
     * Reverses showSavedOfflineState: restores the save icon and click handler and shows the cast
     * button again.
     */
    private void showSaveOfflineButton() {
        savedOffline = false;
        ImageButton fullscreenButton = controlView.findViewById(IdRes.saveOffline);
        fullscreenButton.setImageResource(DrawableRes.saveOffline);
        fullscreenButton.setOnClickListener(fullscreenClickListener);
        controlView.setSavedOffline(false);
        controlView.setCastVisibility(true);
    }

    private void setFullscreen(boolean enter) {
        Log.v(logTag, (enter ? "enter" : "exit") + " fullscreen");
        String fullScreenEvent = enter ? "fullScreenEnter" : "fullScreenExit";
        if (fullScreenEvent.equals(lastFullscreenEvent)) {
            return;
        }
        sendAnalyticsEvent(fullScreenEvent);
        lastFullscreenEvent = fullScreenEvent;

        if (null == fullscreenLayout) {
            createFullscreenLayout();
        }

        if (enter) {
            // No orientation is requested when isCalledFrom reports a configuration change in the
            // call stack. Otherwise, localPlayer.q().a() below 1 but not 0 picks sensor portrait,
            // and anything else, including 0 or no local player, picks sensor landscape. For
            // example, 0.5625 gives portrait and 1.78 gives landscape.
            if (!PlayerUtils.instance.isCalledFrom("onConfigurationChanged")) {
                if (localPlayer != null && localPlayer.q().a() < 1 && localPlayer.q().a() != 0) {
                    U1().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else {
                    U1().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            }
            // The player view fills the fullscreen container.
            playerFragment.X1().setLayoutParams(new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            fullscreen = true;
            attachFullscreenContainer();
        } else {
            // exit fullscreen
            U1().setRequestedOrientation(requestedOrientation);

            // On leaving fullscreen, player height follows the current orientation: full height in
            // landscape, wrap content in portrait, and the original params otherwise.
            if (q0().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                playerFragment.X1().setLayoutParams((new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)));
            } else if (q0().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // in portrait, update layout params for port dimensions
                playerFragment.X1().setLayoutParams((new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)));
            } else {
                playerFragment.X1().setLayoutParams(defaultLayoutParams);
            }

            fullscreen = false;
            detachFullscreenContainer();
        }

        // Both views stop applying system window insets, so the player is laid out under the bars.
        if (null != controlView) {
            controlView.setFitsSystemWindows(false);
            playerFragment.z0().setFitsSystemWindows(false);
        }

        applyFullscreenState();

        // The listener hears the final fullscreen value after the window flags are applied.
        if (fullscreenListener != null) {
            fullscreenListener.onFullscreenChanged(fullscreen);
        }
    }

    /**
     * Does nothing unless controlsHolder is currently inside fullscreenLayout, so calling it
     * outside fullscreen changes nothing.
     */
    private void detachFullscreenContainer() {
        if (fullscreenLayout.findViewById(IdRes.controlsHolder) != null) {
            // fullscreenContainer is present. Remove it
            controlsHolder = fullscreenLayout.findViewById(IdRes.controlsHolder);
            fullscreenLayout.removeView(controlsHolder);
            parentContainer.addView(controlsHolder);
            fullscreenLayout.setVisibility(View.GONE);

            final ViewGroup containerView = U1().findViewById(android.R.id.content);
            containerView.removeView(fullscreenLayout);
        }
    }

    /**
     * Passes initializationListener to playerFragment.B2. Z0 passes the same listener to C2.
     */
    private void attachPlayerUiListener() {
        playerFragment.B2(initializationListener);
    }

    /**
     * Compares the UI mode type with the television type. The result decides how back and
     * exit-fullscreen requests behave.
     */
    private boolean isTelevision() {
        UiModeManager uiModeManager = (UiModeManager) W1().getSystemService(Context.UI_MODE_SERVICE);
        int modeType = uiModeManager.getCurrentModeType();
        return modeType == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Runs 200 ms after a picture-in-picture change. In landscape only the control view's
     * fullscreen state is set. Otherwise, if l1 attached the container for picture-in-picture, the
     * layout is put back to match the fullscreen field and the pending flag is cleared.
     */
    private void restoreFullscreenAfterPip() {
        if (j() == null)
            return;
        if (q0().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            controlView.setFullscreenState(true);
        } else if (restoreFullscreenPending) {
            restoreFullscreenPending = false;
            if (fullscreen) {
                controlView.setFullscreenState(true);
                attachFullscreenContainer();
            } else {
                controlView.setFullscreenState(false);
                detachFullscreenContainer();
            }
        }
    }

    private final View.OnClickListener fullscreenClickListener = this::onSaveOfflineClick;

    private final OptionSelectorDialog.SelectionListener optionsListener = this::onOptionsSelected;

    /**
     * Receives the player fragment's initialization result: e on success, f on failure, and h for
     * the third case. On success it wires the new local player to the control view and listeners
     * and starts loading initParams when playWhenReady is set. It then forwards to
     * playerUiListener and makes the player current unless a cast session holds it.
     */
    com.ralronia.aegis.player.a_2.a_3 initializationListener = new com.ralronia.aegis.player.a_2.a_3() {
        @Override
        public void e(com.ralronia.aegis.player.a_2 initializer, com.ralronia.aegis.player.b_2 player, boolean playWhenReady) {
            Log.i(logTag, "onInitializationSuccess");
            // Cleared here and set again by f and h. The gesture callbacks below check it before
            // acting.
            initFailed = false;
            localPlayer = player;
            if (null != playerListener) {
                player.u(playerListener);
            }

            if (null != controlView) {
                Log.i(logTag, "onInitializationSuccess addPlaybackEventListener");

                player.u(playbackEventListener);
                controlView.setPlayer(localPlayer);
                controlView.setPipRequestListener(pipRequestListener);
                controlView.setFullscreenActionListener(fullscreenActionListener);
                controlView.setControllerVisibilityListener(controllerVisibilityListener);
                controlView.setMenuListener(menuListener);
                // Touches on the control view go through PlayerGestureListener, which drives the
                // overlay views found in t1. Each callback returns at once while initFailed is
                // set.
                PlayerGestureListener playerGestureListener =
                        new PlayerGestureListener(U1(), controlView,
                                overlayLayout, titleLabel, subtitleLabel, new PlayerGestureListener.GestureCallback() {
                                    @Override
                                    public void onSeekBy(int seconds) {
                                        if (initFailed) {
                                            return;
                                        }
                                        seekBy(seconds);
                                    }

                                    @Override
                                    public void onShowPanel() {
                                        if (initFailed) {
                                            return;
                                        }
                                        playerFragment.F2(View.VISIBLE);
                                    }

                                    @Override
                                    public void onHidePanel() {
                                        if (initFailed) {
                                            return;
                                        }
                                        if (playerFragment != null) {
                                            playerFragment.F2(View.INVISIBLE);
                                        }
                                    }

                                    @Override
                                    public void onSeekFinished() {
                                        if (initFailed) {
                                            return;
                                        }
                                        controlView.u1(false);
                                    }
                                });
                controlView.setOnTouchListener(playerGestureListener);
            }

            // initParams come from saved state or an earlier load. Passing them to player.v here
            // is why switchPlayer leaves a local player alone when playWhenReady is true.
            if (playWhenReady && (null != initParams)) {
                player.v(initParams);
            }

            // passing up the hierarchy
            playerUiListener.e(initializer, player, playWhenReady);

            // With a cast session already running, the cast player stays current.
            if (castPlayer == null || !castPlayer.hasSession()) {
                switchActivePlayer(player, playWhenReady);
            }
        }

        // Registers initializationListener with the player fragment again. It is handed to
        // controlView.K1 when initialization breaks.
        private void attachPlayerUi() {
            attachPlayerUiListener();
        }

        @Override
        public void f(com.ralronia.aegis.player.a_2 initializer, PlayerError e) {
            initFailed = true;
            Log.e(logTag, "onInitializationFailure: errorCode = " + e.errorCode + ": " + e.errorMsg);
            playerUiListener.f(initializer, e);
        }

        // Marks initialization as failed, gives the control view the re-attach action, and
        // releases audio focus before notifying playerUiListener.
        @Override
        public void h() {
            initFailed = true;
            if (null != controlView) {
                controlView.K1(this::attachPlayerUi);
            }
            if (audioFocusHelper != null) {
                audioFocusHelper.abandonFocus();
            }
            playerUiListener.h();
        }
    };

    public void setPlaybackSpeed(float playbackSpeed) {
        screenLock.check();
        if (playerFragment != null) {
            playerFragment.E2(playbackSpeed);
        }
    }

    /**
     * delta is in seconds and positions in milliseconds. With o() at 30000 and delta 10, the seek
     * bar is set to 40000 and m receives 40000. Nothing happens before a local player exists.
     */
    void seekBy(int delta) {
        screenLock.check();
        if (null != localPlayer) {
            controlView.u1(true);
            controlView.setSeekbarProgress((int) (localPlayer.o() + delta * 1000));
            localPlayer.m(localPlayer.o() + (delta * 1000L));
        }
    }

    /**
     * Follows the back handler's rules without passing the press on. On a television with e1()
     * true it calls m1. Elsewhere it leaves fullscreen only while the container is visible or was
     * never created.
     */
    public void exitFullscreenIfNeeded() {
        if (isTelevision() && controlView.e1()) {
            controlView.m1();
        } else if (!isTelevision() && fullscreen) {
            if (fullscreenLayout == null || fullscreenLayout.getVisibility() == View.VISIBLE) {
                setFullscreen(false);
                controlView.setFullscreenState(false);
            }
        }
    }

    public void setFullscreenListener(FullscreenListener fullscreenListener) {
        this.fullscreenListener = fullscreenListener;
    }

    public void setPlayerPanelVisibility(int visibility) {
        screenLock.check();
        if (playerFragment != null) {
            playerFragment.F2(visibility);
        }
    }

    /**
     * Captures the window's system UI flags and whether the action bar is showing, so
     * applyFullscreenState can restore both later. It also applies a showControls argument if one
     * was passed.
     */
    @Override
    public void U0(Bundle savedInstanceState) {
        super.U0(savedInstanceState);

        if (null == screenLock) {
            screenLock = ThreadGuard.get(W1());
        }

        Bundle args = U();
        if (args != null && args.containsKey("showControls"))
            setShowControls(args.getBoolean("showControls", true));

        Activity activity = U1();

        systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();

        androidx.appcompat.app.a_2 actionBar = null;
        if (activity instanceof androidx.appcompat.app.c_2) {
            actionBar = ((androidx.appcompat.app.c_2) U1()).Q0();
        }
        if (actionBar != null) {
            actionBarShowing = actionBar.m();
        }
    }

    /**
     * Builds the black, centered, full-size container. It stays hidden and unattached until
     * attachFullscreenContainer adds and shows it.
     */
    void createFullscreenLayout() {
        fullscreenLayout = new LinearLayout(j());
        fullscreenLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        fullscreenLayout.setGravity(Gravity.CENTER);
        fullscreenLayout.setBackgroundColor(Color.BLACK);
        fullscreenLayout.setOrientation(LinearLayout.VERTICAL);

        fullscreenLayout.setVisibility(View.GONE);
    }

    /**
     * With controls enabled, a ToolkitInfoObserver tied to A0() turns the cast button on or off as
     * availability changes.
     */
    @Override
    public View Y0(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (controlsEnabled) {
            ToolkitInfoObserver toolkitInfoObserver = new ToolkitInfoObserver(new WeakReference<>(W1().getApplicationContext()));
            toolkitInfoObserver.observe(A0(), isAvailable -> VdoPlayerUiFragment.this.updateCastVisibility((Boolean) isAvailable));
        }
        return inflater.inflate(LayoutRes.playerUiFragment, container, false);
    }

    /**
     * Passes initializationListener to playerFragment.C2, then nulls controlView and castCallback.
     * Later code that touches these fields meets null.
     */
    @Override
    public void Z0() {
        super.Z0();
        playerFragment.C2(initializationListener);
        controlView = null;
        castCallback = null;
    }

    /**
     * Removes the back callback and the system UI visibility listener that t1 registered.
     */
    @Override
    public void b1() {
        super.b1();
        if (backCallback != null) {
            backCallback.remove();
        }
        U1().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
    }

    /**
     * Reads layout attributes. fullscreenBack defaults to true, and showControls is applied only
     * when the attribute is present. The TypedArray is recycled afterwards, as the framework
     * requires.
     */
    @Override
    public void g1(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.g1(context, attrs, savedInstanceState);
        TypedArray a = U1().obtainStyledAttributes(attrs, Styleable.playerUiFragment);
        fullscreenBackEnabled = a.getBoolean(Styleable.playerUiFragment_fullscreenBack, true);
        if (a.hasValue(Styleable.playerUiFragment_showControls)) {
            setShowControls(a.getBoolean(Styleable.playerUiFragment_showControls, true));
        }
        a.recycle();
    }

    /**
     * On SDK 23 and below, cast teardown happens here. s1 does the same above 23, so on any device
     * it runs in exactly one of the two places.
     */
    @Override
    public void k1() {
        super.k1();

        if (controlsEnabled && DeviceUtil.SDK_INT <= 23) {
            controlView.H1();
            if (castPlayer != null) {
                castPlayer.setCastListener(null);
                castPlayer.release();
            }
            castPlayer = null;
            if (null != castContextRef && null != castContextRef.get()) {
                ((CastContext) castContextRef.get()).h(castListener);
            }
        }
    }

    /**
     * Handles picture-in-picture changes. Entering moves the controls into the fullscreen
     * container, unless it is already visible in landscape, and sets restoreFullscreenPending.
     * Leaving schedules restoreFullscreenAfterPip.
     */
    @Override
    public void l1(boolean isInPictureInPictureMode) {
        super.l1(isInPictureInPictureMode);
        sendAnalyticsEvent(isInPictureInPictureMode ? "pipEnter" : "pipExit");

        if (!controlsEnabled) {
            // let user handle the mode change
            return;
        }

        if (null == fullscreenLayout) {
            // no one requested fs container so far
            createFullscreenLayout();
        }

        if (isInPictureInPictureMode) {
            // Already fullscreen in landscape, so nothing needs to move.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE && fullscreenLayout.getVisibility() == View.VISIBLE) {
                return;
            }
            attachFullscreenContainer();
            restoreFullscreenPending = true;
        } else {
            restoreLayoutDelayed();
        }

        if (a().b() == j_2.b_2.CREATED) {
            // finish now
            j().finish();
        }
    }

    /**
     * Public entry point for the host. With controls disabled it only logs, because the host then
     * manages fullscreen itself.
     */
    public void enterFullscreen() {
        if (!controlsEnabled) {
            Log.e(VdoPlayerUiFragment.class.getName(), "Please manage fullscreen mode within your custom implementation.");
            return;
        }

        setFullscreen(true);
    }

    public void exitFullscreen() {
        if (!controlsEnabled) {
            Log.e(VdoPlayerUiFragment.class.getName(), "Please manage exit fullscreen mode within your custom implementation.");
            return;
        }

        setFullscreen(false);
    }

    /**
     * This function gets triggered when device orientation changes
     * It updates the player layout accordingly.
     *
     * @param newConfig : contains the current configuration of the
     *                  screen
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        screenLock.check();
        // The orientation is first read from q0()'s configuration. landscapeRequested is set if
        // that is landscape while localPlayer.q().a() is below 1, and newConfig's value then
        // replaces it.
        orientation = q0().getConfiguration().orientation;
        String logMsg;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && localPlayer != null && localPlayer.q() != null && localPlayer.q().a() < 1) {
            landscapeRequested = true;
        }
        orientation = newConfig.orientation;
        if (controlsEnabled) {
            logMsg = "new orientation ";
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                logMsg += "PORTRAIT";
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                logMsg += "LANDSCAPE";
            } else {
                logMsg += "UNKNOWN";
            }
            Log.i(logTag, logMsg);
            super.onConfigurationChanged(newConfig);
        } else {
            // With controls disabled, only the player view's height is adjusted before returning.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                playerFragment.X1().setLayoutParams((new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)));
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                playerFragment.X1().setLayoutParams(new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            super.onConfigurationChanged(newConfig);
            return;
        }

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Player will fill the whole screen in landscape mode

            playerFragment.X1().setLayoutParams((new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)));

            controlView.setFitsSystemWindows(false);
        } else {
            // portrait layout handled separately from fullscreen
            if (landscapeRequested && !fullscreen) {
                // After a landscape request outside fullscreen, portrait uses wrap-content height
                // and any other reading restores defaultLayoutParams. Otherwise the height is full
                // in fullscreen and wrap content outside it.
                if (q0().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    playerFragment.X1().setLayoutParams(new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                } else {
                    playerFragment.X1().setLayoutParams(defaultLayoutParams);
                }
            } else {
                playerFragment.X1().setLayoutParams(new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        fullscreen ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            controlView.setFitsSystemWindows(false);
            controlView.setPadding(0, 0, 0, 0);
        }

        // Window flags are applied again so the window matches the fullscreen field after the
        // change.
        applyFullscreenState();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Calls playerFragment.p1. When cast is available, it builds a new CastVdoPlayer, chooses cast
     * or local depending on whether a session exists, and registers castListener. The teardown in
     * k1 or s1 releases all of this.
     */
    @Override
    public void p1() {
        super.p1();
        playerFragment.p1();
        if (!controlsEnabled || !PlayerUtils.instance.isCastAvailable(W1()))
            return;

        if (null != castContextRef && null != castContextRef.get()) {
            CastContext castContext = (CastContext) castContextRef.get();
            castPlayer = new CastVdoPlayer(castContext);
            castPlayer.setCastListener(castCallback);
            // A non-null castContext.d().c() picks between the players. Otherwise a resume is
            // attempted directly on the cast player when media is loaded.
            if (castContext.d().c() != null) {
                com.ralronia.aegis.player.b_2 player = this.castPlayer.hasSession() ? castPlayer : localPlayer;
                switchActivePlayer(player, false);
            } else if (initParams != null) {
                this.castPlayer.tryResumeSession(initParams);
            }
            castContext.a(castListener);
        }
    }

    /**
     * Saves the loaded media under the same keys that t1 reads back. Nothing is saved with
     * controls disabled or before otp and playbackInfo are known.
     */
    @Override
    public void q1(Bundle outState) {
        Log.v(logTag, "onSaveInstanceState called");
        super.q1(outState);
        if (controlsEnabled && otp != null && playbackInfo != null) {
            outState.putString("otp", otp);
            outState.putString("playbackInfo", playbackInfo);
            outState.putString("customPlayerId", customPlayerId);
            outState.putParcelable("vdoInitParams", initParams);
        }
    }

    /**
     * Registers the download listener and lifecycleObserver. s1 removes both, so the two methods
     * must stay paired.
     */
    @Override
    public void r1() {
        screenLock.check();
        Log.d(logTag, "onStart called");
        super.r1();

        if (!controlsEnabled)
            return;

        DownloadManager.getInstance(W1()).addListener(downloadEventListener);

        if (j() != null) {
            j().G(lifecycleObserver);
        }
    }

    /**
     * Undoes r1 and, above SDK 23, tears down cast. It also removes both playback listeners from
     * the local player and releases audio focus, and the parent's s1 runs last.
     */
    @Override
    public void s1() {
        screenLock.check();
        Log.d(logTag, "onStop called");
        if (controlsEnabled) {
            DownloadManager.getInstance(W1()).removeListener(downloadEventListener);

            if (DeviceUtil.SDK_INT > 23) {
                controlView.H1();
                if (castPlayer != null) {
                    castPlayer.setCastListener(null);
                    castPlayer.release();
                }
                castPlayer = null;
                if (null != castContextRef && null != castContextRef.get()) {
                    ((CastContext) castContextRef.get()).h(castListener);
                }
            }

            if (j() != null) {
                j().L(lifecycleObserver);
            }

            if (localPlayer != null) {
                if (playbackEventListener != null) {
                    localPlayer.E(playbackEventListener);
                }
                if (playerListener != null) {
                    localPlayer.E(playerListener);
                }
            }

            if (audioFocusHelper != null) {
                audioFocusHelper.abandonFocus();
            }
        }
        super.s1();
    }

    /**
     * Finds the player fragment and containers. Only with controls enabled does it go on to
     * restore saved media and set up cast, back handling, keep-screen-on, the system UI listener,
     * audio focus and the overlay views. With controls disabled, the fields it would set after
     * parentContainer stay null.
     */
    @Override
    public void t1(View view, Bundle savedInstanceState) {
        super.t1(view, savedInstanceState);
        Log.v(logTag, "onCreate called");

        requestedOrientation = U1().getRequestedOrientation();

        playerFragment =
                (VdoPlayerSupportFragment) W().j0(IdRes.playerFragment);
        // Captured before any fullscreen change, so that leaving fullscreen in an unusual
        // orientation can restore it.
        if (playerFragment != null)
            defaultLayoutParams = playerFragment.z0().getLayoutParams();
        controlsHolder =
                view.findViewById(IdRes.controlsHolder);
        parentContainer =
                view.findViewById(IdRes.parentContainer);
        if (!controlsEnabled) {
            return;
        }

        // These keys match the ones written in q1.
        if (savedInstanceState != null) {
            // restore
            otp = savedInstanceState.getString("otp");
            playbackInfo = savedInstanceState.getString("playbackInfo");
            customPlayerId = savedInstanceState.getString("customPlayerId");
            initParams = savedInstanceState.getParcelable("vdoInitParams");
        }

        if (PlayerUtils.instance.isCastAvailable(W1()))
            castContextRef = new WeakReference(CastContext.e());

        // backCallback is registered for the lifetime of A0().
        U1().k().h(A0(), backCallback);

        U1().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        U1().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(systemUiListener);

        audioFocusHelper = new AudioFocusHelper(W1(),
                audioFocusListener);

        overlayLayout =
                view.findViewById(IdRes.gestureOverlay);
        overlayLayout.setVisibility(View.GONE);

        titleLabel =
                view.findViewById(IdRes.overlayTitle);
        titleLabel.setVisibility(View.GONE);

        subtitleLabel =
                view.findViewById(IdRes.overlaySubtitle);
        subtitleLabel.setVisibility(View.GONE);

        controlView =
                view.findViewById(IdRes.controlView);
        controlView.findViewById(IdRes.saveOffline).setOnClickListener(fullscreenClickListener);
        castConnectView =
                view.findViewById(IdRes.castConnectView);
        castConnectView.setCastVideoPlayerListener(castConnectListener);

        // When castContext.d().c() exists and its d() is true, the connect view replaces the
        // controls.
        if (null != castContextRef && null != castContextRef.get()) {
            CastContext castContext = (CastContext) castContextRef.get();
            castConnectView.setCastContext(castContext);

            if (castContext.d().c() != null && castContext.d().c().d()) {
                castConnectView.setVisibility(View.VISIBLE);
                controlView.setVisibility(View.GONE);
            } else {
                castConnectView.setVisibility(View.GONE);
                controlView.setVisibility(View.VISIBLE);
            }
        } else {
            castConnectView.setVisibility(View.GONE);
            controlView.setVisibility(View.VISIBLE);
        }


        // Controls start hidden.
        setControlsVisible(false);

        orientation = q0().getConfiguration().orientation;
        // Starting in landscape counts as a landscape request for later portrait layouts.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landscapeRequested = true;
        }

        // layoutInDisplayCutoutMode exists only from API 28, hence the version check. Any failure
        // is logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                controlView.setDisplayCutoutMode(U1().getWindow().getAttributes().layoutInDisplayCutoutMode);
            } catch (Exception e) {
                InitParamsCodec.logError(logTag, Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Reapplies the save-offline button from savedOffline, which starts true, so the saved form
     * shows until a download check says otherwise.
     */
    @Override
    public void u1(Bundle savedInstanceState) {
        super.u1(savedInstanceState);
        if (controlsEnabled) {
            if (savedOffline)
                showSavedOfflineState();
            else
                showSaveOfflineButton();
        }
    }

    /**
     * The host calls this to start. It stores the listener that initialization results are
     * forwarded to and registers initializationListener with the player fragment. It needs
     * screenLock, which U0 creates.
     */
    public void initialize(com.ralronia.aegis.player.a_2.a_3 listener) {
        screenLock.check();
        playerUiListener = listener;
        attachPlayerUiListener();
    }

    private final com.ralronia.aegis.ui.view.internal.c_2.d_2 pipRequestListener = new PipRequestHandler(this);

    private final FullscreenListener fullscreenActionListener = this::onFullscreenRequested;

    /**
     * visibility is a View constant, where 0 means VISIBLE. Any other value reapplies the window
     * flags so the bars hide with the controller, unless shouldKeepSystemUi returns TRUE.
     * Boolean.FALSE.equals also treats a null result as keeping the bars.
     */
    private final com.ralronia.aegis.ui.view.internal.c_2.b_2 controllerVisibilityListener =
            new com.ralronia.aegis.ui.view.internal.c_2.b_2() {
                @Override
                public void a(int visibility) {
                    Log.i(logTag, "controller visibility " + visibility);
                    // hide the system bars again once the controller hides
                    if (Boolean.FALSE.equals(PlayerUtils.instance.shouldKeepSystemUi()) && visibility != 0) {
                        applyFullscreenState();
                    }
                }
            };

    /**
     * On a television with e1() true, a back press calls m1. On other devices with fullscreenBack
     * enabled, a press in visible fullscreen only leaves fullscreen. Every other case disables
     * this callback and calls onBackPressed, so the press reaches the next handler instead of this
     * one.
     */
    OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (isTelevision() && controlView.e1()) {
                controlView.m1();
            } else if (fullscreenBackEnabled) {
                // in fullscreen, the back press only leaves fullscreen

                if (!isTelevision()) {
                    if (fullscreen) {
                        if (fullscreenLayout == null || fullscreenLayout.getVisibility() == View.VISIBLE) {
                            setFullscreen(false);
                            controlView.setFullscreenState(false);
                            return;
                        }
                    }

                    // propagate the back press to the activity
                    setEnabled(false);
                    U1().onBackPressed();
                } else {
                    // in case of android tv
                    setEnabled(false);
                    U1().onBackPressed();
                }
            } else {
                setEnabled(false);
                U1().onBackPressed();
            }
        }
    };

    /**
     * Only full loss and gain act on the player. Other focus changes, such as a transient loss,
     * are ignored.
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocusListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(
                        int focusChange) {
                    if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                        // stop playback
                        if (localPlayer != null && !initFailed) {
                            localPlayer.i(false);
                        }
                    } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                        // start playback
                        if (localPlayer != null && !initFailed) {
                            localPlayer.i(true);
                        }
                    }
                }
            };

    private final View.OnSystemUiVisibilityChangeListener systemUiListener =
            this::onSystemUiVisibility;

    /**
     * Passes each cast state change to the control view's setMRButtonIfDeviceInNetwork.
     */
    com.google.android.gms.cast.framework.f_2 castListener =
            new com.google.android.gms.cast.framework.f_2() {
                @Override
                public void a(int castState) {
                    controlView.setMRButtonIfDeviceInNetwork(castState);
                }
            };

    /**
     * When the connect view asks, this passes initParams to castPlayer.v if a session exists, then
     * refreshes the view with both playback infos.
     */
    CastConnectView.b_2 castConnectListener = new CastConnectView.b_2() {
        @Override
        public void a() {
            if (castPlayer.hasSession() && initParams != null) {
                castPlayer.v(initParams);
                castConnectView.e(true, initParams.playbackInfo, castPlayer.getPlaybackInfo());
            }
        }
    };

    /**
     * Registered in r1 and removed in s1. Each value is cast to A_2 and handed to
     * onPictureInPictureChanged.
     */
    Consumer lifecycleObserver = info -> onPictureInPictureChanged((A_2) info);

    /**
     * onCancel opens the offline videos sheet with the playing media id. onResult shows an option
     * sheet built from type, title and a copy of options, and sends its picks to
     * selectionListener.
     */
    OptionsCallback menuListener = new OptionsCallback() {

        @Override
        public void onCancel() {
            String videoId = localPlayer.G().b;
            Bundle bundle = new Bundle();
            bundle.putString("current_playing_media_id", videoId);
            OfflineVideosSheet bottomSheet = new OfflineVideosSheet();
            bottomSheet.c2(bundle);
            bottomSheet.C2(W(), OfflineVideosSheet.class.getName());
        }

        @Override
        public void onResult(int type, String title, List options) {
            com.ralronia.aegis.ui.view.internal.a_2 bottomSheet =
                    com.ralronia.aegis.ui.view.internal.a_2.O0.a(type, title, new ArrayList<>(options));
            bottomSheet.L2(selectionListener);
            bottomSheet.C2(W(), com.ralronia.aegis.ui.view.internal.a_2.class.getName());
        }

    };

    /**
     * Applies a pick from an option sheet to the local player according to type. Picks that arrive
     * before a local player exists are dropped.
     */
    ItemCallback selectionListener = new ItemCallback() {

        @Override
        public void onUpdate(Object item, int index, Integer type) {
            if (null == localPlayer) {
                return;
            }

            // 1: speed, 2: chapter, 3 and 6: tracks, 4: setting
            if (1 == type) {
                float speed = controlView.j1(index);
                localPlayer.a(speed);
            } else if (3 == type && item instanceof com.ralronia.aegis.ui.view.internal.c_2.f_2) {
                Track audioTrack = ((com.ralronia.aegis.ui.view.internal.c_2.f_2) item).a();
                localPlayer.B(new Track[]{audioTrack});
            } else if (6 == type && item instanceof com.ralronia.aegis.ui.view.internal.c_2.f_2) {
                Track videoTrack = ((com.ralronia.aegis.ui.view.internal.c_2.f_2) item).a();
                localPlayer.B(new Track[]{videoTrack});
            } else if (2 == type && item instanceof SeekOption) {
                SeekOption seekOption = (SeekOption) item;
                // Chapter times are whole seconds as text, so "90" gives 90000.
                long pos = Integer.parseInt(seekOption.getTime()) * 1000L;
                localPlayer.m(pos);
            } else if (4 == type && item instanceof String) {
                // A settings entry opens a further sheet through the control view, a dialog kept
                // in the dialog field, or the save-offline dialog.
                String title = item.toString();

                if ("captions".contains(title)) {
                    controlView.y1();
                } else if ("aboutPlayer".contains(title)) {
                    dialog = PlayerUtils.instance.showSecureVideoInfo(W1());
                } else if ("speed".contains(title)) {
                    controlView.B1();
                } else if ("quality".contains(title)) {
                    controlView.D1();
                } else if ("chapters".contains(title)) {
                    controlView.z1();
                } else if ("clearOfflineVideos".contains(title)) {
                    controlView.A1();
                } else if ("feedback".contains(title)) {
                    dialog = PlayerUtils.instance.showFeedbackDialog(W1(), otp, playbackInfo);
                } else if ("captionSearch".contains(title)) {
                    controlView.C1();
                } else if ("saveOffline".contains(title)) {
                    showSaveOfflineDialog(otp, playbackInfo, customPlayerId);
                }
            }
        }
    };

    /**
     * Reacts only to events for trackedMediaId, which is first set by onQueued. Until then,
     * failures, deletions, changes and completions are ignored.
     */
    private final DownloadManager.Listener downloadEventListener = new DownloadManager.Listener() {
        String trackedMediaId = null;

        @Override
        public void onFailed(String mediaId, DownloadStatus status) {
            if (trackedMediaId != null && trackedMediaId.equals(mediaId)) {
                showSaveOfflineButton();
            }
        }

        @Override
        public void onQueued(String mediaId, DownloadStatus status) {
            try {
                // Resolves the id the same way as checkOfflineStatus. A failure keeps the previous
                // value.
                trackedMediaId = playbackInfo != null ? InitParamsCodec.getMediaId(playbackInfo) : initParams.mediaId;
            } catch (UnsupportedEncodingException | IllegalArgumentException | NullPointerException | JSONException e) {
                InitParamsCodec.logError(logTag, Log.getStackTraceString(e));
            }

            if (trackedMediaId != null && trackedMediaId.equals(mediaId)) {
                Toast.makeText(W1(), "Saving offline...", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onDeleted(String mediaId) {
            if (trackedMediaId != null && trackedMediaId.equals(mediaId)) {
                showSaveOfflineButton();
            }
        }

        @Override
        public void onChanged(String mediaId, DownloadStatus status) {
            if (trackedMediaId != null && trackedMediaId.equals(mediaId)) {
                // State 5 is handled the same way as onCompleted.
                if (status.state == 5) {
                    showSavedOfflineState();
                }
            }
        }

        @Override
        public void onCompleted(String mediaId, DownloadStatus status) {
            if (trackedMediaId != null && trackedMediaId.equals(mediaId)) {
                showSavedOfflineState();
            }
        }
    };

    /**
     * Registered on the local player when initialization succeeds. It manages audio focus in p,
     * and in y it records the loaded media, checks offline status, sets up analytics and hands
     * playback to cast if a session exists. Most other callbacks only log.
     */
    private final com.ralronia.aegis.player.b_2.a_2 playbackEventListener = new com.ralronia.aegis.player.b_2.a_2() {
        @Override
        public void A(MediaSource videoSource, PlayerError e) {
            Log.e(logTag, "onLoadError code: " + e.errorCode + ": " + e.errorMsg);
        }

        @Override
        public void p(boolean playWhenReady, int playbackState) {
            // states 1, 2 and 4 are not counted as playing
            boolean isPlaying = playWhenReady &&
                    playbackState != 1 &&
                    playbackState != 4 &&
                    playbackState != 2;

            if (initFailed) {
                return; // do nothing
            }

            if (isPlaying) {
                // request audio focus
                if (audioFocusHelper == null || !audioFocusHelper.requestFocus()) {
                    Log.i(logTag, "Audio focus not granted");
                }
            } else if (playbackState == 4) {
                // abandon audio focus
                if (audioFocusHelper != null)
                    audioFocusHelper.abandonFocus();
            }

            // Stores playWhenReady rather than isPlaying, so states 1, 2 and 4 do not clear it.
            playing = playWhenReady;
        }

        @Override
        public void q(VideoSize videoSize, int unappliedRotationDegrees) {

        }

        @Override
        public void r(PlaybackData playbackData) {

        }

        @Override
        public void s(float speed) {
            Log.i(logTag, "onPlaybackSpeedChanged " + speed);
        }

        // Only tracks of type 2 are logged, with bitrate divided by 1000, so 2500000 logs as 2500
        // kbps.
        @Override
        public void t(Track[] availableTracks, Track[] selectedTracks) {
            Log.i(logTag, "onTracksChanged");
            StringBuilder availableBitrates = new StringBuilder("available video bitrates: ");
            for (Track track : availableTracks) {
                if (track.type == 2) {
                    availableBitrates.append(track.bitrate / 1000).append(" kbps, ");
                }
            }
            Log.i(logTag, availableBitrates.toString());
            StringBuilder selectedBitrate = new StringBuilder("selected video bitrate: ");
            for (Track track : selectedTracks) {
                if (track.type == 2) {
                    selectedBitrate.append(track.bitrate / 1000).append(" kbps");
                }
            }
            Log.i(logTag, selectedBitrate.toString());
        }

        @Override
        public void u(long time) {

        }

        @Override
        public void v(MediaSource media) {
            Log.i(logTag, "onMediaEnded");
        }

        @Override
        public void w(MediaSource media) {
            Log.i(logTag, "onLoading");
        }

        @Override
        public void x(MediaSource media, PlayerError e) {
            Log.e(logTag, "onError code " + e.errorCode + ": " + e.errorMsg);
        }

        // Stores the loaded media and its credentials for saved state, dialogs and cast, then
        // starts the offline status check before handling tracking.
        @Override
        public void y(MediaSource media) {
            // Video has been loaded successfully
            initParams = media;

            otp = media.otp;
            playbackInfo = media.playbackInfo;
            customPlayerId = media.customPlayerId;

            checkOfflineStatus(media);
            Log.i(logTag, "onLoaded");

            // With tracking disabled the method stops here, so no analytics session is created and
            // the cast handover below is skipped as well.
            if (InitParamsCodec.isTrackingDisabled(media))
                return;

            // The tracker id is mediaId when non-empty, otherwise the id decoded from
            // playbackInfo. A decoding failure leaves it null, and no session is created.
            String videoTrackerInfo = null;
            if (media.mediaId != null && !media.mediaId.isEmpty()) {
                videoTrackerInfo = media.mediaId;
            } else {
                try {
                    videoTrackerInfo =
                            InitParamsCodec.getMediaId(playbackInfo);
                } catch (UnsupportedEncodingException | JSONException ignored) {
                }
            }

            if (null != videoTrackerInfo) {
                analytics = VdoSessionFactory.getInstance()
                        .create(videoTrackerInfo, media.analyticsParams);
            }

            // If castContext.d().c() exists, the local player gets i(false) and the cast player
            // becomes current without going through switchActivePlayer.
            if (null != castContextRef && null != castContextRef.get()
                    && null != ((CastContext) castContextRef.get()).d().c()) {
                localPlayer.i(false);
                if (castPlayer != null) {
                    castConnectView.e(true, playbackInfo, castPlayer.getPlaybackInfo());
                    currentPlayer = castPlayer;
                    castPlayer.tryResumeSession(media);
                }
            }
            if (controlsEnabled) {
                sendAnalyticsEvent("usingPlayerUI");
            }
        }

        @Override
        public void z(long position) {
        }
    };

    public interface PlaybackEvents {
    }

    public interface UiEvents {
    }

}
