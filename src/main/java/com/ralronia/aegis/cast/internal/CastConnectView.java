/*
 * Shows the state of the current Cast session inside a FrameLayout and turns taps into session
 * actions. The constructor inflates the layout and sends clicks on the root, container, idle view,
 * device view and disconnect button to one ClickListener. That listener ends the session, asks
 * PlayerListener to play, or opens CustomExpandedControlsActivity. updateView reads the playing
 * media's custom JSON to set the title, choose between the title and idle views, and show the
 * device name. setCastContext must be called before updateView or any click, because every path
 * reads castContext from the current session manager.
 */
package com.ralronia.aegis.cast.internal;

import res.R;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;

import d6.MediaMetadataParser;

import n6.DiagUtils;

import org.json.JSONObject;

import app.vdo.util.PlayerUtils;

public class CastConnectView extends FrameLayout {

  private final LinearLayout container;
  private final View idleView;
  private final TextView titleView;
  private final TextView deviceView;
  private final Button disconnectButton;
  private final Context context;
  private CastContext castContext;
  private PlayerListener listener;

  public CastConnectView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public CastConnectView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    ClickListener clickListener = new ClickListener();

    // Inflating with this view as root attaches the layout's children, so the findViewById calls
    // below can find them.
    LayoutInflater.from(context).inflate(R.layout.cast_connect_view, this);

    container = findViewById(R.id.cast_view);
    container.setVisibility(View.VISIBLE);
    container.setOnClickListener(clickListener);

    idleView = findViewById(R.id.cast_idle_view);
    idleView.setOnClickListener(clickListener);

    disconnectButton = findViewById(R.id.disconnect_button);
    disconnectButton.setText(
        PlayerUtils.INSTANCE.getLocalizedString(
            context, "DISCONNECT", R.string.cast_connect));
    disconnectButton.setOnClickListener(clickListener);

    titleView = findViewById(R.id.cast_title_view);
    titleView.setVisibility(View.VISIBLE);

    deviceView = findViewById(R.id.device_view);
    deviceView.setVisibility(View.VISIBLE);
    deviceView.setOnClickListener(clickListener);

    setOnClickListener(clickListener);

    this.context = context;
  }

  /**
   * Dispatches by comparing the clicked view with the stored fields; a click on the root view
   * itself matches none of the branches and does nothing.
   */
  private final class ClickListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
      if (v == disconnectButton) {
        disconnectSession();
      } else if (v == idleView) {
        notifyPlayRequested();
      } else if (v == deviceView || v == container) {
        try {
          // The activity starts only if the session, media info and custom data exist and hold a
          // "meta" string; otherwise getString or a null dereference throws and the exception is
          // swallowed, so the tap does nothing.
          JSONObject customData =
              castContext.getSessionManager().getCurrentCastSession().getRemoteMediaClient().getMediaInfo().getCustomData();
          MediaMetadataParser mediaMetadataParser = new MediaMetadataParser(customData.getString("meta"));
          Intent intent = new Intent(context, CustomExpandedControlsActivity.class);
          context.startActivity(intent);
        } catch (Exception ignore) {}
      }
    }
  }

  /**
   * Reading the session sits outside the try block, so a null castContext throws to the caller
   * instead of being logged.
   */
  public void updateView(boolean isCastView, String playbackStatus, MutableLiveData<Object> lambda) {
    container.setVisibility(isCastView ? View.VISIBLE : View.GONE);
    CastSession view = castContext.getSessionManager().getCurrentCastSession();
    try {
      if (view == null || view.getRemoteMediaClient() == null
          || view.getRemoteMediaClient().getMediaInfo() == null) {
        // With no media loaded and no LiveData to wait on, only the container visibility changes.
        if (lambda == null) return;
        // shows the title once it becomes available
        lambda.observeForever((it) -> {
          showTitle(view, (String) it);});
      } else {
      JSONObject customData =
          view
          .getRemoteMediaClient().getMediaInfo().getCustomData();
      String status = null;
      String dataInfo = null;
      // optString gives an empty string for a missing key, so status stays null only when the
      // custom data itself is null.
      if (customData != null) {
        status = customData.optString("playbackInfo");
        dataInfo = customData.optString("meta");
      }

      MediaMetadataParser mediaMetadataParser = new MediaMetadataParser(dataInfo);

      titleView.setText(mediaMetadataParser.getTitle());

      // If the custom data's playbackInfo equals playbackStatus, the title shows and the idle view
      // hides; any other value, including null, does the reverse, and a null playbackStatus throws
      // and is logged below.
      boolean isPlaying = playbackStatus.equals(status);

      titleView.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
      idleView.setVisibility(isPlaying ? View.GONE : View.VISIBLE);

      setDeviceInfo(castContext.getSessionManager().getCurrentCastSession());
    }
    } catch (Exception ex) {
      DiagUtils.logError("CastConnectView", Log.getStackTraceString(ex));
    }
  }

  private void showTitle(CastSession view, String str) {
    titleView.setText(str);
    titleView.setVisibility(View.VISIBLE);
    idleView.setVisibility(View.GONE);
    setDeviceInfo(view);
  }

  /**
   * Passing true to endCurrentSession also stops casting on the receiver.
   */
  private void disconnectSession() {
    castContext.getSessionManager().endCurrentSession(true);
  }

  /**
   * A play request reaches the listener only while a session exists and is connected, and
   * setCastVideoPlayerListener must have been called first.
   */
  private void notifyPlayRequested() {
    if (castContext.getSessionManager().getCurrentCastSession() != null) {
      if (castContext.getSessionManager().getCurrentCastSession().isConnected()) {
        listener.onPlayRequested();
      }
    }
  }

  private void setDeviceInfo(CastSession session) {
    CastDevice device = null;
    if (session != null) {
      device = session.getCastDevice();
    }
    // Without a device the previous text stays; otherwise the localized prefix and friendly name
    // are joined with no separator.
    if (device != null) {
      String connectWith = PlayerUtils.INSTANCE.getLocalizedString(
          context, "CONNECT_WITH", R.string.cast_title);
      deviceView.setText(String.format("%s%s", connectWith, device.getFriendlyName()));
    }
  }

  public void setCastContext(CastContext castContext) {
    this.castContext = castContext;
  }

  public void setCastVideoPlayerListener(PlayerListener listener) {
    this.listener = listener;
  }

  public interface PlayerListener {

    void onPlayRequested();
  }
}
