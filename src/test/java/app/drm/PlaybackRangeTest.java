/*
 * Round-trips PlaybackRange through a Parcel and checks that its bounds and enabled flag come
 * back. It also checks that PlayerUtils.clipTracksToRange makes chapter times relative to the
 * range start.
 */
package app.drm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.player.model.SeekOption;
import app.vdo.util.PlayerUtils;

@RunWith(RobolectricTestRunner.class)
public class PlaybackRangeTest {

    private static PlaybackRange throughParcel(PlaybackRange range) {
        Parcel parcel = Parcel.obtain();
        range.writeToParcel(parcel, 0);
        // The position must go back to the start before reading, or createFromParcel would read
        // past the written data.
        parcel.setDataPosition(0);
        PlaybackRange read = PlaybackRange.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return read;
    }

    @Test
    public void rangeSurvivesParcel() {
        PlaybackRange range = throughParcel(new PlaybackRange(5_000L, 65_000L));
        assertEquals(5_000L, range.startPosition);
        assertEquals(65_000L, range.endPosition);
        assertTrue(range.enabled);
        // A range built with no arguments comes back disabled.
        assertFalse(throughParcel(new PlaybackRange()).enabled);
    }

    @Test
    public void chaptersAreClippedToTheRangeAndMeasuredFromItsStart() {
        ArrayList<SeekOption> chapters = new ArrayList<>(Arrays.asList(new SeekOption("Opening", "0"),
                new SeekOption("Middle", "1200000"), new SeekOption("Finale", "3000000")));
        // The range bounds are on a scale 1000 times that of the chapter times, so a start of
        // 600_000_000 lines up with a chapter time of 600000. Middle is then 1200000 - 600000 =
        // 600000 and Finale is 3000000 - 600000 = 2400000.
        List<SeekOption> clipped = PlayerUtils.clipTracksToRange(600_000_000L, 3_600_000_000L, chapters);
        // the chapter still playing at the range start opens it; the finale is 40 minutes in
        assertEquals(3, clipped.size());
        // Opening starts before the range, so its time is clamped to 0.
        assertEquals("Opening 0", clipped.get(0).label + " " + clipped.get(0).time);
        assertEquals("Middle 600000", clipped.get(1).label + " " + clipped.get(1).time);
        assertEquals("Finale 2400000", clipped.get(2).label + " " + clipped.get(2).time);
    }
}
