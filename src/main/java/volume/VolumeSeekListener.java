/*
 * Keeps a seek bar and the current cast session's volume in step, but only between onResume and
 * onPause. On resume the bar is rescaled and set from the session's volume, and only then does it
 * start listening. Each user drag is turned back into a volume for the session. Pausing stops the
 * bar from reaching the session.
 */
package volume;

import android.app.Activity;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;

/**
 * Binds a seek bar to the cast device's volume while the activity is resumed: the bar shows the
 * current volume, and moving it sets the volume.
 */
public class VolumeSeekListener implements DefaultLifecycleObserver, SeekBar.OnSeekBarChangeListener {
    /**
     * The bar runs from 0 to 100, while the session volume runs from 0.0 to 1.0, so a volume of
     * 0.37 shows as 37 and a progress of 37 sets 0.37.
     */
    private static final int STEPS = 100;
    private final SessionManager sessionManager;
    private final SeekBar seekBar;

    public VolumeSeekListener(Activity activity, SessionManager sessionManager, SeekBar seekBar) {
        this.sessionManager = sessionManager;
        this.seekBar = seekBar;
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        // The session is fetched again on each resume, so a session that began or ended while
        // paused is seen here.
        CastSession session = sessionManager.getCurrentCastSession();
        seekBar.setMax(STEPS);
        // Without a session the bar keeps whatever progress it had before.
        if (session != null) seekBar.setProgress((int) Math.round(session.getVolume() * STEPS));
        // The listener is attached last, so setting the starting progress above never reaches
        // onProgressChanged.
        seekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        seekBar.setOnSeekBarChangeListener(null);
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        CastSession session = sessionManager.getCurrentCastSession();
        // Changes made in code arrive with fromUser false and are ignored; a drag with no current
        // session changes nothing.
        if (fromUser && session != null) session.setVolume((double) progress / STEPS);
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
    }
}
