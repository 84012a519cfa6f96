/*
 * Drives the cast UI against a live cast session. Before each test, castAVideo connects, builds a
 * CastVdoPlayer and loads the DRM DASH test video without starting it. The tests then work the
 * overlay view, the expanded controls activity and the cast options. Each result is read back from
 * the session's RemoteMediaClient or from the CastOptions. castContext and player are rebuilt for
 * every test, so each test starts from the same loaded, paused media. receiver() is only valid
 * while a session is current.
 */
package com.ralronia.aegis.cast.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.net.Uri;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.media.ImageHints;
import com.google.android.gms.cast.framework.media.ImagePicker;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import cast.CastVdoPlayer;
import cast.CastVdoPlayerTest;
import com.ralronia.aegis.ui.view.internal.OptionsBottomSheetFragment;
import res.R;
import testsupport.Media;
import testsupport.TestPlayer;

/** The cast overlay, the expanded controls and the cast options. */
@RunWith(RobolectricTestRunner.class)
public class CastControlsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CastContext castContext;
    private CastVdoPlayer player;

    @Before
    public void castAVideo() throws Exception {
        Media.setUp();
        castContext = CastVdoPlayerTest.connect(app);
        player = new CastVdoPlayer(castContext);
        // autoStart(false) keeps the stream still, so the positions asserted later come only from
        // the seeks the tests make and not from playback drifting forward.
        player.load(TestPlayer.video("dash-drm").autoStart(false).build());
        // Loading reaches the receiver asynchronously, and its media info stays null until it
        // lands. Without this wait the tests would find no title or media tracks to work with.
        Media.runUntil(() -> receiver().getMediaInfo() != null, 20_000);
    }

    /**
     * Looks the client up again on each call instead of caching it, so it always follows the
     * current session. After a disconnect getCurrentCastSession returns null, so this must not be
     * called then.
     */
    private RemoteMediaClient receiver() {
        return castContext.getSessionManager().getCurrentCastSession().getRemoteMediaClient();
    }

    @Test
    public void theOverlayShowsTheTitleAndDeviceAsksToPlayHereOpensTheControlsAndDisconnects() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CastConnectView view = new CastConnectView(activity, null);
        view.setCastContext(castContext);
        AtomicBoolean playRequested = new AtomicBoolean();
        view.setCastVideoPlayerListener(() -> playRequested.set(true));
        // Built from the same video as the one the player loaded, so updateView sees the receiver
        // playing this video.
        String playbackInfo = TestPlayer.video("dash-drm").build().playbackInfo;

        // With matching playback info, the overlay shows the loaded title and the connected
        // device's name instead of its idle offer.
        view.updateView(true, playbackInfo, player.getPlaybackInfo());
        TextView title = view.findViewById(R.id.cast_title_view);
        assertEquals("Protected DASH test video", title.getText().toString());
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals("Connected with Living room TV", ((TextView) view.findViewById(R.id.device_view)).getText().toString());

        // the receiver plays another video: the overlay offers to play this one there
        view.updateView(true, "another", player.getPlaybackInfo());
        View idle = view.findViewById(R.id.cast_idle_view);
        assertEquals(View.VISIBLE, idle.getVisibility());
        // The idle view's click reaches the listener registered above, which is the only thing
        // that sets the flag.
        idle.performClick();
        assertTrue(playRequested.get());

        // Robolectric records the started intent instead of launching it, so the component of the
        // next started activity shows which screen the device line opens.
        view.findViewById(R.id.device_view).performClick();
        assertEquals(CustomExpandedControlsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Disconnecting ends the session, leaving the session manager with no current cast
        // session.
        view.findViewById(R.id.disconnect_button).performClick();
        assertNull(castContext.getSessionManager().getCurrentCastSession());
    }

    @Test
    public void theExpandedControlsChooseAndSearchCaptionsSetVolumeSpeedAndSeek() throws Exception {
        CustomExpandedControlsActivity activity = Robolectric.buildActivity(CustomExpandedControlsActivity.class).setup().get();
        // Idling the main looper runs the UI updates the activity posted, so the title and device
        // name are filled in before they are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Protected DASH test video", activity.binding.titleText.getText().toString());
        assertEquals("Connected with Living room TV", activity.binding.deviceNameText.getText().toString());

        activity.binding.captionsButton.performClick();
        // Choosing item 1 should make media track 1 the receiver's first active track.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(receiver().getMediaInfo().getMediaTracks().get(1).getId(), receiver().getMediaStatus().getActiveTrackIds()[0]);

        activity.binding.captionSearchButton.performClick();
        AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
        ((SearchView) search.findViewById(R.id.search_view)).setQuery("colour", false);
        RecyclerView results = search.findViewById(R.id.captionrv);
        // The search filters caption cues asynchronously, so the test waits until exactly one cue
        // matches "colour".
        Media.runUntil(() -> results.getAdapter().getItemCount() == 1, 10_000);
        // Robolectric does not lay out this list on its own; without a manual measure and layout,
        // findViewHolderForAdapterPosition returns null.
        results.measure(0, 0);
        results.layout(0, 0, 500, 500);
        results.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Clicking a cue seeks to its start, here 1000 ms.
        assertEquals(1000, receiver().getApproximateStreamPosition());

        activity.binding.forwardButton.performClick();
        // From 1000 ms, one forward step lands on 6000 ms, a 5000 ms skip.
        assertEquals(6000, receiver().getApproximateStreamPosition());

        activity.binding.volumeButton.performClick();
        SeekBar volume = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.seekBar);
        // The listener is called directly with progress 40 as a user change. The session volume
        // becomes 0.4, so progress maps to volume as progress divided by 100.
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 40, true);
        assertEquals(0.4, castContext.getSessionManager().getCurrentCastSession().getVolume(), 0.001);

        pickInSheet(activity, activity.binding.seekOptionsButton, 1);
        // Picking seek option 1 leaves the position at 6000 ms, so that choice alone does not move
        // playback.
        assertEquals(6000, receiver().getApproximateStreamPosition());
        pickInSheet(activity, activity.binding.speedText, 2);
        assertEquals(1.5, receiver().getPlaybackRate(), 0.001);
        // Speed item 2 sets a 1.5 rate on the receiver, and the button label shows it as "1.5x".
        assertEquals("1.5x", activity.binding.speedText.getText().toString());
    }

    /**
     * Clicks the opener, then idles the looper so the sheet's fragment transaction commits. It
     * then finds the sheet under its class-name tag, lays out its list by hand and clicks the row
     * at position. A final idle lets the effects of the choice run before the caller asserts. If
     * the sheet is not found under that tag, requireView is called on null and throws.
     */
    private static void pickInSheet(CustomExpandedControlsActivity activity, View opener, int position) {
        opener.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(OptionsBottomSheetFragment.class.getName());
        RecyclerView list = sheet.requireView().findViewById(R.id.fragment_recycler_main);
        list.measure(0, 0);
        list.layout(0, 0, 500, 500);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void theOptionsOpenTheExpandedControlsAndPickTheImageByType() {
        CastOptions options = castContext.getCastOptions();
        // The expanded controls activity is both the expanded controller and the notification's
        // target activity.
        assertEquals(CustomExpandedControlsActivity.class.getName(),
                options.getCastMediaOptions().getExpandedControllerActivityClassName());
        assertEquals(CustomExpandedControlsActivity.class.getName(),
                options.getCastMediaOptions().getNotificationOptions().getTargetActivityClassName());
        // Three notification actions are configured, and the ones at indices 1 and 2 appear in the
        // compact view.
        assertEquals(3, options.getCastMediaOptions().getNotificationOptions().getActions().size());
        assertTrue(Arrays.equals(new int[] {1, 2}, options.getCastMediaOptions().getNotificationOptions().getCompatActionIndices()));
        assertTrue(options.getLaunchOptions().getAndroidReceiverCompatible());

        ImagePicker picker = options.getCastMediaOptions().getImagePicker();
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        WebImage first = new WebImage(Uri.parse("https://cdn.media-host.example/media/poster.png"));
        WebImage second = new WebImage(Uri.parse("https://cdn.media-host.example/media/poster-wide.png"));
        // With no images in the metadata, the picker returns null whatever the hints.
        assertNull(picker.onPickImage(metadata, new ImageHints(0, 10, 10)));
        metadata.addImage(first);
        // A single image is returned for type 4 as well, so it serves any type when it is the only
        // one.
        assertSame(first, picker.onPickImage(metadata, new ImageHints(4, 10, 10)));
        metadata.addImage(second);
        assertSame(first, picker.onPickImage(metadata, new ImageHints(0, 10, 10)));
        // With two images, type 0 picks the first and type 4 the second. For example, hints (4,
        // 10, 10) over [first, second] give second.
        assertSame(second, picker.onPickImage(metadata, new ImageHints(4, 10, 10)));
    }
}
