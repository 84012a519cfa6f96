/*
 * Plays one video through the SDK's player inside Robolectric and prints each playback event as an
 * app would see it. main hands the command line to Host.run, which runs play as the only test.
 * play reads the arguments back, starts the host and builds a MediaSource from the video id. With
 * --offline, download first fetches the download options, queues the first track of each type and
 * waits until the download ends; the replacement server is then stopped before playing. The player
 * comes from a cast session or from an initialized support fragment. This class listens to it, and
 * its end, load-error and error callbacks set ended, which stops the wait loop.
 */
package start;

import android.app.Application;
import android.util.Base64;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastContext;
import com.ralronia.aegis.player.PlayerHost;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoPlayerSupportFragment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cast.CastVdoPlayer;
import download.DownloadController;
import offline.DownloadEntry;
import offline.DownloadManager;
import offline.DownloadOptions;
import offline.DownloadRequest;
import offline.DownloadSelection;
import offline.OptionsDownloader;
import server.ReplacementServer;
import v6.Track;
import v6.VdoErrorInfo;
import y6.MediaSource;

/**
 * The SDK's player as an app uses it: plays the video named on the command line, printing the
 * player's events until the video ends or the given seconds have passed. With --offline it first
 * downloads the video and plays it from the download with no network; with --cast it plays it on
 * a cast receiver. Arguments: {@code <video id> [--offline] [--cast] [--seconds N]}.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample implements VdoPlayer.PlaybackEventListener {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by the end and error callbacks and by a failed options fetch. It is volatile so the
     * condition polled in Host.runUntil sees a write from whichever thread makes the callback.
     */
    private volatile boolean ended;
    /**
     * Set directly on the cast path, or by onInitializationSuccess on the fragment path; it stays
     * null if that success has not arrived by the time play checks it.
     */
    private volatile VdoPlayer player;

    public static void main(String[] args) {
        Host.run(PlayerExample.class, args);
    }

    @Test
    public void play() throws Exception {
        List<String> args = Arrays.asList(Host.args());
        String videoId = args.get(0);
        // The number of seconds comes from the argument after --seconds, so "abc --seconds 5"
        // plays for at most 5 seconds; without the flag it is 60.
        int seconds = args.contains("--seconds") ? Integer.parseInt(args.get(args.indexOf("--seconds") + 1)) : 60;
        FragmentActivity activity = Host.start(app);
        // the otp and playbackInfo that the app's server got for the video, with its id, which HLS reads
        String playbackInfo = Base64.encodeToString(("{\"videoId\":\"" + videoId + "\"}").getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        // The otp is derived from the id alone, and it is the same string that download passes to
        // fetchOptionsWithOtp, so the options and the playback ask with one otp.
        MediaSource.Builder source = new MediaSource.Builder().mediaId(videoId).otp("otp-" + videoId).playbackInfo(playbackInfo);

        if (args.contains("--offline")) {
            // A failed options fetch or a failed download ends play without loading anything.
            if (!download(videoId, playbackInfo)) return;
            // With the server stopped after the download, playback can only come from what was
            // downloaded.
            ReplacementServer.stop();
            System.out.println("server stopped: playing from the download");
            source.offline(true);
        }
        if (args.contains("--cast")) {
            CastContext castContext = CastContext.getSharedInstance(app);
            castContext.getSessionManager().startSession(new CastDevice("Living room TV"));
            System.out.println("connected to the cast device");
            // The cast player is assigned directly, so on this path the null check below always
            // passes.
            player = new CastVdoPlayer(castContext);
        } else {
            VdoPlayerSupportFragment fragment = new VdoPlayerSupportFragment();
            // commitNow adds the fragment synchronously, so it is attached to the activity before
            // initialize is called.
            activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
            fragment.initialize(new PlayerHost.InitializationListener() {
                @Override
                public void onInitializationSuccess(PlayerHost host, VdoPlayer vdoPlayer, boolean playWhenReady) {
                    player = vdoPlayer;
                }

                @Override
                public void onInitializationFailure(PlayerHost host, VdoErrorInfo error) {
                    System.out.println("initialization failed: " + error);
                }

                @Override
                public void onDeinitialized() {
                }
            });
        }
        // Nothing plays if no player was obtained, for example when initialization failed and only
        // printed its error.
        if (player == null) return;
        player.addPlaybackEventListener(this);
        player.load(source.build());
        // Waits until ended is set or the time runs out. seconds * 1000L multiplies in long, so 60
        // seconds becomes 60000 ms with no int overflow; the player is released on either outcome.
        Host.runUntil(app, () -> ended, seconds * 1000L);
        player.release();
    }

    /** Downloads one track of each kind of the video, as a user picks them, and waits until it completes. */
    private boolean download(String videoId, String playbackInfo) throws InterruptedException {
        // A one-element array lets the anonymous listener hand the options back to this method.
        DownloadOptions[] options = new DownloadOptions[1];
        new OptionsDownloader(app).fetchOptionsWithOtp("otp-" + videoId, playbackInfo, null, new OptionsDownloader.OptionsListener() {
            @Override
            public void onOptionsReceived(DownloadOptions received) {
                options[0] = received;
            }

            @Override
            public void onOptionsNotReceived(VdoErrorInfo error) {
                System.out.println("no download options: " + error);
                // Setting ended lets the wait below stop at once instead of running the full 30
                // seconds.
                ended = true;
            }
        });
        Host.runUntil(app, () -> options[0] != null || ended, 30_000);
        if (options[0] == null) return false;
        int[] chosen = new int[0];
        // One flag is kept for each track type from 0 to 3. The first track of each type is
        // chosen, and a type of 4 or more is skipped. For types [2, 2, 1, 3] the chosen indices
        // are [0, 2, 3].
        boolean[] kinds = new boolean[4];
        for (int i = 0; i < options[0].tracks.length; i++) {
            Track track = options[0].tracks[i];
            if (track.type < kinds.length && !kinds[track.type]) {
                kinds[track.type] = true;
                // The array grows by one for each chosen track, which keeps the indices in track
                // order.
                chosen = Arrays.copyOf(chosen, chosen.length + 1);
                chosen[chosen.length - 1] = i;
            }
        }
        // The status stays 0 until onCompleted or onFailed records the entry's status, and that
        // ends the wait below.
        int[] status = new int[1];
        DownloadController controller = DownloadController.getInstance(app);
        controller.addEventListener(new DownloadManager.Listener() {
            @Override
            public void onQueued(String mediaId, DownloadEntry entry) {
                System.out.println("download queued");
            }

            @Override
            public void onChanged(String mediaId, DownloadEntry entry) {
            }

            @Override
            public void onCompleted(String mediaId, DownloadEntry entry) {
                System.out.println("download completed: " + entry.downloadedBytes + " bytes");
                status[0] = entry.status;
            }

            @Override
            public void onFailed(String mediaId, DownloadEntry entry) {
                System.out.println("download failed: " + entry.reason + " " + entry.message);
                status[0] = entry.status;
            }

            @Override
            public void onDeleted(String mediaId) {
            }
        });
        System.out.println("downloading tracks " + Arrays.toString(chosen) + " of " + options[0].tracks.length);
        controller.enqueue(new DownloadSelection.Builder(new DownloadRequest(options[0], chosen)).build());
        Host.runUntil(app, () -> status[0] != 0, 60_000);
        // Returns true only for a completed status; a failure, or a timeout with the status still
        // 0, returns false.
        return status[0] == DownloadEntry.STATUS_COMPLETED;
    }

    @Override
    public void onLoading(MediaSource mediaSource) {
        System.out.println("loading");
    }

    @Override
    public void onLoaded(MediaSource mediaSource) {
        System.out.println("loaded");
    }

    @Override
    public void onTracksChanged(Track[] available, Track[] selected) {
        System.out.println("tracks: " + available.length + " available, " + selected.length + " selected");
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        System.out.println("player state " + playbackState + (playWhenReady ? ", playing when ready" : ", paused"));
    }

    @Override
    public void onProgress(long positionMs) {
        System.out.println("progress " + positionMs + " ms");
    }

    @Override
    public void onPlaybackSpeedChanged(float speed) {
        System.out.println("speed " + speed);
    }

    @Override
    public void onMediaEnded(MediaSource mediaSource) {
        System.out.println("ended");
        // This callback, onLoadError and onError each set ended, which lets Host.runUntil in play
        // return.
        ended = true;
    }

    @Override
    public void onLoadError(MediaSource mediaSource, VdoErrorInfo errorInfo) {
        System.out.println("load error " + errorInfo);
        ended = true;
    }

    @Override
    public void onError(MediaSource mediaSource, VdoErrorInfo errorInfo) {
        System.out.println("error " + errorInfo);
        ended = true;
    }
}
