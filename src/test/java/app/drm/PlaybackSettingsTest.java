/*
 * Checks that settings built with the builder and then applied to a context are stored in the
 * app's private shared preferences, and that they can be read back through the static accessors.
 */
package app.drm;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import org.robolectric.RuntimeEnvironment;
import com.ralronia.aegis.player.PlaybackSettings.PlaybackMode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackSettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void appliedSettingsAreSavedAndReadBack() {
        new com.ralronia.aegis.player.PlaybackSettings.Builder()
                .setMaxBufferMs(30_000)
                .setPlaybackMode(PlaybackMode.CONTINUE_PLAYBACK_ON_APP_EXIT)
                .build()
                .apply(context);

        // The test reads the preference file name and the BUFFERING_GOAL_MS key directly, so
        // renaming either one in the settings code breaks this assertion. The value -1 comes back
        // only if apply never wrote the key.
        SharedPreferences preferences = context.getSharedPreferences("com_ralronia_aegis_setting", Context.MODE_PRIVATE);
        assertEquals(30_000, preferences.getInt("BUFFERING_GOAL_MS", -1));
        assertEquals("CONTINUE_PLAYBACK_ON_APP_EXIT", PlaybackSettings.getRequestedPlaybackMode(context));
        // The playing mode is its own key: applying a request leaves it at DEFAULT.
        assertEquals("DEFAULT", PlaybackSettings.getPlaybackMode(context));
        // A mode written as a plain string must come back unchanged from getPlaybackMode.
        PlaybackSettings.setPlaybackMode(context, "CONTINUE_PLAYBACK_ON_BACK_PRESS");
        assertEquals("CONTINUE_PLAYBACK_ON_BACK_PRESS", PlaybackSettings.getPlaybackMode(context));
    }
}
