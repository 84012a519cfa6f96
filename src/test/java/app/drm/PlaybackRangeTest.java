package app.drm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackRangeTest {

    private static PlaybackRange throughParcel(PlaybackRange range) {
        Parcel parcel = Parcel.obtain();
        range.writeToParcel(parcel, 0);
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
        assertFalse(throughParcel(new PlaybackRange()).enabled);
    }
}
