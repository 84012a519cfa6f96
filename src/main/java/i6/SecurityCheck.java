/*
 * Polls SecurityHelper.needsCheck every 5 seconds on the main looper while a listener is set.
 * needsCheck is true when the global ADB_ENABLED setting is 1. The first true result clears the
 * listener and calls it, which ends the polling; a false result reposts the check. start resets
 * any pending check and cancel stops it.
 */
package i6;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Watches, while playback runs, for USB debugging being turned on, and tells its listener once.
 */
public class SecurityCheck {
    private static final long INTERVAL_MS = 5000;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener;

    public interface Listener {
        void onSecurityFailed();
    }

    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            // A null listener means the check was cancelled or has already fired, so the chain
            // ends here.
            if (listener == null) return;
            if (SecurityHelper.needsCheck(context)) {
                // The listener is cleared before the call, so the check fires once. This also lets
                // onSecurityFailed call start again to rearm it.
                Listener failed = listener;
                listener = null;
                failed.onSecurityFailed();
            } else {
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public SecurityCheck(Context context) {
        // The application context is kept, so a long-running check holds no activity.
        this.context = context.getApplicationContext();
    }

    public void start(Listener listener) {
        this.listener = listener;
        // Removing first keeps repeated start calls from running two polling chains at once.
        handler.removeCallbacks(check);
        handler.postDelayed(check, INTERVAL_MS);
    }

    public void cancel() {
        listener = null;
        handler.removeCallbacks(check);
    }
}
