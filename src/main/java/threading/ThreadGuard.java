package threading;

import android.content.Context;
import android.os.Looper;

/**
 * Makes sure the player is used from the main thread only.
 */
public final class ThreadGuard {
    private static final ThreadGuard INSTANCE = new ThreadGuard();

    private ThreadGuard() {
    }

    /**
     * One guard for every context.
     */
    public static ThreadGuard get(Context context) {
        return INSTANCE;
    }

    public void check() {
        // A thread without a looper has null here, so it fails as well.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("The player must be used from the main thread");
        }
    }
}
