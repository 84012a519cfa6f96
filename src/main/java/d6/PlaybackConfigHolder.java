package d6;

import org.json.JSONObject;

/**
 * The player settings that a video's metadata carries under "config": what is remembered across
 * playbacks and whether playback resumes. A missing setting is off, or null where it is a Boolean.
 */
public class PlaybackConfigHolder {
    private final Controls controls;

    public PlaybackConfigHolder(JSONObject config) {
        controls = new Controls(config == null ? null : config.optJSONObject("controls"));
    }

    public Controls getControls() {
        return controls;
    }

    public static class Controls {
        private final boolean rememberCaptionLanguage;
        private final Boolean rememberQuality;
        private final Boolean resumeEnabled;

        Controls(JSONObject controls) {
            rememberCaptionLanguage = controls != null && controls.optBoolean("rememberCaptionLanguage");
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
    }
}
