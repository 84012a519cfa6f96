/*
 * Holds the playback mode, download location and buffering goal copied from a builder, and
 * persists them in the private "com_ralronia_aegis_setting" SharedPreferences file. Two separate
 * mode keys exist: saveSettings writes the requested mode and setPlaybackMode writes the playing
 * mode. Both getters fall back to DEFAULT's string form when their key is unset.
 */
package app.drm;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class PlaybackSettings {
	
	protected com.ralronia.aegis.player.PlaybackSettings.PlaybackMode playbackMode;
	protected String downloadLocation;
	protected int bufferingGoalMs;
	
	/**
	 * Only copies the builder's values; nothing is persisted until a subclass calls saveSettings.
	 */
	public PlaybackSettings(com.ralronia.aegis.player.PlaybackSettings.Builder builder) {
		playbackMode = builder.playbackMode;
		downloadLocation = builder.downloadLocation;
		bufferingGoalMs = builder.bufferingGoalMs;
	}
	
	public static String getPlaybackMode(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("com_ralronia_aegis_setting", Context.MODE_PRIVATE);
		return preferences.getString("VDO_PLAYING_PLAYBACK_MODE", com.ralronia.aegis.player.PlaybackSettings.PlaybackMode.DEFAULT.toString());
	}
	
	public static String getRequestedPlaybackMode(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("com_ralronia_aegis_setting", Context.MODE_PRIVATE);
		return preferences.getString("VDO_REQUESTED_PLAYBACK_MODE", com.ralronia.aegis.player.PlaybackSettings.PlaybackMode.DEFAULT.toString());
	}
	
	public static void setPlaybackMode(Context context, String playbackmode) {
		SharedPreferences preferences = context.getSharedPreferences("com_ralronia_aegis_setting", Context.MODE_PRIVATE);
		preferences.edit().putString("VDO_PLAYING_PLAYBACK_MODE", playbackmode).apply();
	}
	
	/**
	 * Each value gets its own editor and apply(), so the three writes are queued separately rather
	 * than as one atomic change. playbackMode must be non-null here, or toString() throws
	 * NullPointerException.
	 */
	protected void saveSettings(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("com_ralronia_aegis_setting", Context.MODE_PRIVATE);
		preferences.edit().putString("VDO_DOWNLOAD_LOCATION", downloadLocation).apply();
		preferences.edit().putString("VDO_REQUESTED_PLAYBACK_MODE", playbackMode.toString()).apply();
		preferences.edit().putInt("BUFFERING_GOAL_MS", bufferingGoalMs).apply();
	}
}
