package i6;

import android.content.Context;
import android.provider.Settings;

/**
 * Tells whether USB debugging is on, which protected playback does not allow.
 */
public final class SecurityHelper {
    private SecurityHelper() {
    }

    public static boolean needsCheck(Context context) {
        // When the setting is absent the value reads as 0, so debugging counts as off.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1;
    }
}
