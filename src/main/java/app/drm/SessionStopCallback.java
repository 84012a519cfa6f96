package app.drm;

import android.os.Bundle;

import androidx.media3.session.A7_2;
import androidx.media3.session.G3_2;
import androidx.media3.session.S2_2;
import androidx.media3.session.w7_2;
import androidx.media3.session.x7_2;

import com.google.common.util.concurrent.i_2;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SessionStopCallback implements S2_2.c_2.b_2 {
  private final List commandButtons;
  private final PlayerSessionManager sessionPlayer;
  w7_2 stopCommand = new w7_2("VDO_COMMAND_STOP", new Bundle());
  androidx.media3.session.b_2 stopAction;
  androidx.media3.session.b_2 stopActionDisabled;

  public SessionStopCallback(PlayerSessionManager sessionPlayer) {
    stopAction = new androidx.media3.session.b_2.b_3().c("Stop").d(true).i(stopCommand).f(app.sdk.R.drawable.exo_controls_stop).a();
    stopActionDisabled = new androidx.media3.session.b_2.b_3().c("Stop").d(false).i(stopCommand).f(app.sdk.R.drawable.exo_controls_stop).a();
    commandButtons = Arrays.asList(new androidx.media3.session.b_2[]{stopAction, stopActionDisabled});
    this.sessionPlayer = sessionPlayer;
  }

  @Override
  public com.google.common.util.concurrent.o_2 b(G3_2 session, G3_2.f_2 controller, w7_2 customCommand, Bundle args) {
    // Stop is acted on only when the player state is not 1; otherwise the command returns result
    // code -6.
    if ("VDO_COMMAND_STOP".equals(customCommand.b) && session.i().j() != 1) {
      if (sessionPlayer != null) {
        // The session player is detached before playback stops.
        sessionPlayer.detach();
      }
      session.i().stop();
      return i_2.d(new A7_2(0));
    }
    return i_2.d(new A7_2(-6));
  }

  @Override
  public void g(G3_2 session, G3_2.f_2 controller) {
    // Index 1 is the disabled Stop button, used while the player state is 1; index 0 is the
    // enabled one.
    androidx.media3.session.b_2 button = (androidx.media3.session.b_2) (session.i().j() == 1 ? commandButtons.get(1) : commandButtons.get(0));
    // The layout is sent only to controllers whose d() value is not zero.
    if (controller.d() != 0) {
      session.s(controller, Collections.singletonList(button));
    }
  }

  @Override
  public G3_2.d_2 s(G3_2 session, G3_2.f_2 controller) {
    G3_2.d_2 connectionResult = S2_2.c_2.b_2.super.s(session, controller);
    x7_2.b_2 availableSessionCommands = connectionResult.b.a();
    // The stop command is added to the commands granted on connect, so a later press of the button
    // is accepted.
    androidx.media3.session.b_2 button = (androidx.media3.session.b_2) (session.i().j() == 1 ? commandButtons.get(1) : commandButtons.get(0));
    w7_2 addedAction = button.a;
    if (addedAction != null) {
      availableSessionCommands.a(addedAction);
    }
    return G3_2.d_2.a(availableSessionCommands.e(), connectionResult.c);
  }

}
