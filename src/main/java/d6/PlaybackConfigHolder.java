/*
 * Reads the "controls" object of a player config into a Controls value, which keeps that object
 * and answers from it. rememberCaptionLanguage, rememberQuality and resume are read once, in the
 * constructor. The show flags, skipStep and speeds are looked up in the kept JSON on each call. A
 * three-state getter returns null when its key is absent. A null config, or one with no controls
 * object, gives Controls over an empty object: isRememberCaptionLanguage is then false and every
 * other getter returns null.
 */
package d6;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The player settings that a video's metadata carries under "config": what is remembered across
 * playbacks, whether playback resumes, and which controls show, with the skip step in seconds and
 * the speeds offered. A missing setting is off, or null where it is a Boolean or an object.
 */
public class PlaybackConfigHolder {
    private final Controls controls;

    public PlaybackConfigHolder(JSONObject config) {
        // A null config passes null on, and Controls then falls back to an empty object.
        controls = new Controls(config == null ? null : config.optJSONObject("controls"));
    }

    public Controls getControls() {
        return controls;
    }

    public static class Controls {
        private final boolean rememberCaptionLanguage;
        private final Boolean rememberQuality;
        private final Boolean resumeEnabled;
        private final JSONObject json;

        Controls(JSONObject controls) {
            // The kept object is never null, so flag() and the other lookups need no null check.
            json = controls != null ? controls : new JSONObject();
            // This is a plain boolean, so an absent key and an explicit false both read as false.
            rememberCaptionLanguage = controls != null && controls.optBoolean("rememberCaptionLanguage");
            // The && binds tighter than ?:, so the key must exist for a Boolean to be returned. A
            // key whose value is neither a boolean nor "true"/"false" text reads as false, not
            // null.
            rememberQuality = controls != null && controls.has("rememberQuality") ? controls.optBoolean("rememberQuality") : null;
            resumeEnabled = controls != null && controls.has("resume") ? controls.optBoolean("resume") : null;
        }

        public boolean isRememberCaptionLanguage() {
            return rememberCaptionLanguage;
        }

        public Boolean getRememberQuality() {
            return rememberQuality;
        }

        public Boolean getResumeEnabled() {
            return resumeEnabled;
        }

        /**
         * This gives three states: null when the key is absent, otherwise the coerced boolean. For
         * example, {"showTime": true} gives TRUE and {} gives null.
         */
        private Boolean flag(String name) {
            return json.has(name) ? json.optBoolean(name) : null;
        }

        public Boolean getShowSeekBar() {
            return flag("showSeekBar");
        }

        public Boolean getShowTime() {
            return flag("showTime");
        }

        public Boolean getShowForward() {
            return flag("showForward");
        }

        public Boolean getShowRewind() {
            return flag("showRewind");
        }

        public Boolean getShowCaptionToggle() {
            return flag("showCaptionToggle");
        }

        public Boolean getShowSeekOptions() {
            return flag("showSeekOptions");
        }

        public Boolean getShowCaptionSearch() {
            return flag("showCaptionSearch");
        }

        public Boolean getShowSpeed() {
            return flag("showSpeed");
        }

        /**
         * optDouble yields NaN when the value is not numeric. For example, "skipStep": 10 gives
         * 10.0, and "skipStep": "x" gives NaN; neither gives null.
         */
        public Number getSkipStep() {
            return json.has("skipStep") ? json.optDouble("skipStep") : null;
        }

        /**
         * A new list is built on each call. An absent key or a non-array value gives null. An
         * element that is not a number becomes NaN, so [0.5, 1, "a"] gives [0.5, 1.0, NaN].
         */
        public ArrayList<Double> getSpeeds() {
            JSONArray speeds = json.optJSONArray("speeds");
            if (speeds == null) return null;
            ArrayList<Double> values = new ArrayList<>();
            for (int i = 0; i < speeds.length(); i++) values.add(speeds.optDouble(i));
            return values;
        }
    }
}
