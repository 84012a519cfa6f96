/*
 * Plays one video of each delivery type through TestPlayer, where the metadata's type chooses the
 * engine, and checks that each runs from loading to the end without errors. The HLS tests also
 * check the overlay text shown in the player view, the cookie kept for the metadata host, and the
 * codes and messages of that host's errors. External URLs are played both with and without a
 * license URL.
 */
package app.drm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.TestPlayer;
import y6.MediaSource;

/** Each delivery type played through the public player, as the metadata's type picks the engine. */
@RunWith(RobolectricTestRunner.class)
public class StreamEnginesTest {
    @After
    public void releasePlayer() {
        TestPlayer.releaseEngine();
    }


    /**
     * A clean run has no load or playback errors, has loading as its first event, and includes
     * loaded, progress and ended among the rest. The event list serves as the failure message.
     */
    private static void assertPlayedToTheEnd(TestPlayer player) {
        assertTrue(player.events.toString(), player.loadErrors.isEmpty() && player.errors.isEmpty());
        assertEquals("loading", player.events.get(0));
        assertTrue(player.has("loaded") && player.has("progress") && player.has("ended"));
    }

    /**
     * Walks the view tree depth first and returns true at the first TextView whose text equals the
     * given string. A leaf that is not a TextView matches nothing.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (!(view instanceof ViewGroup)) return false;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void hlsVideoPlaysWithItsAnnotationAndKeepsTheMetaHostsCookie() throws Exception {
        TestPlayer player = new TestPlayer();
        player.loadUntil(TestPlayer.video("hls-1").build(), "ended");

        assertPlayedToTheEnd(player);
        assertTrue(shows(player.fragment.requireView(), "Watching as viewer@example"));
        // The cookie is read from the process-wide default CookieHandler, which must be a
        // CookieManager for this cast to succeed.
        CookieManager cookies = (CookieManager) CookieHandler.getDefault();
        assertEquals("hls_session=hls-1", cookies.getCookieStore().get(URI.create("https://media-meta.example/")).get(0).toString());
    }

    @Test
    public void hlsMetaHostErrorsMapToTheirCodes() throws Exception {
        TestPlayer missing = new TestPlayer();
        missing.loadUntil(TestPlayer.video("hls-missing").build(), "loaded");
        // For a missing video, the first load error carries code 5122, and its message is the
        // host's text, unchanged.
        assertEquals(5122, missing.loadErrors.get(0).errorCode);
        assertEquals("The host's own message is kept", "No HLS video hls-missing", missing.loadErrors.get(0).errorMsg);

        TestPlayer untitled = new TestPlayer();
        untitled.loadUntil(TestPlayer.video("hls-untitled").build(), "loaded");
        // A video without a title fails with a different code, 3100.
        assertEquals(3100, untitled.loadErrors.get(0).errorCode);
    }

    @Test
    public void externalUrlPlaysWithAndWithoutALicenseUrl() throws Exception {
        String url = "https://cdn.media-host.example/media/video.mp4";
        TestPlayer plain = new TestPlayer();
        plain.loadUntil(new MediaSource.Builder().url(url).build(), "ended");
        assertPlayedToTheEnd(plain);

        TestPlayer licensed = new TestPlayer();
        licensed.loadUntil(new MediaSource.Builder().url(url).licenseUrl("https://license.media-host.example/api/license").build(), "ended");
        assertPlayedToTheEnd(licensed);
    }

    @Test
    public void h6VideoPlays() throws Exception {
        TestPlayer player = new TestPlayer();
        player.loadUntil(TestPlayer.video("h6-1").build(), "ended");
        assertPlayedToTheEnd(player);
    }

    @Test
    public void dashVideoPlays() throws Exception {
        TestPlayer player = new TestPlayer();
        player.loadUntil(TestPlayer.video("dash-1").build(), "ended");
        assertPlayedToTheEnd(player);
        // After the ended event, the player must not be both set to play and actually playing.
        assertFalse(player.player.getPlayWhenReady() && player.player.isPlaying());
    }
}
