/*
 * Drives LoadErrorPolicy with LoadErrorInfo values built by hand, a media load of a fixed manifest
 * URI wrapping the given exception and failure count. It checks retry delays by count, that
 * file-not-found and malformed-manifest errors get no retry, how location and track fallbacks are
 * chosen and for how long, and the minimum retry counts per data type.
 */
package app.drm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;
import androidx.media3.common.C;
import androidx.media3.common.ParserException;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy.FallbackOptions;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy.FallbackSelection;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy.LoadErrorInfo;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadErrorPolicyTest {
    private final LoadErrorPolicy policy = new LoadErrorPolicy();

    private static LoadErrorInfo error(IOException exception, int errorCount) {
        // Only the exception and the error count change between cases; the other event fields are
        // fixed values.
        LoadEventInfo event = new LoadEventInfo(1, new DataSpec(Uri.parse("https://media.example/v.mpd")),
                Uri.EMPTY, Collections.emptyMap(), 0, 0, 0);
        return new LoadErrorInfo(event, new MediaLoadData(C.DATA_TYPE_MEDIA), exception, errorCount);
    }

    @Test
    public void retryDelayGrowsBySecondsUpToFive() {
        // The asserted points run 0 ms after one failure and 2000 ms after three, and ten failures
        // still give only 5000 ms.
        assertEquals(0, policy.getRetryDelayMsFor(error(new IOException(), 1)));
        assertEquals(2000, policy.getRetryDelayMsFor(error(new IOException(), 3)));
        assertEquals(5000, policy.getRetryDelayMsFor(error(new IOException(), 10)));
    }

    @Test
    public void unrecoverableErrorsAreNotRetried() {
        // C.TIME_UNSET as the delay means the load is not retried.
        assertEquals(C.TIME_UNSET, policy.getRetryDelayMsFor(error(new FileNotFoundException(), 1)));
        assertEquals(C.TIME_UNSET,
                policy.getRetryDelayMsFor(error(ParserException.createForMalformedManifest("bad", null), 1)));
    }

    @Test
    public void fallbackPrefersLocationThenTrack() {
        // The options are locations, excluded locations, tracks and excluded tracks. With 3
        // locations and 1 excluded, a location fallback is chosen and that location is excluded
        // for 300_000 ms.
        FallbackSelection location = policy.getFallbackSelectionFor(new FallbackOptions(3, 1, 3, 0), error(new IOException(), 1));
        assertEquals(LoadErrorHandlingPolicy.FALLBACK_TYPE_LOCATION, location.type);
        assertEquals(300_000L, location.exclusionDurationMs);
        // With a single location and 3 tracks, one of them excluded, the policy falls back to a
        // track instead, for 60_000 ms.
        FallbackSelection track = policy.getFallbackSelectionFor(new FallbackOptions(1, 0, 3, 1), error(new IOException(), 1));
        assertEquals(LoadErrorHandlingPolicy.FALLBACK_TYPE_TRACK, track.type);
        assertEquals(60_000L, track.exclusionDurationMs);
        // One location and one track leave nothing to fall back to, so the result is null.
        assertNull(policy.getFallbackSelectionFor(new FallbackOptions(1, 0, 1, 0), error(new IOException(), 1)));
    }

    @Test
    public void progressiveLiveGetsMoreRetries() {
        assertEquals(6, policy.getMinimumLoadableRetryCount(C.DATA_TYPE_MEDIA_PROGRESSIVE_LIVE));
        assertEquals(3, policy.getMinimumLoadableRetryCount(C.DATA_TYPE_MANIFEST));
    }
}
