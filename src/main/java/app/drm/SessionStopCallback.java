/*
 * Adds a custom stop command to a media library session. Connecting controllers are granted the
 * stop command. After connecting, controllers reporting a non-zero version are shown a Stop button
 * that is enabled unless the player is idle. Running the command detaches the session manager and
 * then stops the player.
 */
package app.drm;

import android.os.Bundle;

import androidx.media3.common.Player;
import androidx.media3.session.CommandButton;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.MediaSession;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionCommands;
import androidx.media3.session.SessionResult;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SessionStopCallback implements MediaLibraryService.MediaLibrarySession.Callback {
  /**
   * Holds the enabled button at index 0 and the disabled one at index 1; onConnect and
   * onPostConnect pick by index.
   */
  private final List commandButtons;
  private final VdoSessionManager sessionPlayer;
  /**
   * Both buttons share this command, so it is granted even when the disabled button is chosen.
   */
  SessionCommand stopCommand = new SessionCommand("VDO_COMMAND_STOP", new Bundle());
  CommandButton stopAction;
  CommandButton stopActionDisabled;

  public SessionStopCallback(VdoSessionManager sessionPlayer) {
    stopAction = new CommandButton.Builder().setDisplayName("Stop").setEnabled(true).setSessionCommand(stopCommand).setIconResId(app.sdk.R.drawable.exo_controls_stop).build();
    stopActionDisabled = new CommandButton.Builder().setDisplayName("Stop").setEnabled(false).setSessionCommand(stopCommand).setIconResId(app.sdk.R.drawable.exo_controls_stop).build();
    commandButtons = Arrays.asList(new CommandButton[]{stopAction, stopActionDisabled});
    this.sessionPlayer = sessionPlayer;
  }

  @Override
  public ListenableFuture<SessionResult> onCustomCommand(MediaSession session, MediaSession.ControllerInfo controller, SessionCommand customCommand, Bundle args) {
    // While the player is idle the stop command returns not supported, as does any other custom
    // action.
    if ("VDO_COMMAND_STOP".equals(customCommand.customAction) && session.getPlayer().getPlaybackState() != Player.STATE_IDLE) {
      if (sessionPlayer != null) {
        // Detach runs before stop; a null manager is skipped.
        sessionPlayer.detach();
      }
      session.getPlayer().stop();
      return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS));
    }
    return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED));
  }

  @Override
  public void onPostConnect(MediaSession session, MediaSession.ControllerInfo controller) {
    CommandButton button = (CommandButton) (session.getPlayer().getPlaybackState() == Player.STATE_IDLE ? commandButtons.get(1) : commandButtons.get(0));
    // The custom layout is set only for controllers reporting a non-zero version.
    if (controller.getControllerVersion() != 0) {
      session.setCustomLayout(controller, Collections.singletonList(button));
    }
  }

  @Override
  public MediaSession.ConnectionResult onConnect(MediaSession session, MediaSession.ControllerInfo controller) {
    // Starts from the default grants and only adds the stop command, keeping the default player
    // commands.
    MediaSession.ConnectionResult connectionResult = MediaLibraryService.MediaLibrarySession.Callback.super.onConnect(session, controller);
    SessionCommands.Builder availableSessionCommands = connectionResult.availableSessionCommands.buildUpon();
    CommandButton button = (CommandButton) (session.getPlayer().getPlaybackState() == Player.STATE_IDLE ? commandButtons.get(1) : commandButtons.get(0));
    SessionCommand addedAction = button.sessionCommand;
    if (addedAction != null) {
      availableSessionCommands.add(addedAction);
    }
    return MediaSession.ConnectionResult.accept(availableSessionCommands.build(), connectionResult.availablePlayerCommands);
  }

}
