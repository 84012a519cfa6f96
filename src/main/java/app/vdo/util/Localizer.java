package app.vdo.util;

import android.content.Context;

/**
 * The app's own wording for the player's texts: a string resource of the app named by a text's
 * key, such as VDO_WAITING_FOR_VIDEO, replaces the player's default.
 */
public final class Localizer {
    private static Localizer instance;

    private final Context context;

    private Localizer(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized Localizer getInstance(Context context) {
        // A call with a different application context replaces the cached instance, so lookups use
        // that application's resources.
        if (instance == null || instance.context != context.getApplicationContext()) instance = new Localizer(context);
        return instance;
    }

    public String localize(String key, String defaultString) {
        if (key == null) return defaultString;
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        // getIdentifier gives 0 when the app has no string of that name, and then the default
        // stands.
        return id == 0 ? defaultString : context.getString(id);
    }
}
