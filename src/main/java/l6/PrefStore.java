/*
 * Keeps playback choices in the private "vdo_player_prefs" file. The file is reopened from the
 * given context on each call, so the single instance holds no state. Each setter applies its
 * change, which is visible to the next read at once and written to disk in the background. Unset
 * values read as speed 1.0, caption language null and bitrate 0.
 */
package l6;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The viewer's choices kept across playbacks: speed, caption language and video bitrate.
 */
public final class PrefStore {
    private static final PrefStore INSTANCE = new PrefStore();

    private PrefStore() {
    }

    public static PrefStore getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("vdo_player_prefs", Context.MODE_PRIVATE);
    }

    public float getSpeed(Context context) {
        return prefs(context).getFloat("speed", 1.0f);
    }

    public void setSpeed(Context context, float speed) {
        // apply returns without waiting for the disk write, so a failed write is not reported to
        // the caller.
        prefs(context).edit().putFloat("speed", speed).apply();
    }

    public String getCaptionLanguage(Context context) {
        return prefs(context).getString("caption_language", null);
    }

    public void setCaptionLanguage(Context context, String language) {
        // A null language is stored as a removal of the key, so the getter then returns null
        // again.
        prefs(context).edit().putString("caption_language", language).apply();
    }

    public int getSavedBitrate(Context context) {
        // 0 is returned when nothing was saved, so a stored 0 cannot be told apart from no value.
        return prefs(context).getInt("bitrate", 0);
    }

    public void setSavedBitrate(Context context, int bitrate) {
        prefs(context).edit().putInt("bitrate", bitrate).apply();
    }
}
